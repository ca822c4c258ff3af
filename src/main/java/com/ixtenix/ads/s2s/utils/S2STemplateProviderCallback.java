/*
 * Callback that is handed template content as a single string.
 */
package com.ixtenix.ads.s2s.utils;

public interface S2STemplateProviderCallback {
    void provideTemplateContent(String content);
}
