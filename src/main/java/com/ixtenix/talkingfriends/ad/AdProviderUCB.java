/*
 * Holds one provider's request and impression counts as an AdProviderStats object, which can be
 * swapped in from saved state. It also holds the prior fill rate, prior weight and eCPM read from
 * the grid, and a score set from outside. AdProviderBase counts a request at each load start and
 * an impression at each success, and hands the live stats object to the manager. Sorting with
 * compareScoreTo orders providers by score.
 */
package com.ixtenix.talkingfriends.ad;

import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

/**
 * A banner provider's statistics for the personalised (upper confidence bound) waterfall: its
 * requests and impressions, the running bounds and its score. The grid entry's payload gives the
 * prior fill rate, its weight and the provider's eCPM.
 */
public class AdProviderUCB {

    private static class GridPayload implements NonObfuscatable {
        /**
         * Defaults used when the grid gives no "u": prior fill rate 0.5, weight 1.0, eCPM 1.0.
         */
        public double p = 0.5;
        public double pp = 1.0;
        public double e = 1.0;
    }

    private AdProviderBase.AdProviderStats stats = new AdProviderBase.AdProviderStats();
    private GridPayload payload = new GridPayload();
    private double ucbScore;

    AdProviderBase.AdProviderStats getAdProviderStats() {
        // Returns the live object, not a copy, so whoever receives it sees and changes these same
        // counts.
        return stats;
    }

    public void setAdProviderStats(AdProviderBase.AdProviderStats stats) {
        // A null argument gives zeroed stats, so request and impression never work on a null.
        this.stats = stats != null ? stats : new AdProviderBase.AdProviderStats();
    }

    /** Reads the "u" part of the grid entry's params; missing values keep the defaults. */
    public void setUcbGridPayload(String params) {
        GridPayload p = new GridPayload();
        // Only text starting with "{" is parsed. Null, blank or other text, a missing "u" or a
        // parse error all reset the payload to the defaults and drop any earlier one.
        if (params != null && params.trim().startsWith("{")) {
            try {
                Params parsed = Util.JSONStringToObj(params, Params.class);
                if (parsed.u != null) {
                    p = parsed.u;
                }
            } catch (Exception e) {
                // keeps the defaults
            }
        }
        payload = p;
    }

    private static class Params implements NonObfuscatable {
        public GridPayload u;
    }

    void request() {
        stats.numberOfRequests++;
    }

    void impression() {
        stats.numberOfImpressions++;
    }

    public long getNumberOfRequests() {
        return stats.numberOfRequests;
    }

    public long getNumberOfImpressions() {
        return stats.numberOfImpressions;
    }

    public double getUpperCumulativeAverage() {
        return stats.upperCumulativeAverage;
    }

    public void setUpperCumulativeAverage(double value) {
        stats.upperCumulativeAverage = value;
    }

    public double getLowerCumulativeAverage() {
        return stats.lowerCumulativeAverage;
    }

    public void setLowerCumulativeAverage(double value) {
        stats.lowerCumulativeAverage = value;
    }

    /** Starts the provider over with one request and the fill rate at the middle of the bounds. */
    public void resetStats(double upper, double lower) {
        stats.upperCumulativeAverage = upper;
        stats.lowerCumulativeAverage = lower;
        stats.numberOfRequests = 1;
        // For example, bounds 0.8 and 0.4 average 0.6, giving 1 impression out of 1 request, while
        // 0.4 and 0.2 average 0.3, giving 0.
        stats.numberOfImpressions = (upper + lower) / 2 >= 0.5 ? 1 : 0;
    }

    public double getPrior() {
        return payload.p;
    }

    public double getPriorPower() {
        return payload.pp;
    }

    public double getUcbEcpm() {
        return payload.e;
    }

    public double getUcbScore() {
        return ucbScore;
    }

    public void setUcbScore(double ucbScore) {
        this.ucbScore = ucbScore;
    }

    /** Higher scores come first. */
    public int compareScoreTo(AdProviderUCB other) {
        // The arguments are swapped for descending order: 2.0 against 1.0 returns a negative
        // value, so 2.0 sorts first.
        return Double.compare(other.ucbScore, ucbScore);
    }
}
