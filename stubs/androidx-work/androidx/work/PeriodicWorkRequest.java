/*
 * Stand-in for androidx.work.PeriodicWorkRequest: work that runs again every interval.
 */
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest extends WorkRequest {
    private PeriodicWorkRequest(Class<? extends Worker> worker, Constraints constraints, long interval) {
        super(worker, constraints, interval);
    }

    public static final class Builder {
        private final Class<? extends Worker> worker;
        private final long interval;
        private Constraints constraints;

        public Builder(Class<? extends Worker> worker, long interval, TimeUnit unit) {
            this.worker = worker;
            // Any interval is kept, unlike WorkManager, which raises intervals under 15 minutes to
            // 15.
            this.interval = unit.toMillis(interval);
        }

        public Builder setConstraints(Constraints constraints) { this.constraints = constraints; return this; }

        public PeriodicWorkRequest build() { return new PeriodicWorkRequest(worker, constraints, interval); }
    }
}
