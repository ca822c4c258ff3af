/*
 * Keeps one PromoCreativeImageCache per file path, so callers that get their cache from the same
 * pool share that object and its lock. Every access to the map is synchronized on the pool.
 * getOrCreate runs its lookup and insert under one lock, so two threads asking for the same new
 * path receive the same instance.
 */
package com.ixtenix.promo.news.creative.image;

import java.util.HashMap;

import org.springframework.util.Assert;

public class PromoCreativeImageCachePool {

    //state
    protected final HashMap<String, PromoCreativeImageCache> filePathCaches = new HashMap<String, PromoCreativeImageCache>();

    // ---------- PUBLIC ----------
    
    public PromoCreativeImageCache get(String filePath) {
        synchronized (this) {
            // Returns null for a path that has never been set.
            return filePathCaches.get(filePath);
        }
    }

    public void set(String filePath, PromoCreativeImageCache cache) {
        Assert.hasText(filePath, "filePath must not be empty");
        Assert.notNull(cache, "cache must not be null");

        synchronized (this) {
            filePathCaches.put(filePath, cache);
        }
    }

    public PromoCreativeImageCache getOrCreate(String filePath) {
        synchronized (this) {
            // get and set take the same monitor again; Java monitors are reentrant, so this
            // nesting does not deadlock.
            PromoCreativeImageCache cache = get(filePath);
            if (cache == null) {
                cache = create(filePath);
                set(filePath, cache);
            }
            return cache;
        }
    }

    // ---------- PROTECTED ----------
    
    protected PromoCreativeImageCache create(String filePath) {
        return new PromoCreativeImageCache(filePath);
    }
}
