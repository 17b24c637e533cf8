/*
 * Each method has an empty body: setup, lifecycle hooks, user ID and purchase tracing all return
 * at once without storing or sending anything.
 */
package gamecenter.jni;

import android.app.Activity;
import android.os.Handler;

public class NhnToastJNI {
    public static void Init(Activity activity, Handler handler, String s) {

    }

    public static void onResume() {

    }

    public static void onPause() {

    }

    public static void setUserId(String userId) {

    }

    public static void tracePurchase(String itemID, float price, float quantity, String currencyCode, int isTestTransaction) {

    }
}
