/*
 * Converts a WorkOrder's free-form string fields, job site, media attachments and signature
 * between JSON and the model. Parsing copies the "fields" object into the work order and stores
 * jobSiteId exactly as given. It turns each media entry into a Media through
 * ParserUtils.createMedia with the work-order media helper, and it decodes the signature from
 * Base64 into a Bitmap. Serializing reverses each step: the job site id is written as the found
 * row's remote id, and only media that already have a positive remote id are listed. The signature
 * lookup reads the work order's remote id, so that id must be set before parsing.
 */
package com.solnonia.vtlib.parsers;

import android.graphics.Bitmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.solnonia.vtlib.json.JsonModelAdapter;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.provider.asset.JobSiteProvider;
import com.solnonia.vtlib.provider.asset.WorkOrderMediaDbHelper;
import com.solnonia.vtlib.provider.asset.WorkOrderProvider;
import com.solnonia.vtlib.provider.dvirform.MediaProvider;
import com.solnonia.vtlib.util.VbusServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class WorkOrderParser extends JsonModelAdapter {

    private final JobSiteProvider jobSiteDbHelper;

    private final WorkOrderProvider workOrderDbHelper;

    private final WorkOrderMediaDbHelper workOrderMediaDbHelper;

    private final ParserUtils parserUtils;

    public WorkOrderParser(JobSiteProvider jobSiteDbHelper, WorkOrderProvider workOrderDbHelper, WorkOrderMediaDbHelper workOrderMediaDbHelper, ParserUtils parserUtils) {
        super(WorkOrder.class);
        this.jobSiteDbHelper = jobSiteDbHelper;
        this.workOrderDbHelper = workOrderDbHelper;
        this.workOrderMediaDbHelper = workOrderMediaDbHelper;
        this.parserUtils = parserUtils;
        setCustomFields("fields", "jobSiteId", "media", "signature");
    }

    /**
     * Parses work order custom fields.
     *
     * @param workOrder work order
     * @param map json element map
     * @return workOrder
     */
    protected WorkOrder parseCustomFields(WorkOrder workOrder, Map<String, ? extends JsonElement> map) {
        Iterator entryIterator = map.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry item = (Map.Entry) entryIterator.next();
            String key = (String) item.getKey();
            JsonElement value = (JsonElement) item.getValue();
            switch (key) {
                case "fields":
                    // The value must be a JSON object, or getAsJsonObject throws. Each property
                    // becomes one entry in the work order's field map.
                    Iterator fieldIterator = value.getAsJsonObject().entrySet().iterator();

                    while (fieldIterator.hasNext()) {
                        Map.Entry it = (Map.Entry) fieldIterator.next();
                        String fieldName = (String) it.getKey();
                        JsonElement jsonElement = (JsonElement) it.getValue();
                        // A JSON null becomes the empty string, and a primitive such as 12 becomes
                        // "12" through getAsString.
                        String fieldValue = jsonElement != null && !jsonElement.isJsonNull() ? jsonElement.getAsString() : null;
                        if (fieldValue == null) {
                            fieldValue = "";
                        }

                        workOrder.putField(fieldName, fieldValue);
                    }
                    break;
                case "jobSiteId":
                    // Unlike serialization, no lookup happens here, so the raw JSON number is
                    // stored as the job site id.
                    workOrder.setJobSiteId(value.getAsLong());
                    break;
                case "media":
                    List attachments = new ArrayList<Media>();
                    // This reads the same element as value. A missing entry is replaced by an
                    // empty array.
                    JsonElement mediaArrayJsonElement = (JsonElement) map.get("media");
                    JsonArray mediaArray = mediaArrayJsonElement != null ? mediaArrayJsonElement.getAsJsonArray() : null;

                    // With an empty array the loop body never runs, so setMedia is not called and
                    // the work order keeps any media it already had.
                    if (mediaArray == null) {
                        mediaArray = new JsonArray();
                    }

                    int count = mediaArray.size();

                    for (int index = 0; index < count; ++index) {
                        JsonElement itemJsonElement = mediaArray.get(index);
                        JsonObject mediaObject = itemJsonElement.getAsJsonObject();
                        JsonElement idElement = mediaObject.get("id");
                        // Each array element must be an object with an "id" and a "filename"; a
                        // missing member yields null here and the next call throws.
                        long remoteId = idElement.getAsLong();
                        JsonElement filenameElement = mediaObject.get("filename");
                        String filename = filenameElement.getAsString();
                        attachments.add(this.parserUtils.createMedia((MediaProvider) workOrderMediaDbHelper, remoteId, filename));
                        // The same growing list is set on every pass, so after the loop the work
                        // order holds all of the entries, for example three media for a
                        // three-element array.
                        workOrder.setMedia((List) attachments);
                    }
                    break;
                case "signature":
                    // The filename is looked up using the work order's remote id, and this happens
                    // before the bitmap is decoded.
                    String filename = workOrderDbHelper.getSignatureFilenameByRemoteId(workOrder.getRemoteId());
                    workOrder.setSignatureFilename(filename);
                    String encoded = value.getAsString();
                    Bitmap bitmap = VbusServiceManager.Companion.base64ToBitmap(encoded);
                    // This is the last case, so control simply leaves the switch without a break.
                    workOrder.setSignature(bitmap);
            }
        }

        return workOrder;
    }

    /**
     * Serializes work order custom fields.
     *
     * @param workOrder work order
     * @param customFields custom fields
     */
    protected Map<String, JsonElement> serializeCustomFields(WorkOrder workOrder, List<String> customFields) {
        // A new map per call, filled only for requested names that match a case.
        HashMap<String, JsonElement> map = new HashMap<>();

        for (String field : customFields) {
            JsonObject jsonObject;
            String signature;
            switch (field) {
                case "fields":
                    Map.Entry fieldEntry;
                    // The "fields" key is always written, as {} when the work order has no fields.
                    // Each value is added as a JSON string.
                    jsonObject = new JsonObject();
                    Iterator fieldIterator = workOrder.getFields().entrySet().iterator();

                    while (fieldIterator.hasNext()) {
                        fieldEntry = (Map.Entry) fieldIterator.next();
                        jsonObject.addProperty((String) fieldEntry.getKey(), (String) fieldEntry.getValue());
                    }

                    map.put("fields", jsonObject);
                    break;
                case "jobSiteId":
                    // Writes the remote id of the matching job site. If no job site is found, the
                    // key is omitted.
                    JobSite jobSite = (JobSite) jobSiteDbHelper.findById(workOrder.getJobSiteId());
                    if (jobSite != null) {
                        map.put("jobSiteId", new JsonPrimitive(jobSite.getRemoteId()));
                    }

                    break;
                case "media":
                    // Only media with a positive remote id end up in the array. See
                    // mediaToJsonArray.
                    map.put("media", mediaToJsonArray(workOrder.getMedia()));
                    break;
                case "signature":
                    // The signature is written only when a filename is set. In that case a missing
                    // bitmap is treated as an error and throws NullPointerException. A bitmap
                    // without a filename is not written.
                    if (workOrder.getSignatureFilename() != null) {
                        Bitmap bitmap = workOrder.getSignature();
                        if (bitmap == null) {
                            throw new NullPointerException();
                        }

                        signature = VbusServiceManager.Companion.bitmapToBase64(bitmap);
                        JsonPrimitive signatureJson = new JsonPrimitive(signature);
                        map.put("signature", signatureJson);
                    }
            }
        }

        return map;
    }

    /**
     * Builds the json array of media that already have an id.
     *
     * @param media media list
     */
    private JsonArray mediaToJsonArray(List<Media> media) {
        // For media with remote ids 7, 0 and -1, the result holds one object with id 7.
        JsonArray mediaArray = new JsonArray();
        Iterator mediaIterator = media.iterator();
        while (mediaIterator.hasNext()) {
            Media m = (Media) mediaIterator.next();
            // Media without a positive remote id are skipped. "name" and "filename" both carry the
            // file name.
            if (m.getRemoteId() > 0L) {
                JsonObject mediaJson = new JsonObject();
                // The cast to Number selects Gson's addProperty(String, Number) overload, so the
                // id is written as a JSON number.
                mediaJson.addProperty("id", (Number) m.getRemoteId());
                mediaJson.addProperty("name", m.getFileName());
                mediaJson.addProperty("filename", m.getFileName());
                mediaArray.add((JsonElement) mediaJson);
            }
        }

        return mediaArray;
    }

    // Routes the untyped base-class call to the typed overload.
    @Override
    public Object parseCustomFields(Object model, Map map) {
        return this.parseCustomFields((WorkOrder) model, map);
    }

    // Routes the untyped base-class call to the typed overload.
    @Override
    public Map serializeCustomFields(Object model, List customFields) {
        return this.serializeCustomFields((WorkOrder) model, customFields);
    }
}
