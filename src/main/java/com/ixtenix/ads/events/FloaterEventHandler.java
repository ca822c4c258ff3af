package com.ixtenix.ads.events;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.events.enums.O7EventParamType;
import com.ixtenix.ads.events.enums.O7EventType;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.ads.utils.CarrierUtil;

/**
 * Logs floater events as NonRewardedEventHandler does interstitial ones (P1 the carrier, P2 the
 * provider identifier, P3 a duration in ms, P4 the grid index, P5 a reason or placement), plus the
 * in-context requests: a place in the game where a floater could show.
 */
public class FloaterEventHandler extends BaseEventHandler {

    private static final String TAG = FloaterEventHandler.class.getSimpleName();

    public FloaterEventHandler(O7EventLogger eventLogger) {
        super(eventLogger);
    }

    @Override
    public void fetchCalled(final BaseAdapter baseAdapter) {
        logEvent(
                 O7EventType.FLOATER_REQUESTED,
                 new O7EventParams()
                         .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(baseAdapter.getApplicationContext()))
                         .addParam(O7EventParamType.P2, baseAdapter.getAdProviderBEIdentifier())
                         .addParam(O7EventParamType.P4, baseAdapter.getGridIndex() + ""),
                 getEventLogger()
        );

    }

    /**
     * Intentionally logs nothing. A show is reported by onAdShowSuccessCalled or
     * onAdShowFailCalled instead.
     */
    @Override
    public void showCalled(BaseAdapter baseAdapter) {
    }

    /**
     * A timeout is logged as a load failure with TIMEOUT in P5, so the same downstream event
     * covers both cases.
     */
    @Override
    public void timeoutCalled(BaseAdapter baseAdapter) {
        logEvent(O7EventType.FLOATER_LOAD_FAILED,
                 new O7EventParams()
                         .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(baseAdapter.getApplicationContext()))
                         .addParam(O7EventParamType.P2,baseAdapter.getAdProviderBEIdentifier())
                         .addParam(O7EventParamType.P3, baseAdapter.getLoadTimeMs() + "")
                         .addParam(O7EventParamType.P4, baseAdapter.getGridIndex() + "")
                         .addParam(O7EventParamType.P5, O7LoadStatus.TIMEOUT.toString()),
                 getEventLogger()
                );

    }

    @Override
    public void onAdLoadSuccessCalled(BaseAdapter baseAdapter) {
        logEvent(O7EventType.FLOATER_LOADED,
                 new O7EventParams()
                         .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(baseAdapter.getApplicationContext()))
                         .addParam(O7EventParamType.P2,baseAdapter.getAdProviderBEIdentifier())
                         .addParam(O7EventParamType.P3, baseAdapter.getLoadTimeMs() + "")
                         .addParam(O7EventParamType.P4, baseAdapter.getGridIndex()  + ""),
                 getEventLogger());
    }

    @Override
    public void onAdLoadFailCalled(BaseAdapter baseAdapter, O7LoadStatus failReason) {
        logEvent(O7EventType.FLOATER_LOAD_FAILED,
                 new O7EventParams()
                 .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(baseAdapter.getApplicationContext()))
                 .addParam(O7EventParamType.P2, baseAdapter.getAdProviderBEIdentifier())
                 .addParam(O7EventParamType.P3, baseAdapter.getLoadTimeMs() + "")
                 .addParam(O7EventParamType.P4, baseAdapter.getGridIndex() + "")
                 .addParam(O7EventParamType.P5, failReason),
                 getEventLogger()
                );

    }

    /**
     * Two events are logged for one successful show, with identical parameters.
     */
    @Override
    public void onAdShowSuccessCalled(BaseAdapter baseAdapter) {
        logEvent(O7EventType.FLOATER_SHOWN,
                 new O7EventParams()
                         .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(baseAdapter.getApplicationContext()))
                         .addParam(O7EventParamType.P2, baseAdapter.getAdProviderBEIdentifier())
                         .addParam(O7EventParamType.P4, baseAdapter.getGridIndex() + "")
                         .addParam(O7EventParamType.P5, baseAdapter.getPlacementId()),
                 getEventLogger()
                );

        logEvent(O7EventType.FLOATER_ADS_SHOW,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(baseAdapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, baseAdapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P4, baseAdapter.getGridIndex() + "")
                        .addParam(O7EventParamType.P5, baseAdapter.getPlacementId()),
                getEventLogger()
        );
    }

    @Override
    public void onAdShowFailCalled(BaseAdapter baseAdapter) {
        logEvent(O7EventType.FLOATER_SHOW_FAILED,
                 new O7EventParams()
                         .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(baseAdapter.getApplicationContext()))
                         .addParam(O7EventParamType.P2, baseAdapter.getAdProviderBEIdentifier())
                         .addParam(O7EventParamType.P4, baseAdapter.getGridIndex() + ""),
                 getEventLogger());
    }

    @Override
    public void onAdClickCalled(BaseAdapter baseAdapter) {
        logEvent(O7EventType.FLOATER_CLICKED,
                 new O7EventParams()
                         .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(baseAdapter.getApplicationContext()))
                         .addParam(O7EventParamType.P2, baseAdapter.getAdProviderBEIdentifier())
                         .addParam(O7EventParamType.P3, baseAdapter.getShowTimeMs() + "")
                         .addParam(O7EventParamType.P4, baseAdapter.getGridIndex() + ""),
                 getEventLogger());
    }

    @Override
    public void onAdClosedCalled(BaseAdapter baseAdapter, boolean reward) {
        logEvent(O7EventType.FLOATER_CLOSED,
                 new O7EventParams()
                         .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(baseAdapter.getApplicationContext()))
                         .addParam(O7EventParamType.P2, baseAdapter.getAdProviderBEIdentifier())
                         .addParam(O7EventParamType.P3, baseAdapter.getShowTimeMs() + "")
                         .addParam(O7EventParamType.P4, baseAdapter.getGridIndex() + ""),
                 getEventLogger());

    }

    /**
     * Floaters have no VPAID video.
     */
    @Override
    public void onVpaidFailedCalled(BaseAdapter baseAdapter) {

    }

    @Override
    public void onWaterfallStarted() {
        // Sent with no parameters, so the parameter array is empty.
        logEvent(O7EventType.FLOATER_WATERFALL_STARTED, new O7EventParams(), getEventLogger());
    }

    @Override
    public void onSkipped(BaseAdapter baseAdapter, AdapterSkipReason reason) {
        logEvent(O7EventType.FLOATER_REQUEST_SKIPPED,
                 new O7EventParams()
                 .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(baseAdapter.getApplicationContext()))
                 .addParam(O7EventParamType.P2, baseAdapter.getAdProviderBEIdentifier())
                 .addParam(O7EventParamType.P4, baseAdapter.getGridIndex() + "")
                 .addParam(O7EventParamType.P5, reason.toString()),
                 getEventLogger());
    }

    /**
     * A place where a floater could show was reached: P1 the country code, P5 the position.
     */
    public void inContextAdRequest(String countryCode, String position) {
        logEvent(O7EventType.FLOATER_IN_CONTEXT_REQUEST,
                 new O7EventParams()
                         .addParam(O7EventParamType.P1, countryCode)
                         .addParam(O7EventParamType.P5, position),
                 getEventLogger());
    }

}
