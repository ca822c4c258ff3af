// Stand-in for the Vungle publisher SDK (an ad service, not rebuilt here): only the members the
// project calls.
package com.vungle.publisher;

public class AdConfig {
    private String incentivizedUserId;

    public void setIncentivizedUserId(String userId) {
        incentivizedUserId = userId;
    }

    public String getIncentivizedUserId() {
        return incentivizedUserId;
    }
}
