/*
 * Stand-in for com.nabinbhandari.android:permissions, which no registry here serves: only the
 * members the app calls. It is compiled with the app's code.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

/**
 * Told the outcome of Permissions.check.
 */
public abstract class PermissionHandler {

    public abstract void onGranted();

    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
    }
}
