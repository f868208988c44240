/*
 * Reads the named fields of a tagged comment and the router's duration strings. field takes the
 * value of name=value among the "|"-separated parts, and duration turns plain seconds, the unit
 * form (1w2d3h4m5s) and the clock form (1d02:00:00) into whole seconds, -1 for anything else.
 */
package com.melvenex.hotspot;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SalesRules {
    /**
     * Weeks and days may lead either form; then either h:mm:ss or the h, m and s units, each at
     * most once and in that order. A bare number is seconds.
     */
    private static final Pattern DURATION = Pattern.compile("([0-9]+)|(?:([0-9]+)w)?(?:([0-9]+)d)?"
            + "(?:([0-9]+):([0-5][0-9]):([0-5][0-9])|(?:([0-9]+)h)?(?:([0-9]+)m)?(?:([0-9]+)s)?)");
    private static final long[] SCALE = {1, 604800, 86400, 3600, 60, 1, 3600, 60, 1};

    /** The first "|"-separated part that starts with name= gives its value; "" when none does. */
    static String field(String comment, String name) {
        if (comment == null) return "";
        for (String part : comment.split("\\|", -1))
            if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
        return "";
    }

    static long duration(String text) {
        if (text == null || text.isEmpty()) return -1;
        Matcher match = DURATION.matcher(text);
        if (!match.matches()) return -1;
        long total = 0;
        try {
            for (int group = 1; group <= SCALE.length; group++)
                if (match.group(group) != null)
                    total = Math.addExact(total, Math.multiplyExact(Long.parseLong(match.group(group)), SCALE[group - 1]));
        } catch (ArithmeticException | NumberFormatException overflow) {
            return -1;
        }
        return total;
    }
}
