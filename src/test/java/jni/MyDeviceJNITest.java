/*
 * Checks the values the static MyDeviceJNI bridge returns and the actions it runs, each inside a
 * freshly built AppActivity. Each test plants state through shadows, secure settings or the
 * Cocos2dxPrefsFile preferences, then calls the bridge. UI work is posted to the main thread, so
 * tests idle the main looper before reading intents, flags or toasts.
 */
package jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyDeviceJNITest {
    private AppActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void deviceAndAppFacts() {
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("Rocket 7");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // commit() writes synchronously, so the user id under user_id is visible to the very next
        // bridge call.
        activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit().putString("user_id", "u42").commit();

        assertEquals("Rocket 7", new String(MyDeviceJNI.getModel()));
        // The manufacturer gets a capital first letter and goes before the model: acme and Rocket
        // 7 give Acme Rocket 7.
        assertEquals("Acme Rocket 7", MyDeviceJNI.getDeviceName());
        ShadowBuild.setModel("ACME Rocket 7");
        // A model that already starts with the manufacturer, in any letter case, comes back
        // unchanged with no second prefix.
        assertEquals("ACME Rocket 7", MyDeviceJNI.getDeviceName());
        assertEquals("a1b2c3", new String(MyDeviceJNI.getDeviceId()));
        assertEquals("u42", MyDeviceJNI.getUserID());
        assertEquals("Buger", new String(MyDeviceJNI.getAppName()));
        assertEquals("1.0", new String(MyDeviceJNI.getAppVersionName()));
        assertEquals(1, MyDeviceJNI.getAppVersionCode());
        // Only the sign is checked, since free memory differs from run to run.
        assertTrue(MyDeviceJNI.getAvailableMemory() >= 0);
    }

    @Test
    public void uuidIsMadeOnceThenReadBack() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        String first = new String(MyDeviceJNI.getUUID());
        // Changing the Android id after the first call must not change the result: the stored UUID
        // is read back, not made again.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "other");
        assertEquals(first, new String(MyDeviceJNI.getUUID()));
        assertEquals(first, activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getString("device_uuid", ""));
    }

    @Test
    public void networkStateMobileWifiNone() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        setNetwork(cm, ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        setNetwork(cm, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        // Both connected gives 2, Wi-Fi alone gives 1, nothing connected gives 0.
        assertEquals(2, MyDeviceJNI.getNetworkState());
        setNetwork(cm, ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
        assertEquals(1, MyDeviceJNI.getNetworkState());
        setNetwork(cm, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        assertEquals(0, MyDeviceJNI.getNetworkState());
    }

    /**
     * Replaces the shadow's NetworkInfo for this type with an available one of subtype 0. The
     * detailed state is looked up by the state's name, so only states also named in DetailedState,
     * such as CONNECTED and DISCONNECTED, can be passed; others throw IllegalArgumentException.
     */
    private static void setNetwork(ConnectivityManager cm, int type, NetworkInfo.State state) {
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state));
    }

    @Test
    public void openUrlAndCallGoThroughTheHandler() {
        MyDeviceJNI.openUrl("https://example.com/news");
        // Without idling the looper the posted task has not run and no intent has been started.
        idleMainLooper();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());
        // The number becomes a tel: URI sent with ACTION_CALL, so 0123 turns into tel:0123.
        MyDeviceJNI.call("0123");
        idleMainLooper();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0123", call.getDataString());
    }

    @Test
    public void keepScreenOn() {
        MyDeviceJNI.setKeepScreenOn(true);
        idleMainLooper();
        assertTrue(MyDeviceJNI.isKeepScreenOn());
        MyDeviceJNI.setKeepScreenOn(false);
        idleMainLooper();
        assertFalse(MyDeviceJNI.isKeepScreenOn());
    }

    @Test
    public void keyboardHeightKeepsTheLastNonZero() {
        // The keyboard hides 720 px of the root view below the visible frame.
        View gl = Cocos2dxGLSurfaceView.getInstance();
        Rect visible = new Rect();
        gl.getWindowVisibleDisplayFrame(visible);
        View root = gl.getRootView();
        // The root is laid out 720 px taller than the visible frame, leaving exactly that gap to
        // be read as the keyboard height.
        root.layout(0, 0, root.getWidth(), visible.height() + 720);
        // The height is only measured on a global layout pass, so one is dispatched by hand.
        gl.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(720, MyDeviceJNI.keyboardHeight());
        // A zero is ignored and the last non-zero height, 720, is kept.
        MyDeviceJNI.setKeyboardHeight(0);
        assertEquals(720, MyDeviceJNI.keyboardHeight());
    }

    @Test
    public void showToastAtTheTop() throws Exception {
        // Called off the main thread as native code would; join() ensures the call returned before
        // the looper runs the toast it posted.
        Thread render = new Thread(() -> MyDeviceJNI.showToast("saved"));
        render.start();
        render.join();
        idleMainLooper();
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, toast.getGravity());
    }
}
