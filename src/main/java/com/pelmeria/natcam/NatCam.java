/*
 * Static bridge between a Unity plugin and the device cameras: it passes property queries and
 * changes to NatCamDevice objects, opens and plays cameras on a dedicated camera thread, and runs
 * barcode and face detection on a separate processing thread. Preview frames land in a
 * SurfaceTexture built on a GL texture handle delivered through OnCreatedSurfaceTexture;
 * PlayPreview queues its camera index until that handle exists. Results and events reach native
 * code through the Report methods and RequestRenderCallback. InspectDevice has to run before
 * PlayPreview, because it creates the handlers that PlayPreview posts to. TerminateOperations and
 * OnApplicationPause close the camera, release the texture and zero the handle, so the next
 * preview waits for a fresh texture.
 */
package com.pelmeria.natcam;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.v4.content.PermissionChecker;
import android.util.SparseArray;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.unity3d.player.UnityPlayer;

public final class NatCam {

    /// Fields
    // Camera
    private static int queuedIndex = -1;
    // Preview surface
    private static SurfaceTexture PreviewTexture;
    public  static boolean readablePreview;
    /**
     * GL texture name backing the preview; 0 means no texture exists yet, which makes PlayPreview
     * queue instead of opening. Set by OnCreatedSurfaceTexture and reset to 0 by
     * TerminateOperations and OnApplicationPause.
     */
    private static int PreviewHandle;
    // Threads
    private static HandlerThread mCameraThread;
    /**
     * Null until InitializeThreads runs; PlayPreview posts to it without a check.
     */
    static Handler mCameraHandler;
    private static HandlerThread mrProcessingThread;
    /**
     * ScanMetadata's runnables and the detector release posted by TerminateOperations share this
     * looper, so they run one at a time in posting order.
     */
    static Handler mrProcessor;
    /**
     * Gates ScanMetadata and is passed to Play; cleared by TerminateOperations.
     */
    private static boolean metaDetection;
    // Recording
    private static NatCamRecorder recorder;
    // Metadata detection
    static FaceDetector faceDetector;
    /**
     * Both detectors are built lazily inside a scan runnable and released and nulled by a runnable
     * on the same processing thread.
     */
    static BarcodeDetector barcodeDetector;

    /// Initialize
    // Initialize NatCam threads and the preview surface
    private static void InspectDevice (final boolean readable, final boolean detectMetadata) {
        // Initialize threads
        InitializeThreads();
        // Notify NatCam is ready to inspect devices
        RequestRenderCallback(1);
        // Initialize preview surface
        readablePreview = readable;
        metaDetection = detectMetadata;
        // Only creates a texture when none exists. On a first call PreviewHandle may still be 0;
        // OnCreatedSurfaceTexture later releases this texture and builds one on the real handle
        // with the frame listener attached, which this one lacks.
        if (PreviewTexture == null)
            PreviewTexture = new SurfaceTexture(PreviewHandle);
        // Check if metadata library is available
        if (detectMetadata)
            MetadataAvailability();
    }

    // Initialize NatCam threads
    private static void InitializeThreads () {
        // The null checks make this idempotent, so repeated InspectDevice calls reuse the running
        // threads.
        if (mCameraThread == null) {
            // Android thread priorities run lower for more favorable scheduling. The camera thread
            // (foreground, -2) is therefore favored over the processing thread (9).
            mCameraThread = new HandlerThread("NatCamCameraThread", Process.THREAD_PRIORITY_FOREGROUND);
            mCameraThread.start();
            // The Handler binds to the thread's looper, so start() must come first; getLooper
            // returns null for a thread that hasn't started.
            mCameraHandler = new Handler(mCameraThread.getLooper());
            NatCamExtensions.Log("NatCam: Initialized Threads");
        }
        if (mrProcessingThread == null) {
            mrProcessingThread = new HandlerThread("NatCamBarcodeThread", 9);
            mrProcessingThread.start();
            mrProcessor = new Handler(mrProcessingThread.getLooper());
        }
    }

    /// Device Methods
    // Get the active (open) camera
    private static int GetActiveCameraID () {
        return NatCamDevice.getActiveCameraIndex();
    }
    // Device resolutions
    private static int[] GetActiveResolution (int cameraID) {
        // Returns a two-element array, index 0 the preview width and index 1 the height.
        return new int[]
        {
            NatCamDevice.getCamera(cameraID).getWidth(),
            NatCamDevice.getCamera(cameraID).getHeight()
        };
    }

    private static int[] GetActivePhotoResolution (int cameraID) {
        return new int[]
        {
            NatCamDevice.getCamera(cameraID).getPhotoWidth(),
            NatCamDevice.getCamera(cameraID).getPhotoHeight()
        };
    }
    // Device capabilities
    // Device facing
    private static boolean IsRearFacing (int cameraID) {
        return NatCamDevice.getCamera(cameraID).isRearFacing();
    }
    // Device flash
    private static boolean IsFlashSupported (int cameraID) {
        Camera.Parameters properties = NatCamDevice.getCamera(cameraID).getProperties();
        // getSupportedFlashModes returns null on a camera without flash control, so the null test
        // must come before contains.
        return properties.getSupportedFlashModes() != null && properties.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_ON);
    }
    // Device torch
    private static boolean IsTorchSupported (int cameraID) {
        Camera.Parameters properties = NatCamDevice.getCamera(cameraID).getProperties();
        // Same test as IsFlashSupported but for FLASH_MODE_TORCH, so a camera may report flash
        // without torch or the reverse.
        return properties.getSupportedFlashModes() != null && properties.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH);
    }
    // Device zoom
    private static boolean IsZoomSupported (int cameraID) {
        return NatCamDevice.getCamera(cameraID).getProperties().isZoomSupported();
    }
    // Horizontal FOV
    private static float HorizontalFOV (int cameraID) {
        // Camera.Parameters reports view angles in degrees.
        return NatCamDevice.getCamera(cameraID).getProperties().getHorizontalViewAngle();
    }
    // Vertical FOV
    private static float VerticalFOV (int cameraID) {
        return NatCamDevice.getCamera(cameraID).getProperties().getVerticalViewAngle();
    }
    // Device exposure bias
    private static int MinExposureBias (int cameraID) {
        // Exposure compensation is given as index steps, not EV; min and max both 0 mean
        // compensation isn't supported.
        return NatCamDevice.getCamera(cameraID).getProperties().getMinExposureCompensation();
    }

    private static int MaxExposureBias (int cameraID) {
        return NatCamDevice.getCamera(cameraID).getProperties().getMaxExposureCompensation();
    }

    /// Updating Device Properties
    public static void SetResolution (int cameraID, int width, int height) {
        NatCamDevice.getCamera(cameraID).SetResolution(width, height);
    }

    public static void SetFramerate (int cameraID, float framerate) {
        NatCamDevice.getCamera(cameraID).SetFramerate(framerate);
    }

    public static void SetPhotoResolution (int cameraID, int width, int height) {
        NatCamDevice.getCamera(cameraID).SetPhotoResolution(width, height);
    }

    public static void SetFocus (int cameraID, float normalizedX, float normalizedY) {
        NatCamDevice.getCamera(cameraID).SetFocus(normalizedX, normalizedY);
    }

    public static float SetExposure (int cameraID, int bias) {
        return NatCamDevice.getCamera(cameraID).SetExposure(bias);
    }

    /**
     * Unlike SetResolution or SetFlash, the mode setters go through ActivateCamera first, which
     * may close the active camera and open cameraID. They return false without changing anything
     * when another camera is playing.
     */
    public static boolean SetFocusMode (int cameraID, int mode) {
        if (!ActivateCamera(cameraID))
            return false;
        return NatCamDevice.getCamera(cameraID).SetFocusMode(mode);
    }

    public static boolean SetExposureMode (int cameraID, int mode) {
        if (!ActivateCamera(cameraID))
            return false;
        return NatCamDevice.getCamera(cameraID).SetExposureMode(mode);
    }

    public static boolean SetFlash (int cameraID, int flash) {
        return NatCamDevice.getCamera(cameraID).SetFlash(flash);
    }

    public static boolean SetTorch (int cameraID, int torch) {
        if (!ActivateCamera(cameraID))
            return false;
        return NatCamDevice.getCamera(cameraID).SetTorch(torch);
    }

    public static boolean SetZoom (int cameraID, float zoom) {
        return NatCamDevice.getCamera(cameraID).SetZoom(zoom);
    }

    /// Preview Control
    // Start the preview
    public static void PlayPreview (final int cam) {
        // With no GL texture yet, the index is stored and OnCreatedSurfaceTexture replays this
        // call once a handle arrives. Only one index is kept, so a later call overwrites an
        // earlier one.
        if (PreviewHandle == 0) {
            queuedIndex = cam;
            return;
        }
        else queuedIndex = -1;
        // Close, open and play run on the camera thread, so this method returns before the camera
        // is playing; PreviewTexture is read when the runnable runs, not when it is posted.
        mCameraHandler.post(new Runnable() {
            public void run() {
                // The active camera is closed even when it is the same as cam, so a replayed
                // request reopens it.
                if (NatCamDevice.getActiveCamera() != null)
                    NatCamDevice.getActiveCamera().Close();        // Release active camera
                NatCamDevice.getCamera(cam).Open(PreviewTexture);  // Open target camera
                NatCamDevice.getActiveCamera().Play(metaDetection);          // Start playing camera
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike PlayPreview.
     */
    public static void PausePreview () {
        NatCamDevice.getActiveCamera().Pause();
    }
    // Stop operations
    public static void TerminateOperations () {
        // Teardown and event 3 happen only while a camera is active; otherwise the call does
        // nothing.
        if (NatCamDevice.getActiveCamera() != null) {
            NatCamDevice.getActiveCamera().Close();
            // Clearing the flag stops ScanMetadata from queuing new scans.
            metaDetection = false;
            PreviewTexture.release();
            // Nulling lets the next InspectDevice build a fresh texture.
            PreviewTexture = null;
            // The pipeline teardown frees the GL texture, so a later PlayPreview waits for a new one.
            PreviewHandle = 0;
            // Drops pending camera work such as a queued open, and on the next line any queued
            // scans, so the release runnable posted below is the only thing left on the processing
            // thread.
            mCameraHandler.removeCallbacksAndMessages(null);
            mrProcessor.removeCallbacksAndMessages(null);
            // The detectors are released on the processing thread, once a scan running there ends
            mrProcessor.post(new Runnable() {
                public void run() {
                    if (barcodeDetector != null)
                        barcodeDetector.release();
                    if (faceDetector != null)
                        faceDetector.release();
                    barcodeDetector = null;
                    faceDetector = null;
                }
            });
            // Event 3 is raised right away, while the detector release may still be waiting on the
            // processing thread.
            RequestRenderCallback(3);
        }
    }

    /// Still Capture
    // Camera still photo callback
    private static Camera.PictureCallback PhotoCallback = new Camera.PictureCallback() {

        // Called asynchronously after CaptureStill. The bitmap is recycled as soon as ReportPhoto
        // returns, so its pixels are valid only during that call.
        @Override
        public void onPictureTaken (byte[] data, Camera camera) {
            if (data != null) {
                NatCamExtensions.Log("NatCam: Captured photo");
                Bitmap frame = BitmapFactory.decodeByteArray(data, 0, data.length);
                ReportPhoto(frame);
                frame.recycle();
            }
            else NatCamExtensions.LogError("Failed to capture photo");
            // The Android camera stops its preview after taking a picture, so the preview is
            // restarted whether or not the capture succeeded.
            NatCamDevice.getActiveCamera().getCamera().startPreview();
        }
    };
    // Initialize capture sequence for regular photo
    public static void CaptureStill () {
        NatCamDevice.getActiveCamera().CapturePhoto(PhotoCallback);
    }

    /// Video Recording
    public static boolean StartRecording () {
        // A new recorder is built for each recording and bound to whichever camera is active now;
        // success is reported by querying isRecording after the start.
        recorder = new NatCamRecorder(NatCamDevice.getActiveCamera());
        recorder.startRecording();
        return recorder.isRecording();
    }

    public static void StopRecording () {
        // Does nothing if recording never started; the recorder reference stays in place after
        // stopping.
        if (recorder != null)
            recorder.stopRecording();
    }

    /// Native Bindings
    // Create the fast read context
    public static final native boolean GenerateFastReadContext (int width, int height, int pixelFormat);
    // Resolve the fast read context
    public static final native boolean ResolveFastReadContext (int width, int height, int pixelFormat);
    // Destroy the fast read context
    public static final native void DestroyFastReadContext ();
    // Enable buffer updates
    public static final native void UpdateBuffers (boolean update);
    // Notify Unity of a scanned barcode
    public static final native void ReportBarcode (int format, String value);
    // Notify Unity of a detected face
    public static final native void ReportFace (int id, float xpos, float ypos, float width, float height, float roll, float yaw);
    // Notify Unity of a captured still image
    public static final native void ReportPhoto (Bitmap photo);
    // Notify Unity of a saved video
    public static final native void ReportSave (String filePath);
    // Notify Unity of various events
    // 1 : InspectDevice
    // 2 : Preview callback
    // 3 : TerminateOperations
    // 4 : Application resumed while preview was playing
    public static final native void RequestRenderCallback (int index);
    // Enable or disable verbose mode
    public static final native void SetVerbose (boolean verbose);

    /// Surface Texture
    private static SurfaceTexture.OnFrameAvailableListener PreviewCallback = new SurfaceTexture.OnFrameAvailableListener() {
        // Runs once for each new camera frame. It doesn't touch the texture, it only raises event
        // 2; the frame is latched separately in UpdateSurfaceTexture.
        @Override
        public void onFrameAvailable (SurfaceTexture st) {
            NatCamExtensions.LogVerbose("Preview callback");
            RequestRenderCallback(2);
        }
    };
    // Notify NatCam that the GL surface texture has been generated
    static void OnCreatedSurfaceTexture (int textureHandle) {
        // The handle is stored first so that the replayed PlayPreview below passes its non-zero
        // check instead of queuing again.
        PreviewHandle = textureHandle;
        // Releases any earlier texture, for example the one InspectDevice built before a handle
        // existed.
        if (PreviewTexture != null) PreviewTexture.release();
        PreviewTexture = new SurfaceTexture(textureHandle);
        PreviewTexture.setOnFrameAvailableListener(PreviewCallback);
        if (queuedIndex > -1) PlayPreview(queuedIndex);
    }
    // Update the GL surface texture
    static void UpdateSurfaceTexture () {
        // updateTexImage latches the newest frame into the GL texture and must be called on the
        // thread whose GL context owns it; the null check covers the time after
        // TerminateOperations.
        if (PreviewTexture != null) PreviewTexture.updateTexImage();
    }

    /// Metadata Detection
    // Scan the camera's current preview frame for barcodes and faces
    public static void ScanMetadata (final NatCamDevice camera) {
        // Each call posts one runnable, so if detection is slower than the frame rate, scans queue
        // up on the processing thread.
        if (metaDetection && mrProcessor != null) {
            mrProcessor.post(new Runnable() {
                public void run() {
                    // The frame is checked when the runnable runs, because it may be gone by then.
                    if (camera.getPreviewFrame() != null) {
                        int[] orientation = new int[2];
                        // Only orientation[0] is used below, tested with % 180 to decide whether
                        // preview width and height swap.
                        NatCamExtensions.GetOrientation(orientation);
                        // Initialize face detector
                        if (faceDetector == null) {
                            // Tracking is enabled so that getId stays stable for the same face
                            // across frames; classification and landmarks are off to keep
                            // detection cheap.
                            faceDetector = new FaceDetector.Builder(UnityPlayer.currentActivity.getApplicationContext())
                                .setMode(FaceDetector.FAST_MODE)
                                .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
                                .setLandmarkType(FaceDetector.NO_LANDMARKS)
                                .setProminentFaceOnly(false)
                                .setTrackingEnabled(true)
                                .build();
                            NatCamExtensions.Log("NatCam: Initializing Face Detector");
                        }
                        // Initialize barcode detector
                        if (barcodeDetector == null) {
                            barcodeDetector = new BarcodeDetector.Builder(UnityPlayer.currentActivity.getApplicationContext())
                                .setBarcodeFormats(2551)
                                .build();
                            NatCamExtensions.Log("NatCam: Initializing Barcode Detector");
                        }
                        // Scan barcodes
                        if (barcodeDetector.isOperational()) {
                            // Returning here also skips face detection for this frame.
                            if (camera.getPreviewFrame() == null)
                                return;
                            NatCamExtensions.LogVerbose("Analyzing frame for barcodes");
                            SparseArray<Barcode> results = barcodeDetector.detect(camera.getPreviewFrame());
                            if (results.size() > 0) { // Fire event only when barcodes were detected
                                NatCamExtensions.LogVerbose("Found " + results.size() + " barcodes");
                                // The format is mapped through NatCamExtensions.BarcodeFormat
                                // before it is reported; each barcode found raises its own
                                // ReportBarcode.
                                for (int i = 0, count = results.size(); i < count; ++i)
                                    ReportBarcode(NatCamExtensions.BarcodeFormat(results.valueAt(i).format), results.valueAt(i).rawValue);
                            }
                        }
                        else NatCamExtensions.Log("NatCam Error: Failed to initialize barcode detector");
                        // Scan faces
                        if (faceDetector.isOperational()) {
                            if (camera.getPreviewFrame() != null) {
                                NatCamExtensions.LogVerbose("Analyzing frame for faces");
                                SparseArray<Face> results = faceDetector.detect(camera.getPreviewFrame());
                                if (results.size() > 0) { // Fire event only when faces were detected
                                    NatCamExtensions.LogVerbose("Found " + results.size() + " faces");
                                    for (int i = 0, count = results.size(); i < count; ++i) {
                                        // At 90 or 270 degrees the axes swap; for example, a
                                        // 1280x720 preview at 90 gives textureWidth 720 and
                                        // textureHeight 1280.
                                        float textureWidth = orientation[0] % 180 == 0 ? camera.getWidth() : camera.getHeight();
                                        float textureHeight = orientation[0] % 180 == 0 ? camera.getHeight() : camera.getWidth();
                                        float rollAngle = results.valueAt(i).getEulerZ();
                                        float yawAngle = results.valueAt(i).getEulerY();
                                        float width = results.valueAt(i).getWidth();
                                        float height = results.valueAt(i).getHeight();
                                        // getPosition is the face's top-left corner, so adding
                                        // half the width and height gives the centre point, held
                                        // in left and bottom.
                                        float left = results.valueAt(i).getPosition().x + width * 0.5f;
                                        float bottom = results.valueAt(i).getPosition().y + height * 0.5f;
                                        // Values are normalised to the texture, and y is flipped.
                                        // Example: a 200x200 face at (100,200) on a 720x1280
                                        // texture has centre (200,300) and reports x≈0.278,
                                        // y=1-300/1280≈0.766, width≈0.278 and height 0.15625.
                                        ReportFace(results.valueAt(i).getId(), left / textureWidth, 1f - bottom / textureHeight, width / textureWidth, height / textureHeight, rollAngle, yawAngle);
                                    }
                                }
                            }
                        }
                        else NatCamExtensions.Log("NatCam Error: Failed to initialize face detector");
                    }
                }
            });
        }
    }
    // Check if metadata detection is available
    private static void MetadataAvailability () {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
        // Only user-resolvable errors raise a notification and a log; other failure codes pass
        // silently, and metaDetection keeps the value InspectDevice set.
        if (code != ConnectionResult.SUCCESS)
            if (GoogleApiAvailability.getInstance().isUserResolvableError(code)) {
                GoogleApiAvailability.getInstance().showErrorNotification(UnityPlayer.currentActivity, code);
                NatCamExtensions.Log("NatCam Error: Barcode and face detection will be unavailable because Play Services is unavailable with reason: " + code);
            }
    }

    /// Helpers
    // Activate Camera for camera property methods
    private static boolean ActivateCamera (int cameraID) {
        // If cameraID is already the active camera, this returns true without changes.
        if (NatCamDevice.getActiveCameraIndex() != cameraID) {
            // Swapping cameras is refused while the current one is playing, so a playing preview
            // is never closed from here.
            if (NatCamDevice.getActiveCameraIndex() > -1 && NatCamDevice.getActiveCamera().isPlaying()) {
                NatCamExtensions.LogError("Cannot set camera property because camera is not active");
                return false;
            }
            if (NatCamDevice.getActiveCamera() != null)
                NatCamDevice.getActiveCamera().Close();                 // Release active camera
            // The camera is only opened, not played, so properties can be set on it.
            NatCamDevice.getCamera(cameraID).Open(PreviewTexture);      // Open target camera
        }
        return true;
    }
    // Application paused
    private static void OnApplicationPause (boolean paused, boolean playing, final int cameraIndex) {
        NatCamExtensions.LogVerbose("App was " + (paused ? "suspended" : "resumed") + " while camera " + cameraIndex + " preview was " + (playing ? "playing" : "paused"));
        // On suspend with an open camera, the camera and texture are released and the handle is
        // zeroed, so a replayed PlayPreview waits for a new GL texture.
        if (paused && NatCamDevice.getActiveCamera() != null) {
            NatCamDevice.getActiveCamera().Close();
            PreviewTexture.release();
            PreviewHandle = 0;
        }
        else if (playing) {
            queuedIndex = cameraIndex;
            RequestRenderCallback(4);
        }
    }
    // Check if we have camera access permissions
    public static boolean HasPermissions () {
        String permission = Manifest.permission.CAMERA;
        int targetVersion = 0;
        try {
            // Reads the app's own target SDK, which decides below which permission check applies;
            // a lookup failure makes the method return false.
            targetVersion = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            NatCamExtensions.LogError("Unable to check for camera permission with error: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        // Below API 23 permissions are granted at install time
        boolean status = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        // On API 23 and up, apps targeting 23 or higher use the runtime check, while older-target
        // apps use PermissionChecker, which also considers app-op state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Check if we are targeting new SDK
            if (targetVersion >= Build.VERSION_CODES.M) // Check if permission has been granted
                status = UnityPlayer.currentActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            else status = PermissionChecker.checkSelfPermission(UnityPlayer.currentActivity, permission) == PermissionChecker.PERMISSION_GRANTED;
        }
        return status;
    }
    // Enable or disable verbose mode
    public static void SetVerboseMode (boolean state) {
        NatCamExtensions.Verbose(state);
        // Sets the verbose flag on both the Java side and the native side.
        SetVerbose(state);
    }

    /// Pipeline Management
    static void InitializePipeline () {
        NatCamRendering.InitializePipeline();
    }

    static void UpdatePipeline () {
        NatCamRendering.UpdatePipeline();
    }

    static void TeardownPipeline () {
        NatCamRendering.TeardownPipeline();
    }

    static void ResumePipeline () {
        // Resuming only regenerates the GL surface texture through NatCamRendering.
        NatCamRendering.GenerateSurfaceTexture();
    }

    static { // Load natcam native library
        // Runs when the class is first initialised, before any native method here can be bound.
        System.loadLibrary("NatCam");
    }
}
