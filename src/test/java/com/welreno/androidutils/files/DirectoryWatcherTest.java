/*
 * Tests DirectoryWatcher keeping a folder's file paths sorted by last-modified time, oldest first.
 * It also checks that the watcher runs its runnable after the first listing and again after each
 * create or delete. A semaphore counts those runs, so the test waits for each update before it
 * reads getFiles.
 */
package com.welreno.androidutils.files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DirectoryWatcherTest {

    @Test
    public void listsFilesByModDateAgainOnEachCreateAndDelete() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "watched");
        dir.mkdirs();
        // The names run against the dates: a.mp4 is the newer file, so a list sorted by name would
        // fail the first check.
        File older = new File(dir, "b.mp4");
        File newer = new File(dir, "a.mp4");
        older.createNewFile();
        newer.createNewFile();
        // Times are in milliseconds since the epoch, so both files are far older than any file
        // created later in the test.
        older.setLastModified(1000000);
        newer.setLastModified(2000000);

        final Semaphore updates = new Semaphore(0);
        DirectoryWatcher watcher = new DirectoryWatcher(dir.getPath(), new Runnable() {
            @Override
            public void run() {
                updates.release();
            }
        });
        assertTrue(watcher.isValid());
        // The first update comes from the initial listing, with no change made to the folder.
        assertTrue(updates.tryAcquire(5, TimeUnit.SECONDS));
        assertArrayEquals(new String[] {older.getPath(), newer.getPath()}, watcher.getFiles());

        File created = new File(dir, "c.mp4");
        // The new file carries the current time, so it sorts after both older files.
        created.createNewFile();
        assertTrue(updates.tryAcquire(5, TimeUnit.SECONDS));
        assertArrayEquals(new String[] {older.getPath(), newer.getPath(), created.getPath()}, watcher.getFiles());

        older.delete();
        assertTrue(updates.tryAcquire(5, TimeUnit.SECONDS));
        assertArrayEquals(new String[] {newer.getPath(), created.getPath()}, watcher.getFiles());
        watcher.stopWatching();
    }
}
