/*
 * Exercises the PermissionManager fragment. It is attached to the activity and asks for a
 * permission; GameHost then answers the request activity the fragment started. Each answer reaches
 * GameController in Unity as permission:granted. Rationale dialogs and the stored never-ask state
 * are covered too.
 */
package com.alnolia.framework;

import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import com.alnolia.mahayodha.GameHost;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PermissionManagerTest extends GameHost {

    /**
     * setPermissionManager attaches the fragment, and instance is then read back for the test to
     * drive.
     */
    private PermissionManager setUpManager() {
        PermissionManager.setPermissionManager(activity);
        // Adding the fragment is posted to the main looper, so idling is needed before the
        // fragment is attached and usable.
        shadowOf(Looper.getMainLooper()).idle();
        return PermissionManager.instance;
    }

    /**
     * Presses a button on the latest rationale dialog and lets its click handler run.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getAccountsAnswersReachUnity() {
        PermissionManager manager = setUpManager();
        manager.askForPermission(activity, GET_ACCOUNTS);
        // A denial is still reported to Unity, and asking again starts a new request.
        answerPermissionRequest(false);
        assertFalse(manager.isPermissionGranted(activity, GET_ACCOUNTS));
        manager.askForPermission(activity, GET_ACCOUNTS);
        answerPermissionRequest(true);
        assertTrue(manager.isPermissionGranted(activity, GET_ACCOUNTS));
        assertEquals(Arrays.asList("GameController.OnGetPermissionResult(android.permission.GET_ACCOUNTS:false)",
                "GameController.OnGetPermissionResult(android.permission.GET_ACCOUNTS:true)"), unitySent());
    }

    @Test
    public void rationaleOkAsksAndCancelAnswersFalse() {
        // Making the system suggest a rationale puts a dialog in front of the system request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(GET_ACCOUNTS, true);
        PermissionManager manager = setUpManager();
        manager.askForPermission(activity, GET_ACCOUNTS);
        click(DialogInterface.BUTTON_POSITIVE);
        // OK starts the permission request activity. Peeking leaves it queued for
        // answerPermissionRequest to take.
        assertNotNull(shadowOf(activity).peekNextStartedActivityForResult());
        answerPermissionRequest(true);

        manager.askForPermission(activity, GET_ACCOUNTS);
        click(DialogInterface.BUTTON_NEGATIVE);
        // Cancel answers false and starts no system request.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("GameController.OnGetPermissionResult(android.permission.GET_ACCOUNTS:true)",
                "GameController.OnGetPermissionResult(android.permission.GET_ACCOUNTS:false)"), unitySent());
    }

    @Test
    public void writeDeniedWithoutRationaleStoresNeverAsk() {
        PermissionManager manager = setUpManager();
        // Before any request, the manager reports that no rationale is needed.
        assertFalse(manager.shouldShowRequestPermissionRationale(activity, WRITE_EXTERNAL_STORAGE));
        manager.askForPermission(activity, WRITE_EXTERNAL_STORAGE);
        answerPermissionRequest(false);
        // After a denial with no system rationale, the stored never-ask state makes this answer
        // true.
        assertTrue(manager.shouldShowRequestPermissionRationale(activity, WRITE_EXTERNAL_STORAGE));
        assertEquals(Arrays.asList("GameController.OnGetPermissionResult(android.permission.WRITE_EXTERNAL_STORAGE:false)"),
                unitySent());
    }

    @Test
    public void destroyFragmentRemovesIt() {
        setUpManager();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("PermissionManager"));
        // Removing the fragment is posted too, and instance is cleared along with it.
        PermissionManager.destroyFragment();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("PermissionManager"));
        assertNull(PermissionManager.instance);
    }
}
