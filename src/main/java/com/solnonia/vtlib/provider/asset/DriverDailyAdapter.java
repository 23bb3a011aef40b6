/*
 * Reads a driver daily row from a Cursor into a new DriverDaily and writes an IDriverDaily back
 * out as ContentValues. The user and asset lists are stored as comma-joined local ids; on read,
 * each id is resolved through the user and asset providers, and ids that match nothing are
 * dropped. After the main columns, the daily's field rows are loaded by its local id, and the
 * older name-based columns fill any lists that are still empty. Queued inserts and updates also
 * queue the field row operations. A direct insert that hits a constraint conflict updates the
 * existing row for the same user and date instead.
 */
package com.solnonia.vtlib.provider.asset;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IFields;
import com.solnonia.hos.model.IModel;
import com.solnonia.hos.model.impl.Cargo;
import com.solnonia.hos.model.impl.Cycle;
import com.solnonia.hos.model.impl.HosException;
import com.solnonia.vtlib.exceptions.VtSqlException;
import com.solnonia.vtlib.model.impl.DriverDaily;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.provider.VtProviderContract;
import com.solnonia.vtlib.util.EnumParser;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Maps driver daily rows to and from IDriverDaily, including its field rows and the lists of users
 * and assets that are stored as comma-separated local ids.
 */
public final class DriverDailyAdapter extends ModelProvider<IDriverDaily> {
    private final Context context;
    /**
     * Log tag set to the simple class name and shared by every Log.e call in this class.
     */
    private final String tag;
    /**
     * Resolves asset local ids through findById and legacy asset names through findByName while a
     * row is read.
     */
    private final AssetTable assetCache;
    /**
     * Resolves co-driver local ids through findById; queryAll supplies every user for the legacy
     * last-name match.
     */
    private final UserProvider userCache;

    public DriverDailyAdapter(Context context) {
        // The table's content URI and column list go to ModelProvider, which uses them for the
        // common queries and inserts this class builds on.
        super(context, VtProviderContract.DriverDailyTable.HELPER.getContentUri(), VtProviderContract.DriverDailyTable.HELPER.getColumns());
        this.context = context;
        this.tag = DriverDailyAdapter.class.getSimpleName();
        this.assetCache = new AssetTable(context);
        this.userCache = new UserProvider(context);
    }

    @Override
    public void addInsert(List list, IDriverDaily model) {
        // Routes the generic insert through addDailyOperations so the daily's field rows are
        // queued in the same batch as its insert.
        addDailyOperations(list, (IDriverDaily) model);
    }

    @Override
    public void addUpdateWithOptions(List list, IDriverDaily value, boolean setSyncAttrs, boolean checkLastUpdated) {
        // Routes the generic update through addDailyOperationsFull so the field rows are replaced
        // along with the daily row.
        addDailyOperationsFull(list, (IDriverDaily) value, setSyncAttrs, checkLastUpdated);
    }

    @Override
    public Uri insert2(IDriverDaily value) {
        // Routes the single insert through insertDriverDaily, so a constraint conflict becomes an
        // update rather than an error.
        return insertDriverDaily((IDriverDaily) value);
    }

    @Override
    public IDriverDaily fromCursor(Cursor cursor) {
        return this.readDriverDaily(cursor);
    }

    public IDriverDaily readDriverDaily(Cursor cursor) {
        // readInto must run first: it fills the common columns, including the local id that the
        // field query below depends on.
        DriverDaily daily = new DriverDaily();
        this.readInto(cursor, daily);
        // This column may be NULL; it is only copied when present, so the model otherwise keeps
        // its default.
        if (!cursor.isNull(cursor.getColumnIndex("android_os_version"))) {
            daily.setDriverId(cursor.getString(cursor.getColumnIndex("android_os_version")));
        }

        if (!cursor.isNull(cursor.getColumnIndex("android_software_version"))) {
            daily.setVehicleId(cursor.getString(cursor.getColumnIndex("android_software_version")));
        }

        if (!cursor.isNull(cursor.getColumnIndex("can_off_duty_deferral"))) {
            daily.setOffDutyDeferral(new DateTime(cursor.getLong(cursor.getColumnIndex("can_off_duty_deferral"))));
        }

        // Cargo is an enum, and valueOf throws when the stored text is not one of its constant
        // names.
        daily.setCargo(Cargo.valueOf(cursor.getString(cursor.getColumnIndex("cargo"))));
        daily.setTrailerId(cursor.getString(cursor.getColumnIndex("carrier")));
        daily.setTimeZoneId(cursor.getString(cursor.getColumnIndex("carrier_us_dot_num")));
        // The flag is stored as an integer; any nonzero value reads as true, and toContentValues
        // writes 1 or 0.
        daily.setCertified(cursor.getInt(cursor.getColumnIndex("certified")) != 0);
        if (!cursor.isNull(cursor.getColumnIndex("certify_timestamp"))) {
            daily.setEndTime(new DateTime(cursor.getLong(cursor.getColumnIndex("certify_timestamp"))));
        }

        if (!cursor.isNull(cursor.getColumnIndex("co_drivers"))) {
            // Stored as local ids joined by commas, for example "12,34". Pieces that are not
            // numbers are dropped, so an empty string gives an empty list rather than null.
            String coDriverIds = cursor.getString(cursor.getColumnIndex("co_drivers"));
            List<Long> userIds = new ArrayList<>();
            for (String idText : StringsKt.split(coDriverIds, new String[]{","}, false, 0)) {
                Long userId = StringsKt.toLongOrNull(idText);
                if (userId != null) {
                    userIds.add(userId);
                }
            }

            List<User> coDrivers = new ArrayList<>();
            for (Long userId : userIds) {
                // Order follows the stored ids. A user that findById cannot find is skipped, so
                // "12,34" with only user 12 known gives a one-element list.
                User user = (User) this.userCache.findById(Long.valueOf(userId.longValue()));
                if (user != null) {
                    coDrivers.add(user);
                }
            }

            daily.setUsers((List) coDrivers);
        }

        if (!cursor.isNull(cursor.getColumnIndex("co_driver_history"))) {
            String coDriverHistoryIds = cursor.getString(cursor.getColumnIndex("co_driver_history"));
            List<Long> userIds = new ArrayList<>();
            // Split with limit 0 keeps every piece, so "5,,7," gives "5", "", "7", ""; the empty
            // pieces fail toLongOrNull, leaving ids 5 and 7.
            for (String idText : StringsKt.split(coDriverHistoryIds, new String[]{","}, false, 0)) {
                Long userId = StringsKt.toLongOrNull(idText);
                if (userId != null) {
                    userIds.add(userId);
                }
            }

            List<User> coDriverHistory = new ArrayList<>();
            for (Long userId : userIds) {
                User user = (User) this.userCache.findById(Long.valueOf(userId.longValue()));
                if (user != null) {
                    coDriverHistory.add(user);
                }
            }

            daily.setTeamUsers((List) coDriverHistory);
        }

        if (!cursor.isNull(cursor.getColumnIndex("cycle_ca"))) {
            // Can70hr7daysSouth is passed as the default for the Canadian cycle column.
            Cycle cycleCa = EnumParser.valueOfOrDefault(Cycle.class, cursor.getString(cursor.getColumnIndex("cycle_ca")), Cycle.Can70hr7daysSouth);
            daily.setCycle((Cycle) cycleCa);
        }

        if (!cursor.isNull(cursor.getColumnIndex("cycle_usa"))) {
            String cycleUsaStr = cursor.getString(cursor.getColumnIndex("cycle_usa"));
            // The default depends on the stored text itself: "NorthDakota70hr8days" gets
            // NorthDakota70hr7days as its default, while any other text gets US70hr8days.
            Cycle cycleUsa = EnumParser.valueOfOrDefault(Cycle.class, cycleUsaStr, this.defaultCycleUsa(cycleUsaStr));
            daily.setRestartCycle((Cycle) cycleUsa);
        }

        daily.setDriverName(cursor.getString(cursor.getColumnIndex("driver_name")));
        if (!cursor.isNull(cursor.getColumnIndex("exceptions"))) {
            // Exceptions are stored as CSV text; toContentValues writes NULL for an empty list, so
            // a NULL here leaves the model's default.
            HosException.Companion companion = HosException.Companion;
            daily.setExceptions(companion.parse(cursor.getString(cursor.getColumnIndex("exceptions"))));
        }

        if (!cursor.isNull(cursor.getColumnIndex("exception_remarks"))) {
            daily.setCompanyName(cursor.getString(cursor.getColumnIndex("exception_remarks")));
        }

        // The column holds a zone id written from DateTimeZone.toString; forID throws
        // IllegalArgumentException for an id Joda-Time does not know.
        DateTimeZone timeZone = DateTimeZone.forID(cursor.getString(cursor.getColumnIndex("time_zone")));
        daily.setTimeZone(timeZone);
        daily.setExemptReason(cursor.getString(cursor.getColumnIndex("home_terminal_address")));
        if (!cursor.isNull(cursor.getColumnIndex("ios_os_version"))) {
            daily.setIosOsVersion(cursor.getString(cursor.getColumnIndex("ios_os_version")));
        }

        if (!cursor.isNull(cursor.getColumnIndex("ios_software_version"))) {
            daily.setIosSoftwareVersion(cursor.getString(cursor.getColumnIndex("ios_software_version")));
        }

        // Expects the ISO text that LocalDate.toString writes, such as "YYYY-MM-DD"; malformed
        // text throws.
        LocalDate logDate = LocalDate.parse(cursor.getString(cursor.getColumnIndex("log_date")));
        daily.setLogDate(logDate);
        daily.setManualLog(cursor.getInt(cursor.getColumnIndex("manual_log")) != 0);
        daily.setLicenseNumber(cursor.getString(cursor.getColumnIndex("main_office_address")));
        daily.setLicenseState(cursor.getString(cursor.getColumnIndex("pdf_token")));
        daily.setMotorCarrierId(cursor.getString(cursor.getColumnIndex("shipping_docs_manifest_no")));
        daily.setRuleset(cursor.getString(cursor.getColumnIndex("shipping_docs_shipper_commodity")));
        // Stored as milliseconds since midnight; for example, 23,400,000 ms is 6:30.
        LocalTime startTimeOfDay = LocalTime.fromMillisOfDay(cursor.getLong(cursor.getColumnIndex("start_time_of_day")));
        daily.setStartClock(startTimeOfDay);
        if (!cursor.isNull(cursor.getColumnIndex("trailers_attached"))) {
            String trailerIds = cursor.getString(cursor.getColumnIndex("trailers_attached"));
            List<Long> assetIds = new ArrayList<>();
            // Same comma-split rule as co_drivers, but the ids are looked up as assets.
            for (String idText : StringsKt.split(trailerIds, new String[]{","}, false, 0)) {
                Long assetId = StringsKt.toLongOrNull(idText);
                if (assetId != null) {
                    assetIds.add(assetId);
                }
            }

            List<IAsset> trailersAttached = new ArrayList<>();
            for (Long assetId : assetIds) {
                IAsset asset = (IAsset) this.assetCache.findById(Long.valueOf(assetId.longValue()));
                if (asset != null) {
                    trailersAttached.add(asset);
                }
            }

            // toMutableList hands the model a new mutable list holding the resolved trailers, set
            // before the selected vehicle below is passed to addAsset.
            daily.setAssets(CollectionsKt.toMutableList(trailersAttached));
        }

        if (!cursor.isNull(cursor.getColumnIndex("trailer_history"))) {
            String trailerHistoryIds = cursor.getString(cursor.getColumnIndex("trailer_history"));
            List<Long> assetIds = new ArrayList<>();
            for (String idText : StringsKt.split(trailerHistoryIds, new String[]{","}, false, 0)) {
                Long assetId = StringsKt.toLongOrNull(idText);
                if (assetId != null) {
                    assetIds.add(assetId);
                }
            }

            List<IAsset> trailerHistory = new ArrayList<>();
            for (Long assetId : assetIds) {
                IAsset asset = (IAsset) this.assetCache.findById(Long.valueOf(assetId.longValue()));
                if (asset != null) {
                    trailerHistory.add(asset);
                }
            }

            daily.setTrailerHistory((List) trailerHistory);
        }

        if (!cursor.isNull(cursor.getColumnIndex("vehicle_selected"))) {
            // Unlike the history columns, the selected vehicle is a single local id rather than a
            // comma-joined list.
            long vehicleId = cursor.getLong(cursor.getColumnIndex("vehicle_selected"));
            // This runs after setAssets, so the vehicle is handed to addAsset once the trailer
            // list is already in place.
            daily.addAsset((IAsset) this.assetCache.findById(Long.valueOf(vehicleId)));
        }

        if (!cursor.isNull(cursor.getColumnIndex("vehicle_history"))) {
            String vehicleHistoryIds = cursor.getString(cursor.getColumnIndex("vehicle_history"));
            List<Long> assetIds = new ArrayList<>();
            for (String idText : StringsKt.split(vehicleHistoryIds, new String[]{","}, false, 0)) {
                Long assetId = StringsKt.toLongOrNull(idText);
                if (assetId != null) {
                    assetIds.add(assetId);
                }
            }

            List<IAsset> vehicleHistory = new ArrayList<>();
            for (Long assetId : assetIds) {
                IAsset asset = (IAsset) this.assetCache.findById(Long.valueOf(assetId.longValue()));
                if (asset != null) {
                    vehicleHistory.add(asset);
                }
            }

            daily.setVehicleHistory((List) vehicleHistory);
        }

        if (!cursor.isNull(cursor.getColumnIndex("use_gps_odometer"))) {
            daily.setUseGpsOdometer(cursor.getInt(cursor.getColumnIndex("use_gps_odometer")) != 0);
        }

        daily.setDepotId(cursor.getString(cursor.getColumnIndex("username")));
        daily.setUserServerId(cursor.getLong(cursor.getColumnIndex(VtProviderContract.CommonColumns.NAMES.getUserId())));
        if (!cursor.isNull(cursor.getColumnIndex("total_driving_hours"))) {
            // Each duration column holds milliseconds; for example, 3,600,000 becomes a one-hour
            // Duration.
            daily.setDrivingTime(new Duration(cursor.getLong(cursor.getColumnIndex("total_driving_hours"))));
        }

        if (!cursor.isNull(cursor.getColumnIndex("total_on_duty_nd_hours"))) {
            daily.setOnDutyTime(new Duration(cursor.getLong(cursor.getColumnIndex("total_on_duty_nd_hours"))));
        }

        if (!cursor.isNull(cursor.getColumnIndex("total_off_duty_hours"))) {
            daily.setOffDutyTime(new Duration(cursor.getLong(cursor.getColumnIndex("total_off_duty_hours"))));
        }

        if (!cursor.isNull(cursor.getColumnIndex("total_sleeper_hours"))) {
            daily.setSleeperTime(new Duration(cursor.getLong(cursor.getColumnIndex("total_sleeper_hours"))));
        }

        if (!cursor.isNull(cursor.getColumnIndex("total_waiting_well_site"))) {
            daily.setRemainingTime(new Duration(cursor.getLong(cursor.getColumnIndex("total_waiting_well_site"))));
        }

        FieldRowMapper fieldMapper = FieldRowMapper.INSTANCE;
        ContentResolver resolver = this.resolveAuthority();
        Uri fieldUri = VtProviderContract.DriverDailyTable.HELPER.getDailyFieldUri();
        // Field rows are keyed by daily_id equal to the daily's local id, so they are only found
        // once readInto has set that id.
        daily.replaceFields(fieldMapper.queryFieldMap(resolver, fieldUri, "daily_id", daily.getLocalId()));
        IDriverDaily result = (IDriverDaily) daily;
        // This runs after every id-based column has been read, so each legacy check sees the lists
        // those columns produced.
        this.applyLegacyFields(cursor, result);
        return result;
    }

    @Override
    public ContentValues toContentValues(IDriverDaily daily) {
        // toValues fills the common columns first; the daily-specific columns are added on top of
        // the same ContentValues.
        ContentValues values = toValues((IModel) daily);
        putValue(values, "android_os_version", daily.getDriverId());
        putValue(values, "android_software_version", daily.getVehicleId());
        putValue(values, "can_off_duty_deferral", daily.getOffDutyDeferral());
        values.put("cargo", daily.getCargo().name());
        values.put("carrier", daily.getTimeZoneId());
        values.put("carrier_us_dot_num", daily.getDriverName());
        values.put("certified", Integer.valueOf(daily.isCertified() ? 1 : 0));
        putValue(values, "certify_timestamp", daily.getCreatedAt());
        // A limit of -1 means no truncation, so "..." never appears; users with local ids 12 and
        // 34 give "12,34", and an empty list gives "" rather than NULL.
        values.put("co_driver_history", CollectionsKt.joinToString((Iterable) daily.getTeamUsers(), ",", "", "", -1, "...", CoDriverHistoryIdMapper.INSTANCE));
        values.put("co_drivers", CollectionsKt.joinToString((Iterable) daily.getUsers(), ",", "", "", -1, "...", CoDriverIdMapper.INSTANCE));
        values.put("cycle_ca", daily.getCycle().name());
        values.put("cycle_usa", daily.getPreviousCycle().name());
        values.put("driver_name", daily.getHomeTerminal());
        // An empty exception list is stored as NULL instead of an empty CSV, so reading skips
        // HosException parsing.
        if (daily.getExceptions().isEmpty()) {
            values.putNull("exceptions");
        } else {
            values.put("exceptions", HosException.Companion.toCsv(daily.getExceptions()));
        }

        // TextUtils.isEmpty is true for both null and "", so either one is stored as NULL.
        if (TextUtils.isEmpty((CharSequence) daily.getCarrierName())) {
            values.putNull("exception_remarks");
        } else {
            values.put("exception_remarks", daily.getCarrierName());
        }

        // DateTimeZone.toString yields the zone id, which DateTimeZone.forID parses back in
        // readDriverDaily.
        values.put("time_zone", daily.getTimeZone().toString());
        values.put("home_terminal_address", daily.getCarrierId());
        putValue(values, "ios_os_version", daily.getLicenseNumber());
        putValue(values, "ios_software_version", daily.getShippingId());
        // LocalDate.toString gives ISO text, the same form findByUserAndDate uses in its selection
        // arguments.
        values.put("log_date", daily.getDate().toString());
        values.put("main_office_address", daily.getDepotId());
        values.put("manual_log", Integer.valueOf(daily.isPersonalUse() ? 1 : 0));
        values.put("pdf_token", daily.getRemark());
        values.put("shipping_docs_manifest_no", daily.getManifestNumber());
        values.put("shipping_docs_shipper_commodity", daily.getShipperCommodity());
        // getMillisOfDay is below 86,400,000, so the value fits an Integer; readDriverDaily reads
        // it back with getLong.
        values.put("start_time_of_day", Integer.valueOf(daily.getStartClock().getMillisOfDay()));
        values.put("trailers_attached", CollectionsKt.joinToString((Iterable) daily.getAssets(), ",", "", "", -1, "...", AttachedTrailerIdMapper.INSTANCE));
        values.put("trailer_history", CollectionsKt.joinToString((Iterable) daily.getTrailerHistory(), ",", "", "", -1, "...", TrailerHistoryIdMapper.INSTANCE));
        values.put("vehicle_history", CollectionsKt.joinToString((Iterable) daily.getVehicleHistory(), ",", "", "", -1, "...", VehicleHistoryIdMapper.INSTANCE));
        IAsset primaryAsset = daily.getPrimaryAsset();
        // With no primary asset, the value passed is null; otherwise it is that asset's local id.
        putValue(values, "vehicle_selected", primaryAsset != null ? Long.valueOf(primaryAsset.getLocalId()) : null);
        values.put("use_gps_odometer", Integer.valueOf(daily.isUseGpsOdometer() ? 1 : 0));
        values.put("username", daily.getNotes());
        values.put(VtProviderContract.CommonColumns.NAMES.getUserId(), Long.valueOf(daily.getCalendarId()));
        putValue(values, "total_driving_hours", daily.getDrivingTime());
        putValue(values, "total_on_duty_nd_hours", daily.getOnDutyTime());
        putValue(values, "total_off_duty_hours", daily.getOffDutyTime());
        putValue(values, "total_sleeper_hours", daily.getSleeperTime());
        putValue(values, "total_waiting_well_site", daily.getRemainingTime());
        return values;
    }

    public Uri insertDriverDaily(IDriverDaily driverDaily) {
        try {
            return super.insert2(driverDaily);
        } catch (VtSqlException e) {
            // Only a constraint failure wrapped in VtSqlException is handled here; any other cause
            // is rethrown unchanged.
            if (!(e.getCause() instanceof SQLiteConstraintException)) {
                throw e;
            }
            // The daily was already inserted by another writer; update that row instead.
            Log.e(tag, "Race condition reached between sync adapter and daily cache.", (Throwable) e);
            // The conflicting row is looked up by the same calendar id and date that
            // toContentValues writes to the user id and log_date columns.
            IDriverDaily existing = this.findByUserAndDate(driverDaily.getCalendarId(), driverDaily.getDate());
            // Adopting the existing local id makes the update target the row that won the race.
            driverDaily.setLocalId(existing.getLocalId());
            this.update2(driverDaily);
            // A null Uri tells the caller that no new row was created and that the existing row
            // was updated instead.
            return null;
        }
    }

    public final IDriverDaily findByUserAndDate(long calendarId, LocalDate date) {
        ContentResolver resolver = this.resolveAuthority();
        Uri uri = VtProviderContract.DriverDailyTable.HELPER.getContentUri();
        // Both values are bound as arguments rather than concatenated into the SQL; the first is
        // the user id as decimal text.
        String selection = VtProviderContract.CommonColumns.NAMES.getUserId() + "=? and log_date=?";
        String[] args = new String[]{String.valueOf(calendarId), null};
        // The date must be in the same ISO form toContentValues stores, or the text comparison on
        // log_date finds nothing.
        args[1] = date.toString();
        // "limit 1" is appended to the sort order so the query returns at most one row;
        // readFirstAndClose turns the first row, if any, into a model.
        return (IDriverDaily) this.readFirstAndClose(resolver.query(uri, (String[]) null, selection, args, "log_date ASC limit 1"));
    }

    public void addDailyOperationsFull(List<ContentProviderOperation> operations, IDriverDaily daily, boolean setSyncAttrs, boolean checkLastUpdated) {
        // The update of the daily row is queued first, and the field row operations are appended
        // after it in the same list.
        super.addUpdateWithOptions(operations, daily, setSyncAttrs, checkLastUpdated);
        FieldRowMapper fieldMapper = FieldRowMapper.INSTANCE;
        ContentResolver resolver = this.resolveAuthority();
        Uri fieldUri = VtProviderContract.DriverDailyTable.HELPER.getDailyFieldUri();
        // The daily is updated by its local id, so the field rows can be keyed by daily_id
        // directly rather than through a back reference.
        fieldMapper.replaceFieldInserts(operations, resolver, fieldUri, "daily_id", (IFields) daily);
    }

    public void addDailyOperations(List<ContentProviderOperation> operations, IDriverDaily daily) {
        // The parent insert must be the last operation in the list when the index below is taken,
        // or the field rows would point at the wrong result.
        super.addInsert(operations, daily);
        // Index of the daily's own insert, used as back reference for its field rows.
        int dailyOperationIndex = operations.size() - 1;
        FieldRowMapper fieldMapper = FieldRowMapper.INSTANCE;
        ContentResolver resolver = this.resolveAuthority();
        Uri fieldUri = VtProviderContract.DriverDailyTable.HELPER.getDailyFieldUri();
        // The field inserts are appended after the daily insert and take their daily_id from that
        // operation's result through the index.
        fieldMapper.addFieldInserts(operations, resolver, fieldUri, "daily_id", (IFields) daily, dailyOperationIndex);
    }

    // Fills co-drivers, trailers and trucks from the older name-based columns when the id-based ones are empty.
    private final void applyLegacyFields(Cursor cursor, IDriverDaily daily) {
        // getColumnIndex returns -1 when a column is not in the cursor, which is why every legacy
        // branch checks the index is at least 0.
        int attachedTrailersIndex = cursor.getColumnIndex("attached_trailers");
        int coDriverNameIndex = cursor.getColumnIndex("co_driver_name");
        int setTrailerIndex = cursor.getColumnIndex("trailer");
        int vehicleIndex = cursor.getColumnIndex("truck");
        // This only runs when both the co-driver and co-driver history lists are empty, so the
        // id-based columns take priority.
        if (daily.getUsers().isEmpty() && daily.getTeamUsers().isEmpty() && coDriverNameIndex >= 0 && !cursor.isNull(coDriverNameIndex)) {
            String coDriverNames = cursor.getString(coDriverNameIndex);
            // Legacy names are separated by "; ", so the text "A; B" yields "A" and "B", which are
            // then compared to each user's last name.
            List<String> coDriverNamesList = StringsKt.split(coDriverNames, new String[]{"; "}, false, 0);
            Iterable<User> users = (Iterable) this.userCache.queryAll();
            List<User> coDrivers = new ArrayList<>();
            // Every user whose last name exactly matches one of the pieces is kept, so two users
            // sharing a last name are both added.
            for (User usr : users) {
                if (coDriverNamesList.contains(usr.getLastName())) {
                    coDrivers.add(usr);
                }
            }

            daily.setUsers((List) coDrivers);
            // The legacy column has a single list, so the same matched users fill both the current
            // and the history lists.
            daily.setTeamUsers((List) coDrivers);
        }

        if (daily.getAssets().isEmpty() && attachedTrailersIndex >= 0 && !cursor.isNull(attachedTrailersIndex)) {
            String attachedTrailersJson = cursor.getString(attachedTrailersIndex);
            // Blank text is skipped before parsing, so an empty column neither throws nor gets
            // logged.
            if (!StringsKt.isBlank(attachedTrailersJson)) {
                try {
                    JSONArray attachedTrailersArray = new JSONArray(cursor.getString(attachedTrailersIndex));
                    List<IAsset> attachedTrailers = new ArrayList<>();
                    int length = attachedTrailersArray.length();
                    for (int i = 0; i < length; i++) {
                        // Each array entry is treated as an asset name; names that findByName does
                        // not resolve are left out.
                        String trailerName = attachedTrailersArray.optString(i);
                        IAsset trailer = this.assetCache.findByName(trailerName);
                        if (trailer != null) {
                            attachedTrailers.add(trailer);
                        }
                    }

                    daily.setAssets(attachedTrailers);
                } catch (JSONException e) {
                    Log.e(tag, "Error parsing attached trailers json", (Throwable) e);
                }
            }
        }

        // Uses the same name-based JSON array format as attached_trailers, but only when the
        // trailer history list is still empty.
        if (daily.getTrailerHistory().isEmpty() && setTrailerIndex >= 0 && !cursor.isNull(setTrailerIndex)) {
            String setTrailersJson = cursor.getString(setTrailerIndex);
            if (!StringsKt.isBlank(setTrailersJson)) {
                try {
                    JSONArray setTrailersArray = new JSONArray(cursor.getString(setTrailerIndex));
                    List<IAsset> setTrailers = new ArrayList<>();
                    int length = setTrailersArray.length();
                    for (int i = 0; i < length; i++) {
                        String trailerName = setTrailersArray.optString(i);
                        IAsset trailer = this.assetCache.findByName(trailerName);
                        if (trailer != null) {
                            setTrailers.add(trailer);
                        }
                    }

                    daily.setTrailerHistory((List) setTrailers);
                } catch (JSONException e) {
                    Log.e(tag, "Error parsing trailer json", (Throwable) e);
                }
            }
        }

        // Truck names are resolved like trailer names, and they fill the vehicle history only when
        // it is still empty.
        if (daily.getVehicleHistory().isEmpty() && vehicleIndex >= 0 && !cursor.isNull(vehicleIndex)) {
            String usedTrucksJson = cursor.getString(vehicleIndex);
            if (!StringsKt.isBlank(usedTrucksJson)) {
                try {
                    JSONArray usedTrucksArray = new JSONArray(cursor.getString(vehicleIndex));
                    List<IAsset> usedTrucks = new ArrayList<>();
                    int length = usedTrucksArray.length();
                    for (int i = 0; i < length; i++) {
                        String vehicleName = usedTrucksArray.optString(i);
                        IAsset vehicle = this.assetCache.findByName(vehicleName);
                        if (vehicle != null) {
                            usedTrucks.add(vehicle);
                        }
                    }

                    daily.setVehicleHistory((List) usedTrucks);
                    // The first resolved truck is also passed to addAsset, as a selected vehicle
                    // read from vehicle_selected would be.
                    if (!usedTrucks.isEmpty()) {
                        daily.addAsset((IAsset) usedTrucks.get(0));
                    }
                } catch (JSONException e) {
                    Log.e(tag, "Error parsing truck json", (Throwable) e);
                }
            }
        }
    }

    // Fallback for unknown US cycle names; the former North Dakota names map to NorthDakota70hr7days.
    private final Cycle defaultCycleUsa(String cycleUsa) {
        // For example, "NorthDakota60hr7days" gives NorthDakota70hr7days, while "Foo" or null
        // gives US70hr8days.
        return !"NorthDakota60hr7days".equals(cycleUsa) && !"NorthDakota70hr8days".equals(cycleUsa) ? Cycle.US70hr8days : Cycle.NorthDakota70hr7days;
    }
}
