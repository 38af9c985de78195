/*
 * Receives an activity's result code and data, with no request code.
 */
package com.alnolia.framework;

import android.content.Intent;

public interface OnActivityResultListener {
    public void onActivityResult(int resultCode, Intent data);
}
