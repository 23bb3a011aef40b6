/*
 * Reads and writes the JSON keys "assetId", "documentType", "driverDailyId" and "media" of a
 * DriverDailyDocument. applyFields copies the given document into a builder, applies each
 * recognised key and returns a newly built document, so callers must use the return value. Asset
 * and driver daily references are turned from server ids into local ids on the way in, and back
 * into server ids on the way out. Media entries are created through ParserUtils with the document
 * media DAO, and are written back as objects carrying the remote id and file name.
 */
package com.solnonia.vtlib.parsers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.vtlib.json.JsonModelAdapter;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.DocumentType;
import com.solnonia.vtlib.model.impl.DriverDailyDocument;
import com.solnonia.vtlib.provider.asset.AssetTable;
import com.solnonia.vtlib.provider.asset.DriverDailyAdapter;
import com.solnonia.vtlib.provider.dvirform.DriverDailyDocumentMediaDao;
import com.solnonia.vtlib.provider.dvirform.MediaProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DriverDailyDocumentAdapter extends JsonModelAdapter {

    private final DriverDailyAdapter driverDailyDbHelper;

    private final DriverDailyDocumentMediaDao dailyDocumentMediaDbHelper;
    private final AssetTable assetDbHelper;
    private final ParserUtils parserUtils;

    /**
     * Casts the model to DriverDailyDocument and delegates to the typed overload; any other model
     * type fails with a ClassCastException.
     */
    @Override
    public Object applyFields(Object model, Map map) {
        return applyFields((DriverDailyDocument) model, map);
    }

    @Override
    public Map extractFields(Object model, List list) {
        return extractFields((DriverDailyDocument) model, list);
    }

    public DriverDailyDocumentAdapter(DriverDailyAdapter driverDailyDbHelper, DriverDailyDocumentMediaDao dailyDocumentMediaDbHelper, AssetTable assetDbHelper, ParserUtils parserUtils) {
        super(DriverDailyDocument.class);

        this.driverDailyDbHelper = driverDailyDbHelper;

        this.dailyDocumentMediaDbHelper = dailyDocumentMediaDbHelper;

        this.assetDbHelper = assetDbHelper;

        this.parserUtils = parserUtils;

        setCustomFields("assetId", "documentType", "driverDailyId", "media");
    }

    /**
     * The passed document itself is not modified. Keys absent from the map keep the values the
     * builder copied from it.
     */
    protected DriverDailyDocument applyFields(DriverDailyDocument driverDailyDocument, Map<String, ? extends JsonElement> map) {
        DriverDailyDocument.Builder builder = new DriverDailyDocument.Builder(driverDailyDocument);

        for (Map.Entry<String, ? extends JsonElement> entry : map.entrySet()) {
            String k = entry.getKey();
            JsonElement v = entry.getValue();

            switch (k) {
            case "assetId": {
                // An unmatched remote asset id leaves the copied vehicle asset id in place.
                final long remoteId = v.getAsLong();
                IAsset asset = assetDbHelper.findByRemoteId(remoteId);
                if (asset != null) {
                    builder.setVehicleAssetId(asset.getLocalId());
                }
                break;
            }
            case "driverDailyId":
                // The raw id is set first, so the document keeps it even when no local daily
                // matches. A match then replaces it with that daily's local id.
                builder.setDriverDailyId(v.getAsLong());

                long remoteId = v.getAsLong();
                IDriverDaily driverDaily = (IDriverDaily) driverDailyDbHelper.findByRemoteId(remoteId);
                if (driverDaily != null) {
                    builder.setDriverDailyId(driverDaily.getLocalId());
                }

                break;
            case "media":
                ArrayList<Media> media = new ArrayList<>();
                // This reads the same element as v, going back through the map; if the value were
                // missing, the loop would run over an empty array.
                JsonElement mediaElem = map.get("media");
                JsonArray mediaArray = mediaElem == null ? null : mediaElem.getAsJsonArray();

                if (mediaArray == null) {
                    mediaArray = new JsonArray();
                }

                int count = mediaArray.size();
                // Every element needs a numeric "id" and a "filename". With an empty array,
                // setMedia is called with an empty list, which clears the document's existing media.
                for (int i = 0; i < count; i++) {
                    JsonElement mediaElement = mediaArray.get(i);

                    JsonObject mediaObject = mediaElement.getAsJsonObject();
                    JsonElement idElem = mediaObject.get("id");
                    long id = idElem.getAsLong();

                    JsonElement filenameElem = mediaObject.get("filename");
                    String filename = filenameElem.getAsString();

                    // The media DAO given to the constructor must also be a MediaProvider, or this
                    // cast throws a ClassCastException.
                    media.add(parserUtils.createMedia((MediaProvider) dailyDocumentMediaDbHelper, id, filename));
                }
                builder.setMedia(media);

                break;
            case "documentType":
                String str = v.getAsString();
                // OTHER is passed as the fallback for fromString; if the call still returns null,
                // the document type copied from the original is kept.
                DocumentType value = DocumentType.Companion.fromString(str, DocumentType.OTHER);
                if (value != null) {
                    builder.setDocumentType(value);
                }
                break;
            default:
            }
        }

        return builder.build();
    }

    /**
     * Emits a key only for requested names. "assetId" and "driverDailyId" are left out when their
     * local id has no matching row, while "media" and "documentType" are written without any
     * lookup.
     */
    protected Map<String, JsonElement> extractFields(DriverDailyDocument driverDailyDocument, List<String> customFields) {
        Map<String, JsonElement> map = new HashMap<>();

        for (int i = 0, len = customFields.size(); i < len; i++) {
            String f = customFields.get(i);

            switch (f) {
            case "assetId":
                IAsset asset = assetDbHelper.findById(driverDailyDocument.getVehicleAssetId());
                if (asset != null) {
                    map.put(f, new com.google.gson.JsonPrimitive(asset.getRemoteId()));
                }
                break;
            case "driverDailyId":
                IDriverDaily driverDaily = (IDriverDaily) driverDailyDbHelper.findById(driverDailyDocument.getDriverDailyId());
                if (driverDaily != null) {
                    map.put(f, new com.google.gson.JsonPrimitive(driverDaily.getRemoteId()));
                }
                break;
            case "media":
                List<Media> media = driverDailyDocument.getMedia();
                JsonArray mediaArray = mediaToJson(media);
                map.put(f, mediaArray);
                break;
            case "documentType":
                // The enum constant's name is written, so OTHER becomes the string "OTHER".
                map.put(f, new com.google.gson.JsonPrimitive(driverDailyDocument.getDocumentType().name()));
                break;
            default:
            }
        }

        return map;
    }

    /**
     * Writes the file name under both "name" and "filename". applyFields reads back only "id" and
     * "filename", so media round-trips through those two keys. An empty list gives an empty array.
     */
    private JsonArray mediaToJson(List<Media> med) {
        JsonArray array = new JsonArray();

        for (Media m : med) {
            JsonObject obj = new JsonObject();

            obj.addProperty("id", m.getRemoteId());
            obj.addProperty("name", m.getFileName());
            obj.addProperty("filename", m.getFileName());

            array.add(obj);
        }

        return array;
    }
}
