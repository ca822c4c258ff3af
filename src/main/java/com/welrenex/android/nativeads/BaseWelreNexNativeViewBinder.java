/*
 * Holds the Android view resource ids for each part of a native ad, taken from a builder when the
 * binder is constructed. Ids the builder never set stay null. The extras map is the builder's own
 * map object, not a copy, so later addExtra calls on the same builder also change this binder's
 * extras unless addExtras has since swapped in a new map.
 */
package com.welrenex.android.nativeads;

import android.support.annotation.NonNull;

import java.util.Map;

public abstract class BaseWelreNexNativeViewBinder {

    public final Integer titleId;
    public final Integer textId;
    public final Integer callToActionId;
    public final Integer mainImageId;
    public final Integer iconImageId;
    public final Integer privacyInformationIconImageId;
    /**
     * Unlike the other ids this one is private, so it can be read only through
     * getPrivacyCallToActionId.
     */
    private Integer privacyCallToActionId;
    @NonNull final Map<String, Integer> extras;

    protected BaseWelreNexNativeViewBinder(@NonNull BaseWelreNexNativeViewBinderBuilder builder) {
        titleId = builder.titleId;
        textId = builder.textId;
        callToActionId = builder.callToActionId;
        mainImageId = builder.mainImageId;
        iconImageId = builder.iconImageId;
        privacyInformationIconImageId = builder.privacyInformationIconImageId;
        privacyCallToActionId = builder.privacyCallToActionId;
        // This shares the builder's map instead of copying it.
        extras = builder.extras;
    }

    public Integer getTitleId() {
        return titleId;
    }

    public Integer getTextId() {
        return textId;
    }

    public Integer getCallToActionId() {
        return callToActionId;
    }

    public Integer getMainImageId() {
        return mainImageId;
    }

    public Integer getIconImageId() {
        return iconImageId;
    }

    public Integer getPrivacyInformationIconImageId() {
        return privacyInformationIconImageId;
    }

    public Integer getPrivacyCallToActionId() {
        return privacyCallToActionId;
    }

    @NonNull
    public  Map<String, Integer> getExtras() {
        return extras;
    }
}
