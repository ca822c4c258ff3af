/*
 * Maps each URL to one handler under the pool's lock, so concurrent callers asking for the same
 * URL get the same handler. setCachePool must be called before the first new URL is requested,
 * because creating a handler asks cachePool for the handler's cache.
 */
package com.ixtenix.promo.news.creative.image;

import java.io.File;
import java.util.HashMap;

import org.springframework.util.Assert;
import org.springframework.util.DigestUtils;

/**
 * One image handler per image URL, so creatives showing the same image share it; each handler
 * caches to a file in the given directory named after its URL.
 */
public class PromoCreativeImageHandlerPool {

    //state
    protected final HashMap<String, PromoCreativeImageHandler> urlHandlers = new HashMap<String, PromoCreativeImageHandler>();

    private PromoCreativeImageCachePool cachePool;

    // ---------- PUBLIC ----------

    public PromoCreativeImageHandler getOrCreate(String url, String cacheDirPath) {
        Assert.hasText(url, "url must not be empty");

        // Lookup and insertion share one lock, so two callers cannot create two handlers for one
        // URL.
        synchronized (this) {
            PromoCreativeImageHandler handler = urlHandlers.get(url);
            if (handler == null) {
                // The MD5 hex digest gives a 32-character file name with no URL characters in it.
                // cacheDirPath is used only when a handler is first created, so a later call with
                // another directory gets the earlier handler.
                String filePath = new File(cacheDirPath, DigestUtils.md5DigestAsHex(url.getBytes())).getPath();
                handler = new PromoCreativeImageHandler(url, cachePool.getOrCreate(filePath));
                urlHandlers.put(url, handler);
            }
            return handler;
        }
    }

    public void setCachePool(PromoCreativeImageCachePool cachePool) {
        this.cachePool = cachePool;
    }
}
