package com.dalbeto.huayplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TicketRendererTest {
    private static final String[] PARTS = {"\"title\":\"HUAY\"", "\"sub\":[\"Shop 1\"]",
            "\"kv\":[[\"Draw\",\"01/12\"]]", "\"lines\":[[\"123\",\"x2\",\"20\"]]", "\"total\":\"40\"",
            "\"qr\":\"T-42\"", "\"code\":\"T-42\"", "\"footer\":\"Thanks\""};

    /** Rows of the bitmap that hold a dark pixel: [first, last, count of dark pixels]. */
    private static int[] ink(Bitmap b) {
        int first = -1, last = -1, dark = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if ((b.getPixel(x, y) & 0xFF) < 128) {
                    if (first < 0) first = y;
                    last = y;
                    dark++;
                }
        return new int[]{first, last, dark};
    }

    @Test
    public void drawsEachPartAndLeavesNoGapForMissingTitleOrCode() throws Exception {
        for (int w : new int[]{384, 576}) {
            Bitmap base = TicketRenderer.render(new JSONObject(), w);
            assertEquals(w, base.getWidth());
            int[] bare = ink(base);
            // No title: the first dash is the first thing drawn; no code: nothing but margin after the total.
            assertTrue(bare[0] < 8 + 14);
            assertTrue(base.getHeight() - bare[1] < 32 + 16);
            for (String part : PARTS) {
                Bitmap b = TicketRenderer.render(new JSONObject("{" + part + "}"), w);
                assertTrue(part + " at " + w, ink(b)[2] > bare[2]);
            }
        }
    }

    @Test
    public void qrDecodesBackToItsText() throws Exception {
        Bitmap b = TicketRenderer.render(new JSONObject("{\"title\":\"HUAY\",\"qr\":\"TK-2026-0042\",\"code\":\"X\"}"), 384);
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)));
        assertEquals("TK-2026-0042", new QRCodeReader().decode(bits).getText());
    }
}
