/*
 * Converts between Asset objects and four JSON keys, "assetGroup", "fields", "formIds" and
 * "homeTerminalId". Incoming JSON goes through applyFields, which writes into the asset it is
 * given. extractFields builds a key-to-JSON map from an asset for the requested keys. Terminal
 * references are translated between the server (remote) ids used in JSON and the local database
 * ids on the model through the terminal provider. Linked form ids are checked against the form
 * repository on the way out.
 */
package com.solnonia.vtlib.parsers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.solnonia.vtlib.json.JsonModelAdapter;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.Terminal;
import com.solnonia.vtlib.provider.asset.TerminalProvider;
import com.solnonia.vtlib.provider.dvirform.DvirFormRepository;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AssetAdapter extends JsonModelAdapter {

    private final DvirFormRepository dvirFormDbHelper;
    private final TerminalProvider terminalDbHelper;

    /**
     * This raw-typed bridge for the base class casts the model to Asset and delegates to the typed
     * overload, so any other model type fails with a ClassCastException.
     */
    @Override
    public Object applyFields(Object model, Map map) {
        return applyFields((Asset) model, map);
    }

    @Override
    public Map extractFields(Object model, List list) {
        return extractFields((Asset) model, list);
    }

    public AssetAdapter(DvirFormRepository dvirFormDbHelper, TerminalProvider terminalDbHelper) {
        super(Asset.class);

        this.dvirFormDbHelper = dvirFormDbHelper;

        this.terminalDbHelper = terminalDbHelper;

        // These are the keys the switch statements below are written for; "assetGroup" has no case
        // in either method, so it falls to default and is neither read nor written here.
        setCustomFields("assetGroup", "fields", "formIds", "homeTerminalId");
    }

    /**
     * Walks every entry of the incoming map and changes the given asset in place, returning that
     * same instance; keys without a case are ignored.
     */
    protected Asset applyFields(Asset asset, Map<String, ? extends JsonElement> map) {
        for (Map.Entry<String, ? extends JsonElement> entry : map.entrySet()) {
            String key = entry.getKey();
            JsonElement fieldElem = entry.getValue();

            switch (key) {
            case "fields": {
                JsonArray fieldsArray = fieldElem.getAsJsonArray();
                if (fieldsArray == null) {
                    fieldsArray = new JsonArray();
                }

                // Each element must be an object with a "name"; a missing or JSON-null "value" is
                // stored as an empty string, so {"name":"vin"} becomes putField("vin", "").
                for (int i = 0, len = fieldsArray.size(); i < len; i++) {
                    JsonElement fieldElement = fieldsArray.get(i);
                    JsonObject fieldObject = fieldElement.getAsJsonObject();

                    JsonElement fieldNameElem = fieldObject.get("name");
                    String fieldName = fieldNameElem.getAsString();

                    JsonElement fieldValueElem = fieldObject.get("value");
                    String fieldValue = fieldValueElem == null || fieldValueElem.isJsonNull() ? "" : fieldValueElem.getAsString();

                    asset.putField(fieldName, fieldValue);
                }
            }
            break;
            case "homeTerminalId": {
                // The JSON carries the server id, and the matching terminal's local id is stored
                // instead; when no terminal has that remote id, the asset's home terminal is left
                // as it was.
                final long remoteTerminalId = fieldElem.getAsLong();
                Terminal terminal = (Terminal) terminalDbHelper.findByRemoteId(remoteTerminalId);
                if (terminal != null) {
                    asset.setHomeTerminalId(terminal.getLocalId());
                }
            }
            break;
            case "formIds": {
                JsonArray jsonFormServerIdArray = fieldElem.getAsJsonArray();
                if (jsonFormServerIdArray == null) {
                    jsonFormServerIdArray = new JsonArray();
                }

                // Ids are appended to the list returned by getLinkedIds without clearing it first,
                // so entries already present stay; every element must be numeric.
                Iterator it = jsonFormServerIdArray.iterator();
                while (it.hasNext()) {
                    JsonElement jsonFormServerId = (JsonElement) it.next();
                    List<Long> formIds = asset.getLinkedIds();
                    formIds.add(jsonFormServerId.getAsLong());
                }
            }
            break;
            default:
                break;
            }
        }

        return asset;
    }

    /**
     * Builds entries only for names in customFields that have a case below; any other name adds
     * nothing to the map.
     */
    protected Map<String, JsonElement> extractFields(Asset asset, List<String> customFields) {
        Map<String, JsonElement> map = new HashMap<>();

        for (String fieldName : customFields) {
            switch (fieldName) {
            case "fields": {
                // Each field becomes {"name": key, "value": value}, in the iteration order of the
                // asset's field map; an empty map yields an empty array.
                JsonArray fieldsArray = new JsonArray();

                Set<Map.Entry<String, String>> entrySet = asset.getFields().entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    String fKey = entry.getKey();
                    String fValue = entry.getValue();

                    JsonObject fieldObject = new JsonObject();
                    fieldObject.addProperty("name", fKey);
                    fieldObject.addProperty("value", fValue);

                    fieldsArray.add(fieldObject);
                }

                map.put(fieldName, fieldsArray);
            }
            break;
            case "homeTerminalId":
                asset.getAssetId();
                // A zero or negative id means there is no home terminal, and the key is left out.
                // It is also left out when the local id has no terminal row; otherwise the
                // terminal's remote id is written.
                if (asset.getHomeTerminalId() > 0) {
                    Terminal terminal = (Terminal) terminalDbHelper.findById(asset.getHomeTerminalId());
                    if (terminal != null) {
                        map.put(fieldName, new JsonPrimitive(terminal.getRemoteId()));
                    }
                }

                break;
            case "formIds": {
                JsonArray formArray = new JsonArray();

                // Each linked id is looked up in the form repository, and ids with no form are
                // skipped. The array therefore holds only remote ids of forms that were found, and
                // may be empty.
                List<Long> formIds = asset.getLinkedIds();
                for (Long formId : formIds) {
                    Number id = formId;
                    long formServerId = id.longValue();
                    DvirForm form = dvirFormDbHelper.findById(formServerId);
                    if (form != null) {
                        formArray.add(form.getRemoteId());
                    }
                }

                map.put(fieldName, formArray);
            }
            break;
            default:
                break;
            }
        }

        return map;
    }
}
