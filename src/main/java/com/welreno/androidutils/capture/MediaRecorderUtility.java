/*
 * Records camera video and microphone audio straight to a file with MediaRecorder, without showing
 * any preview. startMediaRecording opens the default camera and gives it an offscreen
 * SurfaceTexture as its preview target. It takes a size from CameraHelper.getOptimalVideoSize,
 * hands the unlocked camera to a MediaRecorder set up from a high-quality CamcorderProfile, and
 * starts recording. stopMediaRecording stops the recorder and releases both the recorder and the
 * camera, even when stop throws. The camera, texture, recorder and output file are kept in fields
 * between the two calls, so the calls must alternate and only one recording can run at a time.
 */
package com.welreno.androidutils.capture;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MediaRecorderUtility {

    static final String TAG = "Recorder";

    Camera mCamera;
    SurfaceTexture mSurfaceTexture;
    MediaRecorder mMediaRecorder;
    File mOutputFile;

    /**
     * Returns false on any setup failure. The camera stays open then, and the caller must release
     * it.
     */
    @TargetApi(11)
    private boolean prepareVideoRecorder(int previewViewWidth, int previewViewHeight) {

        mCamera = CameraHelper.getDefaultCameraInstance();

        // Gives the camera a preview target that is never drawn on screen.
        mSurfaceTexture = new SurfaceTexture(1109);

        // get camera parameters
        Camera.Parameters parameters = mCamera.getParameters();

        List<Camera.Size> mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();

        Log.d(TAG, "Supported preview sizes: ");
        for (int i = 0; i < mSupportedPreviewSizes.size(); i++) {
            Camera.Size str = mSupportedPreviewSizes.get(i);
            Log.d(TAG, "(" + Integer.toString(str.width) + ", " + Integer.toString(str.height) + ")");
        }

        Log.d(TAG, "Supported video sizes: ");
        List<Camera.Size> mSupportedVideoSizes = parameters.getSupportedVideoSizes();
        // Null when the camera has no separate video sizes: it records at its preview sizes
        if (mSupportedVideoSizes == null) {
            mSupportedVideoSizes = mSupportedPreviewSizes;
        }
        for (int i = 0; i < mSupportedVideoSizes.size(); i++) {
            Camera.Size str = mSupportedVideoSizes.get(i);
            Log.d(TAG, "(" + Integer.toString(str.width) + ", " + Integer.toString(str.height) + ")");
        }

        Camera.Size optimalSize = CameraHelper.getOptimalVideoSize(mSupportedVideoSizes,
                mSupportedPreviewSizes, previewViewWidth, previewViewHeight);

        // QUALITY_HIGH supplies the encoders, bit rate and frame rate; only the frame size is
        // replaced with the chosen size.
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        profile.videoFrameWidth = optimalSize.width;
        profile.videoFrameHeight = optimalSize.height;

        Log.d(TAG, "Preview size: " + Integer.toString(profile.videoFrameWidth) + ", " + Integer.toString(profile.videoFrameHeight));

        // likely the preview size
        parameters.setPreviewSize(profile.videoFrameWidth, profile.videoFrameHeight);
        // The preview is set to the video size, so the frames the camera sends match what the
        // recorder expects.
        mCamera.setParameters(parameters);


        try {
            mCamera.setPreviewTexture(mSurfaceTexture);
        } catch (IOException ioe) {

            Log.e(TAG, "Surface texture is unavailable or unsuitable" + ioe.getMessage());
            return false;
        }

        mMediaRecorder = new MediaRecorder();

        // The camera must be unlocked before setCamera so that MediaRecorder can take control of
        // it.
        mCamera.unlock();

        // Step 1: Unlock and set camera to MediaRecorder
        mMediaRecorder.setCamera(mCamera);

        // Step 2: Set sources
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // The sources are set before setProfile, because setProfile configures the audio and video
        // settings for them.
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 3: Set a CamcorderProfile
        mMediaRecorder.setProfile(profile);

        // Step 4: Set output file
        mOutputFile = CameraHelper.getOutputMediaFile(CameraHelper.MEDIA_TYPE_VIDEO);
        // A null file from CameraHelper stops setup and releases the recorder.
        if (mOutputFile != null) {
            mMediaRecorder.setOutputFile(mOutputFile.getPath());
        } else {
            releaseMediaRecorder();
            return false;
        }

        Log.d(TAG, "before configure video recorder");

        // Any prepare failure releases the recorder, which also locks the camera again.
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        }

        Log.d(TAG, "prepare video recorder succeeded");

        return true;
    }

    /**
     * Locks the camera again only when a recorder existed, which returns the camera to this
     * process. Because the field is nulled, a second call does nothing.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;

            // lock: Re-acquire the camera
            mCamera.lock();
        }
    }

    /**
     * The camera and its texture, which releaseMediaRecorder keeps, are released for the next start.
     */
    private void releaseCamera() {
        // Each field is nulled after release, so repeated calls skip what is already freed.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    /**
     * Does nothing but release the camera if preparation fails.
     */
    public void startMediaRecording(int previewViewWidth, int previewViewHeight) {

        Log.d(TAG, "before prepare video recorder");

        if (prepareVideoRecorder(previewViewWidth, previewViewHeight)) {

            // camera is available and unlocked, MediaRecorder is prepared,
            // now you can start recording

            Log.d(TAG, "before recorder start");

            mMediaRecorder.start();

            Log.d(TAG, "after recorder start");
        } else {
            releaseCamera();
        }
    }

    /**
     * Needs a successful start, since mMediaRecorder is null otherwise. MediaRecorder.stop throws
     * RuntimeException when nothing was recorded; the finally block still releases everything
     * before the exception reaches the caller.
     */
    public void stopMediaRecording() {
        Log.d(TAG, "before recorder stop");
        try {
            mMediaRecorder.stop();
        } finally {
            Log.d(TAG, "before recorder release");
            releaseMediaRecorder();
            releaseCamera();
        }
    }


}
