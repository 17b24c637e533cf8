/*
 * Stand-in for the Facebook SDK's Graph API request (an outside sign-in service). executeAsync
 * answers on the main looper: the me request with the token's user id, the friends request with
 * an empty list. Without a network connection, a request fails and answers with null.
 */
package com.facebook;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken token;
    private final GraphJSONObjectCallback meCallback;
    private final GraphJSONArrayCallback friendsCallback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private GraphRequest(AccessToken token, GraphJSONObjectCallback meCallback, GraphJSONArrayCallback friendsCallback) {
        this.token = token;
        this.meCallback = meCallback;
        this.friendsCallback = friendsCallback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, GraphJSONArrayCallback callback) {
        return new GraphRequest(token, null, callback);
    }

    /**
     * The bundle is stored but never read or sent, unlike the SDK, which passes these parameters
     * (such as fields) to the Graph API.
     */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Unlike the SDK, no Graph API call is made: the reply is built here, and a
                // failure's GraphResponse holds no error.
                NetworkInfo network = ((ConnectivityManager) FacebookSdk.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (network == null || !network.isConnected()) {
                    if (meCallback != null) {
                        meCallback.onCompleted(null, new GraphResponse());
                    } else {
                        friendsCallback.onCompleted(null, new GraphResponse());
                    }
                } else if (meCallback != null) {
                    JSONObject me = new JSONObject();
                    try {
                        me.put("id", token.getUserId());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    meCallback.onCompleted(me, new GraphResponse());
                } else {
                    friendsCallback.onCompleted(new JSONArray(), new GraphResponse());
                }
            }
        });
    }
}
