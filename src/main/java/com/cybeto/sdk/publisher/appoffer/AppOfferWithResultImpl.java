/*
 * Plain holder behind AppOfferWithResult. The offer is fixed at construction, and every other
 * field starts null until a setter fills it as the offer is placed on the wall and clicked.
 * Nothing validates the values, so reading a field before its setter was called gives null.
 */
package com.cybeto.sdk.publisher.appoffer;

import android.util.Pair;

import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.Publisher;

/**
 * One instance per shown offer; setters may be called in any order, and calling one again
 * overwrites the earlier value.
 */
public class AppOfferWithResultImpl implements AppOfferWithResult {

    private final AppOffer appOffer;
    /**
     * Null until setGameWallPosition is called; stored exactly as given.
     */
    private Pair<Integer, Integer> gameWallPosition;
    private GameWallConfiguration.LayoutType layoutType;
    private GameWallConfiguration.UnitType unitType;
    /**
     * Boxed so that "not yet known" (null) differs from false; unboxing it before setVideoOffered
     * was called throws NullPointerException.
     */
    private Boolean videoOffered;
    /**
     * Null until a click sets it, so an offer that was only shown keeps a null origin.
     */
    private Publisher.AppOfferStartOrigin clickOrigin;

    public AppOfferWithResultImpl(AppOffer appOffer) {
        this.appOffer = appOffer;
    }

    @Override
    public AppOffer getAppOffer() {
        return appOffer;
    }

    @Override
    public Pair<Integer, Integer> getGameWallPosition() {
        return gameWallPosition;
    }

    @Override
    public void setGameWallPosition(Pair<Integer, Integer> position) {
        this.gameWallPosition = position;
    }

    @Override
    public GameWallConfiguration.LayoutType getLayoutType() {
        return layoutType;
    }

    @Override
    public void setLayoutType(GameWallConfiguration.LayoutType layoutType) {
        this.layoutType = layoutType;
    }

    @Override
    public GameWallConfiguration.UnitType getUnitType() {
        return unitType;
    }

    @Override
    public void setUnitType(GameWallConfiguration.UnitType unitType) {
        this.unitType = unitType;
    }

    @Override
    public Boolean isVideoOffered() {
        return videoOffered;
    }

    @Override
    public void setVideoOffered(Boolean videoOffered) {
        this.videoOffered = videoOffered;
    }

    @Override
    public Publisher.AppOfferStartOrigin getClickOrigin() {
        return clickOrigin;
    }

    @Override
    public void setClickOrigin(Publisher.AppOfferStartOrigin clickOrigin) {
        this.clickOrigin = clickOrigin;
    }
}
