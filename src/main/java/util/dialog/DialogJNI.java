/*
 * Keeps the activity and handler given to Init and posts exit-dialog requests to that handler's
 * thread. Init must run before showExitDialog, which otherwise finds no handler.
 */
package util.dialog;

import android.app.Activity;
import android.os.Handler;

public class DialogJNI {
 
	private static Activity mainActivity;
    private static Handler mainHandler;
    
    public static void Init(Activity activity,Handler handler)
    {
    	DialogJNI.mainHandler = handler;
		DialogJNI.mainActivity = activity;
    }
	
	public static void showExitDialog(final String title, final String msg)
    {
		mainHandler.post(new Runnable() {
            @Override
            public void run() {
            	DialogManager.showExitDialog(mainActivity, title, msg);
            }
        });
    }
}
