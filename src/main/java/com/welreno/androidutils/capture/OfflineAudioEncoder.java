/*
 * Drives a MediaCodec AAC encoder synchronously. The constructor configures the codec, syncEncode
 * feeds the WAV's PCM bytes after the header and writes each encoded buffer through a MediaMuxer,
 * and release frees both. Input and output are polled in one loop with a short timeout, so a full
 * input side never stalls the draining of output. The muxer's track is added and started only when
 * the codec reports its output format, which comes before any encoded sample.
 */
package com.welreno.androidutils.capture;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Encodes a 16-bit PCM WAV file, as Unity writes it, to AAC in an m4a file.
 */
public class OfflineAudioEncoder {
    // Unity writes the plain 44-byte RIFF header in front of the samples.
    static final int WAV_HEADER_SIZE = 44;
    /**
     * The dequeue timeout in microseconds: 10000 is 10 ms.
     */
    static final long TIMEOUT_US = 10000;

    int sampleRate;
    int channels;

    MediaCodec codec;
    MediaMuxer muxer;

    public OfflineAudioEncoder(String mime, int sampleRate, int channels) throws IOException {
        this.sampleRate = sampleRate;
        this.channels = channels;

        MediaFormat format = MediaFormat.createAudioFormat(mime, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);

        // createEncoderByType throws IOException when no encoder on the device handles mime.
        codec = MediaCodec.createEncoderByType(mime);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    /**
     * Blocks until outFile is written and closed. Sample times start at 0 for the first sample.
     */
    public void syncEncode(File wavFile, File outFile) throws IOException {
        muxer = new MediaMuxer(outFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        codec.start();

        InputStream input = new FileInputStream(wavFile);
        input.skip(WAV_HEADER_SIZE);

        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        // Each read fills at most one input buffer, so the chunk is sized to the first buffer's
        // capacity.
        byte[] chunk = new byte[inputBuffers[0].capacity()];
        long bytesRead = 0;
        int track = -1;
        boolean inputDone = false;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        while (true) {
            if (!inputDone) {
                int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                if (inIndex >= 0) {
                    ByteBuffer buffer = inputBuffers[inIndex];
                    buffer.clear();
                    int len = input.read(chunk);
                    // 2 bytes per sample and channel
                    long timeUs = bytesRead / (2 * channels) * 1000000L / sampleRate;
                    // The timestamp comes from the bytes queued before this chunk. At 44100 Hz
                    // stereo, 176400 bytes are 44100 frames, so the next buffer starts at 1000000
                    // µs.
                    if (len <= 0) {
                        // End of input is an empty buffer flagged END_OF_STREAM. inputDone stops
                        // any further input dequeues while the output drains.
                        codec.queueInputBuffer(inIndex, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        buffer.put(chunk, 0, len);
                        codec.queueInputBuffer(inIndex, 0, len, timeUs, 0);
                        bytesRead += len;
                    }
                }
            }

            int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (outIndex >= 0) {
                // Codec config data is already part of the output format given to addTrack, so it
                // is not written as a sample; empty buffers are skipped too.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    ByteBuffer buffer = codec.getOutputBuffers()[outIndex];
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    muxer.writeSampleData(track, buffer, info);
                }
                codec.releaseOutputBuffer(outIndex, false);
                // The loop ends only when the end-of-stream flag reaches the output side, after
                // the last encoded buffer has been written.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }

        input.close();
        codec.stop();
        // Stopping the muxer finishes the mp4. The codec and muxer are still held until release is
        // called.
        muxer.stop();
    }

    public void release() {
        codec.release();
        // No muxer exists when syncEncode failed before making one
        if (muxer != null) {
            muxer.release();
        }
    }
}
