/*
 * Availability checks ignore the device: isGooglePlayServicesAvailable returns whatever setStatus
 * last set (SUCCESS by default), whereas Play services inspects what is installed.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Play services' availability check (the service is not rebuilt here). It
 * reports the services present; a test may set another status to reach the error paths.
 */
public class GoogleApiAvailability {

    private static final String TAG = "GoogleApiAvailability";
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    private int status = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are unavailable (status " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public void showErrorNotification(Context context, int errorCode) {
        Log.w(TAG, "Google Play services are unavailable (status " + errorCode + ")");
    }

    /**
     * Only logs here; Play services would start installing or updating the services.
     */
    public void makeGooglePlayServicesAvailable(Activity activity) {
        Log.w(TAG, "Google Play services cannot be installed here (status " + status + ")");
    }
}
