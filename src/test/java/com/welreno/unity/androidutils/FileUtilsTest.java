/*
 * Checks FileUtils.unpackAssets and unpackAssetsForceOverwrite against an asset folder named
 * unpack holding top.txt and sub/inner.txt, copied into the activity's files directory. A plain
 * unpack writes both files but leaves existing copies untouched. A forced unpack rewrites both,
 * and no log line under the Unpacking Assets tag may start with Skipped.
 */
package com.welreno.unity.androidutils;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    private static String read(File file) throws Exception {
        // Both files are read back as UTF-8 text, the same encoding write uses.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void unpacksSubfoldersAndOverwritesOnlyWhenForced() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File toDir = new File(activity.getFilesDir(), "unpacked");
        File top = new File(toDir, "top.txt");
        File inner = new File(toDir, "sub/inner.txt");

        FileUtils.unpackAssets("unpack", toDir.getPath(), activity);
        assertEquals("top\n", read(top));
        assertEquals("inner\n", read(inner));

        // Changing both copies shows whether the next plain unpack rewrites them; finding "kept"
        // in both means it did not.
        write(top, "kept");
        write(inner, "kept");
        FileUtils.unpackAssets("unpack", toDir.getPath(), activity);
        assertEquals("kept", read(top));
        assertEquals("kept", read(inner));

        // Robolectric also lists a subfolder's files by their relative path, so a forced unpack
        // must skip nothing, in the subfolder's own pass either.
        ShadowLog.clear();
        FileUtils.unpackAssetsForceOverwrite("unpack", toDir.getPath(), activity);
        assertEquals("top\n", read(top));
        assertEquals("inner\n", read(inner));
        // Any log line starting with Skipped would mean the forced pass left a file alone.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unpacking Assets")) {
            assertFalse(item.msg, item.msg.startsWith("Skipped"));
        }
    }
}
