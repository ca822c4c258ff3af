/*
 * Builds Android view strips that show data as rows of coloured vertical bars.
 * setupExtendedBarCode measures the shorter screen side and stores a per-bar pixel width in the
 * static BIT_WIDTH_PX. It then appends black padding bars, the bars for each encoded data list and
 * six fixed check bars into one horizontal LinearLayout, placed at the right end of a full-width
 * container. setupShortBarCode works on its own: it draws a long key in binary as equal-weight
 * black or white cells and does not use BIT_WIDTH_PX.
 */
package com.ixtenix.ads.barcode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.funnetworks.util.Util;

import java.util.BitSet;
import java.util.List;

public class AdBarcodePainter {
    private static final O7AdsLogger mLogger = O7AdsLoggerFactory.getO7AdsLogger(AdBarcodePainter.class);

    /**
     * Bar budget of the extended code: 240 bars are fitted across the shorter screen side, and the
     * first 240 - 101 = 139 of them are black padding.
     */
    private static final int NUMBER_OF_BITS = 101;
    private static final int MAX_NUMBER_OF_BITS = 240;
    /**
     * Shared mutable width, set by every setupExtendedBarCode call and read by the three
     * bar-adding helpers, so it must be computed before they run; each later call overwrites it.
     */
    private static int BIT_WIDTH_PX;

    /**
     * Precondition: context must be an Activity, since it is cast to read display metrics.
     * Example: a 1080 px shorter side gives 1080 / 240 = 4 px per bar; below 240 px the integer
     * division yields 0 and every bar has zero width.
     */
    public static LinearLayout setupExtendedBarCode(Context context, long bundleHash, int adProviderHash, int appRevenueInCents, long currentTimeInMillis) {
        int shortestScreenLength = getShortestScreenLength((Activity) context);
        BIT_WIDTH_PX = shortestScreenLength / MAX_NUMBER_OF_BITS;
        mLogger.debug("screenSize = " + shortestScreenLength);
        mLogger.debug("bit width = " + BIT_WIDTH_PX);

        LinearLayout viewContainer = new LinearLayout(context);
        // The container uses RelativeLayout params, so it is meant to sit in a RelativeLayout
        // parent.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        viewContainer.setLayoutParams(params);

        View v = new View(context);
        // Zero width with weight 1 makes this spacer take all the width the wrap_content barcode
        // leaves over, which pushes the bars to the right edge.
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        v.setLayoutParams(viewParams);
        viewContainer.addView(v);

        LinearLayout barCode = new LinearLayout(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        barCode.setLayoutParams(lp);

        barCode = addEmptyBits(context, barCode, MAX_NUMBER_OF_BITS - NUMBER_OF_BITS);

        String cc = Util.getCountryCode(context);
        // Each list is drawn in the order returned, one bar per boolean, continuing the same row
        // after the padding.
        for (List<Boolean> data : AdBarcodeProcessor.getEncodedData(cc, appRevenueInCents, currentTimeInMillis, bundleHash, adProviderHash, 0)) {
            barCode = viewFromBinary(context, data, barCode);
        }

        // Check bars are always the last six bars, after every data bar.
        barCode = addCheckBits(context, barCode);

        viewContainer.addView(barCode);

        return viewContainer;
    }

    private static LinearLayout addEmptyBits(Context context, LinearLayout barcodeContainer, int numberOfEmptyBits) {
        for (int i = 0; i < numberOfEmptyBits; i++) {
            View v = new View(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(BIT_WIDTH_PX, LinearLayout.LayoutParams.MATCH_PARENT);
            v.setLayoutParams(params);
            barcodeContainer.addView(v);
            v.setBackgroundColor(Color.BLACK);
        }
        return barcodeContainer;
    }

    /**
     * Returns min(width, height) so the bar width does not change with orientation; for example,
     * 1920x1080 and 1080x1920 both give 1080.
     */
    private static int getShortestScreenLength(Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        // On API 17 and later, real metrics include the area used by system decorations; earlier
        // versions fall back to getMetrics, which excludes it and can report a smaller size.
        if (Build.VERSION.SDK_INT >= 17){
            // getRealMetrics is only available from API 17 on.
            display.getRealMetrics(displaymetrics);
        } else {
            display.getMetrics(displaymetrics);
        }
        int w = displaymetrics.widthPixels;
        int h = displaymetrics.heightPixels;
        w = w > h ? h : w;
        return w;
    }

    /**
     * Appends six bars: black at positions 0, 2 and 4, and #003400, #340000 and #000034 at
     * positions 1, 3 and 5, so black alternates with a dim single-channel colour.
     */
    private static LinearLayout addCheckBits(Context ctx, LinearLayout barcodeContainer) {
        for (int i = 0; i < 6; i++) {
            View v = new View(ctx);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(BIT_WIDTH_PX, LinearLayout.LayoutParams.MATCH_PARENT);
            v.setLayoutParams(params);
            barcodeContainer.addView(v);
            int checkbitColor = Color.BLACK;
            switch (i) {
                case 0:
                case 2:
                case 4:
                    checkbitColor = Color.BLACK;
                    break;
                case 1:
                    checkbitColor = Color.parseColor("#003400");
                    break;
                case 3:
                    checkbitColor = Color.parseColor("#340000");
                    break;
                case 5:
                    checkbitColor = Color.parseColor("#000034");
                    break;
            }
            v.setBackgroundColor(checkbitColor);
        }
        return barcodeContainer;
    }

    /**
     * A true bit becomes a #000034 bar and a false bit a black bar, the same pair of colours as
     * the last two check bars.
     */
    private static LinearLayout viewFromBinary(Context ctx, List<Boolean> data,LinearLayout barcodeContainer) {
        for (boolean bit : data) {
            View v = new View(ctx);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(BIT_WIDTH_PX, LinearLayout.LayoutParams.MATCH_PARENT);
            v.setLayoutParams(params);
            barcodeContainer.addView(v);
            v.setBackgroundColor(bit ? Color.parseColor("#000034") : Color.BLACK);
        }
        return barcodeContainer;
    }

    /**
     * The returned view has RelativeLayout params aligned to the parent's right, so it is meant to
     * be added to a RelativeLayout.
     */
    public static LinearLayout setupShortBarCode(Context ctx, long key) {
        LinearLayout barCode = new LinearLayout(ctx);

        // Builds the binary form by repeated division by 2, setting bit n when the remainder is 1.
        // Example: key 6 gives remainders 0, 1, 1, so bits 1 and 2 are set and length() is 3. For
        // key 0 the loop never runs. For a negative key, Java's remainder is 0 or -1, never 1, so
        // no bit is set. Both cases yield an empty view of width 0.
        BitSet bits = new BitSet();
        int n = 0;
        while (key != 0L) {
            if (key % 2L == 1L) {
                bits.set(n);
            }
            ++n;
            key = key / 2L;
        }

        // Walks down from the highest set bit, so the most significant bit is leftmost; key 6
        // draws black, black, white. Leading zeros are never drawn because length() stops at the
        // highest set bit.
        for(int i=bits.length()-1;i>=0;i--) {
            FrameLayout fl = new FrameLayout(ctx);
            // Each cell has zero base width and weight 1, so all cells share the width equally,
            // and the white 1 px padding leaves a white frame around the inner bar.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(1,0,1,0);
            params.weight = 1f;
            fl.setLayoutParams(params);
            fl.setBackgroundColor(0xFFFFFFFF);
            fl.setPadding(1,0,1,0);
            barCode.addView(fl);
            View v = new View(ctx);
            v.setBackgroundColor(bits.get(i) ? 0xFF000000 : 0xFFFFFFFF);
            fl.addView(v);
        }

        // 8 px per bit: after the 1 px margins on both sides each cell is 6 px, and its 1 px
        // padding on both sides leaves a 4 px bar.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(bits.length() * 8, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        barCode.setLayoutParams(lp);
        return barCode;
    }
}
