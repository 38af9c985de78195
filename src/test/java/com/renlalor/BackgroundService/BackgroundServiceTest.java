/*
 * Robolectric tests of the plug-in's LoaderActivity and StartService, run against the activity and
 * server fields that this class inherits from GameHost. Each test calls setContext with that
 * activity before any other call. Dialogs, toasts and started services are read back through
 * Robolectric's shadows, and the background request is read back from server, which records what
 * ServerService sent.
 */
package com.renlalor.BackgroundService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Display;

import com.alnolia.mahayodha.GameHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BackgroundServiceTest extends GameHost {

    @Test
    public void loaderShowsOnTheUiThreadAndHides() {
        LoaderActivity loader = LoaderActivity.instance();
        loader.setContext(activity);
        loader.ShowLoader();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof Loader);
        assertTrue(shown.isShowing());
        // The loader dialog cannot be dismissed with the back key or a touch outside it.
        assertFalse(shadowOf(shown).isCancelable());
        loader.HideLoader();
        assertFalse(shown.isShowing());

        Display display = activity.getWindowManager().getDefaultDisplay();
        // The screen size is set after ShowLoader, so the getters below must read the display when
        // they are called, not when the loader was shown.
        shadowOf(display).setRealWidth(1080);
        shadowOf(display).setRealHeight(1920);
        assertEquals(1080, loader.GetScreenWidth());
        assertEquals(1920, loader.GetScreenHeight());
        assertEquals(1080, LoaderActivity.GetWidth());
        assertEquals(1, loader.GetButtonsType());
    }

    @Test
    public void loaderHiddenFromUnitysThreadRightAfterShowingStaysHidden() throws Exception {
        LoaderActivity loader = new LoaderActivity();
        loader.setContext(activity);
        loader.HideLoader();
        Thread unity = new Thread(() -> {
            loader.ShowLoader();
            loader.HideLoader();
        });
        unity.start();
        unity.join();
        // Work that the other thread posted to the main looper runs only here; the dialog must
        // still be hidden once the show and the hide have both run in order.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void startServiceGivesTheCountryAndShowsThenHidesItsAlert() {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("in");
        StartService service = StartService.instance();
        service.setContext(activity);
        assertEquals("in", service.GetCountryCode());

        service.ShowLoader();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        // ShowLoader also shows a toast with this text.
        assertEquals("toast is working", ShadowToast.getTextOfLatestToast());
        service.HideLoader();
        assertFalse(alert.isShowing());
    }

    @Test
    public void backgroundRequestReachesTheServerThroughServerService() throws Exception {
        StartService service = StartService.instance();
        service.setContext(activity);
        service.setBkGrndRequestUrlData(server.url("/save"), "score=42");

        // setBkGrndRequestUrlData starts ServerService and clears the two static fields at once;
        // Robolectric does not run a started service by itself, so its intent is handled by hand
        // below.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(ServerService.class.getName(), started.getComponent().getClassName());
        assertEquals("", StartService.bkGrndRequestURL);
        assertEquals("", StartService.bkGrndRequestData);

        Robolectric.buildIntentService(ServerService.class, started).create().handleIntent();
        // One POST to /save, with no query and the data as its body.
        assertEquals("POST /save body=score=42", server.next().toString());
    }
}
