/*
 * Connects Facebook login, friend lists and game requests to native code. Init must run first: it
 * stores the activity and handler that every method shares, starts the SDK, and registers the
 * login and dialog callbacks on one callback manager. The host activity feeds that manager through
 * onActivityResult. Public calls post their work to the handler. Login outcomes and Graph replies
 * then pass through success or fail, which wrap a result in a JSON envelope with status 1 or 0 and
 * hand it to nativeComplete.
 */
package gamecenter.jni;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookJNI {

	/**
	 * Static state set by Init and read by every public method; calling any of them before Init
	 * throws NullPointerException.
	 */
	private static Handler mainHandler = null;
	private static Activity mainActivity = null;
	private static CallbackManager callbackManager = null;
	private static GameRequestDialog requestDialog = null;
	private static ShareDialog shareDialog = null;

	public static void Init(Activity a, Handler h){
		mainHandler = h;
		mainActivity = a;
		FacebookSdk.sdkInitialize(mainActivity.getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		// Login outcomes: success goes on to fetch the profile, cancel is reported as a successful
		// envelope of type 3, and an error sends a bare status 0 envelope.
		LoginManager.getInstance().registerCallback(callbackManager,
			new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					Log.d("Facebook", "Success");
					AccessToken accessToken = loginResult.getAccessToken();
					setMyFacebookData(accessToken);
				}

				@Override
				public void onCancel() {
					Log.d("Facebook", "Cancel");
					JSONObject returnObj = new JSONObject();
					try {
						// Native must read the type to tell a cancel from a login, since both
						// arrive with status 1.
						returnObj.put("type", FaceBookType.facebookLoginCancel);

						success(returnObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(FacebookException exception) {
					Log.d("Facebook", "Error" + exception.getMessage());
					fail();
				}
			}
		);

		requestDialog = new GameRequestDialog(mainActivity);
		// The game request outcome is not reported to native.
		requestDialog.registerCallback(callbackManager,
				new FacebookCallback<GameRequestDialog.Result>() {
					public void onSuccess(GameRequestDialog.Result result) {
					}

					public void onCancel() {
					}

					public void onError(FacebookException error) {
					}
				});
	}

	/**
	 * Must be forwarded from the activity's own onActivityResult; without it, neither the login
	 * callback nor the request dialog callback registered on callbackManager ever runs.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * With a current token the login screen is skipped; both paths end in setMyFacebookData, so
	 * native sees the same type 1 reply either way.
	 */
	public static void loginFacebook() {

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(!isLogin()) {
					Log.d("Facebook", "new Login");
					LoginManager.getInstance().logInWithReadPermissions(mainActivity, Arrays.asList("public_profile", "user_friends"));
				} else {					// 자동 로그인 처리
					Log.d("Facebook", "is Login");
					AccessToken accessToken = AccessToken.getCurrentAccessToken();
					setMyFacebookData(accessToken);
				}
			}
		});
	}

	/**
	 * Logs out and replies with type 2 only when someone is logged in; otherwise nothing reaches
	 * native.
	 */
	public static void logOutFacebook()
	{
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(isLogin())
				{
					LoginManager.getInstance().logOut();

					JSONObject returnObj = new JSONObject();
					try {
						returnObj.put("type", FaceBookType.facebookLogOutType);
						success(returnObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Always answers with type 4 and isLogin true or false; it never calls fail.
	 */
	public static void checkFacebookLogin()
	{
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(isLogin())
				{
					JSONObject returnObj = new JSONObject();
					try {
						returnObj.put("type", FaceBookType.facebookLoginCheck);
						returnObj.put("isLogin", true);
						success(returnObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else
				{
					JSONObject returnObj = new JSONObject();
					try {
						returnObj.put("type", FaceBookType.facebookLoginCheck);
						returnObj.put("isLogin", false);
						success(returnObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Without a current token the reply is a status 0 envelope.
	 */
	public static void getFacebookFriends() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(isLogin()) {
					AccessToken accessToken = AccessToken.getCurrentAccessToken();
					setMyFriendsData(accessToken);
				}
				else
					fail();
			}
		});
	}

	public static void gameRequestDialog()
	{
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				GameRequestContent content = new GameRequestContent.Builder()
						.setTitle("홍길동짱..")
						.setMessage("Come play this level with me")
						.build();
				// Runs on the handler's thread; requestDialog must already exist from Init.
				requestDialog.show(content);
			}
		});
	}

	/**
	 * Only checks that the SDK holds a token; the token's expiry is not looked at here.
	 */
	private static Boolean isLogin() {
		if (AccessToken.getCurrentAccessToken() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Asks the Graph API for id, name and a 160 by 160 picture, then replies with type 1, the
	 * token string, the id and, when present, pictureUrl; name is not passed on.
	 */
	private static void setMyFacebookData(AccessToken token) {
		Log.d("Facebook", "set MY Facebook Data");

    	/* make the API call */
		GraphRequest request = GraphRequest.newMeRequest(
				token,
				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted( JSONObject object, GraphResponse response ) {
						Log.d("Facebook", "Success GraphRequest Me " + object);
						// A failed request, such as an expired token or no network, brings no object.
						if (object == null) {
							fail();
							return;
						}
						JSONObject returnObj = new JSONObject();

						try {
							returnObj.put("type", FaceBookType.facebookLoginType);
							// Reads the SDK's current token rather than the token argument.
							returnObj.put("accessToken", AccessToken.getCurrentAccessToken().getToken());
							returnObj.put("id", object.getString("id"));
							if(object.has("picture")) {
								returnObj.put("pictureUrl", object.getJSONObject("picture").getJSONObject("data").getString("url"));
							}
							success(returnObj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name,picture.width(160).height(160)");
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * Asks for the friends' id and name and hands the Graph JSON array to native unchanged under
	 * list, with type 5.
	 */
	private static void setMyFriendsData(AccessToken token) {
		Log.d("Facebook", "set MY Friends Data");

		/* make the API call */
		GraphRequest request = GraphRequest.newMyFriendsRequest(
				token,
				new GraphRequest.GraphJSONArrayCallback() {
					@Override
					public void onCompleted(JSONArray array, GraphResponse response) {
						Log.d("Facebook", "Success GraphRequest Friends " + array);
						if (array == null) {
							fail();
							return;
						}

						JSONObject returnObj = new JSONObject();
						try {
							returnObj.put("type", FaceBookType.facebookFriends);
							returnObj.put("list", array);
							success(returnObj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name");
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * For example, a login check yields {"status":1,"data":{"type":4,"isLogin":true}}.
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
	 * Failure envelopes carry only status 0, with no data key.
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
	 * Single native entry point for every Facebook reply; it runs on whatever thread invoked
	 * success or fail.
	 */
	public static native void nativeComplete(String result);
}
