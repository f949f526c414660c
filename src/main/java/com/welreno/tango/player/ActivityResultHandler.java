/*
 * Keeps static maps from integer request codes to success and cancel callbacks. A caller registers
 * both callbacks for a code, and a later result for that code runs the matching one. Registering a
 * code again replaces its pair, and unknown codes or null callbacks do nothing.
 */
package com.welreno.tango.player;

import java.util.HashMap;

public class ActivityResultHandler {

    private static HashMap<Integer, Runnable> onSuccess = new HashMap<>();
    private static HashMap<Integer, Runnable> onCancel = new HashMap<>();

    public static void registerCallbacks(int code, Runnable onSuccess, Runnable onCancel){
        ActivityResultHandler.onSuccess.put(code, onSuccess);
        ActivityResultHandler.onCancel.put(code, onCancel);
    }

    public static void success(int code){
        if (onSuccess.get(code) != null) {
            onSuccess.get(code).run();
        }
    }

    public static void cancel(int code){
        if (onCancel.get(code) != null) {
            onCancel.get(code).run();
        }
    }

}
