/*
 * Sends a media file to other apps through Android share intents, and passes incoming data intents
 * back to the app's launch activity. shareIntent builds an ACTION_SEND intent with a FileProvider
 * content URI. On API 22 and later it also attaches a broadcast PendingIntent, so
 * MainActivity.ShareTargetReceiver hears which target was picked; the caller's Runnable reaches
 * that receiver through a static field. shareIntent2 instead shows its own dialog listing every
 * activity that accepts the send. It launches the picked one, records that app's label in the
 * static currentSelectedProvider, then runs the callback.
 */
package com.welreno.androidutils.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.R;

import java.io.File;
import java.util.List;

public class IntentUtility {
    static final String TAG = "IntentUtility";

    // this seems risky -- if the app is closed it likely gets reset -- hmm
    static String currentSelectedProvider = "(Empty)";

    /**
     * Pass-through activity: it keeps the path of the incoming data URI, then restarts the app's
     * launch activity with the same URI, so the launcher reads the data through getIntent().
     */
    public static class IntentHandler extends Activity {

        /**
         * Path of the most recent incoming URI; it is left unchanged when an intent carries no
         * data.
         */
        private static String lastSharedPath = null;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Uri uri = getIntent().getData();
            if(uri != null) {
                lastSharedPath = uri.getPath();
            }

            // getLaunchIntentForPackage returns null when the package has no launcher activity, so
            // this needs the manifest to declare one.
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // NEW_TASK together with CLEAR_TASK discards the app's existing task, so the launch
            // activity starts fresh instead of stacking on old activities.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    /**
     * mimeType needs a '/': "video/mp4" gives ext "mp4", and the subject ends in ".mp4". With no
     * '/', indexOf returns -1 and the whole string becomes ext.
     */
    public static void shareIntent(final Activity activity, final String filePath, final String mimeType, Runnable onReceiveTarget) {
        // get the extension (the part after '/' in "type/subtype")
        String ext = mimeType.substring(mimeType.indexOf('/')+1);

        String myTitle = "HoloMix." + ext;
        String myMessage = "Check out this #HoloMix";
        // FileProvider throws IllegalArgumentException when filePath lies outside the paths
        // configured for this authority.
        Uri shareFileURI = FileProvider.getUriForFile(activity, "com.welreno.tango.player.fileprovider",
                new File(filePath));


        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // setTypeAndNormalize lower-cases the type, so "Video/MP4" is sent as "video/mp4".
        sendIntent.setTypeAndNormalize(mimeType);

        sendIntent.putExtra(Intent.EXTRA_STREAM, shareFileURI);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, myTitle);
        sendIntent.putExtra(Intent.EXTRA_TEXT, myMessage);

        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        sendIntent.putExtra(Intent.EXTRA_CC, new String[]{""});
        sendIntent.putExtra(Intent.EXTRA_BCC, new String[]{""});
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // The read grant lets the receiving app open the content URI even though the provider
        // itself is not exported.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        Intent resultIntent = new Intent(activity, MainActivity.ShareTargetReceiver.class);

        // The createChooser overload that takes an IntentSender exists only from API 22. Older
        // devices get a plain chooser that never reports the chosen target, and onReceiveTarget is
        // not stored there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

            // The callback is stored statically before the chooser opens, because the system
            // creates the receiver; a later share replaces it.
            MainActivity.ShareTargetReceiver.onReceiveTarget = onReceiveTarget;
            // FLAG_UPDATE_CURRENT reuses the single PendingIntent for request code 0 instead of
            // creating a new one for each share.
            Intent r = Intent.createChooser(sendIntent, "Share your HoloMix...", PendingIntent.getBroadcast(activity, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
            activity.startActivity(r);

        } else {
            // legacy support
            Intent r = Intent.createChooser(sendIntent, "Share your HoloMix...");
            activity.startActivity(r);
        }
    }

    /**
     * Returns the label last picked in shareIntent2's dialog, or "(Empty)" until a pick has
     * happened.
     */
    public static String getCurrentSelectedProvider() {
        return currentSelectedProvider;
    }

    /**
     * Builds the dialog on the UI thread, so callers may invoke it from a worker thread.
     */
    public static void shareIntent2(final Activity activity, final String filePath, final String mimeType, final Runnable callback) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // This intent is used only to query matching activities; onClick builds the intent
                // that is actually launched.
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                intent.setType(mimeType);

                // full list, no matching
                List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, 0);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Share HoloMix to...");

                final ShareIntentListAdapter adapter = new ShareIntentListAdapter(activity, R.layout.share_intent_list_item_view, resInfoList.toArray());

                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // which is the clicked row's index into the adapter; the items are plain
                        // Objects, so each is cast back to ResolveInfo.
                        ResolveInfo info = (ResolveInfo)adapter.getItem(which);

                        // make the intent
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // setClassName makes the intent explicit, so it goes straight to the
                        // picked activity with no second chooser.
                        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                        intent.setType(mimeType);
                        intent.putExtra(Intent.EXTRA_SUBJECT, "HoloMix");
                        String myMessage = "Check out this #HoloMix";
                        intent.putExtra(Intent.EXTRA_TEXT, myMessage);
                        // A content URI, as in shareIntent: a file URI may not leave the app
                        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "com.welreno.tango.player.fileprovider",
                                new File(filePath)));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        activity.startActivity(intent);

                        // Records the app's label, not the activity class name.
                        String intentName = info.activityInfo.applicationInfo.loadLabel(activity.getPackageManager()).toString();

                        // Set before the callback runs, so the callback can read it through
                        // getCurrentSelectedProvider.
                        currentSelectedProvider = intentName;

                        // Runs on the UI thread, and only when a row is clicked; dismissing the
                        // dialog never calls it.
                        callback.run();
                    }
                });

                AlertDialog choice = builder.create();
                choice.show();
            }
        });


    }

    /**
     * Returns the path of the data URI that started the activity, or an empty string when the
     * intent has no data.
     */
    public static String getIntentURI(Activity activity) {
        Uri uri = activity.getIntent().getData();
        if(uri != null) {
            return uri.getPath();
        }
        return "";

    }
}
