/*
 * Holds the result of one advertising-id lookup in public fields that callers fill in and read
 * directly; toString prints all three for logs.
 */
package com.ixtenix.talkingfriends.ad;

/**
 * The device's advertising id and whether the user limited ad tracking; canUse is false when
 * Play services must be repaired before the id can be read.
 */
public class O7AdInfo {
    public String ID;
    public boolean isLAT;
    public boolean canUse = true;

    @Override
    public String toString() {
        return "O7AdInfo{ID=" + ID + ", isLAT=" + isLAT + ", canUse=" + canUse + "}";
    }
}
