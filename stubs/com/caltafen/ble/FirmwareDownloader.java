/* Stands in for the IOSiX ELD SDK (not served): called members only. */
package com.caltafen.ble;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Downloads a firmware file with the system download manager. Once the download succeeds its local
 * file is handed to the connection's download queue as "file:" + uri.
 */
class FirmwareDownloader {
    private DownloadManager manager;
    private EldConnection connection;
    private boolean delivered;

    long startDownload(Uri uri, EldConnection connection) {
        this.connection = connection;
        manager = (DownloadManager) connection.context.getSystemService(Context.DOWNLOAD_SERVICE);
        return manager.enqueue(new DownloadManager.Request(uri));
    }

    String getDownloadStatus(long id) {
        Cursor c = manager.query(new DownloadManager.Query().setFilterById(id));
        try {
            if (c == null || !c.moveToFirst()) return "ERROR: download not found";
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_FAILED) return "ERROR: " + c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
            if (status != DownloadManager.STATUS_SUCCESSFUL) return "STATUS_RUNNING";
            String local = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            if (!delivered) delivered = connection.downloadQueue.offer("file:" + local);
            return "STATUS_SUCCESSFUL Filename:" + local;
        } finally {
            if (c != null) c.close();
        }
    }
}
