/*
 * Callback contract reporting whether a named permission was granted.
 */
package com.alnolia.framework;

import android.content.Context;

public interface PermissionResponseCallback {
    void isPermissionGranted(Context context, String permmision, boolean status);
}
