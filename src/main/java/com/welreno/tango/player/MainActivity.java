/*
 * Runs the app as a GoogleUnityActivity subclass. At creation it checks Google Play services,
 * subscribes to fixed messaging topics and adds a splash fragment, which is added again whenever
 * the activity stops. Camera, storage and audio requests store their continuation in
 * ActivityResultHandler under a per-permission request code and then ask the user, sometimes after
 * a rationale or settings dialog. onRequestPermissionsResult then runs that continuation or asks
 * again. The settings screen is started for a result the same way, so onActivityResult sends OK to
 * the success callback and anything else to cancel. A nested receiver records which app a share
 * went to.
 */
package com.welreno.tango.player;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.KeyEvent;

import com.welreno.tango.player.fragments.AsyncLoadingFragment;
import com.welreno.tango.player.fragments.SplashScreenFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.unity.GoogleUnityActivity;

public class MainActivity extends GoogleUnityActivity {

    /**
     * These codes are the keys into ActivityResultHandler's shared static maps as well as the
     * request codes passed to the system, so each value must stay distinct.
     */
    private static final int PERMISSION_SETTINGS_REQUEST = 1;
    private static final int PERMISSION_REQUEST_CAMERA = 2;
    private static final int PERMISSION_REQUEST_STORAGE = 3;
    private static final int PERMISSION_REQUEST_AUDIO = 4;

    private AsyncLoadingFragment asyncLoadingFragment;
    private SplashScreenFragment splashScreen;

    /**
     * Set by the latest main-thread requestPermission call and read in onRequestPermissionsResult,
     * where true lets a denial still run the success callback. Only one value is kept, so
     * overlapping requests overwrite each other's flag.
     */
    private boolean permissionRequestIsLight = false;
    /**
     * While true, hideSplashScreen leaves the splash in place.
     */
    private boolean forcedSplashScreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first, so a missing or outdated Play services install gets its dialog or prompt at
        // startup.
        verifyGooglePlayServicesAvailable();

        // getToken can return null when no token has been generated yet, which is why both cases
        // are logged.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            // The token itself is a credential and is not written to the log
            Log.d("TOKEN", "received");
        } else {
            Log.d("TOKEN", "null");
        }

        FirebaseMessaging.getInstance().subscribeToTopic("Holo");
        FirebaseMessaging.getInstance().subscribeToTopic("Holo.Android");

        // onCreate adds the splash every time; showSplashScreen skips the add while the field
        // still holds a fragment.
        showSplashScreen();
    }

    /**
     * Adds this install to the internal-only topic or removes it from that topic; the topics
     * subscribed in onCreate are left as they are.
     */
    public void subscribeToHoloInternal(boolean doSubscribe){
        if (doSubscribe) {
            FirebaseMessaging.getInstance().subscribeToTopic("Holo.InternalOnly");
            Log.d("subscribeToTopic", "Holo.InternalOnly");
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("Holo.InternalOnly");
            Log.d("subscribeToTopic", "Holo.InternalOnly");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK counts as success; RESULT_CANCELED or any other value runs the cancel
        // callback registered under the same request code.
        if (resultCode == RESULT_OK) {
            ActivityResultHandler.success(requestCode);
        } else {
            ActivityResultHandler.cancel(requestCode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // The splash goes up before super.onStop so it is already in place when the activity
        // returns. showSplashScreen commits with state loss allowed, since the state may already
        // be saved by now.
        showSplashScreen();
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back both pops the fragment back stack and still reaches the superclass, so the
            // superclass handling runs as well.
            getFragmentManager().popBackStack();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Requests the camera permission using onSuccess as callback
     *
     * @param onSuccess Runnable which gets executed once the permission is granted (immediately if it already was)
     * @return true if permission was already granted, false if it has to be requested
     */
    public boolean requestCameraPermission(Runnable onSuccess){
        boolean hasPermission = true;
        // Below Android M permissions are granted at install time, so the check is skipped and
        // hasPermission stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = (checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED );
        }
        if (!hasPermission) {
            // Only a success callback is stored, and the cancel slot is null. When the permission
            // is missing, onSuccess runs later from onRequestPermissionsResult, not during this
            // call.
            ActivityResultHandler.registerCallbacks(PERMISSION_REQUEST_CAMERA, onSuccess, null);
            // With isLight false a denial counts as required, so onRequestPermissionsResult keeps
            // asking instead of running onSuccess.
            requestPermission(android.Manifest.permission.CAMERA, false, false);
        } else {
            if (onSuccess != null){
                onSuccess.run();
            }
        }
        return hasPermission;

    }

    /**
     * Follows the same flow as requestCameraPermission, for WRITE_EXTERNAL_STORAGE under code 3.
     */
    public boolean requestStoragePermission(Runnable onSuccess){
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED );
        }
        if (!hasPermission) {
            ActivityResultHandler.registerCallbacks(PERMISSION_REQUEST_STORAGE, onSuccess, null);
            requestPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, false, false);
        } else {
            if (onSuccess != null){
                onSuccess.run();
            }
        }
        return hasPermission;
    }

    /**
     * Follows the same flow for RECORD_AUDIO under code 4, with a denial treated as required.
     */
    public boolean requestAudioPermission(Runnable onSuccess){
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED );
        }
        if (!hasPermission) {
            ActivityResultHandler.registerCallbacks(PERMISSION_REQUEST_AUDIO, onSuccess, null);
            requestPermission(android.Manifest.permission.RECORD_AUDIO, false, false);
        } else {
            if (onSuccess != null){
                onSuccess.run();
            }
        }
        return hasPermission;
    }

    /**
     * Differs from requestAudioPermission only in passing isLight true. If the user denies,
     * onRequestPermissionsResult still runs onSuccess, so onSuccess cannot assume the permission
     * is held.
     */
    public boolean requestAudioPermissionLight(Runnable onSuccess){
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED );
        }
        if (!hasPermission) {
            // Shares code 4 with requestAudioPermission, so whichever method registered last owns
            // the callback.
            ActivityResultHandler.registerCallbacks(PERMISSION_REQUEST_AUDIO, onSuccess, null);
            requestPermission(android.Manifest.permission.RECORD_AUDIO, false, true);
        } else {
            if (onSuccess != null){
                onSuccess.run();
            }
        }
        return hasPermission;
    }

    /**
     * On M and above it takes one of three routes: a rationale dialog whose Continue button asks
     * the system, a settings dialog when ignoreDeny is set, or a direct system request. Below M it
     * does nothing.
     */
    private void requestPermission(final String permission, final boolean ignoreDeny, final boolean isLight){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Dialogs have to be built on the main thread, so a call from any other thread is
            // reposted through runOnUiThread.
            if (!isAndroidMainThread()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestPermission(permission, false, isLight);
                    }
                });
            } else {
                // Stored before any dialog appears, so the result handler sees this request's flag
                // even when the system request is only sent later from a button.
                permissionRequestIsLight = isLight;
                // After an earlier plain denial this returns true, so the reason is explained
                // before asking again.
                if (shouldShowRequestPermissionRationale(permission)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
                    builder.setTitle("Permission denied");
                    builder.setMessage(getPermissionRequestReason(permission));

                    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // The request code tells onRequestPermissionsResult which
                                // permission this is and which stored callback to run.
                                requestPermissions(new String[]{permission}, getPermissionRequestCode(permission));
                            }
                        }
                    });
                    // Not cancelable, so Continue is the only way out and a system request always
                    // follows.
                    builder.setCancelable(false);

                    AlertDialog dialog = builder.create();
                    dialog.setOwnerActivity(this);
                    dialog.show();
                } else {
                    // With no rationale, this point is reached both on a first request and after
                    // "Don't ask again". Only onRequestPermissionsResult passes ignoreDeny true,
                    // and it does so for the second case.
                    if (ignoreDeny) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
                        builder.setTitle("Permission denied");
                        builder.setMessage(getPermissionRequestReasonIgnored(permission));
                        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The same Runnable serves as both success and cancel, so
                                // returning from settings by any route retries the request. If the
                                // permission is still blocked, the system denies at once,
                                // onRequestPermissionsResult finds no rationale, and this dialog
                                // appears again.
                                Runnable afterSettings = new Runnable() {
                                    @Override
                                    public void run() {
                                        requestPermission(permission, false, isLight);
                                    }
                                };
                                openPermissionSettings(afterSettings, afterSettings);
                            }
                        });
                        // Camera and storage are treated as essential, so the negative button
                        // finishes the activity. For audio the dialog just closes and the stored
                        // callback stays pending.
                        if (permission.equals(android.Manifest.permission.CAMERA) ||
                                permission.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                            builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                        } else {
                            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {}
                            });
                        }
                        builder.setCancelable(false);

                        AlertDialog dialog = builder.create();
                        dialog.setOwnerActivity(this);
                        dialog.show();
                    } else {
                        // For a first request this goes straight to the system dialog.
                        requestPermissions(new String[]{permission}, getPermissionRequestCode(permission));
                    }
                }
            }
        }
    }

    /**
     * Maps a permission name to its request code; any other name yields -1, which
     * onRequestPermissionsResult does not handle.
     */
    private int getPermissionRequestCode(String permission) {
        int requestCode = -1;
        switch (permission) {
            case android.Manifest.permission.CAMERA:
                requestCode = PERMISSION_REQUEST_CAMERA;
                break;
            case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
                requestCode = PERMISSION_REQUEST_STORAGE;
                break;
            case android.Manifest.permission.RECORD_AUDIO:
                requestCode = PERMISSION_REQUEST_AUDIO;
                break;
        }
        return requestCode;
    }

    /**
     * Reverses getPermissionRequestCode; any other code returns the initial empty value.
     */
    private String getPermissionFromRequestCode(int requestCode) {
        String permission = "";
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA:
                permission = android.Manifest.permission.CAMERA;
                break;
            case PERMISSION_REQUEST_STORAGE:
                permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            case PERMISSION_REQUEST_AUDIO:
                permission = android.Manifest.permission.RECORD_AUDIO;
                break;
        }
        return permission;
    }

    /**
     * Gives the message for the rationale dialog; each of the three handled permissions has its
     * own text.
     */
    private String getPermissionRequestReason(String permission) {
        String preString = "";
        switch (permission) {
            case android.Manifest.permission.CAMERA:
                preString = "Holo is an augmented reality app that uses your camera to place holograms in the real world. Without access to your camera, Holo won't work.";
                break;
            case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
                preString = "Holo needs to access your external storage to save photos, videos, and to display these in the Holo gallery.";
                break;
            case android.Manifest.permission.RECORD_AUDIO:
                preString = "Holo needs to record audio to capture videos.";
                break;
        }
        return preString;
    }

    /**
     * Gives the message for the settings dialog after a permanent denial. It extends the rationale
     * text with the next step, matching the Exit button for camera and storage and the Close
     * button for audio.
     */
    private String getPermissionRequestReasonIgnored(String permission) {
        String preString = "";
        switch (permission) {
            case android.Manifest.permission.CAMERA:
                preString = "Holo is an augmented reality app that uses your camera to place holograms in the real world. Without access to your camera, Holo won't work.\n\nYou need to allow Holo access to your device's camera, or you need to exit Holo.";
                break;
            case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
                preString = "Holo needs to access your external storage to save photos, videos, and to display these in the Holo gallery.\n\nPlease allow Holo access to your storage on the settings page, or exit Holo.";
                break;
            case android.Manifest.permission.RECORD_AUDIO:
                preString = "Holo needs to record audio to capture videos.\n\nTo enable capturing of videos, allow this permission on the Holo settings page.";
                break;
        }
        return preString;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Only the three permission codes are handled; any other code, including the settings
        // code, falls out of the switch without action.
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA:
            case PERMISSION_REQUEST_STORAGE:
            case PERMISSION_REQUEST_AUDIO:
                boolean granted = false;

                // Only the first entry is read because each request here asks for one permission.
                // An empty array, which the system returns when a request is interrupted, counts
                // as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }

                // If the permission was granted, proceed
                if (granted) {
                    ActivityResultHandler.success(requestCode);
                    // Otherwise, if the permission is optional, still proceed
                } else if (permissionRequestIsLight) {
                    ActivityResultHandler.success(requestCode);
                    // Otherwise, the permission is required, and denied. Show ignore alert
                } else if (!shouldShowRequestPermissionRationale(getPermissionFromRequestCode(requestCode))) {
                    requestPermission(getPermissionFromRequestCode(requestCode), true, false);
                } else {
                    // Denied without "Don't ask again": ask again, the user can't proceed without it
                    requestPermission(getPermissionFromRequestCode(requestCode), false, false);
                }
        }
    }

    public void openPermissionSettings(Runnable success, Runnable cancel){
        // Both callbacks are stored under code 1, and onActivityResult picks one by result code
        // when the settings screen returns.
        ActivityResultHandler.registerCallbacks(PERMISSION_SETTINGS_REQUEST, success, cancel);
        Intent i = new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setFlags(0);
        startActivityForResult(i, PERMISSION_SETTINGS_REQUEST);
    }

    /**
     * Schedules the app's launch intent about 100 ms ahead with AlarmManager and then ends the
     * process, so the alarm starts a fresh one. On any failure it only logs, and the app keeps
     * running.
     */
    public void restart() {
        try {
            PackageManager pm = this.getPackageManager();
            if (pm != null) {
                Intent mStartActivity = pm.getLaunchIntentForPackage(
                        this.getPackageName()
                );
                if (mStartActivity != null) {
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    int mPendingIntentId = 223344;
                    // FLAG_CANCEL_CURRENT drops any earlier pending intent under the same id, so
                    // the alarm carries this intent and its flags.
                    PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                    // RTC uses wall-clock time, and with System.exit right after, the alarm is the
                    // only thing that brings the app back.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                    System.exit(0);
                } else {
                    Log.e("RESTART", "Was not able to restart application, mStartActivity null");
                }
            } else {
                Log.e("RESTART", "Was not able to restart application, PM null");
            }
        } catch (Exception ex) {
            Log.e("RESTART", "Was not able to restart application");
        }
    }

    /**
     * Adds the splash over main_fragmentFrame only when the field is empty. hideSplashScreen
     * clears the field, and that is what allows the next show.
     */
    public void showSplashScreen(){
        if (splashScreen == null) {
            splashScreen = new SplashScreenFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.main_fragmentFrame, splashScreen);
            // Allows state loss because onStop calls this after the state may have been saved.
            ft.commitAllowingStateLoss();
        }
    }

    public void hideSplashScreen(){
        // The fragment is hidden rather than removed, so each later show adds a new one on top.
        if (splashScreen != null && !forcedSplashScreen) {
            splashScreen.pauseScaleAnimation();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.animator.fade_in, R.animator.fade_and_scale_out, R.animator.fade_in, R.animator.fade_and_scale_out);
            ft.hide(splashScreen);
            // A plain commit, so this has to run before the activity's state is saved.
            ft.commit();
            splashScreen = null;
        }
    }

    /**
     * Uses the same add-once pattern as showSplashScreen, tracked by asyncLoadingFragment.
     */
    public void showAsyncLoader(){
        if (asyncLoadingFragment == null) {
            asyncLoadingFragment = new AsyncLoadingFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.main_fragmentFrame, asyncLoadingFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Hides the loader with a fade and clears the field, so the next showAsyncLoader adds a new
     * fragment.
     */
    public void hideAsyncLoader(){
        if (asyncLoadingFragment != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.animator.fade_in, R.animator.fade_out, R.animator.fade_in, R.animator.fade_out);
            ft.hide(asyncLoadingFragment);
            ft.commit();
            asyncLoadingFragment = null;
        }
    }

    public void verifyGooglePlayServicesAvailable(){
        // As a side effect, this call already shows the library's error dialog for resolvable
        // errors.
        boolean available = isGooglePlayServicesAvailable();
        if (!available){
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            // A resolvable error already has its dialog from isGooglePlayServicesAvailable
            if (!googleApiAvailability.isUserResolvableError(googleApiAvailability.isGooglePlayServicesAvailable(this))) {
                // For errors the user cannot resolve through the dialog, this asks the library to
                // make Play services usable instead.
                googleApiAvailability.makeGooglePlayServicesAvailable(this);
            }
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; any other status returns false.
     */
    public boolean isGooglePlayServicesAvailable(){
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if(status != ConnectionResult.SUCCESS) {
            if(googleApiAvailability.isUserResolvableError(status)) {
                // The dialog's result comes back through onActivityResult with code 2404, which
                // forwards it to ActivityResultHandler like any other code.
                googleApiAvailability.getErrorDialog(this, status, 2404).show();
            }
            return false;
        }
        return true;
    }

    public boolean isAndroidMainThread(){
        // Compares the current thread with the main looper's thread, so it is true only on the
        // main thread.
        return Looper.getMainLooper().getThread().equals(Thread.currentThread());
    }

    /**
     * Handles the broadcast carrying the component the user picked from a chooser and stores that
     * app's label in a static field for other code to read.
     */
    public static class ShareTargetReceiver extends BroadcastReceiver {

        // Runs once after the next share target is received, then is cleared
        public static Runnable onReceiveTarget;
        /**
         * Holds the label of the most recent share target, or "(unknown)" when it can't be
         * resolved, and stays null until the first broadcast.
         */
        public static String lastShareTarget;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Set before the callback runs, so the callback can read the new value.
            lastShareTarget = getApplicationName(context, intent);
            if (onReceiveTarget != null){
                onReceiveTarget.run();
                onReceiveTarget = null;
            }
        }

        /**
         * Reads the chosen ComponentName from the extras and turns its package into the app's
         * label; each failure path returns "(unknown)".
         */
        private String getApplicationName(Context context, Intent intent) {
            if(context == null) {
                return "(unknown)";
            }
            if(intent == null) {
                return "(unknown)";
            }
            String name = "(unknown)";
            String packageName;
            try {
                // The cast throws if the extra holds another type, and that case returns
                // "(unknown)" below.
                ComponentName componentName = (ComponentName) intent.getExtras().get(Intent.EXTRA_CHOSEN_COMPONENT);
                packageName = componentName.getPackageName();
                if(packageName == null) {
                    return name;
                }
            } catch (ClassCastException e) {
                return name;
            }
            PackageManager pm = context.getApplicationContext().getPackageManager();
            ApplicationInfo ai = null;
            try {
                // Flags 0 are enough, since only the basic ApplicationInfo is needed for the
                // label.
                ai = pm.getApplicationInfo(packageName, 0);
            } catch (final PackageManager.NameNotFoundException e) {
                // Default to unknown
            }
            // A package that can't be found leaves ai null, which gives "(unknown)" instead of a
            // label.
            name = (ai != null ? pm.getApplicationLabel(ai) : "(unknown)").toString();
            return name;
        }
    }
}
