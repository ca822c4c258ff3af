/*
 * Reports interstitial ad lifecycle callbacks as analytics events. Each callback builds an
 * O7EventParams and sends it through the inherited logEvent. P1 is the carrier, P2 the adapter's
 * backend provider identifier and P4 the grid index; where relevant, P3 is a time and P5 a status,
 * placement or reason. Params keep insertion order, so the array sent follows the order of the
 * addParam calls. showCalled and onVpaidFailedCalled log nothing.
 */
package com.ixtenix.ads.events;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.events.enums.O7EventParamType;
import com.ixtenix.ads.events.enums.O7EventType;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.ads.utils.CarrierUtil;

public class NonRewardedEventHandler extends BaseEventHandler {

    private static final String TAG = NonRewardedEventHandler.class.getSimpleName();

    public NonRewardedEventHandler(O7EventLogger eventLogger) {
        super(eventLogger);
    }

    @Override
    public void fetchCalled(final BaseAdapter baseAdapter) {
        logEvent(
                 O7EventType.INTERSTITIAL_REQUESTED,
                 new O7EventParams()
                         .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(baseAdapter.getApplicationContext()))
                         .addParam(O7EventParamType.P2, baseAdapter.getAdProviderBEIdentifier())
                         .addParam(O7EventParamType.P4, baseAdapter.getGridIndex() + ""),
                 getEventLogger()
        );

    }

    @Override
    public void showCalled(BaseAdapter baseAdapter) {
    }

    /**
     * A timeout is reported as the same INTERSTITIAL_LOAD_FAILED event as any other load failure,
     * told apart only by P5 holding the TIMEOUT status string.
     */
    @Override
    public void timeoutCalled(BaseAdapter baseAdapter) {
        logEvent(O7EventType.INTERSTITIAL_LOAD_FAILED,
                 new O7EventParams()
                         .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(baseAdapter.getApplicationContext()))
                         .addParam(O7EventParamType.P2,baseAdapter.getAdProviderBEIdentifier())
                         .addParam(O7EventParamType.P3, baseAdapter.getLoadTimeMs() + "")
                         .addParam(O7EventParamType.P4, baseAdapter.getGridIndex() + "")
                         .addParam(O7EventParamType.P5, O7LoadStatus.TIMEOUT.toString()),
                 getEventLogger()
                );

    }

    /**
     * P3 is the adapter's load time in milliseconds, sent as a string.
     */
    @Override
    public void onAdLoadSuccessCalled(BaseAdapter baseAdapter) {
        logEvent(O7EventType.INTERSTITIAL_LOADED,
                 new O7EventParams()
                         .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(baseAdapter.getApplicationContext()))
                         .addParam(O7EventParamType.P2,baseAdapter.getAdProviderBEIdentifier())
                         .addParam(O7EventParamType.P3, baseAdapter.getLoadTimeMs() + "")
                         .addParam(O7EventParamType.P4, baseAdapter.getGridIndex()  + ""),
                 getEventLogger());
    }

    @Override
    public void onAdLoadFailCalled(BaseAdapter baseAdapter, O7LoadStatus failReason) {
        logEvent(O7EventType.INTERSTITIAL_LOAD_FAILED,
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
     * Logs two events with the same params, one after the other; P3 is left out and P5 is the
     * placement id.
     */
    @Override
    public void onAdShowSuccessCalled(BaseAdapter baseAdapter) {
        logEvent(O7EventType.INTERSTITIAL_SHOWN,
                 new O7EventParams()
                         .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(baseAdapter.getApplicationContext()))
                         .addParam(O7EventParamType.P2, baseAdapter.getAdProviderBEIdentifier())
                         .addParam(O7EventParamType.P4, baseAdapter.getGridIndex() + "")
                         .addParam(O7EventParamType.P5, baseAdapter.getPlacementId()),
                 getEventLogger()
                );

        logEvent(O7EventType.INTERSTITIAL_SHOWN_ADS_SHOW,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(baseAdapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, baseAdapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P4, baseAdapter.getGridIndex() + "")
                        .addParam(O7EventParamType.P5, baseAdapter.getPlacementId()),
                getEventLogger()
        );
    }

    /**
     * Also logs two events, a show failure and then a general failure, both with only P1, P2 and
     * P4.
     */
    @Override
    public void onAdShowFailCalled(BaseAdapter baseAdapter) {
        logEvent(O7EventType.INTERSTITIAL_SHOW_FAILED,
                 new O7EventParams()
                         .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(baseAdapter.getApplicationContext()))
                         .addParam(O7EventParamType.P2, baseAdapter.getAdProviderBEIdentifier())
                         .addParam(O7EventParamType.P4, baseAdapter.getGridIndex() + ""),
                 getEventLogger());

        logEvent(O7EventType.INTERSTITIAL_FAILED,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(baseAdapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2,baseAdapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P4, baseAdapter.getGridIndex() + ""),
                getEventLogger());
    }

    /**
     * P3 here is the show time, not the load time.
     */
    @Override
    public void onAdClickCalled(BaseAdapter baseAdapter) {
        logEvent(O7EventType.INTERSTITIAL_CLICKED,
                 new O7EventParams()
                         .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(baseAdapter.getApplicationContext()))
                         .addParam(O7EventParamType.P2, baseAdapter.getAdProviderBEIdentifier())
                         .addParam(O7EventParamType.P3, baseAdapter.getShowTimeMs() + "")
                         .addParam(O7EventParamType.P4, baseAdapter.getGridIndex() + ""),
                 getEventLogger());
    }

    /**
     * The reward flag is ignored, so the closed event carries the same params as a click.
     */
    @Override
    public void onAdClosedCalled(BaseAdapter baseAdapter, boolean reward) {
        logEvent(O7EventType.INTERSTITIAL_CLOSED,
                 new O7EventParams()
                         .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(baseAdapter.getApplicationContext()))
                         .addParam(O7EventParamType.P2, baseAdapter.getAdProviderBEIdentifier())
                         .addParam(O7EventParamType.P3, baseAdapter.getShowTimeMs() + "")
                         .addParam(O7EventParamType.P4, baseAdapter.getGridIndex() + ""),
                 getEventLogger());

    }

    @Override
    public void onVpaidFailedCalled(BaseAdapter baseAdapter) {

    }

    /**
     * Sent with no params, so the logger receives an empty array.
     */
    @Override
    public void onWaterfallStarted() {
        logEvent(O7EventType.INTERSTITIAL_WATERFALL_STARTED, new O7EventParams(), getEventLogger());
    }

    /**
     * P5 is the skip reason's string form, so reason must not be null.
     */
    @Override
    public void onSkipped(BaseAdapter baseAdapter, AdapterSkipReason reason) {
        logEvent(O7EventType.INTERSTITIAL_REQUEST_SKIPPED,
                 new O7EventParams()
                 .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(baseAdapter.getApplicationContext()))
                 .addParam(O7EventParamType.P2, baseAdapter.getAdProviderBEIdentifier())
                 .addParam(O7EventParamType.P4, baseAdapter.getGridIndex() + "")
                 .addParam(O7EventParamType.P5, reason.toString()),
                 getEventLogger());
    }

}
