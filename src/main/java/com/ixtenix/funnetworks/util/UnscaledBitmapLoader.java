/*
 * Both decoders share one option with inScaled off, so an image from a density folder keeps its
 * pixel size. Example: a 100-pixel-wide image in drawable-mdpi decodes 100 wide on an xxhdpi
 * screen rather than 300.
 */
package com.ixtenix.funnetworks.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes bitmaps at their own size, without scaling them to the screen's density.
 */
public class UnscaledBitmapLoader {

    private static BitmapFactory.Options unscaled() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        return options;
    }

    public static Bitmap decodeByteArray(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length, unscaled());
    }

    public static Bitmap decodeResource(Resources resources, int id) {
        return BitmapFactory.decodeResource(resources, id, unscaled());
    }
}
