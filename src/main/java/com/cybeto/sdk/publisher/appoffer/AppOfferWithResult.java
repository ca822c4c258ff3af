/*
 * Pairs an offer with the context of one display; the getters return only what the display code
 * set, with nothing derived. Video offered is a Boolean, so it can stay unset (null), which is
 * distinct from false.
 */
package com.cybeto.sdk.publisher.appoffer;

import android.util.Pair;

import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.Publisher;

/**
 * An offer as it was shown: where (position on the wall, layout, unit), with a video or not, and
 * what was clicked to start it; reported with impressions and clicks.
 */
public interface AppOfferWithResult {

    AppOffer getAppOffer();

    Pair<Integer, Integer> getGameWallPosition();

    void setGameWallPosition(Pair<Integer, Integer> position);

    GameWallConfiguration.LayoutType getLayoutType();

    void setLayoutType(GameWallConfiguration.LayoutType layoutType);

    GameWallConfiguration.UnitType getUnitType();

    void setUnitType(GameWallConfiguration.UnitType unitType);

    Boolean isVideoOffered();

    void setVideoOffered(Boolean videoOffered);

    Publisher.AppOfferStartOrigin getClickOrigin();

    void setClickOrigin(Publisher.AppOfferStartOrigin clickOrigin);
}
