package com.quaveren.sxvideoengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): draws a text layer from its
// ui JSON ("default" text, "fill", "stroke", "width" stroke width, "size") with Android's Canvas; with
// "adapt" the size shrinks until the text fits the ui "rect" [x, y, w, h] (by plain metrics, see fits).
public class SXTextUtils {
    public static Bitmap drawText(String json, String font, float[] offset) {
        return drawText(json, font, null, offset);
    }

    /** The style package is not applied; the text is drawn plain. offset receives the bitmap's shift. */
    public static Bitmap drawText(String json, String font, String stylePath, float[] offset) {
        JSONObject ui = parse(json);
        Paint paint = paint(ui, font);
        String[] lines = ui.optString("default").split("\n", -1);
        float stroke = (float) ui.optDouble("width", 0);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        float width = 0;
        for (String line : lines) width = Math.max(width, paint.measureText(line));
        int w = Math.max(1, (int) Math.ceil(width + 2 * stroke));
        int h = Math.max(1, (int) Math.ceil(lineHeight * lines.length + 2 * stroke));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++) {
            float y = stroke - fm.ascent + i * lineHeight;
            if (stroke > 0) {
                Paint sp = new Paint(paint);
                sp.setStyle(Paint.Style.STROKE);
                sp.setStrokeWidth(stroke);
                sp.setColor(color(ui.optString("stroke"), Color.BLACK));
                canvas.drawText(lines[i], stroke, y, sp);
            }
            canvas.drawText(lines[i], stroke, y, paint);
        }
        if (offset != null && offset.length >= 2) {
            offset[0] = -stroke;
            offset[1] = -stroke;
        }
        return bitmap;
    }

    /** The size the text is drawn at: "size", or with "adapt" the largest size up to it that fits "rect". */
    public static float getDrawTextSize(String json, String font, float[] offset) {
        return paint(parse(json), font).getTextSize();
    }

    private static Paint paint(JSONObject ui, String font) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize((float) ui.optDouble("size", 0));
        paint.setColor(color(ui.optString("fill"), Color.BLACK));
        if (font != null && new File(font).isFile()) paint.setTypeface(Typeface.createFromFile(font));
        JSONArray rect = ui.optJSONArray("rect");
        if (!ui.optBoolean("adapt") || rect == null || rect.length() < 4) return paint;
        String[] lines = ui.optString("default").split("\n", -1);
        float stroke = (float) ui.optDouble("width", 0);
        float size = paint.getTextSize();
        while (size > 1 && !fits(lines, size, stroke, rect)) size--;
        paint.setTextSize(size);
        return paint;
    }

    /** Plain metrics of the stand-in: a CJK character is size wide, any other half of it; a line is 1.2 size high. */
    private static boolean fits(String[] lines, float size, float stroke, JSONArray rect) {
        float width = 0;
        for (String line : lines) {
            float w = 0;
            for (char ch : line.toCharArray()) w += ch >= 0x2E80 ? size : size / 2;
            width = Math.max(width, w);
        }
        return width + 2 * stroke <= rect.optDouble(2) && 1.2f * size * lines.length + 2 * stroke <= rect.optDouble(3);
    }

    private static int color(String s, int def) {
        try {
            return Color.parseColor(s);
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
