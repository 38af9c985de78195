/*
 * Handles GCM's registration callbacks. A new registration id becomes the push token first and is
 * then sent to the game server's register endpoint. An unregistration only calls the server's
 * unregister step, and the stored token is left as it is.
 */
package com.alnolia.framework;

import android.content.Context;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * The game's GCM intent service: GCM's registration answer sets the push token and registers the
 * id with the game's server.
 */
public class GCMIntentService extends GCMBaseIntentService {

	@Override
	protected void onRegistered(Context context, String registrationId) {
		PushNotificationHelper.setPushToken(registrationId);
		ServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		ServerUtilities.unregister(context, registrationId);
	}
}
