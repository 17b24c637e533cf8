/*
 * Background work unit that AlarmMessagingService enqueues on each start; doWork only logs a line
 * and reports success, so a run changes nothing else.
 */
package util.localpush;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MyWorker extends Worker {
    private static final String TAG = "MyWorker";

    public MyWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "Performing long running task in scheduled job");

        return Result.success();
    }
}
