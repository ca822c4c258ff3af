/*
 * Splits a provider entry at its first colon and parses the rest into AdProviderGridDetails,
 * keeping the raw JSON as well for the adapter's grid parameters.
 */
package com.ixtenix.ads.models;

import com.ixtenix.funnetworks.util.Util;

/**
 * One entry of a grid provider list: the provider's backend id, a colon, then its details as
 * JSON, e.g. {@code admob:{"iT":"sdk","iD":{"sI":"admob"}}}.
 */
public class AdProviderGridPayload {

    public String providerBackendId;
    public String providerPayloadJson;
    public AdProviderGridDetails details;

    /**
     * Returns null when the entry has no colon or its JSON can't be read.
     */
    public static AdProviderGridPayload getAdProviderGridPayload(String payload) {
        int colon = payload == null ? -1 : payload.indexOf(':');
        if (colon < 0) {
            return null;
        }
        AdProviderGridPayload parsed = new AdProviderGridPayload();
        // Only the first colon splits, so the JSON may contain colons of its own: "admob:{...}"
        // gives "admob" and "{...}".
        parsed.providerBackendId = payload.substring(0, colon);
        parsed.providerPayloadJson = payload.substring(colon + 1);
        try {
            // Any parse exception drops the entry instead of passing it on.
            parsed.details = Util.JSONStringToObj(parsed.providerPayloadJson, AdProviderGridDetails.class);
        } catch (Exception e) {
            return null;
        }
        // Details without an integration type are dropped too, because createAdapter branches on
        // it.
        if (parsed.details == null || parsed.details.integrationType == null) {
            return null;
        }
        return parsed;
    }

    /**
     * The backend id of an entry: the text before the first colon, or the whole text when there
     * is none (such as "Grid defined").
     */
    public static String getBEIdentifierFromJson(String payload) {
        if (payload == null) {
            return null;
        }
        int colon = payload.indexOf(':');
        return colon < 0 ? payload : payload.substring(0, colon);
    }
}
