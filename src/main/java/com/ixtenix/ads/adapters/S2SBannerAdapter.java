/*
 * Loads a server-to-server banner in two stages: a template fetched on a background handler, then
 * an ad response handed back through the JavaScript bridge. fetch starts a worker thread that
 * requests the template and waits on dLock/dCond for provideTemplateContent. It then runs the
 * template through an S2SBannerJSBridgeImpl that has this adapter as its callback and info
 * provider. setAdResponseAndType accepts only MRAID responses; it builds an MRAIDPresenter and
 * loads it on the UI handler, and that presenter's view is what getView returns. Load failures all
 * pass through adLoadFailed, which reports at most once per fetch.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.ixtenix.ads.barcode.FingerprintPayload;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.s2s.O7S2SAdType;
import com.ixtenix.ads.s2s.S2SAdapterEventCallback;
import com.ixtenix.ads.s2s.javascript.S2SBannerJSBridgeImpl;
import com.ixtenix.ads.s2s.javascript.S2SBaseJSBridgeImpl;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SBannerJSBridge;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SBaseAdapterJSInfoProvider;
import com.ixtenix.ads.s2s.presenters.MRAIDPresenterImpl;
import com.ixtenix.ads.s2s.presenters.interfaces.MRAIDPresenter;
import com.ixtenix.ads.s2s.utils.DeviceSizeProvider;
import com.ixtenix.ads.s2s.utils.S2STemplateProviderCallback;
import com.ixtenix.ads.s2s.utils.S2STemplateProviderImpl;
import com.ixtenix.ads.utils.HandlerFactory;
import com.ixtenix.ads.utils.S2SUtil;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class S2SBannerAdapter extends BannerAdapter<S2SBannerAdapter.GridParams> implements
        S2SBaseAdapterJSInfoProvider,
        S2SAdapterEventCallback,
        S2STemplateProviderCallback {

    /**
     * Longest wait, in milliseconds, for the template to arrive in fetch; once it runs out, the
     * load fails with TIMEOUT.
     */
    private static long AD_REFRESH_TIMEOUT = 1000 * 10; // 10sec
    private S2STemplateProviderImpl templateProvider;
    /**
     * Held weakly so the adapter does not keep the activity alive; every get() caller must handle
     * null.
     */
    private WeakReference<Activity> activityWeakReference;
    private String gridParams;
    private Handler uiHandler;
    private Handler templateProviderHandler;
    private BaseConfig config;
    private O7S2SAdType s2sAdType;
    private String templateContent;
    private S2SBannerJSBridge javascriptBridge;
    private DeviceSizeProvider deviceSizeProvider;
    private MRAIDPresenter mraidPresenter;
    private String templateName;
    private String gridName;
    //Lock for template download
    Lock dLock = new ReentrantLock();
    /**
     * Signalled by provideTemplateContent once templateContent is set, and awaited by the worker
     * thread in fetch.
     */
    Condition dCond = dLock.newCondition();

    //Lock for sync with timeout
    Lock pLock = new ReentrantLock();

    private boolean adShowFailedCalled = false;
    /**
     * Ensures that only the first load failure of a fetch reaches onAdLoadFailed, since the
     * timeout, template, response and presenter paths can each report one.
     */
    private boolean adLoadFailedCalled = false;


    public S2SBannerAdapter(Context context, String provider, O7AdType banner, Handler uiHandler,
                            String templateName, BaseConfig config, DeviceSizeProvider deviceSizeProvider) {
        super(context, provider, banner);
        getLogger().debug("provider = " + provider + "  adType = " + banner.toString());
        templateProvider = new S2STemplateProviderImpl(this, config, banner);
        this.uiHandler = uiHandler;
        templateProviderHandler = HandlerFactory.createHandler(provider + "_templateProvider_handler");
        this.config = config;
        this.deviceSizeProvider = deviceSizeProvider;
        this.gridName = provider;
        this.templateName = templateName;
        // The S2S type is always BANNER, whatever O7AdType was passed in.
        this.s2sAdType = O7S2SAdType.BANNER;
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);
    }

    @Override
    public void fetch(final Activity activity) {
        getLogger().debug("fetch()");
        activityWeakReference = new WeakReference<>(activity);
        // Each fetch resets the failure flags and clears the fingerprint timestamp and payload, so
        // getFingerprintPayload builds a fresh payload for this load.
        adShowFailedCalled = false;
        adLoadFailedCalled = false;
        clearTimestampAndPayload();
        // The work runs on a new thread because it blocks for up to AD_REFRESH_TIMEOUT while
        // waiting for the template.
        new Thread() {
            @Override
            public void run() {
                dLock.lock();
                try {
                    // The request is posted while dLock is held, and await releases the lock only
                    // while waiting. So provideTemplateContent cannot set content and signal
                    // before this thread is waiting, and the signal is not lost.
                    templateProviderHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getLogger().debug("provide template");
                            templateProvider.getTemplateContent(templateName, activity.getApplicationContext(),
                                    S2SBannerAdapter.this,
                                    isDebugMode());
                        }
                    });
                    // await returns false when the 10 s wait runs out with no signal.
                    if (!dCond.await(AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
                        adLoadFailed("Template download error", O7LoadStatus.TIMEOUT);
                    } else {
                        if (templateContent == null) {
                            adLoadFailed("Template content null", O7LoadStatus.OTHER);
                        } else {
                            // The bridge gets this adapter as both callback and info provider,
                            // plus the UI handler for work on the main thread.
                            javascriptBridge = new S2SBannerJSBridgeImpl
                                    (
                                            S2SBannerAdapter.this,
                                            S2SBannerAdapter.this,
                                            uiHandler,
                                            config,
                                            activity.getApplicationContext(),
                                            deviceSizeProvider
                                    );
                            javascriptBridge.execJS(activity.getApplicationContext(), templateContent);
                        }
                    }
                } catch (Exception e) {
                    // Any exception from waiting or from building the bridge, including
                    // interruption, counts as a load failure of type OTHER.
                    adLoadFailed("Template load error", O7LoadStatus.OTHER);
                } finally {
                    dLock.unlock();
                }
            }
        }.start();
    }

    @Override
    public void adShowFailed(String error) {
    }


    @Override
    public void adShown() {
        getLogger().debug("adShowSuccess");
    }

    @Override
    public void adLoadFailed(String error, O7LoadStatus status) {
        getLogger().debug("adLoadFailed = " + error + " adLoadFailedCalled = " + adLoadFailedCalled);
        // After the first failure, later ones are only logged until the next fetch resets the
        // flag.
        if (!adLoadFailedCalled) {
            adLoadFailedCalled = true;
            super.onAdLoadFailed(status);
        }
    }


    @Override
    public void adLoaded() {
        getLogger().debug("adLoaded");
        super.onAdLoadSuccess();
    }


    @Override
    public void adClosed(boolean loadCanceled) {
        // A close that comes from a cancelled load is not reported to the base adapter.
        if (!loadCanceled) {
            getLogger().debug("adClosed");
            super.onAdClosed(false);
        }
    }

    @Override
    public void adClicked() {
        getLogger().debug("adClicked");
        super.onAdClicked();
        // Relies on javascriptBridge, which exists only after a template has been run; the
        // trackers fire after the base click callback.
        S2SUtil.fireClickTrackers(javascriptBridge.getClickTrackers(), javascriptBridge.getUserAgent(), config);
    }

    @Override
    public void setJSFingerPrint(int fingerprint) {
        setFingerPrint(fingerprint);
    }

    @Override
    public FingerprintPayload getFingerprintPayload() {
        // Built lazily: the first call after fetch creates the timestamp and payload, and later
        // calls reuse that payload.
        FingerprintPayload fingerprintPayload = getPayload();
        if (fingerprintPayload == null) {
            setTimestampAndPayload();
            fingerprintPayload = getPayload();
        }
        return fingerprintPayload;
    }


    @Override
    public void setAdResponseAndType(final S2SBaseJSBridgeImpl.S2SResponseType responseType, final String adResponse) {
        pLock.lock();
        try {
            // If the base adapter's timeout has already fired, a late response becomes a failure
            // instead of a load.
            if (isTimeoutCalled()) {
                adLoadFailed("timeout called", O7LoadStatus.OTHER);
            } else {
                if (responseType == S2SBaseJSBridgeImpl.S2SResponseType.MRAID) {
                    getLogger().debug("MRAID type");
                    // The presenter is built here but loaded on the UI handler, where the activity
                    // is looked up again. A collected activity or a false loadAd result fails the
                    // load.
                    mraidPresenter = new MRAIDPresenterImpl(adResponse,
                            uiHandler, javascriptBridge,
                            S2SBannerAdapter.this, config,
                            deviceSizeProvider, s2sAdType, isDebugMode(), false, getFingerprintPayload(), getFingerPrint());
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = activityWeakReference.get();
                            if (activity != null && mraidPresenter.loadAd(activity)) {
                                getLogger().debug("mraidCreated");
                                adLoaded();
                            } else {
                                adLoadFailed("Banner failed", O7LoadStatus.OTHER);
                            }
                        }
                    });
                } else {
                    adLoadFailed("responseType not supported or null", O7LoadStatus.OTHER);
                }
            }
        } catch (Exception e) {
        } finally {
            pLock.unlock();
        }
    }

    @Override
    public boolean isTestMode() {
        return super.isTestMode();
    }

    @Override
    public void provideTemplateContent(String content) {
        // Receives the downloaded template, possibly null. Setting it under dLock makes it visible
        // to the waiting thread when it wakes.
        dLock.lock();
        try {
            this.templateContent = content;
            dCond.signal();
        } catch (Exception e) {
        } finally {
            dLock.unlock();
        }
    }

    @Override
    public Activity getWeakReferenceActivity() {
        return activityWeakReference.get();
    }


    @Override
    public View getView() {
        getLogger().debug("getMraidView()");
        // Returns the MRAID presenter's view, so an MRAID response must have been handled first.
        return mraidPresenter.getView();
    }

    @Override
    public String getPlacementId() {
        // The placement id and the params are the same string, the one last passed to
        // setGridParams.
        getLogger().debug("getPlacementId = " + gridParams);
        return gridParams;
    }

    @Override
    public String getParams() {
        getLogger().debug("getParams = " + gridParams);
        return gridParams;
    }

    @Override
    public void setGridParams(String params) {
        getLogger().debug("setParams = " + params);
        this.gridParams = params;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

    }

}
