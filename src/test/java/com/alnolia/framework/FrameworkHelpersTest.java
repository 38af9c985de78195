/*
 * Checks the framework helpers against Robolectric's system-service shadows. These cover the
 * connectivity receiver that reports network changes to Unity, DeviceHelper's readers for the
 * manifest, secure settings and networks, and the number formatter that follows the device locale.
 */
package com.alnolia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alnolia.mahayodha.GameHost;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

public class FrameworkHelpersTest extends GameHost {

    /**
     * Gives the shadow of the activity's ConnectivityManager, through which each test sets the
     * active network and the per-type networks.
     */
    private ShadowConnectivityManager connectivity() {
        return shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    @Test
    public void networkMonitorTellsUnityOfEachChange() {
        PluginInterface plugin = PluginInterface.getInstance();
        // Registering returns true, and the matching destroy calls at the end rely on this
        // registration.
        assertTrue(plugin.registerNetworkReceiver(activity));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver runs on the main looper, so idling delivers each broadcast before the next
        // step changes the network.
        shadowOf(Looper.getMainLooper()).idle();
        // A null active network is how the device reports no connection, so the second broadcast
        // reports false.
        connectivity().setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("GameController.OnNetworkChange(true)", "GameController.OnNetworkChange(false)"),
                unitySent());
        assertFalse(plugin.isNetworkAvailable(activity));
        // Destroying returns true once and false on the second call, because no receiver is left
        // to unregister.
        assertTrue(plugin.destroyNetworkReceiver(activity));
        assertFalse(plugin.destroyNetworkReceiver(activity));
    }

    @Test
    public void deviceHelperReadsTheManifestThePhoneAndTheNetworks() {
        assertEquals(1, DeviceHelper.getAppVersionCode(activity));
        assertEquals("1.0", DeviceHelper.getAppVersionName(activity));
        // getDeviceId returns the secure ANDROID_ID setting exactly as written.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", DeviceHelper.getDeviceId(activity));

        // Wi-Fi is listed as connected and mobile as present but not connected, so the two queries
        // answer true and false.
        connectivity().setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", true));
        connectivity().setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        assertTrue(DeviceHelper.hasWifiNetworkConnection(activity));
        assertFalse(DeviceHelper.hasMobileNetworkConnection(activity));

        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        // EDGE is a 2G network type, which isSlowNetwork counts as slow.
        assertTrue(DeviceHelper.isSlowNetwork(activity));
        // A null context fails with a NullPointerException that carries this exact message, rather
        // than answering false.
        assertEquals("Context is Null",
                assertThrows(NullPointerException.class, () -> DeviceHelper.isNetworkAvailable(null)).getMessage());
    }

    @Test
    public void formattingFollowsTheDeviceLocale() {
        PluginInterface plugin = PluginInterface.getInstance();
        // Robolectric's default locale is US English, so 1234 formats as dollars with comma
        // grouping.
        assertEquals("$1,234", plugin.formatNumber(1234));
        // Changing the qualifiers alone does not change formatNumber. It only follows the new
        // locale after setLocale reads it from the application again.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        plugin.setLocale(activity.getApplication());
        // French formatting uses a narrow no-break space to group digits and a no-break space
        // before the euro sign.
        assertEquals("1\u202f234\u00a0\u20ac", plugin.formatNumber(1234));

        // Both %20 and + decode to a space, as form decoding does.
        assertEquals("a b c", plugin.decodeUrl("a%20b+c"));
        assertTrue(NumberFormatter.isValidEmail("player@example.com"));
        assertFalse(NumberFormatter.isValidEmail(""));
        // An address whose domain has no dot is rejected.
        assertFalse(NumberFormatter.isValidEmail("player@example"));
    }
}
