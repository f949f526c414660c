/*
 * Records a capture as numbered sections, then joins them into one video file. Each start call
 * raises currentSection, names a fresh temp_NN.mp4 and temp_NN.wav pair under files/temp, and
 * starts a TextureMovieEncoder on the current EGL context. captureFromTexture feeds frames to that
 * encoder, and stop ends the section. This class never writes the WAV files; callers get their
 * path from getCurrentTempAudioFilename. finish or finishAsync converts every WAV to AAC .m4a,
 * muxes all sections in name order through MuxerWrapper, and deletes the temp files.
 * takeScreenshot stands apart: it reads a texture back on the GL thread and writes a PNG on a
 * worker thread.
 */
package com.welreno.androidutils.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.GLES30;
import android.util.Log;

import com.android.grafika.TextureMovieEncoder;
import com.android.grafika.gles.GlUtil;
import com.welreno.androidutils.files.FileUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Comparator;

public class GLCaptureUtility2 {
    static final String TAG = "GLCaptureUtility2";

    /**
     * Replaced on every start; stop waits on the current encoder, and captureFromTexture needs a
     * start first.
     */
    TextureMovieEncoder videoRecorder;

    /**
     * Set by finish or finishAsync and read by buildOutputVideo and notifyGallery.
     */
    String outputPath;

    /**
     * finish uses this file's parent as the directory holding every section, so start must have
     * run at least once before finish.
     */
    File currentTempAudioFile;
    File currentTempVideoFile;
    /**
     * Set by prepareTempFiles; cleanTempFiles and deleteLast read it, so both need an earlier
     * start.
     */
    File tempFilesDirectory;

    /**
     * Number of the last section started. The first start makes it 1, so file names begin at
     * temp_01.
     */
    int currentSection = 0;

    /**
     * Serializes only the setup in finishAsync; the worker thread it starts runs outside the lock.
     */
    Object finishMutex;

    public GLCaptureUtility2() {
        currentSection = 0;

        finishMutex = new Object();
    }

    /**
     * The corners set the encoder size: (0,0) to (1280,720) records 1280x720. The encoder is
     * handed eglGetCurrentContext(), so this must run on the thread where the GL context is
     * current.
     */
    public void start(int x,  int y, int x2, int y2, Activity activity) throws IOException {
        int w = x2-x;
        int h = y2-y;

        // Raised before the files are named, so each start gets new names and numbering starts at
        // 1.
        currentSection++;

        prepareTempFiles(activity);

        videoRecorder = new TextureMovieEncoder();
        videoRecorder.startRecording(new TextureMovieEncoder.EncoderConfig(currentTempVideoFile, w, h, 12740198, EGL14.eglGetCurrentContext()));
    }

    /**
     * Throws IllegalStateException until start has named the first section's files.
     */
    public String getCurrentTempAudioFilename(){
        if(currentTempAudioFile == null){
            throw new IllegalStateException();
        }
        return currentTempAudioFile.getPath();
    }

    /**
     * Section 3 gives temp_03.mp4 and temp_03.wav. The %02d padding keeps name order equal to
     * section order for up to 99 sections, which getTempFiles' name sort relies on.
     */
    private void prepareTempFiles(Activity activity) {
        String tempFilesPath = activity.getFilesDir().getAbsolutePath() + File.separator + "temp" + File.separator;
        tempFilesDirectory = new File(tempFilesPath);
        currentTempVideoFile = new File(tempFilesPath + String.format("temp_%02d.mp4", currentSection));
        currentTempAudioFile = new File(tempFilesPath + String.format("temp_%02d.wav", currentSection));

        currentTempVideoFile.getParentFile().mkdirs();
        currentTempAudioFile.getParentFile().mkdirs();

        // Removes leftover files with the same number, such as files from an earlier session, so
        // the section starts empty.
        currentTempVideoFile.delete();
        currentTempAudioFile.delete();
    }

    /**
     * Deletes only plain files directly in the temp directory; subdirectories stay.
     */
    private void cleanTempFiles() {
        File[] toDelete = tempFilesDirectory.listFiles();

        for (File file : toDelete) {
            if(file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * Must run on the GL thread, and textureID must be an RGBA texture at least w by h. The
     * caller's draw framebuffer binding is saved and restored, so its render target is unchanged
     * afterwards.
     */
    public void takeScreenshot(final Activity activity, int w, int h, int textureID, final String savePath){
        int[] currentFB = new int[1];
        GLES30.glGetIntegerv(GLES30.GL_DRAW_FRAMEBUFFER_BINDING, currentFB, 0);

        // make new framebuffer
        int[] frameBuffer = new int[1]; frameBuffer[0] = 0;
        GLES30.glGenFramebuffers(1, frameBuffer, 0);
        GlUtil.checkGlError("glGenFramebuffers " + frameBuffer[0]);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBuffer[0]);
        GlUtil.checkGlError("glBindFramebuffer");

        // Attaching the texture as the color attachment makes glReadPixels read from that texture.
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, textureID, 0);
        // One int holds each pixel's four RGBA bytes, so w*h ints cover the whole image.
        final int[] b = new int[w*h];
        IntBuffer pixelBuffer = IntBuffer.wrap(b);
        pixelBuffer.position(0);

        GLES30.glReadPixels(0, 0, w, h, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixelBuffer);
        GlUtil.checkGlError("glReadPixels");

        // return to display
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, currentFB[0]);
        GlUtil.checkGlError("glBindFramebuffer");

        // delete framebuffer
        GLES30.glDeleteFramebuffers(1, frameBuffer, 0);

        // The readback stays on the GL thread; the pixel conversion and file write run on a new
        // thread so GL work is not blocked. b is not used again on this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // swap red and blue channels and flip vertically
                int[] bt = new int[w * h];
                // glReadPixels returns rows bottom-up, and the code treats each int as 0xAABBGGRR,
                // while Bitmap wants 0xAARRGGBB. So red and blue swap and row i moves to row
                // h-1-i. For example 0xFF0000FF becomes 0xFFFF0000.
                for (int i = 0; i < h; i++) {
                    for (int j = 0; j < w; j++) {
                        int pix = b[i * w + j];
                        int pb = (pix >> 16) & 0xff;
                        int pr = (pix << 16) & 0x00ff0000;
                        int pix1 = (pix & 0xff00ff00) | pr | pb;
                        bt[(h - i - 1) * w + j] = pix1;
                    }
                }

                Bitmap bitmap = Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

                byte[] bitmapBytes = outputStream.toByteArray();
                ByteArrayInputStream inputStream = new ByteArrayInputStream(bitmapBytes);

                try {
                    File saveFile = new File(savePath);

                    FileOutputStream fileOutputStream = new FileOutputStream(saveFile);

                    // The PNG bytes are copied to the file in 1 MiB chunks.
                    int size = 1024 * 1024;
                    byte[] buf = new byte[size];
                    try {
                        while (true) {
                            int len = inputStream.read(buf);
                            // read returns -1 at end of stream; a zero-length read also ends the
                            // loop.
                            if (len <= 0) {
                                break;
                            }
                            fileOutputStream.write(buf, 0, len);
                        }

                        inputStream.close();
                    } finally {
                        fileOutputStream.close();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                FileUtilities.notifyGalleryAboutFile(activity, savePath);
            }
        }).start();
    }

    /**
     * Sets the texture the encoder reads, then signals a new frame through frameAvailable2.
     */
    public void captureFromTexture(int textureID) {
        videoRecorder.setTextureId(textureID);

        videoRecorder.frameAvailable2();
    }

    /**
     * Blocks until the encoder has stopped; before the first start it does nothing.
     */
    public void stop(){
        if(videoRecorder != null){
            videoRecorder.stopRecordingSync();
        }
    }

    /**
     * Builds on the caller's thread. An IOException is logged, not thrown, while other exceptions
     * reach the caller. currentSection returns to 0, so the next start writes temp_01 again.
     */
    public void finish(String outputPath, int sampleRate, int numChannels, long backDelay) {
        this.outputPath = outputPath;
        File outputDirectory = new File(this.outputPath);
        // For an output of /x/y/out.mp4 this creates /x/y.
        outputDirectory.getParentFile().mkdirs();
        currentSection = 0;

        try {
            buildOutputVideo(currentTempAudioFile.getParent(), sampleRate, numChannels, backDelay);
        } catch (IOException e) {
            Log.e(TAG, "Output video IO exception occurred");
            e.printStackTrace();
        }
    }

    /**
     * Works like finish but builds on a new thread. succeededCallback runs after a build with no
     * exception, failedCallback after any Exception, and both run on that worker thread.
     */
    public void finishAsync(String outputPath, int sampleRate, int numChannels, long backDelay, final Runnable succeededCallback, final Runnable failedCallback) {
        synchronized (finishMutex) {
            this.outputPath = outputPath;
            File outputDirectory = new File(this.outputPath);
            outputDirectory.getParentFile().mkdirs();
            currentSection = 0;

            // Copies the arguments into final locals so the anonymous Thread can capture them.
            final int constAudioSampleRate = sampleRate;
            final int constAudioChannels = numChannels;
            final Runnable constSucceededCB = succeededCallback;
            final long constTimeLimit = backDelay;
            final Runnable constFailedCB = failedCallback;

            new Thread() {
                @Override
                public void run() {

                    try {
                        buildOutputVideo(currentTempAudioFile.getParent(), constAudioSampleRate, constAudioChannels, constTimeLimit);
                        constSucceededCB.run();
                    } catch (IOException e) {
                        Log.e(TAG, "Output video IO exception occurred");
                        e.printStackTrace();
                        constFailedCB.run();
                    } catch (Exception e) {
                        Log.e(TAG, "Output video generic exception occurred");
                        e.printStackTrace();
                        constFailedCB.run();
                    }

                }
            }.start();
        }
    }

    /**
     * Throws for a bad rootPath and, once logged, for mux errors. Temp files are removed in every
     * case.
     */
    private void buildOutputVideo(String rootPath, int sampleRate, int numChannels, long backDelay) throws IOException {
        File rootPathFile = new File(rootPath);
        if (!rootPathFile.isDirectory()) {
            throw new IOException("Input 'rootPath' is required to be a directory, and '" + rootPath + "' is not a directory");
        }

        if (!rootPathFile.exists()) {
            throw new FileNotFoundException("Input 'rootPath' does not exist.");
        }

        // Both lists are sorted by name, so section N's video and audio sit at index N-1 whenever
        // every section has both files.
        File[] sortedVideoList = getTempFiles(rootPath, "mp4");
        File[] sortedAudioList = getTempFiles(rootPath, "wav");

        // convert each wav section to AAC
        String desiredFileExtension = "m4a";
        // Each temp_NN.wav becomes temp_NN.m4a beside it, so temp_02.wav becomes temp_02.m4a. The
        // encoder is released even when encoding throws.
        for (int i = 0; i < sortedAudioList.length; i++) {
            File currentAudioFile = sortedAudioList[i];
            // lastIndexOf finds the extension's dot even when the directory path itself contains
            // dots.
            int indexOfLastDot = currentAudioFile.getPath().lastIndexOf('.');
            File desiredFile = new File(currentAudioFile.getPath().substring(0, indexOfLastDot) + "." + desiredFileExtension);

            Log.d(TAG, "Converting from " + currentAudioFile.getPath() + " to " + desiredFile.getPath());

            OfflineAudioEncoder audioEncoder = new OfflineAudioEncoder("audio/mp4a-latm", sampleRate, numChannels);
            try {
                audioEncoder.syncEncode(sortedAudioList[i], desiredFile);
            } finally {
                audioEncoder.release();
            }
        }

        // Listed after the conversion so the new .m4a files are included; the WAVs stay until
        // cleanup.
        File[] audioList = getTempFiles(rootPath, desiredFileExtension);

        try {
            Log.d(TAG, "Output Path: " + outputPath);

            File f = new File(outputPath);
            f.createNewFile();
            // backDelay goes to the muxer unchanged as its last argument.
            MuxerWrapper.mux(sortedVideoList, audioList, f, 0, backDelay);

        } catch (IOException ioe) {
            Log.e(TAG, "Mixer Error 1 " + ioe.getMessage(), ioe);
            throw ioe;
        }catch(Exception e){
            Log.e(TAG, "Mixer Error 2 " + e.getMessage(), e);
            throw new IOException(e);
        }finally {
            // Cleanup runs after success and after failure alike, so a failed mux also deletes
            // every recorded section.
            cleanTempFiles();
        }

        Log.d(TAG, "Writing file is DONE!");
    }

    /**
     * Matches by name ending, so "mp4" accepts any name ending in those letters. The name sort
     * gives section order because the numbers are zero-padded.
     */
    private File[] getTempFiles(String rootPath, final String extension) {
        File rootPathFile = new File(rootPath);
        FilenameFilter fileNameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(extension);
            }
        };
        File[] unsortedFileList = rootPathFile.listFiles(fileNameFilter);
        Arrays.sort(unsortedFileList, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        return unsortedFileList;
    }

    /**
     * Does nothing until finish or finishAsync has set outputPath.
     */
    public void notifyGallery(Activity activity) {
        if (outputPath != null) {
            FileUtilities.notifyGalleryAboutFile(activity, outputPath);
        }
    }

    /**
     * Drops every recorded section, so the next start writes temp_01.
     */
    public void clear() {

        cleanTempFiles();
        currentSection = 0;
    }

    /**
     * Deletes the newest section and steps back. After sections 1 to 3 it deletes temp_03 and
     * points at temp_02, and the next start reuses number 3.
     */
    public void deleteLast(){
        currentSection--;
        currentTempVideoFile.delete();
        currentTempAudioFile.delete();

        // Clamps at zero, so further calls point at temp_00, a number start never writes.
        if(currentSection < 0){
            currentSection = 0;
        }
        // The take before is now the last one, for a further deleteLast
        currentTempVideoFile = new File(tempFilesDirectory, String.format("temp_%02d.mp4", currentSection));
        currentTempAudioFile = new File(tempFilesDirectory, String.format("temp_%02d.wav", currentSection));
    }


}
