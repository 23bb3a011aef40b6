/*
 * Downloads a file from an FTP server into memory using credentials embedded in the URL. getFile
 * connects, logs in, retrieves the path in binary mode into a byte buffer and returns its bytes.
 * It records success or the cause of failure in the caller's PtError. Each failure path returns
 * null and leaves EC_FAIL and status -1 in place. The finally block closes the buffer and
 * disconnects whatever is still connected.
 */
package com.pt.ws;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;

import org.apache.commons.net.ftp.FTPClient;

public class FtpClient {
    public static final String TAG = "PT";

    // download the file at the given ftp URL into a byte array
    public byte[] getFile(String file, PtError error) {
        byte [] bytes = null;
        error.error = "EC_FAIL";
        error.statusCode = -1;

        URL url = null;
        FTPClient ftp = null;
        ByteArrayOutputStream bos = null;
        try {
            // expects ftp://<user>:<password>@<host>/<path>
            url = new URL(file);
            ftp = new FTPClient();
            ftp.setConnectTimeout(10000);   // set timeout to 10 seconds

            // user authenticate
            ftp.connect(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
            String userInfo = url.getUserInfo();
            // The -1 limit keeps trailing empty parts, so "user:" yields two elements and an empty
            // password is allowed. A user info with no colon yields one element and is rejected
            // below.
            String[] userArray  =  userInfo != null ? userInfo.split(":", -1) : new String[0];
            if (userArray.length < 2) {
                throw new MalformedURLException("FTP URL has no user name and password");
            }
            Log.v(TAG, "UHT: FTP: " + userArray[0]);
            Boolean status      =  ftp.login(userArray[0], userArray[1]);

            if (!status) {
                ftp.disconnect();
                Log.e(TAG, "FTP login failed");
                error.cause = "FTP login failed";
                bytes = null;
            } else {
                // create a byte buffer to save file from FTP server
                bos = new ByteArrayOutputStream(768000);  // initial capacity 750KB

                // download file from FTP server in binary mode
                ftp.setFileType(2);
                // getFile returns the URL's path plus any query string, and that is what the
                // server is asked for.
                status = ftp.retrieveFile(url.getFile(), bos);
                if (!status) {
                    ftp.disconnect();
                    Log.e(TAG, "FTP file retrieval failed");
                    error.cause = "FTP file retrieval failed";
                    bytes = null;
                } else {
                    ftp.disconnect();
                    bytes = bos.toByteArray();  // return the downloaded file
                    error.error = "EC_NONE";
                    error.statusCode = 0;
                }
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURL Exception", e.fillInStackTrace());
            error.cause = e.getLocalizedMessage();
        } catch (SocketException e) {
            Log.e(TAG, "Socket Exception", e.fillInStackTrace());
            error.cause = e.getLocalizedMessage();
        } catch(IOException e) {
            Log.e(TAG, "IO Exception", e.fillInStackTrace());
            error.cause = e.getLocalizedMessage();
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
                // Covers exceptions thrown after connect, because otherwise only the explicit
                // login and retrieval branches disconnect.
                if (ftp != null && ftp.isConnected()) {
                    ftp.disconnect();
                }
            } catch (IOException e) { /* ignore */ }
        }

        return bytes;
    }
}
