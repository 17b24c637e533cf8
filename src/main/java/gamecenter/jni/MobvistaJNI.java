/*
 * Static entry points whose Init, initialize and show methods have empty bodies and keep no state.
 */
package gamecenter.jni;

import android.app.Activity;
import android.os.Handler;

public class MobvistaJNI {

    public static void Init(final Activity activity, final Handler handler) {
    }

    public static boolean MobvistaIsReady() {
        // Callers never see ready, whatever initialize calls came before.
        return false;
    }

    public static void MobvistaInitialize(final String appid, final String appkey, final String placementId) {
    }

    public static void MobvistaShowRewardVideoAd() {
    }
}
