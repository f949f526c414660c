package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import static com.google.zxing.BarcodeFormat.*;

/**
 * Stand-in for Play services vision's barcode detector (vision is not served). ZXing decodes the
 * frame's luminance; the barcodes of the formats asked for are reported under vision's format
 * flags.
 */
public class BarcodeDetector {

    // Vision's format flags 1, 2, 4 ... 4096, in order, and the ZXing format of each
    private static final List<BarcodeFormat> FORMATS = Arrays.asList(CODE_128, CODE_39, CODE_93,
            CODABAR, DATA_MATRIX, EAN_13, EAN_8, ITF, QR_CODE, UPC_A, UPC_E, PDF_417, AZTEC);

    private final GenericMultipleBarcodeReader reader = new GenericMultipleBarcodeReader(new MultiFormatReader());
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    private BarcodeDetector(int formats) {
        // No flag (vision's 0) leaves ZXing's list empty, and ZXing then reads every format
        List<BarcodeFormat> possible = new ArrayList<>();
        for (int i = 0; i < FORMATS.size(); i++)
            if ((formats & 1 << i) != 0) possible.add(FORMATS.get(i));
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
    }

    public boolean isOperational() {
        return true;
    }

    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        int width = frame.getMetadata().getWidth(), height = frame.getMetadata().getHeight();
        PlanarYUVLuminanceSource luminance = new PlanarYUVLuminanceSource(frame.getGrayscaleImageData().array(),
                width, height, 0, 0, width, height, false);
        try {
            Result[] results = reader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(luminance)), hints);
            for (int i = 0; i < results.length; i++)
                barcodes.append(i, new Barcode(1 << FORMATS.indexOf(results[i].getBarcodeFormat()), results[i].getText()));
        } catch (NotFoundException e) {
            // No barcode in this frame
        }
        return barcodes;
    }

    public void release() {
    }

    public static class Builder {

        private int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
