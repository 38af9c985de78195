/*
 * Hosts the Unity player and routes activity results for the plug-ins. A plug-in starts an
 * activity through this activity with a listener, and mActivityStarter remembers which request
 * belongs to which listener. Each incoming result is offered to mActivityStarter first and only
 * reaches Unity's activity when mActivityStarter does not claim it. Every permission answer goes
 * to PermissionRequestManager.
 */
package com.alnolia.mahayodha;

import android.content.Intent;
import android.content.IntentSender;

import com.alnolia.framework.ActivityStarter;
import com.alnolia.framework.ActivityStarterImpl;
import com.alnolia.framework.OnActivityResultListener;
import com.alnolia.installreferernotifier.PermissionRequestManager;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: Unity's player runs in it, and it starts activities for the plug-ins
 * through an ActivityStarterImpl, handing results and permission answers back to them.
 */
public class MainActivity extends UnityPlayerActivity implements ActivityStarter {
    /**
     * This is the one object that starts requests and later receives their results, so the pairing
     * it keeps between request codes and listeners holds across both steps.
     */
    private final ActivityStarterImpl mActivityStarter = new ActivityStarterImpl(this);

    @Override
    public void startActivityForResult(Intent intent, OnActivityResultListener listener) {
        mActivityStarter.startActivityForResult(intent, listener);
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent,
            Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, OnActivityResultListener listener)
                    throws IntentSender.SendIntentException {
        mActivityStarter.startIntentSenderForResult(intent, fillInIntent, flagsMask, flagsValues, extraFlags, listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onActivityResult returns true when the request code belongs to one of its own started
        // requests. Only unclaimed results fall through to UnityPlayerActivity.
        if (!mActivityStarter.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super is not called, so UnityPlayerActivity never sees permission answers; everything
        // depends on PermissionRequestManager matching the request code.
        PermissionRequestManager.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
