/*
 * Shows a full-screen, non-cancellable dialog with a large centered spinner over a translucent
 * grey background, optionally in immersive mode. The constructor builds the layout and leaves the
 * window unfocusable. show() displays it, reapplies the immersive flags and only then makes the
 * window focusable again, so focus is restored only once show() runs.
 */
package com.cybeto.sdk.adunit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

public class DialogSpinnerRedirect extends Dialog {

    /**
     * Always overwritten by the constructor and read again in show(), so the choice made at
     * construction governs every later show.
     */
    private boolean immersiveMode = true;

    public DialogSpinnerRedirect(Context context, boolean immersiveMode) {
        // The theme is looked up by name at runtime, and getIdentifier returns 0 when no style of
        // that name exists in the app package.
        super(context, context.getResources().getIdentifier("Bee7_video_unit_dialog_spinner_theme", "style", context.getPackageName()));

        this.immersiveMode = immersiveMode;

        if (immersiveMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Utils.setImmersiveModeFlags(getWindow().getDecorView());
        }

        // Make layout
        RelativeLayout spinnerBg = new RelativeLayout(context);
        spinnerBg.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT));
        // In #AARRGGBB form, the leading B3 alpha (179/255) makes the grey about 70% opaque, so
        // the screen behind stays faintly visible.
        spinnerBg.setBackgroundColor(Color.parseColor("#B3474945"));

        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams progressBarLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressBarLP);

        spinnerBg.addView(progressBar);

        // Set content
        setContentView(spinnerBg);

        // Not focusable until shown
        getWindow().setFlags(8, 8);
    }

    /**
     * Because this override stores nothing, no listener passed here is ever registered on the
     * dialog.
     */
    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        // Dismiss listeners are intentionally ignored
    }

    /**
     * Not calling super skips the default cancel on back, so only code can dismiss or cancel the
     * dialog.
     */
    @Override
    public void onBackPressed() {
        // Should not be closeable
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
            // A failed show is only logged, and the flag handling below still runs.
            Logger.debug("Bee7Dialog", e, "Failed to show dialog");
        }

        // Applied again after super.show() so the window being shown carries the immersive flags.
        if (immersiveMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Utils.setImmersiveModeFlags(getWindow().getDecorView());
        }

        // Make the window focusable again
        getWindow().clearFlags(8);
    }

}
