// Stand-in for CameraX (README: no camera device gives frames here); only what ScanActivity calls.
package androidx.camera.view;

import android.content.Context;
import android.view.View;

import androidx.camera.core.Preview;

/** Where the preview would show; the stand-in camera draws nothing on it. */
public final class PreviewView extends View {
    public enum ScaleType { FILL_CENTER }

    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {};

    public PreviewView(Context c) { super(c); }

    /**
     * Ignored; CameraX's PreviewView scales its preview by this type.
     */
    public void setScaleType(ScaleType type) {}

    public Preview.SurfaceProvider getSurfaceProvider() { return surfaceProvider; }
}
