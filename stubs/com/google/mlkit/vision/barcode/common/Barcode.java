// Stand-in for ML Kit barcode scanning (README: its native model cannot load on the JVM); decodes with zxing.
package com.google.mlkit.vision.barcode.common;

public final class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;

    public Barcode(String rawValue) { this.rawValue = rawValue; }

    public String getRawValue() { return rawValue; }
}
