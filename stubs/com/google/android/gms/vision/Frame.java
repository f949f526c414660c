package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/**
 * Stand-in for Play services vision's frame (vision is not served): a camera preview image with its
 * size and rotation, as the detectors read it.
 */
public class Frame {

    private final Metadata metadata = new Metadata();
    private ByteBuffer imageData;

    public Metadata getMetadata() {
        return metadata;
    }

    /**
     * The camera's YUV preview formats (NV21, YV12) start with the luminance plane, one byte a pixel.
     */
    public ByteBuffer getGrayscaleImageData() {
        return imageData;
    }

    public static class Metadata {

        private int width, height, rotation;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /**
         * Quarter turns clockwise that bring the image upright (0 to 3).
         */
        public int getRotation() {
            return rotation;
        }
    }

    public static class Builder {

        private final Frame frame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.imageData = data;
            frame.metadata.width = width;
            frame.metadata.height = height;
            return this;
        }

        public Builder setRotation(int rotation) {
            frame.metadata.rotation = rotation;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
