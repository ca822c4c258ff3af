// Stand-in for the VAST/MRAID SDK (nexage source kit, repackaged; no registry serves it): one VAST
// document read with Android's XmlPullParser into its media files, click-through, impression,
// error and tracking URLs, and the wrapper's ad tag URI. A wrapper's URLs are added to the ad it
// leads to (addWrapper); the player picks the media file (pickMediaFile).
package o7.org.nexage.sourcekit.vast.model;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import o7.org.nexage.sourcekit.VideoType;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VASTModel {

    public static class VideoClicks {

        private String clickThrough;
        private final List<String> clickTracking = new ArrayList<String>();

        public String getClickThrough() {
            return clickThrough;
        }

        public List<String> getClickTracking() {
            return clickTracking;
        }
    }

    private static class MediaFile {

        final String url;
        final String type;
        final String apiFramework;
        final int width;
        final int height;

        MediaFile(String url, String type, String apiFramework, int width, int height) {
            this.url = url;
            this.type = type;
            this.apiFramework = apiFramework;
            this.width = width;
            this.height = height;
        }

        /** VPAID creatives are scripts run by a web view, marked by their API framework or type. */
        boolean isVpaid() {
            return "VPAID".equalsIgnoreCase(apiFramework) || "application/javascript".equalsIgnoreCase(type)
                    || "application/x-javascript".equalsIgnoreCase(type);
        }

        /** Video types the Android media player plays. */
        boolean isPlayableVideo() {
            return !isVpaid() && type != null
                    && (type.equalsIgnoreCase("video/mp4") || type.equalsIgnoreCase("video/3gpp")
                    || type.equalsIgnoreCase("video/webm"));
        }
    }

    private final HashMap<TRACKING_EVENTS_TYPE, List<String>> trackingUrls = new HashMap<TRACKING_EVENTS_TYPE, List<String>>();
    private final List<String> impressions = new ArrayList<String>();
    private final List<String> errorUrls = new ArrayList<String>();
    private final VideoClicks videoClicks = new VideoClicks();
    private final List<MediaFile> mediaFiles = new ArrayList<MediaFile>();
    private String adParameters;
    private String wrapperUrl;
    private MediaFile picked;

    /**
     * Reads one VAST document; null gives an empty model. Broken XML, or a document without a VAST
     * root, throws IllegalArgumentException.
     */
    public VASTModel(String vastXml) {
        if (vastXml == null) {
            return;
        }
        try {
            parse(vastXml);
        } catch (XmlPullParserException e) {
            throw new IllegalArgumentException("broken VAST XML: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new IllegalArgumentException("unreadable VAST XML: " + e.getMessage(), e);
        }
    }

    private void parse(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml.trim()));
        boolean sawRoot = false;
        boolean rootClosed = false;
        for (int ev = parser.next(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
            if (ev == XmlPullParser.END_TAG && parser.getDepth() == 1) {
                rootClosed = true;
            }
            if (ev != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (!sawRoot) {
                if (!"VAST".equals(name)) {
                    throw new XmlPullParserException("root is <" + name + ">, not <VAST>");
                }
                sawRoot = true;
            } else if ("Impression".equals(name)) {
                addUrl(impressions, text(parser));
            } else if ("Error".equals(name)) {
                addUrl(errorUrls, text(parser));
            } else if ("Tracking".equals(name)) {
                String event = parser.getAttributeValue(null, "event");
                String url = text(parser);
                TRACKING_EVENTS_TYPE type = eventType(event);
                if (type != null) {
                    List<String> urls = trackingUrls.get(type);
                    if (urls == null) {
                        urls = new ArrayList<String>();
                        trackingUrls.put(type, urls);
                    }
                    addUrl(urls, url);
                }
            } else if ("ClickThrough".equals(name)) {
                String url = text(parser);
                if (!url.isEmpty()) {
                    videoClicks.clickThrough = url;
                }
            } else if ("ClickTracking".equals(name)) {
                addUrl(videoClicks.clickTracking, text(parser));
            } else if ("MediaFile".equals(name)) {
                String type = parser.getAttributeValue(null, "type");
                String api = parser.getAttributeValue(null, "apiFramework");
                int width = intAttr(parser, "width");
                int height = intAttr(parser, "height");
                String url = text(parser);
                if (!url.isEmpty()) {
                    mediaFiles.add(new MediaFile(url, type, api, width, height));
                }
            } else if ("AdParameters".equals(name)) {
                adParameters = text(parser);
            } else if ("VASTAdTagURI".equals(name)) {
                String url = text(parser);
                if (!url.isEmpty()) {
                    wrapperUrl = url;
                }
            }
        }
        if (!sawRoot) {
            throw new XmlPullParserException("no <VAST> element");
        }
        if (!rootClosed) {
            throw new XmlPullParserException("unexpected end of document");
        }
    }

    private static TRACKING_EVENTS_TYPE eventType(String event) {
        if (event == null) {
            return null;
        }
        for (TRACKING_EVENTS_TYPE t : TRACKING_EVENTS_TYPE.values()) {
            if (t.name().equalsIgnoreCase(event)) {
                return t;
            }
        }
        return null;
    }

    /** The element's text (CDATA included), trimmed; leaves the parser on its end tag. */
    private static String text(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder sb = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int ev = parser.next();
            if (ev == XmlPullParser.TEXT) {
                sb.append(parser.getText());
            } else if (ev == XmlPullParser.START_TAG) {
                depth++;
            } else if (ev == XmlPullParser.END_TAG) {
                depth--;
            } else if (ev == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
        return sb.toString().trim();
    }

    private static int intAttr(XmlPullParser parser, String name) {
        try {
            return Integer.parseInt(parser.getAttributeValue(null, name).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static void addUrl(List<String> urls, String url) {
        if (url != null && !url.isEmpty()) {
            urls.add(url);
        }
    }

    /** The ad tag URI when this document is a wrapper, else null. */
    public String getWrapperUrl() {
        return wrapperUrl;
    }

    /** Adds the URLs of the wrapper that led to this ad, as each must be fired too. */
    public void addWrapper(VASTModel wrapper) {
        impressions.addAll(0, wrapper.impressions);
        errorUrls.addAll(0, wrapper.errorUrls);
        videoClicks.clickTracking.addAll(0, wrapper.videoClicks.clickTracking);
        for (TRACKING_EVENTS_TYPE t : wrapper.trackingUrls.keySet()) {
            List<String> urls = trackingUrls.get(t);
            if (urls == null) {
                urls = new ArrayList<String>();
                trackingUrls.put(t, urls);
            }
            urls.addAll(0, wrapper.trackingUrls.get(t));
        }
    }

    /**
     * Picks the media file to play: a video the Android player plays or a VPAID creative, as the
     * video type allows and prefers (no type: a video first). False when none fits.
     */
    public boolean pickMediaFile(VideoType videoType) {
        // The first fitting file in document order wins and width and height play no part, while
        // the library's default picker prefers the file whose size is closest to the device
        // screen.
        boolean vpaidAllowed = videoType == null || !videoType.vpaidRestricted();
        boolean vpaidFirst = videoType != null && videoType.vpaidFirst();
        MediaFile video = null;
        MediaFile vpaid = null;
        for (MediaFile f : mediaFiles) {
            if (video == null && f.isPlayableVideo()) {
                video = f;
            } else if (vpaid == null && vpaidAllowed && f.isVpaid()) {
                vpaid = f;
            }
        }
        picked = vpaidFirst && vpaid != null ? vpaid : video != null ? video : vpaid;
        return picked != null;
    }

    public String getPickedMediaFileURL() {
        return picked == null ? null : picked.url;
    }

    public boolean isVpaid() {
        return picked != null && picked.isVpaid();
    }

    /** Width over height of the picked media file; 0 when unknown. */
    public float getRatio() {
        return picked == null || picked.height <= 0 ? 0 : (float) picked.width / picked.height;
    }

    public String getAdParameters() {
        return adParameters;
    }

    public HashMap<TRACKING_EVENTS_TYPE, List<String>> getTrackingUrls() {
        return trackingUrls;
    }

    public List<String> getImpressions() {
        return impressions;
    }

    public List<String> getErrorUrl() {
        return errorUrls;
    }

    public VideoClicks getVideoClicks() {
        return videoClicks;
    }
}
