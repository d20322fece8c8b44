// Stand-in for CameraX (README: no camera device gives frames here); only what ScanActivity calls.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The one back camera. A picture put in front of it with show() goes to the bound ImageAnalysis
 * as a YUV_420_888 frame once no earlier frame is open; binding ends when the owner is destroyed.
 */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private ImageAnalysis bound;
    private Bitmap picture;

    /**
     * The future is complete at once, where CameraX may finish initializing later.
     */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context c) {
        return Futures.immediateFuture(INSTANCE);
    }

    /** Stand-in call: puts a picture in front of the camera, replacing one not yet sent. */
    public static void show(Bitmap picture) {
        synchronized (INSTANCE) { INSTANCE.picture = picture; }
        INSTANCE.next();
    }

    public synchronized void unbindAll() { bound = null; }

    /**
     * The selector is ignored and only the last ImageAnalysis among the use cases is kept; CameraX
     * instead checks the selector, throwing when no camera matches, and binds every use case.
     */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        ImageAnalysis analysis = null;
        for (UseCase u : useCases) if (u instanceof ImageAnalysis) analysis = (ImageAnalysis) u;
        final ImageAnalysis a = analysis;
        synchronized (this) { bound = a; }
        owner.getLifecycle().addObserver((LifecycleEventObserver) (o, e) -> {
            if (e == Lifecycle.Event.ON_DESTROY) synchronized (this) { if (bound == a) bound = null; }
        });
        next();
        return new Camera();
    }

    private synchronized void next() {
        if (bound != null && picture != null && bound.offer(new Frame(picture), this::next)) picture = null;
    }

    /** A picture as the camera would give it: luminance in plane 0, neutral chroma in 1 and 2. */
    private static final class Frame extends Image {
        private final int width, height;
        private final Plane[] planes;

        Frame(Bitmap b) {
            width = b.getWidth();
            height = b.getHeight();
            int[] px = new int[width * height];
            b.getPixels(px, 0, width, 0, 0, width, height);
            byte[] y = new byte[px.length];
            for (int i = 0; i < px.length; i++)
                y[i] = (byte) ((Color.red(px[i]) * 299 + Color.green(px[i]) * 587 + Color.blue(px[i]) * 114) / 1000);
            int cw = (width + 1) / 2;
            byte[] chroma = new byte[cw * ((height + 1) / 2)];
            Arrays.fill(chroma, (byte) 128);
            planes = new Plane[]{plane(y, width), plane(chroma, cw), plane(chroma.clone(), cw)};
        }

        private static Plane plane(byte[] bytes, int rowStride) {
            return new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
            };
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        /**
         * Always 0, unlike camera frames, which carry their capture time.
         */
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() {}
    }
}
