package com.welreno.tango.player;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcam.NatCamDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric: Android launches MainActivity through the Unity stand-in,
 * then this does what Unity's scripts do at start-up (hide the splash, ask for the camera
 * permission, start NatCam's preview) and prints what happened. An example, not a test: the
 * README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStart {

    @Test
    public void start() throws Exception {
        // The device: one back camera
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Started MainActivity; push topics: " + FirebaseMessaging.getInstance().getTopics()
                + "; splash shown: " + (activity.getFragmentManager().getFragments().size() == 1));

        activity.hideSplashScreen();
        System.out.println("Splash hidden");

        activity.requestCameraPermission(new Runnable() {
            @Override
            public void run() {
                System.out.println("Camera permission granted; starting NatCam's preview of camera 0");
                try {
                    // Unity reaches NatCam's private methods through JNI
                    Method inspectDevice = NatCam.class.getDeclaredMethod("InspectDevice", boolean.class, boolean.class);
                    inspectDevice.setAccessible(true);
                    inspectDevice.invoke(null, false, false);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                NatCam.PlayPreview(0);
            }
        });
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("System prompt for " + request.requestedPermissions[0] + "; the user allows it");
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Unity's render thread makes the preview texture, then NatCam's camera thread opens the camera
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
        System.out.println("Camera " + NatCamDevice.getActiveCameraIndex() + " previewing: "
                + NatCamDevice.getActiveCamera().isPlaying());
    }
}
