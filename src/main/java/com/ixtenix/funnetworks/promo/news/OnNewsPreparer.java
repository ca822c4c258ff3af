/*
 * Listener for one image handler's preparation lifecycle: start and finish, download start and
 * failure, and cache read, zero cache read and write errors. NewsPreparer implements it to forward
 * each event to NewsEventReporter.
 */
package com.ixtenix.funnetworks.promo.news;

import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;

public interface OnNewsPreparer {

    public void onPrepareStart(PromoCreativeImageHandler imageHandler);
    public void onPrepareFinish(PromoCreativeImageHandler imageHandler, boolean downloadedImage);

    public void onDownloadStart(PromoCreativeImageHandler imageHandler);
    public void onDownloadError(PromoCreativeImageHandler imageHandler, Exception ex);
    public void onCacheReadError(PromoCreativeImageHandler imageHandler, Exception ex);
    public void onCacheWriteError(PromoCreativeImageHandler imageHandler, int bytesWritten, Exception ex);
    public void onZeroCacheReadError(PromoCreativeImageHandler imageHandler);

}
