/*
 * Stand-in for androidx.legacy's WakefulBroadcastReceiver (served only as an AAR):
 * startWakefulService holds a partial wake lock while the service it starts works, and
 * completeWakefulIntent, called by that service, releases it.
 */
package androidx.legacy.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
    private static final String EXTRA_WAKE_LOCK_ID = "androidx.legacy.content.wakeLockId";
    private static final long WAKE_LOCK_TIMEOUT_MS = 60 * 1000;
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();
    private static int lastId = 0;

    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (wakeLocks) {
            int id = ++lastId;
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName started = context.startService(intent);
            if (started != null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeful:" + started.getClassName());
                lock.setReferenceCounted(false);
                lock.acquire(WAKE_LOCK_TIMEOUT_MS);
                wakeLocks.put(id, lock);
            }
            return started;
        }
    }

    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        synchronized (wakeLocks) {
            PowerManager.WakeLock lock = wakeLocks.get(id);
            // A nonzero id with no held lock gives false here; androidx logs a warning and returns
            // true, keeping false for an intent without an id.
            if (lock == null) {
                return false;
            }
            lock.release();
            wakeLocks.remove(id);
            return true;
        }
    }
}
