/*
 * Reconciles a local estimate of a user's remaining time, built from durations stored in the
 * comment, with the router's own remaining value.
 */
package com.melvenex.hotspot;

final class Q4Usage {

  /**
   * Remaining time from the local estimate, capped by the router's remaining value
   * when known; falls back to the router's value when the inputs are unusable.
   */
  static long remaining(String comment, String totalText, String paidText, String routerRemainingText) {
    long total = SalesRules.duration(totalText);
    long accounted = SalesRules.duration(SalesRules.field(comment, "Q4B"));
    long journal = SalesRules.duration(SalesRules.field(comment, "Q4U"));
    long pending = SalesRules.duration(paidText);
    long router = SalesRules.duration(routerRemainingText);
    // If any local input is unusable, the router's value is returned as is, even when it is
    // negative.
    if (total <= 0 || accounted < 0 || journal < 0 || pending < 0) return router;
    // Used time is the larger of the journal and accounted plus pending. Example: total 3600,
    // accounted 1000, pending 200 and journal 1500 give 3600 − 1500 = 2100; with router 1800 the
    // result is 1800.
    long local = Math.max(0L, total - Math.max(journal, accounted + pending));
    return router >= 0 ? Math.min(local, router) : local;
  }
}
