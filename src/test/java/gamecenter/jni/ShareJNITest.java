/*
 * Checks the intents the share bridge starts, under Robolectric. install() registers one
 * ACTION_SEND activity per package for a MIME type, a share call is made, and the test reads the
 * chooser the activity started. The bridge makes one of the installed packages it knows the
 * chooser's target and passes the other known ones as EXTRA_INITIAL_INTENTS; installed packages it
 * does not know appear nowhere, and with no known one it shows a toast instead. The all-app
 * variants use a plain chooser and only fall back to a toast when nothing resolves.
 */
package gamecenter.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcelable;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareJNITest {
    private AppActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private void install(String type, String... packages) {
        for (String pkg : packages) {
            // Each package gets one activity named after it with ".Share" that answers ACTION_SEND
            // for the given type.
            ComponentName share = new ComponentName(pkg, pkg + ".Share");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(share);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(share, IntentFilter.create(Intent.ACTION_SEND, type));
        }
    }

    private Intent chooser() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    private static Parcelable[] initialIntents(Intent chooser) {
        return chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
    }

    @Test
    public void shareTextTargetsTheFirstInstalledClientAndOffersTheRest() {
        // Of three installed packages the third becomes the target and the second the only extra,
        // while the first is left out, so the order comes from the bridge's own list, not from
        // install order.
        install("text/plain", "com.example.notes", "com.instagram.android", "com.twitter.android");
        ShareJNI.shareText("Subject", "Play with me");
        Intent chooser = chooser();
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", target.getPackage());
        assertEquals("Subject", target.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Play with me", target.getStringExtra(Intent.EXTRA_TEXT));
        Parcelable[] rest = initialIntents(chooser);
        assertEquals(1, rest.length);
        assertEquals("com.instagram.android", ((Intent) rest[0]).getPackage());
    }

    @Test
    public void shareWithNoClientShowsTheToast() {
        // Only a package the bridge does not know can take text, so nothing starts and, once the
        // looper runs the posted toast, it says no client is installed.
        install("text/plain", "com.example.notes");
        ShareJNI.shareText("Subject", "Play with me");
        idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("There are no share clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareImageCarriesAContentUriWithAReadGrantThatOpensTheFile() throws Exception {
        install("image/*", "jp.naver.line.android");
        // The image lives in the files dir, which the app's file provider serves under a "files"
        // path; the shared uri must open back to the same four bytes.
        File image = new File(activity.getFilesDir(), "shot.png");
        byte[] bytes = { (byte) 0x89, 'P', 'N', 'G' };
        Files.write(image.toPath(), bytes);
        ShareJNI.shareImage(image.getPath(), "Subject", "My farm");
        Intent chooser = chooser();
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("jp.naver.line.android", target.getPackage());
        Uri stream = target.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://com.garrifen.buger.fileprovider/files/shot.png"), stream);
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // The read grant is what lets the receiving app open the content uri.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, target.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Only one known client is installed, so the extra list is empty but still present.
        assertEquals(0, initialIntents(chooser).length);
    }

    @Test
    public void shareMailOffersTheMailAppThenGmail() {
        // For mail the first package is the target and the second is offered as the extra.
        install("message/rfc822", "com.android.email", "com.google.android.gm");
        ShareJNI.shareMail("a@b.c", "Subject", "Hello");
        Intent chooser = chooser();
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.android.email", target.getPackage());
        assertArrayEquals(new String[] { "a@b.c" }, target.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("com.google.android.gm", ((Intent) initialIntents(chooser)[0]).getPackage());
    }

    @Test
    public void shareToAllAppsOpensAChooserOrTheToastWhenNothingTakesIt() {
        // The all-apps text variant needs no installed package: it starts a plain text/plain
        // chooser carrying the text.
        ShareJNI.shareTextAllApp("Subject", "Hi");
        Intent target = chooser().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", target.getType());
        assertEquals("Hi", target.getStringExtra(Intent.EXTRA_TEXT));

        // From here Robolectric refuses to start intents that nothing resolves, so with nothing
        // installed the mail and image variants fall back to their toasts.
        shadowOf(activity.getApplication()).checkActivities(true);
        ShareJNI.shareMailAllApp("a@b.c", "Subject", "Hi");
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
        // A path in the cache dir is refused with IllegalArgumentException, as the file provider
        // serves only the files dir; the files dir path gets through and ends at the toast.
        assertThrows(IllegalArgumentException.class,
                () -> ShareJNI.shareImageAllApp(new File(activity.getCacheDir(), "a.png").getPath(), "Subject", "Hi"));
        ShareJNI.shareImageAllApp(new File(activity.getFilesDir(), "a.png").getPath(), "Subject", "Hi");
        assertEquals("There are no share clients installed.", ShadowToast.getTextOfLatestToast());
    }
}
