// Stand-in for the Facebook SDK (a sign-in and sharing service that can't be had here).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    /** The stand-in needs no set-up. */
    public static void sdkInitialize(Context context) {
    }
}
