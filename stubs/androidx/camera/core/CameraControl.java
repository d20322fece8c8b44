// Stand-in for CameraX (README: no camera device gives frames here); only what ScanActivity calls.
package androidx.camera.core;

public final class CameraControl {
    private volatile boolean torch;

    /**
     * Returns nothing, unlike CameraX, whose enableTorch returns a ListenableFuture.
     */
    public void enableTorch(boolean on) { torch = on; }

    /** Stand-in call: whether the torch was last switched on. */
    public boolean isTorchOn() { return torch; }
}
