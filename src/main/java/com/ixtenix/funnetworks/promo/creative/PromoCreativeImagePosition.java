package com.ixtenix.funnetworks.promo.creative;

/***
 * Promo image position
 *
 */
public enum PromoCreativeImagePosition {
    /**
     * Parsed from the lowercase strings "top", "center" and "bottom".
     */
    TOP, CENTER, BOTTOM
}
