/*
 * Shows a blocking end-user-agreement prompt until the user accepts it, storing acceptance as the
 * "accept" flag in the private "eula" preferences. showEulaMain returns at once when that flag is
 * set; otherwise it shows a yes/no question whose agreement text and read-more text are clickable
 * links. A link opens the full text in a web-view dialog when online, or an offline notice whose
 * OK button reopens the main prompt. Every dialog goes through preventClosing, so the user leaves
 * only by accepting, or by refusing, which finishes the activity.
 */
package com.ixtenix.funnetworks.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.AlignmentSpan;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.util.Util;

import java.util.Locale;

public class EulaDialog {

	/**
	 * Format pattern taking a language code, e.g. "de" from the default locale requests the
	 * eula-de.txt file; "en" is the fallback used in onPageFinished.
	 */
	private static final String EULA_URL = "http://cdn.legal.example/legal/android/eula-%s.txt";

	public static void showEulaMain(final Activity activity) {
		// Mode 0 is Context.MODE_PRIVATE; the web-view dialog reads and writes the same file and
		// key.
		final SharedPreferences prefs = activity.getSharedPreferences("eula", 0);
		if (prefs.getBoolean("accept", false)) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		preventClosing(builder);

		// Accepting stores the flag synchronously with commit, so a later showEulaMain call
		// returns immediately.
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean("accept", true).commit();
				dialog.dismiss();
			}
		});
		// Refusing dismisses the prompt and finishes the activity that hosts it.
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.finish();
			}
		});

		String eula = activity.getString(R.string.eula_eula);
		String readMore = activity.getString(R.string.eula_read_more);

		// add \n and read more string
		String msg = String.format(activity.getString(R.string.eula_do_you_accept), eula) + "\n\n" + readMore;

		// make span
		SpannableString span = new SpannableString(msg);

		// The spans are built before the dialog exists, so this holder lets their click handlers
		// reach the dialog assigned after create().
		class DialogHolder {
			AlertDialog dialog;
		}

		// set eula span
		final DialogHolder holder = new DialogHolder();
		// The span covers the first occurrence of the agreement text, so the eula_do_you_accept
		// format must insert that text for indexOf to find it.
		span.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				// The prompt is dismissed before the next dialog opens; it returns only through
				// the offline notice's OK button.
				holder.dialog.dismiss();
				if (Util.isOnline(activity)) {
					showEulaWebView(activity);
				} else {
					showEulaNoInternet(activity);
				}
			}
		}, msg.indexOf(eula), msg.indexOf(eula)+eula.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// set 'read more' span
		final int pos = msg.indexOf(readMore);
		// Both links behave the same; the read-more range also gets opposite alignment below,
		// which puts it at the trailing edge, e.g. the right side for left-to-right text.
		final int len = readMore.length();

		span.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				holder.dialog.dismiss();
				if (Util.isOnline(activity)) {
					showEulaWebView(activity);
				} else {
					showEulaNoInternet(activity);
				}
			}
		}, pos, pos+len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// align
		span.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), pos, pos+len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		builder.setMessage(span);

		AlertDialog dialog = builder.create();
		holder.dialog = dialog;
		// The message view can be looked up only after show(), and LinkMovementMethod is what lets
		// the clickable spans receive taps.
		dialog.show();
		((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Offline notice; OK reopens the main prompt, so the user cycles back until accepting or
	 * refusing.
	 */
	private static void showEulaNoInternet(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		preventClosing(builder);

		builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showEulaMain(activity);
			}
		});

		builder.setMessage(R.string.eula_no_internet);
		builder.show();
	}

	/**
	 * Web-view variant with the same accept and refuse outcomes as the main prompt, loading the
	 * agreement for the device language.
	 */
	private static void showEulaWebView(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		preventClosing(builder);

		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences prefs = activity.getSharedPreferences("eula", 0);
				prefs.edit().putBoolean("accept", true).commit();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.finish();
			}
		});

		builder.setView(activity.getLayoutInflater().inflate(R.layout.eula_dialog, null));

		AlertDialog dialog = builder.create();
		dialog.show();
		// Window sizing is applied after show(); outside landscape the height is set from 500 dp
		// and the width wraps content.
		int orientation = activity.getResources().getConfiguration().orientation;
		if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
			dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, Util.dpToPx(activity, 500));
		}

		TextView textView = (TextView) dialog.findViewById(R.id.eulaTextView);
		textView.setText(String.format(activity.getString(R.string.eula_do_you_accept), activity.getString(R.string.eula_eula)));

		WebView webView = (WebView) dialog.findViewById(R.id.eulaWebView);
		webView.setScrollbarFadingEnabled(false);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.setWebViewClient(new O7WebViewClient(dialog));
		// The language code comes from the default locale, e.g. "fr" requests the eula-fr.txt
		// file.
		webView.loadUrl(String.format(EULA_URL, Locale.getDefault().getLanguage()));
	}

	/**
	 * Stops the dialog closing through the back key or an outside touch, and consumes the first
	 * press of the search key; other keys pass through.
	 */
	private static void preventClosing(AlertDialog.Builder builder) {
		builder.setCancelable(false);

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
			}
		});
	}

	/**
	 * Hides the progress bar once loading ends, and replaces the dialog with the offline notice on
	 * load errors.
	 */
	private static class O7WebViewClient extends WebViewClient {

		private AlertDialog dialog;

		public O7WebViewClient(AlertDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The web view was inflated with the activity's layout inflater, so its context is
			// cast back to that activity to open the notice.
			dialog.dismiss();
			showEulaNoInternet((Activity) view.getContext());
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// A finished page with a non-empty title that is not already the English file triggers
			// loading the English file; the English file, or a page without a title, ends loading
			// by hiding the progress bar.
			if (view.getTitle() != null && !view.getTitle().equals("") && !url.equals(String.format(EULA_URL, "en"))) {
				view.loadUrl(String.format(EULA_URL, "en"));
			} else {
				dialog.findViewById(R.id.eulaProgressBar).setVisibility(View.GONE);
			}
		}
	};
}
