/*
 * Pairs an image URL with the inherited click URL; both are set once in the constructor and only
 * read after that.
 */
package com.ixtenix.talkingfriends.ad.custom;

/**
 * An ad-server ad that is one image.
 */
public class ImageAd extends Ad {
    private final String imageUrl;

    public ImageAd(String imageUrl, String actionUrl) {
        super(actionUrl);
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
