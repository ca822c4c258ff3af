/*
 * Collects the view resource ids for a native ad through chained calls; each subclass decides
 * which binder build() produces. Each setter is final and returns this, typed as the base builder,
 * so chains can mix any of these calls before build(). addExtras replaces the whole extras map
 * with a copy, while addExtra adds or overwrites a single key.
 */
package com.welrenex.android.nativeads;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseWelreNexNativeViewBinderBuilder {

    protected Integer titleId;
    protected Integer textId;
    protected Integer callToActionId;
    protected Integer mainImageId;
    protected Integer iconImageId;
    protected Integer privacyInformationIconImageId;
    protected Integer privacyCallToActionId;
    /**
     * Starts as an empty map, so addExtra works without a prior addExtras call.
     */
    @NonNull protected Map<String, Integer> extras = new HashMap<>();

    @NonNull
    public final BaseWelreNexNativeViewBinderBuilder titleId(Integer titleId) {
        this.titleId = titleId;
        return this;
    }

    @NonNull
    public final BaseWelreNexNativeViewBinderBuilder textId(Integer textId) {
        this.textId = textId;
        return this;
    }

    @NonNull
    public final BaseWelreNexNativeViewBinderBuilder callToActionId(Integer callToActionId) {
        this.callToActionId = callToActionId;
        return this;
    }

    @NonNull
    public final BaseWelreNexNativeViewBinderBuilder mainImageId(Integer mediaLayoutId) {
        this.mainImageId = mediaLayoutId;
        return this;
    }

    @NonNull
    public final BaseWelreNexNativeViewBinderBuilder iconImageId(Integer iconImageId) {
        this.iconImageId = iconImageId;
        return this;
    }

    @NonNull
    public final BaseWelreNexNativeViewBinderBuilder privacyInformationIconImageId(Integer privacyInformationIconImageId) {
        this.privacyInformationIconImageId = privacyInformationIconImageId;
        return this;
    }

    @NonNull
    public final BaseWelreNexNativeViewBinderBuilder privacyCallToActionId(Integer privacyCallToActionId) {
        this.privacyCallToActionId = privacyCallToActionId;
        return this;
    }

    @NonNull
    public final BaseWelreNexNativeViewBinderBuilder addExtras(Map<String, Integer> resourceIds) {
        // This replaces any earlier entries: addExtra("a", 1) followed by addExtras({"b": 2})
        // leaves only b. In the reverse order both a and b are kept, because addExtra then writes
        // into the fresh copy.
        extras = new HashMap<>(resourceIds);
        return this;
    }

    @NonNull
    public final BaseWelreNexNativeViewBinderBuilder addExtra(String key, Integer resourceId) {
        // Writing a key that already exists overwrites its earlier resource id.
        extras.put(key, resourceId);
        return this;
    }

    @NonNull
    public abstract BaseWelreNexNativeViewBinder build();
}
