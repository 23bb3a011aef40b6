/*
 * Builds the request that sets one SPN event definition and reads the event number back from its
 * reply. The constructor stores the event number and a nine-field comma list under two keys of the
 * request map. getStatus turns a code-0 reply into a Status and returns null for any other code.
 */
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.BaseStatus;
import com.pt.sdk.SPNEventDefinitionParam;

public class SetSPNEventDefinition extends BaseRequest {

    public SetSPNEventDefinition(SPNEventDefinitionParam sd) {
        super(Type.SET_SPN);

        // the event number to update
        getKV().put(Key.SPN_EVENT_NUM.value(), sd.sen.toString());

        // put the def in a comma-separated list
        String spn_def =
                String.format("%d,%d,%d,%d,%d,%d,%d,%d,%d", sd.spn, sd.mode, sd.timer, sd.value, sd.pgn, sd.address, sd.start_byte, sd.start_bit, sd.length);
        getKV().put(Key.SPN_EVENT_DEF.value(), spn_def);
    }

    public static Status getStatus(BaseStatus bs) {
        switch (bs.getCode()) {
            case 0:
                Status status = new Status(bs);
                return status;
        }
        return null;
    }

    public static class Status  {
        public final Integer mSen;

        Status(BaseStatus bs) {
            mSen = Integer.valueOf((String) bs.getKV().get(BaseStatus.Key.SPN_EVENT_NUM.value()));
        }
    }

}
