package com.welreno.androidutils.capture;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Joins takes, each a video file with the audio file of the same index, one after another into one
 * mp4 with one video and one audio track.
 */
public class MuxerWrapper {

    static final int MAX_SAMPLE_SIZE = 1024 * 1024;

    /**
     * Each take keeps its samples from frontDelay up to backDelay before the end of its video (all
     * in microseconds), and the next take starts where the kept part of the one before ends. The
     * tracks take their formats from the first take.
     */
    public static void mux(File[] videoFiles, File[] audioFiles, File outFile, long frontDelay, long backDelay) throws IOException {
        MediaMuxer muxer = new MediaMuxer(outFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        ByteBuffer buffer = ByteBuffer.allocateDirect(MAX_SAMPLE_SIZE);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int videoTrack = -1;
        int audioTrack = -1;
        long offsetUs = 0;

        for (int i = 0; i < videoFiles.length; i++) {
            MediaExtractor video = openExtractor(videoFiles[i]);
            MediaExtractor audio = openExtractor(audioFiles[i]);
            if (i == 0) {
                videoTrack = muxer.addTrack(video.getTrackFormat(0));
                audioTrack = muxer.addTrack(audio.getTrackFormat(0));
                muxer.start();
            }

            long endUs = video.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION) - backDelay;
            copySamples(video, muxer, videoTrack, frontDelay, endUs, offsetUs, buffer, info);
            copySamples(audio, muxer, audioTrack, frontDelay, endUs, offsetUs, buffer, info);
            offsetUs += Math.max(0, endUs - frontDelay);

            video.release();
            audio.release();
        }

        muxer.stop();
        muxer.release();
    }

    private static MediaExtractor openExtractor(File file) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(file.getPath());
        extractor.selectTrack(0);
        return extractor;
    }

    /**
     * Writes the samples timed from startUs up to endUs, moved so that startUs falls on offsetUs.
     */
    private static void copySamples(MediaExtractor extractor, MediaMuxer muxer, int track, long startUs, long endUs, long offsetUs, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        while (true) {
            buffer.clear();
            int size = extractor.readSampleData(buffer, 0);
            if (size < 0) {
                break;
            }

            long timeUs = extractor.getSampleTime();
            if (timeUs >= startUs && timeUs < endUs) {
                info.set(0, size, offsetUs + timeUs - startUs, extractor.getSampleFlags());
                muxer.writeSampleData(track, buffer, info);
            }
            extractor.advance();
        }
    }
}
