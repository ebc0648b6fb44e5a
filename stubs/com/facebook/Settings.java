/*
 * Stand-in for the Facebook SDK's Settings, written for this project from its one caller
 * (StartActivity.publishInstallToFacebook). The ad/attribution service is not rebuilt:
 * publishInstallAsync never reaches the network, it only logs the first call.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class Settings {

    private static final String TAG = "Settings";

    private static boolean logged = false;

    public static synchronized void publishInstallAsync(Context context, String applicationId) {
        if (!logged) {
            logged = true;
            Log.i(TAG, "publishInstallAsync(" + applicationId + "): not sent, no attribution service");
        }
    }
}
