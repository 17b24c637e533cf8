/*
 * Every method has an empty body, so native code can call any of them, with any arguments, and
 * nothing happens.
 */
package gamecenter.jni;

import android.app.Activity;
import android.os.Handler;

public class IgawJNI {
    public static void retention(String eventName) {}
    public static void firstTimeExperience(String eventName) {}
    public static void setUserId(String userId) {}
    public static void onResume() {}
    public static void onPause() {}
    public static void onDestroy(){}
    /**
     * Init stores nothing, unlike the other bridges' Init methods.
     */
    public static void Init(Activity a, Handler h, String appId, int appKey ){}
    public static void showOfferWall(){}
    public static void showEndingAd(){}
    public static void showPopup(){}
    public static void enablePushService(boolean enable){}
    public static void protectSessionTracking(){}
    /**
     * Its arguments, like those of every method here, are discarded.
     */
    public static void purchase(
            String uniqueTransactionId, String productid,
            String productName,
            double price,
            double quantity,
            int language,
            String currencyId,
            String state){}
}
