/*
 * Holds one promo creative: its id, position, timestamp, background and optional overlay image
 * URLs with their placements, and its impression, click and action URLs. The parser fills it
 * through the setters, and the handler reads it to pick which images to load. toJson writes the
 * fields back into a JSON object with short keys, and toString formats them for logging.
 */
package com.ixtenix.promo.news.creative;

import com.ixtenix.funnetworks.promo.creative.PromoCreativeImagePosition;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoCreativeData {
	
	/**
	 * The JSON object this creative was parsed from, as handed over by the parser.
	 */
	private JSONObject rawData;
	
	private String id;
	/**
	 * The parser sets this to the creative's 1-based index in the source array. The index is
	 * counted before invalid entries are dropped, so gaps can appear.
	 */
	private int position;
	private Date timestamp;
	
	private String backgroundImageUrl;
	private PromoCreativeImagePosition backgroundImagePosition;
	
	private String overlayImageUrl;
	private PromoCreativeImagePosition overlayImagePosition;
	
	private String impressionUrl;
	private String clickUrl;
	private String actionUrl;
	
	/**
	 * Requires timestamp and both image positions to be non-null, because getTime() and toString()
	 * are called on them. Null URL strings leave their key out, since org.json's put removes a key
	 * whose value is null.
	 */
	public JSONObject toJson() {
		JSONObject creativeJ = new JSONObject();
		try {
			creativeJ.put("id", id);
			creativeJ.put("ts", timestamp.getTime());
			creativeJ.put("bckImgUrl", backgroundImageUrl);
			creativeJ.put("bckImgPos", backgroundImagePosition.toString());
			creativeJ.put("ovrImgUrl", overlayImageUrl);
			creativeJ.put("ovrImgPos", overlayImagePosition.toString());
			creativeJ.put("impUrl", impressionUrl);
			creativeJ.put("clkUrl", clickUrl);
			creativeJ.put("actUrl", actionUrl);
			creativeJ.put("pos", position);
		} catch (JSONException e) {
			// Wraps the checked JSONException so that callers of toJson need not declare it.
			throw new RuntimeException(e);
		}
		return creativeJ;
	}
	
	@Override
	public String toString() {
		// Like toJson, this calls timestamp.toString(), so a creative without a timestamp throws
		// here instead of printing null.
		return String.format("[PromoCreativeData: id=%s, position=%d, timestamp=%s, backgroundImageUrl=%s, backgroundImagePosition=%s, overlayImageUrl=%s, overlayImagePosition=%s, impressionUrl=%s, clickUrl=%s, actionUrl=%s]",
				id, position, timestamp.toString(), backgroundImageUrl, backgroundImagePosition, overlayImageUrl, overlayImagePosition,
				impressionUrl, clickUrl, actionUrl);
	}

	public void setRawData(JSONObject rawData) {
		this.rawData = rawData;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public Date getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getBackgroundImageUrl() {
		return backgroundImageUrl;
	}
	
	public void setBackgroundImageUrl(String backgroundImageUrl) {
		this.backgroundImageUrl = backgroundImageUrl;
	}
	
	public PromoCreativeImagePosition getBackgroundImagePosition() {
		return backgroundImagePosition;
	}
	
	public void setBackgroundImagePosition(PromoCreativeImagePosition backgroundImagePosition) {
		this.backgroundImagePosition = backgroundImagePosition;
	}
	
	public String getOverlayImageUrl() {
		return overlayImageUrl;
	}
	
	public void setOverlayImageUrl(String overlayImageUrl) {
		this.overlayImageUrl = overlayImageUrl;
	}
	
	public PromoCreativeImagePosition getOverlayImagePosition() {
		return overlayImagePosition;
	}
	
	public void setOverlayImagePosition(PromoCreativeImagePosition overlayImagePosition) {
		this.overlayImagePosition = overlayImagePosition;
	}
	
	public String getImpressionUrl() {
		return impressionUrl;
	}
	
	public void setImpressionUrl(String impressionUrl) {
		this.impressionUrl = impressionUrl;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	public String getActionUrl() {
		return actionUrl;
	}

	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
}
