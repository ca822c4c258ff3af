/*
 * Empty provider with id "nooffers": it fetches no offers, checks no rewards and spends no points,
 * and starting an offer only runs the inherited behaviour.
 */
package com.ixtenix.talkingfriends.offers;

import java.util.List;

/**
 * No offers.
 */
public class NoOffers extends OfferProvider {

    @SuppressWarnings("unused")
    private static final String TAG = NoOffers.class.getName();

    public NoOffers() {
        providerID = "nooffers";
    }

    @Override
    public void startOffer(Offer offer) {
        super.startOffer(offer);
    }

    @Override
    protected void getOffers(String offerID, List<Offer> offers) {
    }

    @Override
    void checkRewards() {
    }

    @Override
    public void spendPoints(int points) {
    }
}
