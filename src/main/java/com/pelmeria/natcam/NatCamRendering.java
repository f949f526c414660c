package com.pelmeria.natcam;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

public final class NatCamRendering {

    /// Fields
    // The preview's GL texture
    private static int[] PreviewTexture = new int[1];
    // Whether the fast read context exists
    private static boolean fastRead;

    /// Pipeline Events (on Unity's render thread)
    // NatCam inspected the device
    static void InitializePipeline () {
        GenerateSurfaceTexture();
    }
    // A preview frame is available
    static void UpdatePipeline () {
        NatCam.UpdateSurfaceTexture();
        // With a readable preview, the frame is read back for Unity: the fast read context is made on
        // the first frame, then resolved at the active camera's preview size on every frame
        NatCamDevice camera = NatCamDevice.getActiveCamera();
        if (!NatCam.readablePreview || camera == null)
            return;
        if (!fastRead)
            fastRead = NatCam.GenerateFastReadContext(camera.getWidth(), camera.getHeight(), GLES20.GL_RGBA);
        if (fastRead)
            NatCam.UpdateBuffers(NatCam.ResolveFastReadContext(camera.getWidth(), camera.getHeight(), GLES20.GL_RGBA));
    }
    // NatCam terminated its operations
    static void TeardownPipeline () {
        if (fastRead) {
            NatCam.UpdateBuffers(false);
            NatCam.DestroyFastReadContext();
            fastRead = false;
        }
        GLES20.glDeleteTextures(1, PreviewTexture, 0);
        PreviewTexture[0] = 0;
    }

    /// Surface Texture
    // Make the preview's external texture and hand its handle to NatCam. On resume the old texture
    // went with the paused GL context, so a new one is made
    static void GenerateSurfaceTexture () {
        GLES20.glGenTextures(1, PreviewTexture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, PreviewTexture[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        NatCamExtensions.LogVerbose("Generated preview texture " + PreviewTexture[0]);
        NatCam.OnCreatedSurfaceTexture(PreviewTexture[0]);
    }
}
