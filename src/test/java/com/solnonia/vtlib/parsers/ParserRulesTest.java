package com.solnonia.vtlib.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnonia.vtlib.model.impl.VbusData;

import org.junit.Test;

/**
 * Rules of the vehicle-bus JSON: the flags travel as 0/1 and an unset flag is left out.
 */
public class ParserRulesTest {

    // No asset or history ids in these documents, so the DAOs are never asked.
    private final Gson gson = GsonAdapters.register(new GsonBuilder(), new VbusDataParser(null, null)).create();

    @Test
    public void flagsAreReadFromNumbersAndWrittenAsZeroOrOne() {
        VbusData data = gson.fromJson("{\"ignition\":2,\"ptoStatus\":0,\"vehicleSpeed\":55.5,\"vin\":\"V1\"}", VbusData.class);
        assertTrue(data.getIgnition());
        assertFalse(data.getPtoStatus());
        assertNull(data.getSeatBelt());
        assertEquals(55.5, data.getSpeed(), 0.0);

        JsonObject json = JsonParser.parseString(gson.toJson(data)).getAsJsonObject();
        assertEquals(1, json.get("ignition").getAsInt());
        assertEquals(0, json.get("ptoStatus").getAsInt());
        assertFalse(json.has("seatBelt"));
        assertFalse(json.has("assetId"));
        assertEquals("V1", json.get("vin").getAsString());
    }
}
