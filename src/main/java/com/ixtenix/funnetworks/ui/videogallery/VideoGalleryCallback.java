package com.ixtenix.funnetworks.ui.videogallery;

/**
 * Told when the video gallery opens and when the user leaves it.
 */
public interface VideoGalleryCallback {

    void onVideoGalleryStart();

    void onVideoGalleryFinish();
}
