/*
 * Stand-in for androidx.work.WorkManager, which no registry here serves. It keeps unique work in
 * memory: an enqueue creates the worker through its (Context, WorkerParameters) constructor and
 * runs doWork on a background thread once the constraints are met, retries with a doubling
 * backoff, and runs periodic work again every interval. KEEP drops an enqueue whose name is still
 * pending or running (one-time) or enqueued (periodic).
 */
package androidx.work;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    private static final long BACKOFF = 30_000, CONSTRAINT_POLL = 1_000;
    private static WorkManager instance;

    private final Context context;
    private final Set<String> names = new HashSet<>();
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread worker = new Thread(task, "WorkManager");
        worker.setDaemon(true);
        return worker;
    });

    private WorkManager(Context context) { this.context = context; }

    public static synchronized WorkManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) instance = new WorkManager(application);
        return instance;
    }

    public void enqueueUniqueWork(String name, ExistingWorkPolicy policy, OneTimeWorkRequest request) { enqueue(name, request); }

    public void enqueueUniquePeriodicWork(String name, ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest request) {
        enqueue(name, request);
    }

    private synchronized void enqueue(String name, WorkRequest request) {
        if (names.add(name)) thread.execute(() -> attempt(name, request, BACKOFF));
    }

    private void attempt(String name, WorkRequest request, long backoff) {
        if (!request.constraints.met(context)) {
            thread.schedule(() -> attempt(name, request, backoff), CONSTRAINT_POLL, TimeUnit.MILLISECONDS);
            return;
        }
        Worker.Result result;
        try {
            result = request.worker.getConstructor(Context.class, WorkerParameters.class)
                .newInstance(context, new WorkerParameters()).doWork();
        } catch (Exception error) {
            result = Worker.Result.FAILURE;
        }
        if (result == Worker.Result.RETRY)
            thread.schedule(() -> attempt(name, request, backoff * 2), backoff, TimeUnit.MILLISECONDS);
        else if (request.interval > 0)
            thread.schedule(() -> attempt(name, request, BACKOFF), request.interval, TimeUnit.MILLISECONDS);
        else synchronized (this) { names.remove(name); }
    }
}
