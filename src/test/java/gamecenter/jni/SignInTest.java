/*
 * Drives the Facebook and Google sign-in bridges under Robolectric and checks the JSON each hands
 * to native code. Both shadows append to one shared list with an "fb" or "google" prefix, so
 * last() pops reports newest first. start() clears that list and signs both libraries out, so each
 * test begins logged out. Login flows are answered with answer(), which insists the pending
 * request carries the expected code. In the expected results status 1 carries a data.type that
 * tells the operation apart, while status 0 is a failure with no data.
 */
package gamecenter.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { SignInTest.ShadowFacebookJNI.class, SignInTest.ShadowGoogleSignJNI.class })
public class SignInTest {
    // Static because the shadowed methods are static; shared by both shadows so the order of
    // reports across the two bridges is kept.
    static final List<String> reports = new ArrayList<>();

    /** Records what the Facebook bridge hands to native code. */
    @Implements(FacebookJNI.class)
    public static class ShadowFacebookJNI {
        @Implementation
        protected static void nativeComplete(String result) { reports.add("fb " + result); }
    }

    /** Records what the Google bridge hands to native code. */
    @Implements(GoogleSignJNI.class)
    public static class ShadowGoogleSignJNI {
        @Implementation
        protected static void nativeComplete(String result) { reports.add("google " + result); }
    }

    private AppActivity activity;

    @Before
    public void start() {
        reports.clear();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Signs out after the activity is built, so a session left by an earlier test cannot make
        // the first check report a login.
        LoginManager.getInstance().logOut();
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
    }

    private void answer(int requestCode, int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        idleMainLooper();
    }

    private String last() {
        // Removes and returns the newest report, so two calls in a row read the two newest in
        // reverse order of arrival.
        return reports.remove(reports.size() - 1);
    }

    private static final String FB_LOGIN = "fb {\"status\":1,\"data\":{\"type\":1,\"accessToken\":\"tok\",\"id\":\"fb1\"}}";

    @Test
    public void facebookLoginThenLoginAgainWithTheTokenLogoutAndCheck() {
        FacebookJNI.checkFacebookLogin();
        idleMainLooper();
        // Before any login the check reports isLogin false, type 4.
        assertEquals("fb {\"status\":1,\"data\":{\"type\":4,\"isLogin\":false}}", last());
        FacebookJNI.loginFacebook();
        idleMainLooper();
        answer(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_USER_ID, "fb1").putExtra(LoginManager.EXTRA_TOKEN, "tok"));
        assertEquals(FB_LOGIN, last());

        // With the token held, a second login starts no activity and repeats the same login
        // report.
        FacebookJNI.loginFacebook();
        idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(FB_LOGIN, last());
        // Both calls are queued before one looper run; last() pops the friends result, an empty
        // list of type 5, before the check.
        FacebookJNI.checkFacebookLogin();
        FacebookJNI.getFacebookFriends();
        idleMainLooper();
        assertEquals("fb {\"status\":1,\"data\":{\"type\":5,\"list\":[]}}", last());
        assertEquals("fb {\"status\":1,\"data\":{\"type\":4,\"isLogin\":true}}", last());

        // The first logout reports type 2; the second logout and the friends call after it both
        // fail with status 0.
        FacebookJNI.logOutFacebook();
        FacebookJNI.logOutFacebook();
        FacebookJNI.getFacebookFriends();
        idleMainLooper();
        assertEquals(List.of("fb {\"status\":1,\"data\":{\"type\":2}}", "fb {\"status\":0}"), reports);
    }

    @Test
    public void facebookCancelErrorFailedRequestsAndTheGameRequest() {
        FacebookJNI.loginFacebook();
        idleMainLooper();
        // A canceled login is type 3, while an error extra in an OK result gives status 0.
        answer(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("fb {\"status\":1,\"data\":{\"type\":3}}", last());
        FacebookJNI.loginFacebook();
        idleMainLooper();
        answer(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "denied"));
        assertEquals("fb {\"status\":0}", last());
        // With no active network, a login answered with a good token and the friends call after it
        // both report status 0.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        FacebookJNI.loginFacebook();
        idleMainLooper();
        answer(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_USER_ID, "fb1").putExtra(LoginManager.EXTRA_TOKEN, "tok"));
        FacebookJNI.getFacebookFriends();
        idleMainLooper();
        assertEquals(List.of("fb {\"status\":0}", "fb {\"status\":0}"), reports);

        FacebookJNI.gameRequestDialog();
        idleMainLooper();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The game request dialog is started under its own request code with a fixed message.
        assertEquals(GameRequestDialog.REQUEST_CODE, request.requestCode);
        assertEquals("Come play this level with me", request.intent.getStringExtra(GameRequestDialog.EXTRA_MESSAGE));
    }

    private static final String GOOGLE_SIGN_IN = "google {\"status\":1,\"data\":{\"type\":1,\"id\":\"g1\",\"idToken\":\"it\"}}";

    @Test
    public void googleSignInRemembersTheAccountUntilSignOutOrRevoke() {
        // Google reports come without idling the looper on the calls below, so the bridge calls
        // native code on the spot rather than posting.
        GoogleSignJNI.signIn();
        // 9001 is the request code the Google bridge starts its sign-in with.
        answer(9001, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g1").putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "it"));
        assertEquals(GOOGLE_SIGN_IN, last());
        // The account is remembered, so a second sign-in starts nothing and repeats the same
        // report.
        GoogleSignJNI.signIn();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(GOOGLE_SIGN_IN, last());
        GoogleSignJNI.checkSignIn();
        assertEquals("google {\"status\":1,\"data\":{\"type\":4,\"isLogin\":true}}", last());

        // Sign-out is type 2 and makes the next check report isLogin false; revoke then reports
        // type 5.
        GoogleSignJNI.signOut();
        assertEquals("google {\"status\":1,\"data\":{\"type\":2}}", last());
        GoogleSignJNI.checkSignIn();
        assertEquals("google {\"status\":1,\"data\":{\"type\":4,\"isLogin\":false}}", last());
        GoogleSignJNI.revokeAccess();
        assertEquals("google {\"status\":1,\"data\":{\"type\":5}}", last());
    }

    @Test
    public void googleCancelAgainstFailureAndOtherRequestCodesStayQuiet() {
        GoogleSignJNI.signIn();
        // A canceled sign-in is type 3, while an OK result whose status extra is 8 is a failure
        // with status 0.
        answer(9001, Activity.RESULT_CANCELED, null);
        assertEquals("google {\"status\":1,\"data\":{\"type\":3}}", last());
        GoogleSignJNI.signIn();
        answer(9001, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_STATUS, 8));
        assertEquals("google {\"status\":0}", last());

        // A result under another request code is ignored even though it carries an account id,
        // since AppActivity forwards every result to this bridge.
        activity.startActivityForResult(new Intent("other.screen"), 1234);
        answer(1234, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g1"));
        assertTrue(reports.isEmpty());
    }
}
