package com.google.android.gms.vision.face;

import android.graphics.PointF;

/**
 * Stand-in for Play services vision's face (vision is not served): its id, its box (top left
 * corner and size, in the upright frame) and its turn about the vertical (y) and viewing (z) axes.
 */
public class Face {

    private final int id;
    private final PointF position;
    private final float width, height, eulerY, eulerZ;

    Face(int id, PointF position, float width, float height, float eulerY, float eulerZ) {
        this.id = id;
        this.position = position;
        this.width = width;
        this.height = height;
        this.eulerY = eulerY;
        this.eulerZ = eulerZ;
    }

    public int getId() {
        return id;
    }

    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getEulerY() {
        return eulerY;
    }

    public float getEulerZ() {
        return eulerZ;
    }
}
