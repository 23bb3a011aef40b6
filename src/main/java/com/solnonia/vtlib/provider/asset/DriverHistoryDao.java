/*
 * Maps driver history rows of a content-provider table to and from IDriverHistory objects, and
 * runs the filtered queries the rest of the app needs on that table. parseCursor builds a fresh
 * DriverHistory, lets readInto fill the shared model fields, then reads each history column, and
 * toValues does the reverse on top of the base model values; the ModelProvider hooks fromCursor
 * and toContentValues route to these two. Every query builds its WHERE clause as an array of
 * conditions joined with " and ", binds positional arguments in the same order as the ? marks, and
 * passes the cursor to readListAndClose or readFirstAndClose. Every query skips rows whose rest
 * state is DELETING and rows with a deleted_at value. List-valued fields are stored as
 * comma-joined text.
 */
package com.solnonia.vtlib.provider.asset;

import com.solnonia.vtlib.provider.VtProviderContract;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.IModel;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.impl.GpsSource;
import com.solnonia.hos.model.impl.OdometerSource;
import com.solnonia.hos.model.impl.RecordOrigin;
import com.solnonia.hos.model.impl.RecordStatus;
import com.solnonia.hos.model.impl.RegulationMode;
import com.solnonia.hos.model.impl.RestState;
import com.solnonia.hos.model.impl.State;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.util.EnumParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kotlin.text.StringsKt;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

public final class DriverHistoryDao extends ModelProvider<IDriverHistory> {
   public DriverHistoryDao(Context context) {
      // The content URI and column list come from the contract's DriverHistoryTable helper, and
      // several queries below pass that same helper URI to the resolver.
      super(context, VtProviderContract.DriverHistoryTable.HELPER.getContentUri(), VtProviderContract.DriverHistoryTable.HELPER.getColumns());
   }

   @Override
   public ContentValues toContentValues(IDriverHistory model) {
      // Routes the ModelProvider hook to toValues(IDriverHistory), which in turn starts from the
      // IModel overload for the shared columns.
      return this.toValues((IDriverHistory) model);
   }

   @Override
   public IDriverHistory fromCursor(Cursor cursor) {
      return this.parseCursor(cursor);
   }

   /**
    * The cursor must already sit on a row and contain every column named here, since
    * getColumnIndex gives -1 for a missing column; the queries below all pass a null projection,
    * which returns every column.
    */
   public IDriverHistory parseCursor(Cursor cursor) {
      IDriverHistory history = new DriverHistory();
      this.readInto(cursor, history);
      // Nullable columns are checked with isNull first because a NULL read through getLong comes
      // back as 0 on SQLite cursors, which would become the epoch instant instead of leaving the
      // field unset.
      if (!cursor.isNull(cursor.getColumnIndex("auto_event_end_timestamp"))) {
         history.setAutoEventEndTimestamp(new DateTime(cursor.getLong(cursor.getColumnIndex("auto_event_end_timestamp"))));
      }

      if (!cursor.isNull(cursor.getColumnIndex("asset_id"))) {
         history.setVehicleAssetId(cursor.getLong(cursor.getColumnIndex("asset_id")));
      }

      // Read without a null check, so a NULL count arrives as 0.
      history.setCertificationCount(cursor.getInt(cursor.getColumnIndex("certification_count")));
      if (!cursor.isNull(cursor.getColumnIndex("certification_date"))) {
         // The stored text must be an ISO local date that LocalDate.parse accepts, or parsing
         // throws.
         history.setCertificationDate(LocalDate.parse(cursor.getString(cursor.getColumnIndex("certification_date"))));
      }

      if (!cursor.isNull(cursor.getColumnIndex("co_driver_user_ids"))) {
         String s = cursor.getString(cursor.getColumnIndex("co_driver_user_ids"));
         // A split limit of -1 keeps trailing empty strings, which the loop below then trims off:
         // "12,34," gives ["12","34",""], count drops to 2, and the result is [12, 34]; "" gives
         // [""] and an empty list.
         List<String> parts = Arrays.asList(s.split(",", -1));
         // Trailing empty entries are dropped, so an empty string gives no ids
         int count = parts.size();
         while (count > 0 && parts.get(count - 1).isEmpty()) {
            count--;
         }

         List<Long> ids = new ArrayList<>(count);
         for (String part : parts.subList(0, count)) {
            // An empty entry in the middle, as in "12,,34", is not trimmed and makes parseLong
            // throw NumberFormatException.
            ids.add(Long.parseLong(part));
         }

         history.setCoDriverUserIds(ids);
      }

      if (!cursor.isNull(cursor.getColumnIndex("co_driver_usernames"))) {
         String s = cursor.getString(cursor.getColumnIndex("co_driver_usernames"));
         List<String> parts = Arrays.asList(s.split(",", -1));
         // Trailing empty entries are dropped, so an empty string gives no names
         int count = parts.size();
         while (count > 0 && parts.get(count - 1).isEmpty()) {
            count--;
         }

         // The sublist is copied into a new ArrayList because Arrays.asList returns a fixed-size
         // view. The names are split on commas, so a username containing a comma comes back as two
         // names.
         history.setCoDriverUsernames(new ArrayList<>(parts.subList(0, count)));
      }

      history.setDataCheck(cursor.getInt(cursor.getColumnIndex("data_check")));
      // Booleans are stored as integers; any non-zero value reads as true.
      history.setDiagnosticIndicator(cursor.getInt(cursor.getColumnIndex("diagnostic_indicator")) != 0);
      history.setDistanceLastGpsKm(cursor.getDouble(cursor.getColumnIndex("distance_last_gps_km")));
      if (!cursor.isNull(cursor.getColumnIndex("edit_reason_code"))) {
         String editReason = cursor.getString(cursor.getColumnIndex("edit_reason_code"));
         history.setEditReason(editReason);
      }

      if (!cursor.isNull(cursor.getColumnIndex("engine_hours"))) {
         // The column holds the duration in milliseconds.
         history.setEngineHours(new Duration(cursor.getLong(cursor.getColumnIndex("engine_hours"))));
      }

      if (!cursor.isNull(cursor.getColumnIndex("event_sequence_identifier"))) {
         history.setEventSequenceIdentifier(Long.valueOf(cursor.getLong(cursor.getColumnIndex("event_sequence_identifier"))));
      }

      // Read without a null check; toValues always writes this column from a non-null time.
      history.setEventTime(new DateTime(cursor.getLong(cursor.getColumnIndex("event_time"))));
      String eventType = cursor.getString(cursor.getColumnIndex("event_type"));
      // EventType.valueOf throws on an unknown or null name. The enum columns below instead go
      // through EnumParser.valueOfOrDefault with an explicit fallback argument.
      history.setEventType(EventType.valueOf(eventType));
      if (!cursor.isNull(cursor.getColumnIndex("state"))) {
         // The null check runs first, and null is also the fallback argument, so an unrecognised
         // name is passed on to the setter under that fallback.
         history.setState((State) EnumParser.valueOfOrDefault(State.class, cursor.getString(cursor.getColumnIndex("state")), null));
      }

      if (!cursor.isNull(cursor.getColumnIndex("gps_source"))) {
         history.setGpsSource((GpsSource) EnumParser.valueOfOrDefault(GpsSource.class, cursor.getString(cursor.getColumnIndex("gps_source")), null));
      }

      String location = cursor.getString(cursor.getColumnIndex("location"));
      history.setLocation(location);
      if (!cursor.isNull(cursor.getColumnIndex("latitude"))) {
         history.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
      }

      if (!cursor.isNull(cursor.getColumnIndex("longitude"))) {
         history.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
      }

      history.setMalfunctionIndicator(cursor.getInt(cursor.getColumnIndex("malfunction_indicator")) != 0);
      String note = cursor.getString(cursor.getColumnIndex("note"));
      history.setNote(note);
      history.setOdometerKm(cursor.getDouble(cursor.getColumnIndex("odometer_km")));
      if (!cursor.isNull(cursor.getColumnIndex("odometer_source"))) {
         history.setOdometerSource((OdometerSource) EnumParser.valueOfOrDefault(OdometerSource.class, cursor.getString(cursor.getColumnIndex("odometer_source")), null));
      }

      // These three take non-null fallbacks (Driver, Active, AOBRD). toValues calls name() on all
      // three, so the model must hold non-null values when written.
      history.setRecordOrigin((RecordOrigin) EnumParser.valueOfOrDefault(RecordOrigin.class, cursor.getString(cursor.getColumnIndex("record_origin")), RecordOrigin.Driver));
      history.setRecordStatus((RecordStatus) EnumParser.valueOfOrDefault(RecordStatus.class, cursor.getString(cursor.getColumnIndex("record_status")), RecordStatus.Active));
      history.setRegulationMode((RegulationMode) EnumParser.valueOfOrDefault(RegulationMode.class, cursor.getString(cursor.getColumnIndex("regulation_mode")), RegulationMode.AOBRD));
      if (!cursor.isNull(cursor.getColumnIndex("related_uuid"))) {
         history.setRelatedUuid(UUID.fromString(cursor.getString(cursor.getColumnIndex("related_uuid"))));
      }

      history.setShippingDocsManifestNo(cursor.getString(cursor.getColumnIndex("shipping_docs_manifest_no")));
      history.setSpeedKph(cursor.getDouble(cursor.getColumnIndex("speed_kph")));
      history.setTrailerNumbers(cursor.getString(cursor.getColumnIndex("trailer_numbers")));
      // The driver's id is stored under the shared user-id column that every user-scoped query
      // below filters on.
      history.setDriverRefId(cursor.getLong(cursor.getColumnIndex(VtProviderContract.CommonColumns.NAMES.getUserId())));
      String username = cursor.getString(cursor.getColumnIndex("username"));
      history.setUsername(username);
      String vin = cursor.getString(cursor.getColumnIndex("vin"));
      history.setVin(vin);
      history.setUseCycleReset(cursor.getInt(cursor.getColumnIndex("use_cycle_reset")) != 0);
      if (!cursor.isNull(cursor.getColumnIndex("change_requested_by"))) {
         history.setChangeRequestedBy(cursor.getLong(cursor.getColumnIndex("change_requested_by")));
      }

      if (!cursor.isNull(cursor.getColumnIndex("change_requested_by_name"))) {
         history.setChangeRequestedByName(cursor.getString(cursor.getColumnIndex("change_requested_by_name")));
      }

      if (!cursor.isNull(cursor.getColumnIndex("deleted_at"))) {
         history.setDeletedAt(new DateTime(cursor.getLong(cursor.getColumnIndex("deleted_at"))));
      }

      history.setEdited(cursor.getInt(cursor.getColumnIndex("driver_edit")) != 0);
      if (!cursor.isNull(cursor.getColumnIndex("uuid"))) {
         history.setUuid(UUID.fromString(cursor.getString(cursor.getColumnIndex("uuid"))));
      }

      // Unlike valid_end_time, the begin time is read without a null check; toValues always writes
      // it from a non-null value.
      history.setValidBeginTime(new DateTime(cursor.getLong(cursor.getColumnIndex("valid_begin_time"))));
      if (!cursor.isNull(cursor.getColumnIndex("valid_end_time"))) {
         history.setValidEndTime(new DateTime(cursor.getLong(cursor.getColumnIndex("valid_end_time"))));
      }

      // Unlike the co-driver lists, every blank entry is dropped, not just trailing ones: "5,,7,"
      // splits to ["5","","7",""] and yields [5, 7]. A padded entry such as " 7" is not blank and
      // makes parseLong throw.
      if (!cursor.isNull(cursor.getColumnIndex("rejected_by_user_server_ids"))) {
         String rejectedByAsString = cursor.getString(cursor.getColumnIndex("rejected_by_user_server_ids"));
         List<String> nonBlank = new ArrayList<>();
         for (String part : rejectedByAsString.split(",", -1)) {
            if (!StringsKt.isBlank(part)) {
               nonBlank.add(part);
            }
         }

         List<Long> rejectedBy = new ArrayList<>(nonBlank.size());
         for (String part : nonBlank) {
            rejectedBy.add(Long.parseLong(part));
         }

         // The ids are appended to the list the getter returns; the setter is never called.
         history.getRejectedByUserServerIds().addAll(rejectedBy);
      }

      return history;
   }

   public ContentValues toValues(IDriverHistory model) {
      // Starts from the shared model columns, then adds or overwrites the history-specific ones.
      ContentValues values = this.toValues((IModel) model);
      this.putValue(values, "auto_event_end_timestamp", model.getAutoEventEndTimestamp());
      // An asset id of 0 is written as NULL; parseCursor then skips the setter, so 0 survives the
      // round trip only if it is the model's default.
      this.putValue(values, "asset_id", model.getVehicleAssetId() != 0L ? Long.valueOf(model.getVehicleAssetId()) : null);
      values.put("certification_count", model.getCertificationCount());
      this.putValue(values, "certification_date", model.getCertificationDate());
      // Each element's toString is joined with commas, e.g. [12, 34] becomes "12,34" and an empty
      // list becomes "", which parseCursor turns back into an empty list.
      values.put("co_driver_user_ids", TextUtils.join(",", model.getCoDriverUserIds()));
      values.put("co_driver_usernames", TextUtils.join(",", model.getCoDriverUsernames()));
      values.put("data_check", model.getDataCheck());
      // ContentValues accepts a Boolean here, and parseCursor reads the column back as an int.
      values.put("diagnostic_indicator", model.isDiagnosticIndicator());
      values.put("distance_last_gps_km", model.getDistanceLastGpsKm());
      values.put("edit_reason_code", model.getEditReason());
      this.putValue(values, "engine_hours", model.getEngineHours());
      this.putValue(values, "event_sequence_identifier", model.getEventSequenceIdentifier());
      // getEventTime() must be non-null. The same applies to getValidBeginTime() below.
      values.put("event_time", model.getEventTime().getMillis());
      values.put("event_type", model.getEventType().name());
      this.putValue(values, "state", (Enum) model.getState());
      this.putValue(values, "gps_source", (Enum) model.getGpsSource());
      values.put("location", model.getLocation());
      // NaN marks a missing coordinate and is written as NULL; for NULL, parseCursor skips the
      // setter.
      if (Double.isNaN(model.getLatitude())) {
         values.putNull("latitude");
      } else {
         values.put("latitude", model.getLatitude());
      }

      if (Double.isNaN(model.getLongitude())) {
         values.putNull("longitude");
      } else {
         values.put("longitude", model.getLongitude());
      }

      values.put("malfunction_indicator", model.isMalfunctionIndicator());
      values.put("note", model.getNote());
      values.put("odometer_km", model.getOdometerKm());
      this.putValue(values, "odometer_source", (Enum) model.getOdometerSource());
      // name() is called directly, so a null origin, status or regulation mode throws here.
      values.put("record_origin", model.getRecordOrigin().name());
      values.put("record_status", model.getRecordStatus().name());
      values.put("regulation_mode", model.getRegulationMode().name());
      this.putValue(values, "related_uuid", model.getRelatedUuid());
      values.put("shipping_docs_manifest_no", model.getShippingDocsManifestNo());
      values.put("speed_kph", model.getSpeedKph());
      values.put("trailer_numbers", model.getTrailerNumbers());
      values.put(VtProviderContract.CommonColumns.NAMES.getUserId(), model.getDriverRefId());
      values.put("username", model.getUsername());
      values.put("vin", model.getVin());
      // Written explicitly as 1 or 0, matching the != 0 test in parseCursor.
      values.put("use_cycle_reset", model.isUseCycleReset() ? 1 : 0);
      // The value is always boxed, so putValue receives a non-null Long even when the model's id
      // is 0.
      this.putValue(values, "change_requested_by", Long.valueOf(model.getChangeRequestedBy()));
      this.putValue(values, "change_requested_by_name", model.getChangeRequestedByName());
      this.putValue(values, "deleted_at", model.getDeletedAt());
      values.put("driver_edit", model.isEdited() ? 1 : 0);
      this.putValue(values, "uuid", model.getUuid());
      values.put("valid_begin_time", model.getValidBeginTime().getMillis());
      this.putValue(values, "valid_end_time", model.getValidEndTime());
      // An empty list is written as "", never NULL, which keeps the comma-wrapped NOT LIKE tests
      // in the queries from evaluating to NULL.
      values.put("rejected_by_user_server_ids", TextUtils.join(",", model.getRejectedByUserServerIds()));
      return values;
   }

   @Override
   public List<IDriverHistory> findByUserId(long userServerId) {
      // SQLite accepts == as equality. Three conditions but only two ? marks, since the deleted_at
      // test binds nothing.
      String selection = VtProviderContract.CommonColumns.NAMES.getRestState() + "!=? AND " + VtProviderContract.CommonColumns.NAMES.getUserId()
              + "==? AND deleted_at is null";
      String[] selectionArgs = new String[]{RestState.DELETING.name(), String.valueOf(userServerId)};
      return this.readListAndClose(this.resolveAuthority().query(VtProviderContract.DriverHistoryTable.HELPER.getContentUri(), null, selection, selectionArgs, null));
   }

   // Passes no event-time bound when bit 8 of the mask is set
   public static List findByAssetAndTimeWithDefaults(DriverHistoryDao dao, long assetId, long userServerId, long rejectingUserId, DateTime since, int mask, Object marker) {
      // The marker argument is ignored; only the value 8 in the mask matters, so mask 9 drops the
      // since bound and mask 1 keeps it.
      return dao.findByAssetAndTime(assetId, userServerId, rejectingUserId, (mask & 8) != 0 ? null : since);
   }

   /**
    * Finds Active Driving and OnDuty events on one asset for one user that are still open (no
    * valid_end_time) and not rejected by the given user, optionally from a start time on.
    */
   public final List<IDriverHistory> findByAssetAndTime(long assetId, long userServerId, long rejectingUserId, DateTime since) {
      // Ids are matched whole within the comma-separated list
      String[] selection = new String[]{"asset_id==?", "deleted_at is null",
              "event_type in ('" + EventType.Driving + "','" + EventType.OnDuty + "')", "record_status==?",
              VtProviderContract.CommonColumns.NAMES.getRestState() + "!=?", "(',' || rejected_by_user_server_ids || ',') NOT LIKE ?",
              VtProviderContract.CommonColumns.NAMES.getUserId() + "==?", "valid_end_time is null"};
      // Arguments follow the ? marks in order: asset, record status, rest state, rejection
      // pattern, user. Conditions without a ? take none. Wrapping the column in commas lets
      // "%,7,%" match ",5,7," for user 7, while user 57 does not match ",5,7,". A NULL column
      // makes the whole test NULL, and the row is dropped.
      String[] selectionArgs = new String[]{String.valueOf(assetId), RecordStatus.Active.name(), RestState.DELETING.name(),
              "%," + rejectingUserId + ",%", String.valueOf(userServerId)};
      if (since != null) {
         // The event_time condition and its argument are both appended last, so the ? order stays
         // aligned with selectionArgs.
         selection = Arrays.copyOf(selection, selection.length + 1);
         selection[selection.length - 1] = "event_time>=?";
         selectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
         // Compared as epoch milliseconds, the unit toValues writes.
         selectionArgs[selectionArgs.length - 1] = String.valueOf(since.getMillis());
      }

      return this.readListAndClose(this.resolveAuthority().query(VtProviderContract.DriverHistoryTable.HELPER.getContentUri(), null,
              TextUtils.join(" and ", selection), selectionArgs, null));
   }

   /**
    * Applies the same filter as findByAssetAndTime but asks the provider only for the contract's
    * count column.
    */
   public final int countAssetEvents(long assetId, long userServerId, long rejectingUserId, DateTime since) {
      String[] selection = new String[8];
      int count = 0;
      selection[0] = "asset_id==?";
      selection[1] = "deleted_at is null";
      selection[2] = "event_type in ('" + EventType.Driving + "','" + EventType.OnDuty + "')";
      selection[3] = "record_status==?";
      selection[4] = VtProviderContract.CommonColumns.NAMES.getRestState() + "!=?";
      // Ids are matched whole within the comma-separated list
      selection[5] = "(',' || rejected_by_user_server_ids || ',') NOT LIKE ?";
      selection[6] = VtProviderContract.CommonColumns.NAMES.getUserId() + "==?";
      selection[7] = "valid_end_time is null";
      String[] selectionArgs = new String[]{String.valueOf(assetId), RecordStatus.Active.name(), RestState.DELETING.name(),
              "%," + rejectingUserId + ",%", String.valueOf(userServerId)};
      if (since != null) {
         selection = Arrays.copyOf(selection, selection.length + 1);
         selection[selection.length - 1] = "event_time>=?";
         selectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
         selectionArgs[selectionArgs.length - 1] = String.valueOf(since.getMillis());
      }

      Cursor cursor = this.resolveAuthority().query(this.getUri(), new String[]{VtProviderContract.CommonColumns.NAMES.getCount()},
              TextUtils.join(" and ", selection), selectionArgs, null);
      // A null cursor yields 0; otherwise the count is read from column 0 of the first row and the
      // cursor is closed.
      if (cursor != null) {
         cursor.moveToFirst();
         count = cursor.getInt(0);
         cursor.close();
      }

      return count;
   }

   /**
    * Returns the user's most recent Active record by event_time, with no filter on event type,
    * asset or valid_end_time, so closed versions can be returned. The LIMIT is appended to the
    * sort-order string.
    */
   public final IDriverHistory findLatestActive(long userServerId) {
      String[] selection = new String[]{"record_status==?", VtProviderContract.CommonColumns.NAMES.getRestState() + "!=?",
              VtProviderContract.CommonColumns.NAMES.getUserId() + "==?", "deleted_at is null"};
      String[] selectionArgs = new String[]{RecordStatus.Active.name(), RestState.DELETING.name(), String.valueOf(userServerId)};
      return (IDriverHistory) this.readFirstAndClose(this.resolveAuthority().query(VtProviderContract.DriverHistoryTable.HELPER.getContentUri(), null,
              TextUtils.join(" and ", selection), selectionArgs, "event_time DESC LIMIT 1"));
   }

   /**
    * Picks the newest open duty-status event (off duty, sleeper, driving, on duty, waiting at
    * site) for one user and asset. There is no record_status filter, so inactive rows can be
    * returned.
    */
   public final IDriverHistory findLatestDutyEvent(long userServerId, long assetId) {
      String[] selection = new String[]{"event_type in ('" + EventType.OffDuty + "','" + EventType.Sleeper + "','" + EventType.Driving
              + "','" + EventType.OnDuty + "','" + EventType.WaitingAtSite + "')", "asset_id==?",
              VtProviderContract.CommonColumns.NAMES.getRestState() + "!=?", VtProviderContract.CommonColumns.NAMES.getUserId() + "==?",
              "valid_end_time is null", "deleted_at is null"};
      String[] selectionArgs = new String[]{String.valueOf(assetId), RestState.DELETING.name(), String.valueOf(userServerId)};
      return (IDriverHistory) this.readFirstAndClose(this.resolveAuthority().query(VtProviderContract.DriverHistoryTable.HELPER.getContentUri(), null,
              TextUtils.join(" and ", selection), selectionArgs, "event_time DESC LIMIT 1"));
   }

   public final IDriverHistory findByUuid(long userServerId, UUID uuid) {
      String[] selection = new String[]{VtProviderContract.CommonColumns.NAMES.getRestState() + "!=?",
              VtProviderContract.CommonColumns.NAMES.getUserId() + "==?", "uuid==?", "deleted_at IS NULL"};
      // String.valueOf gives the UUID's standard hyphenated text, the form parseCursor reads back
      // with UUID.fromString.
      String[] selectionArgs = new String[]{RestState.DELETING.name(), String.valueOf(userServerId), String.valueOf(uuid)};
      // When several rows share a uuid, the one with the latest valid_begin_time is returned.
      return (IDriverHistory) this.readFirstAndClose(this.resolveAuthority().query(VtProviderContract.DriverHistoryTable.HELPER.getContentUri(), null,
              TextUtils.join(" and ", selection), selectionArgs, "valid_begin_time DESC LIMIT 1"));
   }

   /**
    * Lists the user's records in InactiveChangeRequested status. Ordering: event_time, then
    * valid_begin_time; "valid_end_time is null" is 0 for closed rows and 1 for open ones, so
    * closed rows sort first, then by end time.
    */
   public final List<IDriverHistory> findInactiveChangeRequests(long userServerId) {
      String[] selection = new String[]{"record_status==?", VtProviderContract.CommonColumns.NAMES.getRestState() + "!=?",
              VtProviderContract.CommonColumns.NAMES.getUserId() + "==?", "deleted_at IS NULL"};
      String[] selectionArgs = new String[]{RecordStatus.InactiveChangeRequested.name(), RestState.DELETING.name(), String.valueOf(userServerId)};
      return this.readListAndClose(this.resolveAuthority().query(this.getUri(), null, TextUtils.join(" and ", selection), selectionArgs,
              "event_time ASC, valid_begin_time ASC, valid_end_time is null ASC, valid_end_time ASC"));
   }

   /**
    * The asset ids are written into the SQL as text, not bound; the other values are bound in ?
    * order.
    */
   public final List<IDriverHistory> findByAssetsInRange(List<Long> assetIds, long userServerId, DateTime start, DateTime end, long rejectingUserId) {
      // Ids are matched whole within the comma-separated list
      String[] selection = new String[]{"asset_id in (" + TextUtils.join(",", assetIds) + ")",
              VtProviderContract.CommonColumns.NAMES.getUserId() + "==?", VtProviderContract.CommonColumns.NAMES.getRestState() + "!=?",
              "(',' || rejected_by_user_server_ids || ',') NOT LIKE ?", "event_time>=?", "event_time<?", "deleted_at is null"};
      String[] selectionArgs = new String[]{String.valueOf(userServerId), RestState.DELETING.name(), "%," + rejectingUserId + ",%",
              String.valueOf(start.getMillis()), String.valueOf(end.getMillis())};
      return this.readListAndClose(this.resolveAuthority().query(VtProviderContract.DriverHistoryTable.HELPER.getContentUri(), null,
              TextUtils.join(" and ", selection), selectionArgs, null));
   }

   /**
    * Returns every user's events on one asset in [start, end), grouped by user id and then in the
    * same time order as findInactiveChangeRequests; no rejection or status filter applies.
    */
   public final List<IDriverHistory> findByAssetInRange(long assetId, DateTime start, DateTime end) {
      String[] selection = new String[]{"asset_id==?", "event_time>=?", "event_time<?",
              VtProviderContract.CommonColumns.NAMES.getRestState() + "!=?", "deleted_at is null"};
      String[] selectionArgs = new String[]{String.valueOf(assetId), String.valueOf(start.getMillis()), String.valueOf(end.getMillis()),
              RestState.DELETING.name()};
      return this.readListAndClose(this.resolveAuthority().query(this.getUri(), null, TextUtils.join(" and ", selection), selectionArgs,
              VtProviderContract.CommonColumns.NAMES.getUserId()
              + " ASC, event_time ASC, valid_begin_time ASC, valid_end_time is null ASC, valid_end_time ASC"));
   }

   /**
    * Finds the newest open power-on or power-off event on the asset, for any user and any record
    * status.
    */
   public final IDriverHistory findLatestPowerEvent(long assetId) {
      String[] selection = new String[]{"event_type in ('" + EventType.PowerOff + "','" + EventType.PowerOffRP + "','"
              + EventType.PowerOn + "','" + EventType.PowerOnRP + "')", "asset_id==?",
              VtProviderContract.CommonColumns.NAMES.getRestState() + "!=?", "valid_end_time is null", "deleted_at is null"};
      String[] selectionArgs = new String[]{String.valueOf(assetId), RestState.DELETING.name()};
      return (IDriverHistory) this.readFirstAndClose(this.resolveAuthority().query(this.getUri(), null, TextUtils.join(" and ", selection), selectionArgs,
              "event_time DESC LIMIT 1"));
   }
}
