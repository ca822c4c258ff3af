/*
 * Turns a JSON array of creatives into PromoCreativeData objects, one per valid element. For each
 * element it fills a subclass-supplied instance field by field and then validates it. Any
 * exception from reading, filling or validating drops that element and is passed to every
 * registered OnCreativeDataParser callback. Image positions that are missing or unrecognised fall
 * back to the public default fields, which are read at parse time.
 */
package com.ixtenix.promo.news.creative;

import com.ixtenix.funnetworks.promo.creative.PromoCreativeImagePosition;
import com.ixtenix.funnetworks.promo.news.OnCreativeDataParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.Assert;

public abstract class PromoCreativeDataParser {

	/**
	 * Used when bIP or oIP is absent or is not one of the recognised lowercase values. A change
	 * here takes effect on the next parse.
	 */
	public PromoCreativeImagePosition defaultBackgroundImagePosition = PromoCreativeImagePosition.TOP;
	public PromoCreativeImagePosition defaultOverlayImagePosition = PromoCreativeImagePosition.TOP;
	
	protected final List<OnCreativeDataParser> callbacks = new ArrayList<OnCreativeDataParser>();
	
	public List<PromoCreativeData> parseCreativeData(JSONArray creativesJ) {
		// Null or empty input yields null, but an array whose elements all fail yields an empty
		// list.
		if (creativesJ == null || creativesJ.length() == 0) {
			return null;
		}
		
		List<PromoCreativeData> creatives = new ArrayList<PromoCreativeData>(creativesJ.length());
		
		for (int i = 0; i < creativesJ.length(); i++) {
			PromoCreativeData creative = createCreativeData();
			
			JSONObject creativeJ = null;
			try {
				// If the element is not an object, this throws before creativeJ is assigned, so
				// the callbacks receive null as the JSON.
				creativeJ = creativesJ.getJSONObject(i);
				// Position is the 1-based index in the source array. If element 2 fails, the kept
				// creatives have positions 1 and 3.
				parseCreativeData(creative, creativeJ, (i + 1));
				validateCreativeData(creative);
				
			} catch (Exception e) {
				callOnCreativeParseError(creativeJ, e);
				
				// ignore creative
				continue;
			}
			
			// add creative data
			creatives.add(creative);
		}
		
		return creatives;
	}
	
	protected abstract PromoCreativeData createCreativeData();
	
	public void parseCreativeData(PromoCreativeData data, JSONObject dataJ, int position) {
		// A missing string key comes back as an empty string and a missing ts as 0, so nothing
		// here throws for absent fields. Validation catches the required ones.
		String id = dataJ.optString("id");
		long timestamp = dataJ.optLong("ts");
		
		String backImageUrl = dataJ.optString("bIU");
		String backImagePosS = dataJ.optString("bIP");
		
		String overImageUrl = dataJ.optString("oIU");
		String overImagePosS = dataJ.optString("oIP");
		
		String impressionUrl = dataJ.optString("iU");
		String clickUrl = dataJ.optString("cU");
		String actionUrl = dataJ.optString("aU");
		
		PromoCreativeImagePosition backImagePos = parseImagePosition(backImagePosS, defaultBackgroundImagePosition);
		PromoCreativeImagePosition overImagePos = parseImagePosition(overImagePosS, defaultOverlayImagePosition);
		
		data.setRawData(dataJ);
		
		data.setId(id);
		data.setPosition(position);
		// A ts of 0 leaves timestamp null, which validateCreativeData then rejects.
		if (timestamp != 0) {
			data.setTimestamp(new Date(timestamp));
		}
			
		data.setBackgroundImageUrl(backImageUrl);
		data.setBackgroundImagePosition(backImagePos);
		
		data.setOverlayImageUrl(overImageUrl);
		data.setOverlayImagePosition(overImagePos);
		
		data.setImpressionUrl(impressionUrl);
		data.setClickUrl(clickUrl);
		data.setActionUrl(actionUrl);
	}
	
	/**
	 * Matching is exact and case-sensitive. "top" gives TOP, but "Top", "" or any other text
	 * returns defaultPosition unchanged.
	 */
	protected PromoCreativeImagePosition parseImagePosition(String positionS, PromoCreativeImagePosition defaultPosition) {
		if (positionS != null) {
			switch (positionS) {
				case "top": 
					defaultPosition = PromoCreativeImagePosition.TOP;
					break;
				case "bottom": 
					defaultPosition = PromoCreativeImagePosition.BOTTOM;
					break;
				case "center":
					defaultPosition = PromoCreativeImagePosition.CENTER;
					break;
			}
		}
		return defaultPosition;
	}
	
	public void validateCreativeData(PromoCreativeData data) {
		// Spring's Assert throws IllegalArgumentException, which the parsing loop catches. The
		// overlay, impression and action URLs may stay empty.
		Assert.notNull(data.getTimestamp(), "timestamp must be defined");
		Assert.hasText(data.getBackgroundImageUrl(), "backgroundImageUrl must not be empty");
		Assert.hasText(data.getId(), "id must not be empty");
		Assert.hasText(data.getClickUrl(), "clickUrl must not be empty");
	}
	
	public void addCreativeDataParserCallback(OnCreativeDataParser callback) {
		synchronized (this.callbacks) {
			this.callbacks.add(callback);
		}
	}
	
	public void removeCreativeDataParserCallback(OnCreativeDataParser callback) {
		synchronized (this.callbacks) {
			this.callbacks.remove(callback);
		}
	}
	
	private void callOnCreativeParseError(JSONObject creativeJ, Exception e) {
		// Copies the list under the lock and calls out without holding it. A callback can then add
		// or remove callbacks without a ConcurrentModificationException and without blocking other
		// threads.
		List<OnCreativeDataParser> callbacksCopy = new ArrayList<OnCreativeDataParser>();
		synchronized (this.callbacks) {
			callbacksCopy.addAll(this.callbacks);
		}
		
		for (OnCreativeDataParser callback : callbacksCopy) {
			callback.onCreativeParseError(creativeJ, e);
		}
	}
	
}
