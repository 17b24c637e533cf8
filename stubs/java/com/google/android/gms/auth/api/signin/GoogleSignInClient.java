/*
 * Stand-in for Google sign-in's client (an outside service). The sign-in intent asks the sign-in
 * screen for an account; signOut and revokeAccess forget the remembered one, and their tasks
 * complete at once.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        GoogleSignIn.account = null;
        return Task.forResult(null);
    }

    public Task<Void> revokeAccess() {
        GoogleSignIn.account = null;
        return Task.forResult(null);
    }
}
