// Stand-in for CameraX (README: no camera device gives frames here); only what ScanActivity calls.
package androidx.camera.core;

/** The preview use case; with no camera device it draws nothing on its surface. */
public final class Preview extends UseCase {
    public interface SurfaceProvider {}

    /**
     * Ignores the provider, unlike CameraX, which streams preview frames to it.
     */
    public void setSurfaceProvider(SurfaceProvider p) {}

    public static final class Builder {
        public Preview build() { return new Preview(); }
    }
}
