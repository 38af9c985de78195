package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client library's base intent service: it turns a registration intent into
 * onRegistered(context, regId), or, for an unregistered answer, onUnregistered(context, regId).
 */
public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only registration intents are handled; the GCM library's service also passes messages to
        // onMessage and errors to onError.
        if (!GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            return;
        }
        String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
        if (unregistered != null) {
            onUnregistered(this, unregistered);
        } else {
            onRegistered(this, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);
}
