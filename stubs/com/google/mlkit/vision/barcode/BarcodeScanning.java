// Stand-in for ML Kit barcode scanning (README: its native model cannot load on the JVM); decodes with zxing.
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {}

    /**
     * The options are ignored.
     */
    public static BarcodeScanner getClient(BarcodeScannerOptions options) { return new BarcodeScanner(); }
}
