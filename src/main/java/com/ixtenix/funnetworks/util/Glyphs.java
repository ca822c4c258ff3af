/*
 * Renders a text string as a bold outlined bitmap: a thick stroke pass in one color and a fill
 * pass in another, drawn at the same spot. The first method derives the stroke width from the text
 * size. The second sizes the bitmap to the text plus one stroke width of margin on each side.
 */
package com.ixtenix.funnetworks.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Typeface;

public class Glyphs {

    public static Bitmap getBitmap(String txt, int textSize, String color,
                                   boolean thin, boolean inverted) {

        // Stroke width is a sixth of the size for thin text and a quarter otherwise, e.g. size 24
        // gives 4 or 6.
        float textStrokeSize = textSize / (thin ? 6f : 4f);

        return getBitmap(txt, textSize, textStrokeSize, color, inverted);
    }

    public static Bitmap getBitmap(String txt, float textSize,
                                   float textStrokeSize, String color, boolean inverted) {
        Paint paintStroke = new Paint();
        // Not inverted gives a colored outline with white fill; inverted swaps them.
        // Color.parseColor throws IllegalArgumentException for an unknown color string.
        if (!inverted) {
            paintStroke.setColor(Color.parseColor(color));
        } else {
            paintStroke.setARGB(255, 255, 255, 255);
        }
        paintStroke.setTextSize(textSize);
        paintStroke.setTypeface(Typeface.DEFAULT_BOLD);
        paintStroke.setStyle(Style.STROKE);
        paintStroke.setStrokeWidth(textStrokeSize);
        paintStroke.setStrokeJoin(Join.ROUND);
        paintStroke.setAntiAlias(true);

        Paint paint = new Paint();
        if (!inverted) {
            paint.setARGB(255, 255, 255, 255);
        } else {
            paint.setColor(Color.parseColor(color));
        }
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setAntiAlias(true);

        // ascent() is negative, so its negation is the height above the baseline; each side gets
        // an extra stroke width so the outline is not clipped.
        int fontAbove = Math.round(-paintStroke.ascent() + textStrokeSize);
        int fontBelow = Math.round(paintStroke.descent() + textStrokeSize);

        int width = Math.round(paint.measureText(txt) + 2 * textStrokeSize);

        int height = fontAbove + fontBelow;

        // With an empty string and zero stroke width the size would be zero, which createBitmap
        // rejects, so a 1x1 bitmap is used.
        if (width == 0 || height == 0) {
            width = height = 1;
        }

        Bitmap onlyStrokeBitmap = Bitmap.createBitmap(width, height,
                Config.ARGB_8888);
        Canvas myStrokeCanvas = new Canvas(onlyStrokeBitmap);
        // The stroke is drawn first and the fill over it, so the fill covers the inner half of the
        // outline and only the outer band stays visible.
        myStrokeCanvas.drawText(txt, textStrokeSize, fontAbove, paintStroke);
        myStrokeCanvas.drawText(txt, textStrokeSize, fontAbove, paint);

        return onlyStrokeBitmap;

    }

}
