/*
 * Delivers loaded news JSON, its expiry time and cache origin.
 */
package com.ixtenix.funnetworks.promo.news;

import java.util.Date;

import org.json.JSONObject;

public interface OnDataLoad {

    void onDataLoad(JSONObject newsJson, Date expires, boolean isFromCache);

}
