/*
 * Stand-in for the com.nabinbhandari.android.permissions helper library's answer callback (see
 * Permissions).
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

public abstract class PermissionHandler {

    /** Every permission asked for is held. */
    public abstract void onGranted();

    /** The user refused the listed permissions. */
    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
    }
}
