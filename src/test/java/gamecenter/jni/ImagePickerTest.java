/*
 * Drives the image picking bridge through Robolectric: the album and camera paths of
 * ImagePickerJNI inside AppActivity, and the upload path that starts ImagePickerActivity. Each
 * test calls a pick method, takes the started intent from the activity's shadow, answers it with
 * receiveResult and runs the main looper, then checks the next intent and what reached native
 * code. The shadow puts image bytes, or null for a failure, into one static list, so start()
 * clears it and also resets ImagePickerActivity.IsActive, a static that would otherwise carry over
 * from an upload test. Requests must be answered in the order they were started, since started()
 * takes them from a queue.
 */
package gamecenter.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.yalantis.ucrop.UCrop;

import gameserver.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImagePickerTest.ShadowImagePickerJNI.class)
public class ImagePickerTest {

    /** Records what the bridge hands to native code: the image bytes, or null for a failure. */
    @Implements(ImagePickerJNI.class)
    public static class ShadowImagePickerJNI {
        /**
         * Static and shared by all tests; each null entry is one nativeOnFail call, each array one
         * image handed over.
         */
        static final List<byte[]> reports = new ArrayList<>();

        @Implementation
        protected static void nativeOnComplete(byte[] data, int size) {
            // Checks that the length passed along matches the array, so native code is told
            // exactly how many bytes it got.
            assertEquals(data.length, size);
            reports.add(data);
        }

        @Implementation
        protected static void nativeOnFail() {
            reports.add(null);
        }
    }

    private AppActivity activity;

    @Before
    public void start() {
        ShadowImagePickerJNI.reports.clear();
        ImagePickerActivity.IsActive = false;
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * Takes the oldest pending started-for-result intent and checks its request code, which is how
     * the bridge tells its steps apart when results come back.
     */
    private ShadowActivity.IntentForResult started(Activity from, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /**
     * A blank 640 by 480 bitmap; only that it encodes matters, not what it shows.
     */
    private static Bitmap photo() {
        return Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
    }

    /**
     * JPEG data begins with the bytes FF D8; the tests use this to see that the bridge re-encoded
     * a PNG or raw bitmap as JPEG.
     */
    private static void assertJpeg(byte[] bytes) {
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
    }

    /**
     * Delivers the result as the system would, then runs the looper so anything the bridge posts
     * to its handler is done before the asserts.
     */
    private void reply(Activity to, ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        shadowOf(to).receiveResult(started.intent, resultCode, data);
        idleMainLooper();
    }

    @Test
    public void albumAsksForThePermissionAndPicksOnceGranted() {
        // Without a granted storage permission the album pick first asks for it instead of
        // starting a chooser.
        ImagePickerJNI.pickFromAlbum();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, request.requestedPermissions);

        // Going through AppActivity.onRequestPermissionsResult also checks that it forwards to the
        // bridge; a grant then starts a chooser titled "Photo" that wraps ACTION_PICK, under
        // request code PICK_FROM_ALBUM.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        Intent chooser = started(activity, ImagePickerJNI.PICK_FROM_ALBUM).intent;
        assertEquals("Photo", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void aDeniedPermissionPointsToTheSettings() {
        ImagePickerJNI.pickFromAlbum();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A denial shows a dialog whose neutral button opens this app's details page in Settings,
        // and reports exactly one failure to native code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.garrifen.buger", settings.getDataString());
        assertEquals(Collections.singletonList(null), ShadowImagePickerJNI.reports);
    }

    @Test
    public void aPickedUriIsCroppedByUCropAndReachesNativeCodeAsJpeg() throws Exception {
        // Granting up front skips the permission request, so the chooser is started at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ImagePickerJNI.pickFromAlbum();
        ShadowActivity.IntentForResult pick = started(activity, ImagePickerJNI.PICK_FROM_ALBUM);
        Uri picked = Uri.parse("content://media/external/images/1");
        // A result carrying a uri, rather than a bitmap, is sent on to UCrop.
        reply(activity, pick, Activity.RESULT_OK, new Intent().setData(picked));

        ShadowActivity.IntentForResult crop = started(activity, ImagePickerJNI.CROP_IMAGE);
        // Resolving the crop intent proves the crop activity is declared, so the crop step can
        // actually start.
        assertNotNull(activity.getPackageManager().resolveActivity(crop.intent, 0));
        assertEquals(picked, crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        // The crop is square, an aspect ratio of 1, with the output capped at 1024 pixels wide.
        assertEquals(1024, crop.intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0));
        assertEquals(1f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
        // The test writes a PNG where UCrop would write its output and then returns that uri, as
        // UCrop does on success.
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        File cropped = new File(output.getPath());
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            photo().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        reply(activity, crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));

        // Exactly one report arrives, as JPEG although the file was PNG, and the cropped file is
        // deleted once it has been read.
        assertEquals(1, ShadowImagePickerJNI.reports.size());
        assertJpeg(ShadowImagePickerJNI.reports.get(0));
        assertFalse(cropped.exists());
    }

    /**
     * A pick result carrying a bitmap under "data" instead of a uri; returns the crop request that
     * followed, or null if none was started.
     */
    private ShadowActivity.IntentForResult pickedBitmapGoesToTheSystemCrop() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ImagePickerJNI.pickFromAlbum();
        reply(activity, started(activity, ImagePickerJNI.PICK_FROM_ALBUM), Activity.RESULT_OK, new Intent().putExtra("data", photo()));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void installSystemCrop() {
        // Registers an activity for the camera CROP action on content uris of images, the crop
        // target the bitmap and camera paths look for.
        ComponentName crop = new ComponentName("com.android.camera", "com.android.camera.CropImage");
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addDataScheme("content");
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(crop);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(crop, filter);
    }

    @Test
    public void aPickedBitmapIsWrittenAndCroppedOrCanceledWithoutACropApp() {
        // With no crop app installed the bitmap path starts nothing, shows "Canceled." and reports
        // one failure.
        assertEquals(null, pickedBitmapGoesToTheSystemCrop());
        assertEquals("Canceled.", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList(null), ShadowImagePickerJNI.reports);

        // Once a crop app exists, the bitmap is first written to the temp file, and that app is
        // asked for a 160 pixel wide output.
        installSystemCrop();
        ShadowActivity.IntentForResult crop = pickedBitmapGoesToTheSystemCrop();
        assertTrue(new File(ImagePickerJNI.getTempFileName()).length() > 0);
        assertEquals(ImagePickerJNI.CROP_IMAGE, crop.requestCode);
        assertEquals("com.android.camera", crop.intent.getComponent().getPackageName());
        assertEquals(160, crop.intent.getIntExtra("outputX", 0));
    }

    @Test
    public void cameraCapturesIntoTheTempFileAndTheCropBitmapReachesNativeCode() throws Exception {
        installSystemCrop();
        // The capture intent is wrapped in a chooser; its inner ACTION_IMAGE_CAPTURE names the
        // temp file through a content uri rather than a file uri.
        ImagePickerJNI.pickFromCamera();
        ShadowActivity.IntentForResult capture = started(activity, ImagePickerJNI.PICK_FROM_CAMERA);
        Intent inner = capture.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, inner.getAction());
        Uri output = inner.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(ImagePickerJNI.getTempFileUri(), output);
        assertEquals("content", output.getScheme());
        // Acts as the camera: writing through the content resolver must land in the very file
        // getTempFileName names.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            photo().compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        assertJpeg(Files.readAllBytes(new File(ImagePickerJNI.getTempFileName()).toPath()));
        reply(activity, capture, Activity.RESULT_OK, null);

        // The crop app writes into the uri from EXTRA_OUTPUT and replies with an empty intent, so
        // the bridge reads the result from that file and hands native code a 160 by 120 JPEG.
        ShadowActivity.IntentForResult crop = started(activity, ImagePickerJNI.CROP_IMAGE);
        try (OutputStream out = activity.getContentResolver().openOutputStream(crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        reply(activity, crop, Activity.RESULT_OK, new Intent());
        byte[] jpeg = ShadowImagePickerJNI.reports.get(0);
        assertJpeg(jpeg);
        Bitmap reached = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(160, reached.getWidth());
        assertEquals(120, reached.getHeight());
    }

    @Test
    public void aCancelAtEachStepReachesNativeCodeAsFail() {
        // Three cancels: of the capture, of the crop after a good capture, and of the album pick;
        // each must give one null report and nothing else.
        installSystemCrop();
        ImagePickerJNI.pickFromCamera();
        reply(activity, started(activity, ImagePickerJNI.PICK_FROM_CAMERA), Activity.RESULT_CANCELED, null);
        ImagePickerJNI.pickFromCamera();
        reply(activity, started(activity, ImagePickerJNI.PICK_FROM_CAMERA), Activity.RESULT_OK, null);
        reply(activity, started(activity, ImagePickerJNI.CROP_IMAGE), Activity.RESULT_CANCELED, null);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ImagePickerJNI.pickFromAlbum();
        reply(activity, started(activity, ImagePickerJNI.PICK_FROM_ALBUM), Activity.RESULT_CANCELED, null);
        assertEquals(3, ShadowImagePickerJNI.reports.size());
        for (byte[] report : ShadowImagePickerJNI.reports) {
            assertEquals(null, report);
        }
    }

    /**
     * sendImg starts ImagePickerActivity; mode 0 takes the album path and mode 1 the camera path,
     * as the two upload tests show.
     */
    private ImagePickerActivity upload(String url, int mode) throws Exception {
        ImagePickerJNI.sendImg(url, "{\"uid\":\"u1\"}", mode);
        Intent start = shadowOf(activity).getNextStartedActivity();
        ActivityController<ImagePickerActivity> picker = Robolectric.buildActivity(ImagePickerActivity.class, start).setup();
        // Wait for the request that the broadcast brings, passing over the picker's own start.
        for (int i = 0; i < 50; i++) {
            ShadowActivity.IntentForResult next = shadowOf(picker.get()).peekNextStartedActivityForResult();
            if (next != null && next.requestCode >= 0) {
                break;
            } else if (next != null) {
                // A negative request code is taken off the queue so the next poll can see what was
                // started after it.
                shadowOf(picker.get()).getNextStartedActivityForResult();
            }
            // Sleeping gives work on other threads time to post, and idling the looper then runs
            // it.
            Thread.sleep(100);
            idleMainLooper();
        }
        return picker.get();
    }

    /**
     * Both upload paths end in a crop chooser on a content uri with a read grant; a bitmap reply
     * to it starts the upload, and the loop below waits up to about five seconds, 100 polls of 50
     * ms, for the picker to finish.
     */
    private void finishUpload(ImagePickerActivity picker) throws Exception {
        ShadowActivity.IntentForResult crop = started(picker, ImagePickerActivity.CROP_IMAGE);
        assertEquals("content", ((Intent) crop.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getScheme());
        assertTrue((crop.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        reply(picker, crop, Activity.RESULT_OK, new Intent().putExtra("data", photo()));
        for (int i = 0; i < 100 && !picker.isFinishing(); i++) {
            Thread.sleep(50);
            idleMainLooper();
        }
        assertTrue(picker.isFinishing());
    }

    @Test
    public void photoUploadFromTheAlbumPostsThePhotoAndHandsThePngToNativeCode() throws Exception {
        // A local server receives the upload; stopping it in finally frees it even when an assert
        // fails.
        GameServer server = new GameServer(0);
        try {
            ImagePickerActivity picker = upload("http://localhost:" + server.getPort() + "/photo", 0);
            // The source sits in the cache dir and is returned as a file uri, one form an
            // ACTION_GET_CONTENT pick can give back.
            File source = new File(activity.getCacheDir(), "picked.png");
            try (FileOutputStream out = new FileOutputStream(source)) {
                photo().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ShadowActivity.IntentForResult pick = started(picker, ImagePickerActivity.PICK_FROM_ALBUM);
            assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            reply(picker, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
            finishUpload(picker);
            byte[] png = ShadowImagePickerJNI.reports.get(0);
            // PNG data begins with 0x89 then 'P', so on this upload path native code gets the
            // picture as PNG, unlike the JPEG of the bridge's own crop path.
            assertEquals((byte) 0x89, png[0]);
            assertEquals('P', png[1]);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedUploadFromTheCameraFinishesCanceled() throws Exception {
        // The post to port 1 is expected to fail, after which the picker finishes with
        // RESULT_CANCELED and exactly one failure reaches native code.
        ImagePickerActivity picker = upload("http://localhost:1/photo", 1);
        ShadowActivity.IntentForResult capture = started(picker, ImagePickerActivity.PICK_FROM_CAMERA);
        Uri output = ((Intent) capture.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        reply(picker, capture, Activity.RESULT_OK, new Intent());
        finishUpload(picker);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertEquals(Collections.singletonList(null), ShadowImagePickerJNI.reports);
    }
}
