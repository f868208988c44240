/*
 * Stand-in for androidx.work.WorkerParameters: WorkManager hands one to each worker it creates.
 */
package androidx.work;

public final class WorkerParameters {
    public WorkerParameters() {}
}
