/*
 * Downloads a file over HTTPS into memory and reports the outcome through a PtError the caller
 * supplies. getFile marks the error as failed first and switches it to success only after the
 * whole body has been read, so each early return or exception leaves EC_FAIL with a cause.
 */
package com.pt.ws;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AwsClient {
    private static final int BUFFER_SIZE = 4096;

    HttpURLConnection mConnection;

    // download the file at the given host/path into a byte array
    public byte[] getFile(String file, PtError error) {
        error.error = "EC_FAIL";
        error.statusCode = -1;
        try {
            URL mURL = new URL("https://" + file);
            Log.d("PT", "GET: " + mURL.toString());
            mConnection = (HttpURLConnection) mURL.openConnection();
            mConnection.setRequestMethod("GET");
            mConnection.connect();

            InputStream in = mConnection.getInputStream();
            if (null == in) {
                Log.e("PT", "No input stream");
                error.cause = "No input stream";
                return null;
            }

            // create a buffer...
            Integer contentLength = mConnection.getContentLength();
            Log.d("PT", "Response: " + mConnection.getResponseCode() + ", content-length:" +
                          contentLength);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(BUFFER_SIZE);
            byte[] bytesRead = new byte[BUFFER_SIZE];
            int totalBytes = 0;
            int pb;
            while (-1 != (pb = in.read(bytesRead))) {
                Integer newTotal = totalBytes + pb;
                // getContentLength is -1 when the server sends no length, and then this check is
                // skipped. With a 5000-byte length, reads of 4096 and then 1000 bytes give 5096,
                // so the download is rejected.
                if (contentLength >= 0 && newTotal > contentLength) {
                    Log.e("PT", "Overflow: " + newTotal + " greater than " + contentLength);
                    error.cause = "i/o error";
                    return null;
                }
                buffer.write(bytesRead, 0, pb);
                totalBytes = newTotal;
            }
            error.error = "EC_NONE";
            error.statusCode = 0;
            in.close();
            return buffer.toByteArray();
        } catch(IOException e) {
            Log.e("PT", "IO Exception", e.fillInStackTrace());
            error.cause = e.getLocalizedMessage();
        } finally {
            if(null != mConnection) {
                // Runs on success, failure and exception alike, and disconnects the connection
                // held in the field.
                mConnection.disconnect();
            }
        }
        return null;
    }
}
