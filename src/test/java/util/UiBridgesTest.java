/*
 * Checks the static bridges native code uses for toasts, progress dialogs and the exit dialog.
 * Each call posts work to the main thread, so it is followed by idleMainLooper before shadows are
 * read. ToastManager and ProgressManager keep the current toast and dialogs in static fields that
 * outlive a test, so start() clears them before building a new activity; otherwise views from an
 * earlier activity would be reused.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrifen.buger.R;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import util.dialog.DialogJNI;
import util.progress.ProgressJNI;
import util.progress.ProgressManager;
import util.toast.ToastJNI;
import util.toast.ToastManager;

@RunWith(RobolectricTestRunner.class)
public class UiBridgesTest {
    private AppActivity activity;

    @Before
    public void start() {
        ToastManager.mToast = null;
        ProgressManager.mWheel = null;
        ProgressManager.mBar = null;
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * Looks up a text line in the toast's custom layout by id.
     */
    private static TextView text(Toast toast, int id) {
        return toast.getView().findViewById(id);
    }

    @Test
    public void showToastAtTheTopAndASecondCallReusesIt() {
        ToastJNI.showToast("Quest", "Done");
        idleMainLooper();
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, toast.getGravity());
        assertEquals("Quest", text(toast, R.id.Toast_Title).getText().toString());
        // Title text is green, message text white.
        assertEquals(Color.GREEN, text(toast, R.id.Toast_Title).getCurrentTextColor());
        assertEquals(Color.WHITE, text(toast, R.id.Toast_Message).getCurrentTextColor());

        ToastJNI.showToast("Quest 2", "Done again");
        idleMainLooper();
        // A second call reuses the same Toast and only swaps its texts.
        assertSame(toast, ShadowToast.getLatestToast());
        assertEquals("Done again", text(toast, R.id.Toast_Message).getText().toString());
    }

    /**
     * Shows an achievement toast for a level and returns the drawable resource id behind its star
     * image.
     */
    private int achievementStar(int level) {
        ToastJNI.showAchievementToast("Chef", "Level up", level);
        idleMainLooper();
        ImageView star = ShadowToast.getLatestToast().getView().findViewById(R.id.Toast_Achievement);
        return shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void achievementToastShowsTheLevelsStarAndOneStarOutsideTwoToFive() {
        assertEquals(R.drawable.star_3, achievementStar(3));
        assertEquals(R.drawable.star_5, achievementStar(5));
        assertEquals(R.drawable.star_1, achievementStar(1));
        // Levels 3 and 5 show their own star; level 6 falls back to star_1, the same as level 1.
        assertEquals(R.drawable.star_1, achievementStar(6));
    }

    @Test
    public void progressWheelIsOneDialogThatTheBackKeyCannotClose() {
        ProgressJNI.showProgressWheel();
        idleMainLooper();
        Dialog wheel = ShadowDialog.getLatestDialog();
        assertTrue(wheel.isShowing());
        ProgressJNI.showProgressWheel();
        idleMainLooper();
        // Showing again while the wheel is up keeps the one dialog instead of stacking another.
        assertSame(wheel, ShadowDialog.getLatestDialog());
        // The back key leaves the wheel open; only hideProgressWheel closes it.
        wheel.onBackPressed();
        assertTrue(wheel.isShowing());
        ProgressJNI.hideProgressWheel();
        idleMainLooper();
        assertFalse(wheel.isShowing());
    }

    @Test
    public void progressBarAtTheBottomTakesThePercentageOnlyWhileShown() {
        // A percentage set before the bar exists is dropped, so the bar opens at 0, not 10.
        ProgressJNI.setProgressBarPercentage(10);
        ProgressJNI.showProgressBar();
        idleMainLooper();
        Dialog bar = ShadowDialog.getLatestDialog();
        assertEquals(Gravity.BOTTOM, bar.getWindow().getAttributes().gravity);
        ProgressBar progress = bar.findViewById(R.id.progressBar2);
        assertEquals(0, progress.getProgress());
        ProgressJNI.setProgressBarPercentage(40);
        idleMainLooper();
        assertEquals(40, progress.getProgress());
        ProgressJNI.hideProgressBar();
        // After hiding, the new value 80 is not applied, so the old bar stays at 40.
        ProgressJNI.setProgressBarPercentage(80);
        idleMainLooper();
        assertFalse(bar.isShowing());
        assertEquals(40, progress.getProgress());
        ProgressJNI.showProgressBar();
        idleMainLooper();
        // Showing after a hide builds a new dialog rather than reopening the old one.
        assertNotSame(bar, ShadowDialog.getLatestDialog());
    }

    /**
     * Each call opens a fresh exit dialog and checks its title and message first.
     */
    private AlertDialog exitDialog() {
        DialogJNI.showExitDialog("Quit?", "See you tomorrow");
        idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit?", shadowOf(dialog).getTitle().toString());
        assertEquals("See you tomorrow", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void exitDialogOkEndsTheGameAndCancelKeepsIt() {
        // Cancel keeps the activity running; OK finishes it.
        exitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleMainLooper();
        assertFalse(activity.isFinishing());
        exitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
