/*
 * Loads AdMob native ads through one AdLoader built in setup, which accepts either an app install
 * ad or a content ad, and binds the held ad into views the caller supplies. setup must run before
 * fetch, since fetch only sends a request to that loader. The load callbacks store the ad and
 * report load success, while loader failures and ad opens reach the base class as load failure and
 * click. showNativeAd checks the required assets, fills the caller's views, wraps them in the
 * matching AdMob ad view and reports show success or failure; closeNativeAd destroys the held ad
 * and drops it.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.workarounds.NativeAdapterShowFailDataWorkaround;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.List;
import java.util.Map;

/**
 * Adapter for AdMob native ads that accepts either an app install ad or a content ad from one
 * loader. Only the latest ad to arrive is kept, and showing binds it into the caller's views.
 */
public class AdmobNativeAdapter extends NativeAdapter<AdmobNativeAdapter.GridParams> implements NativeContentAd.OnContentAdLoadedListener, NativeAppInstallAd.OnAppInstallAdLoadedListener {

    /**
     * Built once in setup and reused by every fetch; it is null until setup runs.
     */
    private AdLoader adLoader;
    /**
     * At most one of this and nativeAppInstallAd is non-null at a time, because each load callback
     * clears the other one; showNativeAd picks its branch from whichever is set.
     */
    private NativeContentAd nativeContentAd;
    private NativeAppInstallAd nativeAppInstallAd;

    public AdmobNativeAdapter(Context context, String name, O7AdType adType) {
        super(context, name, adType);
    }

    @Override
    public void setup(Activity activity) {

        super.setup(activity);

        // Registers this adapter for both native formats, so either kind can fill a request. The
        // placement comes from getPlacementId, so in test mode the fixed test id is used.
        adLoader = new AdLoader.Builder(activity.getApplicationContext(), getPlacementId())
                .forAppInstallAd(this)
                .forContentAd(this)
                .withAdListener(new AdListener() {
                    // An ad opening is reported to the base class as a click.
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        AdmobNativeAdapter.super.onAdClicked();
                    }

                    // Every load error code is reported as OTHER, and the code itself is dropped.
                    @Override
                    public void onAdFailedToLoad(int i) {
                        AdmobNativeAdapter.super.onAdLoadFailed(O7LoadStatus.OTHER);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build();
    }

    /**
     * Returns true and reports show success only when every required asset is present. adRolls
     * must map the five fixed keys below to views of the cast types, or the casts and setter calls
     * fail. Checks run one after another and each failure returns early, so a later failure leaves
     * views already filled by earlier steps.
     */
    @Override
    public boolean showNativeAd(Activity activity, Map<String, View> adRolls) {
        // Both null means nothing has loaded since the last close; a shared static flag marks this
        // cause before the failure is reported.
        if (nativeContentAd == null && nativeAppInstallAd == null) {
            NativeAdapterShowFailDataWorkaround.contentAndInstallAppNull = true;
            super.onAdShowFail();
            return false;
        }
        ImageView iconView = (ImageView) adRolls.get("NativeAdsIconView");
        LinearLayout nativeAdsMediaContainer = (LinearLayout) adRolls.get("NativeAdsMediaView");
        TextView titleLabel = (TextView) adRolls.get("NativeAdsTitleLabel");
        Button callToAction = (Button) adRolls.get("NativeAdsCtaButton");
        TextView bodyLabel = (TextView) adRolls.get("NativeAdsDescriptionLabel");

        // This branch is checked first, though the load callbacks leave only one of the two ads
        // set.
        if (nativeAppInstallAd != null) { //App install ad loaded

            NativeAppInstallAdView nativeAppInstallAdView = new NativeAppInstallAdView(activity.getApplicationContext());

            // Icon, headline and call to action are required, and a missing one fails the show.
            // For example, an ad with a headline but no icon fails here before any text is set.
            if (nativeAppInstallAd.getIcon() == null || nativeAppInstallAd.getIcon().getDrawable() == null) {
                getLogger().debug("nativeAppInstallAd icon empty, returning false");
                super.onAdShowFail();
                return false;
            }

            iconView.setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());

            //Title
            if (TextUtils.isEmpty(nativeAppInstallAd.getHeadline())) {
                getLogger().debug("nativeAppInstallAd headline empty, returning false");
                super.onAdShowFail();
                return false;
            }

            titleLabel.setText(nativeAppInstallAd.getHeadline());

            //CTA
            if (TextUtils.isEmpty(nativeAppInstallAd.getCallToAction())) {
                getLogger().debug("nativeAppInstallAd callToAction empty, returning false");
                super.onAdShowFail();
                return false;
            }

            callToAction.setText(nativeAppInstallAd.getCallToAction());

            //Body is optional

            if (!TextUtils.isEmpty(nativeAppInstallAd.getBody())) {
                bodyLabel.setText(nativeAppInstallAd.getBody());
            } else {
                bodyLabel.setVisibility(View.GONE); // Hide views that have no content
                getLogger().debug("nativeAppInstallAd body empty");
            }

            //Video or Image
            if (nativeAppInstallAd.getVideoController() != null && nativeAppInstallAd.getVideoController().hasVideoContent()) {
                MediaView mediaView = new MediaView(activity.getApplicationContext());
                nativeAppInstallAdView.setMediaView(mediaView);
                nativeAppInstallAdView.addView(mediaView);

            } else {

                //No video, try using image
                List<NativeAd.Image> images = nativeAppInstallAd.getImages();

                if (images != null && images.size() > 0) {
                    ImageView imageView = new ImageView(activity.getApplicationContext());
                    imageView.setImageDrawable(images.get(0).getDrawable());
                    nativeAppInstallAdView.setImageView(imageView);
                    nativeAppInstallAdView.addView(imageView);
                } else {
                    NativeAdapterShowFailDataWorkaround.imageListEmpty = true;
                    super.onAdShowFail();
                    return false;
                }
            }

            // The caller's views are registered as the ad view's asset views before setNativeAd
            // attaches the ad, and the ad view is added to the media container last.
            nativeAppInstallAdView.setHeadlineView(titleLabel);
            nativeAppInstallAdView.setIconView(iconView);
            nativeAppInstallAdView.setCallToActionView(callToAction);
            nativeAppInstallAdView.setNativeAd(nativeAppInstallAd);
            nativeAdsMediaContainer.addView(nativeAppInstallAdView);

        } else { //Content ad loaded

            // Content ads use the logo in place of the icon, with the same required headline and
            // call to action and the same optional body as the install branch.
            if (nativeContentAd.getLogo() == null || nativeContentAd.getLogo().getDrawable() == null) {
                getLogger().debug("nativeContentAd logo empty, returning false");
                super.onAdShowFail();
                return false;
            }


            iconView.setImageDrawable(nativeContentAd.getLogo().getDrawable());

            //Title
            if (TextUtils.isEmpty(nativeContentAd.getHeadline())) {
                getLogger().debug("nativeContentAd headline empty, returning false");
                super.onAdShowFail();
                return false;
            }

            titleLabel.setText(nativeContentAd.getHeadline());

            //CTA
            if (TextUtils.isEmpty(nativeContentAd.getCallToAction())) {
                getLogger().debug("nativeContentAd callToAction empty, returning false");
                super.onAdShowFail();
                return false;
            }
            callToAction.setText(nativeContentAd.getCallToAction());

            //Body is optional

            if (!TextUtils.isEmpty(nativeContentAd.getBody())) {
                bodyLabel.setText(nativeContentAd.getBody());
            } else {
                bodyLabel.setVisibility(View.GONE); // Hide views that have no content
                getLogger().debug("nativeContentAd body empty");
            }

            //Image
            NativeContentAdView nativeContentAdView = new NativeContentAdView(activity.getApplicationContext());
            List<NativeAd.Image> images = nativeContentAd.getImages();
            if (images != null && images.size() > 0) {
                ImageView imageView = new ImageView(activity.getApplicationContext());
                imageView.setImageDrawable(images.get(0).getDrawable());
                nativeContentAdView.setImageView(imageView);
                nativeContentAdView.addView(imageView);
                nativeAdsMediaContainer.addView(nativeContentAdView);
            } else {
                NativeAdapterShowFailDataWorkaround.imageListEmpty = true;
                super.onAdShowFail();
                return false;
            }

            nativeContentAdView.setHeadlineView(titleLabel);
            nativeContentAdView.setLogoView(iconView);
            nativeContentAdView.setCallToActionView(callToAction);
            nativeContentAdView.setNativeAd(nativeContentAd);
        }
        // Reached only when every required check above has passed.
        super.onAdShowSuccess();
        return true;
    }

    @Override
    public void closeNativeAd() {
        // Only one of the two ads can be held, because the load callbacks keep only the latest
        // one. The field is cleared after destroy, so a later show does not reuse the destroyed ad.
        if (nativeAppInstallAd != null) {
            nativeAppInstallAd.destroy();
            nativeAppInstallAd = null;
        } else if (nativeContentAd != null) {
            nativeContentAd.destroy();
            nativeContentAd = null;
        }
    }

    /**
     * Requires setup to have built adLoader. The bundle goes to AdmobManager.setIBA together with
     * the builder and is then attached as AdMob network extras. No test device is added here; test
     * mode switches the placement id instead.
     */
    @Override
    public void fetch(Activity activity) {

        Bundle IBAMode = new Bundle();
        AdRequest.Builder builder = new AdRequest.Builder();
        AdmobManager.setIBA(this, builder, IBAMode);
        AdMobExtras admobExtras = new AdMobExtras(IBAMode);
        builder.addNetworkExtras(admobExtras);
        AdRequest adRequest = builder.build();

        adLoader.loadAd(adRequest);
    }

    /**
     * Native ads are displayed only through showNativeAd, so this method has no effect.
     */
    @Override
    public void show(Activity activity) {
        //do nothing
    }

    /**
     * In test mode a fixed test placement is returned and the configured one is ignored. setup
     * reads this value when it builds the loader, so test mode must already be decided before
     * setup.
     */
    @Override
    public String getPlacementId() {
        if (isTestMode()) {
            return "ca-app-pub-3940256099942544/2247696110";
        }
        return getGridParams().placement;
    }

    /**
     * Holds the configured placement; a null placement prints as placement=null in getParams.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String placement;

        /**
         * Used by newGridParams; placement stays null until it is set.
         */
        public GridParams() {
        }

        public GridParams(String placement) {
            this.placement = placement;
        }

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }

    /**
     * Returns an empty instance whose placement is null.
     */
    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
        // Replaces any content ad held from an earlier fetch, so success is reported once per kept
        // ad.
        this.nativeContentAd = null;
        this.nativeAppInstallAd = nativeAppInstallAd;
        super.onAdLoadSuccess();
    }

    /**
     * Mirrors onAppInstallAdLoaded: clearing the install ad keeps at most one ad held, and success
     * is reported for each ad that arrives.
     */
    @Override
    public void onContentAdLoaded(NativeContentAd nativeContentAd) {
        this.nativeAppInstallAd = null;
        this.nativeContentAd = nativeContentAd;
        super.onAdLoadSuccess();
    }
}
