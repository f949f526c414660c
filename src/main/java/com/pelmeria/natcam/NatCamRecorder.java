/*
 * Records video from a NatCamDevice's camera with MediaRecorder. startRecording sets the recording
 * hint, unlocks the camera and hands it to a new recorder. stopRecording stops the recorder and
 * reports the saved file to NatCam. Release undoes the setup by relocking the camera and clearing
 * the hint, and it runs both after a failed start and after a stop.
 */
package com.pelmeria.natcam;

import android.hardware.Camera;
import android.media.MediaRecorder;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public final class NatCamRecorder {

    /// Fields
    private final NatCamDevice device;
    private MediaRecorder recorder;
    private String path;
    private boolean recording;

    public NatCamRecorder (NatCamDevice device) {
        this.device = device;
    }

    /// Recording
    // Record the camera's preview size and framerate, with the microphone, to an mp4 in the app's
    // external files folder
    public void startRecording () {
        // The millisecond timestamp gives each recording its own file name in the same folder.
        path = new File(UnityPlayer.currentActivity.getExternalFilesDir(null), "NatCam_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        Camera camera = device.getCamera();
        device.SetRecordingHint(true);
        // MediaRecorder uses the camera only while this process has it unlocked
        camera.unlock();
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        // MediaRecorder needs its sources before the output format, and the format before the
        // encoders, size, framerate and output file, so these calls must stay in this order.
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(device.getWidth(), device.getHeight());
        recorder.setVideoFrameRate(device.getFramerate());
        recorder.setOutputFile(path);
        try {
            recorder.prepare();
            recorder.start();
            recording = true;
            NatCamExtensions.LogVerbose("Started recording to " + path);
        } catch (Exception ex) {
            NatCamExtensions.LogError("Failed to start recording with exception: " + ex);
            // Release relocks the camera and clears the hint, so a failed start leaves the camera
            // with this process; recording stays false, so a later stopRecording returns at once.
            Release();
        }
    }

    public boolean isRecording () {
        return recording;
    }
    // Stop, give the camera back and report the saved file
    public void stopRecording () {
        if (!recording)
            return;
        // The flag is cleared first, so a second call returns early instead of stopping a released
        // recorder.
        recording = false;
        recorder.stop();
        Release();
        NatCamExtensions.LogVerbose("Saved recording to " + path);
        NatCam.ReportSave(path);
    }

    /// Helpers
    private void Release () {
        recorder.reset();
        recorder.release();
        recorder = null;
        device.getCamera().lock();
        device.SetRecordingHint(false);
    }
}
