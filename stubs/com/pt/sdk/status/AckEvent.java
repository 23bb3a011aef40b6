/* Stands in for the tracker vendor SDK (not served): called members only. Frames are ASCII
 * "$" + type + (";" + key + "=" + value)* + "\r"; a type starting with R is a request, S a status. */
package com.pt.sdk.status;

import com.pt.sdk.BaseStatus;

/** The phone's acknowledgement of an EVENT request, echoing its SEQ and DATE. */
public class AckEvent extends BaseStatus {
    public AckEvent(int code, String seq, String date) {
        super("SEV");
        getKV().put(Key.STATUS.value(), Integer.toString(code));
        getKV().put(Key.SEQ.value(), seq);
        getKV().put(Key.DATE.value(), date);
    }
}
