package util.c2dm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by GcmBroadcastReceiver with a wake lock. The receiver has already shown the message, so
 * this only releases the wake lock and stops.
 */
public class GcmIntentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GcmBroadcastReceiver.completeWakefulIntent(intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
