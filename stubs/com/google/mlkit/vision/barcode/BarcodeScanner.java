// Stand-in for ML Kit barcode scanning (README: its native model cannot load on the JVM); decodes with zxing.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class BarcodeScanner implements AutoCloseable {
    BarcodeScanner() {}

    /** The QR code in the image, or an empty list when none can be read. */
    public Task<List<Barcode>> process(InputImage image) {
        // Decodes on the calling thread and returns a finished Task, where ML Kit works in the
        // background; at most one QR code is read per image.
        int w = image.getWidth(), h = image.getHeight();
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(image.getLuminance(), w, h, 0, 0, w, h, false)));
        try {
            String text = new QRCodeReader().decode(bits, Map.of(DecodeHintType.TRY_HARDER, true)).getText();
            return Tasks.forResult(Collections.singletonList(new Barcode(text)));
        } catch (ReaderException e) {
            return Tasks.forResult(Collections.emptyList());
        }
    }

    @Override public void close() {}
}
