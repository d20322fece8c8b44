// Stand-in for ML Kit barcode scanning (README: its native model cannot load on the JVM); decodes with zxing.
package com.google.mlkit.vision.barcode;

/** Only QR codes are read here, which is all the app asks for. */
public final class BarcodeScannerOptions {
    public static final class Builder {
        /**
         * The formats given are ignored.
         */
        public Builder setBarcodeFormats(int format, int... more) { return this; }

        public BarcodeScannerOptions build() { return new BarcodeScannerOptions(); }
    }
}
