// Stand-in for CameraX (README: no camera device gives frames here); only what ScanActivity calls.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
