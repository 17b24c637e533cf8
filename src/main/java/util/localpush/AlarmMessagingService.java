/*
 * Turns a scheduled local push into either a system notification or an in-app toast.
 * onStartCommand decodes the Base64 JSON carried in the "sonew" extra, then drops the push when it
 * names a different user than the one stored in preferences, when the current hour is inside the
 * night-mode window, or when the setting for its push type is off. A push that gets through
 * becomes a notification when the app is not in the foreground, and a ToastManager toast when it
 * is. Every return gives START_NOT_STICKY, so the system does not recreate the service after
 * killing it.
 */
package util.localpush;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.garrifen.buger.R;

import java.util.Calendar;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

import util.toast.ToastManager;

public class AlarmMessagingService extends Service {
    private static final String TAG = "AlarmMessagingService";
    /**
     * Used both by the notification builder and by the channel created on Android O and later, so
     * the two must stay equal.
     */
    private static final String CHANNEL_ID = "channel_notice";

    /**
     * These match the "pushtype" value that LocalPushManager writes into the payload: 0 is gated
     * by gm_conf_push_material_complete and 1 by gm_conf_push_food_complete.
     */
    private static final int LOCALPUSHTYPE_GROW_COMPLETE = 0;
    private static final int LOCALPUSHTYPE_COOK_COMPLETE = 1;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        // Binding returns null, so clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);

        // A new one-time MyWorker request is enqueued on every start, before any of the filtering
        // below.
        scheduleJob();
        // All the work below is done within this call, so the service stops once it returns.
        stopSelf(startId);

        // Expects the same "sonew" extra that LocalPushManager.setNormalClientPushEvent puts on
        // its alarm intent.
        String sonew = intent.getExtras().getString("sonew");
        // LocalPushManager encodes this extra with the same flag.
        String payload = new String(android.util.Base64.decode(sonew, android.util.Base64.DEFAULT));
        // These defaults remain for any field not reached when parsing fails: if "title" is
        // missing, user_id and pushtype are already set, but title and alert stay empty because
        // getString throws before alert is read.
        String user_id = "";
        String alert = "";
        String title = "";
        int pushtype = -1;
        JSONObject jobj = null;

        try {
            jobj = new JSONObject(payload);
            user_id = jobj.getString("user");
            pushtype = jobj.getInt("pushtype");
            title = jobj.getString("title");
            alert = jobj.getString("alert");
        } catch (JSONException e) {
            // JSON Error
            Log.e(TAG, "Error : " + e.toString());
        }

        // The stored id comes from the same preferences file that LocalPushManager read when
        // stamping "user" into the payload, so a push scheduled under another account is dropped
        // here.
        String myid = getStringForKey(this, "user_id", "");
        if(!user_id.equals(myid))
        {
            return START_NOT_STICKY;
        }

        // Night mode defaults to on. The window is [s_hour, e_hour) in local 24-hour time, so with
        // defaults 0 and 7, hours 0 to 6 are dropped. A start after the end wraps past midnight:
        // with 22 and 6, hours 22 to 23 and 0 to 5 are dropped.
        if(getBoolForKey(this, "gm_conf_nightmode", true))
        {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            int s_hour = getIntegerForKey(this, "gm_conf_nightmode_shour", 0);
            int e_hour = getIntegerForKey(this, "gm_conf_nightmode_ehour", 7);
            if( s_hour <= e_hour ? (s_hour <= hour && hour < e_hour) : (s_hour <= hour || hour < e_hour) )
            {
                return START_NOT_STICKY;
            }
        }

        // Both type switches default to on; any other pushtype, including -1 left by a failed
        // parse, skips this check entirely.
        if(pushtype == LOCALPUSHTYPE_GROW_COMPLETE)
        {
            if(!getBoolForKey(this, "gm_conf_push_material_complete", true))
            {
                return START_NOT_STICKY;
            }
        }
        else if(pushtype == LOCALPUSHTYPE_COOK_COMPLETE)
        {
            if(!getBoolForKey(this, "gm_conf_push_food_complete", true))
            {
                return START_NOT_STICKY;
            }
        }

        //if application is running on Foreground, show toasts. if on Background, show notification
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        // On Android, an app's default process name is its package name, so the loop below
        // compares the two.
        String myPackage = this.getPackageName();
        boolean isForeground = false;

        if (android.os.Build.VERSION.SDK_INT > 30) {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && info.processName.equals(myPackage)) {
                        isForeground = true;
                        break;
                    }
                }
            }
        } else {
            // At API 30 and below, the task list holds only this app's own tasks, so its own
            // process decides.
            ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(myProcess);
            if (myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                isForeground = true;
        }

        // In the foreground branch, isForeground is true, so localShowToast uses the plain layout
        // and shows "msg_title" from the JSON instead of the app-name title.
        if (!isForeground) {
            sendNotification(title, alert);
        } else {
            //Toast
            try {
                ToastManager.localShowToast(this, jobj, isForeground);
            } catch (Exception e) {
                Log.e(TAG, "Error : " + e.toString());
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Each call queues a separate request; the worker only logs and reports success.
     */
    private void scheduleJob() {
        OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyWorker.class).build();
        WorkManager.getInstance().beginWith(myWorkRequest).enqueue();
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Tapping the notification opens AppActivity, and FLAG_ACTIVITY_CLEAR_TOP removes any
     * activities above an existing AppActivity instance in its task.
     */
    private void sendNotification(String title, String bigtext) {
        Intent notificationIntent = new Intent(this, AppActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(bigtext)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setVibrate(new long[]{200, 100, 200, 100})
                .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O on; creating one with an id that is already
        // registered is allowed, so this runs on every notification.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The id is always 0, so a new notification replaces one from this service that is still
        // showing.
        notificationManager.notify(0, mBuilder.build());
    }

    /**
     * These three getters all read the private "Cocos2dxPrefsFile", the same file
     * LocalPushManager.getStringForKey reads.
     */
    private String getStringForKey(Context pContext, String pKey, String pDefValue) {
        SharedPreferences settings = pContext.getSharedPreferences("Cocos2dxPrefsFile", pContext.MODE_PRIVATE);
        return settings.getString(pKey, pDefValue);
    }

    private int getIntegerForKey(Context pContext, String pKey, int pDefValue) {
        SharedPreferences settings = pContext.getSharedPreferences("Cocos2dxPrefsFile", pContext.MODE_PRIVATE);
        return settings.getInt(pKey, pDefValue);
    }

    private Boolean getBoolForKey(Context pContext, String pKey, Boolean pDefValue) {
        SharedPreferences settings = pContext.getSharedPreferences("Cocos2dxPrefsFile", pContext.MODE_PRIVATE);
        return settings.getBoolean(pKey, pDefValue);
    }

}
