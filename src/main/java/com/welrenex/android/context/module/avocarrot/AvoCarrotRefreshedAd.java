/*
 * Holds an ad served through an AvoCarrotSession, with its view, load time, listener, a property
 * copy and flags for video and wide layouts. The session is shared with the code that built this
 * object and is also exposed through getSession. The close event from the launch listener calls
 * the session with a null activity, which destroys the session's requested native ad; launch and
 * impression events do nothing here.
 */
package com.welrenex.android.context.module.avocarrot;

import welrenex.AdListener;
import welrenex.AdView;
import welrenex.LaunchListener;
import welrenex.LaunchType;
import welrenex.LoadedParams;
import welrenex.PropertyStates;
import welrenex.RefreshedAd;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvoCarrotRefreshedAd implements RefreshedAd{

    private static final Logger logger = LoggerFactory.getLogger(AvoCarrotRefreshedAd.class);
    private final boolean useWide;
    private final AdView createdView;
    private final long loadedTime;
    private final AdListener listener;
    private final PropertyStates propertiesStates;
    private final Map<String, String> properties;
    private AvoCarrotSession session;
    private final boolean isVideo;

    /**
     * The properties are copied twice, once for PropertyStates and once for the expiry check, so
     * changes to the caller's map after construction have no effect on this object.
     */
    public AvoCarrotRefreshedAd(long loadedTime,AdView createdView, Map<String, String> properties, AdListener listener, AvoCarrotSession session, boolean isVideo, boolean useWide) {
        this.useWide = useWide;
        this.isVideo = isVideo;
        this.session = session;
        this.listener = listener;
        this.propertiesStates = new PropertyStates(new HashMap<String, String>(properties));
        this.createdView = createdView;
        this.loadedTime = loadedTime;
        this.properties = new HashMap<>(properties);
    }

    public boolean isVideo(){
        return isVideo;
    }

    @Override
    public AdListener getListener() {
        return listener;
    }

    @Override
    public LoadedParams getLoadedParams() {
        // A new listener is made on every call; each one refers to the same session, so closing
        // through any of them acts on the same shared native ad.
        return new LoadedParams(loadedTime, new LaunchListener() {
            @Override
            public void onLaunch(LaunchType launchType) {

            }

            @Override
            public void onImpression(LaunchType launchType) {

            }

            @Override
            public void onClose(LaunchType launchType) {
                // A null activity sends setActivityContext down its destroy branch; if the session
                // has never requested an ad, this call does nothing.
                session.setActivityContext(null);
            }
        });
    }

    @Override
    public boolean expires() {
        // Any value under NOT_EXPIRING_AD, even an empty string, makes this false; without the key
        // the ad expires.
        return !(properties.containsKey("NOT_EXPIRING_AD"));
    }

    @Override
    public AdView adView() {
        return createdView;
    }

    @Override
    public PropertyStates getPropertyStates() {
        return propertiesStates;
    }

    public AvoCarrotSession getSession(){
        return session;
    }

    public boolean useWide(){
        return useWide;
    }
}
