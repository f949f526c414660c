/*
 * Follows a viewed file into the player. A VIEW intent for a file URI resolves to IntentUtility's
 * IntentHandler, which starts MainActivity with the same data. IntentUtility.getIntentURI then
 * reads the file's path from that activity's intent, or returns an empty string when the activity
 * was started without data.
 */
package com.welreno.tango.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.welreno.androidutils.activities.IntentUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {

    @Test
    public void viewedFileRelaunchesMainActivityWithItsPath() {
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("file:///sdcard/Download/scene.bin"), "application/octet-stream");
        // The package manager resolves the intent, so the test checks the manifest's intent
        // filter, not only the handler class.
        assertEquals(IntentUtility.IntentHandler.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(view, 0).activityInfo.name);

        IntentUtility.IntentHandler handler = Robolectric.buildActivity(IntentUtility.IntentHandler.class, view)
                .create().get();
        Intent launch = shadowOf(handler).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(view.getData(), launch.getData());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).create().get();
        // Only the path part of the file URI is returned, without its scheme.
        assertEquals("/sdcard/Download/scene.bin", IntentUtility.getIntentURI(main));
        assertEquals("", IntentUtility.getIntentURI(Robolectric.buildActivity(MainActivity.class).create().get()));
    }
}
