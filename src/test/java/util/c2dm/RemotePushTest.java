/*
 * Drives both remote-push entry points, the Firebase messaging service and a c2dm RECEIVE
 * broadcast, and checks what reaches the user and native code. Native delivery is replaced by
 * ShadowPushJNI, which records each JSON string in a static list that start() clears. Messages are
 * matched on rcv_id against the stored user_id, with 0 reaching everyone. The broadcast path also
 * checks whether the app's process is in front: there it shows a toast, in the background it posts
 * a notification and hands the message to GcmIntentService under a wake lock.
 */
package util.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.Process;
import android.util.Base64;
import android.widget.TextView;

import com.garrifen.buger.R;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import util.fcm.MyFirebaseMessagingService;
import util.toast.ToastManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemotePushTest.ShadowPushJNI.class)
public class RemotePushTest {

    /** Records what the bridge hands to native code. */
    @Implements(PushJNI.class)
    public static class ShadowPushJNI {
        static final List<String> pushed = new ArrayList<>();

        @Implementation
        protected static void nativePushJson(String jsonData) {
            pushed.add(jsonData);
        }
    }

    private AppActivity activity;
    private SharedPreferences prefs;

    @Before
    public void start() {
        ShadowPushJNI.pushed.clear();
        // The toast singleton outlives tests, so it is cleared before a new activity is built.
        ToastManager.mToast = null;
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        prefs = activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("user_id", "u1").commit();
    }

    /**
     * Copies the test's extras into a start intent, creates and starts the service once, then
     * idles the looper for any UI work it posted.
     */
    private void fcm(Intent message) {
        Intent intent = new Intent(activity, MyFirebaseMessagingService.class).putExtras(message);
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        idleMainLooper();
    }

    @Test
    public void fcmDataMessageForThisUserOrEveryoneReachesNativeCode() throws Exception {
        fcm(new Intent().putExtra("rcv_id", "u1").putExtra("msg_type", "7"));
        fcm(new Intent().putExtra("rcv_id", "0"));
        fcm(new Intent().putExtra("rcv_id", "u2").putExtra("msg_type", "7"));
        // msg_type is passed on as type, so the first message gives {"type":"7"}; rcv_id 0 with
        // nothing else gives {}; the u2 message is dropped, leaving two strings in order.
        assertEquals(List.of("{\"type\":\"7\"}", "{}"), ShadowPushJNI.pushed);
        // MyWorker logs from another thread, so this polls up to 100 times 20 ms, about 2 s, for
        // three entries, one per message including the dropped one.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("MyWorker").size() < 3; i++) {
            Thread.sleep(20);
        }
        assertEquals(3, ShadowLog.getLogsForTag("MyWorker").size());
    }

    @Test
    public void fcmNotificationIsShownAsAToastAndANewTokenIsStored() {
        fcm(new Intent().putExtra(RemoteMessage.EXTRA_TITLE, "Event").putExtra(RemoteMessage.EXTRA_BODY, "Double coins"));
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.Toast_Message);
        assertEquals("Double coins", message.getText().toString());

        // A message holding only a token stores it under pushid.
        fcm(new Intent().putExtra("token", "tok-1"));
        assertEquals("tok-1", prefs.getString("pushid", ""));
    }

    /**
     * Fakes a task list holding only the app's own task and one process in front or cached, then
     * broadcasts a JSON payload, Base64-encoded with default flags under sonew, to the app's
     * package and category.
     */
    private void gcm(String rcvId, int type, boolean inFront) throws Exception {
        // The task list holds only the app's own task; its process is in front or in the background.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, AppActivity.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), Process.myPid(), null);
        info.importance = inFront ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
        String json = new JSONObject().put("rcv_id", rcvId).put("title", "Buger").put("msg_title", "Mail")
                .put("alert", "A gift arrived").put("type", type).toString();
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(activity.getPackageName())
                .setPackage(activity.getPackageName()).putExtra("sonew", Base64.encodeToString(json.getBytes(), 0)));
        idleMainLooper();
    }

    private String toastTitle() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.Toast_Title)).getText().toString();
    }

    @Test
    public void gcmMessageInTheBackgroundPostsANotificationAndHandsOnToTheService() throws Exception {
        gcm("0", 3, false);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 903 carries the alert text and an immutable content intent.
        Notification n = shadowOf(nm).getNotification(903);
        assertEquals("A gift arrived", shadowOf(n).getContentText().toString());
        assertTrue(shadowOf(n.contentIntent).isImmutable());
        // The background toast is titled with the payload's title, not msg_title.
        assertEquals("Buger", toastTitle());
        assertEquals(1, ShadowPushJNI.pushed.size());

        // The receiver starts GcmIntentService and holds a wake lock until that service has run;
        // running it here releases the lock.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        assertFalse(lock.isHeld());
    }

    @Test
    public void gcmMessageInFrontShowsThePlainToastAndOneForAnotherUserShowsNothing() throws Exception {
        gcm("u1", 3, true);
        // In front the toast takes msg_title and no notification is posted.
        assertEquals("Mail", toastTitle());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // Toast state is reset so assertNull sees only what the u2 message produces.
        ToastManager.mToast = null;
        ShadowToast.reset();
        gcm("u2", 3, false);
        assertNull(ShadowToast.getLatestToast());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // Only the earlier u1 message reached native code.
        assertEquals(1, ShadowPushJNI.pushed.size());
    }

    @Test
    public void gcmTypeNineEndsTheProcessWhileTheGameRuns() throws Exception {
        ShadowProcess.clearKilledProcesses();
        gcm("u1", 9, true);
        // Type 9 in front ends the app's own process after a delay, so the test waits 4.5 s.
        Thread.sleep(4500);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Killed-process records are shared, so they are cleared again before other tests run.
        ShadowProcess.clearKilledProcesses();
    }
}
