/*
 * Converts the media and equipmentId fields of a DvirForm between JSON and model values. On
 * reading, an equipment remote id is translated to the local id of the matching stored asset. A
 * media object becomes a one-element Media list through ParserUtils and the form media helper. On
 * writing, only equipmentId is produced: the form's local asset id is mapped back to that asset's
 * remote id through the same AssetTable.
 */
package com.solnonia.vtlib.parsers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.solnonia.hos.model.IAsset;
import com.solnonia.vtlib.json.JsonModelAdapter;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.provider.asset.AssetTable;
import com.solnonia.vtlib.provider.dvirform.DvirFormMediaDbHelper;
import com.solnonia.vtlib.provider.dvirform.MediaProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DvirFormSerializer extends JsonModelAdapter {

    private final AssetTable assetDbHelper;
    private final DvirFormMediaDbHelper dvirFormMediaDbHelper;
    /**
     * The simple class name, used only as the prefix of the exception message when media is
     * missing.
     */
    private final String logTag;
    private final ParserUtils parserUtils;

    @Override
    public Object fromJson(Object value, Map jsonMap) {
        return fromJson((DvirForm) value, jsonMap);
    }

    @Override
    public Map toJson(Object value, List customFields) {
        return toJson((DvirForm) value, customFields);
    }

    public DvirFormSerializer(AssetTable assetDbHelper, DvirFormMediaDbHelper dvirFormMediaDbHelper, ParserUtils parserUtils) {
        super(DvirForm.class);
        this.assetDbHelper = assetDbHelper;
        this.dvirFormMediaDbHelper = dvirFormMediaDbHelper;
        this.parserUtils = parserUtils;
        this.logTag = DvirFormSerializer.class.getSimpleName();

        String[] fieldNames = new String[]{"media", "equipmentId"};
        this.addCustomFields(fieldNames);
    }

    protected DvirForm fromJson(DvirForm dvirForm, Map<String, ? extends JsonElement> map) {
        for (Map.Entry<String, ? extends JsonElement> entry : map.entrySet()) {
            String field = entry.getKey();
            JsonElement valueElement = entry.getValue();
            switch (field.hashCode()) {
                case -708525239:
                    if (field.equals("equipmentId")) {
                        long equipmentId = valueElement.getAsLong();

                        // Maps a remote id to a local id: JSON 3001 for a stored asset with local
                        // id 7 sets equipmentId 7, and an unknown id leaves the form unchanged.
                        IAsset it = (IAsset) assetDbHelper.findByRemoteId(equipmentId);
                        if (it != null) {
                            dvirForm.setEquipmentId(Long.valueOf(it.getLocalId()));
                        }
                    }
                // There is no break after the equipmentId branch: control falls into this case,
                // fails the media equals check and ends at default.
                case 103772132:
                    if (field.equals("media")) {
                        ArrayList<Media> medias = new ArrayList<>();
                        JsonObject mediaObject;
                        // Re-reads the entry from the map; the value must be a JSON object with a
                        // numeric id member and a string filename member.
                        JsonElement mediaElement = map.get("media");
                        if (mediaElement != null) {
                            mediaObject = mediaElement.getAsJsonObject();
                        } else {
                            mediaObject = null;
                        }

                        if (mediaObject != null) {
                            JsonElement mediaIdElement = mediaObject.get("id");
                            long mediaId = mediaIdElement.getAsLong();
                            JsonElement filenameElement = mediaObject.get("filename");
                            String filename = filenameElement.getAsString();
                            ParserUtils utils = parserUtils;
                            MediaProvider mediaDbHelper = dvirFormMediaDbHelper;

                            // The form media helper is passed to createMedia as its MediaProvider.
                            Media media = utils.createMedia(mediaDbHelper, mediaId, filename);
                            medias.add(media);
                            // The form's media becomes a list holding just this one item.
                            dvirForm.setMedia(medias);
                            break;
                        }

                        // Reached only when the map holds a Java null under the media key.
                        throw new RuntimeException(logTag + " mediaObject");
                    }
                default:
                    break;
            }
        }

        return dvirForm;
    }

    /**
     * Writes the equipment asset's remote id. The key is omitted when the form has no equipment id
     * or no asset matches it.
     */
    protected Map<String, JsonElement> toJson(DvirForm dvirForm, List<String> customFields) {
        HashMap<String, JsonElement> result = new HashMap<>();

        for (String field : customFields) {
            switch (field.hashCode()) {
                case -708525239:
                    if (field.equals("equipmentId")) {
                        // A null equipment id or an unknown asset leaves the key out; both paths
                        // end at default.
                        if (dvirForm.getEquipmentId() != null) {
                            AssetTable assets = assetDbHelper;
                            Long assetId = dvirForm.getEquipmentId();

                            // Looks the asset up by local id, the reverse of fromJson's lookup by
                            // remote id.
                            IAsset asset = (IAsset) assets.findById(assetId);
                            if (asset != null) {
                                JsonPrimitive equipmentId = new JsonPrimitive(Long.valueOf(asset.getRemoteId()));
                                result.put(field, equipmentId);
                                break;
                            }
                        }
                    }
                default:
                    break;
            }
        }

        return result;
    }
}
