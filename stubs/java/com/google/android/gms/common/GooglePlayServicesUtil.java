// Stand-in for Google Play services' GooglePlayServicesUtil: the error dialog is a plain dialog
// saying that Play services are not available. It is returned, not shown.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are not available on this device.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
