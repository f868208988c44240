/*
 * Checks Q4 ownership tags, the reconciled remaining time, and SalesRules.duration on each
 * accepted form and on malformed or overflowing input, which must give -1.
 */
package com.melvenex.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/** P9: Q4 ownership and remaining time, through SalesRules.field and duration. */
public class Q4RulesTest {
    static final String PROFILE = "Q4-0123456789abcdef0123456789abcdef";
    static final String TAG = "QHM:12345678-1234-1234-1234-123456789abc:AB12|";

    @Test public void ownershipNeedsTheTagAndQ4Field() {
        assertTrue(Q4Rules.owned(Map.of("name", "AB12", "profile", PROFILE, "comment", TAG + "q4=1|Q4B=600|")));
        assertFalse(Q4Rules.tag("AB12", PROFILE, TAG + "Q4B=600|"));
        // field matches "q4=" only as the prefix of a whole part, so "xq4=1" and the upper-case
        // "Q4=1" do not count.
        assertFalse(Q4Rules.tag("AB12", PROFILE, TAG + "xq4=1|Q4=1|"));
        assertFalse(Q4Rules.tag("AB12", PROFILE, null));
    }

    @Test public void remainingReconcilesLocalAndRouterTime() {
        String comment = TAG + "q4=1|Q4B=1000|Q4U=1500|";
        // With the router's value empty, the expected 2100 is the 1h limit less Q4U=1500; with
        // "1800" present the expected result is 1800.
        assertEquals(1800, Q4Usage.remaining(comment, "3600", "200", "1800"));
        assertEquals(2100, Q4Usage.remaining(comment, "1h", "200", ""));
        // Without the journal field the local estimate is unusable and the router decides.
        assertEquals(1800, Q4Usage.remaining(TAG + "Q4B=1000|", "3600", "200", "00:30:00"));
    }

    @Test public void durationForms() {
        assertEquals(3600, SalesRules.duration("3600"));
        // 604800 + 2·86400 + 3·3600 + 4·60 + 5 = 788645.
        assertEquals(788645, SalesRules.duration("1w2d3h4m5s"));
        assertEquals(7200, SalesRules.duration("2h"));
        assertEquals(10, SalesRules.duration("00:00:10"));
        assertEquals(93600, SalesRules.duration("1d02:00:00"));
        // Each string written by PackageRules.routerTime must read back as the same seconds.
        for (long seconds : new long[] {0, 90, 600, 7200, 604800})
            assertEquals(seconds, SalesRules.duration(PackageRules.routerTime(seconds)));
        // Rejected: a unit with no number, a repeated unit, units out of order, a number trailing
        // after h, 60 minutes, a value parseLong refuses, and weeks whose seconds overflow in
        // multiplyExact.
        for (String bad : new String[] {null, "", "500ms", "1h1h", "3s1m", "1h30", "00:60:00", "x1h",
                "9223372036854775808", "99999999999999w"})
            assertEquals(bad, -1, SalesRules.duration(bad));
    }
}
