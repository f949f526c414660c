/*
 * Tests that OfflineAudioEncoder.syncEncode skips the 44-byte WAV header and writes every sample
 * byte to the output. It uses 1500 samples, so the input runs past one codec buffer.
 */
package com.welreno.androidutils.capture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class OfflineAudioEncoderTest {

    @Test
    public void encodesEverySampleAfterTheWavHeader() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File wav = new File(dir, "take.wav");
        File m4a = new File(dir, "take.m4a");
        // More samples than one codec buffer holds, behind a header of 'H's.
        byte[] samples = new byte[1500];
        for (int i = 0; i < samples.length; i++) {
            // The cast wraps every 256 values, so a byte that is dropped or shifted shows up as a
            // mismatch.
            samples[i] = (byte) i;
        }
        byte[] wavBytes = new byte[44 + samples.length];
        Arrays.fill(wavBytes, 0, 44, (byte) 'H');
        System.arraycopy(samples, 0, wavBytes, 44, samples.length);
        Files.write(wav.toPath(), wavBytes);

        // The arguments are the AAC mime type, a 44100 Hz sample rate and 1 channel.
        OfflineAudioEncoder encoder = new OfflineAudioEncoder("audio/mp4a-latm", 44100, 1);
        encoder.syncEncode(wav, m4a);
        encoder.release();
        // Robolectric's codec passes the bytes through unchanged.
        assertArrayEquals(samples, Files.readAllBytes(m4a.toPath()));
    }
}
