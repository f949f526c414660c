/*
 * Tests MuxerWrapper.mux joining each take's video and audio file into one output while cutting
 * every take by a front and a back delay. addTrack registers one sample string with
 * ShadowMediaExtractor for a file path, so the output holds the bytes of the samples that survive,
 * in take order.
 */
package com.welreno.androidutils.capture;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MuxerWrapperTest {

    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();

    private File addTrack(String name, MediaFormat format, String samples) {
        File file = new File(dir, name);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, samples.getBytes());
        return file;
    }

    private MediaFormat video(long durationUs) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 4, 2);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        return format;
    }

    @Test
    public void eachTakeIsCutByTheFrontAndBackDelays() throws Exception {
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        // Two takes lasting 2000 us and 500 us, so a back delay of 1000 us leaves time only in the
        // first.
        File[] videos = {addTrack("1.mp4", video(2000), "v1"), addTrack("2.mp4", video(500), "v2")};
        File[] audios = {addTrack("1.m4a", audio, "a1"), addTrack("2.m4a", audio, "a2")};
        File output = new File(dir, "out.mp4");

        // The extractor times every sample at 0: the second take, 500us long, keeps nothing
        // before its 1000us back delay, and a front delay of 1us leaves no sample at all.
        MuxerWrapper.mux(videos, audios, output, 0, 1000);
        assertEquals("v1a1", new String(Files.readAllBytes(output.toPath())));
        // The same output file is written again, so zero length shows that mux rewrites it and
        // does not append to v1a1.
        MuxerWrapper.mux(videos, audios, output, 1, 0);
        assertEquals(0, output.length());
    }
}
