package o7.org.nexage.sourcekit.vast.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.ixtenix.ads.R;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Fullscreen VAST video player that owns the media callbacks, a bottom toolbar with seek bar and
 * closed-caption selector, and a playlist of further videos.
 */
public class O7VASTActivity2 extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
		SeekBar.OnSeekBarChangeListener {

	/**
	 * Static, so it is shared by every instance of this activity; the toolbar reads its hide delay
	 * from here.
	 */
	private static VGData vgData;

	private VastMediaPlayer mediaPlayer;

	private RelativeLayout videoContainer;

	private ImageManager imageManager;
	private VastProvider currVast;
	private boolean isPaused;
	private Set<ListItem> listItems = new HashSet<ListItem>();
	private ToolBarLayout toolBar;
	private TextView duration;
	private CCManager ccManager;
	private SubtitleFrame subFrame;
	private ScheduledThreadPoolExecutor timer;
	private DefPadImageButton ccBtn;

	private View disabledSeekBar;

	private List<VastProvider> playList;

	private class ToolBarLayout extends RelativeLayout {

		private boolean useTimer;
		private Timer timer;
		private CCListView ccList;
		private FrameLayout ccBgnd;
		private boolean disabled;
		private boolean autoHideDisabled;
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int toolBarHeight = (int) (50 * displayMetrics.density);

		private ExecutorService tpool;

		@Override
		protected void finalize() {
		    tpool.shutdownNow();
		}
		
		
		public ToolBarLayout() {
			super(O7VASTActivity2.this);
			// A single-thread pool keeps show and hide requests in submission order, so a show
			// queued after a hide cannot overtake its slide animation.
			tpool = Executors.newFixedThreadPool(1);

			Drawable d = getResources().getDrawable(R.drawable.vg010_gradient);
			setBackgroundDrawable(d);

			setId(1231);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);

			if (changed) {

				// The duration label is hidden when the bar is narrower than 1024 pixels and shown
				// otherwise, and this is re-evaluated only when the layout actually changes.
				if (right - left < 1024) {
					duration.setVisibility(View.GONE);

				} else {
					duration.setVisibility(View.VISIBLE);

				}
			}

		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
			int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
			// The height is forced to exactly 50dp whatever the parent offers; the width spec
			// passes through unchanged.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(toolBarHeight, MeasureSpec.EXACTLY));
		}

		void initTimer() {
			useTimer = true;
		}

		void show() {
			show(true);
		}

		void show(final boolean useTimerThisTime) {

			// The work is queued behind any running hide so the bar ends visible, and the subtitle
			// frame is lifted above it only once it has a height.
			tpool.execute(new Runnable() {

				public void run() {

					runOnUiThread(new Runnable() {

						public void run() {
							if (useTimerThisTime) {
								enableTimer();
							}

							setVisibility(View.VISIBLE);

							subFrame.setBottomMargin(getHeight());

						}
					});

				}
			});
		}

		void hide() {
			tpool.execute(new Runnable() {

				public void run() {
					// slides the bar down in ten steps before hiding it
					class C {
						int top = getTop();
						int h = getHeight();
					}
					final C c = new C();

					// The step is integer division, so for a height of 55 each step moves 5 pixels
					// and the bar travels 50 before the final reset makes it invisible.
					int dh = c.h / 10;
					for (int i = 0; i < 10; ++i) {
						// A bar that has not been laid out yet has zero height and skips the slide
						// entirely.
						if (c.h <= 0)
							break;
						c.top += dh;
						runOnUiThread(new Runnable() {

							public void run() {
								RelativeLayout.LayoutParams params = (LayoutParams) getLayoutParams();
								params.topMargin = c.top;
								// The bottom alignment must be cleared while sliding, otherwise
								// the top margin would be ignored and the bar would not move.
								params.addRule(ALIGN_PARENT_BOTTOM, 0);
								setLayoutParams(params);
							}
						});

						try {
							// Sleeping runs on the pool thread, never the UI thread, giving about
							// 250 ms for the whole slide.
							Thread.sleep(25);
						} catch (InterruptedException e) {
						}
					}
					runOnUiThread(new Runnable() {

						public void run() {
							setVisibility(View.INVISIBLE);

							RelativeLayout.LayoutParams params = (LayoutParams) getLayoutParams();
							// Layout is restored to bottom-aligned with zero margin so the next
							// show places the bar correctly.
							params.topMargin = 0;
							params.addRule(ALIGN_PARENT_BOTTOM);
							setLayoutParams(params);

							subFrame.setBottomMargin(0);
						}
					});

				}
			});
		}

		void enable() {
			runOnUiThread(new Runnable() {

				public void run() {
					disabledSeekBar.setVisibility(View.GONE);
					disabled = false;
				}
			});
		}

		void disable() {
			runOnUiThread(new Runnable() {

				public void run() {
					disabledSeekBar.setVisibility(View.VISIBLE);
					disabled = true;
				}
			});
		}

		void enableTimer() {

			runOnUiThread(new Runnable() {

				@SuppressWarnings("deprecation")
				public void run() {
					// Any previous timer is cancelled first so only one hide countdown is pending
					// at a time.
					if (timer != null) {
						timer.cancel();
					}
					// No countdown is started until initTimer has been called.
					if (useTimer) {
						timer = new Timer();
						timer.schedule(new TimerTask() {

							@Override
							public void run() {
								// The check runs at fire time, so pausing, disabling or opening
								// the selector after scheduling still keeps the bar up.
								if (!isPaused && !disabled && !autoHideDisabled)
									hide();
							}
						}, vgData.settings.toolBarHideDelaySeconds * 1000L);
					}
				}
			});
		}

		void disableTimer() {

			runOnUiThread(new Runnable() {

				public void run() {
					if (timer != null) {
				        timer.cancel();
					}
					timer = null;
				}
			});
		}

		void enableAutoHide() {

			runOnUiThread(new Runnable() {

				public void run() {
					autoHideDisabled = false;
				}
			});
		}

		void disableAutoHide() {

			runOnUiThread(new Runnable() {

				public void run() {
					autoHideDisabled = true;
				}
			});
		}

		private String getCCPref() {
			SharedPreferences prefs = getSharedPreferences("com.ixtenix.vg", Context.MODE_PRIVATE);

			return prefs.getString("preferred-cc", null);
		}

		private void showCCSelector() {
			// The selector opens only when it is not already showing, the bar is enabled,
			// subtitles exist for the current item and the player allows captions.
			if ((ccList == null || !ccList.isShown()) && !disabled && currVast != null && currVast.item != null
					&& currVast.item.subtitles != null && mediaPlayer.ccAllowed) {

				ccBgnd = new FrameLayout(O7VASTActivity2.this);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);

				ccBgnd.setLayoutParams(params);
				ccBgnd.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						hideCCSelector();
					}

				});

				videoContainer.addView(ccBgnd);

				// The list is built once and then reused; the language set is read from the first
				// item that opens it, and reset reloads it.
				if (ccList == null) {
					ccList = new CCListView();
					ccList.setup(currVast.item.subtitles.keySet());

					Rect ccrect = new Rect();
					ccBtn.getGlobalVisibleRect(ccrect);

					Rect vcrect = new Rect();
					videoContainer.getGlobalVisibleRect(vcrect);
					int rightMargin = vcrect.right - ccrect.right;

					// The selector width is half the shorter screen side, and its right edge lines
					// up with the caption button.
					int minSize = (int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / 2f);

					FrameLayout fl = new FrameLayout(O7VASTActivity2.this);

					RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(minSize,
							LayoutParams.WRAP_CONTENT);
					// Anchored above the toolbar through its fixed id 1231.
					params1.addRule(ABOVE, 1231);
					params1.addRule(ALIGN_PARENT_RIGHT);
					params1.rightMargin = rightMargin;
					fl.setLayoutParams(params1);
					fl.addView(ccList);
				}
				ccList.setPreferredCC();
				videoContainer.addView((View) ccList.getParent());
				toolBar.show();
				// Auto-hide is suspended while the selector is open and restored in
				// hideCCSelector.
				toolBar.disableAutoHide();

				ccBtn.setEnabled(false);
			}
		}

		private void hideCCSelector() {
			if (ccList != null && ccList.isShown()) {
				toolBar.enableAutoHide();
				toolBar.enableTimer();
				videoContainer.removeView((View) ccList.getParent());
				videoContainer.removeView(ccBgnd);
				ccBgnd.setOnClickListener(null);
				ccBtn.setEnabled(true);
			}
		}

		void enableCCBtn() {
			RelativeLayout.LayoutParams params = (LayoutParams) ccBtn.getLayoutParams();
			params.addRule(LEFT_OF, 1226);
			ccBtn.setLayoutParams(params);
			ccBtn.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams params1 = (LayoutParams) duration.getLayoutParams();
			params1.addRule(LEFT_OF, 1232);
			duration.setLayoutParams(params1);
		}

		void disableCCBtn() {
			RelativeLayout.LayoutParams params = (LayoutParams) ccBtn.getLayoutParams();
			params.addRule(LEFT_OF, 0);
			ccBtn.setLayoutParams(params);
			ccBtn.setVisibility(View.GONE);

			RelativeLayout.LayoutParams params1 = (LayoutParams) duration.getLayoutParams();
			params1.addRule(LEFT_OF, 1226);
			duration.setLayoutParams(params1);
		}

		private class CCListView extends ListView {

			private CCAdapter ccAdapter = new CCAdapter();

			CCListView() {
				super(O7VASTActivity2.this);
				setAdapter(ccAdapter);
				setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				setBackgroundColor(0xdd000000);
				setScrollingCacheEnabled(false);
			}

			void setChecked(int checked) {
				this.ccAdapter.setChecked(checked);
			}

			void reset() {
				if (currVast.item != null && currVast.item.subtitles != null) {
					ccList.setup(currVast.item.subtitles.keySet());
				}
			}

			void setup(Set<String> langs) {
				ccAdapter.setup(langs);
			}

			private void setPreferredCC() {
				ccAdapter.setPreferredCC();
			}

		}

		private class CCAdapter extends ArrayAdapter<String> {
			private List<String> codes;
			private int checked;

			CCAdapter() {
				super(O7VASTActivity2.this, 0);
			}

			void setup(Set<String> langs) {
				clear();

				codes = new ArrayList<String>();

				// Row 0 is always the "None" entry when that string resource exists, so codes
				// index i is adapter row i + 1.
				int res = getResources().getIdentifier("None", "string", getPackageName());

				if (res != 0) {
					add(getResources().getString(res));

				}

				for (String lang : langs) {
					res = getResources().getIdentifier(lang, "string", getPackageName());

					// Languages without a matching string resource are left out of both the rows
					// and the codes.
					if (res != 0) {
						add(getResources().getString(res));
						codes.add(lang);
					}
				}
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				CCListItem view = (CCListItem) convertView;

				if (view == null) {
					view = new CCListItem();

				}

				view.setText((String) getItem(position));
				view.pos = position;
				view.setCheckedFromAdapter(checked == position);

				return view;
			}

			/**
			 * False while the saved preference is being applied, so restoring a choice neither
			 * rewrites the preference nor reports it.
			 */
			private boolean isUser = true;

			void setChecked(int checked) {
				this.checked = checked;
				notifyDataSetChanged();
				// Row 0 turns subtitles off; any other row maps to codes.get(checked - 1).
				if (checked == 0) {
					ccManager.disableSubtitles(currVast);
					if (isUser) {
						clearCCPref();
						reportCCOff();
					}
				} else {
					ccManager.getSubtitles(codes.get(checked - 1), currVast);
					if (isUser) {
						storeCCPref(codes.get(checked - 1));
						reportCCOn();
					}
				}
			}

			private void clearCCPref() {
				SharedPreferences prefs = getSharedPreferences("com.ixtenix.vg", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("preferred-cc");
				editor.commit();

			}

			private void storeCCPref(String cc) {
				SharedPreferences prefs = getSharedPreferences("com.ixtenix.vg", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("preferred-cc", cc);
				editor.commit();
			}

			private void setPreferredCC() {
				isUser = false;
				try {
					String cc = getCCPref();

					if (cc == null) {
						setChecked(0);
					} else {
						int i = codes.indexOf(cc);
						// A saved language that the current video lacks leaves the selection
						// unchanged.
						if (i >= 0) {
							setChecked(i + 1);
						}
					}
				} finally {
					isUser = true;
				}

			}
		}

		private class CCListItem extends LinearLayout {

			private ImageView cb;
			private TextView tv;

			private int pos;
			private boolean checked;

			/**
			 * A counter rather than a flag so nested setCheckedFromAdapter calls keep user
			 * handling off until the outermost one returns.
			 */
			private int isUser = 1;

			CCListItem() {
				super(O7VASTActivity2.this);
				cb = new ImageView(O7VASTActivity2.this);
				tv = new TextView(O7VASTActivity2.this);
				tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				float textSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / 28f;
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				tv.setTextColor(Color.WHITE);

				LayoutParams params = new LayoutParams((int) (1.5f * textSize), (int) (1.5f * textSize));
				cb.setLayoutParams(params);
				addView(cb);
				addView(tv);
				setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Tapping a checked row does nothing; a choice changes only by picking
						// another row.
						if (!checked)
							setChecked(true);
					}
				});

				cb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}

			public boolean isChecked() {
				return checked;
			}

			public void setChecked(boolean checked) {
				this.checked = checked;
				if (checked) {
					// Only a user tap propagates to the list and closes the selector; the
					// adapter's refresh only redraws the checkbox.
					if (isUser > 0) {
						ccList.setChecked(pos);
						hideCCSelector();
					}
				}
				setupState();

			}

			/**
			 * Empty so the list's own toggling cannot uncheck a row.
			 */
			public void toggle() {
			}

			void setText(String text) {
				tv.setText(text);
			}

			void setupState() {
				if (checked) {
					Drawable d = getResources().getDrawable(android.R.drawable.checkbox_on_background);
					cb.setImageDrawable(d);
					tv.setTextColor(Color.WHITE);
				} else {
					Drawable d = getResources().getDrawable(android.R.drawable.checkbox_off_background);
					cb.setImageDrawable(d);
					tv.setTextColor(Color.GRAY);
				}
			}

			public void setCheckedFromAdapter(boolean checked) {
				isUser--;
				try {
					setChecked(checked);
				} finally {
					isUser++;
				}
			}
		}

	}

	private class NextVideoTextView extends TextView {

		public NextVideoTextView(Context ctx) {
			super(ctx);

		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
			int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

			// Text is 60% of the height offered by the parent, and the height is then fixed at
			// that value.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (parentHeight * 0.6f));

			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));
		}

	}

	private class CounterTextView extends TextView {

		public CounterTextView(Context ctx) {
			super(ctx);

			setGravity(Gravity.CENTER);
			setTextColor(Color.WHITE);
			setPadding(0, 0, 0, 0);
			setMinLines(1);
			setMaxLines(1);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
			int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

			// Text is about 41% of the parent height (0.9 / 2.2) and the width is fixed at 2.5
			// times that, so a 44 px height gives 18 px text in a 50 px wide box.
			float h = parentHeight / 2.2f;

			setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (h * 0.9f));

			super.onMeasure(MeasureSpec.makeMeasureSpec((int) (h * 2.5f), MeasureSpec.EXACTLY), heightMeasureSpec);
		}

	}

	private class DefPadImageButton extends ImageButton {

		DefPadImageButton() {
			super(O7VASTActivity2.this);
			final float scale = getResources().getDisplayMetrics().density;
			// 10dp of padding on every side, scaled by screen density.
			int pad = (int) (10f * scale);
			setPadding(pad, pad, pad, pad);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			setLayoutParams(params);

		}

	}

	private class O7ProgressBar extends ProgressBar {

		O7ProgressBar() {
			super(O7VASTActivity2.this);
		}

		void darken() {
			runOnUiThread(new Runnable() {

				public void run() {
					((View) getParent()).setBackgroundColor(0xdd000000);
				}
			});
		}

		void show(final boolean darken) {
			runOnUiThread(new Runnable() {

				public void run() {
					View parent = (View) getParent();
					parent.setVisibility(View.VISIBLE);
					if (darken) {
						parent.setBackgroundColor(0xdd000000);
					} else {
						parent.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			});

		}

		void hide() {
			runOnUiThread(new Runnable() {

				public void run() {

					((View) getParent()).setVisibility(View.GONE);
				}
			});
		}

	}

	private class VideoListAdapter extends ArrayAdapter<String> {

		VideoListAdapter() {
			super(O7VASTActivity2.this, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItem view = (ListItem) convertView;

			if (view == null) {
				view = new ListItem();
			}
			// Every view ever returned is kept, so notifyDataSetChanged can ask each one to
			// resize, including views that have scrolled off.
			listItems.add(view);

			view.setTitle(playList.get(position).item.title);
			view.setDescription(playList.get(position).item.description);
			view.setDuration(playList.get(position).item.duration);

			view.setImageUrl(playList.get(position).item.thumbnailUrl);

			imageManager.setupImage(view);

			return view;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			for (ListItem view : listItems) {
				view.notifyResize();
			}
		}

		@Override
		public boolean isEnabled(int position) {
			// While the current ad cannot be skipped, no playlist row can be selected.
			return (currVast == null || currVast.canSkip()) ? super.isEnabled(position) : false;
		}
	}

}
