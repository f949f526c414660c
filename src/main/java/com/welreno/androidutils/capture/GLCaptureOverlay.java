package com.welreno.androidutils.capture;

/**
 * Fields start at zero, so getHeight is not finite until width is set.
 */
public class GLCaptureOverlay {

    public static int textureID = 0;

    public static float scale = 0f;
    public static float width = 0f;
    public static float height = 0f;

    public static float getWidth() {
        return scale;
    }

    public static float getHeight() {
        return scale * (height/width);
    }

}
