/*
 * Maps the vehicle asset reference of an AssetStatus between the server asset id sent in JSON
 * under "assetId" and the local asset id kept on the model. The asset table does the lookups in
 * both directions: by remote id when applying fields and by local id when extracting them.
 */
package com.solnonia.vtlib.parsers;

import com.google.gson.JsonElement;
import com.solnonia.hos.model.IAsset;
import com.solnonia.vtlib.json.JsonModelAdapter;
import com.solnonia.vtlib.model.impl.AssetStatus;
import com.solnonia.vtlib.provider.asset.AssetTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AssetStatusAdapter extends JsonModelAdapter {

    private final AssetTable assetDbHelper;

    public AssetStatusAdapter(AssetTable assetDbHelper) {
        super(AssetStatus.class);

        this.assetDbHelper = assetDbHelper;

        setCustomFields("assetId");
    }

    /**
     * Casts the model to AssetStatus and delegates to the typed overload; a model of any other
     * type fails with a ClassCastException.
     */
    @Override
    public Object applyFields(Object model, Map map) {
        return applyFields((AssetStatus) model, map);
    }

    @Override
    public Map extractFields(Object model, List list) {
        return extractFields((AssetStatus) model, list);
    }

    protected AssetStatus applyFields(AssetStatus assetStatus, Map<String, ? extends JsonElement> map) {
        for (Map.Entry<String, ? extends JsonElement> entry : map.entrySet()) {
            String key = entry.getKey();
            JsonElement fieldElem = entry.getValue();

            switch (key) {
            // The value must be numeric. An unknown remote id leaves the vehicle asset id
            // unchanged rather than clearing it.
            case "assetId":
                final long remoteAssetId = fieldElem.getAsLong();
                IAsset asset = assetDbHelper.findByRemoteId(remoteAssetId);
                if (asset != null) {
                    assetStatus.setVehicleAssetId(asset.getLocalId());
                }

                break;
            default:
                break;
            }
        }

        return assetStatus;
    }

    protected Map<String, JsonElement> extractFields(AssetStatus assetStatus, List<String> customFields) {
        Map<String, JsonElement> map = new HashMap<>();

        for (String fieldName : customFields) {
            switch (fieldName) {
            case "assetId":
                // A local id of 0 is treated as no vehicle and the key is omitted; it is also
                // omitted when no asset row matches the id.
                if (assetStatus.getVehicleAssetId() != 0) {
                    IAsset asset = assetDbHelper.findById(assetStatus.getVehicleAssetId());
                    if (asset != null) {
                        map.put(fieldName, new com.google.gson.JsonPrimitive(asset.getRemoteId()));
                    }
                }

                break;
            default:
                break;
            }
        }

        return map;
    }
}
