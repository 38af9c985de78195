/*
 * Starts an activity or intent sender for a result and hands that result to the given listener, so
 * callers never handle request codes.
 */
package com.alnolia.framework;

import android.content.Intent;
import android.content.IntentSender;

public interface ActivityStarter {
    public void startActivityForResult(Intent intent, OnActivityResultListener listener);
    public void startIntentSenderForResult(IntentSender intent,
            Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, OnActivityResultListener listener)
                    throws IntentSender.SendIntentException;
}
