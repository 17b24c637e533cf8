/*
 * Stand-in for androidx.work's WorkManager (served only as an AAR). beginWith(request).enqueue()
 * makes the request's worker with the application context and runs its doWork once on a
 * background thread. No constraints, retries or persistence.
 */
package androidx.work;

import android.app.ActivityThread;
import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WorkManager {
    private static final String TAG = "WorkManager";
    private static WorkManager instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized WorkManager getInstance() {
        if (instance == null) {
            instance = new WorkManager();
        }
        return instance;
    }

    public WorkContinuation beginWith(OneTimeWorkRequest request) {
        return new WorkContinuation(request);
    }

    public final class WorkContinuation {
        private final OneTimeWorkRequest request;

        WorkContinuation(OneTimeWorkRequest request) {
            this.request = request;
        }

        public void enqueue() {
            final Context context = ActivityThread.currentApplication();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Worker worker = (Worker) request.getWorkerClass()
                                .getConstructor(Context.class, WorkerParameters.class)
                                .newInstance(context, new WorkerParameters());
                        // The returned Result is dropped; androidx records success or failure and
                        // reruns work that returns retry.
                        worker.doWork();
                        Log.d(TAG, "Work " + request.getWorkerClass().getName() + " done");
                    } catch (ReflectiveOperationException e) {
                        Log.e(TAG, "Cannot make worker " + request.getWorkerClass(), e);
                    }
                }
            });
        }
    }
}
