/*
 * Reorders ad providers by an upper-confidence-bound score on their fill rate, weighted by eCPM,
 * when the response enables the personalized waterfall; otherwise the list comes back untouched.
 * Each provider's counts are blended with a prior, and an optional cumulative-bound pass may reset
 * its stats. The score is stored on the provider's AdProviderUCB, and a copy of the list is sorted
 * by those scores and logged.
 */
package com.ixtenix.talkingfriends.ad;

import com.ixtenix.funnetworks.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UCB {
    public static List<AdProvider> reorderAdProvidersList(List<AdProvider> adProvidersList, final BaseAdManager.JSONResponse jr) {
        if (!jr.ad.UCB_personalizedWaterfallActive) {
            Logger.debug("==UCB==", "Personalized waterfall not active.");
        } else {
            // Sorting works on a copy, so the caller's list keeps its order; only the returned
            // list is reordered.
            List<AdProvider> adProviders = new ArrayList<AdProvider>(adProvidersList);
            for (AdProvider ap : adProviders) {
                AdProviderUCB apUCB = ap.getAdProviderUCB();
                // track cumulative confidence bounds and reset stats when the fill rate leaves them
                if (jr.ad.ucb.averageConfidenceBoundResetFactor != 0 && apUCB.getNumberOfRequests() != 0) {
                    double ca_priorImpressions = jr.ad.ucb.priorPowerCa + apUCB.getNumberOfImpressions();
                    double ca_priorRequests = (jr.ad.ucb.priorPowerCa / jr.ad.ucb.priorCa) + apUCB.getNumberOfRequests();
                    double ca_priorFillRate = ca_priorImpressions / ca_priorRequests;
                    double ca_priorFillRateVariance = ca_priorFillRate * (1
                            - ca_priorFillRate);
                    double ca_priorUcb = ca_priorFillRate
                            + jr.ad.ucb.averageConfidenceBoundResetFactor * jr.ad.ucb.z
                            * Math.sqrt(ca_priorFillRateVariance / ca_priorRequests);
                    double ca_priorLcb = ca_priorFillRate
                            - jr.ad.ucb.averageConfidenceBoundResetFactor * jr.ad.ucb.z
                            * Math.sqrt(ca_priorFillRateVariance / ca_priorRequests);

                    double ca_upperAverage;
                    double ca_lowerAverage;
                    // The first request seeds the averages with the current bounds. Later ones
                    // move each average toward the new bound by one ca_priorRequests-th of the
                    // gap.
                    if (apUCB.getNumberOfRequests() == 1) {
                        ca_upperAverage = ca_priorUcb;
                        ca_lowerAverage = ca_priorLcb;
                    } else {
                        ca_upperAverage = apUCB.getUpperCumulativeAverage()
                                + ((ca_priorUcb - apUCB.getUpperCumulativeAverage()) / ca_priorRequests);
                        ca_lowerAverage = apUCB.getLowerCumulativeAverage()
                                + ((ca_priorLcb - apUCB.getLowerCumulativeAverage()) / ca_priorRequests);
                    }
                    apUCB.setUpperCumulativeAverage(ca_upperAverage);
                    apUCB.setLowerCumulativeAverage(ca_lowerAverage);

                    // Resets only after noResetIterations requests, and only when the fill rate
                    // falls outside the averaged band; the current bounds are passed to
                    // resetStats.
                    if (apUCB.getNumberOfRequests() > jr.ad.ucb.noResetIterations
                            && (ca_priorFillRate > apUCB.getUpperCumulativeAverage()
                            || ca_priorFillRate < apUCB.getLowerCumulativeAverage())) {
                        Logger.debug("==UCB==", ap.getName() + "\t\tlca: " + apUCB.getLowerCumulativeAverage()
                                + "\tfill: " + ca_priorFillRate + "\tuca: " + apUCB.getUpperCumulativeAverage());
                        apUCB.resetStats(ca_priorUcb, ca_priorLcb);
                    }

                }
                // Read after any reset above. Prior power acts as pseudo-impressions and power
                // divided by prior as pseudo-requests: power 2, prior 0.5, 3 impressions and 10
                // requests give 5/14 ≈ 0.357 fill.
                final double priorImpressions = apUCB.getPriorPower() + apUCB.getNumberOfImpressions();
                final double priorRequests = (apUCB.getPriorPower() / apUCB.getPrior()) + apUCB.getNumberOfRequests();
                double priorFillRate = priorImpressions / priorRequests;
                double priorFillRateVariance = priorFillRate * (1 - priorFillRate);
                // Continuing the example, variance 0.2296 over 14 requests gives a standard error
                // of 0.128; with z of 2 the bound is about 0.613.
                double priorUcb = priorFillRate + jr.ad.ucb.z
                        * Math.sqrt(priorFillRateVariance / priorRequests);
                // With root 2, the bound of 0.613 becomes about 0.783, which then scales the eCPM
                // to give the score.
                final double tRootedUcs = Math.pow(priorUcb, 1.0 / jr.ad.ucb.root);
                final double priorUcbScore = tRootedUcs * apUCB.getUcbEcpm();
                apUCB.setUcbScore(priorUcbScore);
            }

            class APComparator implements Comparator<AdProvider> {
                public int compare(AdProvider a1, AdProvider a2) {
                    return a1.getAdProviderUCB().compareScoreTo(a2.getAdProviderUCB());
                }
            }
            // Order follows compareScoreTo on the stored scores; Collections.sort is stable, so
            // ties keep their list order.
            Collections.sort(adProviders, new APComparator());
            adProvidersList = adProviders;
            Logger.debug("==UCB==", "Sorted Ad Providers list:");
            for (AdProvider ap : adProvidersList) {
                AdProviderUCB apUCB = ap.getAdProviderUCB();
                // Right-aligns the name in 25 characters so the logged columns line up.
                final String alignedName = String.format("%1$25s", ap.getName());
                Logger.debug(
                        "==UCB==",
                        alignedName + "\treq: " + apUCB.getNumberOfRequests() + "   \timp: "
                                + apUCB.getNumberOfImpressions() + "   \tscr: "
                                + String.format("%.5f", apUCB.getUcbScore()));
            }
            Logger.debug("==UCB==", "-----------------------------------------------------------------------");
        }
        return adProvidersList;
    }

}
