/*
 * Builds a full-screen camera view in code, feeds back-camera frames to an ML Kit scanner limited
 * to QR codes, and returns the first non-blank decoded value to the caller with RESULT_OK.
 * onCreate lays out the preview, the dimming mask and three pill labels, creates the scanner and a
 * single-thread analysis executor, and then starts the camera either at once or after the camera
 * permission is granted. start binds a preview and an analysis use case to this activity's
 * lifecycle. analyze runs on the executor, and the shared done flag lets only one code finish the
 * activity. onDestroy shuts the executor and closes the scanner.
 */
package com.dalbeto.huayplus;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * In-app QR scanner — a full-screen camera with a frame guide.
 */
public final class ScanActivity extends ComponentActivity {
    /**
     * Request code checked in onRequestPermissionsResult, so only the answer to the camera request
     * is handled there.
     */
    private static final int REQ = 61;

    private PreviewView preview;
    /**
     * Assigned on the main thread once start has bound the use cases. It stays null until then, so
     * torch taps before that point do nothing.
     */
    private Camera camera;
    private BarcodeScanner scanner;
    /**
     * Single background thread on which CameraX hands frames to analyze, so frames are analysed
     * one at a time.
     */
    private ExecutorService exec;
    /**
     * Turns true only once, when the first usable code is accepted; later frames, and later codes
     * in the same batch, are then dropped so setResult and finish run once. It is atomic because
     * it is read on the analysis thread and set from the scanner's callback.
     */
    private final AtomicBoolean done = new AtomicBoolean(false);
    /**
     * Last torch state requested. It is flipped before each enableTorch call and never read back
     * from the camera.
     */
    private boolean torch = false;

    /**
     * Converts density-independent pixels to physical pixels by rounding, e.g. 16 at density 2.75
     * gives 44.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        preview = new PreviewView(this);
        // FILL_CENTER scales the feed to cover the whole view and crops the edges, so it sits
        // under the full-screen mask with no bars.
        preview.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        root.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Dim everything outside the frame.
        root.addView(new Mask(this), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Closing this way finishes without setResult, so the caller receives the default
        // cancelled result.
        TextView close = label("✕  ປິດ", 0x55000000);
        close.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.START | Gravity.TOP);
        cl.setMargins(dp(16), dp(40), 0, 0);
        root.addView(close, cl);

        // Torch toggle, only where the camera has a flash unit.
        TextView flash = label("ໄຟສາຍ", 0x55000000);
        flash.setOnClickListener(v -> {
            // Taps are ignored until the camera is bound and on cameras with no flash unit, and
            // torch is left unchanged.
            if (camera == null || !camera.getCameraInfo().hasFlashUnit()) return;
            torch = !torch;
            camera.getCameraControl().enableTorch(torch);
        });
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END | Gravity.TOP);
        fl.setMargins(0, dp(40), dp(16), 0);
        root.addView(flash, fl);

        TextView hint = label("ສ່ອງ QR ເທິງໃບປີ້ໃຫ້ຢູ່ໃນກອບ", 0x66000000);
        FrameLayout.LayoutParams hl = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        hl.setMargins(0, 0, 0, dp(64));
        root.addView(hint, hl);

        setContentView(root);

        // QR only.
        scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build());
        // Created before start so that analyze always has an executor to run on; shut down in
        // onDestroy.
        exec = Executors.newSingleThreadExecutor();

        // With permission already granted the camera starts now; otherwise start waits for
        // onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) start();
        else requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ);
    }

    /**
     * Builds the white pill labels. bg is an ARGB colour, e.g. 0x55000000 is black at about one
     * third opacity, and the 20 dp corner radius rounds the ends.
     */
    private TextView label(String text, int bg) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(Color.WHITE);
        t.setTextSize(15);
        t.setPadding(dp(16), dp(10), dp(16), dp(10));
        GradientDrawable b = new GradientDrawable();
        b.setColor(bg);
        b.setCornerRadius(dp(20));
        t.setBackground(b);
        return t;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // A denial, or an empty result when the request was interrupted, shows a toast and closes
        // with no result.
        if (code != REQ) return;
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) start();
        else {
            Toast.makeText(this, "ຕ້ອງອະນຸຍາດກ້ອງ ເພື່ອສະແກນ", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void start() {
        // The provider arrives asynchronously. The listener runs on the main executor because
        // binding use cases and showing a toast belong on that thread.
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            try {
                ProcessCameraProvider provider = future.get();

                Preview p = new Preview.Builder().build();
                p.setSurfaceProvider(preview.getSurfaceProvider());

                // KEEP_ONLY_LATEST drops frames that arrive while one is still being analysed, so
                // a slow scan does not build up a queue.
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                analysis.setAnalyzer(exec, this::analyze);

                // Clears any earlier bindings on the provider before binding the back camera
                // again.
                provider.unbindAll();
                // Binding to this activity's lifecycle lets CameraX open and release the camera as
                // the activity starts and stops.
                camera = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, p, analysis);
            } catch (Exception e) {
                // Any failure while getting the provider or binding, such as a missing back
                // camera, ends with a toast and no result.
                Toast.makeText(this, "ເປີດກ້ອງບໍ່ໄດ້", Toast.LENGTH_LONG).show();
                finish();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Required because getImage exposes the frame's underlying media image.
     */
    @ExperimentalGetImage
    private void analyze(ImageProxy proxy) {
        // Each frame must be closed, here directly or later in the complete listener. If a frame
        // stays open, CameraX stops delivering new ones.
        if (done.get() || proxy.getImage() == null) {
            proxy.close();
            return;
        }
        // Passing the frame's rotation lets codes be read however the device is held.
        InputImage image = InputImage.fromMediaImage(proxy.getImage(), proxy.getImageInfo().getRotationDegrees());
        scanner.process(image)
                .addOnSuccessListener(codes -> {
                    for (Barcode b : codes) {
                        String v = b.getRawValue();
                        // Null or whitespace-only values are skipped, and the next code in the
                        // same frame is tried.
                        if (v == null || v.trim().isEmpty()) continue;
                        // compareAndSet lets only the first value through, even when results for
                        // two frames arrive close together.
                        if (!done.compareAndSet(false, true)) continue;
                        // Vibration is best effort. A missing vibrator, a device older than API 26
                        // or any exception is skipped, and the result is still returned.
                        try {
                            Vibrator vib = getSystemService(Vibrator.class);
                            if (vib != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vib.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE));
                            }
                        } catch (Exception ignored) {}
                        // The trimmed text, e.g. "  ABC " as "ABC", goes back under the "value"
                        // key that StaffWebActivity reads in onActivityResult.
                        setResult(RESULT_OK, new Intent().putExtra("value", v.trim()));
                        finish();
                        return;
                    }
                })
                .addOnCompleteListener(t -> proxy.close());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (exec != null) exec.shutdown();
        if (scanner != null) scanner.close();
    }

    /** Darkens the surround and draws the guide frame. */
    private static final class Mask extends View {
        private final Paint dim = new Paint();
        private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);

        Mask(Context c) {
            super(c);
            // Translucent black dims the surround; edge strokes the frame outline 6 px wide in an
            // opaque colour.
            dim.setColor(0x88000000);
            edge.setColor(0xFFEAB308);
            edge.setStyle(Paint.Style.STROKE);
            edge.setStrokeWidth(6f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The guide is a centred square of 70% of the shorter side, e.g. a 1080x2400 view
            // gives size 756, left 162 and top 822.
            int w = getWidth(), h = getHeight();
            int size = (int) (Math.min(w, h) * 0.7);
            int left = (w - size) / 2, top = (h - size) / 2;
            float r = 24f;
            // Four rectangles cover the top band, the bottom band, then the strips left and right
            // of the square, so the square itself stays clear over the preview.
            canvas.drawRect(0, 0, w, top, dim);
            canvas.drawRect(0, top + size, w, h, dim);
            canvas.drawRect(0, top, left, top + size, dim);
            canvas.drawRect(left + size, top, w, top + size, dim);
            // The rounded outline is drawn last with a 24 px corner radius, on top of the dimmed
            // edges.
            canvas.drawRoundRect(new RectF(left, top, left + size, top + size), r, r, edge);
        }
    }
}
