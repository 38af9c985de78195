package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player, the host that loads this plug-in: it keeps the current activity
 * and logs each message sent to the game's scripts under the tag "Unity" as
 * "object.method(argument)".
 */
public class UnityPlayer {
    public static final String TAG = "Unity";
    public static Activity currentActivity;

    public static void UnitySendMessage(String objectName, String methodName, String argument) {
        // Unity calls the named script method; this only logs it.
        Log.i(TAG, objectName + "." + methodName + "(" + argument + ")");
    }
}
