/*
 * Check box preference that, after the standard binding, turns off single-line mode on the title
 * view so long titles wrap.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.TextView;

/**
 * A check box setting whose title wraps onto more lines instead of being cut off.
 */
public class LongTitleCheckBoxPreference extends CheckBoxPreference {

    public LongTitleCheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // A layout without android.R.id.title is left exactly as bound.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
