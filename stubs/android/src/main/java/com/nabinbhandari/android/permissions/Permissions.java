/*
 * Stand-in for the com.nabinbhandari.android.permissions helper library, which no registry here
 * serves. The check goes through ContextCompat.checkSelfPermission; what is missing is requested
 * through the calling activity (a headless fragment receives the answer) and reported to the
 * PermissionHandler. After a refusal a dialog offers the app's settings page.
 */
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class Permissions {

    /** True when the permission is granted. */
    public static boolean b(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Calls onGranted at once when every permission is held; otherwise asks for the missing ones
     * through the activity and calls onGranted or onDenied with the answer.
     */
    public static void check(Context context, String[] permissions, String rationale, Options options, PermissionHandler handler) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!b(context, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            handler.onGranted();
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = missing.toArray(new String[0]);
        fragment.options = options;
        fragment.handler = handler;
        ((Activity) context).getFragmentManager().beginTransaction().add(fragment, "permissions").commitAllowingStateLoss();
    }

    public static class Options {
        String title;
        String message;
        String settingsText;
        boolean settingsDialog = true;

        /** Title of the dialog shown after a refusal. */
        public Options setSettingsDialogTitle(String title) {
            this.title = title;
            return this;
        }

        /** Text of the dialog's button that opens the app's settings page. */
        public Options setSettingsText(String settingsText) {
            this.settingsText = settingsText;
            return this;
        }

        /** Message of the dialog shown after a refusal. */
        public Options setSettingsDialogMessage(String message) {
            this.message = message;
            return this;
        }

        /** Whether a refusal leads to the settings dialog. */
        public Options sendDontAskAgainToSettings(boolean settingsDialog) {
            this.settingsDialog = settingsDialog;
            return this;
        }
    }

    /** Asks for the permissions when added, hands the answer on and removes itself. */
    public static class RequestFragment extends Fragment {
        String[] permissions;
        Options options;
        PermissionHandler handler;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                // Recreated by the system without its request: nothing is waiting for it.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] asked, int[] results) {
            final Activity activity = getActivity();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            ArrayList<String> denied = new ArrayList<>();
            for (int i = 0; i < asked.length; i++) {
                if (i >= results.length || results[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(asked[i]);
                }
            }
            if (denied.isEmpty()) {
                handler.onGranted();
                return;
            }
            if (options.settingsDialog && options.settingsText != null) {
                new AlertDialog.Builder(activity)
                        .setTitle(options.title)
                        .setMessage(options.message)
                        .setPositiveButton(options.settingsText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", activity.getPackageName(), null)));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
            handler.onDenied(activity, denied);
        }
    }
}
