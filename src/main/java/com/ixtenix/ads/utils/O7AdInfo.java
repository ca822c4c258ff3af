/*
 * Plain data holder whose canUse is derived in the constructor from the other two values.
 */
package com.ixtenix.ads.utils;

/**
 * The device's advertising id state: the id, whether the user limits ad tracking (isLAT), and
 * whether the id may be used at all.
 */
public class O7AdInfo {
    public String ID;
    public boolean isLAT;
    public boolean canUse;

    public O7AdInfo(String id, boolean isLAT) {
        this.ID = id;
        this.isLAT = isLAT;
        // A later change to ID or isLAT does not update it.
        this.canUse = id != null && !isLAT;
    }
}
