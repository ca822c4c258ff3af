// Stand-in for the Vungle publisher SDK (an ad service, not rebuilt here): only the members the
// project calls.
package com.vungle.publisher;

public interface VungleInitListener {
    void onSuccess();

    void onFailure(Throwable e);
}
