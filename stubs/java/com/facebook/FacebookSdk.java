/*
 * Stand-in for the Facebook SDK (an outside sign-in service). The stand-in needs no app id or
 * other set-up, so initializing does nothing.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
