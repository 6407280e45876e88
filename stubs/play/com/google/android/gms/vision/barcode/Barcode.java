// Stand-in for Google Play services' vision Barcode: one decoded code. Only the format constants
// the app uses (with their real values) and the rawValue it reads.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int CODE_39 = 2;
    public static final int EAN_13 = 32;
    public static final int QR_CODE = 256;

    /** The text encoded in the code, exactly as decoded. */
    public String rawValue;
}
