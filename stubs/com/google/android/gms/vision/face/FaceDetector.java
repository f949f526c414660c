package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.nio.ByteBuffer;

/**
 * Stand-in for Play services vision's face detector (vision is not served). The platform's
 * android.media.FaceDetector looks for faces in the frame's luminance, turned upright; with
 * tracking, a face keeps the id of the last frame's face whose box holds its eyes' midpoint.
 */
public class FaceDetector {

    public static final int FAST_MODE = 0;
    public static final int NO_CLASSIFICATIONS = 0;
    public static final int NO_LANDMARKS = 0;

    private final int maxFaces;
    private final boolean tracking;
    private SparseArray<Face> lastFaces = new SparseArray<>();
    private int nextId;

    private FaceDetector(int maxFaces, boolean tracking) {
        this.maxFaces = maxFaces;
        this.tracking = tracking;
    }

    public boolean isOperational() {
        return true;
    }

    public SparseArray<Face> detect(Frame frame) {
        // The platform detector reads an RGB 565 bitmap: the luminance is drawn in grey, then turned
        int width = frame.getMetadata().getWidth(), height = frame.getMetadata().getHeight();
        ByteBuffer luminance = frame.getGrayscaleImageData();
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = 0xFF000000 | (luminance.get(i) & 0xFF) * 0x010101;
        Matrix upright = new Matrix();
        upright.postRotate(frame.getMetadata().getRotation() * 90);
        Bitmap image = Bitmap.createBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.RGB_565), 0, 0, width, height, upright, false);
        // The platform detector is made for one image size
        android.media.FaceDetector detector = new android.media.FaceDetector(image.getWidth(), image.getHeight(), maxFaces);
        android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[maxFaces];
        int count = detector.findFaces(image, found);
        SparseArray<Face> faces = new SparseArray<>();
        for (int i = 0; i < count; i++) {
            // The box is two eye distances wide and high, centred on the eyes' midpoint
            PointF eyes = new PointF();
            found[i].getMidPoint(eyes);
            float size = 2 * found[i].eyesDistance();
            int id = TrackedId(eyes);
            faces.append(id, new Face(id, new PointF(eyes.x - size / 2, eyes.y - size / 2), size, size,
                    found[i].pose(android.media.FaceDetector.Face.EULER_Y), found[i].pose(android.media.FaceDetector.Face.EULER_Z)));
        }
        lastFaces = faces;
        return faces;
    }

    public void release() {
    }

    private int TrackedId(PointF eyes) {
        for (int i = 0; tracking && i < lastFaces.size(); i++) {
            Face face = lastFaces.valueAt(i);
            if (eyes.x >= face.getPosition().x && eyes.x <= face.getPosition().x + face.getWidth()
                    && eyes.y >= face.getPosition().y && eyes.y <= face.getPosition().y + face.getHeight())
                return face.getId();
        }
        return nextId++;
    }

    public static class Builder {

        private boolean prominentFaceOnly, tracking;

        public Builder(Context context) {
        }

        public Builder setMode(int mode) {
            return this;
        }

        public Builder setClassificationType(int classificationType) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public Builder setProminentFaceOnly(boolean prominentFaceOnly) {
            this.prominentFaceOnly = prominentFaceOnly;
            return this;
        }

        public Builder setTrackingEnabled(boolean tracking) {
            this.tracking = tracking;
            return this;
        }

        public FaceDetector build() {
            // Without a limit asked for, up to ten faces a frame
            return new FaceDetector(prominentFaceOnly ? 1 : 10, tracking);
        }
    }
}
