/*
 * Stand-in for the Facebook SDK (an outside sign-in service). The stand-in needs no app id or
 * other set-up; initializing keeps the application context, which Graph requests use.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
