/*
 * Parses a request's SPN event data, a comma-separated string of SPN, address and value, into
 * three Integers; an empty string or fewer than three fields gives zeros and logs an error.
 */
package com.pt.sdk;

import android.text.TextUtils;
import android.util.Log;

/**
 * SPN Event value.
 * <p/>
 * This class represents the SPN data supplied during an SPN Event.
 *
 */
public class SPNEventParam {

    /**
     * SPN
     */
    public final Integer spn;

    /**
     * Address
     */
    public final Integer address;

    /**
     * value
     */
    public final Integer value;

    /**
     * Call this on SPN event
     */
    public SPNEventParam(BaseRequest request) {

        String spnstring = request.getValue(BaseRequest.Key.SPN_EVENT_DATA);

        if(TextUtils.isEmpty(spnstring))
        {
            spn = 0;
            address = 0;
            value = 0;
            Log.e(MsgHandlerThread.TAG, "NULL SPN data param:" );
        }
        else
        {
            // Fields past the third are ignored: "100,0,5,9" gives spn 100, address 0, value 5.
            String[] data = spnstring.split(",");

            if(data.length < 3)
            {
                spn = 0;
                address = 0;
                value = 0;
                Log.e(MsgHandlerThread.TAG, "Invalid SPN data param:" + spnstring);
            }
            else
            {
                // Integer.valueOf throws NumberFormatException for any non-numeric field,
                // including one with surrounding spaces such as " 5".
                spn = Integer.valueOf(data[0]);
                address = Integer.valueOf(data[1]);
                value = Integer.valueOf(data[2]);
            }

        }
    }
}
