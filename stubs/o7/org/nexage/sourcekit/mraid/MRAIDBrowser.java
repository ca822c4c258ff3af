// Stand-in for the VAST/MRAID SDK (nexage source kit, repackaged; no registry serves it): the in-app browser's download switch. The stand-in browser starts no downloads, so no
// finished download is its own.
package o7.org.nexage.sourcekit.mraid;

import android.content.Context;

public class MRAIDBrowser {

    public static boolean useDownloadManager = true;

    public static boolean isMyDownload(long id, Context context) {
        return false;
    }
}
