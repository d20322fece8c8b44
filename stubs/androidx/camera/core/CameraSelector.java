// Stand-in for CameraX (README: no camera device gives frames here); only what ScanActivity calls.
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {}
}
