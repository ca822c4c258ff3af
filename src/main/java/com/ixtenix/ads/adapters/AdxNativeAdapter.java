/*
 * Loads a Google native ad, either an install ad or a content ad, and binds it into views the
 * caller supplies. setup builds one AdLoader that sends its results back to this adapter. fetch
 * sends a request through that loader, and the two loaded callbacks keep the received ad in a
 * field and report load success. showNativeAd reads whichever ad is held, fills the caller's icon,
 * title, button and description views, wraps the media in a native ad view and reports show
 * success or failure. setup must run before fetch, because fetch uses the loader that setup
 * creates.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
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
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.workarounds.NativeAdapterShowFailDataWorkaround;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.List;
import java.util.Map;

public class AdxNativeAdapter extends NativeAdapter<AdxNativeAdapter.GridParams>
        implements NativeContentAd.OnContentAdLoadedListener,
        NativeAppInstallAd.OnAppInstallAdLoadedListener {

    /**
     * Created once in setup and null before then.
     */
    private AdLoader adLoader;
    /**
     * Each field holds the last loaded ad of its kind, and showNativeAd uses the install ad when
     * both are set.
     */
    private NativeContentAd nativeContentAd;
    private NativeAppInstallAd nativeAppInstallAd;

    public AdxNativeAdapter(Context context, String adapterName, O7AdType type) {
        super(context, adapterName, type);
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);

        // The loader registers this adapter for both install and content ads, so a response of
        // either kind arrives in the matching loaded callback below.
        adLoader = new AdLoader.Builder(activity.getApplicationContext(), getPlacementId())
                .forAppInstallAd(this)
                .forContentAd(this)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        // The qualified super goes to the base adapter rather than to AdListener,
                        // so opening the ad is reported as a click.
                        AdxNativeAdapter.super.onAdClicked();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        // Every error code is reported as OTHER, and the int argument is ignored.
                        AdxNativeAdapter.super.onAdLoadFailed(O7LoadStatus.OTHER);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .build();

    }

    @Override
    public boolean showNativeAd(Activity activity, Map<String, View> nativeAdsViews) {
        // When nothing is loaded, the workaround flag is set and a show failure is reported before
        // any view is touched.
        if (nativeContentAd == null && nativeAppInstallAd == null) {
            NativeAdapterShowFailDataWorkaround.contentAndInstallAppNull = true;
            super.onAdShowFail();
            return false;
        }
        // The map must hold all five keys, each mapped to a view of the type it is cast to.
        ImageView icon = (ImageView) nativeAdsViews.get("NativeAdsIconView");
        LinearLayout media = (LinearLayout) nativeAdsViews.get("NativeAdsMediaView");
        TextView title = (TextView) nativeAdsViews.get("NativeAdsTitleLabel");
        Button callToAction = (Button) nativeAdsViews.get("NativeAdsCtaButton");
        TextView description = (TextView) nativeAdsViews.get("NativeAdsDescriptionLabel");
        // When both ads are held, the install ad is used and the content ad is ignored.
        if (nativeAppInstallAd != null) {
            NativeAppInstallAdView nativeAppInstallAdView = new NativeAppInstallAdView(activity.getApplicationContext());
            // Icon, headline and button text are set only when the ad has them, so the views
            // otherwise keep what they already show; an empty body hides the description instead.
            if (nativeAppInstallAd.getIcon() != null && nativeAppInstallAd.getIcon().getDrawable() != null) {
                icon.setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());
            }
            if (!TextUtils.isEmpty(nativeAppInstallAd.getHeadline())) {
                title.setText(nativeAppInstallAd.getHeadline());
            }
            if (!TextUtils.isEmpty(nativeAppInstallAd.getCallToAction())) {
                callToAction.setText(nativeAppInstallAd.getCallToAction());
            }
            if (!TextUtils.isEmpty(nativeAppInstallAd.getBody())) {
                description.setText(nativeAppInstallAd.getBody());
            } else {
                description.setVisibility(View.GONE);
            }
            // Video content gets a MediaView; otherwise the first image is shown, and an empty or
            // null image list fails the show with the imageListEmpty flag set.
            if (nativeAppInstallAd.getVideoController() != null && nativeAppInstallAd.getVideoController().hasVideoContent()) {
                MediaView mediaView = new MediaView(activity.getApplicationContext());
                nativeAppInstallAdView.setMediaView(mediaView);
                nativeAppInstallAdView.addView(mediaView);
            } else {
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
            // Binds the ad and the caller's title, icon and button to the wrapper view, and only
            // after that is the wrapper placed in the media container.
            nativeAppInstallAdView.setNativeAd(nativeAppInstallAd);
            nativeAppInstallAdView.setHeadlineView(title);
            nativeAppInstallAdView.setIconView(icon);
            nativeAppInstallAdView.setCallToActionView(callToAction);
            media.addView(nativeAppInstallAdView);
        } else {
            // Content ads fill the icon view with their logo.
            if (nativeContentAd.getLogo() != null && nativeContentAd.getLogo().getDrawable() != null) {
                icon.setImageDrawable(nativeContentAd.getLogo().getDrawable());
            }
            if (!TextUtils.isEmpty(nativeContentAd.getHeadline())) {
                title.setText(nativeContentAd.getHeadline());
            }
            if (!TextUtils.isEmpty(nativeContentAd.getCallToAction())) {
                callToAction.setText(nativeContentAd.getCallToAction());
            }
            if (!TextUtils.isEmpty(nativeContentAd.getBody())) {
                description.setText(nativeContentAd.getBody());
            } else {
                description.setVisibility(View.GONE);
            }
            NativeContentAdView nativeContentAdView = new NativeContentAdView(activity.getApplicationContext());
            List<NativeAd.Image> images = nativeContentAd.getImages();
            // Only the first image is used; with no images the wrapper is never added to the media
            // container and the show fails.
            if (images != null && images.size() > 0) {
                ImageView imageView = new ImageView(activity.getApplicationContext());
                imageView.setImageDrawable(images.get(0).getDrawable());
                nativeContentAdView.setImageView(imageView);
                nativeContentAdView.addView(imageView);
                // In this branch the wrapper goes into the media container before the ad and asset
                // views are bound, the reverse of the install branch.
                media.addView(nativeContentAdView);
            } else {
                NativeAdapterShowFailDataWorkaround.imageListEmpty = true;
                super.onAdShowFail();
                return false;
            }
            nativeContentAdView.setHeadlineView(title);
            nativeContentAdView.setLogoView(icon);
            nativeContentAdView.setCallToActionView(callToAction);
            nativeContentAdView.setNativeAd(nativeContentAd);
        }

        // Reached only after one of the two branches has finished binding without failing.
        super.onAdShowSuccess();
        return true;
    }

    @Override
    public void closeNativeAd() {
        // Both ads are destroyed and cleared so a later fetch starts from empty fields.
        if (nativeAppInstallAd != null) {
            nativeAppInstallAd.destroy();
            nativeAppInstallAd = null;
        }
        if (nativeContentAd != null) {
            nativeContentAd.destroy();
            nativeContentAd = null;
        }
    }

    @Override
    public void fetch(Activity activity) {
        // Each fetch sends a new request with default settings through the loader created in
        // setup.
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void show(Activity activity) {

    }

    @Override
    public String getPlacementId() {
        // Test mode always uses this fixed id; otherwise the id comes from the grid params.
        return isTestMode() ? "ca-app-pub-3940256099942544/2247696110" : getGridParams().placement;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
        // Keeps the ad for showNativeAd and closeNativeAd, then reports load success.
        nativeAppInstallAd = appInstallAd;
        super.onAdLoadSuccess();
    }

    @Override
    public void onContentAdLoaded(NativeContentAd contentAd) {
        nativeContentAd = contentAd;
        super.onAdLoadSuccess();
    }

    /**
     * Carries the placement id, and getParams renders it as "placement=" plus the value; for
     * example, placement "abc" gives "placement=abc".
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String placement;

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
}
