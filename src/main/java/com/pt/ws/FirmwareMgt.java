/*
 * Asks the web service for the firmware available to one device and returns it as a list. get
 * builds a query from the device's MAC, model, serial and version numbers. It sends the query
 * through a PtClient keyed with the SDK's API key and parses a 200 reply from JSON. Any other
 * outcome returns null and fills the PtError.
 */
package com.pt.ws;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pt.sdk.Configuration;
import com.pt.sdk.Sdk;

import java.lang.reflect.Type;
import java.util.List;

// Fetches the firmware list for a device from the web service
public class FirmwareMgt  {
    public FirmwareMgt() {}

    public static final String SERVICE = "fw";
    public static final String TAG = "WS";

    public static List<Firmware> get(String mac, DeviceInfo versions, PtError error) {
        final String apiKey;
        PtClient client;
        apiKey = Sdk.getInstance().getApiKey();
        client = new PtClient.ParamsBuilder(apiKey).build();

        StringBuilder queryParams = new StringBuilder();
        // Used when no MAC is given. Otherwise "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
        String bdMac = "000000000000";
        if(!TextUtils.isEmpty(mac)) {
            String formatMac = mac.toUpperCase();
            formatMac = formatMac.replace(":", "");
            bdMac = formatMac;
        }
        Boolean overrideVersion = Configuration.mBoolProps.get("service.override.version");
        String mvi = versions.mvi.toString();

        // The property may be absent, so comparing against Boolean.TRUE treats null as false.
        if (Boolean.TRUE.equals(overrideVersion)) {
            // use the configured version instead of the device's firmware version
            mvi = Configuration.mStringProps.get("service.user.version");
        }

        // Values are appended as they are, and PtClient.get sets this string as an already-encoded
        // query.
        queryParams.append("model=").append(versions.product).append("&")
                .append("bdMAC=").append(bdMac).append("&")
                .append("serial=").append(versions.SN).append("&")
                .append("mvi=").append(mvi).append("&")
                .append("bvi=").append(versions.bvi.toString());

        PtResponse response =
                client.get(FirmwareMgt.SERVICE, queryParams.toString());

        Gson gson = new Gson();
        if (null != response) {
            List<Firmware> fws;
            if (response.mStatusCode == 200) {
                Type queryType = new TypeToken<List<Firmware>>(){}.getType();
                fws = gson.fromJson(response.mJson, queryType);
                return fws;
            }

            error.statusCode = response.mStatusCode;
            error.error = "EC_FAIL";
            error.cause = response.mJson;
            return null;
        }

        // Reached when the client returned null, for example after an I/O failure. statusCode
        // keeps whatever the caller set.
        error.error = "EC_FAIL";
        error.cause = "No response from " + FirmwareMgt.SERVICE + " service";
        return null;
    }

}
