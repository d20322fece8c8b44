// Stand-in for CameraX (README: no camera device gives frames here); only what ScanActivity calls.
package androidx.camera.core;

import android.media.Image;

import java.util.concurrent.Executor;

/** Hands frames to its analyzer on the analyzer's executor, one at a time. */
public final class ImageAnalysis extends UseCase {
    /** The only strategy here: a frame offered while one is open is not sent. */
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;
    private boolean open;

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /**
     * Stand-in call: sends the frame unless there is no analyzer or the last frame is still open;
     * afterClose runs once the frame is closed. Returns whether it was sent.
     */
    public synchronized boolean offer(Image frame, Runnable afterClose) {
        if (analyzer == null || open) return false;
        open = true;
        Analyzer a = analyzer;
        executor.execute(() -> a.analyze(new ImageProxy(frame, () -> {
            synchronized (this) { open = false; }
            afterClose.run();
        })));
        return true;
    }

    public static final class Builder {
        /**
         * The strategy is ignored, unlike CameraX, which also supports STRATEGY_BLOCK_PRODUCER;
         * frames are always dropped while one is open.
         */
        public Builder setBackpressureStrategy(int strategy) { return this; }

        public ImageAnalysis build() { return new ImageAnalysis(); }
    }
}
