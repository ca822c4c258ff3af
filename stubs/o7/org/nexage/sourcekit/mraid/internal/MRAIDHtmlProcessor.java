// Stand-in for the VAST/MRAID SDK (nexage source kit, repackaged; no registry serves it): turns a creative into a page for the web view. Empty content is no creative (null); a
// fragment is put in a page body; a whole page stays as it is.
package o7.org.nexage.sourcekit.mraid.internal;

import java.util.Locale;

public class MRAIDHtmlProcessor {

    public static String processRawHtml(String rawHtml) {
        if (rawHtml == null || rawHtml.trim().isEmpty()) {
            return null;
        }
        if (rawHtml.toLowerCase(Locale.US).contains("<html")) {
            return rawHtml;
        }
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head>"
                + "<body style=\"margin:0;padding:0\">" + rawHtml + "</body></html>";
    }
}
