// Stand-in for Facebook Audience Network (an ad service, not rebuilt here): what its full-screen
// ads share. A load answers as AdSettings says; a show of a loaded ad answers as the ad's kind does.
package com.facebook.ads;

abstract class FullscreenAd<L extends AdListener> implements Ad {

    private L listener;
    private boolean loaded;

    public void setAdListener(L listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        AdSettings.answerLoad(this, listener, new Runnable() {
            @Override
            public void run() {
                loaded = true;
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        // Nothing is drawn; only the listener calls follow, on the main thread.
        AdSettings.post(new Runnable() {
            @Override
            public void run() {
                answerShow(listener);
            }
        });
        return true;
    }

    /** The listener calls of a show, as the ad's kind makes them. */
    abstract void answerShow(L listener);

    @Override
    public void destroy() {
    }
}
