/*
 * Reacts to a download-completion broadcast. It reads the download id from the intent, asks
 * MRAIDBrowser.isMyDownload whether that id belongs to it, and if so looks the download up in the
 * system DownloadManager. Only a successful download that has a row in the query result goes on.
 * Its local file name and media type are then handed to an ACTION_VIEW intent so that another
 * activity can open the file.
 */
package o7.org.nexage.sourcekit.mraid;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.ixtenix.funnetworks.util.Logger;

import java.io.File;

public class DownloadCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("==819==", "intent = " + intent);

        // A missing extra gives 0, and that value still goes to isMyDownload like any other id.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

        Logger.debug("==819==", "id = " + id);

        if (MRAIDBrowser.isMyDownload(id, context)) {
            Logger.debug("==819==", "Handling id = " + id);

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            Cursor cursor = downloadManager.query(query);

            // The query filters on a single id, so only the first row is read; an empty result
            // ends the handling.
            if (!cursor.moveToFirst()) {
                Logger.error("==819==", "Empty result set");

                return;
            }

            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);

            // Failed, pending, running and paused downloads all stop here, and nothing is opened.
            if (DownloadManager.STATUS_SUCCESSFUL != status) {
                Logger.error("==819==", "Download not successful");

                return;
            }

            int filenameIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
            String filename = cursor.getString(filenameIndex);

            int mediaTypeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
            String mediaType = cursor.getString(mediaTypeIndex);

            Logger.debug("==819==", "filename  = " + filename);
            Logger.debug("==819==", "mediaType = " + mediaType);

            try {
                // The file's own media type from DownloadManager is set on the intent, so Android
                // picks a handler that suits that type.
                Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(filename)), mediaType);
                context.startActivity(install);
            }
            catch (Throwable e) {
                Logger.error("==819==", "" + e, e);
            }
        }
    }

}
