/*
 * Stand-in for androidx.work.WorkRequest: which worker to create, under which constraints, and for
 * periodic work how often.
 */
package androidx.work;

public abstract class WorkRequest {
    final Class<? extends Worker> worker;
    final Constraints constraints;
    /** Milliseconds between periodic runs; 0 for one-time work. */
    final long interval;

    WorkRequest(Class<? extends Worker> worker, Constraints constraints, long interval) {
        this.worker = worker;
        this.constraints = constraints;
        this.interval = interval;
    }
}
