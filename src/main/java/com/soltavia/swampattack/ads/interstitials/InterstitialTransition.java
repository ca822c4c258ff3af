/*
 * Holds one page pair from the ad config and checks a reported move against it with exact,
 * case-sensitive string equality.
 */
package com.soltavia.swampattack.ads.interstitials;

/**
 * One screen change (from one page of the game to another) on which the config allows an
 * interstitial.
 */
public class InterstitialTransition {

    private String mTransitionFrom;
    private String mTransitionTo;

    public void setTransitionFrom(String transitionFrom) {
        mTransitionFrom = transitionFrom;
    }

    public void setTransitionTo(String transitionTo) {
        mTransitionTo = transitionTo;
    }

    public boolean transitionEqualsTo(String transitionFrom, String transitionTo) {
        // A side that was never set matches nothing, not even a null argument.
        return mTransitionFrom != null && mTransitionFrom.equals(transitionFrom)
                && mTransitionTo != null && mTransitionTo.equals(transitionTo);
    }
}
