package com.pelmeria.natcam;

import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public final class NatCamExtensions {

    /// Fields
    private static boolean verbose;
    // Vision's barcode formats that NatCam asks for (2551), in the order of NatCam's format flags:
    // Code 128, Code 39, Code 93, Data Matrix, EAN 13, EAN 8, ITF, QR code, PDF 417
    private static final int[] BarcodeFormats = { 1, 2, 4, 16, 32, 64, 128, 256, 2048 };

    /// Logging
    // Log under Unity's tag, so messages show beside Unity's own
    public static void Log (String message) {
        Log.d("Unity", message);
    }

    public static void LogError (String message) {
        Log.e("Unity", "NatCam Error: " + message);
    }
    // Logged only in verbose mode
    public static void LogVerbose (String message) {
        if (verbose) Log.v("Unity", "NatCam: " + message);
    }

    public static void Verbose (boolean state) {
        verbose = state;
    }

    /// Orientation
    // orientation[0] is the clockwise turn in degrees that shows the active camera's image upright on
    // the screen: the sensor's mounting angle less the screen's rotation (plus it, for a front camera,
    // whose image is mirrored)
    public static void GetOrientation (int[] orientation) {
        int screen = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(NatCamDevice.getActiveCameraIndex(), info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            orientation[0] = (info.orientation + screen) % 360;
        else orientation[0] = (info.orientation - screen + 360) % 360;
    }
    // The detector frame's rotation: quarter turns clockwise
    public static int MetadataOrientation () {
        int[] orientation = new int[2];
        GetOrientation(orientation);
        return orientation[0] / 90;
    }

    /// Conversions
    // Vision's barcode format to NatCam's format flag (0 for a format NatCam does not ask for)
    public static int BarcodeFormat (int format) {
        for (int i = 0; i < BarcodeFormats.length; i++)
            if (BarcodeFormats[i] == format) return 1 << i;
        return 0;
    }
    // NatCam's focus modes: 0 focuses continuously, 1 focuses only when asked to (SetFocus)
    public static String FocusMode (int mode) {
        return mode == 1 ? Camera.Parameters.FOCUS_MODE_AUTO : Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
    }
    // NatCam's flash modes: 0 auto, 1 on, 2 off
    public static String FlashMode (int mode) {
        return mode == 1 ? Camera.Parameters.FLASH_MODE_ON : (mode == 2 ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_AUTO);
    }

    /// Camera properties
    public static Camera.Size HighestPhotoResolution (Camera.Parameters parameters) {
        Camera.Size highest = null;
        for (Camera.Size size : parameters.getSupportedPictureSizes())
            if (highest == null || size.width * size.height > highest.width * highest.height)
                highest = size;
        return highest;
    }

    public static Camera.Size ClosestResolution (Camera.Parameters parameters, int width, int height) {
        return ClosestSize(parameters.getSupportedPreviewSizes(), width, height);
    }

    public static Camera.Size ClosestPhotoResolution (Camera.Parameters parameters, int width, int height) {
        return ClosestSize(parameters.getSupportedPictureSizes(), width, height);
    }
    // The supported fps range whose maximum is closest to the framerate (ranges are in thousandths)
    public static int[] ClosestFramerate (Camera.Parameters parameters, float framerate) {
        int[] closest = null;
        for (int[] range : parameters.getSupportedPreviewFpsRange())
            if (closest == null || Math.abs(range[1] - framerate * 1000) < Math.abs(closest[1] - framerate * 1000))
                closest = range;
        return closest;
    }
    // A 200 wide square of the camera's -1000 to 1000 space (y down) around a normalized point (y up),
    // kept inside that space
    public static Rect FocusArea (float x, float y) {
        int centerX = Math.max(-900, Math.min(900, Math.round(x * 2000f - 1000f)));
        int centerY = Math.max(-900, Math.min(900, Math.round(1000f - y * 2000f)));
        return new Rect(centerX - 100, centerY - 100, centerX + 100, centerY + 100);
    }

    /// Helpers
    // The size closest to width x height, by the sum of the two differences
    private static Camera.Size ClosestSize (List<Camera.Size> sizes, int width, int height) {
        Camera.Size closest = null;
        for (Camera.Size size : sizes)
            if (closest == null || Math.abs(size.width - width) + Math.abs(size.height - height) < Math.abs(closest.width - width) + Math.abs(closest.height - height))
                closest = size;
        return closest;
    }
}
