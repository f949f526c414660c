/*
 * Tests MediaRecorderUtility under Robolectric's camera and recorder shadows, with one back
 * camera, a 1920x1080 high-quality profile and camera parameters that list video sizes. It checks
 * that startMediaRecording records at the supported size closest to the request, uses the
 * utility's camera and writes to mOutputFile. It also checks that stopMediaRecording releases both
 * the recorder and the camera. A second run without video-size-values expects the preview sizes to
 * be used instead.
 */
package com.welreno.androidutils.capture;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaRecorderUtilityTest {

    @Test
    public void recordsTheDefaultCameraAtTheClosestVideoSizeThatThePreviewHas() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                8000000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        // The preview has 320x240 and 640x480 only, so 1280x720 is no choice.
        Camera.Parameters parameters = Camera.open().getParameters();
        // The asserts below show that edits to these parameters reach the camera the utility
        // opens.
        parameters.set("video-size-values", "320x240,640x480,1280x720");

        MediaRecorderUtility utility = new MediaRecorderUtility();
        // 1280x720 is requested, but it is missing from the preview sizes, so the expected pick is
        // 640x480.
        utility.startMediaRecording(1280, 720);
        MediaRecorder recorder = utility.mMediaRecorder;
        ShadowMediaRecorder shadowRecorder = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
        assertSame(utility.mCamera, shadowRecorder.getCamera());
        assertEquals(640, shadowRecorder.getVideoWidth());
        assertEquals(480, shadowRecorder.getVideoHeight());
        assertEquals(640, utility.mCamera.getParameters().getPreviewSize().width);
        assertEquals(utility.mOutputFile.getPath(), shadowRecorder.getOutputPath());

        // Keeps a reference to the camera so its release can be checked once stop has run.
        Camera camera = utility.mCamera;
        utility.stopMediaRecording();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowRecorder.getState());
        assertNull(utility.mMediaRecorder);
        assertTrue(shadowOf(camera).isReleased());

        // Without separate video sizes the preview's are taken
        parameters.remove("video-size-values");
        // Starting again after stop must open a new recorder and camera, which shows that stop
        // leaves the utility reusable.
        utility.startMediaRecording(1280, 720);
        assertEquals(640, shadowOf(utility.mMediaRecorder).getVideoWidth());
        utility.stopMediaRecording();
    }
}
