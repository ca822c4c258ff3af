/*
 * Plain offer record with public fields and setters that return this. A wall can build one in a
 * single chain, such as new Offer().setTitle(t).setPoints(50).
 */
package com.ixtenix.talkingfriends.offers;

import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * One offer of an offer wall: what to do for how many points, with its picture and link.
 */
public class Offer implements NonObfuscatable {
    public String title;
    public String requiredAction;
    public String thumb;
    public String link;
    public int points;

    public Offer setTitle(String title) {
        this.title = title;
        return this;
    }

    public Offer setRequiredAction(String requiredAction) {
        this.requiredAction = requiredAction;
        return this;
    }

    public Offer setThumb(String thumb) {
        this.thumb = thumb;
        return this;
    }

    public Offer setLink(String link) {
        this.link = link;
        return this;
    }

    public Offer setPoints(int points) {
        this.points = points;
        return this;
    }

    @Override
    public String toString() {
        // Shows only title and points, e.g. Offer{Quiz, 50}.
        return "Offer{" + title + ", " + points + "}";
    }
}
