/* Stands in for the tracker vendor SDK (not served): called members only. Frames are ASCII
 * "$" + type + (";" + key + "=" + value)* + "\r"; a type starting with R is a request, S a status. */
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/** Announces a file push: its type, name and size (answered by SFS). */
public class FileTransferStart extends BaseRequest {
    public FileTransferStart(String type, String name, int size) {
        super(Type.FT_START);
        getKV().put(Key.FILE_TYPE.value(), type);
        getKV().put(Key.FILE_NAME.value(), name);
        getKV().put(Key.FILE_SIZE.value(), Integer.toString(size));
    }
}
