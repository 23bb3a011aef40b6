/*
 * Maps the dvirFormId property of a DvirArea to and from JSON; it is the only custom field this
 * class registers. Reading stores the JSON number directly as the area's form id. Writing looks
 * that id up in the DvirFormRepository and emits the stored form's remote id instead, or emits
 * nothing when there is no such form.
 */
package com.solnonia.vtlib.parsers;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.solnonia.vtlib.json.JsonModelAdapter;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.provider.dvirform.DvirFormRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DvirAreaSerializer extends JsonModelAdapter {

    /**
     * toJson dereferences this without a null check, so it must be non-null whenever dvirFormId is
     * written.
     */
    private final DvirFormRepository dvirFormDbHelper;


    @Override
    public Object fromJson(Object value, Map jsonMap) {
        return fromJson((DvirArea) value, jsonMap);
    }

    @Override
    public Map toJson(Object value, List customFields) {
        return toJson((DvirArea) value, customFields);
    }

    public DvirAreaSerializer(DvirFormRepository dvirFormDbHelper) {
        super(DvirArea.class);
        this.dvirFormDbHelper = dvirFormDbHelper;

        String[] fieldNames = new String[]{"dvirFormId"};
        this.addCustomFields(fieldNames);
    }

    protected DvirArea fromJson(DvirArea dvirArea, Map<String, ? extends JsonElement> map) {
        for (Map.Entry<String, ? extends JsonElement> entry : map.entrySet()) {
            String field = entry.getKey();
            JsonElement value = entry.getValue();
            // If the hash matches but equals fails, control falls into default and the entry is
            // ignored.
            switch (field.hashCode()) {
                case 1809974810:
                    if (field.equals("dvirFormId")) {
                        // getAsLong throws when the value is not a number.
                        dvirArea.setDvirFormId(value.getAsLong());
                        break;
                    }
                default:
                    break;
            }
        }

        return dvirArea;
    }

    /**
     * The key is written only when a stored form exists and has a positive remote id. Otherwise it
     * is omitted.
     */
    protected Map<String, JsonElement> toJson(DvirArea dvirArea, List<String> customFields) {
        HashMap<String, JsonElement> result = new HashMap<>();

        for (String field : customFields) {
            switch (field.hashCode()) {
                case 1809974810:
                    if (field.equals("dvirFormId")) {
                        long formId = dvirArea.getDvirFormId();

                        // For example, an area pointing at form 5, whose stored copy has remote id
                        // 120, writes dvirFormId 120.
                        DvirForm form = dvirFormDbHelper.findById(Long.valueOf(formId));
                        // A remote id of 0 or less is treated as unsaved and not written.
                        if (form != null && form.getRemoteId() > 0L) {
                            JsonPrimitive dvirFormId = new JsonPrimitive(Long.valueOf(form.getRemoteId()));
                            result.put(field, dvirFormId);
                        }
                        break;
                    }
                default:
                    break;
            }
        }

        return result;
    }
}
