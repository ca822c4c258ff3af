/*
 * Hands out one PromoCreativeImageCache per file path, so all users of a path share one instance
 * and its lock. Every map access is synchronized on the pool.
 */
package com.ixtenix.funnetworks.promo.creative.image;

import java.util.HashMap;

import org.springframework.util.Assert;

/***
 * A pool of PromoCreativeImageCaches.
 *
 */
public class PromoCreativeImageCachePool {

    protected final HashMap<String, PromoCreativeImageCache> filePathCaches =
            new HashMap<>() ;

    public PromoCreativeImageCache get(String filePath) {
        synchronized (this) {
            return this.filePathCaches.get(filePath) ;
        }
    }

    /**
     * Replaces any cache already stored for the path.
     */
    public void set(String filePath, PromoCreativeImageCache cache) {
        Assert.hasText(filePath, "filePath must not be empty") ;
        Assert.notNull(cache, "cache must not be null") ;
        synchronized (this) {
            this.filePathCaches.put(filePath, cache) ;
        }
    }

    public PromoCreativeImageCache getOrCreate(String filePath) {
        // get and set take this same lock, which a Java thread can reacquire. Because of that, two
        // threads asking for a new path get one shared cache.
        synchronized (this) {
            PromoCreativeImageCache result = get(filePath) ;
            if (result == null) {
                result = create(filePath) ;
                set(filePath, result) ;
            }
            return result ;
        }
    }

    protected PromoCreativeImageCache create(String filePath) {
        return new PromoCreativeImageCache(filePath) ;
    }

}
