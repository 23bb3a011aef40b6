/*
 * The factory hands Gson an adapter only for exactly modelClass, and that adapter works on a
 * JsonElement tree so the custom fields can be split off before the delegate maps the rest. The
 * customFields list is shared by every adapter the factory creates and is read on each call, so it
 * must be filled before the first read or write. The hooks form chains that end in defaults which
 * return the model unchanged or an empty map, so with nothing overridden the custom fields are
 * dropped both ways.
 */
package com.solnonia.vtlib.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gson adapter of one model class whose "custom" JSON fields need more than Gson's field mapping.
 * The model is read and written by Gson's own mapping without those fields; the fields present
 * (and not null) are then handed to applyFields on reading, and on writing the map that
 * extractFields returns is put in their place. Register it with
 * GsonBuilder.registerTypeAdapterFactory. Subclasses override one pair of hooks:
 * applyFields/extractFields, fromJson/toJson or parseCustomFields/serializeCustomFields.
 */
public class JsonModelAdapter implements TypeAdapterFactory {
    /**
     * create compares this by identity, so subclasses of the model and every other type fall
     * through to Gson's other factories.
     */
    private final Class<?> modelClass;
    /**
     * Adapters already created read this list live, so a later setCustomFields changes how they
     * behave; duplicate names only repeat a harmless remove.
     */
    private final List<String> customFields = new ArrayList<>();

    public JsonModelAdapter(Class<?> modelClass) {
        this.modelClass = modelClass;
    }

    public final void setCustomFields(String... names) {
        customFields.clear();
        addCustomFields(names);
    }

    public final void addCustomFields(String... names) {
        customFields.addAll(Arrays.asList(names));
    }

    /**
     * Calls go applyFields to fromJson to parseCustomFields; overriding any one link replaces
     * everything below it.
     */
    public Object applyFields(Object model, Map<String, JsonElement> fields) {
        return fromJson(model, fields);
    }

    public Object fromJson(Object model, Map<String, JsonElement> fields) {
        return parseCustomFields(model, fields);
    }

    public Object parseCustomFields(Object model, Map<String, JsonElement> fields) {
        return model;
    }

    /**
     * Calls go extractFields to toJson to serializeCustomFields, whose default empty map leaves
     * the written JSON without the custom fields.
     */
    public Map<String, JsonElement> extractFields(Object model, List<String> customFields) {
        return toJson(model, customFields);
    }

    public Map<String, JsonElement> toJson(Object model, List<String> customFields) {
        return serializeCustomFields(model, customFields);
    }

    public Map<String, JsonElement> serializeCustomFields(Object model, List<String> customFields) {
        return new HashMap<>();
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Returning null tells Gson that this factory does not handle the type.
        if (type.getRawType() != modelClass) {
            return null;
        }
        // getDelegateAdapter skips this factory, so the delegate is the adapter Gson would use
        // without it, and calling it cannot come back here.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                JsonObject json = delegate.toJsonTree(value).getAsJsonObject();
                for (String field : customFields) {
                    // Removing first means a custom field that the delegate wrote never survives
                    // unless extractFields puts it back.
                    json.remove(field);
                }
                for (Map.Entry<String, JsonElement> entry : extractFields(value, customFields).entrySet()) {
                    // JsonObject.add replaces an existing key, so an extracted entry named like an
                    // ordinary field overwrites it.
                    json.add(entry.getKey(), entry.getValue());
                }
                elements.write(out, json);
            }

            @Override
            @SuppressWarnings("unchecked")
            public T read(JsonReader in) throws IOException {
                JsonElement tree = elements.read(in);
                if (tree == null || tree.isJsonNull()) {
                    return null;
                }
                JsonObject json = tree.getAsJsonObject();
                Map<String, JsonElement> fields = new LinkedHashMap<>();
                for (String field : customFields) {
                    // remove both takes the value and hides it from the delegate; with
                    // customFields [a, b], the JSON {"a":1,"b":null,"c":2} gives the delegate
                    // {"c":2} and applyFields {a:1}.
                    JsonElement value = json.remove(field);
                    if (value != null && !value.isJsonNull()) {
                        fields.put(field, value);
                    }
                }
                // The cast is unchecked: whatever applyFields returns is handed back as T.
                return (T) applyFields(delegate.fromJsonTree(json), fields);
            }
        };
    }
}
