// Stand-in for ML Kit barcode scanning (README: its native model cannot load on the JVM); decodes with zxing.
package com.google.mlkit.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

/** A camera frame's luminance plane, copied row by row; the stand-in reads frames upright. */
public final class InputImage {
    private final byte[] luminance;
    private final int width, height;

    private InputImage(byte[] luminance, int width, int height) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
    }

    /**
     * rotationDegrees is ignored, unlike ML Kit, which uses it to turn the image upright before
     * detecting.
     */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        Image.Plane y = image.getPlanes()[0];
        int w = image.getWidth(), h = image.getHeight();
        ByteBuffer buf = y.getBuffer();
        byte[] out = new byte[w * h];
        for (int r = 0; r < h; r++)
            for (int x = 0; x < w; x++) out[r * w + x] = buf.get(r * y.getRowStride() + x * y.getPixelStride());
        return new InputImage(out, w, h);
    }

    public byte[] getLuminance() { return luminance; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}
