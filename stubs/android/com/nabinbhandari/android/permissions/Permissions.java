/*
 * Stand-in for com.nabinbhandari.android:permissions, which no registry here serves: only the
 * members the app calls. It is compiled with the app's code.
 */
package com.nabinbhandari.android.permissions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Map;

/**
 * Checks permissions, asks the system for the missing ones (after the rationale, when there is
 * one) and tells the handler which were granted or denied.
 */
public class Permissions {

    public static void check(Context context, String permission, String rationale, PermissionHandler handler) {
        check(context, new String[]{permission}, rationale, new Options(), handler);
    }

    public static void check(Context context, String[] permissions, String rationale, Options options, PermissionHandler handler) {
        final ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            handler.onGranted();
        } else if (!(context instanceof ComponentActivity)) {
            handler.onDenied(context, missing);
        } else if (rationale == null || rationale.isEmpty()) {
            request((ComponentActivity) context, missing, handler);
        } else {
            new AlertDialog.Builder(context)
                    .setTitle(options.rationaleDialogTitle)
                    .setMessage(rationale)
                    .setCancelable(options.rationaleDialogCancelable)
                    .setPositiveButton(options.rationaleDialogPositiveButton,
                            (dialog, which) -> request((ComponentActivity) context, missing, handler))
                    .setOnCancelListener(dialog -> handler.onDenied(context, missing))
                    .show();
        }
    }

    private static void request(ComponentActivity activity, ArrayList<String> missing, PermissionHandler handler) {
        final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = activity.getActivityResultRegistry().register("permissions" + System.nanoTime(),
                new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> result) -> {
                    launcher[0].unregister();
                    final ArrayList<String> denied = new ArrayList<>();
                    for (String permission : missing) {
                        if (!Boolean.TRUE.equals(result.get(permission))) {
                            denied.add(permission);
                        }
                    }
                    if (denied.isEmpty()) {
                        handler.onGranted();
                    } else {
                        handler.onDenied(activity, denied);
                    }
                });
        launcher[0].launch(missing.toArray(new String[0]));
    }

    /**
     * How the rationale dialog looks.
     */
    public static class Options {
        private String rationaleDialogTitle = "Permissions required";
        private String rationaleDialogPositiveButton = "OK";
        private boolean rationaleDialogCancelable = true;

        /**
         * Sending the user to the settings after "don't ask again" is not done by this stand-in.
         */
        public Options sendDontAskAgainToSettings(boolean send) {
            return this;
        }

        public Options setRationaleDialogTitle(String title) {
            rationaleDialogTitle = title;
            return this;
        }

        public Options setRationaleDialogPositiveButton(String label) {
            rationaleDialogPositiveButton = label;
            return this;
        }

        public Options setRationaleDialogCancelable(boolean cancelable) {
            rationaleDialogCancelable = cancelable;
            return this;
        }
    }
}
