/*
 * Translates the non-trivial fields of a DriverDaily between JSON elements and model objects, for
 * a JsonModelAdapter base that is told through addCustomFields which field names to route here.
 * fromJson walks the incoming field map and mutates the given daily. Lists of name/id wrappers are
 * decoded with Gson, then resolved to stored assets or users through the AssetTable and
 * UserProvider, and per-call maps reuse assets and users already found. toJson goes the other way
 * for each requested field name, flattening assets and users back into name/id wrappers that
 * fromJson can resolve again. Both directions dispatch on the field name's hashCode, confirm with
 * equals, and ignore names they do not know.
 */
package com.solnonia.vtlib.parsers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.IUser;
import com.solnonia.hos.model.impl.Cycle;
import com.solnonia.hos.model.impl.HosException;
import com.solnonia.vtlib.json.JsonModelAdapter;
import com.solnonia.vtlib.model.impl.DriverDaily;
import com.solnonia.vtlib.model.impl.NameIdWrapper;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.provider.asset.AssetTable;
import com.solnonia.vtlib.provider.asset.UserProvider;
import com.solnonia.vtlib.util.DateTimeParser;
import com.solnonia.vtlib.util.EnumParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;

import org.joda.time.DateTime;

public final class DriverDailySerializer extends JsonModelAdapter {

    /**
     * May be null; resolveAssets then finds nothing, and every asset list decodes as empty.
     */
    private final AssetTable assetDbHelper;
    /**
     * May be null, in which case both co-driver lists decode as empty.
     */
    private final UserProvider userDbHelper;
    /**
     * A single Gson instance, reused to decode and encode every wrapper list and the single
     * vehicle wrapper.
     */
    private final Gson gson;

    /**
     * Untyped bridge for the base adapter; a value that is not a DriverDaily fails with
     * ClassCastException.
     */
    @Override
    public Object fromJson(Object value, Map map) {
        return fromJson((DriverDaily) value, map);
    }

    @Override
    public Map toJson(Object value, List list) {
        return toJson((DriverDaily) value, list);
    }

    public DriverDailySerializer(AssetTable assetDbHelper, UserProvider userDbHelper) {
        super(DriverDaily.class);
        this.assetDbHelper = assetDbHelper;
        this.userDbHelper = userDbHelper;

        gson = new Gson();

        // The names registered here are the ones that the typed fromJson and toJson below switch
        // on.
        String[] fieldNames = new String[]{"caOffDutyDeferral", "coDrivers", "coDriverHistory", "exceptions", "fields", "vehicleName", "vehicleHistory", "vehicle", "trailerHistory", "trailersAttached"};
        this.addCustomFields(fieldNames);
        // cycleUsa is registered by a second call, so eleven names are handled in all.
        fieldNames = new String[]{"cycleUsa"};
        this.addCustomFields(fieldNames);
    }

    /**
     * Mutates and returns the same daily. A key absent from the map leaves the matching property
     * untouched, and an unknown key falls through the switch without effect. assetMap and userMap
     * live for this call only and are shared by all asset fields and all user fields. So once a
     * wrapper has been resolved, the same wrapper in vehicleHistory and trailerHistory yields the
     * same asset object.
     */
    protected DriverDaily fromJson(DriverDaily daily, Map<String, ? extends JsonElement> map) {
        HashMap<NameIdWrapper, IAsset> assetMap = new HashMap<>();
        HashMap<NameIdWrapper, IUser> userMap = new HashMap<>();

        fieldLoop:
        for (Map.Entry<String, ? extends JsonElement> entry : map.entrySet()) {
            String field = entry.getKey();
            JsonElement value = entry.getValue();
            Cycle cycle;
            Enum parsedCycle;

            // The hash only narrows the case and equals confirms it; a key that shares a hash but
            // not the name breaks out and is ignored.
            switch (field.hashCode()) {
                case -604552515:
                    if (field.equals("cycleUsa")) {
                        // Legacy North Dakota cycle names fall back to the North Dakota cycle
                        cycle = !Intrinsics.areEqual(value.getAsString(), "NorthDakota60hr7days") && !Intrinsics.areEqual(value.getAsString(), "NorthDakota70hr8days") ? Cycle.US70hr8days : Cycle.NorthDakota70hr7days;
                        parsedCycle = EnumParser.valueOfOrDefault(Cycle.class, value.getAsString(), cycle);
                        daily.setRestartCycle((Cycle) parsedCycle);
                        continue fieldLoop;
                    }
                    break;
                case -173066271:
                    if (field.equals("trailerHistory")) {
                        // The type token makes Gson build NameIdWrapper elements rather than
                        // generic maps, which resolveAssets needs.
                        Object trailerHistory = this.gson.fromJson(value, (new TrailerHistoryTypeToken()).getType());
                        // Wrappers that match no stored asset are dropped, so the history can be
                        // shorter than the JSON array; for example, three entries, one of them
                        // with an unknown id and name, yield two assets.
                        daily.setTrailerHistory(this.resolveAssets((List) trailerHistory, assetMap));
                        continue fieldLoop;
                    }
                    break;
                case 58311624:
                    if (field.equals("vehicleHistory")) {
                        Object vehicleHistory = this.gson.fromJson(value, (new VehicleHistoryTypeToken()).getType());
                        // Resolved through the same assetMap as the trailer lists, so a repeated
                        // wrapper reuses the earlier lookup.
                        daily.setVehicleHistory(this.resolveAssets((List) vehicleHistory, assetMap));
                        continue fieldLoop;
                    }
                    break;
                case 342069036:
                    if (field.equals("vehicle")) {
                        // The single vehicle object is wrapped in a one-element list so that it
                        // goes through resolveAssets and shares its cache.
                        Object vehicle = this.gson.fromJson(value, NameIdWrapper.class);
                        // firstOrNull yields null when the vehicle cannot be resolved, and that
                        // null is what addAsset receives.
                        daily.addAsset((IAsset) CollectionsKt.firstOrNull(this.resolveAssets(CollectionsKt.listOf(new NameIdWrapper[]{(NameIdWrapper) vehicle}), assetMap)));
                        continue fieldLoop;
                    }
                    break;
                case 657085284:
                    if (field.equals("trailersAttached")) {
                        Object trailersAttached = this.gson.fromJson(value, (new TrailersAttachedTypeToken()).getType());
                        // Copied into a mutable list before it is passed to setAssets.
                        daily.setAssets(CollectionsKt.toMutableList(this.resolveAssets((List) trailersAttached, assetMap)));
                        continue fieldLoop;
                    }
                    break;
                case 919103295:
                    if (field.equals("coDrivers")) {
                        Object coDrivers = this.gson.fromJson(value, (new CoDriversTypeToken()).getType());
                        // Co-drivers resolve against userMap, which coDriverHistory also uses, so
                        // a driver listed in both is reused once found.
                        daily.setUsers(this.resolveUsers((List) coDrivers, userMap));
                        continue fieldLoop;
                    }
                    break;
                case 1930192690:
                    if (field.equals("caOffDutyDeferral")) {
                        DateTime offDutyDeferralInstant = DateTimeParser.parse(value.getAsString());
                        // Only instants later than 1000 ms after the epoch are kept; a value of 0,
                        // for example, leaves the daily's existing deferral in place.
                        if (offDutyDeferralInstant.getMillis() > 1000) {
                            daily.setOffDutyDeferral(offDutyDeferralInstant);
                            continue fieldLoop;
                        }
                        continue fieldLoop;
                    }
                    break;
                case 2119408192:
                    if (field.equals("coDriverHistory")) {
                        Object coDriverHistory = this.gson.fromJson(value, (new CoDriverHistoryTypeToken()).getType());
                        daily.setTeamUsers(this.resolveUsers((List) coDriverHistory, userMap));
                        continue fieldLoop;
                    }
                    break;
                case -1314244092:
                    if (field.equals("exceptions")) {
                        HosException.Companion companion = HosException.Companion;
                        String exceptionsValue = value.getAsString();
                        // The string read here is the form that HosException.Companion.toCsv
                        // produces in toJson, so the two have to agree.
                        daily.setExceptions(companion.parse(exceptionsValue));
                        continue fieldLoop;
                    }
                    break;
                case -1274708295:
                    if (field.equals("fields")) {
                        JsonArray jsonArrayFields = value.getAsJsonArray();
                        // An empty array leaves the existing fields as they are; only a non-empty
                        // array replaces them.
                        if (jsonArrayFields.size() > 0) {
                            jsonArrayFields = value.getAsJsonArray();
                            Map<String, String> driverFields = this.fieldsFromJson(jsonArrayFields);
                            daily.replaceFields(driverFields);
                        }
                        continue fieldLoop;
                    }
            }
        }

        return daily;
    }

    /**
     * Only names in customFields are written, and each key is stored at most once. A key is
     * omitted when its source is empty or absent: exceptions when the list is empty, vehicle when
     * there is no primary asset, caOffDutyDeferral when it is null. The list fields are always
     * written, as [] when empty.
     */
    protected Map<String, JsonElement> toJson(DriverDaily daily, List<String> customFields) {
        HashMap<String, JsonElement> result = new HashMap<>();

        fieldLoop:
        for (String field : customFields) {
            JsonElement tree;
            switch (field.hashCode()) {
                case -1314244092:
                    if (field.equals("exceptions") && daily.getExceptions().size() > 0) {
                        HosException.Companion companion = HosException.Companion;
                        String exceptionsCsv = companion.toCsv(daily.getExceptions());
                        result.put(field, new JsonPrimitive(exceptionsCsv));
                        continue fieldLoop;
                    }
                    break;
                case -1274708295:
                    if (field.equals("fields")) {
                        Map<String, String> fields = daily.getFields();
                        JsonArray jsonFields = this.fieldsToJson(fields);
                        result.put(field, jsonFields);
                        continue fieldLoop;
                    }
                    break;
                case -604552515:
                    if (field.equals("cycleUsa")) {
                        // Writes the enum constant name, which is the form fromJson passes to
                        // EnumParser when reading it back.
                        JsonPrimitive cycleUsa = new JsonPrimitive(daily.getPreviousCycle().name());
                        result.put(field, cycleUsa);
                        continue fieldLoop;
                    }
                    break;
                case -173066271:
                    if (field.equals("trailerHistory")) {
                        Iterable assets = (Iterable) daily.getTrailerHistory();
                        // Presized to the collection's size, or to 10 when the Iterable is not a
                        // Collection.
                        Collection wrappers = (Collection) (new ArrayList(CollectionsKt.collectionSizeOrDefault(assets, 10)));

                        for (Object item : assets) {
                            IAsset it = (IAsset) item;
                            // Name and remote id are the two keys that resolveAssets tries, id
                            // first, when this JSON is read back.
                            NameIdWrapper wrapper = new NameIdWrapper(it.getName(), it.getRemoteId());
                            wrappers.add(wrapper);
                        }

                        List wrapperList = (List) wrappers;
                        // Gson turns the wrapper list into a JsonArray of objects.
                        tree = this.gson.toJsonTree(wrapperList);
                        result.put(field, tree);
                        continue fieldLoop;
                    }
                    break;
                case 58311624:
                    if (field.equals("vehicleHistory")) {
                        Iterable assets = (Iterable) daily.getVehicleHistory();
                        Collection wrappers = (Collection) (new ArrayList(CollectionsKt.collectionSizeOrDefault(assets, 10)));

                        for (Object item : assets) {
                            IAsset it = (IAsset) item;
                            NameIdWrapper wrapper = new NameIdWrapper(it.getName(), it.getRemoteId());
                            wrappers.add(wrapper);
                        }

                        List wrapperList = (List) wrappers;
                        tree = this.gson.toJsonTree(wrapperList);
                        result.put(field, tree);
                        continue fieldLoop;
                    }
                    break;
                case 342069036:
                    if (field.equals("vehicle")) {
                        IAsset vehicle = daily.getPrimaryAsset();
                        // Without a primary asset no vehicle key is written at all.
                        if (vehicle != null) {
                            NameIdWrapper wrapper = new NameIdWrapper(vehicle.getName(), vehicle.getRemoteId());
                            JsonElement vehicleTree = this.gson.toJsonTree(wrapper);
                            result.put(field, vehicleTree);
                            continue fieldLoop;
                        }
                        continue fieldLoop;
                    }
                    break;
                case 657085284:
                    if (field.equals("trailersAttached")) {
                        Iterable assets = (Iterable) daily.getAssets();
                        Collection wrappers = (Collection) (new ArrayList(CollectionsKt.collectionSizeOrDefault(assets, 10)));

                        for (Object item : assets) {
                            IAsset it = (IAsset) item;
                            NameIdWrapper wrapper = new NameIdWrapper(it.getName(), it.getRemoteId());
                            wrappers.add(wrapper);
                        }

                        List wrapperList = (List) wrappers;
                        tree = this.gson.toJsonTree(wrapperList);
                        result.put(field, tree);
                        continue fieldLoop;
                    }
                    break;
                case 919103295:
                    if (field.equals("coDrivers")) {
                        Iterable users = (Iterable) daily.getUsers();
                        Collection wrappers = (Collection) (new ArrayList(CollectionsKt.collectionSizeOrDefault(users, 10)));

                        for (Object item : users) {
                            IUser it = (IUser) item;
                            // Users are written under their full name, first and last joined by
                            // one space, so "A" and "B" give "A B"; resolveUsers falls back to
                            // findByFullName with that string.
                            NameIdWrapper wrapper = new NameIdWrapper(it.getFirstName() + " " + it.getLastName(), it.getRemoteId());
                            wrappers.add(wrapper);
                        }

                        List wrapperList = (List) wrappers;
                        tree = this.gson.toJsonTree(wrapperList);
                        result.put(field, tree);
                        continue fieldLoop;
                    }
                    break;
                case 1930192690:
                    if (field.equals("caOffDutyDeferral") && daily.getOffDutyDeferral() != null) {
                        // Joda's toString gives an ISO-8601 string, which fromJson parses again
                        // through DateTimeParser.
                        String offDutyDeferral = daily.getOffDutyDeferral().toString();
                        result.put(field, new JsonPrimitive(offDutyDeferral));
                        continue fieldLoop;
                    }
                    break;
                case 2119408192:
                    if (field.equals("coDriverHistory")) {
                        // Team users are flattened exactly as coDrivers are.
                        Iterable users = (Iterable) daily.getTeamUsers();
                        Collection wrappers = (Collection) (new ArrayList(CollectionsKt.collectionSizeOrDefault(users, 10)));

                        for (Object item : users) {
                            IUser it = (IUser) item;
                            NameIdWrapper wrapper = new NameIdWrapper(it.getFirstName() + " " + it.getLastName(), it.getRemoteId());
                            wrappers.add(wrapper);
                        }

                        List wrapperList = (List) wrappers;
                        tree = this.gson.toJsonTree(wrapperList);
                        result.put(field, tree);
                        continue fieldLoop;
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * Each array element must be an object with string members name and value; a missing member
     * makes get return null, and getAsString then throws. Duplicate names keep the last value, so
     * [{name:a,value:1},{name:a,value:2}] gives {a=2}.
     */
    private Map<String, String> fieldsFromJson(JsonArray jsonArrayFields) {
        HashMap<String, String> fields = new HashMap<>();
        int len = jsonArrayFields.size();

        for (int i = 0; i < len; ++i) {
            JsonElement jsonElementField = jsonArrayFields.get(i);
            JsonObject jsonObjField = jsonElementField.getAsJsonObject();
            JsonElement nameElement = jsonObjField.get("name");
            String name = nameElement.getAsString();
            JsonElement valueElement = jsonObjField.get("value");
            String value = valueElement.getAsString();
            Map<String, String> map = fields;
            map.put(name, value);
        }

        return fields;
    }

    /**
     * Inverse of fieldsFromJson: each map entry becomes one {name, value} object, in the map's
     * iteration order, and an empty map gives [].
     */
    private JsonArray fieldsToJson(Map<String, String> fields) {
        JsonArray jsonArrayFields = new JsonArray();

        for (Map.Entry<String, String> entry : fields.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            JsonObject field = new JsonObject();
            field.addProperty("name", key);
            field.addProperty("value", value);
            jsonArrayFields.add(field);
        }

        return jsonArrayFields;
    }

    // Looks each wrapper up in the cache, then by id, then by name; unresolved ones are cached as null
    private List<IAsset> resolveAssets(List<NameIdWrapper> data, final HashMap<NameIdWrapper, IAsset> cache) {
        // mapNotNull drops wrappers that resolve to null and keeps the rest in input order; toList
        // evaluates the lazy sequence at once, so every lookup runs during this call.
        return SequencesKt.toList(SequencesKt.mapNotNull(CollectionsKt.asSequence(data), (new Function1<NameIdWrapper, IAsset>() {
            @Override
            public final IAsset invoke(NameIdWrapper idNameWrapper) {
                // A cached null reads the same as a miss, so an unresolved wrapper is queried
                // again each time it appears.
                IAsset asset = cache.get(idNameWrapper);
                if (asset == null) {
                    AssetTable assetTable = DriverDailySerializer.this.assetDbHelper;
                    // The remote id is tried before the name; a null table skips both lookups.
                    asset = assetTable != null ? (IAsset) assetTable.findByRemoteId(idNameWrapper.getId()) : null;
                }
                if (asset == null) {
                    AssetTable assetTable = DriverDailySerializer.this.assetDbHelper;
                    asset = assetTable != null ? assetTable.findByName(idNameWrapper.getName()) : null;
                }

                cache.put(idNameWrapper, asset);
                return asset;
            }
        })));
    }

    // Looks each wrapper up in the cache, then by id, then by name; unresolved ones are cached as null
    private List<IUser> resolveUsers(List<NameIdWrapper> data, final HashMap<NameIdWrapper, IUser> cache) {
        // Same flow as resolveAssets, applied to users.
        return SequencesKt.toList(SequencesKt.mapNotNull(CollectionsKt.asSequence(data), (new Function1<NameIdWrapper, IUser>() {
            @Override
            public final IUser invoke(NameIdWrapper idNameWrapper) {
                IUser user = cache.get(idNameWrapper);
                if (user == null) {
                    UserProvider userProvider = DriverDailySerializer.this.userDbHelper;
                    user = (IUser) (userProvider != null ? (User) userProvider.findByRemoteId(idNameWrapper.getId()) : null);
                }
                if (user == null) {
                    UserProvider userProvider = DriverDailySerializer.this.userDbHelper;
                    // The name fallback matches the full name, which toJson writes as first and
                    // last name joined by a space.
                    user = (IUser) (userProvider != null ? userProvider.findByFullName(idNameWrapper.getName()) : null);
                }
                cache.put(idNameWrapper, user);
                return user;
            }
        })));
    }
}
