/*
 * Pairs a news data object with its preparer; the constructor rejects null for either, because
 * Spring's Assert throws IllegalArgumentException.
 */
package com.ixtenix.promo.news;

import org.springframework.util.Assert;

public class NewsContext {

    private NewsData data;
    private NewsPreparer preparer;

    public NewsContext(NewsData data, NewsPreparer preparer) {
        Assert.notNull(data, "data must not be null");
        Assert.notNull(preparer, "preparer must not be null");

        this.data = data;
        this.preparer = preparer;
    }

    @Override
    public String toString() {
        return ("[NewsContext: Data= " + this.data + "]");
    }

    public NewsData getData() {
        return this.data;
    }

    /**
     * Unlike the constructor, this setter does no null check.
     */
    public void setData(NewsData data) {
        this.data = data;
    }

    public NewsPreparer getPreparer() {
        return this.preparer;
    }
}
