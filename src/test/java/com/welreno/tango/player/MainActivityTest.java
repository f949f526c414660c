/*
 * Drives MainActivity under Robolectric to check its start-up work, its fragment overlays, its
 * permission requests with their denied dialogs, its topic subscriptions and its restart. Each
 * test starts from an activity that setUp has built and taken through setup. All tests share one
 * callback that counts its runs, so the count shows whether a permission request ran it and how
 * often. The helpers drain the main looper before looking at fragments or dialogs, because
 * transactions and button clicks only take effect once posted work runs. answerPrompt plays the
 * system permission screen by feeding back a result that carries the permission's name and its
 * grant result.
 */
package com.welreno.tango.player;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;
import com.welreno.tango.player.fragments.AsyncLoadingFragment;
import com.welreno.tango.player.fragments.SplashScreenFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.time.Duration;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * A one-slot array rather than an int, so the anonymous Runnable can increment it; JUnit
     * builds a new instance for each test method, so the count starts at 0 in every test.
     */
    private final int[] runs = new int[1];
    private final Runnable callback = new Runnable() {
        @Override
        public void run() {
            runs[0]++;
        }
    };

    @Before
    public void setUp() {
        // setup() takes the activity through create, start, resume and visible, so each test
        // begins with the splash fragment already in the main frame.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private Fragment shownFragment() {
        // Idling first runs any pending fragment transactions, so the lookup sees what was last
        // committed into the frame rather than an older fragment.
        shadowOf(getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.main_fragmentFrame);
    }

    /** Answers the pending system prompt as the user would (fails if none is pending). */
    private void answerPrompt(String permission, int result) {
        // Fails if the last request was for another permission, so a wrong request is caught
        // before it is answered.
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Taking the started intent off the queue means the next call to this helper, or to
        // getNextStartedActivityForResult, sees a later request rather than this one.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Granting before the result arrives means a later permission check by the activity agrees
        // with the answer being delivered.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity).grantPermissions(permission);
        }
        // The extras hold the permission names and their results in matching positions, one of
        // each here.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    /** Checks the shown "Permission denied" dialog's buttons ("" for none) and clicks one. */
    private AlertDialog clickDeniedDialog(String positive, String negative, int click) {
        // Reads only the most recent dialog, so callers must call this right after the step that
        // raised a new one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Permission denied", shadowOf(dialog).getTitle());
        assertFalse(shadowOf(dialog).isCancelable());
        // Callers pass "" for a slot that should hold no button, compared against the text the
        // dialog reports for it.
        assertEquals(positive, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(negative, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(click).performClick();
        // The click posts work to the main looper; idling runs it, so the next prompt or settings
        // screen is already recorded when this returns.
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    private static Set<String> topics() {
        // Tests read this topic set to see which topics the activity subscribed to.
        return FirebaseMessaging.getInstance().getTopics();
    }

    @Test
    public void startChecksServicesSubscribesAndShowsPulsingSplash() {
        // Here frames wait for the clock, so the logo's pulse can be watched
        ShadowChoreographer.setPaused(true);
        // The activity is built again after the choreographer is paused, so the splash animation
        // starts while frames are held and only moves as the clock is advanced.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity, UnityPlayer.currentActivity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The first log under the TOKEN tag shows that the messaging token callback ran during
        // start-up.
        assertEquals("received", ShadowLog.getLogsForTag("TOKEN").get(0).msg);
        assertTrue(topics().contains("Holo"));
        assertTrue(topics().contains("Holo.Android"));

        SplashScreenFragment splash = (SplashScreenFragment) shownFragment();
        View logo = splash.getView().findViewById(R.id.splash_holo_logo);
        assertEquals(0.9f, logo.getScaleX(), 0.01f);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20)); // the first frame starts the pulse
        // The logo starts at scale 0.9, reaches 1.1 after the first 1000 ms and is back at 0.9
        // after the next 1000 ms, so each half of the pulse takes about a second.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1.1f, logo.getScaleX(), 0.01f);
        assertEquals(1.1f, logo.getScaleY(), 0.01f);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0.9f, logo.getScaleX(), 0.01f);

        // Missing services: the start goes on after showing the resolution dialog
        GoogleApiAvailability.getInstance().setStatus(ConnectionResult.SERVICE_MISSING);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
        } finally {
            // Resetting in finally keeps a failed build from leaving later tests with missing
            // services.
            GoogleApiAvailability.getInstance().setStatus(ConnectionResult.SUCCESS);
        }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void overlaysShowHideAndBackKeyPops() {
        FragmentManager fragments = activity.getFragmentManager();
        Fragment splash = shownFragment();
        // Hiding keeps the splash in the frame, so shownFragment still finds it, now hidden.
        activity.hideSplashScreen();
        assertTrue(shownFragment().isHidden());

        activity.showAsyncLoader();
        // The loader goes into the same frame as the splash, and the lookup returns it as the
        // fragment added last.
        Fragment loader = shownFragment();
        assertTrue(loader instanceof AsyncLoadingFragment);
        assertFalse(loader.isHidden());
        activity.hideAsyncLoader();
        assertTrue(shownFragment().isHidden());

        // A plain fragment put on the back stack gives the back key something to pop.
        fragments.beginTransaction().add(R.id.main_fragmentFrame, new Fragment()).addToBackStack(null).commit();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, fragments.getBackStackEntryCount());
        // onKeyDown is called directly with a back press; the count dropping from 1 to 0 shows
        // that the activity popped the back stack.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
        assertEquals(0, fragments.getBackStackEntryCount());

        // After pause and stop the frame holds a splash fragment again, and assertNotSame shows it
        // is a new instance, not the first one.
        controller.pause().stop();
        assertTrue(shownFragment() instanceof SplashScreenFragment);
        assertNotSame(splash, shownFragment());
    }

    @Test
    public void grantedRunsAtOncePromptGrantRunsAndLightDenialRuns() {
        shadowOf(activity).grantPermissions(CAMERA);
        // CAMERA is already granted, so the call returns true and runs the callback at once,
        // before any prompt.
        assertTrue(activity.requestCameraPermission(callback));
        assertEquals(1, runs[0]);

        // Storage is not granted, so the call returns false and the callback waits for the answer
        // to the prompt.
        assertFalse(activity.requestStoragePermission(callback));
        assertEquals(1, runs[0]);
        answerPrompt(WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        assertEquals(2, runs[0]);

        // The light variant runs the callback even after a denial and shows no dialog; the count
        // reaching 3 and the null latest dialog check both.
        assertFalse(activity.requestAudioPermissionLight(callback));
        answerPrompt(RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        assertEquals(3, runs[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void denialShowsRationaleAndContinueAsksAgain() {
        activity.requestCameraPermission(callback);
        // The rationale flag is set before the denial is answered, so the activity sees a denial
        // the user can still reverse.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        answerPrompt(CAMERA, PackageManager.PERMISSION_DENIED);
        assertEquals(0, runs[0]);
        // Only Continue is offered. Clicking it asks again instead of running the callback, so the
        // count stays 0 until the second answer grants the permission.
        AlertDialog dialog = clickDeniedDialog("Continue", "", AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("camera"));
        answerPrompt(CAMERA, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, runs[0]);
    }

    @Test
    public void lastingDenialOffersSettingsThenExitOrClose() {
        // No rationale flag is set here, so the denial counts as lasting and the dialog offers
        // Settings.
        activity.requestAudioPermission(callback);
        answerPrompt(RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        clickDeniedDialog("Settings", "Close", AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The intent opens the app details screen for this package, where the permission can be
        // switched on.
        assertEquals(Uri.parse("package:com.welreno.tango.player"), settings.intent.getData());

        // Back from settings with the permission allowed there: the stored callback runs
        shadowOf(activity).grantPermissions(RECORD_AUDIO);
        // Coming back from settings with RESULT_CANCELED and no data makes the activity ask again,
        // and the granted answer then runs the stored callback once.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        answerPrompt(RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, runs[0]);

        activity.requestStoragePermission(callback);
        answerPrompt(WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        // For storage the negative button reads Exit instead of Close. Clicking it finishes the
        // activity without running the callback, so the count stays at 1.
        clickDeniedDialog("Settings", "Exit", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(1, runs[0]);
    }

    @Test
    public void internalTopicSubscribesAndUnsubscribes() {
        // Subscribing and then unsubscribing adds and then removes the internal-only topic.
        activity.subscribeToHoloInternal(true);
        assertTrue(topics().contains("Holo.InternalOnly"));
        activity.subscribeToHoloInternal(false);
        assertFalse(topics().contains("Holo.InternalOnly"));
    }

    @Test
    public void restartSchedulesLauncherThenExits() {
        // -1 means that no exit was attempted.
        final int[] exitStatus = {-1};
        // Refusing the exit in checkExit records the status without stopping the JVM; the empty
        // checkPermission lets every other check that goes through it pass.
        SecurityManager refuseExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit refused in the test");
            }
        };
        // Taken before restart, so the alarm's trigger time can be bounded on both sides.
        long before = System.currentTimeMillis();
        System.setSecurityManager(refuseExit);
        try {
            activity.restart();
        } finally {
            // Removing the manager in finally means later tests run without it even if restart
            // throws.
            System.setSecurityManager(null);
        }
        // Status 0 shows that restart asked for a normal exit.
        assertEquals(0, exitStatus[0]);

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The trigger must be about 100 ms after the call: if the test started at 5000 ms, it must
        // fall between 5100 and the current time plus 100.
        assertTrue(alarm.getTriggerAtMs() >= before + 100 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 100);
        Intent launch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The launch intent must carry FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
