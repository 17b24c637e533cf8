/*
 * Stand-in for androidx.work (served only as an AAR): the base of a unit of work and its result.
 */
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {

    public ListenableWorker(Context context, WorkerParameters params) {
    }

    public static class Result {

        private Result() {
        }

        public static Result success() {
            return new Result();
        }
    }
}
