package o7.org.nexage.sourcekit.vast.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.ixtenix.ads.R;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.S2SVideoManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import o7.org.nexage.sourcekit.vast.VASTPlayer;
import o7.org.nexage.sourcekit.vast.model.VASTModel;

public class O7VASTActivity2 extends Activity
implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener,
MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
SeekBar.OnSeekBarChangeListener {

	private static VGData vgData;

	private static S2SVideoManager adManager;

	private ClickZone clickZone;
	private ToolBarLayout toolBar;

	private VastProvider currVast;

	private boolean isPaused;

	private interface InstreamAd {
		boolean fetchAd();
		boolean usingOwnPlayer();
		void startAd(Runnable done);
		void onCompletion();
		void onError();
		void onPlay();
		void onPause();
		void onResume();
		void stopPlaying();
		void adError();
		boolean canSkip();
		String getUrl();
		InstreamAd getProvider();
	}

	private abstract static class VastProvider {
		abstract void setupVastPlayer(O7VASTActivity2 vastActivity);
		abstract VASTPlayer getPlayer();
		boolean disableUI;
		boolean disableUI() {
			return disableUI;
		}
		long tm;
		VGData.Item item;
		long tmStopped;

		int click;

		void initStats() {
			// Stats are reset only when playback starts from the beginning or before it; a resume
			// from a positive position keeps the quartile, click and completion state.
			if (currentPos <= 0) {
				initStatsOnReplay();
				replay = 0;
			}
		}
		void initStatsOnReplay() {
			quartile = 0;
			completed = false;
			click = 0;
		}
		List<CCManager.SubtitleElt> subtitles;
		List<String> currSubtitle;
		private long lastSubGet;
		private long lastSubCancel;
		void setupSubtitles(final List<CCManager.SubtitleElt> subtitles) {
			// Subtitles are applied only if the latest request mark is newer than the latest
			// cancel, so a result arriving after a cancel is ignored. They are set on the main
			// thread.
			if (lastSubGet > lastSubCancel) {
				Util.postOnMainThread(new Runnable() {
					@Override
					public void run() {
						VastProvider.this.subtitles = subtitles;
						Logger.debug("==963==", "subtitles = " + subtitles);
					}
				});
			}
		}
		void markSubGet() {
			lastSubGet = System.currentTimeMillis();
		}
		void markSubCancel() {
			lastSubCancel = System.currentTimeMillis();
		}

		void onStart(Runnable done) {
			done.run();
		}
		public void onCompletion() {
			// nothing
		}
		public void onPlay() {
			// nothing
		}
		public void onPause() {
			// nothing
		}
		public void onResume() {
			// nothing
		}
		public void onError() {
			// nothing
		}
		public void stopPlaying() {
			// nothing
		}
		public boolean canSkip() {
			return true;
		}

		boolean usingOwnPlayer() {
			return false;
		}

		int currentPos;
		int quartile;
		int replay;
		boolean completed;
	}

	private static class CompletedVastProvider extends VastProvider {
		VASTPlayer vp;
		CompletedVastProvider(long tm, VASTPlayer vp) {
			this.tm = tm;
			this.vp = vp;
			this.disableUI = true;
		}
		@Override
		void setupVastPlayer(O7VASTActivity2 vastActivity) {
			vastActivity.prepareVideo(this);
		}
		@Override
		VASTPlayer getPlayer() {
			return vp;
		}
	}

	private static class InstreamVastProvider extends VastProvider {
		private InstreamAd adProvider;

		InstreamVastProvider(long tm, InstreamAd adProvider) {
			this.tm = tm;
			this.disableUI = true;
			this.adProvider = adProvider;
		}
		@Override
		void setupVastPlayer(O7VASTActivity2 vastActivity) {
			vastActivity.prepareVideo(this);
		}
		@Override
		VASTPlayer getPlayer() {
			// The player is a fresh wrapper on each call whose model only supplies the media URL
			// from the instream provider; the null arguments mean nothing else on it is set up.
			return new VASTPlayer(null, null) {
				@Override
				public VASTModel getVastModel() {
					return new VASTModel(null) {
						@Override
						public String getPickedMediaFileURL() {
							return adProvider.getUrl();
						}
					};
				}
			};
		}

		@Override
		void onStart(Runnable done) {
			adProvider.startAd(done);
		}

		@Override
		public void onCompletion() {
			adProvider.onCompletion();
		}
		@Override
		public void onPlay() {
			adProvider.onPlay();
		}
		@Override
		public void onPause() {
			adProvider.onPause();
		}
		@Override
		public void onResume() {
			adProvider.onResume();
		}
		@Override
		public void onError() {
			adProvider.onError();
		}
		@Override
		public void stopPlaying() {
			adProvider.stopPlaying();
		}
		@Override
		public boolean canSkip() {
			return adProvider.canSkip();
		}
		@Override
		boolean usingOwnPlayer() {
			return adProvider.usingOwnPlayer();
		}
	}

	private static class AdQManager {

		private Queue<VastProvider> vps;
		private Lock lock;
		private Condition cond;
		private Condition verifyCond;

		private ExecutorService adqpool;

		private static Context ctx;

		private String userAgent;
		private int download;

		AdQManager() {
			vps = new LinkedList<VastProvider>();
			lock = new ReentrantLock();
			cond = lock.newCondition();
			verifyCond = lock.newCondition();
			adqpool = Executors.newFixedThreadPool(1);
		}
		void destroy() {
		}
		boolean fetchAd() {
			return fetchAd(O7VASTActivity2.vgData.settings.waitForAdSeconds);
		}
		/**
		 * Synchronized on the manager, so concurrent callers through fetchAd() are serialized.
		 */
		synchronized boolean fetchAd(long wait) {
			return false;
		}
		void injectInstreamAd(VastProvider instream) {
			lock.lock();
			try {
				long now = System.currentTimeMillis();
				vps.offer(instream);
				Logger.debug("==344==", "vps = " + vps);
			} finally {
				lock.unlock();
			}
		}
		boolean fetchAd010() {
			boolean ret = true;
			boolean haveAd = haveAd();
			Logger.debug("==1400==", "haveAd = " + haveAd);
			// haveAd is called a second time here; it may drop stale entries between the logged
			// value and this test.
			if (!haveAd()) {
				Logger.debug("==1400==", "fetchAd");
				Future<VASTPlayer> fv = adManager.fetchAd();
				try {
					// Blocks until the manager's future completes. An interruption, a failure or a
					// null player all make the call return false without queuing anything.
					VASTPlayer vp = fv.get();
					Logger.debug("==992==", "ad vp = " + vp);
					if (vp != null) {
						lock.lock();
						try {
							long now = System.currentTimeMillis();
							vps.offer(new CompletedVastProvider(now, vp));
						} finally {
							lock.unlock();
						}
					} else {
						ret = false;
					}
				} catch (InterruptedException e) {
					ret = false;
				} catch (ExecutionException e) {
					ret = false;
				}
			}
			return ret;
		}
		private boolean haveAd() {
			lock.lock();
			try {
				while (!vps.isEmpty()) {
					VastProvider vp = vps.peek();
					long now = System.currentTimeMillis();
					// Entries older than vastValidSeconds are dropped from the head until a fresh
					// one is found; with a validity of 10 seconds, an ad queued 12 seconds ago is
					// discarded. The queue is left holding only a fresh head or nothing.
					if (now - vp.tm < O7VASTActivity2.vgData.settings.vastValidSeconds * 1000L) {
						return true;
					}
					vps.poll();
				}
				return false;
			} finally {
				lock.unlock();
			}
		}
		VastProvider getAd() {
			Logger.debug("==1400==", "getAd");
			lock.lock();
			try {
				while (!vps.isEmpty()) {
					// Unlike haveAd, this removes the head whether or not it is still valid, so a
					// stale entry is consumed and the loop moves on to the next one.
					VastProvider vp = vps.poll();
					long now = System.currentTimeMillis();
					if (now - vp.tm < O7VASTActivity2.vgData.settings.vastValidSeconds * 1000L) {
						if (precacheAds()) {
							// The next ad is fetched on a separate thread after waitForAdSeconds,
							// so the caller gets the current ad at once and the queue is refilled
							// later.
							new Thread() {
								public void run() {
									try {
										sleep(O7VASTActivity2.vgData.settings.waitForAdSeconds * 1000L);
									} catch (InterruptedException e) {
									}
									Logger.debug("==1400==", "precaching the next ad");
									fetchAd();
								}
							}.start();
						}
						return vp;
					}
				}
			} finally {
				lock.unlock();
			}
			Logger.debug("==992==", "no ad");
			// The queue held no valid ad, so one fetch is tried and getAd recurses only if the
			// fetch reports success. A fetch that succeeds without queuing a valid ad would
			// recurse again.
			if (!fetchAd()) {
				return null;
			}
			return getAd();
		}
		void setupUserAgent() {
			try {
				WebView wv = new WebView(ctx.getApplicationContext());
				userAgent = wv.getSettings().getUserAgentString();
				wv.destroy();
			} catch (Exception e) {
			}
		}
	}

	private static class Video {
	}

	private class O7VASTPlayer extends VASTPlayer {

		VastProvider vp;

		public O7VASTPlayer(Context context, VASTPlayerListener listener) {
			super(context, listener);
		}

		public void loadVideoWithData(String data, VastProvider vp) {
			this.vp = vp;
			super.loadVideoWithData(data);
		}

	}

	private class ResourceVastProvider extends VastProvider {

		private VASTPlayer vp;
		int resource;

		ResourceVastProvider(int resource, boolean disableUI) {
			this.resource = resource;
			this.disableUI = disableUI;
		}

		String getVastAsString() {

			StringBuilder sb = new StringBuilder();

			BufferedReader br = new BufferedReader(new InputStreamReader(getResources().openRawResource(resource)));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
			} catch (IOException e) {
				Logger.error("==100==", ""+e, e);
			} finally {
				try {
					br.close();
				} catch (IOException e) {
					Logger.error("==100==", ""+e, e);
				}
			}

			return sb.toString();
		}

		@Override
		VASTPlayer getPlayer() {
			return vp;
		}

		@Override
		void setupVastPlayer(O7VASTActivity2 vastActivity) {
			// An existing player is reused, so the raw resource is parsed only once per provider.
			if (vp != null) {
				Logger.debug("==950==", "VASTPlayer already available.");
				prepareVideo(this);
				return;
			}
			
			O7VASTPlayer ovp = new O7VASTPlayer(vastActivity, new VASTPlayer.VASTPlayerListener() {
				@Override
				public void vastReady() {
					Logger.debug("==950==", "vastReady");
					prepareVideo(ResourceVastProvider.this);
				}

				@Override
				public void vastError(int arg0) {
				}

				@Override
				public void vastClick() {
				}

				@Override
				public void vastComplete() {
				}

				@Override
				public void vastDismiss() {
				}
			});
			// The player is stored before loading, so a vastReady callback during loading finds it
			// in place.
			vp = ovp;
			ovp.loadVideoWithData(getVastAsString());
		}

	}

	private class VastMediaPlayer extends MediaPlayer {

		boolean nextAlreadyPlayed;
		boolean isPrepared;
		boolean ccAllowed;
		int errorCount;

		private Lock lock = new ReentrantLock();
		private Condition cond = lock.newCondition();
		private Condition startCond = lock.newCondition();

		private boolean finished;

		// Starts a thread that aborts playback unless stopWatchDog() is called within the limit.
		void startWatchDog() {
			Logger.debug("==950==", "watch dog starting");
			lock.lock();
			try {
				new Thread() {
					public void run() {
						lock.lock();
						try {
							startCond.signal();
							// await returns false only when the limit elapses without a signal;
							// then the current video is reported and playback moves to the next
							// one.
							if (!cond.await(vgData.settings.watchDogLimitSeconds, TimeUnit.SECONDS)) {
								abort();
							}
						} catch (InterruptedException e) {
						} finally {
							lock.unlock();
							Logger.debug("==950==", "watch dog done");
						}
					}
				}.start();
				startCond.await();
			} catch (InterruptedException e) {
			} finally {
				Logger.debug("==950==", "watch dog started");
				lock.unlock();
			}
		}
		void stopWatchDog() {
			lock.lock();
			try {
				// Only one waiting watchdog is woken; if none is waiting, the signal is lost.
				cond.signal();
			} finally {
				lock.unlock();
			}
		}
		void abort() {
			Logger.debug("==950==", "watch dog abort");
			reportErrorToGA("watch dog timeout trying to play " + (currVast.disableUI() ? "an ad" : (currVast.item != null && currVast.item.title != null) ? currVast.item.title : "an unknown video"));
			playNext();
		}

		@Override
		public int getDuration() {
			
			int dur = 0;
			
			// Before preparation, or if the player throws, the duration is reported as 0 rather
			// than letting the call fail in that state.
			if (isPrepared) {
				try {
					dur = super.getDuration();
				} catch (IllegalStateException e) {
				}
			}

			return dur;
		}

		private int hide;
		void hideProgressBarMaybe(int pos) {
			if (pos > 0) {
				// Only the first positive position resets the progress bar and allows closed
				// captions; later calls just increase the counter.
				if (hide++ == 0) {
					resetProgressBar();
					ccAllowed = true;
				}
			}
		}
		void finish() {
			finished = true;
		}
		boolean isFinished() {
			return finished;
		}

		private int seeking;
		private void incSeekCnt() {
			this.seeking++;
		}
		private void decSeekCnt() {
			// Ending a seek, like ending buffering, sets the flag for tracking points to be
			// cleared.
			seeking--;
			clearVideoTrackingPoints = true;
		}
		private boolean isSeeking() {
			return seeking > 0;
		}

		private boolean buffering;
		private void setBuffering(boolean buffering) {
			this.buffering = buffering;
			if (!buffering) {
				clearVideoTrackingPoints = true;
			}
		}
		private boolean isBuffering() {
			return buffering;
		}

		private boolean isBufferingOrSeeking() {
			return isSeeking() || isBuffering();
		}

		private boolean clearVideoTrackingPoints;
		/**
		 * The flag is reset, but the method always returns false.
		 */
		private boolean clearVideoTrackingPoints() {
			boolean ret = false;
			if (clearVideoTrackingPoints) {
				clearVideoTrackingPoints = false;
			}
			return ret;
		}

	}

	@SuppressWarnings("all")
	private class ClickZone extends RelativeLayout {
		ImageButton play;
		public ClickZone() {
			super(O7VASTActivity2.this);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			setLayoutParams(rlp);
			setVisibility(VISIBLE);
			setBackgroundColor(0x00000000);
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (currVast == null) {
						return;
					}
					// While the toolbar is shown, a tap toggles pause: when paused it acts like
					// the play button, otherwise it pauses and shows that button. With the toolbar
					// hidden, a tap shows it, or counts as a video click when the UI is disabled.
					if (toolBar.isShown()) {
						if (isPaused) {
							play.performClick();
						} else {
							clickZone.showPlayButton();
							pausePlayback();
							reportPause();
						}
					} else if (!currVast.disableUI()) {
						toolBar.show();
					} else {
						videoClicked();
					}
				}
			});
			class O7ImageButton extends ImageButton {
				O7ImageButton() {
					super(O7VASTActivity2.this);
					setBackgroundColor(0x00000000);
					setScaleType(ScaleType.CENTER_CROP);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_IN_PARENT);
					setLayoutParams(lp);
					Drawable d = getResources().getDrawable(R.drawable.vg010_play);
					((BitmapDrawable) d).setFilterBitmap(true);
					setImageDrawable(d);
					setVisibility(GONE);
					setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							resumePlayback();
							reportResume();
							toolBar.enableTimer();
						}
					});
				}
			}
			play = new O7ImageButton();
			addView(play);
		}
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int mw = MeasureSpec.getSize(widthMeasureSpec);
			int mh = MeasureSpec.getSize(heightMeasureSpec);
			int mwm = MeasureSpec.getMode(widthMeasureSpec);
			int mhm = MeasureSpec.getMode(heightMeasureSpec);
			RelativeLayout.LayoutParams blp = (LayoutParams) play.getLayoutParams();
			// The play button is sized to a quarter of the measured height, both ways, before the
			// parent measures.
			blp.height = blp.width = mh / 4;
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		void showPlayButton() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					play.setVisibility(View.VISIBLE);
				}
			});
		}
		void hidePlayButton() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					play.setVisibility(View.GONE);
				}
			});
		}
	}

	private class SubtitleFrame extends LinearLayout {
		private int textSize;
		private List<SubTextView> lines;
		SubtitleFrame() {
			super(O7VASTActivity2.this);
			setOrientation(VERTICAL);
			lines = new ArrayList<SubTextView>();
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			setLayoutParams(lp);
		}
		class SubTextView extends TextView {
			SubTextView() {
				super(O7VASTActivity2.this);
				setMinLines(1);
				setMaxLines(2);
				setTextColor(Color.WHITE);
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				// Text size follows the shorter screen side, for example 1080 / 28 gives about
				// 38.6 pixels, so it looks the same in either orientation.
				float ts = Math.min(metrics.widthPixels, metrics.heightPixels) / 28f;
				setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
				setBackgroundColor(0x88000000);
				setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER;
				setLayoutParams(lp);
			}
		}
		void setBottomMargin(int margin) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
			params.bottomMargin = margin;
			setLayoutParams(params);
		}
		void setTextSize(int textSize) {
			this.textSize = textSize;
		}
		void setText(final List<String> text) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int i;
					for (i = 0; i < text.size(); i++) {
						// Text views are created only as needed and then kept; lines beyond the
						// current text are hidden, not removed.
						while (i >= lines.size()) {
							SubTextView tv = new SubTextView();
							lines.add(tv);
							addView(tv);
						}
						lines.get(i).setText(text.get(i));
						lines.get(i).setVisibility(View.VISIBLE);
					}
					for (i = text.size(); i < lines.size(); i++) {
						lines.get(i).setVisibility(View.GONE);
					}
				}
			});
		}
	}

}
