/*
 * Runs AppActivity through its lifecycle with one controller and checks what it sets up and tears
 * down: the static FLAG is true after setup and false after destroy, the device bridge already
 * reports the app name, and the channel_notice channel named Notice sits in group_notice.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jni.MyDeviceJNI;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startSetsUpTheBridgesAndTheChannel() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        assertTrue(AppActivity.FLAG);
        assertEquals("Buger", new String(MyDeviceJNI.getAppName()));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Notice", nm.getNotificationChannel("channel_notice").getName().toString());
        assertEquals("group_notice", nm.getNotificationChannel("channel_notice").getGroup());

        controller.pause().stop().destroy();
        assertFalse(AppActivity.FLAG);
    }
}
