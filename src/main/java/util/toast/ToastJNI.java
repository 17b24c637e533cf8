/*
 * Static bridge that posts toast requests onto the Handler given to Init and runs them with the
 * application context of the Activity given there, so Init must be called first. Plain toasts go
 * through ToastManager's shared toast, while achievement toasts are built fresh each time.
 */
package util.toast;

import android.app.Activity;
import android.os.Handler;

public class ToastJNI {
    private static Handler mainHandler;
    private static Activity mainActivity;

    public static void Init(Activity activity, Handler handler) {
        mainHandler = handler;
        mainActivity = activity;
    }

    public static void showToast(final String title, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastManager.showToast(mainActivity.getApplicationContext(), title, msg);
            }
        });
    }

    public static void showAchievementToast(final String title, final String msg, final int level) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                 ToastManager.showAchievementToast(mainActivity.getApplicationContext(), title, msg, level);
            }
        });
    }
}
