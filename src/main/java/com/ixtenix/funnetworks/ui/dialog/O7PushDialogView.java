/*
 * Alert dialog view that adds a reward label with an optional icon to the inherited title, message
 * and buttons. In the layout editor it fills in sample texts and buttons. At runtime the reward
 * stays hidden until setPushRewardAmountAndIcon is called.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;

/**
 * Alert dialog with push title and message.
 *
 */
public class O7PushDialogView extends O7AlertDialogView {
	
	private TextView pushTextReward;
	
	public O7PushDialogView(Context context) {
		super(context);
	}

	public O7PushDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public O7PushDialogView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		pushTextReward = (TextView) findViewById(R.id.o7DialogPushTextReward);

		// Only the editor preview shows the sample title, text, "+2" reward, neutral and close
		// buttons.
		if(isInEditMode()) {
			title.setText(R.string.dialog_push_subscribe_title);
			message.setText(R.string.dialog_push_subscribe_text);
			pushTextReward.setText("+2");
			buttonPositive.setVisibility(View.GONE);
			buttonNegative.setVisibility(View.GONE);
			buttonNeutral.setVisibility(View.VISIBLE);
			buttonClose.setVisibility(View.VISIBLE);
		} else {
			pushTextReward.setVisibility(View.GONE);
		}
		
		if(customFont != null) {
		    pushTextReward.setTypeface(customFont);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		this.title.setText(title);
		// A null title removes the title view from the layout instead of leaving an empty line.
		if(title != null){
			this.title.setVisibility(View.VISIBLE);
		} else { // If title is null don't draw it.
			this.title.setVisibility(View.GONE);
		}
	}

	/**
	 * Set push rewards text and amount.
	 */
	public void setPushRewardAmountAndIcon(int pushTextReward, int iconID) {
		// For example, 5 gives "+5 ". The icon resource is placed on the right, and the label
		// becomes visible.
		this.pushTextReward.setText("+" + pushTextReward + " ");
		this.pushTextReward.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconID, 0);
		this.pushTextReward.setVisibility(View.VISIBLE);

	}
	
	/**
	 * Set push reward text color.
	 */
	public boolean setPushRewardTextColor(String colorRGB) {
		// Returns the inherited helper's result for the reward label.
		return super.setTextViewColor(pushTextReward, colorRGB);
	}


}
