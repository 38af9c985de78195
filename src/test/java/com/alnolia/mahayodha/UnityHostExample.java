/*
 * Walks through every plug-in entry point in one Robolectric test, in the order of its numbered
 * sections, and prints results instead of asserting them. report prints only the Unity messages
 * and server requests that are new since the previous report, so each block of output belongs to
 * the call just before it. All sections share the one launched activity and its device state, so
 * later sections see the settings made by earlier ones.
 */
package com.alnolia.mahayodha;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alnolia.framework.AlnoliaImagePicker;
import com.alnolia.framework.DeviceHelper;
import com.alnolia.framework.GCMIntentService;
import com.alnolia.framework.NumberFormatter;
import com.alnolia.framework.PermissionManager;
import com.alnolia.framework.PluginInterface;
import com.alnolia.framework.PushNotificationHelper;
import com.alnolia.installreferernotifier.InstallReferrerNotifier;
import com.alnolia.installreferernotifier.PermissionRequestManager;
import com.renlalor.BackgroundService.LoaderActivity;
import com.renlalor.BackgroundService.ServerService;
import com.renlalor.BackgroundService.StartService;

import gameserver.GameServer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Unity's part, as no Unity is here: GameHost launches the game's activity as Android does,
 * then each job is called as the game's scripts call it, with its own sample input. It prints what
 * each call returns, what Unity was sent and what the stand-in game server received.
 * Run: mvn -B test -Dtest=UnityHostExample
 */
public class UnityHostExample extends GameHost {
    /**
     * Counts the Unity messages already printed. The log only grows, so this index marks where the
     * next report starts.
     */
    private int unityShown = 0;

    /**
     * Prints the call with its return value, followed by whatever it caused in Unity and on the
     * server.
     */
    private void report(String call, Object returned) {
        System.out.println(call + " -> " + returned);
        List<String> sent = unitySent();
        for (; unityShown < sent.size(); unityShown++) {
            System.out.println("    Unity got " + sent.get(unityShown));
        }
        // server.next() removes each request it returns, so every request is printed exactly once.
        for (GameServer.Request request; (request = server.next()) != null; ) {
            System.out.println("    server got " + request);
        }
    }

    /**
     * Runs the work posted to the main looper, where broadcasts, fragment changes and task results
     * are delivered.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playUnity() throws Exception {
        PackageManager packageManager = activity.getPackageManager();
        // Resolving the launch intent shows which class the manifest launches.
        report("launched", packageManager.getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());

        // 1. Network change monitor
        PluginInterface plugin = PluginInterface.getInstance();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the launch-time active network so it can be restored after the outage.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        report("registerNetworkReceiver(activity)", plugin.registerNetworkReceiver(activity));
        // The network goes down and then comes back, so the receiver has a false change and then a
        // true change to send to Unity.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        report("network went down, then up", "");
        report("destroyNetworkReceiver(activity)", plugin.destroyNetworkReceiver(activity));
        // The second destroy finds no registered receiver left.
        report("destroyNetworkReceiver(activity) again", plugin.destroyNetworkReceiver(activity));

        // 2. Network and device queries, on an Indian phone with Wi-Fi up
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The country iso in and the hi-rIN locale stay in place for later sections that read the
        // device's locale and network country.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("in");
        RuntimeEnvironment.setQualifiers("hi-rIN");
        // Wi-Fi is connected and mobile is not, matching the section heading.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", true));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        report("isNetworkAvailable(activity)", plugin.isNetworkAvailable(activity));
        report("DeviceHelper", "version code " + DeviceHelper.getAppVersionCode(activity)
                + ", device id " + DeviceHelper.getDeviceId(activity)
                + ", " + DeviceHelper.getDeviceOEM() + " " + DeviceHelper.getDeviceModel()
                + ", API " + DeviceHelper.getDeviceSupportedApiVersion()
                + ", camera " + DeviceHelper.hasCamera(activity)
                + ", Wi-Fi " + DeviceHelper.hasWifiNetworkConnection(activity)
                + ", mobile " + DeviceHelper.hasMobileNetworkConnection(activity)
                + ", slow " + DeviceHelper.isSlowNetwork(activity)
                + ", Amazon " + DeviceHelper.isAmazonDevice(activity)
                + ", ADM " + DeviceHelper.isADMSupported());

        // 3. Formatting helpers
        report("formatNumber(1234567)", plugin.formatNumber(1234567));
        plugin.setLocale(activity.getApplication());
        // The same number again, now formatted in the hi-rIN locale after setLocale.
        report("setLocale(context); formatNumber(1234567)", plugin.formatNumber(1234567));
        // Shows both %20 and + decoding to spaces.
        report("decodeUrl(\"Maha%20Yodha+clan\")", plugin.decodeUrl("Maha%20Yodha+clan"));
        report("isValidEmail(\"player@example.com\")", NumberFormatter.isValidEmail("player@example.com"));

        // 4. Image picker
        AlnoliaImagePicker picker = new AlnoliaImagePicker();
        picker.setActivity(activity);
        picker.setListener("AvatarPicker");
        // Asked before any picker type is set.
        report("CanUseCamera()", picker.CanUseCamera());
        picker.SetPickerType(1);
        picker.ShowImagePicker("", "");
        // Gallery answer: the data holds the file uri, and the null picture is never written
        // because the gallery intent has no output uri.
        answerPicker(new Intent().setData(Uri.fromFile(new File("/sdcard/DCIM/warrior.png"))), null);
        report("gallery: GetImagePath()", picker.GetImagePath());
        // Type 3 is the rear-camera capture, paired with media type 0 as in the picker tests.
        picker.SetPickerType(3);
        picker.SetMediaType(0);
        // The capture is saved under the files directory in avatars, as player_avatar.png.
        picker.ShowImagePicker(activity.getFilesDir().getPath(), "avatars");
        answerPicker(null, "captured picture".getBytes());
        // exists confirms that the captured picture reached the reported path.
        report("rear camera: GetImagePath()", picker.GetImagePath() + " holding \"captured picture\": "
                + new File(picker.GetImagePath()).exists());

        // 5. Permission fragment; Android's part grants the request
        PermissionManager.setPermissionManager(activity);
        // Attaching the fragment is posted, and instance is only usable after this idle.
        idle();
        PermissionManager.instance.askForPermission(activity, Manifest.permission.GET_ACCOUNTS);
        // The grant is delivered as the result of the fragment's request activity, and Unity gets
        // the answer.
        answerPermissionRequest(true);
        report("askForPermission(GET_ACCOUNTS), granted: isPermissionGranted",
                PermissionManager.instance.isPermissionGranted(activity, Manifest.permission.GET_ACCOUNTS));
        // Nothing has requested this permission yet, so this prints the starting answer.
        report("shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE)",
                PermissionManager.instance.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Removing the fragment is posted as well, which is why the idle comes before the check.
        PermissionManager.destroyFragment();
        idle();
        report("destroyFragment(): fragment gone", activity.getFragmentManager().findFragmentByTag("PermissionManager") == null);

        // 6. Permission requests with callbacks; Android's part denies the request
        for (String caller : new String[] {"first", "second"}) {
            PermissionRequestManager.requestPermission(activity, Manifest.permission.CAMERA,
                    (context, permission, granted) -> System.out.println("    " + caller + " callback: " + permission + " " + granted));
        }
        // Answers the pending request as denied, directly through the activity, with request code
        // 0, and both callbacks print false.
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        // The last system request names CAMERA, and the second call made no request of its own.
        report("requestPermission(CAMERA) twice, one system request", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // 7. Install referrer, then Unity's notifyInstall, which is not sent again
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=example"));
        // Idling delivers the referrer broadcast; the two waits then cover the id lookup and the
        // GET.
        idle();
        finishAsyncTasks();
        finishAsyncTasks();
        report("INSTALL_REFERRER broadcast", "");
        // The referrer report already set install_notified, so this call sends nothing, as its
        // report line says.
        InstallReferrerNotifier.getInstance().notifyInstall(activity, "unity");
        finishAsyncTasks();
        finishAsyncTasks();
        report("notifyInstall(activity, \"unity\") once notified", "nothing sent");

        // 8. User notification
        InstallReferrerNotifier.getInstance().notifyUser(activity, "invite", "42", "");
        finishAsyncTasks();
        finishAsyncTasks();
        report("notifyUser(activity, \"invite\", \"42\", \"\")", "");

        // 9. Push registration; the device has Google Services Framework, and GCM's answer
        // starts the service the manifest names
        PackageInfo servicesFramework = new PackageInfo();
        servicesFramework.packageName = "com.google.android.gsf";
        // With this package installed, the registration request is sent.
        shadowOf(packageManager).installPackage(servicesFramework);
        PushNotificationHelper.startPushNotificationRegistration(activity);
        // The started service intent is handled by GCMIntentService as GCM's answer, which stores
        // the token and posts the id to /register.
        Robolectric.buildIntentService(GCMIntentService.class, shadowOf(activity).getNextStartedService()).create().handleIntent();
        report("startPushNotificationRegistration(activity): getPushToken()", new PushNotificationHelper().getPushToken());

        // 10. Loader overlay and screen
        LoaderActivity loader = LoaderActivity.instance();
        loader.setContext(activity);
        loader.ShowLoader();
        // The loader shows as a dialog, and the latest dialog is the one checked before and after
        // HideLoader.
        report("ShowLoader(): showing", ShadowDialog.getLatestDialog().isShowing());
        loader.HideLoader();
        report("HideLoader(): showing", ShadowDialog.getLatestDialog().isShowing());
        // The screen size comes from Robolectric's default display configuration.
        report("GetScreenWidth() x GetScreenHeight()", loader.GetScreenWidth() + " x " + loader.GetScreenHeight());
        report("GetWidth()", LoaderActivity.GetWidth());
        report("GetButtonsType()", loader.GetButtonsType());
        // Destroy ends the loader before the next section starts.
        loader.Destroy();

        // 11. Background service helper
        StartService service = StartService.instance();
        service.setContext(activity);
        // Printed after section 2 set the network country iso to in.
        report("GetCountryCode()", service.GetCountryCode());
        service.ShowLoader();
        // StartService shows its loader as a toast, so the toast's text is printed.
        report("ShowLoader(): toast", ShadowToast.getTextOfLatestToast());
        service.HideLoader();
        // The url and body go into a service intent as post_url and post_data for ServerService.
        service.setBkGrndRequestUrlData(server.url("/save"), "score=42");
        // The service is run by hand, so the server should report POST /save with the body
        // score=42.
        Robolectric.buildIntentService(ServerService.class, shadowOf(activity).getNextStartedService()).create().handleIntent();
        report("setBkGrndRequestUrlData(url, \"score=42\")", "");
    }
}
