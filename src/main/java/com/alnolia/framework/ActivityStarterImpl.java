/*
 * Maps each launch to a fresh request code, stores the caller's listener under that code in a
 * sparse array, and starts the activity or intent sender on the wrapped Activity. The owning
 * Activity must forward its own onActivityResult calls here. The matching listener then runs once
 * and is dropped, and the boolean result tells the caller whether the code belonged to this
 * object.
 */
package com.alnolia.framework;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;
import android.util.SparseArray;

public class ActivityStarterImpl implements ActivityStarter {
    private static final String LOG_TAG = "ActivityStarterImpl";
    private Activity mActivity = null;
    /**
     * Codes start at 1000 and count up across launches. On overflow past Integer.MAX_VALUE the
     * counter goes negative, and getNextRequestCode resets it to 0.
     */
    private int mNextRequestCode = 1000;
    private SparseArray<OnActivityResultListener> mRegisteredListeners = new SparseArray<OnActivityResultListener>();

    public ActivityStarterImpl(Activity activity) {
        super();

        this.mActivity = activity;
    }

    /**
     * Skips codes still held by a pending listener: with 1000 and 1001 pending and the counter at
     * 1000, it returns 1002 and leaves the counter at 1003.
     */
    private int getNextRequestCode() {
        while (true) {
            if (mNextRequestCode < 0) {
                mNextRequestCode = 0;
            }

            if (mRegisteredListeners.indexOfKey(mNextRequestCode) < 0) {
                int output = mNextRequestCode;
                mNextRequestCode++;
                return output;
            } else {
                mNextRequestCode++;
            }
        }
    }

    private int registerListener(OnActivityResultListener listener) {
        int requestCode = getNextRequestCode();
        mRegisteredListeners.put(requestCode, listener);
        return requestCode;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, String.format("onActivityResult() - Received activity result: request code = %s, result code = %s, data = %s", requestCode, resultCode, data));

        boolean matchingListenerFound = false;

        // Removing the entry after the call makes each code fire once, so a later result with the
        // same code returns false.
        OnActivityResultListener listener = mRegisteredListeners.get(requestCode);
        if (listener != null) {
            listener.onActivityResult(resultCode, data);
            matchingListenerFound = true;
            mRegisteredListeners.remove(requestCode);
        }

        return matchingListenerFound;
    }

    @Override
    public void startActivityForResult(Intent intent, OnActivityResultListener listener) {
        // The code is reserved before launching, so the listener is in place before any result for
        // it can arrive.
        int requestCode = registerListener(listener);
        Log.d(LOG_TAG, String.format("startActivityForResult() - Intent = %s, listener = %s, request code = %s", intent, listener, requestCode));
        mActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent,
            Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, OnActivityResultListener listener)
            throws IntentSender.SendIntentException {
        int requestCode = registerListener(listener);
        Log.d(LOG_TAG, String.format("startIntentSenderForResult() - Intent sender = %s, fill-in intent = %s, flags mask = %h, flags values = %h, extra flags = %h, listener = %s, request code = %s", intent, fillInIntent, flagsMask, flagsValues, extraFlags, listener, requestCode));
        mActivity.startIntentSenderForResult(intent, requestCode,
                fillInIntent, flagsMask, flagsValues, extraFlags);
    }

}
