/*
 * Tests InstallReferrerNotifier's reports to the install endpoint. Each notification runs two
 * AsyncTasks: an advertising id lookup, then a signed GET to /it.php. Success is recorded in the
 * REFERRERS preferences, so an install is reported only once.
 */
package com.alnolia.installreferernotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.alnolia.mahayodha.GameHost;

import gameserver.GameServer;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class InstallReferrerTest extends GameHost {
    private final InstallReferrerNotifier notifier = InstallReferrerNotifier.getInstance();

    /**
     * The notifier keeps its install_notified flag and its user flag in these preferences.
     */
    private SharedPreferences referrers() {
        return activity.getSharedPreferences("REFERRERS", Context.MODE_PRIVATE);
    }

    /** The advertising id lookup, then the GET: the notifier's two tasks. */
    private Map<String, String> sentParameters() throws Exception {
        // Two waits are needed, one for each task, because the GET task is only queued once the id
        // lookup has finished.
        finishAsyncTasks();
        finishAsyncTasks();
        GameServer.Request request = server.next();
        assertEquals("GET /it.php", request.method + " " + request.path);
        Map<String, String> parameters = new HashMap<String, String>();
        for (String pair : request.query.split("&")) {
            // The limit of 2 keeps any further = inside the value, and each value is URL-decoded.
            String[] parts = pair.split("=", 2);
            parameters.put(parts[0], URLDecoder.decode(parts[1], "UTF-8"));
        }
        // The part of the raw query before &sig= is what the signature is computed over.
        parameters.put("signed", request.query.substring(0, request.query.indexOf("&sig=")));
        return parameters;
    }

    /**
     * Gives the hex MD5 of the text's default-charset bytes, zero-padded to 32 digits because
     * BigInteger drops leading zeros.
     */
    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }

    @Test
    public void playStoreReferrerIsSentSignedOnce() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads");
        activity.sendBroadcast(broadcast);
        // The referrer receiver runs on the main looper; idling delivers the broadcast and starts
        // the notifier's tasks.
        shadowOf(activity.getMainLooper()).idle();

        Map<String, String> sent = sentParameters();
        assertEquals("utm_source=ads", sent.get("referral"));
        assertEquals("playstore", sent.get("source"));
        assertEquals("android", sent.get("platform"));
        assertEquals("Mahayodha", sent.get("app"));
        assertEquals("1.0", sent.get("version"));
        // The advertising id lookup yields nothing here, so advid goes out empty and both
        // coordinates are 0.0.
        assertEquals("", sent.get("advid"));
        assertEquals("0.0", sent.get("lat"));
        assertEquals("0.0", sent.get("long"));
        // Worked check: sig is the MD5 of the signed query followed by the ANDROID_ID a1b2c3 set
        // above.
        assertEquals(md5(sent.get("signed") + "a1b2c3"), sent.get("sig"));
        assertTrue(referrers().getBoolean("install_notified", false));

        // A second, identical broadcast sends nothing, because install_notified is already true.
        activity.sendBroadcast(broadcast);
        shadowOf(activity.getMainLooper()).idle();
        finishAsyncTasks();
        assertNull(server.next());
    }

    @Test
    public void unitySendsAFreshInstallOnce() throws Exception {
        notifier.notifyInstall(activity, "unity");
        Map<String, String> sent = sentParameters();
        // Without a referrer broadcast, the referral is NO_REF and the source is whatever the
        // caller passed.
        assertEquals("NO_REF", sent.get("referral"));
        assertEquals("unity", sent.get("source"));
        assertTrue(referrers().getBoolean("install_notified", false));

        notifier.notifyInstall(activity, "unity");
        finishAsyncTasks();
        finishAsyncTasks();
        assertNull(server.next());
    }

    @Test
    public void failingServerOrNoNetworkLeavesTheInstallUnnotified() throws Exception {
        server.setStatus(500);
        notifier.notifyInstall(activity, "unity");
        // The request is still sent, but a 500 answer does not count, so install_notified stays
        // false.
        sentParameters();
        assertFalse(referrers().getBoolean("install_notified", false));

        // With no active network the notifier sends nothing at all.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        notifier.notifyInstall(activity, "unity");
        finishAsyncTasks();
        finishAsyncTasks();
        assertNull(server.next());
        assertFalse(referrers().getBoolean("install_notified", false));
    }

    @Test
    public void userNotificationSendsItsTokenAndRecordsTheAnswer() throws Exception {
        // A non-empty token goes out as a facebook token, and success sets the user flag.
        notifier.notifyUser(activity, "invite", "42", "fb-token");
        Map<String, String> sent = sentParameters();
        assertEquals("facebook", sent.get("token_type"));
        assertEquals("fb-token", sent.get("token"));
        assertTrue(referrers().getBoolean("com.alnolia.installreferernotifier.user", false));

        server.setStatus(500);
        // This time the server answers 500, which sets the user flag back to false.
        notifier.notifyUser(activity, "invite", "42", "");
        sent = sentParameters();
        assertEquals("guest", sent.get("token_type"));
        // An empty token falls back to a guest token: the MD5 of a fixed prefix, the user id 42
        // and guest.
        assertEquals(md5("acmegames42guest"), sent.get("token"));
        assertFalse(referrers().getBoolean("com.alnolia.installreferernotifier.user", false));
    }

    @Test
    public void installAndUserNotificationsStartedTogetherAreEachSentOnce() throws Exception {
        // Started back to back, the install and the user notification go out as two separate GETs,
        // install first, and neither is repeated.
        notifier.notifyInstall(activity, "unity");
        notifier.notifyUser(activity, "invite", "42", "fb-token");
        assertEquals("unity", sentParameters().get("source"));
        Map<String, String> user = sentParameters();
        assertEquals("facebook", user.get("token_type"));
        // Helper.getAndroidId gives the signing suffix for whatever ANDROID_ID the device reports.
        assertEquals(md5(user.get("signed") + Helper.getAndroidId(activity)), user.get("sig"));
        assertNull(server.next());
    }
}
