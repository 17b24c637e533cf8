/*
 * Connects Google Sign-In to native code. Init must run first to build a client that asks for
 * email on top of the default profile. signIn either answers from the cached account or launches
 * the sign-in screen, whose result comes back through onActivityResult under request code 9001.
 * Every outcome becomes a typed object with a GoogleSignType code, wrapped by success in a status
 * 1 envelope or by fail in a status 0 one, and passed to nativeComplete. These calls run on the
 * caller's thread, and sign-out and revoke reply from task listeners bound to the activity.
 */
package gamecenter.jni;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignJNI {
    private static final String TAG = "GoogleSignJNI";

    private static Activity mainActivity = null;
    private static Handler mainHandler = null;
    private static GoogleSignInClient mGoogleSignInClient = null;

    /**
     * Tags the sign-in intent so onActivityResult can recognise its result; it must differ from
     * any other request code the host activity uses.
     */
    private static final int RC_SIGN_IN = 9001;

    public static void Init(Activity a, Handler h) {
        mainHandler = h;
        mainActivity = a;

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(mainActivity, gso);
    }

    /**
     * Results with any other request code are ignored, so forwarding every activity result here
     * has no effect on them.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only handle the result of the sign-in request
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            handleSignInResult(task);
        }
    }

    /**
     * getResult throws ApiException when sign-in failed; a user cancel is reported as status 1
     * with type 3, and any other code as status 0.
     */
    private static void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            updateAccount(account);
            signInSuccess(account);

        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());

            updateAccount(null);

            if (e.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                signInFail();
            } else {
                signInCanceled();
            }
        }
    }

    /**
     * A cached account is answered at once with no screen; otherwise the reply arrives later
     * through onActivityResult.
     */
    public static void signIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mainActivity);
        if (account == null) {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            mainActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
        } else {
            signInSuccess(account);
        }
    }

    /**
     * The listener reports type 2 once the task completes, without checking whether the task
     * succeeded.
     */
    public static void signOut() {
        // [START signout]
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(mainActivity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        updateAccount(null);

                        signOutSuccess();
                    }
                });
        // [END signout]
    }

    /**
     * Same shape as signOut, replying with type 5 when the revoke task completes.
     */
    public static void revokeAccess() {
        // [START revokeAccess]
        mGoogleSignInClient.revokeAccess()
                .addOnCompleteListener(mainActivity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        updateAccount(null);

                        revokeAccessSuccess();
                    }
                });
        // [END revokeAccess]
    }

    /**
     * Reads only the locally cached account, so it needs no network and always replies with type
     * 4.
     */
    public static void checkSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mainActivity);

        checkSignInSuccess(account != null);
    }

    /**
     * Only logs the account id or null; it keeps no state.
     */
    private static void updateAccount(@Nullable GoogleSignInAccount account) {
        if (account != null) {
            Log.d(TAG, "Update account - id : " + account.getId());

        } else {
            Log.d(TAG, "Update account - null");
        }
    }

    /**
     * Dereferences account, so callers must pass a non-null one. JSONObject.put drops a key whose
     * value is null, so idToken appears only when the account carries one.
     */
    private static void signInSuccess(@Nullable GoogleSignInAccount account) {
        JSONObject returnObj = new JSONObject();

        try {
            returnObj.put("type", GoogleSignType.SignIn);
            returnObj.put("id", account.getId());
            returnObj.put("idToken", account.getIdToken());
            success(returnObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void signInFail() {
        fail();
    }

    private static void signInCanceled() {
        JSONObject returnObj = new JSONObject();

        try {
            returnObj.put("type", GoogleSignType.SignInCancel);
            success(returnObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void signOutSuccess() {
        JSONObject returnObj = new JSONObject();

        try {
            returnObj.put("type", GoogleSignType.SignOut);
            success(returnObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void revokeAccessSuccess() {
        JSONObject returnObj = new JSONObject();

        try {
            returnObj.put("type", GoogleSignType.RevokeAccess);
            success(returnObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void checkSignInSuccess(Boolean isSignIn) {
        JSONObject returnObj = new JSONObject();

        try {
            returnObj.put("type", GoogleSignType.SignInCheck);
            returnObj.put("isLogin", isSignIn);
            success(returnObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same envelope as the Facebook bridge, for example {"status":1,"data":{"type":3}} for a
     * cancel.
     */
    private static void success(JSONObject result) {
        JSONObject envelope = new JSONObject();
        try {
            envelope.put("status", 1);
            envelope.put("data", result);
            nativeComplete(envelope.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Failure envelopes carry only status 0.
     */
    private static void fail() {
        JSONObject envelope = new JSONObject();
        try {
            envelope.put("status", 0);
            nativeComplete(envelope.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A separate native method from FacebookJNI's, since JNI binds it by class name.
     */
    public static native void nativeComplete(String result);
}
