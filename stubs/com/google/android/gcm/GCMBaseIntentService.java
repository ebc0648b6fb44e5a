/*
 * Stand-in for the GCM client library's GCMBaseIntentService, written for this project from its
 * caller (GCMIntentService). It turns the intents of the Google services into the callbacks:
 * REGISTRATION (registration_id, unregistered or error) and RECEIVE (a message). The service
 * alone receives them: start it with the intent (no broadcast receiver is needed).
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String senderId) {
        super("GCMIntentService-" + senderId);
    }

    /** Called with the new id, after it has been stored. */
    public abstract void onRegistered(Context context, String registrationId);

    /** Called with the id that was stored ("" when none), after it has been cleared. */
    protected abstract void onUnregistered(Context context, String registrationId);

    public abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            String unregistered = intent.getStringExtra("unregistered");
            String error = intent.getStringExtra("error");
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else if (unregistered != null) {
                onUnregistered(context, GCMRegistrar.clearRegistrationId(context));
            } else if (error != null) {
                onError(context, error);
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            onMessage(context, intent);
        }
    }
}
