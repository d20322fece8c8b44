// Stand-in for CameraX (README: no camera device gives frames here); only what ScanActivity calls.
package androidx.camera.core;

/** Marks code that reads the android.media.Image behind an ImageProxy. */
public @interface ExperimentalGetImage {}
