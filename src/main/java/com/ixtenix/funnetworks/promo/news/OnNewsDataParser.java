/*
 * Reports an exception raised while parsing a news JSON object.
 */
package com.ixtenix.funnetworks.promo.news;

import org.json.JSONObject;

public interface OnNewsDataParser {

    void onNewsParseError(JSONObject newsJson, Exception ex);

}
