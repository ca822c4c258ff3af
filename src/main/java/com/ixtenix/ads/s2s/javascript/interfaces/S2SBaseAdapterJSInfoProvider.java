/*
 * Declares what an adapter hands to and receives from the JavaScript side: activity, parameters,
 * test-mode flag, age-gate and fingerprint data in, and the response with its type and a
 * fingerprint value back.
 */
package com.ixtenix.ads.s2s.javascript.interfaces;

import android.app.Activity;

import com.ixtenix.ads.barcode.FingerprintPayload;
import com.ixtenix.ads.s2s.javascript.S2SBaseJSBridgeImpl;
import com.ixtenix.ads.utils.AgeGateInfo;

public interface S2SBaseAdapterJSInfoProvider {

    void setAdResponseAndType(S2SBaseJSBridgeImpl.S2SResponseType adType, String adResponseString);

    boolean isTestMode();

    Activity getWeakReferenceActivity();

    String getParams();

    AgeGateInfo getAgeGateInfo();

    FingerprintPayload getFingerprintPayload();

    void setJSFingerPrint(int fingerPrint);
}
