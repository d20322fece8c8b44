// Stand-in for CameraX (README: no camera device gives frames here); only what ScanActivity calls.
package androidx.camera.core;

/** What ProcessCameraProvider.bindToLifecycle binds: a Preview or an ImageAnalysis. */
public abstract class UseCase {}
