/*
 * Connects MoPub rewarded video to the FullpageAdapter life cycle, and setup must run before fetch
 * or show. On its first call in the process, setup initializes MoPub rewarded video and installs
 * one shared Listener. Every setup call then adds this adapter under its placement ID. MoPub
 * reports each event to that Listener, which forwards it to the adapters registered for the
 * placement. These adapters turn the events into the base class's load, show and close reports,
 * with gotReward tracking whether a completion arrived during the current show.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MoPubRewardedAdapter extends FullpageAdapter<MoPubRewardedAdapter.GridParams> implements MoPubRewardedVideoListener {

    /**
     * Static and created once in staticSetup. This is the only rewarded-video listener MoPub gets,
     * so adapters are reached through it rather than registered with MoPub themselves.
     */
    private static Listener listener;

    private static final String TAG = MoPubRewardedAdapter.class.getSimpleName();
    /**
     * Set by onRewardedVideoCompleted and read in onRewardedVideoClosed. show clears it, so a
     * reward from an earlier play can't carry into the next close.
     */
    private boolean gotReward;

    public MoPubRewardedAdapter(Context context, String mediation, O7AdType type){
        super( context, mediation, type );
    }

    /**
     * Registers under getPlacementId(), which in test mode is a fixed ID rather than the grid
     * params' placement.
     */
    @Override
    public void setup(final Activity main) {
        getLogger().debug("setup()");
        super.setup(main);
        staticSetup(main,this,getPlacementId());
    }

    /**
     * Keywords are built only in IBA mode, and only from what the age gate allows passing. For
     * example, birth year 1990 with gender value 2 gives "m_age:1990,m_gender:f". With age not
     * allowed and gender 1 the result is "m_gender:m". A birth year of 0 or less adds no age
     * entry.
     */
    @Override
    public void fetch(final Activity main) {
        getLogger().debug("fetch()");

        String keywords = "";
        if(isIBAMode()) {
            if(getAgeGateInfo().canPassAge()) {
                int yearOfBirth = getAgeGateInfo().getAgeGateYearOfBirth();
                if (yearOfBirth > 0)
                    keywords = "m_age:" + yearOfBirth;
            }
            if(getAgeGateInfo().canPassGender()) {
                int i_gender = getAgeGateInfo().getAgeGateUserGender().getValue();
                // The comma is added only when an age entry already exists and the gender value is
                // non-zero. A gender of 0 therefore leaves the string unchanged.
                if (keywords.length()>0 && i_gender!=0)
                    keywords+=",";
                if (i_gender == 1)
                    keywords += "m_gender:m";
                if (i_gender == 2)
                    keywords += "m_gender:f";
            }
        }

        if (isIBAMode()) {
            MoPub.loadRewardedVideo(getGridParams().placement, new MoPubRewardedVideoManager.RequestParameters(keywords, null));
        }
        else {
            MoPub.loadRewardedVideo(getGridParams().placement);
        }
    }


    @Override
    public void show(Activity main) {

        getLogger().debug("show()");
        // Cleared before showing, so only a completion from this play can mark the close as
        // rewarded.
        gotReward = false;
        MoPub.showRewardedVideo(getGridParams().placement);
    }

    @Override
    public void onRewardedVideoLoadSuccess(String placement) {

        getLogger().debug("onRewardedVideoLoadSuccess()");
        super.onAdLoadSuccess();
    }

    /**
     * Only MoPub's NO_FILL maps to NO_FILL; every other error code is reported as OTHER.
     */
    @Override
    public void onRewardedVideoLoadFailure(String placement, MoPubErrorCode err) {

        getLogger().debug("onRewardedVideoLoadFailure(), err = " + err.toString());
        if (err==MoPubErrorCode.NO_FILL)
            super.onAdLoadFailed(O7LoadStatus.NO_FILL);
        else
            super.onAdLoadFailed(O7LoadStatus.OTHER);
    }

    @Override
    public void onRewardedVideoStarted(String placement) {

        getLogger().debug("onRewardedVideoStarted()");
        super.onAdShowSuccess();
    }

    @Override
    public void onRewardedVideoPlaybackError(String placement, MoPubErrorCode err) {

        getLogger().debug("onRewardedVideoPlaybackError()");
        super.onAdShowFail();
    }

    /**
     * Clicks are only logged; the base class's onAdClicked is not called here.
     */
    @Override
    public void onRewardedVideoClicked(@NonNull String placement) {

        getLogger().debug("onRewardedVideoClicked()");
    }

    /**
     * Reports a reward only if a completion arrived since the last show, then clears the flag. A
     * close with no completion reports false.
     */
    @Override
    public void onRewardedVideoClosed(String placement) {

        getLogger().debug("onRewardedVideoClosed()");
        if( gotReward ) {
            gotReward=false;
            super.onAdClosed(true);
        }
        else
            super.onAdClosed(false);

    }


    /**
     * Placements and reward are ignored; the shared Listener passes null for placements.
     */
    @Override
    public void onRewardedVideoCompleted(Set<String> placements, MoPubReward reward) {

        getLogger().debug("onRewardedVideoCompleted()");
        gotReward = true;
    }

    /**
     * The null check makes initialization and listener installation happen once, using the first
     * activity passed in; later calls only register.
     */
    private static void staticSetup(Activity main, MoPubRewardedAdapter clip, String placement) {
        if( listener == null ) {
            listener = new Listener();
            MoPub.initializeRewardedVideo(main);
            MoPub.setRewardedVideoListener(listener);
        }
        listener.registerCallback(placement, clip);
    }

    @Override
    public String getPlacementId() {
        return isTestMode() ? "278a92db2fca46be9d55fa3cbd58aa09" : getGridParams().placement;
    }


    /**
     * Fans MoPub events out by placement ID to every adapter registered for that ID. Events for
     * unregistered IDs are dropped.
     */
    private static class Listener implements MoPubRewardedVideoListener {

        /**
         * Entries are added but never removed, so registered adapters stay reachable from this
         * static listener.
         */
        private Map<String, Set<MoPubRewardedAdapter> > callbacks = new HashMap<>();

        @Override
        public void onRewardedVideoLoadSuccess( String placement ) {
            if( callbacks.containsKey(placement) ) {
                for( MoPubRewardedAdapter clip : callbacks.get(placement) ) {
                    clip.onRewardedVideoLoadSuccess(placement);
                }
            }
        }

        @Override
        public void onRewardedVideoLoadFailure( String placement, MoPubErrorCode errorCode ) {
            if( callbacks.containsKey(placement) ) {
                for( MoPubRewardedAdapter clip : callbacks.get(placement) ) {
                    clip.onRewardedVideoLoadFailure(placement, errorCode);
                }
            }
        }

        @Override
        public void onRewardedVideoStarted( String placement ) {
            if( callbacks.containsKey(placement) ) {
                for( MoPubRewardedAdapter clip : callbacks.get(placement) ) {
                    clip.onRewardedVideoStarted(placement);
                }
            }
        }

        @Override
        public void onRewardedVideoPlaybackError( String placement, MoPubErrorCode errorCode ) {
            if( callbacks.containsKey(placement) ) {
                for( MoPubRewardedAdapter clip : callbacks.get(placement) ) {
                    clip.onRewardedVideoPlaybackError(placement, errorCode);
                }
            }
        }

        @Override
        public void onRewardedVideoClicked(@NonNull String placement ){
            if( callbacks.containsKey(placement) ) {
                for( MoPubRewardedAdapter clip : callbacks.get(placement) ) {
                    clip.onRewardedVideoClicked(placement);
                }
            }
        }

        @Override
        public void onRewardedVideoClosed(String placement) {
            if( callbacks.containsKey(placement) ) {
                for( MoPubRewardedAdapter clip : callbacks.get(placement) ) {
                    clip.onRewardedVideoClosed(placement);
                }
            }
        }

        /**
         * A completion names a set of placements, and each registered placement forwards the
         * reward. An adapter registered under two of those IDs is therefore told twice.
         */
        @Override
        public void onRewardedVideoCompleted(Set placement, MoPubReward reward){
            for (String s : (Set<String>)placement) {
                if (callbacks.containsKey(s)) {
                    for (MoPubRewardedAdapter adapter : callbacks.get(s)) {
                        adapter.onRewardedVideoCompleted(null, reward);
                    }
                }
            }
        }



        /**
         * The set is created on the first registration for a placement; registering an equal
         * adapter again leaves it unchanged.
         */
        private void registerCallback(String placement, MoPubRewardedAdapter clip) {
            Set<MoPubRewardedAdapter> clips = callbacks.get(placement);
            if(clips == null) {
                clips = new HashSet<>();
                callbacks.put(placement, clips);
            }
            clips.add(clip);
        }
    }



    @Override
    protected GridParams newGridParams() {

        return new GridParams();
    }


    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

        /**
         * The placement ID that will be used for this ad.
         */
        public String placement;

        public GridParams() {

            super();
        }

        public GridParams(String id) {

            super();
            placement = id;
        }

        @Override
        protected String getParams() {

            return "placement=" + placement;
        }
    }
}
