/*
 * Receives errors raised while parsing a creative or its button text.
 */
package com.ixtenix.funnetworks.promo.news;

import org.json.JSONObject;

public interface OnCreativeDataParser {

    void onCreativeParseError(JSONObject creative, Exception ex);

    void onButtonTextParseError(JSONObject button, Exception ex);

}
