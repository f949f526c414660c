/*
 * Tests GLCaptureUtility2 recording numbered takes into a temp folder under the files dir,
 * dropping the last take, and muxing the kept takes into one video. It also checks that muxing
 * works both on the calling thread and on a worker thread, and that a PNG screenshot is saved.
 * recordTake records two frames per take and writes the take's WAV. addTracks registers the
 * samples ShadowMediaExtractor returns for a take's .mp4 and .m4a, so the output bytes are those
 * sample strings joined in order. lastBroadcast reads the newest broadcast to check gallery scans.
 */
package com.welreno.androidutils.capture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GLCaptureUtility2Test {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The folder the utility writes its takes into; the test counts its entries to see what each
     * call leaves behind.
     */
    private final File temp = new File(activity.getFilesDir(), "temp");

    /** Records a take of two 4x2 frames, checks that they went into name.mp4, and writes its WAV. */
    private void recordTake(GLCaptureUtility2 capture, String name) throws Exception {
        capture.start(0, 0, 4, 2, activity);
        capture.captureFromTexture(7);
        capture.captureFromTexture(7);
        capture.stop();
        // Two frames of 4x2 pixels at 4 bytes per pixel: 2*4*2*4 = 64 bytes in the take's video
        // file.
        assertEquals(2 * 4 * 2 * 4, new File(temp, name + ".mp4").length());
        File wav = new File(temp, name + ".wav");
        assertEquals(wav.getPath(), capture.getCurrentTempAudioFilename());
        // A 44-byte header followed by 8 bytes of samples, written to the path the utility reports
        // for this take's audio.
        Files.write(wav.toPath(), new byte[44 + 8]);
    }

    /** The samples that the extractor finds in the take's video and encoded audio. */
    private void addTracks(String name, String video, String audio) {
        MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", 4, 2);
        // 1,000,000 us is one second of video for each take.
        videoFormat.setLong(MediaFormat.KEY_DURATION, 1000000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(temp, name + ".mp4").getPath()), videoFormat, video.getBytes());
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(temp, name + ".m4a").getPath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), audio.getBytes());
    }

    private Intent lastBroadcast() {
        List<Intent> intents = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Returns null until something is broadcast, which the screenshot test relies on while it
        // polls.
        return intents.isEmpty() ? null : intents.get(intents.size() - 1);
    }

    @Test
    public void takesAreFinishedInOrderIntoOneVideo() throws Exception {
        GLCaptureUtility2 capture = new GLCaptureUtility2();
        addTracks("temp_01", "v1", "a1");
        addTracks("temp_02", "v2", "a2");
        recordTake(capture, "temp_01");
        recordTake(capture, "temp_02");
        recordTake(capture, "temp_03");
        // Dropping temp_03 leaves 4 entries: the .mp4 and .wav of temp_01 and temp_02.
        capture.deleteLast();
        assertEquals(4, temp.list().length);

        File output = new File(activity.getFilesDir(), "out/capture.mp4");
        capture.finish(output.getPath(), 44100, 1, 0);
        // Each kept take gives its video sample and then its audio sample, with the takes in
        // number order: v1 a1 then v2 a2.
        assertEquals("v1a1v2a2", new String(Files.readAllBytes(output.toPath())));
        assertEquals(0, temp.list().length);
        capture.notifyGallery(activity);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, lastBroadcast().getAction());
        assertEquals(Uri.fromFile(output), lastBroadcast().getData());

        // The numbering starts over after finish and clear; clear drops every take.
        recordTake(capture, "temp_01");
        recordTake(capture, "temp_02");
        capture.clear();
        assertEquals(0, temp.list().length);

        final CountDownLatch succeeded = new CountDownLatch(1);
        final Semaphore failed = new Semaphore(0);
        Runnable onSuccess = new Runnable() { public void run() { succeeded.countDown(); } };
        Runnable onFailure = new Runnable() { public void run() { failed.release(); } };
        recordTake(capture, "temp_01");
        // Removing the earlier output makes the next read show only what this finishAsync wrote.
        output.delete();
        // finishAsync reports by running one of the two runnables from another thread, so the
        // latch and the semaphore let the test wait for either outcome.
        capture.finishAsync(output.getPath(), 44100, 1, 0, onSuccess, onFailure);
        assertTrue(succeeded.await(5, TimeUnit.SECONDS));
        assertEquals("v1a1", new String(Files.readAllBytes(output.toPath())));
        // A take that the extractor cannot read fails the mux.
        recordTake(capture, "temp_01");
        recordTake(capture, "temp_02");
        recordTake(capture, "temp_03");
        capture.finishAsync(output.getPath(), 44100, 1, 0, onSuccess, onFailure);
        // tryAcquire takes the permit that onFailure released, so the next failure check needs a
        // fresh release.
        assertTrue(failed.tryAcquire(5, TimeUnit.SECONDS));
        // Without the temp folder there is nothing to build from.
        temp.delete();
        capture.finishAsync(output.getPath(), 44100, 1, 0, onSuccess, onFailure);
        assertTrue(failed.tryAcquire(5, TimeUnit.SECONDS));
    }

    @Test
    public void screenshotIsSavedAsPngAndShownInGallery() throws Exception {
        File shot = new File(activity.getFilesDir(), "shot.png");
        new GLCaptureUtility2().takeScreenshot(activity, 4, 2, 7, shot.getPath());
        // The broadcast comes after takeScreenshot returns, so the test polls for up to 500 * 10
        // ms = 5 s.
        for (int i = 0; i < 500 && lastBroadcast() == null; i++) {
            Thread.sleep(10);
        }
        assertEquals(Uri.fromFile(shot), lastBroadcast().getData());
        // Bytes 1 to 3 of a PNG file are the letters PNG from its fixed signature.
        assertEquals("PNG", new String(Files.readAllBytes(shot.toPath()), 1, 3));
        Bitmap bitmap = BitmapFactory.decodeFile(shot.getPath());
        assertEquals(4, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());

        // An overlay as wide as its scale keeps its aspect ratio
        GLCaptureOverlay.scale = 100f;
        GLCaptureOverlay.width = 400f;
        GLCaptureOverlay.height = 200f;
        // A height of 200 at a width of 400, scaled to a width of 100, gives 100 * 200 / 400 = 50.
        assertEquals(50f, GLCaptureOverlay.getHeight(), 0.01f);
    }
}
