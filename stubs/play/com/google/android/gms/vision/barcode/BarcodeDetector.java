// Stand-in for Google Play services' vision BarcodeDetector. Decodes the Y plane of a Frame with
// zxing (PlanarYUVLuminanceSource + HybridBinarizer + MultiFormatReader, TRY_HARDER), limited to
// the formats asked for, and returns at most one Barcode.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class BarcodeDetector {

    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector(int formats) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        EnumSet<BarcodeFormat> possible = EnumSet.noneOf(BarcodeFormat.class);
        if ((formats & Barcode.CODE_39) != 0) possible.add(BarcodeFormat.CODE_39);
        if ((formats & Barcode.EAN_13) != 0) possible.add(BarcodeFormat.EAN_13);
        if ((formats & Barcode.QR_CODE) != 0) possible.add(BarcodeFormat.QR_CODE);
        // No known format bit (e.g. 0, "all formats"): zxing then tries every format it has.
        if (!possible.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        }
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    /** Always true: decoding happens right here, no downloaded module is needed. */
    public boolean isOperational() {
        return true;
    }

    /** Frees the native detector in Play services; here there is nothing to free. */
    public void release() {
    }

    /** Empty when no code of the asked formats is found in the frame. */
    public synchronized SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        byte[] luminance = new byte[width * height];
        ByteBuffer data = frame.getGrayscaleImageData().duplicate();
        data.clear();
        data.get(luminance);

        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Barcode barcode = new Barcode();
            barcode.rawValue = result.getText();
            found.append(0, barcode);
        } catch (ReaderException e) {
            // nothing found
        } finally {
            reader.reset();
        }
        return found;
    }

    public static class Builder {
        private int formats = 0;

        public Builder(Context context) {
        }

        /** A mask of Barcode format constants, e.g. Barcode.EAN_13 | Barcode.CODE_39. */
        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
