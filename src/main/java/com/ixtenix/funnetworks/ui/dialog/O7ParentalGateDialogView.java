/*
 * Shows two or three random entries from a string array and checks that the user presses, in
 * order, the keypad buttons whose numbers equal those entries' indexes. onFinishInflate finds the
 * child views and applies fonts. init binds the owning Dialog, picks the hidden indexes and wires
 * the keypad, clear and close buttons. Each keypad release goes to numberPressed, which fills the
 * next empty slot. On the last slot it locks the clear and close buttons, computes passed and
 * reports it 500 ms later, unless dismiss has cleared the dialog by then.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.Util;

import java.util.Random;

/**
 * Used to ensure user is an adult.
 *
 */
public class O7ParentalGateDialogView extends RelativeLayout implements O7DialogInterface {

	/**
	 * Hidden indexes are drawn from 0 to 5. Each one selects an entry of dialog_parental_numbers
	 * and must equal the integer label of the button the user presses.
	 */
	private static final int NUM_OF_INPUT_NUMBERS = 6;
	/**
	 * This field is static, so every instance shares the count set by the latest init call.
	 * resetShowNumbers and numberPressed both branch on it being 2 or 3.
	 */
	private static int NUM_OF_SHOW_NUMBERS;
	
	/**
	 * The last digit stays on screen this long before OnInputFinishedListener receives the result.
	 */
	private static final int DIALOG_CLOSE_TIMEOUT_MS = 500;
	private static final int DEFAULT_NUMBER_OF_INPUTS = 3;

	private TextView title;
	private TextView message;

	private TextView numberShowFirst;
	private TextView numberShowSecond;
	private TextView numberShowThird;

	private TextView numberInputFirst;
	private TextView numberInputSecond;
	private TextView numberInputThird;
	private ImageView numberInputClear;

	private ViewGroup buttonsLayout1;
	private ViewGroup buttonsLayout2;

	private ImageView buttonClose;
	private LinearLayout mainLayout;

	private OnCloseButtonListener onCloseButtonListener;
	private OnInputFinishedListener onInputFinishedListener;

	private Dialog dialog;

	/**
	 * Both arrays are allocated in init with one slot per shown number. numberPressed fills
	 * inputNumbers at the same positions as shownNumbers.
	 */
	private int[] shownNumbers;
	private int[] inputNumbers;
	
	private Typeface customFont;
	private Typeface semiBoldTypeface;
    private Typeface extraBoldTypeface;

	private boolean initialised = false;
	/**
	 * Stays null until the first complete entry; after that it holds the result of the last check.
	 */
	private Boolean passed = null;
	/**
	 * Set to "correct" or "incorrect" when the result is reported. dismiss sets it to
	 * "force-close" only if it is still empty.
	 */
	private String exitReason = "";

	/**
	 * Called when user clicks the close button.
	 */
	public interface OnCloseButtonListener {
		void onCloseButton(Dialog dialog);
	}

	/**
	 * Called when the user has entered all numbers, with the result of the check.
	 */
	public interface OnInputFinishedListener {
		void onInputFinished(Dialog dialog, boolean passed);
	}

	public O7ParentalGateDialogView(Context context) {
		super(context);
	}

	public O7ParentalGateDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public O7ParentalGateDialogView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		mainLayout = (LinearLayout) findViewById(R.id.o7DialogMainLayout);
		title = (TextView) findViewById(R.id.o7DialogParentalTitle);
		message = (TextView) findViewById(R.id.O7DialogParentalMessageTextView);

		numberShowFirst = (TextView) findViewById(R.id.o7DialogParentNumberShowFirst);
		numberShowSecond = (TextView) findViewById(R.id.o7DialogParentNumberShowSecond);
		numberShowThird = (TextView) findViewById(R.id.o7DialogParentNumberShowThird);

		numberInputFirst = (TextView) findViewById(R.id.o7DialogParentNumberInputFirst);
		numberInputSecond = (TextView) findViewById(R.id.o7DialogParentNumberInputSecond);
		numberInputThird = (TextView) findViewById(R.id.o7DialogParentNumberInputThird);
		numberInputClear = (ImageView) findViewById(R.id.o7DialogParentNumberInputClear);

		buttonsLayout1 = (ViewGroup) findViewById(R.id.o7DialogParentButtonsLayout1);
		buttonsLayout2 = (ViewGroup) findViewById(R.id.o7DialogParentButtonsLayout2);

		buttonClose = (ImageView) findViewById(R.id.o7DialogButtonClose);
		
		// In the layout editor the fonts stay null, so the styling below is skipped and only the
		// inflated views are used.
		if(!isInEditMode()){
			clearInputNumbers();
			
			semiBoldTypeface = Util.loadCustomFont(getContext().getString(R.string.info_web_screen_semi_bold_typeface), getContext().getAssets());
	        extraBoldTypeface = Util.loadCustomFont(getContext().getString(R.string.info_web_screen_extra_bold_typeface), getContext().getAssets());
			customFont = Util.loadCustomFont(getContext().getString(R.string.O7DialogPathToCustomFont), getContext().getAssets());
		}
		
		if(customFont != null){
		    title.setTypeface(customFont);
		}

		// When the extra bold font loads, it replaces customFont on the title and the title text
		// is upper-cased. The message, digits and six keypad buttons are restyled too.
		if(extraBoldTypeface != null){
		    title.setTypeface(extraBoldTypeface);
		    title.setText(title.getText().toString().toUpperCase());
		    message.setTypeface(semiBoldTypeface);
		    numberShowFirst.setTypeface(extraBoldTypeface);
		    numberShowSecond.setTypeface(extraBoldTypeface);
		    numberShowThird.setTypeface(extraBoldTypeface);
		    numberInputFirst.setTypeface(extraBoldTypeface);
		    numberInputSecond.setTypeface(extraBoldTypeface);
		    numberInputThird.setTypeface(extraBoldTypeface);
		    ((Button) findViewById(R.id.O7DialogParentalButton0)).setTypeface(extraBoldTypeface);
		    ((Button) findViewById(R.id.O7DialogParentalButton1)).setTypeface(extraBoldTypeface);
		    ((Button) findViewById(R.id.O7DialogParentalButton2)).setTypeface(extraBoldTypeface);
		    ((Button) findViewById(R.id.O7DialogParentalButton3)).setTypeface(extraBoldTypeface);
		    ((Button) findViewById(R.id.O7DialogParentalButton4)).setTypeface(extraBoldTypeface);
		    ((Button) findViewById(R.id.O7DialogParentalButton5)).setTypeface(extraBoldTypeface);
		    // Fixes the panel width to its background's intrinsic width, so mainLayout must have a
		    // background drawable.
		    ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
		    params.width = mainLayout.getBackground().getIntrinsicWidth();
		    mainLayout.setLayoutParams(params);
		} 
	}
	
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no background on this view, the width is capped AT_MOST at the panel background's
        // intrinsic width and the parent's width spec is ignored.
        if(getBackground() == null){
            super.onMeasure(MeasureSpec.makeMeasureSpec(mainLayout.getBackground().getIntrinsicWidth(), MeasureSpec.AT_MOST), heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

	@Override
	public void cancel() {
		//no implementation
	}

	@Override
	public void dismiss() {
		//Dismissing without a result counts as a forced close.
		if(TextUtils.isEmpty(exitReason)){
			exitReason = "force-close";
		}
		// Clearing the dialog stops the pending input callback and the close listener from firing
		// after dismissal; the next show initialises the view again with its dialog and no input.
		dialog = null;
		initialised = false;
		clearInputNumbers();
		numberInputClear.setEnabled(true);
	}

	@Override
	public View getDialogView() {
		return this;
	}
	
	/**
	 * Initialize Parental Gate dialog view for predefined number of inputs.
	 */
	public void init(Dialog dialog){
		// Defaults to three hidden numbers.
		init(dialog, DEFAULT_NUMBER_OF_INPUTS);
	}

	/**
	 * Initialize Parental Gate dialog view.
	 * @param dialog Child dialog using this view.
	 * @param numberOfShownNumbers Number of inputs expected from the user.
	 */
	public void init(Dialog dialog, int numberOfShownNumbers) {
		
		this.dialog = dialog;
		// Must be set before the arrays are sized and before resetShowNumbers, which reads indexes
		// 0 and 1 and, when the count is 3, index 2.
		NUM_OF_SHOW_NUMBERS = numberOfShownNumbers;
		
		shownNumbers = new int[NUM_OF_SHOW_NUMBERS];
		inputNumbers = new int[NUM_OF_SHOW_NUMBERS];
		
		//For showing only two numbers, hide the third node and adjust number padding accordingly.
		if(NUM_OF_SHOW_NUMBERS == 2) {
			numberShowThird.setVisibility(View.GONE);
			numberInputThird.setVisibility(View.GONE);
			numberShowSecond.setPadding(0, 0, Util.convertDpToPx(getContext().getResources().getDisplayMetrics(), getContext().getResources().getDimension(R.dimen.o7_dialog_two_number_parental_gate_show_number_padding)), 0);
			numberInputSecond.setPadding(0, 0, Util.convertDpToPx(getContext().getResources().getDisplayMetrics(), getContext().getResources().getDimension(R.dimen.o7_dialog_two_number_parental_gate_input_number_padding)), 0);
			numberShowFirst.setPadding(Util.convertDpToPx(getContext().getResources().getDisplayMetrics(), getContext().getResources().getDimension(R.dimen.o7_dialog_two_number_parental_gate_show_number_padding)), 0, 0, 0);
			numberInputFirst.setPadding(Util.convertDpToPx(getContext().getResources().getDisplayMetrics(), getContext().getResources().getDimension(R.dimen.o7_dialog_two_number_parental_gate_input_number_padding)), 0, 0, 0);
		} 

		// Runs after the arrays exist, so each init draws fresh numbers.
		resetShowNumbers();
		
		addButtonListeners(buttonsLayout1);
		addButtonListeners(buttonsLayout2);		
		
		// Clearing only acts while the button is enabled; numberPressed disables it once the last
		// digit is in.
		numberInputClear.setOnTouchListener(new ButtonOnActionTouchListener(){
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);

				if(v.isEnabled()){
					clearInputNumbers();
				}
			}
		});
		
		buttonClose.setOnTouchListener(new ButtonOnActionTouchListener(){	
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				// Needs both a listener and a bound dialog. After a completed entry the listener
				// is null until setOnCloseButtonListener is called again.
				if(onCloseButtonListener != null && O7ParentalGateDialogView.this.dialog != null){
					onCloseButtonListener.onCloseButton(O7ParentalGateDialogView.this.dialog);
				}
				
			}
		});
		
		// RateThisApp-style callers can check isInitialised to decide whether init must run again
		// after dismiss.
		initialised = true;
	}
	
	/**
	 * Add button listener.
	 */
	private void addButtonListeners(ViewGroup viewGroup){
		// Only direct Button children of each group become keypad keys; other children are
		// skipped.
		for(int i=0; i<viewGroup.getChildCount(); i++){
			if(viewGroup.getChildAt(i) instanceof Button){
				
				Button button = (Button) viewGroup.getChildAt(i);
				
				// Each button background is replaced with a BitmapDrawable built from a bitmap of
				// the current background.
				Bitmap bmp = Util.drawableToBitmap(button.getBackground());
				BitmapDrawable drawable = new BitmapDrawable(getResources(), bmp);
				button.setBackgroundDrawable(drawable);
				
				button.setOnTouchListener(new ButtonOnActionTouchListener(){
					@Override
					public void onRelease(View v, MotionEvent event) {
						super.onRelease(v, event);
						
						String number = ((Button) v).getText().toString();
						// The label must parse as an integer, otherwise parseInt throws
						// NumberFormatException. The parsed value is what gets compared with the
						// hidden index.
						numberPressed(Integer.parseInt(number));
					}
				});
			}
		}
	}
	
	/**
	 * Reset the numbers displayed to user.
	 */
	private void resetShowNumbers(){
		// Example: if nextInt returns 4, 0 and 5, the first slot shows numbers[4] and the expected
		// presses are 4, 0, 5.
		Random random = new Random();
		String[] numbers = getResources().getStringArray(R.array.dialog_parental_numbers);
		
		for(int i=0; i<shownNumbers.length; i++){
			shownNumbers[i] = random.nextInt(NUM_OF_INPUT_NUMBERS); 
		}
		
		numberShowFirst.setText(numbers[shownNumbers[0]]);
		numberShowSecond.setText(numbers[shownNumbers[1]]);
		// The third slot is filled only for three numbers; for two it was hidden in init.
		if(NUM_OF_SHOW_NUMBERS == 3) {
			numberShowThird.setText(numbers[shownNumbers[2]]);
		}
	}
	
	/**
	 * Clear input numbers.
	 */
	private void clearInputNumbers() {
		// Setting the text to null empties each slot, which is the condition numberPressed uses to
		// find the next free slot.
		numberInputClear.setVisibility(View.INVISIBLE);
		numberInputFirst.setText(null);
		numberInputSecond.setText(null);
		numberInputThird.setText(null);
	}
	
	/**
	 * Set next number input.
	 */
	private void numberPressed(int number){
		
		// The clear button appears as soon as one digit is entered.
		numberInputClear.setVisibility(View.VISIBLE);
		
		// Fills the first empty slot and stops there.
		if((numberInputFirst.getText() == null || numberInputFirst.getText().equals(""))){
			inputNumbers[0] = number;
			numberInputFirst.setText(number + "");
			return;
		}
		
		if((numberInputSecond.getText() == null || numberInputSecond.getText().equals(""))){
			inputNumbers[1] = number;
			numberInputSecond.setText(number + "");
			// With three numbers, filling the second slot waits for one more press. With two,
			// control falls through to the final check.
			if(NUM_OF_SHOW_NUMBERS == 3) {
				return;
			}
			// 2 inputs, continue to third if.
		} 
		
		if(NUM_OF_SHOW_NUMBERS == 3 && (numberInputThird.getText() == null || numberInputThird.getText().equals(""))){
			inputNumbers[2] = number;
			numberInputThird.setText(number + "");
		}
		
		// From here the entry is complete: clearing is disabled, and the close button loses both
		// its listener and its touch handler.
		numberInputClear.setEnabled(false);
		numberInputClear.setVisibility(View.INVISIBLE);
		
		onCloseButtonListener = null;
		buttonClose.setClickable(false);
		buttonClose.setOnTouchListener(null);
		
		//Check if numbers match
		
		passed = true;
		
		// Uses a non-short-circuit AND over every position. For example, shown {4,0,5} and input
		// {4,1,5} gives true, then false, then stays false.
		for(int i=0; i<shownNumbers.length; i++){
			passed = passed & shownNumbers[i] == inputNumbers[i];
		}
		
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// dismiss nulls dialog, so a result still pending after dismissal is not reported
				// and exitReason keeps its force-close value.
				if(onInputFinishedListener != null && dialog != null){
					exitReason = passed ? "correct" : "incorrect";
					onInputFinishedListener.onInputFinished(dialog, passed);
				}
			}
		}, DIALOG_CLOSE_TIMEOUT_MS);
	}
	
	public boolean isInitialised() {
		return initialised;
	}
	public OnCloseButtonListener getOnCloseButtonListener() {
		return onCloseButtonListener;
	}
	public void setOnCloseButtonListener(OnCloseButtonListener onCloseButtonListener) {
		this.onCloseButtonListener = onCloseButtonListener;
	}
	public void setOnInputFinishedListener(OnInputFinishedListener onInputFinishedListener) {
		this.onInputFinishedListener = onInputFinishedListener;
	}

	public Boolean getPassed() {
		return passed;
	}

	public String getExitReason() {
		return exitReason;
	}
	
}
