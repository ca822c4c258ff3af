/*
 * Marker annotation with no members, placed on classes such as the template URL retriever.
 */
package com.ixtenix.ads.utils;

public @interface Workaround {
}
