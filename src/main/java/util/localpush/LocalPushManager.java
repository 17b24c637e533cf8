/*
 * Schedules, cancels and checks one-shot alarms, each identified by a caller-chosen requestkey.
 * When an alarm fires, it sends a broadcast to AlarmBroadcastReceiver carrying Base64-encoded JSON
 * in the "sonew" extra. PendingIntent matching ignores extras, so cancelClientPushEvent and
 * isClientPushEvent rebuild the same receiver intent without a payload and still find the alarm
 * that setNormalClientPushEvent registered under that requestkey.
 */
package util.localpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.garrifen.buger.R;

import org.json.JSONObject;

public class LocalPushManager {
    private final static String TAG = "LocalPushManager";

    /**
     * sttime is a delay in seconds from now: with 90, the alarm fires at currentTimeMillis() +
     * 90000. Scheduling again with the same requestkey replaces the earlier alarm and, through
     * FLAG_UPDATE_CURRENT, its payload.
     */
    public static void setNormalClientPushEvent(Context context, int requestkey, int pushtype, long sttime, String message,
                                         String msg_title) {
        Log.d(TAG, "set = "+requestkey + " msg = "+message+" delaySeconds = "+sttime+" msgTitle = "+msg_title);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The push payload is sent as Base64-encoded JSON in the "sonew" extra.
        JSONObject data = new JSONObject();

        try {
            data.put("alert", message);
            data.put("pushtype", pushtype);
            // The "title" field is always the app name; the caller's title travels separately as
            // "msg_title", which ToastManager shows in the plain toast layout.
            data.put("title", context.getResources().getString(R.string.app_name));
            data.put("msg_title", msg_title);
            data.put("notify_id", 999);
            data.put("type", 1);
            // The user id at scheduling time is stamped in so that AlarmMessagingService can
            // discard the push if a different user is stored when it fires.
            data.put("user", getStringForKey(context, "user_id", ""));
        } catch(org.json.JSONException e) {
            // If building the JSON fails, nothing is scheduled.
            return;
        }

        // DEFAULT inserts line breaks into long output, and the matching DEFAULT decode in
        // AlarmMessagingService accepts them.
        String sonew = android.util.Base64.encodeToString(data.toString().getBytes(), android.util.Base64.DEFAULT);

        Intent alarmReceiverIntent = new Intent(context, AlarmBroadcastReceiver.class);
        alarmReceiverIntent.putExtra("sonew", sonew);

        PendingIntent alarmpending = PendingIntent.getBroadcast(context, requestkey, alarmReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Use the most exact alarm API available on this SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (sttime * 1000), alarmpending);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (sttime * 1000), alarmpending);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (sttime * 1000), alarmpending);
        }
    }

    public static void cancelClientPushEvent(Context context, int requestkey) {
        Log.d(TAG, "unset = "+requestkey);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent broadcastIntent = new Intent(context, AlarmBroadcastReceiver.class);

        PendingIntent alarmpending = PendingIntent
                .getBroadcast(context, requestkey, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Removing the alarm alone would leave the PendingIntent registered, so it is cancelled
        // too.
        alarmManager.cancel(alarmpending);
        // The PendingIntent itself is cancelled too, so isClientPushEvent no longer finds it.
        alarmpending.cancel();
    }

    public static boolean isClientPushEvent(Context context, int requestkey) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);

        // FLAG_NO_CREATE returns null instead of creating a new one, so the result shows whether a
        // matching PendingIntent is still registered; cancelClientPushEvent is what makes this
        // return false.
        PendingIntent alarmpending = PendingIntent.getBroadcast(context, requestkey, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

        return (alarmpending != null);
    }

    private static String getStringForKey(Context pContext, String pKey, String pDefValue) {
        SharedPreferences settings = pContext.getSharedPreferences("Cocos2dxPrefsFile", pContext.MODE_PRIVATE);
        return settings.getString(pKey, pDefValue);
    }
}
