// Stand-in for CameraX (README: no camera device gives frames here); only what ScanActivity calls.
package androidx.camera.core;

import android.media.Image;

/** A frame handed to an ImageAnalysis.Analyzer; the next frame waits until this one is closed. */
public final class ImageProxy implements AutoCloseable {
    private final Image image;
    private final Runnable onClose;

    ImageProxy(Image image, Runnable onClose) {
        this.image = image;
        this.onClose = onClose;
    }

    public Image getImage() { return image; }

    /** The stand-in camera has no sensor orientation: frames come upright. */
    public ImageInfo getImageInfo() { return () -> 0; }

    @Override public void close() {
        image.close();
        onClose.run();
    }
}
