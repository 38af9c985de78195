/*
 * Collects callbacks per permission name and answers each of them once with whether that
 * permission is granted, asking the system only when no prompt is already pending for it.
 * requestPermission queues the callback, then either answers at once or starts a system prompt. It
 * answers at once when there is no context, the context is not an Activity, the permission is
 * already granted, or it was answered before. onRequestPermissionsResult later answers every
 * queued callback for each returned permission. All state lives in static maps shared across the
 * process, and a callback list is removed once it has been answered.
 */
package com.alnolia.installreferernotifier;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.alnolia.framework.PermissionResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionRequestManager {

    /**
     * Request code passed to the system prompt; every request uses this same value.
     */
    private static final int REQUEST_PERMISSION = 0;
    private static String TAG = "PermissionRequestManager";
    private static PermissionRequestManager instance;
    /**
     * Callbacks waiting for an answer, keyed by permission; created lazily by insertCallbackInMap,
     * so it is null until the first request.
     */
    private static Map<String, List<PermissionResponseCallback>> permissionListMap;
    /**
     * Set to true for a permission once a system result for it arrives; absent or false means a
     * plain request may still prompt.
     */
    private static Map<String, Boolean> permissionAlreadyRequested = new HashMap<>();
    /**
     * True for a permission when callbacks were already queued at the latest request, meaning a
     * prompt is in flight and must not be repeated.
     */
    private static Map<String, Boolean> isPermissionRequestAlreadyMade;

    static {
        instance = new PermissionRequestManager();
    }

    public static PermissionRequestManager getInstance() {
        return instance;
    }

    /**
     * Calls the queued callbacks in the order they were added, all with the same answer, then
     * drops the list so a repeated answer finds nothing.
     */
    private static void executeCallback(Context context, String permission, boolean isPermissionGranted) {
        List<PermissionResponseCallback> callbackList = permissionListMap.get(permission);
        if (callbackList == null) {
            // Already answered, as when an interrupted request cancelled it
            return;
        }

        for (PermissionResponseCallback callback : callbackList) {
            callback.isPermissionGranted(context, permission, isPermissionGranted);
        }

        permissionListMap.remove(permission);

    }

    private static void insertCallbackInMap(String permission, PermissionResponseCallback callback) {
        // The flag must be computed before this callback is added, because it depends on whether a
        // list already exists.
        setPermissionRequestMade(permission);
        if (permissionListMap == null) {
            permissionListMap = new HashMap<>();
        }

        if (permissionListMap.get(permission) == null) {
            List<PermissionResponseCallback> callbackList = new ArrayList<>();
            callbackList.add(callback);
            permissionListMap.put(permission, callbackList);

        } else {
            List<PermissionResponseCallback> listCallBack = permissionListMap.get(permission);
            // The same callback object is kept once, so it is called once per answer even if it
            // asks twice while waiting.
            if (!listCallBack.contains(callback)) {
                listCallBack.add(callback);
                permissionListMap.put(permission, listCallBack);
            }

        }
    }

    private static boolean isPermissionAlreadyGranted(String permission, Context context) {
        if (context == null) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public static void requestPermission(Context context, String permission, PermissionResponseCallback callback) {
        requestPermission(context, permission, callback, false);
    }

    public static void requestPermission(Context context, String permission, PermissionResponseCallback callback, boolean isForceRequest) {
        insertCallbackInMap(permission, callback);
        if (context == null) {
            executeCallback(context, permission, false);
        } else if (permissionAlreadyRequested.get(permission) == null || !permissionAlreadyRequested.get(permission) || isForceRequest) {
            if (isPermissionAlreadyGranted(permission, context)) {
                executeCallback(context, permission, true);
            } else if (!isPermissionRequestAlreadyMade.get(permission)) {
                if (!(context instanceof Activity)) {
                    // A permission request needs an Activity
                    executeCallback(context, permission, false);
                    return;
                }
                Activity activity = (Activity) context;
                ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                // The callback stays queued until onRequestPermissionsResult receives this
                // permission, or an empty result cancels everything.
                ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_PERMISSION);
            }
        } else {
            executeCallback(context, permission, isPermissionAlreadyGranted(permission, context));
        }
    }

    private static void setPermissionRequestMade(String permission) {
        if (isPermissionRequestAlreadyMade == null) {
            isPermissionRequestAlreadyMade = new HashMap<>();
        }
        // A missing or empty list means nothing is waiting, so this request is the first and may
        // prompt.
        if (permissionListMap == null || permissionListMap.get(permission) == null || permissionListMap.get(permission).size() <= 0) {
            isPermissionRequestAlreadyMade.put(permission, false);
        } else {
            isPermissionRequestAlreadyMade.put(permission, true);
        }
    }

    /**
     * permissions and grantResults are paired by index. requestCode is not checked. Each
     * permission seen here is marked as answered, so later plain requests do not prompt again. An
     * interrupted request gives empty arrays: it is a cancellation, so every queued callback is
     * answered as denied and the next request prompts again.
     */
    public void onRequestPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length == 0 && permissionListMap != null) {
            // Iterates a copy of the keys because executeCallback removes entries, which would
            // break iteration over the live key set.
            for (String permission : new ArrayList<>(permissionListMap.keySet())) {
                executeCallback(context, permission, false);
            }
        }
        for (int index = 0; index < permissions.length; index++) {
            boolean isPermissionGranted = false;
            if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                isPermissionGranted = true;
            }
            executeCallback(context, permissions[index], isPermissionGranted);
            if (permissionAlreadyRequested != null) {
                permissionAlreadyRequested.put(permissions[index], true);
            }
        }
    }
}
