/*
 * The five parameter slots of an ad event, with lower-case text forms.
 */
package com.ixtenix.ads.events.enums;

/**
 * The positional parameters of an ad event; each handler documents what it puts in each one. As
 * text they are the event tracker's keys, "p1" to "p5".
 */
public enum O7EventParamType {
    P1,
    P2,
    P3,
    P4,
    P5;

    @Override
    public String toString() {
        // A fixed locale keeps the key the same whatever the device's locale is.
        return name().toLowerCase(java.util.Locale.US);
    }
}
