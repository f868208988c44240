/*
 * Stand-in for androidx.work.OneTimeWorkRequest: work that runs until it succeeds or fails.
 */
package androidx.work;

public final class OneTimeWorkRequest extends WorkRequest {
    private OneTimeWorkRequest(Class<? extends Worker> worker, Constraints constraints) { super(worker, constraints, 0); }

    public static final class Builder {
        private final Class<? extends Worker> worker;
        private Constraints constraints;

        public Builder(Class<? extends Worker> worker) { this.worker = worker; }

        public Builder setConstraints(Constraints constraints) { this.constraints = constraints; return this; }

        /**
         * Left unset, constraints stay null here; WorkManager's builder defaults to no
         * constraints.
         */
        public OneTimeWorkRequest build() { return new OneTimeWorkRequest(worker, constraints); }
    }
}
