/*
 * Stand-in for androidx.work (served only as an AAR): the base of a unit of work and its result.
 */
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    private final Context context;

    public ListenableWorker(Context context, WorkerParameters params) {
        this.context = context;
    }

    public final Context getApplicationContext() {
        return context;
    }

    public static class Result {
        private final boolean success;

        private Result(boolean success) {
            this.success = success;
        }

        public static Result success() {
            return new Result(true);
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
