/*
 * Obtains a GCM registration id and keeps it in a static field. A stored id from GCMRegistrar is
 * saved at once; otherwise registration starts and the token stays unset until setPushToken is
 * called.
 */
package com.alnolia.framework;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public class PushNotificationHelper {
	static private String pushToken;

	public static void setPushToken(String pushToken)
	{
		PushNotificationHelper.pushToken = pushToken;
	}

	public static void startPushNotificationRegistration(Context ctx) {
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(ctx);

		GCMRegistrar.checkManifest(ctx);

		final String registrationId = GCMRegistrar.getRegistrationId(ctx);


		// An empty id counts the same as null, meaning no stored registration.
		if (registrationId != null && registrationId.length() >= 1) {
				Log.i("Sam", registrationId);
				setPushToken(registrationId);
		} else {
			GCMRegistrar.register(ctx, new String[]{"YOUR_GCM_SENDER_ID"});
			Log.i("Sam", "reg id was null... retrying");
		}
	}
	/**
	 * Instance accessor for the static token; null until one has been set.
	 */
	public String getPushToken() {
		return pushToken;
	}
}
