/*
 * Stand-in for androidx.work.Worker, which no registry here serves: the base class WorkManager
 * creates through its (Context, WorkerParameters) constructor and whose doWork it runs on a
 * background thread.
 */
package androidx.work;

import android.content.Context;

public abstract class Worker {
    private final Context context;

    public Worker(Context context, WorkerParameters params) { this.context = context; }

    public final Context getApplicationContext() { return context.getApplicationContext(); }

    public abstract Result doWork();

    /** What a run asks for next: nothing more, nothing more after a failure, or another try. */
    public enum Result {
        SUCCESS, FAILURE, RETRY;

        public static Result success() { return SUCCESS; }
        public static Result failure() { return FAILURE; }
        public static Result retry() { return RETRY; }
    }
}
