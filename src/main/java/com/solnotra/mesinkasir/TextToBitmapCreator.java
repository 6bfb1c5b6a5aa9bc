/*
 * Draws text on a white ARGB_8888 bitmap, one text line per row, left-aligned at the padding. The
 * bitmap's width comes from the widest measured line and its height from the font's line height
 * times the line count, with padding on every side.
 */
package com.solnotra.mesinkasir;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Draws a multi-line text on a white bitmap, one text line per line, as wide as the longest line.
 */
public class TextToBitmapCreator {

    public Bitmap createBitmap(String text, float textSize, float padding, int color, Typeface typeface) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.LEFT);

        // The limit of -1 keeps trailing empty strings. "a\n" gives two lines, so a trailing
        // newline adds a blank row of height.
        String[] lines = text.split("\n", -1);
        float maxWidth = 0;
        for (String line : lines) {
            maxWidth = Math.max(maxWidth, paint.measureText(line));
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        int width = (int) Math.ceil(maxWidth + 2 * padding);
        // Example: two lines with a line height of 20 and padding of 4 give ceil(2 × 20 + 8) = 48
        // pixels.
        int height = (int) Math.ceil(lineHeight * lines.length + 2 * padding);
        // Bitmap.createBitmap rejects a zero size. Empty text with no padding gives a width of 0,
        // which becomes 1 here.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // The font's ascent is negative, so the first baseline falls where the tallest glyph's top
        // meets the padding. Each later line steps down one line height.
        float y = padding - metrics.ascent;
        for (String line : lines) {
            canvas.drawText(line, padding, y, paint);
            y += lineHeight;
        }
        return bitmap;
    }
}
