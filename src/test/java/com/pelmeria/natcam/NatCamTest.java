/*
 * Robolectric tests that drive NatCam the way Unity does: they call its static methods, private
 * ones through reflection, on a shadowed device with two cameras. Work that NatCam posts runs only
 * when idle() drains the render, camera and processing loopers, so each test idles after it starts
 * or switches a preview. ShadowNatCam.reports collects NatCam's calls back to Unity as strings,
 * which the tests match for order and values. setUp registers the cameras and sets
 * UnityPlayer.currentActivity. tearDown terminates operations, so no camera or thread carries over
 * into the next test.
 */
package com.pelmeria.natcam;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NatCamTest.ShadowFaceDetector.class)
public class NatCamTest {

    // The platform face detector's native half: it finds one face, eyes at the image's centre, an
    // eighth of its width apart, turned 10 degrees about y and 5 about z
    @Implements(FaceDetector.class)
    public static class ShadowFaceDetector {
        /**
         * fft_detect sets these and fft_get_face reads them, so the face is placed relative to the
         * size of the last bitmap.
         */
        private int width, height;

        @Implementation
        protected int fft_detect(Bitmap bitmap) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            // The detector's face count: one face in every frame.
            return 1;
        }

        @Implementation
        protected void fft_get_face(FaceDetector.Face face, int index) {
            ReflectionHelpers.setField(face, "mMidPointX", width / 2f);
            ReflectionHelpers.setField(face, "mMidPointY", height / 2f);
            // An eighth of the width, for example 80 for a 640 wide bitmap.
            ReflectionHelpers.setField(face, "mEyesDist", width / 8f);
            ReflectionHelpers.setField(face, "mPoseEulerY", 10f);
            ReflectionHelpers.setField(face, "mPoseEulerZ", 5f);
        }
    }

    @Before
    public void setUp() {
        // The device: a back camera with flash, torch, smooth zoom and continuous focus; a front one
        // with stepwise zoom, but neither flash nor torch. Both are mounted at 90 degrees.
        Camera.Parameters back = addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Only the back camera lists torch, so IsTorchSupported is expected to be true for camera
        // 0 and false for camera 1.
        shadowOf(back).setSupportedFlashModes("auto", "on", "off", "torch");
        shadowOf(back).setSupportedFocusModes("auto", "continuous-picture");
        back.set("zoom-supported", "true");
        back.set("smooth-zoom-supported", "true");
        back.set("max-zoom", 60);
        back.set("horizontal-view-angle", "62.5");
        back.set("vertical-view-angle", "48.5");
        back.set("auto-exposure-lock-supported", "true");
        Camera.Parameters front = addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // With both keys removed, camera 1 has no flash modes at all, so its getFlashMode returns
        // null.
        front.remove("flash-mode-values");
        front.remove("flash-mode");
        front.set("zoom-supported", "true");
        // A max zoom of 4 with no smooth zoom: SetZoom(1, 0.5) is expected to land on step 2,
        // which is 0.5 × 4.
        front.set("max-zoom", 4);
        // NatCam's code reaches the activity through this static, for example for the display
        // rotation and the external files folder.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The reports list is static, so it is cleared for each test to keep indexes such as
        // subList(1, 3) local to that test.
        ShadowNatCam.reports.clear();
    }

    @After
    public void tearDown() throws Exception {
        // idle() dereferences the camera handler, so teardown runs only when a handler exists.
        if (NatCam.mCameraHandler != null) {
            NatCam.TerminateOperations();
            // Draining the loopers lets the camera be released before the next test registers its
            // cameras.
            idle();
        }
    }

    @Test
    public void previewLifeCycle() throws Exception {
        // After an earlier life cycle too, the preview waits for the texture from Unity's render thread
        startPreview(false, false);
        NatCam.TerminateOperations();
        idle();
        ShadowNatCam.reports.clear();
        Looper renderThread = ShadowNatCam.renderThread.getLooper();
        // Pausing the render looper holds back its queued work, so the camera looper cannot start
        // the preview by itself.
        shadowOf(renderThread).pause();
        // The readable flag is true this time, which is why the fast read reports appear in the
        // expected list.
        call("InspectDevice", true, false);
        NatCam.PlayPreview(0);
        shadowOf(NatCam.mCameraHandler.getLooper()).idle();
        // There is still no active camera, because the camera opens only after the render thread
        // has run.
        assertNull(NatCamDevice.getActiveCamera());
        shadowOf(renderThread).unPause();
        idle();
        assertEquals(0, NatCamDevice.getActiveCameraIndex());
        assertTrue(shadowOf(camera()).isPreviewing());
        NatCam.PausePreview();
        assertFalse(shadowOf(camera()).isPreviewing());
        NatCam.PlayPreview(0);
        idle();
        // A frame reaches the texture; the readable preview is read back for Unity
        ((SurfaceTexture.OnFrameAvailableListener) ReflectionHelpers.getStaticField(NatCam.class, "PreviewCallback")).onFrameAvailable(null);
        idle();
        // Pausing the app closes the camera; resuming makes a new texture, which replays the preview
        Camera paused = camera();
        call("OnApplicationPause", true, true, 0);
        assertNull(NatCamDevice.getActiveCamera());
        assertTrue(shadowOf(paused).isReleased());
        call("OnApplicationPause", false, true, 0);
        idle();
        assertTrue(shadowOf(camera()).isPreviewing());
        Camera terminated = camera();
        NatCam.TerminateOperations();
        idle();
        assertNull(NatCamDevice.getActiveCamera());
        assertTrue(shadowOf(terminated).isReleased());
        // The expected calls in order: the render callback requests as NatCam issued them, then
        // the fast read context made and resolved once for the single frame at 640x480 in GL_RGBA
        // (6408), then the buffers turned off and the context destroyed on terminate.
        assertEquals(Arrays.asList("RequestRenderCallback 1", "RequestRenderCallback 2", "GenerateFastReadContext 640 480 6408",
                "ResolveFastReadContext 640 480 6408", "UpdateBuffers true", "RequestRenderCallback 4", "RequestRenderCallback 3",
                "UpdateBuffers false", "DestroyFastReadContext"), ShadowNatCam.reports);
    }

    @Test
    public void cameraFactsAndSettings() throws Exception {
        startPreview(false, false);
        assertEquals(0, call("GetActiveCameraID"));
        assertArrayEquals(new int[] {640, 480}, (int[]) call("GetActiveResolution", 0));
        assertArrayEquals(new int[] {800, 600}, (int[]) call("GetActivePhotoResolution", 0));
        assertEquals(Arrays.asList(true, false), Arrays.asList(call("IsRearFacing", 0), call("IsRearFacing", 1)));
        assertEquals(Arrays.asList(true, false), Arrays.asList(call("IsFlashSupported", 0), call("IsFlashSupported", 1)));
        assertEquals(Arrays.asList(true, false), Arrays.asList(call("IsTorchSupported", 0), call("IsTorchSupported", 1)));
        assertEquals(Arrays.asList(true, true), Arrays.asList(call("IsZoomSupported", 0), call("IsZoomSupported", 1)));
        // The fields of view come from the view-angle strings set in setUp. -6 and 6 are the
        // exposure bias bounds this device is expected to report.
        assertEquals(Arrays.asList(62.5f, 48.5f, -6, 6), Arrays.asList(call("HorizontalFOV", 0), call("VerticalFOV", 0),
                call("MinExposureBias", 0), call("MaxExposureBias", 0)));
        // Sizes and framerates go to the closest supported ones
        NatCam.SetResolution(0, 300, 200);
        // 14 fps is 14000 in the camera's thousandths. The 15000,15000 range is expected to be the
        // supported range whose maximum is nearest to it.
        NatCam.SetFramerate(0, 14);
        // By the sum of the two differences, 700x500 is 80 away from 640x480 and 200 away from
        // 800x600, so 640x480 is chosen; in the same way, 300x200 gives 320x240.
        NatCam.SetPhotoResolution(0, 700, 500);
        Camera.Parameters parameters = camera().getParameters();
        assertEquals("320x240 640x480", parameters.get("preview-size") + " " + parameters.get("picture-size"));
        assertArrayEquals(new int[] {640, 480}, (int[]) call("GetActivePhotoResolution", 0));
        assertEquals("15000,15000", parameters.get("preview-fps-range"));
        // Touch focus at the top middle, kept inside the camera's space
        NatCam.SetFocus(0, 0.5f, 1f);
        // FocusArea maps (0.5, 1) to the centre (0, -1000), which is clamped to (0, -900), so the
        // square spans -100..100 by -1000..-800. The last number is the area's weight.
        assertEquals("(-100,-1000,100,-800,800)", camera().getParameters().get("focus-areas"));
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        // Exposure requests outside the range are clamped to its ends, -6 and 6.
        assertEquals(6f, NatCam.SetExposure(0, 20), 0f);
        assertEquals(-6f, NatCam.SetExposure(0, -20), 0f);
        assertTrue(NatCam.SetFocusMode(0, 0));
        assertEquals("continuous-picture", camera().getParameters().getFocusMode());
        assertTrue(NatCam.SetExposureMode(0, 1));
        assertTrue(camera().getParameters().getAutoExposureLock());
        assertTrue(NatCam.SetFlash(0, 2));
        assertEquals("off", camera().getParameters().getFlashMode());
        assertTrue(NatCam.SetTorch(0, 1));
        assertEquals("torch", camera().getParameters().getFlashMode());
        assertTrue(NatCam.SetZoom(0, 0.5f));
        // The front camera has no flash, and is not switched to while the back one plays
        assertFalse(NatCam.SetFlash(1, 1));
        assertFalse(NatCam.SetTorch(1, 1));
        assertEquals(0, NatCamDevice.getActiveCameraIndex());
        NatCam.SetResolution(0, 640, 480);
        // The front camera zooms in steps
        NatCam.PlayPreview(1);
        idle();
        assertTrue(NatCam.SetZoom(1, 0.5f));
        assertEquals(2, camera().getParameters().getZoom());
    }

    @Test
    public void stillPhoto() throws Exception {
        startPreview(false, false);
        NatCam.CaptureStill();
        // The preview is expected to be running again after the capture.
        assertTrue(ShadowNatCam.reports.contains("ReportPhoto 100x100"));
        assertTrue(shadowOf(camera()).isPreviewing());
        // The front camera, with no flash, takes its photo without one
        NatCam.PlayPreview(1);
        idle();
        NatCam.CaptureStill();
        // A null flash mode shows that the capture set no flash on a camera that has no flash
        // modes.
        assertNull(camera().getParameters().getFlashMode());
    }

    @Test
    public void videoRecording() throws Exception {
        startPreview(false, false);
        assertTrue(NatCam.StartRecording());
        // The hint is set while the recorder holds the camera and cleared again in Release after
        // the stop.
        assertEquals("true", camera().getParameters().get("recording-hint"));
        NatCam.StopRecording();
        String saved = ShadowNatCam.reports.get(ShadowNatCam.reports.size() - 1);
        // The save is the last report. Its path is NatCam_ plus a millisecond time, in the
        // external files folder.
        assertTrue(saved, saved.matches("ReportSave " + UnityPlayer.currentActivity.getExternalFilesDir(null) + "/NatCam_\\d+\\.mp4"));
        assertEquals("false", camera().getParameters().get("recording-hint"));
    }

    @Test
    public void barcodeAndFaceReports() throws Exception {
        // With the second InspectDevice flag set, preview frames produce barcode and face reports.
        startPreview(false, true);
        // The camera sees a QR code in its luminance plane
        NatCamDevice device = NatCamDevice.getActiveCamera();
        // The buffer for a new resolution is queued too, so frames keep coming
        NatCam.SetResolution(0, 640, 480);
        byte[] frame = device.getPreviewBuffer();
        assertTrue(shadowOf(camera()).getAddedCallbackBuffers().contains(frame));
        // The luminance is white everywhere. The QR modules are drawn black in the top-left
        // 200x200 of the Y plane, whose rows are getWidth() bytes apart.
        Arrays.fill(frame, (byte) 255);
        BitMatrix code = new QRCodeWriter().encode("natcam", BarcodeFormat.QR_CODE, 200, 200);
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                if (code.get(x, y)) frame[y * device.getWidth() + x] = 0;
        shadowOf(camera()).invokePreviewCallback(frame);
        // The barcode and face reports are expected at indexes 1 and 2. QR is Vision's format 256,
        // at index 7 of NatCamExtensions' table, so 1 << 7 gives NatCam's 128.
        idle();
        // QR code is NatCam's format 128; the face is placed in the upright (portrait) image
        assertEquals(Arrays.asList("ReportBarcode 128 natcam", "ReportFace 0 0.5 0.5 0.25 0.1875 5.0 10.0"), ShadowNatCam.reports.subList(1, 3));
    }

    @Test
    public void permissionsAndVerboseMode() {
        // Until the camera permission is granted, HasPermissions is false.
        assertFalse(NatCam.HasPermissions());
        shadowOf(UnityPlayer.currentActivity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(NatCam.HasPermissions());
        // Verbose mode is off at this point, so LogVerbose writes nothing and "quiet" is absent
        // from the log.
        NatCamExtensions.LogVerbose("quiet");
        NatCam.SetVerboseMode(true);
        NatCamExtensions.LogVerbose("loud");
        NatCam.SetVerboseMode(false);
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            log.append(item.msg).append(';');
        // The expected log holds the two SetVerbose entries around the single verbose message.
        assertEquals("SetVerbose true;NatCam: loud;SetVerbose false;", log.toString());
    }

    private static Camera.Parameters addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Both cameras are mounted at 90 degrees. At screen rotation 0, GetOrientation gives (90 -
        // 0 + 360) % 360 = 90 for the back camera and (90 + 0) % 360 = 90 for the front one.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
        // Robolectric keeps a camera's parameters: what is set on them here, it reports when opened
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        // The camera is released at once, so NatCam can open it itself later.
        camera.release();
        return parameters;
    }

    private static Camera camera() {
        // Throws NullPointerException when no camera is active, so callers start a preview first.
        return NatCamDevice.getActiveCamera().getCamera();
    }

    private static void startPreview(boolean readable, boolean detectMetadata) throws Exception {
        // Both flags pass straight to InspectDevice. Then camera 0 plays and the loopers drain.
        call("InspectDevice", readable, detectMetadata);
        NatCam.PlayPreview(0);
        idle();
    }

    // Unity's render thread, then NatCam's camera and processing threads
    private static void idle() {
        // The render thread runs first, so the texture exists before the camera thread's queued
        // work opens the camera. Each looper gets one pass, so work posted back to an earlier
        // looper waits for the next idle().
        shadowOf(ShadowNatCam.renderThread.getLooper()).idle();
        shadowOf(NatCam.mCameraHandler.getLooper()).idle();
        shadowOf(NatCam.mrProcessor.getLooper()).idle();
    }

    // Unity calls NatCam's methods, private ones too, through JNI
    private static Object call(String name, Object... arguments) throws Exception {
        // The first declared method with that name is used, so overloads are not told apart.
        // Arguments are autoboxed and must match that method's parameters.
        for (Method method : NatCam.class.getDeclaredMethods())
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, arguments);
            }
        throw new NoSuchMethodException(name);
    }
}
