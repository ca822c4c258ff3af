package o7.org.nexage.sourcekit.vast.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.widget.SeekBar;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.talkingfriends.ad.AdManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import o7.org.nexage.sourcekit.util.HttpTools;
import o7.org.nexage.sourcekit.vast.model.TRACKING_EVENTS_TYPE;
import o7.org.nexage.sourcekit.vast.model.VASTModel;
import org.springframework.util.FileCopyUtils;

public class O7VASTActivity2 extends Activity implements SurfaceHolder.Callback,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, 
		MediaPlayer.OnInfoListener, SeekBar.OnSeekBarChangeListener {

	private static EventTracker eventTracker;
	public static boolean showAds = false;

	private List<String> emptySubtitle = new ArrayList<String>();
	static private VGData vgData;
	private List<VastProvider> playList;
	private VastProvider currVast;
	private long tmNextAd;

	private VASTModel vastModel;

	private ToolBarLayout toolBar;
	
	private void setupPlayList() {
		playList = new ArrayList<O7VASTActivity2.VastProvider>();

		// Without settings or charts the playlist stays empty rather than null.
		if (vgData == null || vgData.settings == null
				|| vgData.videoCharts == null) {
			return;
		}

		// The first ad is allowed timeOutBeforeFirstAd seconds after the playlist is built; 30
		// gives now + 30000 ms.
		tmNextAd = System.currentTimeMillis()
				+ (vgData.settings.timeOutBeforeFirstAd * 1000);

		for (VGData.Item item : vgData.videoCharts.videos) {
			// Paid videos are kept only while showAds is true.
			if (item.isPaidVideo && !showAds) {
				continue;
			}
			playList.add(makeTemplate(item));
		}
	}

	private String getVideoType() {
		String videoType = "Unknown";
		if (currVast != null) {
			if (currVast.item != null) {
				if (currVast.item.videoType != null) {
					videoType = currVast.item.videoType;
				}
			}
		}
		return videoType;
	}

	private String getAdType() {
		return "PreRoll";
	}

	private void reportStart() {
		if (vastModel != null && vastModel.getTrackingUrls() != null) {
			List<String> creativeViewUrls = vastModel.getTrackingUrls().get(
					TRACKING_EVENTS_TYPE.creativeView);
			fireUrls(creativeViewUrls);

			List<String> startUrls = vastModel.getTrackingUrls().get(
					TRACKING_EVENTS_TYPE.start);
			fireUrls(startUrls);
		}
	}

	private void reportFirstQuartile() {
		if (vastModel != null && vastModel.getTrackingUrls() != null) {
			List<String> firstQuartileUrls = vastModel.getTrackingUrls().get(
					TRACKING_EVENTS_TYPE.firstQuartile);
			fireUrls(firstQuartileUrls);
		}
	}

	private void reportSecondQuartile() {
		if (vastModel != null && vastModel.getTrackingUrls() != null) {
			List<String> midpointUrls = vastModel.getTrackingUrls().get(
					TRACKING_EVENTS_TYPE.midpoint);
			fireUrls(midpointUrls);
		}
	}

	private void reportThirdQuartile() {
		if (vastModel != null && vastModel.getTrackingUrls() != null) {
			List<String> thirdQuartileUrls = vastModel.getTrackingUrls().get(
					TRACKING_EVENTS_TYPE.thirdQuartile);
			fireUrls(thirdQuartileUrls);
		}
	}

	private void reportCompletion() {
		if (vastModel != null && vastModel.getTrackingUrls() != null) {
			List<String> completeUrls = vastModel.getTrackingUrls().get(
					TRACKING_EVENTS_TYPE.complete);
			fireUrls(completeUrls);
		}
	}

	private void reportPause() {
		if (vastModel != null && vastModel.getTrackingUrls() != null) {
			List<String> pauseUrls = vastModel.getTrackingUrls().get(
					TRACKING_EVENTS_TYPE.pause);
			fireUrls(pauseUrls);
		}
	}

	private void reportResume() {
		if (vastModel != null && vastModel.getTrackingUrls() != null) {
			List<String> resumeUrls = vastModel.getTrackingUrls().get(
					TRACKING_EVENTS_TYPE.resume);
			fireUrls(resumeUrls);
		}
	}

	private void reportEnterFullScreen() {
		if (vastModel != null && vastModel.getTrackingUrls() != null) {
			List<String> fullScreenUrls = vastModel.getTrackingUrls().get(
					TRACKING_EVENTS_TYPE.fullscreen);
			fireUrls(fullScreenUrls);
		}
	}

	private void reportClose() {
		if (vastModel != null && vastModel.getTrackingUrls() != null) {
			List<String> closeUrls = vastModel.getTrackingUrls().get(
					TRACKING_EVENTS_TYPE.close);
			fireUrls(closeUrls);
		}
	}

	private void reportImpression() {
		if (vastModel != null) {
			List<String> impressions = vastModel.getImpressions();
			fireUrls(impressions);
		}
	}

	private void reportError() {
		if (vastModel != null) {
			List<String> errorUrl = vastModel.getErrorUrl();
			fireUrls(errorUrl);
		}
	}

	private static void reportErrorToGA(String err) {
	}

	private void reportClick() {
		if (vastModel != null) {
			List<String> clickTrackingUrls = vastModel.getVideoClicks()
					.getClickTracking();
			fireUrls(clickTrackingUrls);
		}
	}

	private void reportPromoClick(VastProvider currVast) {
	}

	private void reportEnterLandscape() {
		
	}

	private void reportLeaveLandscape() {
		
	}

	private void reportCCOn() {
		
	}

	private void reportCCOff() {
		
	}

	public static void reportVGButtonImpression() {
	}

	public static void reportVGButtonClick(String scene) {
	}

	public static void reportYTRedirect() {
	}

	public static void reportVGRedirect() {
	}

	private void reportVGResume() {
	}

	private void reportVGPause() {
	}

	private void reportVideoStart(VastProvider vp) {
	}

	public static void reportWaitCancelled() {
	}

	private void fireUrls(List<String> urls) {
		// URLs are fired only when currVast.disableUI() is true; a null list or no current
		// provider fires nothing.
		if (urls == null || currVast == null || !currVast.disableUI()) {
			return;
		}
		Logger.debug("==990==", "fireUrls = " + urls);
		for (String url : urls) {
			HttpTools.httpGetURL(url);
		}
	}

	private boolean isAllowedByAgeGate() {
		boolean allowedByAgeGate = false;

		// Any exception from the ad manager counts as not allowed, so the gate defaults to closed.
		try {
			AdManager.getAdManagerCallback().getAdManager();
			allowedByAgeGate = AdManager.canUseOver13AdPositions();
		} catch (Exception e) {
		}
		return allowedByAgeGate;
	}

	private class CCManager {

		private Cache cache = new Cache("com.ixtenix.vastvg.cc");
		private ExecutorService downloadPool = Executors
				.newFixedThreadPool(1);
		private GateKeeper<String> gk = new GateKeeper<String>();

		Pattern time = Pattern
				.compile("(\\d\\d):(\\d\\d):(\\d\\d),(\\d\\d\\d) --> (\\d\\d):(\\d\\d):(\\d\\d),(\\d\\d\\d)");

		protected void finalize() {
			downloadPool.shutdownNow();
		}

		/**
		 * Clears both the list and the shown cue, then displays an empty list so no stale text
		 * stays on screen.
		 */
		private void disableSubtitles(VastProvider vp) {
			vp.subtitles = null;
			vp.currSubtitle = null;
			displaySubtitle(emptySubtitle);
			vp.markSubCancel();
		}

		private void getPreferredSubtitles(VastProvider vp) {
			if (vp.item == null || vp.item.subtitles == null) {
				disableSubtitles(vp);
				return;
			} 
			// reportCCOn fires only when a subtitle URL exists for the preferred language.
			if (getSubtitles(toolBar.getCCPref(), vp)) {
				reportCCOn();
			} 
		}

		private boolean getSubtitles(final String lang, final VastProvider vp) {
			if (vp.item == null || vp.item.subtitles == null) {
				return false;
			}
			
			final String url = vp.item.subtitles.get(lang);
			Logger.debug("==963==", "subtitles url = " + url);

			if (url == null) {
				disableSubtitles(vp);
				return false;
			} 

			// The provider is marked before the cache lookup, so both the cached and the
			// downloaded path start from the same marked state.
			vp.markSubGet();
			
			// A cache hit parses subtitles on the calling thread and skips the download pool
			// entirely.
			final byte[] data = cache.get(url);
			if (data != null) {
				setupSubtitles(data, vp);
				return true;
			}
			
			downloadPool.execute(new Runnable() {
				@Override
				public void run() {
					// The gate drops a second download of the same URL while one is running,
					// rather than queueing it, so that caller's provider gets no subtitles from
					// this request.
					if (gk.enter(url)) {
						try {
							downloadSubtitle(url, vp);
						} finally {
							gk.exit(url);
						}
					}
				}
			});
			// True means subtitles were found or a download was queued, not that they are loaded
			// yet.
			return true;
		}

		private void downloadSubtitle(String url, VastProvider vp) {
			MyHttpResponse response = null;
			try {
				response = RESTClient.getResponse(url.toString(), null,
						RESTClient.RequestType.GET, FunNetworks.getUserAgent(),
						new StringBuilder(), null, null);
				int statusLine = response.getResponseCode();
				Logger.debug("==800==", "statusLine = " + statusLine);
				if (statusLine != HttpURLConnection.HTTP_OK) {
					return;
				}
				if (response.getResponse() == null) {
					return;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					byte[] buf = new byte[16384];
					int nRead;
					InputStream is = response.getResponse();
					while ((nRead = is.read(buf, 0, buf.length)) != -1) {
						baos.write(buf, 0, nRead);
					}
					// The raw bytes are cached before parsing, so a file that parses to nothing is
					// still served from cache next time.
					cache.put(url, baos.toByteArray());
					setupSubtitles(baos.toByteArray(), vp);
				} finally {
					baos.close();
				}
			} catch (Exception e) {
				Logger.debug("==950==", "" + e, e);
			} finally {
				if (response != null) {
					response.closeConnection();
				}
			}
		}

		private void setupSubtitles(byte[] data, VastProvider vp) {
			List<SubtitleElt> subtitles = new ArrayList<SubtitleElt>();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new ByteArrayInputStream(data)));
			try {
				String line;
				SubtitleElt elt = new SubtitleElt();
				try {
					while ((line = br.readLine()) != null) {
						// A blank line closes the current cue even if it never got an index, so
						// runs of blank lines add cues with index -1 and no text.
						if (TextUtils.isEmpty(line)) {
							subtitles.add(elt);
							elt = new SubtitleElt();
							continue;
						}
						
						// The first non-empty line of each cue is taken as its index; a
						// non-numeric index becomes 0 so the cue still counts as started and later
						// lines are read as timing or text.
						if (elt.index < 0) {
							try {
								elt.index = Integer.parseInt(line);
							} catch (Exception e) {
								elt.index = 0;
							}
							continue;
						}
						
						Matcher m = time.matcher(line);
						if (m.find()) {
							// Cue times are in milliseconds; a line such as "01:02:03,450 -->
							// 01:02:05,000" gives tmStart = 450 + 3*1000 + 2*60000 + 1*3600000 =
							// 3723450 and tmEnd = 3725000.
							elt.tmStart = Integer.parseInt(m.group(4)) + 
									      Integer.parseInt(m.group(3)) * 1000 +
									      Integer.parseInt(m.group(2)) * 1000 * 60 +
									      Integer.parseInt(m.group(1)) * 1000 * 60 * 60;
							elt.tmEnd = Integer.parseInt(m.group(8)) + 
										Integer.parseInt(m.group(7)) * 1000 +
										Integer.parseInt(m.group(6)) * 1000 * 60 +
										Integer.parseInt(m.group(5)) * 1000 * 60 * 60;
							continue;
						}
						
						elt.text.add(line);
					}
					// the last cue has no blank line after it when the file does not end with one
					if (elt.index >= 0) {
						subtitles.add(elt);
					}
				} finally {
					br.close();					
				}
			} catch (IOException e) {
				Logger.error("==100==", "" + e, e);
			}
			
			vp.setupSubtitles(subtitles);
		}
		
		class SubtitleElt {
			int index = -1;
			long tmStart;
			long tmEnd;
			List<String> text = new ArrayList<String>();
			
			public String toString() {
				return "\n{[" + index + "] <" + tmStart + "," + tmEnd + "> " + text.toString() + "}\n";
			}
		}
	}

	/**
	 * Tracks keys currently being worked on; enter returns false if the key is already held, and
	 * every successful enter must be paired with exit in a finally block or the key stays blocked
	 * for good.
	 */
	private class GateKeeper<T> {

		private Set<T> currentDownloads = new HashSet<T>();
		private Lock lock = new ReentrantLock();
		private Condition cond = lock.newCondition();

		private boolean enter(T url) {
			lock.lock();
			try {
				if (currentDownloads.contains(url)) {
					return false;
				}
				currentDownloads.add(url);
				return true;
			} finally {
				lock.unlock();
			}
		}

		private void exit(T url) {
			lock.lock();
			try {
				currentDownloads.remove(url);
			} finally {
				lock.unlock();
			}
		}
	}

	private interface ImageRequestListener {
		public String getImageUrl();

		public void setRequestTimestamp(long timestamp);

		public boolean deliverImage(long timestamp, byte[] data);
	}

	class Cache {

		File cacheDir;

		/**
		 * A failure to create the directory is only logged; isValid then makes every put and get
		 * fail instead of throwing here.
		 */
		Cache(String tag) {
			try {
				cacheDir = new File(getCacheDir(), tag);
				Logger.debug("==970==", "cacheDir = " + cacheDir);
				cacheDir.mkdirs();
			} catch (Exception e) {
				Logger.debug("==970==", "" + e, e);
			}
		}

		boolean isValid() {
			return cacheDir != null && cacheDir.exists()
					&& cacheDir.isDirectory();
		}

		private OutputStream getOutputStream(String fileName) throws IOException {
			if (!isValid()) {
				throw new IOException("Invalid cache");
			}

			return new FileOutputStream(new File(cacheDir, fileName));
		}

		private InputStream getInputStream(String fileName) throws IOException {
			if (!isValid()) {
				throw new IOException("Invalid cache");
			}

			return new FileInputStream(new File(cacheDir, fileName));
		}

		private void writeStream(OutputStream os, byte[] data) throws IOException {
			FileCopyUtils.copy(data, os);
		}

		private byte[] readStream(InputStream is) throws IOException {
			return FileCopyUtils.copyToByteArray(is);
		}

		private String md5(String s) {
			try {
				// Create MD5 Hash
				MessageDigest algorithm = MessageDigest.getInstance("MD5");
				algorithm.reset();
				algorithm.update(s.getBytes("UTF-8"));
				byte messageDigest[] = algorithm.digest();
				StringBuffer sigHex = new StringBuffer();
				// Each byte is padded to two hex digits so every hash is the same length; 0x0A
				// becomes "0a", not "a".
				for (int i = 0; i < messageDigest.length; i++) {
					String hex = Integer.toHexString(0xFF & messageDigest[i]);
					if (hex.length() == 1) {
						sigHex.append('0');
					}
					sigHex.append(hex);
				}

				return sigHex.toString();
			} catch (Exception e) {
				throw new RuntimeException();
			}
		}

		/**
		 * File names are the MD5 hex of the key, so any URL maps to a fixed 32-character name
		 * inside the cache directory.
		 */
		void put(String name, byte[] data) {
			String cacheName = md5(name);
			Logger.debug("==970==", "name = " + name);
			Logger.debug("==970==", "cacheName = " + cacheName);
			try {
				OutputStream os = getOutputStream(cacheName); 
				try {
					writeStream(os, data);
				} finally {
					os.close();
				}
			} catch (IOException e) {
				Logger.debug("==970==", "" + e, e);
			}
		}

		/**
		 * Any read failure, including a missing file or an unusable directory, is reported as
		 * null, which callers treat as a cache miss.
		 */
		byte[] get(String name) {
			String cacheName = md5(name);
			Logger.debug("==970==", "name = " + name);
			Logger.debug("==970==", "cacheName = " + cacheName);
			try {
				InputStream is = getInputStream(cacheName);
				try {
					return readStream(is);
				} finally {
					is.close();
				}
			} catch (IOException e) {
				Logger.debug("==970==", "" + e, e);
				return null;
			}
		}
	}

	private class ImageManager {

		private Lock lock = new ReentrantLock();
		private Condition cond = lock.newCondition();
		private Map<String, byte[]> images = new HashMap<String, byte[]>();
		private Cache cache = new Cache("com.ixtenix.vastvg");
		private GateKeeper<String> currentDownloads = new GateKeeper<String>();

		private HandlerThread clientHandlerThread;
		private Handler clientHandler;
		private HandlerThread downloadHandlerThread;
		private Handler downloadHandler;
		private ExecutorService downloadPool;

		private ImageManager() {
			createHandlers();
		}

		void destroy() {
			destroyHandlers();
		}

		private void createHandlers() {
			clientHandlerThread = new HandlerThread("VastImageManagerClientHandlerThread");
			clientHandlerThread.start();
			clientHandler = new Handler(clientHandlerThread.getLooper());
			downloadHandlerThread = new HandlerThread(
					"VastImageManagerDownloadHandlerThread");
			downloadHandlerThread.start();
			downloadHandler = new Handler(downloadHandlerThread.getLooper());
			downloadPool = Executors.newFixedThreadPool(10);
		}

		/**
		 * After this the handlers and pool reject new work; setupImage must not be called once
		 * destroyed.
		 */
		private void destroyHandlers() {
			clientHandlerThread.quit();
			downloadHandlerThread.quit();
			downloadPool.shutdownNow();
		}

		/**
		 * Every request gets a fresh timestamp, and delivery carries it back so the client can
		 * ignore images from an older request.
		 */
		void setupImage(final ImageRequestListener client) {
			lock.lock();
			try {
				long timestamp = System.currentTimeMillis();
				client.setRequestTimestamp(timestamp);
				final String url = client.getImageUrl();
				// A memory hit is still delivered through clientHandler, so deliverImage always
				// runs on the client handler thread and never on the caller's thread.
				final byte[] bmp = images.get(url);
				if (bmp != null) {
					final long myTimestamp = timestamp;
					clientHandler.post(new Runnable() {
						@Override
						public void run() {
							client.deliverImage(myTimestamp, bmp);
						}
					});
					return;
				}
				final long myTimestamp = timestamp;
				downloadPool.execute(new Runnable() {
					@Override
					public void run() {
						if (currentDownloads.enter(url)) {
							try {
								downloadImage(client, url, myTimestamp);
							} finally {
								currentDownloads.exit(url);
							}
						}
					}
				});
			} finally {
				lock.unlock();
			}
		}

		void downloadImage(final ImageRequestListener client, final String url, long timestamp) {
			Logger.debug("==960==", "downloadImage");
			Logger.debug("==960==", "client = " + client);
			Logger.debug("==960==", "url = " + url);
			lock.lock();
			try {
				// The memory map is checked again after the gate is entered, since another
				// download may have filled it after setupImage looked.
				byte[] bmp = images.get(url);
				if (bmp != null) {
					final long myTimestamp = timestamp;
					final byte[] myBmp = bmp;
					clientHandler.post(new Runnable() {
						@Override
						public void run() {
							client.deliverImage(myTimestamp, myBmp);
						}
					});
					return;
				}
			} finally {
				lock.unlock();
			}
			// The network and disk fetch runs without the lock held, so other requests are not
			// blocked while it waits.
			byte[] data = getImageData(url);
			// A failed fetch delivers nothing to the client and leaves no entry, so a later
			// request tries again.
			if (data != null) {
				lock.lock();
				try {
					images.put(url, data);
					final long myTimestamp = timestamp;
					final byte[] myData = data;
					clientHandler.post(new Runnable() {
						@Override
						public void run() {
							client.deliverImage(myTimestamp, myData);
						}
					});
				} finally {
					lock.unlock();
				}
			}
		}

		/**
		 * Looks in the disk cache first, then downloads; returns null on a non-200 status, an
		 * empty body or any exception.
		 */
		byte[] getImageData(String url) {
			Logger.debug("==960==", "url = " + url);
			byte[] data = cache.get(url);
			if (data != null) {
				Logger.debug("==960==", "Cached  = " + url);
				return data;
			} else {
				MyHttpResponse response = null;
				try {
					response = RESTClient.getResponse(url.toString(), null,
							RESTClient.RequestType.GET, FunNetworks.getUserAgent(),
							new StringBuilder(), null, null);
					int statusLine = response.getResponseCode();
					Logger.debug("==960==", "statusLine = " + statusLine);
					if (statusLine != HttpURLConnection.HTTP_OK) {
						return null;
					}
					if (response.getResponse() == null) {
						return null;
					}
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					try {
						byte[] buf = new byte[16384];
						int nRead;
						InputStream is = response.getResponse();
						while ((nRead = is.read(buf, 0, buf.length)) != -1) {
							baos.write(buf, 0, nRead);
						}
						cache.put(url, baos.toByteArray());
						return baos.toByteArray();
					} finally {
						baos.close();
					}
				} catch (Exception e) {
					Logger.debug("==950==", "" + e, e);
				} finally {
					if (response != null) {
						response.closeConnection();
					}
				}
				return null;
			}
		}
	}

	public static void setEventTracker(EventTracker eventTracker) {
		O7VASTActivity2.eventTracker = eventTracker;
	}

}
