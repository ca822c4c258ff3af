/*
 * Base for video players: subclasses supply the prepare and release steps, and the class shares
 * the preference file and key names for a mute setting.
 */
package com.cybeto.sdk.adunit;

import com.cybeto.sdk.common.NonObfuscatable;

public abstract class AbstractVideoPlayer implements NonObfuscatable {
    public static final String PREF_COM_PLAYER = "bee7PlayerConf";
    public static final String PREF_PLAYER_MUTE_CONF_KEY = "pref_player_mute_conf_key";

    protected abstract void preparePlayer();
    protected abstract void releasePlayer();
}
