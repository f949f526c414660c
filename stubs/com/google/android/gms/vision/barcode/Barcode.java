package com.google.android.gms.vision.barcode;

/**
 * Stand-in for Play services vision's barcode (vision is not served): the format, as one of
 * vision's format flags, and the decoded value.
 */
public class Barcode {

    public int format;
    public String rawValue;

    public Barcode(int format, String rawValue) {
        this.format = format;
        this.rawValue = rawValue;
    }
}
