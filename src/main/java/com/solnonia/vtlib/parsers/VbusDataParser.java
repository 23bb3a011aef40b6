/*
 * Converts a VbusData record's ignition, PTO and seat-belt flags and its driver-history and asset
 * references between JSON and the model. The flags travel as JSON numbers: on parsing, any number
 * above zero means true, and on writing, the flags become 1 or 0. The two references are remote
 * ids in JSON but local ids on the model. Parsing resolves them through DriverHistoryDao and
 * AssetTable with findByRemoteId, and serializing resolves them back with findById and writes the
 * row's remote id. The untyped overrides cast the model and delegate to the typed methods.
 */
package com.solnonia.vtlib.parsers;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.vtlib.json.JsonModelAdapter;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.asset.AssetTable;
import com.solnonia.vtlib.provider.asset.DriverHistoryDao;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Parser for VbusData.
 */
public final class VbusDataParser extends JsonModelAdapter {

    private final AssetTable assetDbHelper;

    private final DriverHistoryDao driverHistoryDbHelper;

    public VbusDataParser(AssetTable assetDbHelper, DriverHistoryDao driverHistoryDbHelper) {
        super(VbusData.class);
        this.assetDbHelper = assetDbHelper;
        this.driverHistoryDbHelper = driverHistoryDbHelper;
        // These five names are exactly the keys that the switch statements below recognize; any
        // other key is ignored by both methods.
        setCustomFields("assetId", "driverHistoryId", "ignition", "ptoStatus", "seatBelt");
    }

    /**
     * Parses vbusData custom fields.
     */
    protected VbusData parseCustomFields(VbusData vbusData, Map<String, ? extends JsonElement> map) {
        // Every entry in the map is visited, and keys outside the five cases pass through the
        // switch without effect. The whole map, handled keys included, still goes to the base
        // class afterwards.
        Iterator i = map.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            String key = (String) e.getKey();
            JsonElement value = (JsonElement) e.getValue();
            switch (key) {
                case "seatBelt":
                    // A value of 2 gives true, and 0 or -1 gives false. A value that cannot be
                    // read as a number makes getAsInt fail.
                    vbusData.setSeatBelt(value.getAsInt() > 0);
                    break;
                case "ptoStatus":
                    vbusData.setPtoStatus(value.getAsInt() > 0);
                    break;
                case "ignition":
                    vbusData.setIgnition(value.getAsInt() > 0);
                    break;
                case "driverHistoryId":
                    long hosDriversHistoryId = value.getAsLong();
                    IDriverHistory driverHistory = (IDriverHistory) driverHistoryDbHelper.findByRemoteId(hosDriversHistoryId);

                    // If no row has this remote id, driverHistoryId is left as it was rather than
                    // cleared. The assetId case below behaves the same way.
                    if (driverHistory != null) {
                        // The value stored is the local id of the matched row.
                        vbusData.setDriverHistoryId(driverHistory.getLocalId());
                    }

                    break;
                case "assetId":
                    long assetId = value.getAsLong();
                    IAsset asset = (IAsset) assetDbHelper.findByRemoteId(assetId);

                    if (asset != null) {
                        vbusData.setAssetId(asset.getLocalId());
                    }

                    break;
            }
        }

        // The base class runs after the five keys are applied, and its result is cast back to
        // VbusData. It therefore sees a model whose flags and ids are already set.
        Object parsed = super.parseCustomFields(vbusData, (Map<String, JsonElement>) map);
        return (VbusData) parsed;
    }

    /**
     * Serializes vbusData custom fields.
     */
    protected Map<String, JsonElement> serializeCustomFields(VbusData vbusData, List<String> customFields) {
        // A fresh map is built on each call. It holds only keys that are both requested in
        // customFields and have a value to write.
        HashMap<String, JsonElement> map = new HashMap<>();

        for (String field : customFields) {
            switch (field) {
                case "seatBelt":
                    Boolean seatBelt = vbusData.getSeatBelt();
                    if (seatBelt != null) {
                        // A null flag omits the key. Because true is always written as 1, a parsed
                        // value such as 5 comes back out as 1, not 5.
                        map.put("seatBelt", new JsonPrimitive(seatBelt ? 1 : 0));
                    }
                    break;
                case "ptoStatus":
                    Boolean ptoStatus = vbusData.getPtoStatus();
                    if (ptoStatus != null) {
                        map.put("ptoStatus", new JsonPrimitive(ptoStatus ? 1 : 0));
                    }
                    break;
                case "ignition":
                    Boolean ignition = vbusData.getIgnition();
                    if (ignition != null) {
                        map.put("ignition", new JsonPrimitive(ignition ? 1 : 0));
                    }
                    break;
                case "driverHistoryId":
                    // The stored id is resolved with findById, and the row's remote id is written.
                    // If there is no id or no row, the key is omitted.
                    if (vbusData.getDriverHistoryId() != null) {
                        IDriverHistory driverHistory = (IDriverHistory) driverHistoryDbHelper.findById(vbusData.getDriverHistoryId());
                        if (driverHistory != null) {
                            long driverHistoryId = driverHistory.getRemoteId();
                            map.put("driverHistoryId", new JsonPrimitive(driverHistoryId));
                        }
                    }
                    break;
                case "assetId":
                    // A null asset id, or an id with no matching row, leaves the key out, just as
                    // for driverHistoryId.
                    if (vbusData.getAssetId() != null) {
                        IAsset asset = (IAsset) assetDbHelper.findById(vbusData.getAssetId());
                        if (asset != null) {
                            long assetId = asset.getRemoteId();
                            map.put("assetId", new JsonPrimitive(assetId));
                        }
                    }
                    break;
            }
        }

        return map;
    }

    // Routes the untyped base-class call to the typed overload.
    @Override
    public Object parseCustomFields(Object model, Map map) {
        // A model that is not a VbusData makes this cast throw ClassCastException.
        return this.parseCustomFields((VbusData) model, map);
    }

    // Routes the untyped base-class call to the typed overload.
    @Override
    public Map serializeCustomFields(Object model, List customFields) {
        return this.serializeCustomFields((VbusData) model, customFields);
    }
}
