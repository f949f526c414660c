package com.welreno.androidutils.capture;

import android.hardware.Camera;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Camera choices for MediaRecorderUtility: the default camera, the video size and the output file.
 */
public class CameraHelper {

    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * The first back-facing camera, or null if the device has none.
     */
    public static Camera getDefaultCameraInstance() {
        return Camera.open();
    }

    /**
     * The video size nearest to width x height that the preview supports too, since the preview
     * runs at the recording size.
     */
    public static Camera.Size getOptimalVideoSize(List<Camera.Size> videoSizes, List<Camera.Size> previewSizes, int width, int height) {
        Camera.Size optimalSize = null;
        int minDiff = Integer.MAX_VALUE;

        for (Camera.Size size : videoSizes) {
            int diff = Math.abs(size.width - width) + Math.abs(size.height - height);
            if (previewSizes.contains(size) && diff < minDiff) {
                optimalSize = size;
                minDiff = diff;
            }
        }
        return optimalSize;
    }

    /**
     * A new time-stamped file in the public Movies folder for MEDIA_TYPE_VIDEO; null for any other
     * type or when the folder cannot be made.
     */
    public static File getOutputMediaFile(int type) {
        if (type != MEDIA_TYPE_VIDEO) {
            return null;
        }

        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            return null;
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(mediaStorageDir, "VID_" + timeStamp + ".mp4");
    }
}
