/* Stands in for the tracker vendor SDK (not served): called members only. Frames are ASCII
 * "$" + type + (";" + key + "=" + value)* + "\r"; a type starting with R is a request, S a status. */
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/** Reads the device's file-end request (RFE): fus 0 means the file was received intact. */
public class FileUpdateEventHandler {
    public enum FUP_STATUS { FILE_OK, FILE_ERROR }

    private final BaseRequest mRequest;

    public FileUpdateEventHandler(BaseRequest request) {
        mRequest = request;
    }

    public FUP_STATUS getUpdateStatus() {
        return "0".equals(mRequest.getValue(BaseRequest.Key.fus)) ? FUP_STATUS.FILE_OK : FUP_STATUS.FILE_ERROR;
    }
}
