/*
 * Covers local pushes from scheduling to delivery. MyDeviceJNI and LocalPushManager set alarms
 * whose intent carries a Base64 JSON payload; firing one starts AlarmMessagingService, which shows
 * a toast when the app is in front and posts a notification otherwise. PushDB stores scheduled
 * pushes so a newly set up activity can set their alarms again. Delivery is filtered by user,
 * per-type switches and night-mode hours, all read from the Cocos2dxPrefsFile preferences that
 * start() seeds with user u1 and night mode off.
 */
package util.localpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.util.Base64;
import android.widget.TextView;

import com.garrifen.buger.R;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import jni.MyDeviceJNI;
import jni.PushDB;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
    private AppActivity activity;
    private SharedPreferences prefs;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        prefs = activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("user_id", "u1").putBoolean("gm_conf_nightmode", false).commit();
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Epoch seconds, the unit the bridge takes for push times.
     */
    private static long nowSeconds() {
        return Calendar.getInstance().getTimeInMillis() / 1000;
    }

    /**
     * Polls up to 100 times with 20 ms sleeps, about 2 s, for work done on other threads, then
     * asserts.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void setLocalPushSchedulesTheAlarmWithItsPayload() throws Exception {
        long time = nowSeconds() + 600;
        MyDeviceJNI.setLocalPush(5, 1, time, "Soup is ready", "Kitchen");
        // Same id 5, so the second call replaces the first alarm: one remains, due at time + 60.
        MyDeviceJNI.setLocalPush(5, 1, time + 60, "Stew is ready", "Kitchen");

        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        // Trigger times are in milliseconds; a second of slack absorbs rounding.
        assertTrue(Math.abs(alarm.triggerAtTime - (time + 60) * 1000) < 1000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmBroadcastReceiver.class.getName(), intent.getComponent().getClassName());
        JSONObject payload = new JSONObject(new String(Base64.decode(intent.getStringExtra("sonew"), 0)));
        // The payload holds the user, push type, alert, message title and the app name as title.
        assertEquals("u1", payload.getString("user"));
        assertEquals(1, payload.getInt("pushtype"));
        assertEquals("Stew is ready", payload.getString("alert"));
        assertEquals("Kitchen", payload.getString("msg_title"));
        assertEquals("Buger", payload.getString("title"));
        assertTrue(LocalPushManager.isClientPushEvent(activity, 5));

        // Unsetting by id cancels the alarm and clears the event flag.
        MyDeviceJNI.unsetLocalPush(5);
        assertTrue(alarms().isEmpty());
        assertFalse(LocalPushManager.isClientPushEvent(activity, 5));
    }

    @Test
    public void theAlarmReachesTheServiceWhichPostsANotification() throws Exception {
        setForeground(false);
        MyDeviceJNI.setLocalPush(3, 0, nowSeconds() + 60, "Wheat is grown", "Farm");
        // Firing the pending intent starts the receiver, which starts AlarmMessagingService; that
        // service is then run by hand.
        alarms().get(0).operation.send();
        idleMainLooper();

        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(AlarmMessagingService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(AlarmMessagingService.class, started).create().startCommand(0, 1);

        List<Notification> posted = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("channel_notice", posted.get(0).getChannelId());
        assertEquals("Buger", shadowOf(posted.get(0)).getContentTitle().toString());
        assertEquals("Wheat is grown", shadowOf(posted.get(0)).getContentText().toString());
        assertTrue(shadowOf(posted.get(0).contentIntent).isImmutable());
        assertTrue(shadowOf(alarms().get(0).operation).isImmutable());
        // The service also queues work that logs under MyWorker on another thread, hence the wait.
        waitFor(() -> ShadowLog.getLogsForTag("MyWorker").size() > 0);
    }

    @Test
    public void inFrontTheServiceShowsTheToastWithTheMessageTitle() {
        setForeground(true);
        deliver(0);
        // In front no notification is posted and the toast takes msg_title, Farm.
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        TextView title = ShadowToast.getLatestToast().getView().findViewById(R.id.Toast_Title);
        assertEquals("Farm", title.getText().toString());
    }

    @Test
    public void pushesForAnotherUserOrASwitchedOffTypeAreDropped() {
        setForeground(false);
        prefs.edit().putString("user_id", "u2").commit();
        // Scheduled for u1 while the stored user is u2, so it is dropped.
        deliverScheduledAs("u1", 0);
        // gm_conf_push_material_complete switches type 0 off; gm_conf_push_food_complete below
        // switches type 1 off.
        prefs.edit().putBoolean("gm_conf_push_material_complete", false).commit();
        deliver(0);
        prefs.edit().putBoolean("gm_conf_push_food_complete", false).commit();
        deliver(1);
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());

        prefs.edit().putBoolean("gm_conf_push_food_complete", true).commit();
        // With food switched back on, type 1 gets through as the only notification.
        deliver(1);
        assertEquals(1, shadowOf(notificationManager()).getAllNotifications().size());
    }

    @Test
    public void nightModeDropsPushesInsideItsHoursAlsoAcrossMidnight() {
        setForeground(false);
        // A night window runs from start up to, not including, end, and wraps past midnight when
        // start is later than end.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Inside: [hour, hour + 1), then a window that wraps midnight and holds this hour.
        assertFalse(shownInNightMode(hour, hour + 1));
        // At hour 14 this is [14, 0), covering 14 to 23; at hour 5 it is [23, 6), covering 23 and
        // 0 to 5.
        assertFalse(hour >= 12 ? shownInNightMode(hour, 0) : shownInNightMode(23, hour + 1));
        // Outside: a window after this hour, then one that wraps midnight around it.
        assertTrue(hour < 23 ? shownInNightMode(hour + 1, hour + 2) : shownInNightMode(0, hour));
        // [hour + 1, hour) wraps to cover every hour but this one; at 14 it spans 15 to 23 and 0
        // to 13.
        assertTrue(shownInNightMode(hour + 1, hour));
    }

    /**
     * Clears earlier notifications so only this delivery counts, turns night mode on with the
     * given hours, delivers a type 0 push and reports whether it was posted.
     */
    private boolean shownInNightMode(int startHour, int endHour) {
        notificationManager().cancelAll();
        prefs.edit().putBoolean("gm_conf_nightmode", true).putInt("gm_conf_nightmode_shour", startHour)
                .putInt("gm_conf_nightmode_ehour", endHour).commit();
        deliver(0);
        return !shadowOf(notificationManager()).getAllNotifications().isEmpty();
    }

    @Test
    public void storedPushesAreScheduledAgainAfterARestart() throws Exception {
        // An hour ahead, so the stored row is not yet past when the activity is built again.
        long time = nowSeconds() + 3600;
        MyDeviceJNI.setLocalPush(7, 0, time, "Corn is grown", "Farm");
        PushDB db = new PushDB(activity);
        // The row is written on another thread; CheckType finds it once stored.
        waitFor(() -> db.CheckType(0, time));
        // Cancelling only the alarm leaves the stored row in place.
        LocalPushManager.cancelClientPushEvent(activity, 7);
        assertTrue(alarms().isEmpty());

        // A second activity setup reads the stored rows and sets their alarm again at the stored
        // time.
        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals(1, alarms().size());
        assertTrue(Math.abs(alarms().get(0).triggerAtTime - time * 1000) < 1000);

        MyDeviceJNI.unsetLocalPush(7);
        // Unsetting by id removes the stored row too.
        assertFalse(db.CheckType(0, time));
    }

    @Test
    public void removeOldDropsOnlyPastRowsAndCheckTypeMatchesWithinAMinute() throws Exception {
        PushDB db = new PushDB(activity);
        long now = nowSeconds();
        db.SetLocalPush(1, 0, now - 600, "old", "t");
        db.SetLocalPush(2, 1, now + 600, "new", "t");
        waitFor(() -> db.CheckType(1, now + 600));
        // RemoveOld drops the row ten minutes in the past and keeps the one ten minutes ahead.
        db.RemoveOld();
        assertFalse(db.CheckType(0, now - 600));

        long t = now + 600;
        // A query matches a row of the same type whose time lies in [q, q + 60]: t - 60 and t + 59
        // match, t - 61 and t + 60 do not.
        assertTrue(db.CheckType(1, t - 60));
        assertFalse(db.CheckType(1, t - 61));
        assertTrue(db.CheckType(1, t + 59));
        assertFalse(db.CheckType(1, t + 60));
        assertFalse(db.CheckType(0, t));
    }

    private void deliver(int type) {
        deliverScheduledAs(prefs.getString("user_id", ""), type);
    }

    /**
     * Builds the payload for the given user by swapping user_id in and back, schedules it as event
     * 9, lifts the payload from the alarm, then cancels that alarm so the next call again finds
     * only its own at index 0, and runs AlarmMessagingService on the payload directly.
     */
    private void deliverScheduledAs(String user, int type) {
        String current = prefs.getString("user_id", "");
        prefs.edit().putString("user_id", user).commit();
        LocalPushManager.setNormalClientPushEvent(activity, 9, type, 60, "Wheat is grown", "Farm");
        prefs.edit().putString("user_id", current).commit();
        Intent intent = shadowOf(alarms().get(0).operation).getSavedIntent();
        LocalPushManager.cancelClientPushEvent(activity, 9);
        Intent service = new Intent(activity, AlarmMessagingService.class).putExtra("sonew", intent.getStringExtra("sonew"));
        Robolectric.buildService(AlarmMessagingService.class, service).create().startCommand(0, 1);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Fakes one running process for the app, in front or cached, which picks toast or notification
     * in the tests above.
     */
    private void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo info =
                new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), Process.myPid(), null);
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }
}
