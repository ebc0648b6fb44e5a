/*
 * Stand-in for the GCM client library's GCMRegistrar, written for this project from its callers
 * (GCMUtil, GCMBaseIntentService). It sends the registration requests to the Google services
 * package and keeps the registration id that GCMBaseIntentService receives in its own
 * SharedPreferences.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class GCMRegistrar {

    static final String GSF_PACKAGE = "com.google.android.gsf";
    static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** @throws UnsupportedOperationException when the Google services package is not installed */
    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /** @throws IllegalStateException when the app does not declare PACKAGE.permission.C2D_MESSAGE */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    /** The stored registration id, or "" when there is none. */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /** Asks the Google services to register the app; the answer comes to GCMBaseIntentService. */
    public static void register(Context context, String... senderIds) {
        Intent intent = newRequest(context, ACTION_REGISTER);
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        context.startService(intent);
    }

    /** Asks the Google services to unregister the app; the answer comes to GCMBaseIntentService. */
    public static void unregister(Context context) {
        context.startService(newRequest(context, ACTION_UNREGISTER));
    }

    static void setRegistrationId(Context context, String registrationId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    /** Removes the stored registration id and returns it ("" when there was none). */
    static String clearRegistrationId(Context context) {
        String old = getRegistrationId(context);
        getPreferences(context).edit().remove(PROPERTY_REG_ID).commit();
        return old;
    }

    private static Intent newRequest(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(GSF_PACKAGE);
        // Identifies the app to the Google services.
        intent.putExtra("app",
                PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        return intent;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
