package com.android.grafika;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLContext;
import android.opengl.GLES20;

import com.android.grafika.gles.GlUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for grafika's texture movie encoder (outside code that no registry serves). Each frame
 * of the texture is read with glReadPixels on the caller's GL thread and handed to an encoder
 * thread, which feeds it to an H.264 MediaCodec and writes the output to the config's file through
 * a MediaMuxer. As the pixels are read on the caller's thread, the shared EGL context is not used.
 */
public class TextureMovieEncoder {

    static final long TIMEOUT_US = 10000;

    public static class EncoderConfig {
        final File outputFile;
        final int width;
        final int height;
        final int bitRate;

        public EncoderConfig(File outputFile, int width, int height, int bitRate, EGLContext sharedEglContext) {
            this.outputFile = outputFile;
            this.width = width;
            this.height = height;
            this.bitRate = bitRate;
        }
    }

    /** A frame's pixels, or none to stop. */
    static class Frame {
        final ByteBuffer pixels;
        final long timeUs;

        Frame(ByteBuffer pixels, long timeUs) {
            this.pixels = pixels;
            this.timeUs = timeUs;
        }
    }

    EncoderConfig config;
    int textureId;
    long firstFrameNs = -1;
    BlockingQueue<Frame> frames = new LinkedBlockingQueue<Frame>();
    Thread encoderThread;

    MediaCodec codec;
    MediaMuxer muxer;
    int track = -1;
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public void startRecording(EncoderConfig config) throws IOException {
        this.config = config;

        // The pixels come as R, G, B, A bytes, which Android names ABGR8888.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", config.width, config.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_Format32bitABGR8888);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

        codec = MediaCodec.createEncoderByType("video/avc");
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        muxer = new MediaMuxer(config.outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        encoderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                encodeFrames();
            }
        }, "TextureMovieEncoder");
        encoderThread.start();
    }

    public void setTextureId(int id) {
        textureId = id;
    }

    /**
     * Reads the texture now, on the caller's GL thread, and queues it for the encoder thread.
     */
    public void frameAvailable2() {
        long nowNs = System.nanoTime();
        if (firstFrameNs < 0) {
            firstFrameNs = nowNs;
        }

        int[] previousFramebuffer = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previousFramebuffer, 0);
        int[] framebuffer = new int[1];
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);

        ByteBuffer pixels = ByteBuffer.allocateDirect(config.width * config.height * 4);
        GLES20.glReadPixels(0, 0, config.width, config.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GlUtil.checkGlError("glReadPixels");

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFramebuffer[0]);
        GLES20.glDeleteFramebuffers(1, framebuffer, 0);

        frames.add(new Frame(pixels, (nowNs - firstFrameNs) / 1000));
    }

    /**
     * Returns once the encoder thread has written the last frame and closed the file.
     */
    public void stopRecordingSync() {
        frames.add(new Frame(null, 0));
        try {
            encoderThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void encodeFrames() {
        long lastTimeUs = 0;
        while (true) {
            Frame frame;
            try {
                frame = frames.take();
            } catch (InterruptedException e) {
                return;
            }

            int inIndex = codec.dequeueInputBuffer(-1);
            ByteBuffer input = codec.getInputBuffers()[inIndex];
            input.clear();
            if (frame.pixels == null) {
                codec.queueInputBuffer(inIndex, 0, 0, lastTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
                break;
            }

            // GL rows run bottom to top; the video's run top to bottom.
            int rowSize = config.width * 4;
            for (int row = config.height - 1; row >= 0; row--) {
                frame.pixels.limit((row + 1) * rowSize).position(row * rowSize);
                input.put(frame.pixels);
            }
            codec.queueInputBuffer(inIndex, 0, input.position(), frame.timeUs, 0);
            lastTimeUs = frame.timeUs;
            drain(false);
        }

        codec.stop();
        codec.release();
        muxer.stop();
        muxer.release();
    }

    /**
     * Writes what the codec has ready; at the end of the stream, waits for all of it.
     */
    private void drain(boolean endOfStream) {
        while (true) {
            int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER && !endOfStream) {
                return;
            } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (outIndex >= 0) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    ByteBuffer output = codec.getOutputBuffers()[outIndex];
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    muxer.writeSampleData(track, output, info);
                }
                codec.releaseOutputBuffer(outIndex, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }
}
