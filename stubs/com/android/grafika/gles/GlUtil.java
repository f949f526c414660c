package com.android.grafika.gles;

import android.opengl.GLES20;

/**
 * Stand-in for grafika's GL helpers (outside code that no registry serves): only the error check
 * that the capture code calls.
 */
public class GlUtil {

    /**
     * Throws if the last GL call, named by op, left an error.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
