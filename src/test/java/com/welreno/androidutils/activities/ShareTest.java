/*
 * Tests the two ways IntentUtility shares a video file under Robolectric: through the system
 * chooser and through an in-app picker dialog. setUp builds a resumed activity, points path at
 * mix.mp4 in its external files folder, and installs a fake app whose send activity answers
 * ACTION_SEND for video/mp4. Each test shares through one path and reads the started intents from
 * the activity's shadow. It then checks the content URI, the chosen app's label and the count kept
 * by the shared callback.
 */
package com.welreno.androidutils.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.SpannableString;
import android.widget.TextView;

import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private Activity activity;
    private String path;
    /**
     * Counts how often the share callback fires; both tests expect exactly 1, even when the
     * chooser reports its pick twice.
     */
    private final AtomicInteger callbackRuns = new AtomicInteger();
    private final Runnable callback = new Runnable() {
        @Override
        public void run() {
            callbackRuns.incrementAndGet();
        }
    };

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so it can start activities
        // and show dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the path is used; the expected content URI below maps this folder to external_files
        // and keeps the name mix.mp4.
        path = new File(activity.getExternalFilesDir(null), "mix.mp4").getPath();
        // The provider keeps the files folder of the test that used it first
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The app that receives the share, with its label (styled, so no String)
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = "com.example.messenger";
        app.nonLocalizedLabel = new SpannableString("Messenger");
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = app.packageName;
        packageInfo.applicationInfo = app;
        // Installing the package lets the package manager resolve the app's label from
        // applicationInfo when the share code asks for it.
        shadowOf(activity.getPackageManager()).installPackage(packageInfo);
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = app.packageName;
        target.activityInfo.name = "com.example.messenger.SendActivity";
        target.activityInfo.applicationInfo = app;
        // The resolve entry is keyed on an ACTION_SEND intent of type video/mp4, so only a send of
        // that type finds this target; the picker test expects exactly this one row.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("video/mp4"), target);
    }

    @Test
    public void shareThroughSystemChooser() throws Exception {
        IntentUtility.shareIntent(activity, path, "video/mp4", callback);

        // getNextStartedActivity takes the first intent started since setUp, which must be the
        // chooser wrapping the real send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("HoloMix.mp4", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The authority and the external_files segment come from the app's FileProvider setup; the
        // file name passes through unchanged.
        assertEquals(Uri.parse("content://com.welreno.tango.player.fileprovider/external_files/mix.mp4"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The chooser reports the app picked (twice here: the callback runs only once)
        IntentSender report = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        Intent picked = new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example.messenger", "com.example.messenger.SendActivity"));
        // Idling after each report delivers it on the main looper before the next one is sent, so
        // the second report meets a callback that has already run.
        for (int i = 0; i < 2; i++) {
            report.sendIntent(activity, 0, picked, null, null);
            shadowOf(activity.getMainLooper()).idle();
        }
        // lastShareTarget is static state on the receiver, set from the picked component's app
        // label rather than from its package name.
        assertEquals("Messenger", MainActivity.ShareTargetReceiver.lastShareTarget);
        assertEquals(1, callbackRuns.get());
    }

    @Test
    public void shareThroughAppPicker() {
        IntentUtility.shareIntent2(activity, path, "video/mp4", callback);
        // Idling runs the posted work that builds and shows the picker before the test looks for
        // the dialog.
        shadowOf(activity.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Share HoloMix to...", shadowOf(dialog).getTitle().toString());
        ShareIntentListAdapter adapter = (ShareIntentListAdapter) dialog.getListView().getAdapter();
        assertEquals(1, adapter.getCount());
        // Passing null as the convert view makes the adapter inflate a fresh row, whose label view
        // must hold the installed app's label.
        TextView label = adapter.getView(0, null, dialog.getListView()).findViewById(R.id.share_intent_label);
        assertEquals("Messenger", label.getText().toString());

        // Clicking row 0 should start the send intent aimed straight at that app's activity, with
        // no chooser in between.
        shadowOf(dialog).clickOnItem(0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.messenger.SendActivity", sent.getComponent().getClassName());
        assertEquals(Uri.parse("content://com.welreno.tango.player.fileprovider/external_files/mix.mp4"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // The read grant is tested as a bit in the flags, so other flags set on the intent do not
        // affect the check.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // After a pick, the utility keeps the chosen app's label as its current provider.
        assertEquals("Messenger", IntentUtility.getCurrentSelectedProvider());
        assertEquals(1, callbackRuns.get());
    }
}
