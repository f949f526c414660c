package com.pelmeria.natcam;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for NatCam's native library, Unity's native half (Unity is not rebuilt here), as a
 * Robolectric shadow of NatCam's native methods. Each call is recorded in reports and logged as
 * Unity would receive it; RequestRenderCallback runs the pipeline event it names on a thread that
 * stands for Unity's render thread.
 */
@Implements(NatCam.class)
public class ShadowNatCam {

    // The calls Unity received, in order, as "Name argument ..."
    public static final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    // Unity's render thread
    public static final Handler renderThread;

    static {
        HandlerThread thread = new HandlerThread("UnityRenderThread");
        thread.start();
        renderThread = new Handler(thread.getLooper());
    }

    @Implementation
    protected static boolean GenerateFastReadContext(int width, int height, int pixelFormat) {
        Report("GenerateFastReadContext " + width + " " + height + " " + pixelFormat);
        return true;
    }

    @Implementation
    protected static boolean ResolveFastReadContext(int width, int height, int pixelFormat) {
        Report("ResolveFastReadContext " + width + " " + height + " " + pixelFormat);
        return true;
    }

    @Implementation
    protected static void DestroyFastReadContext() {
        Report("DestroyFastReadContext");
    }

    @Implementation
    protected static void UpdateBuffers(boolean update) {
        Report("UpdateBuffers " + update);
    }

    @Implementation
    protected static void ReportBarcode(int format, String value) {
        Report("ReportBarcode " + format + " " + value);
    }

    @Implementation
    protected static void ReportFace(int id, float xpos, float ypos, float width, float height, float roll, float yaw) {
        Report("ReportFace " + id + " " + xpos + " " + ypos + " " + width + " " + height + " " + roll + " " + yaw);
    }

    @Implementation
    protected static void ReportPhoto(Bitmap photo) {
        // Unity copies the pixels during the call: here their size is kept
        Report("ReportPhoto " + photo.getWidth() + "x" + photo.getHeight());
    }

    @Implementation
    protected static void ReportSave(String filePath) {
        Report("ReportSave " + filePath);
    }

    @Implementation
    protected static void RequestRenderCallback(final int index) {
        Report("RequestRenderCallback " + index);
        renderThread.post(new Runnable() {
            public void run() {
                if (index == 1) NatCam.InitializePipeline();
                else if (index == 2) NatCam.UpdatePipeline();
                else if (index == 3) NatCam.TeardownPipeline();
                else if (index == 4) NatCam.ResumePipeline();
            }
        });
    }

    @Implementation
    protected static void SetVerbose(boolean verbose) {
        Report("SetVerbose " + verbose);
    }

    private static void Report(String report) {
        Log.i("Unity", report);
        reports.add(report);
    }
}
