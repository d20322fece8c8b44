// Stand-in for CameraX (README: no camera device gives frames here); only what ScanActivity calls.
package androidx.camera.core;

/** A camera bound by ProcessCameraProvider: it has a flash unit and keeps the torch state. */
public final class Camera {
    /**
     * Always reports a flash unit, unlike CameraX, which asks the device.
     */
    private final CameraInfo info = () -> true;
    private final CameraControl control = new CameraControl();

    public CameraInfo getCameraInfo() { return info; }

    public CameraControl getCameraControl() { return control; }
}
