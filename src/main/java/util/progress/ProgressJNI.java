/*
 * Static bridge that forwards requests to show and hide the progress wheel and bar, and to set the
 * bar's percentage, onto the Handler passed to Init, so ProgressManager's dialog work runs on that
 * handler's thread. Init must be called before any other method, because each one posts through
 * mainHandler, and the show calls pass mainActivity as the dialog context.
 */
package util.progress;

import android.app.Activity;
import android.os.Handler;

public class ProgressJNI {
    private static Handler mainHandler;
    private static Activity mainActivity;

    public static void Init(Activity activity, Handler handler) {
        mainHandler = handler;
        mainActivity = activity;
    }

    public static void showProgressWheel() {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                ProgressManager.showProgressWheel(mainActivity);
            }

        });
    }

    public static void hideProgressWheel() {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                ProgressManager.hideProgressWheel();
            }

        });
    }

    public static void showProgressBar() {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                ProgressManager.showProgressBar(mainActivity);
            }

        });
    }

    public static void hideProgressBar() {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                ProgressManager.hideProgressBar();
            }

        });
    }

    /**
     * The value is captured for the posted Runnable and passed on without clamping.
     */
    public static void setProgressBarPercentage(final int percentage) {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                ProgressManager.setProgressBarPercentage(percentage);
            }

        });
    }

}
