/*
 * Loads one server-to-server video ad. fetchAd fetches the setup script from a template and runs
 * it through S2SProtocol with a JavaScript bridge. It then blocks until the ad is ready, fails, is
 * cancelled or the time runs out. The bridge hands the script the params, a timestamp_payload
 * string and the max duration. Its setupVast builds a VASTPlayer whose ready and error callbacks
 * call adReady and adFailed, which share the lock, the done counter and haveAd with the waiting
 * fetchAd thread. done is never reset, so newInstance gives a fresh object for another load.
 */
package com.ixtenix.talkingfriends.ad;

import android.webkit.JavascriptInterface;

import com.ixtenix.funnetworks.util.Logger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import o7.org.nexage.sourcekit.vast.VASTPlayer;

class S2SVideo implements S2SProtocol.JSCallback {
	private static final String TAG = S2SVideo.class.getName();

	private S2SVideoManager manager;
	private VASTPlayer player;
	private Lock lock = new ReentrantLock();
	private Condition cond = lock.newCondition();
	private String adProvider, params, version;
	private S2STemplate template;
	/**
	 * Set only by adReady, and only when readiness is the first outcome; fetchAd returns it.
	 */
	private boolean haveAd;
	/**
	 * Counts outcomes: ready, failure and cancel. Once it is above zero, a later readiness no
	 * longer sets haveAd.
	 */
	private int done;
	/**
	 * Zero means unset; the script sets it through the bridge's setFingerPrint.
	 */
	private int fingerPrint;
	private AdProviderBase.FingerprintPayload fpPayload;

	S2SVideo(S2SVideoManager manager, String adProvider, String version, String params) {
		this.manager = manager;
		this.adProvider = adProvider;
		this.params = params;
		this.version = version;

		try {
			// If the template can't be read, the error is only logged and template stays null.
			this.template = S2STemplate.makeS2STemplate("video", adProvider, version);
		} catch (IOException e) {
			Logger.error(TAG, e + "", e);
		}
	}

	/**
	 * Same provider, version and params, but with its own lock, counters and freshly loaded
	 * template.
	 */
	S2SVideo newInstance() {
		return new S2SVideo(manager, adProvider, version, params);
	}

	@Override
	public int getAdWidth() {
		return manager.getAdWidth();
	}

	@Override
	public int getAdHeight() {
		return manager.getAdHeight();
	}

	/**
	 * The screen metrics of the callback interface throw for videos, so any caller reaching them
	 * fails.
	 */
	@Override
	public int getScreenWidth() {
		throw new RuntimeException("Not applicable to videos.");
	}

	@Override
	public int getScreenHeight() {
		throw new RuntimeException("Not applicable to videos.");
	}

	@Override
	public float getDPI() {
		throw new RuntimeException("Not applicable to videos.");
	}

	/**
	 * Prefers the value the script set; zero falls back to the manager's value for the key "s2s:"
	 * plus the provider.
	 */
	private int getFingerPrint() {
		if (fingerPrint != 0) {
			return fingerPrint;
		}

		return manager.getFingerPrint("s2s:" + adProvider);
	}

	/**
	 * Both getters read fpPayload, so setTimestampAndPayload must run first, as fetchAd does.
	 */
	public int getPayload() {
		return fpPayload.payload;
	}

	public long getTimestamp() {
		return fpPayload.timestamp;
	}

	public void setTimestampAndPayload() {
		fpPayload = new AdProviderBase.FingerprintPayload();
	}

	/**
	 * The reason code is not used; a failure only counts as an outcome and wakes fetchAd.
	 */
	private void adFailed(int reason) {
		lock.lock();
		try {
			done++;
			cond.signal();
		} finally {
			lock.unlock();
		}
	}

	private void adReady() {
		lock.lock();
		try {
			// only a result arriving before any failure or cancel counts as an ad
			if (done == 0) {
				haveAd = true;
			}

			done++;
			cond.signal();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Forces ad loading to finish (not necessary successfully).
	 */
	void cancel() {
		lock.lock();
		try {
			done++;
			cond.signal();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns true only if readiness was signalled first within waitTimeSeconds; time spent
	 * fetching the template counts against that budget.
	 */
	public boolean fetchAd(int waitTimeSeconds) {
		boolean result = false;

		long tmStartLoadingTemplate = System.currentTimeMillis();

		setTimestampAndPayload();

		String setup = S2SVideoManager.getTemplateContent(waitTimeSeconds * 1000, this.template);

		if (setup != null) {
			long tmEndLoadingTemplate = System.currentTimeMillis();
			// For example, 10 seconds with 3000 ms spent on the template leaves 7000 ms; zero or
			// less skips the load and returns false.
			long tmLeft = waitTimeSeconds * 1000 - (tmEndLoadingTemplate - tmStartLoadingTemplate);

			if (tmLeft > 0) {
				// The lock is held from running the script until await releases it. A callback
				// signalling from another thread therefore waits for the lock, and its signal
				// cannot slip in before the wait.
				lock.lock();
				try {
					S2SProtocol.execJS(manager.getContext(), setup, new S2SProtocol.JSInterface(this) {
						private boolean closeUponCompletion;
						
						{
							// Pinned on creation and unpinned in destroy; closeUponCompletion
							// defaults to true.
							S2SProtocol.pinJSInterface(this);
							closeUponCompletion=true;
						}

						
						@Override
						public void setBaseUrl(String baseUrl) {
						}

						@Override
						@JavascriptInterface
						public String getTimestampAndPayload() {
							return S2SVideo.this.getTimestamp() + "_" + S2SVideo.this.getPayload();
						}

						@Override
						@JavascriptInterface
						public void fail() {
							adFailed(3);
						}

						@Override
						@JavascriptInterface
						public String getParams() {
							return S2SVideo.this.params;
						}

						@JavascriptInterface
						public int getMaxDuration() {
							return manager.getMaxDuration();
						}

						@Override
						@JavascriptInterface
						public void setFingerPrint(int fingerPrint) {
							Logger.debug("==800==", "setFingerPrint = " + fingerPrint);
							S2SVideo.this.fingerPrint = fingerPrint;
						}

						// The player takes closeUponCompletion at creation, so the script must
						// call setCloseUponCompletion before this to change it.
						@JavascriptInterface
						public void setupVast(String content) {
							Logger.debug("==800==", "setupVast, content = " + content);

							// Only vastReady and vastError end the wait in fetchAd; the playback
							// events do nothing here.
							player = new VASTPlayer(manager.getContext(), new VASTPlayer.VASTPlayerListener() {
								@Override
								public void vastReady() {
									Logger.debug("==992==", "vastReady");
									adReady();
								}

								@Override
								public void vastError(int error) {
									Logger.debug("==992==", "vastError = " + error);
									adFailed(3);
								}
								
								@Override
								public void vastComplete() {
								}

								@Override
								public void vastClick() {
								}

								@Override
								public void vastDismiss() {
								}
							});
                            player.setCloseUponCompletion(closeUponCompletion);
							player.loadVideoWithData(content);
						}
						
						@Override
                        protected void destroy() {
                            super.destroy();
                            S2SProtocol.unpinJSInterface(this);
                        }
						@JavascriptInterface
                        public void setCloseUponCompletion(boolean closeUponCompletion) {
                            this.closeUponCompletion=closeUponCompletion;
                            
                        }
						
						@JavascriptInterface
                        @Override
                        public void logEvent(String event)
                        {
                            // The bridge does not support event logging, and both logging calls
                            // throw if the script makes them.
                            throw new UnsupportedOperationException();
                        }
						@JavascriptInterface
                        @Override
                        public void logEventData(String event, String data)
                        {
                          throw new UnsupportedOperationException();
                        }
					});

					// Wakes on the first signal or after tmLeft; an interrupt leaves result false.
					cond.await(tmLeft, TimeUnit.MILLISECONDS);

					result = haveAd;
				} catch (InterruptedException ie) {
				} finally {
					lock.unlock();
				}
			}
		}

		return result;
	}

	/**
	 * Null until the script has called setupVast.
	 */
	VASTPlayer getVastPlayer() {
		return player;
	}
}
