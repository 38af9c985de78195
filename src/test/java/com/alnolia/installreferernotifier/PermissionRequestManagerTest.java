/*
 * Tests PermissionRequestManager's queue. A callback for a permission that is already being
 * requested joins the pending system request, and one answer, delivered through MainActivity,
 * reaches all of them. Later calls are answered from the current grant state unless a new request
 * is forced.
 */
package com.alnolia.installreferernotifier;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.alnolia.framework.PermissionResponseCallback;
import com.alnolia.mahayodha.GameHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class PermissionRequestManagerTest extends GameHost {

    @Test
    public void queuedCallbacksShareOneRequestAndLaterOnesFollowTheGrantState() {
        List<String> answers = new ArrayList<String>();
        PermissionResponseCallback first = (context, permission, granted) -> answers.add("first:" + granted);
        PermissionResponseCallback second = (context, permission, granted) -> answers.add("second:" + granted);

        // The first call makes the one system request whose identity the later checks compare
        // against.
        PermissionRequestManager.requestPermission(activity, CAMERA, first);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        PermissionRequestManager.requestPermission(activity, CAMERA, second);
        // The last request is still the same object, so the second callback waits on the first
        // request.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // One denial answers both callbacks, in the order they queued.
        assertEquals(Arrays.asList("first:false", "second:false"), answers);

        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // Once the permission is granted, the callback gets true straight away and no new request
        // is made.
        PermissionRequestManager.requestPermission(activity, CAMERA, first);
        assertEquals("first:true", answers.get(2));
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.getApplication()).denyPermissions(CAMERA);
        // The extra true forces a new system request, even though CAMERA was requested before.
        PermissionRequestManager.requestPermission(activity, CAMERA, first, true);
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void anInterruptedRequestIsAnsweredAsDeniedAndTheNextOnePromptsAgain() {
        List<Boolean> answers = new ArrayList<Boolean>();
        PermissionRequestManager.requestPermission(activity, READ_PHONE_STATE, (context, permission, granted) -> answers.add(granted));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Empty arrays, which Android delivers when a request is interrupted, count as a denial
        // for the waiting callback.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertEquals(Arrays.asList(false), answers);

        PermissionRequestManager.requestPermission(activity, READ_PHONE_STATE, (context, permission, granted) -> answers.add(granted));
        // The interrupted request was cleared, so the next call prompts again instead of joining
        // it.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
    }
}
