/*
 * Wraps each Android camera in a NatCamDevice that keeps its chosen preview size, photo size,
 * frame rate range, focus mode and flash mode, and pushes them into the live camera whenever it is
 * open. A static block opens every camera once at class load to read its defaults, then closes it,
 * so callers later pick a device with getCamera and call Open before Play, Pause or the setters.
 * Open and Close set and clear the shared active camera. When Play enables metadata detection,
 * preview frames land in one reused byte buffer, which is wrapped in a vision Frame and handed to
 * NatCam.ScanMetadata.
 */
package com.pelmeria.natcam;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class for an Android camera device
 */
public class NatCamDevice {

    // Class instances
    private static NatCamDevice[] devices;
    private static int[] activeOrientation;
    /**
     * Set by Open and cleared by Close; because the static block closes each camera it opens, this
     * is null once class loading ends.
     */
    private static NatCamDevice activeCamera;
    // Instance
    private Camera camera;
    private int index;
    /**
     * detectMetadata is the flag given to Play; SetResolution reads it to decide whether to
     * rebuild the preview buffer.
     */
    private boolean isRunning, detectMetadata;
    private Camera.Size resolution, photoResolution;
    /**
     * framerate holds a supported preview fps range as [min, max], scaled by 1000 as the Android
     * camera API expects; rearFacing holds one element, 0 for a back camera and 1 otherwise.
     */
    private int[] framerate, rearFacing;
    private String flashMode, focusMode;
    private Camera.Parameters properties;
    private byte[] previewBuffer;
    private Frame previewFrame;

    static {
        // One device per camera index, so getCamera(i) is valid for 0 up to the camera count minus
        // one.
        devices = new NatCamDevice[Camera.getNumberOfCameras()];
        // A throwaway texture lets each camera be opened and given a preview target just long
        // enough to read its parameters.
        SurfaceTexture tex = new SurfaceTexture(0);
        for (int i = 0; i < devices.length; i++) {
            NatCamDevice device = new NatCamDevice();
            device.index = i;
            device.Open(tex);
            // The parameters are cached here and later used by the setters to look up supported
            // sizes and flash modes, even while the camera is closed.
            device.properties = device.camera.getParameters();
            device.focusMode = android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            device.flashMode = android.hardware.Camera.Parameters.FLASH_MODE_AUTO;
            device.resolution = device.properties.getPreviewSize();
            device.photoResolution = NatCamExtensions.HighestPhotoResolution(device.properties);
            // Starts at the supported range closest to 30 fps.
            device.framerate = NatCamExtensions.ClosestFramerate(device.properties, 30);
            device.GetFacing();
            // Closing also resets activeCamera, which Open had just set.
            device.Close();
            devices[i] = device;
        }
        tex.release();
        NatCamExtensions.Log("NatCam: Inspected Device: Found " + devices.length + " Cameras");
    }

    /*
    ** Instantiation methods
    */

    private NatCamDevice() {}

    public static NatCamDevice getCamera(int index) {
        return devices[index];
    }


    public static NatCamDevice getActiveCamera() {
        return activeCamera;
    }


    public static int getActiveCameraIndex() {
        // Returns -1 when no camera is open.
        return activeCamera == null ? -1 : activeCamera.getIndex();
    }

    public NatCamDevice Open(SurfaceTexture texture) {
        // The camera is opened by this device's index; the fields chosen earlier are applied only
        // later, by Play or the setters.
        camera = Camera.open(index);
        try {
            camera.setPreviewTexture(texture);
        } catch (IOException exc) {
            // A failed preview texture is logged but not thrown, and the device still becomes the
            // active camera.
            NatCamExtensions.Log("NatCam Error: Failed to set an important attribute for camera " + index + ". Might encounter errors");
        }
        activeCamera = this;
        return this;
    }

    public void Close() {
        isRunning = false;
        // Dropping the buffer and frame here makes the next Play or resize allocate fresh ones.
        camera.release();
        camera = null;
        activeCamera = null;
        previewBuffer = null;
        previewFrame = null;
    }

    /*
    ** Ops methods
    */

    public void Play(boolean... parameters) {
        if (!IsActive()) return;
        // With no argument, detection is off and no buffer is allocated.
        detectMetadata = parameters.length > 0 ? parameters[0] : false;
        // The size gives 12 bits per pixel plus 4 KB: at 1280x720 that is 1280*720*12/8 =
        // 1,382,400 bytes, plus 4096, for 1,386,496.
        previewBuffer = detectMetadata ? new byte[(getWidth() * getHeight() * 12 / 8) + 4096] : null; // Allocate prop padding of 4 KB
        previewFrame = null;
        Camera.Parameters parms = GetParams();
        parms.setPreviewSize(resolution.width, resolution.height);
        parms.setPictureSize(photoResolution.width, photoResolution.height);
        // The stored fps range goes into every parameter write, since SetParams sets it again
        // anyway.
        parms.setPreviewFpsRange(framerate[0], framerate[1]);
        if (parms.getSupportedFocusModes().contains(focusMode)) parms.setFocusMode(focusMode);
        SetParams(parms);
        // The buffered callback is registered before the preview starts, and the buffer is queued
        // after, so each preview frame is written into previewBuffer.
        if (detectMetadata) camera.setPreviewCallbackWithBuffer(PreviewDataCallback);
        camera.startPreview();
        if (detectMetadata) camera.addCallbackBuffer(previewBuffer);
        isRunning = true;
        NatCamExtensions.LogVerbose("Camera " + index + " started session");
    }


    public void Pause() {
        if (!IsActive()) return;
        if (isRunning) {
            // Only a running preview is stopped; the camera stays open, so Play can start it
            // again.
            camera.stopPreview();
            isRunning = false;
        }
    }


    public void CapturePhoto(android.hardware.Camera.PictureCallback callback) {
        try {
            if (flashMode != null) {
                Camera.Parameters parms = GetParams();
                // The stored photo size and flash mode are applied right before the shot, so a
                // flash chosen while the camera was closed still takes effect.
                parms.setPictureSize(photoResolution.width, photoResolution.height);
                // A flash mode that the camera lacks would fail the whole write
                if (properties.getSupportedFlashModes() != null && properties.getSupportedFlashModes().contains(flashMode))
                    parms.setFlashMode(flashMode);
                SetParams(parms);
            }
            NatCamExtensions.LogVerbose("Capturing photo");
            camera.takePicture(null, null, callback);
        } catch (Exception ex) {
            // Any exception from the parameter write or the capture is caught here rather than
            // thrown to the caller.
            NatCamExtensions.Log("NatCam: Failed to capture photo with exception: " + ex);
            // The callback hears of the failure too, with no data
            callback.onPictureTaken(null, camera);
        }
    }


    public void SetRecordingHint(boolean enabled) {
        Camera.Parameters parms = GetParams();
        parms.setRecordingHint(enabled);
        SetParams(parms);
    }


    public void SetResolution(int width, int height) {
        // The request is snapped to the closest supported preview size from the cached parameters.
        resolution = NatCamExtensions.ClosestResolution(properties, width, height);
        NatCamExtensions.LogVerbose("Changed camera " + index + " resolution to " + resolution.width + "x" + resolution.height);
        // While stopped, the new size is only stored and Play applies it later; while running, the
        // preview is stopped, resized and restarted.
        if (IsActive(false) && isRunning) {
            camera.stopPreview();
            Camera.Parameters parms = GetParams();
            parms.setPreviewSize(resolution.width, resolution.height);
            SetParams(parms);
            // The buffer must be reallocated because its size depends on the resolution, and
            // clearing the frame forces ResolveMetadataFrame to wrap the new buffer.
            previewBuffer = detectMetadata ? new byte[(getWidth() * getHeight() * 12 / 8) + 4096] : null; // Allocate prop padding of 4 KB
            previewFrame = null;
            camera.startPreview();
            if (detectMetadata) camera.addCallbackBuffer(previewBuffer);
        }
    }


    public void SetFramerate(float framerate) {
        // The stored range is the supported one closest to the request; the log prints its upper
        // end, still scaled by 1000.
        this.framerate = NatCamExtensions.ClosestFramerate(properties, framerate);
        NatCamExtensions.LogVerbose("Changed camera " + index + " framerate to " + this.framerate[1]);
        if (IsActive(false)) {
            Camera.Parameters parameters = GetParams();
            // Writing the unchanged parameters is enough, because SetParams always applies the
            // stored fps range.
            SetParams(parameters);
        }
    }


    public void SetPhotoResolution(int width, int height) {
        // Applied at once when the camera is open; otherwise Play or CapturePhoto applies it
        // later.
        photoResolution = NatCamExtensions.ClosestPhotoResolution(properties, width, height);
        NatCamExtensions.LogVerbose("Changed camera " + index + " photo resolution to " + photoResolution.width + "x" + photoResolution.height);
        if (IsActive(false)) {
            Camera.Parameters parms = GetParams();
            parms.setPictureSize(photoResolution.width, photoResolution.height);
            SetParams(parms);
        }
    }

    /*
    ** Camera configuration methods
    */

    public void SetFocus(final float x, final float y) {
        if (!IsActive()) return;
        final Camera.Parameters parms = GetParams();
        // Touch focus needs both metering areas and focus areas.
        final boolean touchSupported = parms.getMaxNumMeteringAreas() > 0 && parms.getMaxNumFocusAreas() > 0;
        if (touchSupported) {
            camera.cancelAutoFocus();
            // Enable auto focus
            if (parms.getFocusMode() != Camera.Parameters.FOCUS_MODE_AUTO && parms.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
                parms.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            // Set focus area
            List<Camera.Area> focusArea = new ArrayList<>();
            // The area comes from NatCamExtensions.FocusArea(x, y) with a weight of 800 on the
            // Camera.Area scale of 1 to 1000.
            focusArea.add(new Camera.Area(NatCamExtensions.FocusArea(x, y), 800));
            parms.setFocusAreas(focusArea);
            SetParams(parms);
            // This restarts the preview and marks it running even if it was paused;
            // AutoFocusCallback later restores the stored focus mode and clears the area.
            camera.startPreview();
            isRunning = true;
            camera.autoFocus(AutoFocusCallback);
            NatCamExtensions.LogVerbose("Attempting to focus camera " + index + " at (" + Math.round(x * 100f) / 100f + ", " + Math.round(y * 100f) / 100f + ")");
        } else {
            // Without touch support a plain autofocus pass still runs, and the error is logged.
            camera.autoFocus(AutoFocusCallback);
            NatCamExtensions.Log("NatCam Error: Camera " + index + " does not support focus");
        }
    }


    public float SetExposure(int exposureCompensation) {
        if (!IsActive()) return 0f;
        Camera.Parameters parms = GetParams();
        int minEV = parms.getMinExposureCompensation();
        int maxEV = parms.getMaxExposureCompensation();
        // The request is clamped to the device range: with a range of -12 to 12, a request of 20
        // becomes 12 and that value is returned.
        int clampedCompensation = exposureCompensation > maxEV ? maxEV : (exposureCompensation < minEV ? minEV : exposureCompensation);
        NatCamExtensions.LogVerbose("Exposing camera " + index + " to " + clampedCompensation + "EV clamped from " + exposureCompensation + "EV requested");
        parms.setExposureCompensation(clampedCompensation);
        SetParams(parms);
        return clampedCompensation;
    }


    public boolean SetFocusMode(int focusMode) {
        if (!IsActive()) return false;
        Camera.Parameters parms = GetParams();
        // The mode is stored even when unsupported, so Play and AutoFocusCallback keep trying it
        // later.
        this.focusMode = NatCamExtensions.FocusMode(focusMode);
        camera.cancelAutoFocus();
        boolean success = false;
        if (parms.getSupportedFocusModes().contains(this.focusMode)) {
            parms.setFocusMode(this.focusMode);
            success = true;
            NatCamExtensions.LogVerbose("Set camera " + index + " focus mode to " + focusMode);
        } else NatCamExtensions.Log("NatCam Error: Failed to set camera " + index + " focus mode to " + focusMode);
        // Focus areas left by SetFocus are cleared so the new mode works across the whole frame.
        if (parms.getMaxNumFocusAreas() > 0)
            parms.setFocusAreas(null);
        SetParams(parms);
        return success;
    }


    public boolean SetExposureMode(int exposureMode) {
        if (!IsActive()) return false;
        boolean success = false;
        Camera.Parameters parms = GetParams();
        if (parms.isAutoExposureLockSupported()) {
            // A value of 1 locks auto exposure; any other value unlocks it.
            parms.setAutoExposureLock(exposureMode == 1);
            success = true;
        } else NatCamExtensions.Log("NatCam Error: Camera " + index + " does not support exposure lock");
        SetParams(parms);
        return success;
    }


    public boolean SetFlash(int flashMode) {
        boolean success = false;
        // Check if flash is supported, set flash mode
        if (properties.getSupportedFlashModes() != null) {
            String outputFlashMode = NatCamExtensions.FlashMode(flashMode);
            if (properties.getSupportedFlashModes().contains(outputFlashMode)) {
                this.flashMode = outputFlashMode;
                success = true;
                NatCamExtensions.LogVerbose("Set camera " + index + " flash mode to " + flashMode);
            } else NatCamExtensions.Log("NatCam Error: Camera " + index + " does not support flash mode " + outputFlashMode);
        }
        // Set flash if active
        if (IsActive(false)) {
            Camera.Parameters parms = GetParams();
            // This writes the stored mode, which keeps the last supported value when the request
            // was rejected.
            if (properties.getSupportedFlashModes() != null && properties.getSupportedFlashModes().contains(this.flashMode)) // Hint: flash mode is a String
                parms.setFlashMode(this.flashMode);
            SetParams(parms);
        }
        // Return
        return success;
    }


    public boolean SetTorch(int enable) {
        if (!IsActive()) return false;
        boolean success = false;
        Camera.Parameters parms = GetParams();
        // 1 turns the torch on; any other value writes flash off.
        String torchMode = enable == 1 ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = parms.getSupportedFlashModes();
        if (modes == null) {
            NatCamExtensions.Log("NatCam Error: Camera does not support torch");
            return false;
        }
        if (modes.contains(torchMode)) {
            parms.setFlashMode(torchMode);
            success = true;
            NatCamExtensions.LogVerbose(enable == 1 ? "Enabled torch" : "Disabled torch");
        } else NatCamExtensions.Log("NatCam Error: Camera does not support torch");
        SetParams(parms);
        // The preview is restarted and marked running, as the torch is shown only with an active
        // preview.
        camera.startPreview();
        isRunning = true;
        return success;
    }


    public boolean SetZoom(float zoomLevel) {
        if (!IsActive()) return false;
        boolean success = false;
        Camera.Parameters parms = GetParams();
        if (parms.isSmoothZoomSupported()) {
            // zoomLevel is a fraction of the maximum zoom: with a maximum of 60, a level of 0.5
            // gives index 30; this local shadows the index field.
            int index = Math.round(parms.getMaxZoom() * zoomLevel);
            // Smooth zoom is driven by the camera itself and needs no parameter write.
            camera.startSmoothZoom(index);
            success = true;
        } else if (parms.isZoomSupported()) {
            // Without smooth zoom, the camera is set to that index at once
            parms.setZoom(Math.round(parms.getMaxZoom() * zoomLevel));
            SetParams(parms);
            success = true;
        }
        // False when the camera supports neither kind of zoom.
        return success;
    }

    // --------- //
    // Callbacks //
    // --------- //

    android.hardware.Camera.PreviewCallback PreviewDataCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Frames arriving after Close are ignored without logging.
            if (!IsActive(false)) return;
            // Give our buffer back to camera
            camera.addCallbackBuffer(previewBuffer);
            // Detect metadata
            ResolveMetadataFrame();
            NatCamExtensions.LogVerbose("Preview data callback");
        }
    };


    android.hardware.Camera.AutoFocusCallback AutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // A focus result that arrives after Close is dropped.
            if (!IsActive(false)) return;
            NatCamExtensions.LogVerbose("Camera " + index + " " + (success ? "focus was successful" : "focus was unsuccessful"));

            camera.cancelAutoFocus();
            Camera.Parameters parms = GetParams();
            // After a touch focus the stored focus mode comes back, and focus areas are cleared so
            // the touched point no longer applies.
            if (parms.getSupportedFocusModes().contains(focusMode)) parms.setFocusMode(focusMode);
            if (parms.getMaxNumFocusAreas() > 0) parms.setFocusAreas(null);
            SetParams(parms);
            camera.startPreview();
        }
    };

	/*
	** Properties
	*/

    public int getIndex() { return index; }

    public byte[] getPreviewBuffer() { return previewBuffer; }

    public Frame getPreviewFrame() { return previewFrame; }

    public int getWidth() { return resolution.width; }

    public int getHeight() { return resolution.height; }

    /**
     * The upper end of the fps range divided by 1000, so a stored 30000 gives 30.
     */
    public int getFramerate() { return (int)(framerate[1] / 1000f); }

    public int getPhotoWidth() { return photoResolution.width; }

    public int getPhotoHeight() { return photoResolution.height; }

    public int getFormat() { return properties.getPreviewFormat(); }

    public Camera.Parameters getProperties() { return properties; }

    public Camera getCamera() { return camera; }

    /**
     * rearFacing is filled by GetFacing in the static block.
     */
    public boolean isRearFacing() { return rearFacing[0] == 0; }

    public boolean isPlaying() { return isRunning; }

    /*
    ** Misc methods
    */

    private void ResolveMetadataFrame() {
        if (previewFrame != null) {
            // The cached Frame is reused until the preview size or the orientation from
            // NatCamExtensions.MetadataOrientation changes, and then it is rebuilt.
            if (previewFrame.getMetadata().getWidth()    != resolution.width ||
                previewFrame.getMetadata().getHeight()   != resolution.height ||
                previewFrame.getMetadata().getRotation() != NatCamExtensions.MetadataOrientation())
                previewFrame = null;
        }
        // Create new
        if (previewFrame == null) {
            // Wrapping shares the buffer instead of copying it, so one Frame follows every frame
            // written into previewBuffer.
            previewFrame = new Frame.Builder()
            .setImageData(ByteBuffer.wrap(previewBuffer), getWidth(), getHeight(), properties.getPreviewFormat())
            .setRotation(NatCamExtensions.MetadataOrientation())
            .build();
            NatCamExtensions.LogVerbose("Created detector frame for camera " + index + " at " + getWidth() + "x" + getHeight());
        }
        // Called once per preview frame from PreviewDataCallback.
        NatCam.ScanMetadata(this);
    }


    public static int[] GetOrientationState() { return activeOrientation; }


    private void GetFacing() {
        // Runs once; a second call leaves the array unchanged.
        if (rearFacing == null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(index, info);
            rearFacing = new int[] { info.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 0 : 1};
        }
    }


    private boolean IsActive(boolean... silent) {
        if (camera == null) {
            // Passing any argument, even false, keeps the call silent; with none it logs an error.
            if (silent.length == 0) NatCamExtensions.LogError("Camera " + index + " is not active. Ignoring call");
            return false;
        }
        else return true;
    }


    private Camera.Parameters GetParams() {
        // Fresh parameters are read from the open camera each time, so the cached properties field
        // does not reflect later writes.
        return camera.getParameters();
    }


    private void SetParams(Camera.Parameters parameters) {
        // Every write goes through here and puts the stored fps range back, so no setter can lose
        // it.
        parameters.setPreviewFpsRange(framerate[0], framerate[1]);
        camera.setParameters(parameters);
    }
}
