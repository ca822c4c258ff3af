/*
 * Shows a debug dialog that reports whether the dev backend is enabled and which backend URL is in
 * use, and offers a spinner of environment names for switching the backend. A touch listener and
 * the item-selected listener share the spinnerTouched flag: a touch must come first for a
 * selection to count. A counted selection stores or clears the backend override. It then asks the
 * publisher, if there is one, to refresh its configuration, reporting progress through toasts, and
 * finally re-reads the URL into the "Connected to" label.
 */
package com.cybeto.sdk.common;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtenix.talkingfriends.task.TaskFeedback;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.DefaultPublisher;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class ExternalDebugToolsDialog extends Dialog implements NonObfuscatable {
	private static final String TAG = ExternalDebugToolsDialog.class.getSimpleName();

	private DefaultPublisher publisher;

	/**
	 * Spinner positions index straight into this list, so its order is the order shown, and
	 * selection handling reads the chosen entry back by position.
	 */
	private List<String> enviromentsList = new ArrayList<String>();
	private Spinner spinner;
	private TextView textViewConnectedTo;

	public ExternalDebugToolsDialog(Context context, DefaultPublisher publisher) {
		super(context);

		this.publisher = publisher;

		enviromentsList.add("1");
		enviromentsList.add("usera");
		enviromentsList.add("userb");
		enviromentsList.add("userc");
		enviromentsList.add("userd");
		enviromentsList.add("dev");
		enviromentsList.add("dev2");
		enviromentsList.add("usere");
		enviromentsList.add("userf");
		enviromentsList.add("userg");
		enviromentsList.add("userh");
		enviromentsList.add("useri");
		enviromentsList.add("userj");
		enviromentsList.add("userj2");
		enviromentsList.add("userk");
		enviromentsList.add("userl");
		enviromentsList.add("userm");
		enviromentsList.add("sdk");
		enviromentsList.add("spock");
		enviromentsList.add("clear");


		// The list must be filled before this call, because createLayout hands it to the spinner's
		// adapter.
		setContentView(createLayout());
	}

	private View createLayout() {
		ScrollView scrollView = new ScrollView(getContext());
		LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		scrollView.setLayoutParams(scrollViewParams);

		LinearLayout rootLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rootLayoutParams.gravity = Gravity.CENTER;
		rootLayout.setLayoutParams(rootLayoutParams);
		rootLayout.setOrientation(LinearLayout.VERTICAL);

		scrollView.addView(rootLayout);

		TextView textViewDev = new TextView(getContext());
		// Read once when the layout is built, so the label and the spinner's enabled state do not
		// change while the dialog stays open.
		boolean isDevBackendEnabled = Utils.isDevBackendEnabled(getContext());
		if (isDevBackendEnabled) {
			textViewDev.setText("Dev backend enabled");
		} else {
			textViewDev.setText("Dev backend not enabled");
		}
		// Converts 10 dip to pixels with the display density and truncates, e.g. a density of 1.5
		// gives 15 px of bottom padding.
		textViewDev.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
				getContext().getResources().getDisplayMetrics()));
		rootLayout.addView(textViewDev);

		textViewConnectedTo = new TextView(getContext());
		// The same arguments are used again after a selection, so the label is always computed the
		// same way.
		String dev = Utils.getBackendUrl(getContext(), "https://sdk-backend.example", "https://api-backend.example", 0);
		textViewConnectedTo.setText("Connected to: " + dev);
		textViewConnectedTo.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
				getContext().getResources().getDisplayMetrics()));
		rootLayout.addView(textViewConnectedTo);

		spinner = new Spinner(getContext());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, enviromentsList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Selections that no touch came before, such as the one a Spinner reports when first laid
		// out, are ignored by the selection listener.
		spinner.setOnTouchListener(onTouchListener);
		spinner.setOnItemSelectedListener(onItemSelectedListener);
		// Without the dev backend the spinner is disabled, so the user cannot open it and the
		// override cannot be changed here.
		if (isDevBackendEnabled) {
			spinner.setEnabled(true);
		} else {
			spinner.setEnabled(false);
		}

		rootLayout.addView(spinner);

		return scrollView;
	}

	private View.OnClickListener triggerReward = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

		}
	};

	private View.OnClickListener triggerVideoReward = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	private View.OnClickListener triggerLowCurrency = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		}
	};

	/**
	 * Builds a vertical layout holding a centred "Debug tools" title at 20 dip, with a 10 dip top
	 * margin converted to pixels the same way as the padding above.
	 */
	private View createHeader() {
		LinearLayout layout = new LinearLayout(getContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		layout.setLayoutParams(layoutParams);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView header = new TextView(getContext());
		header.setText("Debug tools");
		header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		linearParams.gravity = Gravity.CENTER;
		linearParams.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext()
				.getResources().getDisplayMetrics()), 0, 0);

		header.setLayoutParams(linearParams);

		layout.addView(header);

		return layout;
	}

	/**
	 * Set by the touch listener and reset by the selection listener after every selection, whether
	 * or not it was acted on.
	 */
	private Boolean spinnerTouched = false;

	AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Only react to selections made by the user
			if (spinnerTouched) {

				Log.d(TAG, "Selected " + enviromentsList.get(position));

				// Matches by substring, so any entry containing "clear" removes the override;
				// every other entry is passed on as the override value.
				if (enviromentsList.get(position).contains("clear")) {
					Utils.clearBackendUrl(getContext());
				} else {
					Utils.overrideBackendUrl(getContext(), enviromentsList.get(position));
				}

				//refresh configuration from new backend url
				if (publisher != null) {
					// Each callback shows a short toast built from the dialog's context; errors
					// use a long toast with the exception message.
					publisher.forceRefresheConfiguration(new TaskFeedback<Boolean>() {
						@Override
						public void onStart() {
							Toast.makeText(getContext(), "Start fetching new config", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onCancel() {
							Toast.makeText(getContext(), "Cancel fetching new config", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onResults(Boolean results) {
							Toast.makeText(getContext(), "Fetching new config, result: " + results, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFinish(Boolean results) {
							Toast.makeText(getContext(), "Finish fetching new config, result: " + results, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onError(Exception ex) {
							Toast.makeText(getContext(), MessageFormat.format("Error fetching new config: {0}", ex.getMessage()), Toast.LENGTH_LONG).show();
						}
					});
				} else {
					// With no publisher, the override is stored but nothing reloads the
					// configuration.
					Toast.makeText(getContext(), "In order for the changes to take effect, please restart the app", Toast.LENGTH_SHORT).show();
				}

				// The label is updated right away from stored settings, before the configuration
				// refresh has finished.
				String dev = Utils.getBackendUrl(getContext(), "https://sdk-backend.example", "https://api-backend.example", 0);
				textViewConnectedTo.setText("Connected to: " + dev);
			}
			// Resetting here means a later selection is ignored unless another touch sets the flag
			// again.
			spinnerTouched = false;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			//empty on purpose
		}
	};

	View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			spinnerTouched = true;
			// Returning false leaves the touch unconsumed, so the Spinner still handles it and
			// opens its dropdown.
			return false;
		}
	};

	CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

		}
	};
}
