/*
 * Tracks one progress-wheel dialog and one progress-bar dialog in static fields. A show call
 * builds and displays a dialog only while its field is null, so repeated shows do nothing until
 * the matching hide call dismisses the dialog and clears the field.
 */
package util.progress;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import com.garrifen.buger.R;

public class ProgressManager {

    public static Dialog mWheel;
    public static Dialog mBar;

    public static void showProgressWheel(Context context) {
        if ( mWheel == null ) {
            mWheel = makeProgressWheel(context);
            mWheel.show();
        }
    }

    public static void hideProgressWheel() {
        if ( mWheel != null ) {
            mWheel.dismiss();
            mWheel = null;
        }
    }

    public static void showProgressBar(Context context) {
        if ( mBar == null ) {
            mBar = makeProgressBar(context);
            mBar.show();
        }
    }

    public static void hideProgressBar() {
        if ( mBar != null ) {
            mBar.dismiss();
            mBar = null;
        }
    }

    /**
     * Does nothing while the bar is hidden; otherwise the value goes to the ProgressBar with id
     * progressBar2 from the progressbar layout.
     */
    public static void setProgressBarPercentage(int percentage) {
        if ( mBar != null ) {
            ProgressBar progbar = (ProgressBar) mBar.findViewById(R.id.progressBar2);
            progbar.setProgress(percentage);
        }
    }

    private static Dialog makeProgressWheel(Context context) {
        Dialog retDlg = new Dialog(context, R.style.TransDialog);
        // Not cancelable, so the Back key does not close it; the hide methods dismiss it.
        retDlg.setCancelable(false);
        retDlg.addContentView(new ProgressBar(context), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return retDlg;
    }

    private static Dialog makeProgressBar(Context context) {
        Dialog retDlg = new Dialog(context, R.style.TransDialog);
        retDlg.setCancelable(false);
        retDlg.setContentView(R.layout.progressbar);

        Window w = retDlg.getWindow();
        // The bar dialog sits at the bottom of the screen, while the wheel dialog keeps the
        // default centered position.
        w.setGravity(Gravity.BOTTOM);

        return retDlg;
    }
}
