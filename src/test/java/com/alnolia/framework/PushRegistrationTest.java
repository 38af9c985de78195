/*
 * Follows GCM registration from end to end. It covers the helper's registration intent, GCM's
 * answer delivered to GCMIntentService, the push token that answer stores, and the POSTs the
 * server receives, along with the retry and unregister paths.
 */
package com.alnolia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.alnolia.mahayodha.GameHost;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushRegistrationTest extends GameHost {
    /**
     * GCM's answers arrive with this action, whether they carry a registration_id or an
     * unregistered extra.
     */
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    /**
     * GCM's library keeps its flag for being registered on the server in these preferences, under
     * the key onServer.
     */
    private boolean registeredOnServer() {
        return activity.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).getBoolean("onServer", false);
    }

    /** Android's part: GCM's answer starts the service that the manifest names for it. */
    private void deliver(Intent answer) {
        // Fails if the manifest maps the answer to any other service, so the test covers the real
        // routing.
        assertEquals(GCMIntentService.class.getName(),
                activity.getPackageManager().resolveService(answer, 0).serviceInfo.name);
        Robolectric.buildIntentService(GCMIntentService.class, answer).create().handleIntent();
    }

    @Test
    public void registrationIdReachesTheServiceAndTheServer() throws Exception {
        // Installs the Google Services Framework package before registration starts, as the device
        // would have it.
        PackageInfo servicesFramework = new PackageInfo();
        servicesFramework.packageName = "com.google.android.gsf";
        shadowOf(activity.getPackageManager()).installPackage(servicesFramework);

        PushNotificationHelper.startPushNotificationRegistration(activity);
        // The started service intent is used as GCM's answer, and its registration_id extra is
        // read back as the id.
        Intent answer = shadowOf(activity).getNextStartedService();
        deliver(answer);
        String regId = answer.getStringExtra("registration_id");
        assertEquals(regId, new PushNotificationHelper().getPushToken());
        // The id reaches the server as the form body regId=<id>.
        assertEquals("POST /register body=regId=" + regId, server.next().toString());
        assertTrue(registeredOnServer());

        // With the token cleared, a second start sends no new request to GCM; the id kept from the
        // first registration restores the token.
        PushNotificationHelper.setPushToken(null);
        PushNotificationHelper.startPushNotificationRegistration(activity);
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals(regId, new PushNotificationHelper().getPushToken());
    }

    @Test
    public void failingServerMakesRegisterRetryThenGiveUp() throws Exception {
        // Every server answer is 500 from here on.
        server.setStatus(500);
        deliver(new Intent(REGISTRATION).setPackage(activity.getPackageName()).putExtra("registration_id", "id-1"));
        // register tries five times in all while the server keeps failing.
        for (int attempt = 1; attempt <= 5; attempt++) {
            assertEquals("POST /register body=regId=id-1", server.next().toString());
        }
        // No sixth attempt is made, and onServer stays false.
        assertNull(server.next());
        assertFalse(registeredOnServer());
    }

    @Test
    public void unregisteredAnswerPostsUnregister() throws Exception {
        deliver(new Intent(REGISTRATION).setPackage(activity.getPackageName()).putExtra("unregistered", "id-1"));
        // An unregistered extra makes the service post the same id to /unregister.
        assertEquals("POST /unregister body=regId=id-1", server.next().toString());
    }
}
