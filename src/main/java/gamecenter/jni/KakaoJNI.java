/*
 * Every method has an empty body or returns a constant: Init stores nothing, the public calls do
 * nothing, and isLogin always returns false, so callers see no login ever happen.
 */
package gamecenter.jni;

import android.app.Activity;
import android.os.Handler;

import org.json.JSONObject;

public class KakaoJNI {

    public static void Init(Activity activity, Handler handler) {

    }

    private static Boolean isLogin() {
        return false;
    }

    public static void checkKakaoLogin() {

    }

    public static void loginKakao() {

    }

    public static void logOutKakao() {

    }

    private static void success(JSONObject jsonObj) {

    }

    private static void fail() {

    }

    public static void showMessageBlockDialogKakao() {

    }

    public static void completeLoginKakao() {

    }
}
