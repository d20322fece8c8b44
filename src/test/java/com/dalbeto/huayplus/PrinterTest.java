package com.dalbeto.huayplus;

import static com.dalbeto.huayplus.StaffWebActivityTest.call;
import static com.dalbeto.huayplus.StaffWebActivityTest.hp;
import static com.dalbeto.huayplus.StaffWebActivityTest.open;
import static com.dalbeto.huayplus.StaffWebActivityTest.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.DataInputStream;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String[] CONNECT = {Manifest.permission.BLUETOOTH_CONNECT};
    private final StaffWebActivity staff = open(new Intent()).get();

    /** Bluetooth on, with one paired printer, and the permission held. */
    private BluetoothDevice pairedPrinter() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CONNECT);
        BluetoothAdapter adapter = staff.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice d = adapter.getRemoteDevice(ADDRESS);
        shadowOf(d).setName("POS-58");
        shadowOf(adapter).setBondedDevices(Set.of(d));
        return d;
    }

    @Test
    public void selectedPrinterIsKeptUntilForgotten() throws Exception {
        call(staff, "selectPrinter", ADDRESS, "POS-58", 576, "p1");
        assertEquals(hp("p1", true, "ok"), reply(staff));
        JSONObject current = new JSONObject((String) call(staff, "currentPrinter"));
        assertEquals(ADDRESS + " POS-58 576",
                current.getString("address") + " " + current.getString("name") + " " + current.getInt("width"));
        call(staff, "forgetPrinter");
        assertEquals("", call(staff, "currentPrinter"));
    }

    @Test
    public void printersListsPairedDevicesOrSaysWhyNot() throws Exception {
        call(staff, "printers", "l0");
        staff.onRequestPermissionsResult(shadowOf(staff).getLastRequestedPermission().requestCode,
                CONNECT, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(hp("l0", false, "ຕ້ອງອະນຸຍາດ Bluetooth"), reply(staff));
        pairedPrinter();
        call(staff, "printers", "l1");
        assertEquals(hp("l1", true, "[{\"address\":\"" + ADDRESS + "\",\"name\":\"POS-58\"}]"), reply(staff));
        shadowOf(staff.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        call(staff, "printers", "l2");
        assertEquals(hp("l2", false, "ເປີດ Bluetooth ກ່ອນ"), reply(staff));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        StaffWebActivity other = open(new Intent()).get();
        call(other, "printers", "l3");
        assertEquals(hp("l3", false, "ເຄື່ອງນີ້ບໍ່ມີ Bluetooth"), reply(other));
    }

    @Test
    public void printAsksPermissionThenSendsTicketAsRasterImage() throws Exception {
        String ticket = "{\"title\":\"HUAY\",\"kv\":[[\"Draw\",\"01/12\"]],\"total\":\"40\",\"qr\":\"T-42\",\"code\":\"T-42\"}";
        call(staff, "print", ticket, "x1");
        assertArrayEquals(CONNECT, shadowOf(staff).getLastRequestedPermission().requestedPermissions);
        BluetoothDevice d = pairedPrinter();
        staff.onRequestPermissionsResult(shadowOf(staff).getLastRequestedPermission().requestCode,
                CONNECT, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(hp("x1", false, "ຍັງບໍ່ໄດ້ເລືອກເຄື່ອງພິມ"), reply(staff));

        call(staff, "selectPrinter", ADDRESS, "POS-58", 384, "p1");
        reply(staff);
        call(staff, "print", ticket, "x2");
        Bitmap expected = TicketRenderer.render(new JSONObject(ticket), 384);
        int rows = expected.getHeight();
        DataInputStream printed = new DataInputStream(shadowOf(d.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink());
        byte[] head = new byte[10];
        printed.readFully(head);
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 48, 0, (byte) rows, (byte) (rows >> 8)}, head);
        byte[] raster = new byte[48 * rows];
        printed.readFully(raster);
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < 384; x++) {
                int p = expected.getPixel(x, y);
                boolean dark = Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114 < 128000;
                assertEquals(x + "," + y, dark, (raster[y * 48 + x / 8] & (0x80 >> (x % 8))) != 0);
            }
        assertEquals(hp("x2", true, "ok"), reply(staff));
    }
}
