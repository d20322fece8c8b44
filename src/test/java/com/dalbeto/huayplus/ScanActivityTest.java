package com.dalbeto.huayplus;

import static com.dalbeto.huayplus.StaffWebActivityTest.await;
import static com.dalbeto.huayplus.StaffWebActivityTest.call;
import static com.dalbeto.huayplus.StaffWebActivityTest.hp;
import static com.dalbeto.huayplus.StaffWebActivityTest.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.ViewGroup;

import androidx.camera.core.Camera;
import androidx.camera.lifecycle.ProcessCameraProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    private static ScanActivity open(Intent i, boolean granted) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        return Robolectric.buildActivity(ScanActivity.class, i).setup().get();
    }

    private static void tap(Activity a, int child) {
        ViewGroup root = a.findViewById(android.R.id.content);
        ((ViewGroup) root.getChildAt(0)).getChildAt(child).performClick();
    }

    private static boolean torch(ScanActivity a) {
        return ReflectionHelpers.<Camera>getField(a, "camera").getCameraControl().isTorchOn();
    }

    /** Shows a blank picture, then a QR code of text, and waits for the scanner to finish. */
    private static void scan(ScanActivity a, String text) throws Exception {
        await(() -> ReflectionHelpers.getField(a, "camera") != null);
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        ProcessCameraProvider.show(blank);
        ProcessCameraProvider.show(TicketRenderer.qr(text, 240));
        await(a::isFinishing);
    }

    @Test
    public void cameraPermissionAskedRefusalClosesGrantStartsCamera() {
        ScanActivity a = open(new Intent(), false);
        assertEquals(CAMERA[0], shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        int req = shadowOf(a).getLastRequestedPermission().requestCode;
        a.onRequestPermissionsResult(req, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("ຕ້ອງອະນຸຍາດກ້ອງ ເພື່ອສະແກນ", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        ScanActivity b = open(new Intent(), false);
        b.onRequestPermissionsResult(req, CAMERA, new int[0]);
        assertTrue(b.isFinishing());

        ScanActivity c = open(new Intent(), false);
        tap(c, 3);
        c.onRequestPermissionsResult(req, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(c.getMainLooper()).idle();
        assertFalse(torch(c));
        tap(c, 3);
        assertTrue(torch(c));
        tap(c, 3);
        assertFalse(torch(c));
        assertFalse(c.isFinishing());
        tap(c, 2);
        assertTrue(c.isFinishing());
    }

    @Test
    public void firstQrTextComesBackTrimmedWithVibration() throws Exception {
        ScanActivity a = open(new Intent(), true);
        scan(a, "  T-42 ");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("T-42", shadowOf(a).getResultIntent().getStringExtra("value"));
        assertEquals(60, shadowOf(a.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void bridgeScanRepliesWithScannedTextOrCancel() throws Exception {
        StaffWebActivity staff = StaffWebActivityTest.open(new Intent()).get();
        call(staff, "scan", "s1");
        call(staff, "scan", "s2");
        assertEquals(hp("s1", false, "ຍົກເລີກ"), reply(staff));
        shadowOf(staff).getNextStartedActivityForResult(); // the cancelled first scan's
        Intent started = shadowOf(staff).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());

        ScanActivity scanner = open(started, true);
        scan(scanner, "LOT-7");
        shadowOf(staff).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals(hp("s2", true, "LOT-7"), reply(staff));

        call(staff, "scan", "s3");
        shadowOf(staff).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals(hp("s3", false, "ຍົກເລີກ"), reply(staff));
    }
}
