/*
 * Turns a ticket JSON object into a white bitmap of a given pixel width. render first maps the
 * JSON fields, in a fixed order, into a list of Op layout steps separated by dashed rules: title,
 * sub lines, kv pairs, three-column lines, total, an optional QR code, code and an optional
 * footer. It then sums every Op's height to size the bitmap before drawing, so height and draw
 * must agree on each kind's vertical extent. The Paint objects are shared between ops, and qr
 * encodes text with ZXing into a black-and-white bitmap that QR ops keep.
 */
package com.dalbeto.huayplus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Renders a ticket JSON object to a Bitmap with Canvas. */
final class TicketRenderer {
    private TicketRenderer() {}

    /**
     * Missing JSON keys come back from optString as empty strings, so an absent title yields a
     * zero-height CENTER op rather than an error; pad of 8 on each side leaves inner, e.g. 576 →
     * 560.
     */
    static Bitmap render(JSONObject t, int widthPx) throws Exception {
        int pad = 8;
        int inner = widthPx - pad * 2;
        // Widths of 576 px or more use base size 26, others 22; the other paints scale from it,
        // e.g. pHuge = 26 × 1.45 = 37.7.
        float f = widthPx >= 576 ? 26f : 22f; // scale with paper width
        Paint pReg = p(f, false);
        Paint pBold = p(f, true);
        Paint pHuge = p(f * 1.45f, true);
        Paint pPrice = p(f * 1.35f, true);
        pPrice.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        Paint pSmall = p(f * 0.82f, false);

        List<Op> ops = new ArrayList<>();
        ops.add(new Op(Op.CENTER, pHuge, t.optString("title")));
        JSONArray sub = t.optJSONArray("sub");
        if (sub != null) for (int i = 0; i < sub.length(); i++)
            ops.add(new Op(Op.CENTER, pSmall, sub.optString(i)));
        ops.add(Op.dash());
        JSONArray kv = t.optJSONArray("kv");
        if (kv != null) for (int i = 0; i < kv.length(); i++) {
            JSONArray row = kv.optJSONArray(i);
            // Each kv entry must itself be an array of label and value; non-array entries are
            // skipped and missing elements become empty strings.
            if (row != null) ops.add(new Op(pReg, pBold, row.optString(0), row.optString(1)));
        }
        ops.add(Op.dash());
        JSONArray lines = t.optJSONArray("lines");
        if (lines != null) for (int i = 0; i < lines.length(); i++) {
            JSONArray l = lines.optJSONArray(i);
            // Each lines entry is a name, a middle value and a right value; the middle one uses
            // the monospace bold price paint.
            if (l != null) ops.add(Op.row3(pReg, pPrice, pReg, l.optString(0), l.optString(1), l.optString(2)));
        }
        ops.add(Op.dash());
        ops.add(new Op(pHuge, pHuge, "\u0EA5\u0EA7\u0EA1", t.optString("total")));
        String qr = t.optString("qr", "");
        // The QR side is 300 on wide paper or 230 otherwise, capped at inner; e.g. widthPx 384
        // gives inner 368, so 230.
        if (!qr.isEmpty()) ops.add(Op.qr(qr, Math.min(inner, widthPx >= 576 ? 300 : 230)));
        ops.add(new Op(Op.CENTER, pPrice, t.optString("code")));
        String footer = t.optString("footer", "");
        if (!footer.isEmpty()) ops.add(new Op(Op.CENTER, pSmall, footer));

        // Total height is the top pad, every op's height, then four pads (32 px) of bottom margin.
        int h = pad;
        for (Op op : ops) h += op.height(inner);
        h += pad * 4;

        Bitmap bmp = Bitmap.createBitmap(widthPx, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        cv.drawColor(Color.WHITE);
        int y = pad;
        // y advances by the same height(inner) used for sizing, so drawing ends inside the bitmap.
        for (Op op : ops) {
            op.draw(cv, pad, y, inner);
            y += op.height(inner);
        }
        return bmp;
    }

    private static Paint p(float size, boolean bold) {
        Paint x = new Paint(Paint.ANTI_ALIAS_FLAG);
        x.setColor(Color.BLACK);
        x.setTextSize(size);
        x.setTypeface(Typeface.create(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL));
        return x;
    }

    /** QR code as a Bitmap. */
    static Bitmap qr(String text, int size) throws Exception {
        // MARGIN 1 keeps a one-module quiet zone; the bitmap takes the matrix's own size and is
        // filled one setPixel at a time.
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        Bitmap bmp = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                bmp.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        return bmp;
    }

    /**
     * kind selects which fields count: CENTER uses a and s1, KV uses a, b, s1 and s2, ROW3 uses a,
     * b, c and s1 to s3, QR uses img, DASH uses none.
     */
    private static final class Op {
        static final int CENTER = 1, KV = 2, ROW3 = 3, DASH = 4, QR = 5;
        int kind;
        Paint a, b, c;
        String s1, s2, s3;
        Bitmap img;

        Op(int kind, Paint a, String s1) { this.kind = kind; this.a = a; this.s1 = s1; }
        Op(Paint la, Paint va, String k, String v) {
            kind = KV; a = la; b = va; s1 = k; s2 = v;
        }
        static Op dash() { return new Op(DASH, null, ""); }
        static Op row3(Paint name, Paint qty, Paint price, String n, String q, String pr) {
            Op o = new Op(ROW3, name, n); o.b = qty; o.c = price; o.s2 = q; o.s3 = pr; return o;
        }
        static Op qr(String text, int size) throws Exception {
            Op o = new Op(QR, null, ""); o.img = TicketRenderer.qr(text, size); return o;
        }

        /**
         * Ascent is negative, so descent minus ascent is the full glyph span; 4 px of leading is
         * added and the result rounded up.
         */
        private static int lh(Paint p) {
            Paint.FontMetrics fm = p.getFontMetrics();
            return (int) Math.ceil(fm.descent - fm.ascent + 4);
        }

        int height(int inner) {
            switch (kind) {
                case KV:  return Math.max(lh(a), lh(b));
                case ROW3: return Math.max(lh(a), lh(b));
                case DASH: return 14;
                case QR:  return img.getHeight() + 6;
                // CENTER text that is empty takes no space, matching the early break in draw.
                default:  return s1 == null || s1.isEmpty() ? 0 : lh(a);
            }
        }

        void draw(Canvas cv, int x, int y, int inner) {
            switch (kind) {
                case KV: {
                    // y minus the negative ascent puts the glyph tops at y, then 2 px lower.
                    float base = y - a.getFontMetrics().ascent + 2;
                    cv.drawText(s1, x, base, a);
                    // The value is right-aligned by subtracting its measured width from the right
                    // edge.
                    cv.drawText(s2, x + inner - b.measureText(s2), base, b);
                    break;
                }
                case ROW3: {
                    // The baseline follows b, the middle column's paint, for all three texts.
                    float base = y - b.getFontMetrics().ascent + 2;
                    cv.drawText(s1, x, base, a);                       // ชื่อ ชิดซ้าย
                    cv.drawText(s2, x + (inner - b.measureText(s2)) / 2f, base, b); // จำนวน ตรงกลาง
                    cv.drawText(s3, x + inner - c.measureText(s3), base, c); // ราคา ชิดขวา
                    break;
                }
                case DASH: {
                    Paint d = new Paint();
                    d.setColor(Color.BLACK);
                    d.setStrokeWidth(2f);
                    d.setPathEffect(new DashPathEffect(new float[]{6, 5}, 0));
                    // 7 px down puts the line in the middle of the 14 px DASH height.
                    float yy = y + 7;
                    cv.drawLine(x, yy, x + inner, yy, d);
                    break;
                }
                case QR:
                    // Centered horizontally; the 3 px top offset is half of the 6 px added in
                    // height.
                    cv.drawBitmap(img, x + (inner - img.getWidth()) / 2f, y + 3, null);
                    break;
                default:
                    if (s1 == null || s1.isEmpty()) break;
                    float base = y - a.getFontMetrics().ascent + 2;
                    String text = s1;
                    // trim the text until it fits the line
                    while (a.measureText(text) > inner && text.length() > 1)
                        text = text.substring(0, text.length() - 1);
                    // If even one character is wider than inner, the centering offset goes
                    // negative and the text starts left of x.
                    cv.drawText(text, x + (inner - a.measureText(text)) / 2f, base, a);
                    break;
            }
        }
    }
}
