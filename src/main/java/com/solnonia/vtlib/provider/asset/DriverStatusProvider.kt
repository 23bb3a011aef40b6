/*
 * Converts driver status records between rows of the driver status content table and DriverStatus
 * objects, and runs user-scoped queries and deletes against that table. The fromCursor and
 * toContentValues overrides hand the base provider the two directions of the mapping,
 * toDriverStatus and driverStatusToValues. insertAndTrim first queries the user's row count and
 * oldest row, then sends the insert and at most one delete to the resolver in a single applyBatch
 * call. It then writes the new row id back into the status. Deletes work either by local id, in
 * chunks of 500, or by an event-time cutoff for one user.
 */
package com.solnonia.vtlib.provider.asset

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.content.OperationApplicationException
import android.database.Cursor
import android.net.Uri
import android.os.RemoteException
import android.util.Log
import com.solnonia.hos.model.IModel
import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.GpsSource
import com.solnonia.vtlib.model.impl.DriverStatus
import com.solnonia.vtlib.provider.VtProviderContract.CommonColumns
import com.solnonia.vtlib.provider.VtProviderContract
import com.solnonia.vtlib.util.EnumParser
import org.joda.time.DateTime
import org.joda.time.Duration

class DriverStatusProvider(ctx: Context) : ModelProvider<IModel>(
    ctx,
    VtProviderContract.DriverStatusTable.HELPER.contentUri,
    VtProviderContract.DriverStatusTable.HELPER.columns
) {
    private val tag = javaClass.getSimpleName()

    /**
     * The cast means any IModel other than DriverStatus passed here throws ClassCastException.
     */
    override fun toContentValues(model: IModel): ContentValues  = driverStatusToValues(model as DriverStatus)

    override fun fromCursor(c: Cursor): IModel = toDriverStatus(c)

    /**
     * Columns that can be empty are passed to the builder only when not SQL NULL, so those fields
     * keep the builder's own value otherwise. event_time, heading, latitude, longitude,
     * odometer_km, speed_kph, the user id and the two flags are read without a null check.
     */
    fun toDriverStatus(c: Cursor): DriverStatus {
        val b = DriverStatus.Builder()

        b.setId(c.getLong(c.getColumnIndex("_id")))

        b.setAccountServerId(c.getLong(c.getColumnIndex("account_server_id")))
        if (!c.isNull(c.getColumnIndex("asset_id"))) b.setAssetId(
            c.getLong(
                c.getColumnIndex(
                    "asset_id"
                )
            )
        )
        // Durations are stored as a millisecond count, so a stored 1800000 becomes a 30-minute
        // Duration; this mirrors the .millis writes in driverStatusToValues.
        if (!c.isNull(c.getColumnIndex("available_break"))) b.setAvailableBreak(
            Duration.millis(
                (c.getLong(c.getColumnIndex("available_break")))
            )
        )
        if (!c.isNull(c.getColumnIndex("available_cycle"))) b.setAvailableCycle(
            Duration.millis(
                (c.getLong(c.getColumnIndex("available_cycle")))
            )
        )
        if (!c.isNull(c.getColumnIndex("available_drive"))) b.setAvailableDrive(
            Duration.millis(
                (c.getLong(c.getColumnIndex("available_drive")))
            )
        )
        if (!c.isNull(c.getColumnIndex("available_shift"))) b.setAvailableShift(
            Duration.millis(
                (c.getLong(c.getColumnIndex("available_shift")))
            )
        )
        // Read as epoch milliseconds, matching the write of eventTime.millis.
        b.setEventTime(DateTime(c.getLong(c.getColumnIndex("event_time"))))
        // The column holds the enum constant's name, as written from eventType.name; null is given
        // to EnumParser as the fallback value.
        if (!c.isNull(c.getColumnIndex("event_type"))) b.setEventType(
            EnumParser.valueOfOrDefault(
                EventType::class.java,
                c.getString(c.getColumnIndex("event_type")),
                null
            )
        )
        if (!c.isNull(c.getColumnIndex("fuel_level"))) b.setFuelLevel(
            c.getInt(
                c.getColumnIndex(
                    "fuel_level"
                )
            )
        )
        if (!c.isNull(c.getColumnIndex("gain_time_how_much"))) b.setGainTimeHowMuch(
            Duration.millis(
                (c.getLong(c.getColumnIndex("gain_time_how_much")))
            )
        )
        if (!c.isNull(c.getColumnIndex("gain_time_how_much_next_day"))) b.setGainTimeHowMuchNextDay(
            Duration.millis(
                (c.getLong(c.getColumnIndex("gain_time_how_much_next_day")))
            )
        )
        if (!c.isNull(c.getColumnIndex("gain_time_when"))) b.setGainTimeWhen(
            DateTime(
                c.getLong(c.getColumnIndex("gain_time_when"))
            )
        )
        if (!c.isNull(c.getColumnIndex("gain_time_which"))) b.setGainTimeWhich(
            c.getString(
                c.getColumnIndex("gain_time_which")
            )
        )
        if (!c.isNull(c.getColumnIndex("gps_source"))) b.setGpsSource(
            EnumParser.valueOfOrDefault(
                GpsSource::class.java,
                c.getString(c.getColumnIndex("gps_source")),
                null
            )
        )
        b.setHeading(c.getInt(c.getColumnIndex("heading")))
        b.setLatitude(c.getDouble(c.getColumnIndex("latitude")))
        b.setLongitude(c.getDouble(c.getColumnIndex("longitude")))
        if (!c.isNull(c.getColumnIndex("location"))) b.setLocation(c.getString(
            c.getColumnIndex("location")
        ))
        if (!c.isNull(c.getColumnIndex("mobile_os_version"))) b.setMobileOSVersion(
            c.getString(
                c.getColumnIndex("mobile_os_version")
            )
        )
        if (!c.isNull(c.getColumnIndex("next_violation"))) b.setNextViolation(
            c.getString(
                c.getColumnIndex("next_violation")
            )
        )
        if (!c.isNull(c.getColumnIndex("next_violation_timestamp"))) b.setNextViolationTimestamp(
            DateTime(
                c.getLong(c.getColumnIndex("next_violation_timestamp"))
            )
        )
        b.setOdometerKm(c.getDouble(c.getColumnIndex("odometer_km")))
        if (!c.isNull(c.getColumnIndex("software_version"))) b.setSoftwareVersion(
            c.getString(
                c.getColumnIndex("software_version")
            )
        )
        b.setSpeedKph(c.getDouble(c.getColumnIndex("speed_kph")))
        b.setUserServerId(c.getLong(c.getColumnIndex(CommonColumns.NAMES.getUserId())))
        // Booleans are kept as integers, and only exactly 1 reads back as true.
        b.setVbusConnected(c.getInt(c.getColumnIndex("vbus_connected")) == 1)
        b.setVehiclePowerOn(c.getInt(c.getColumnIndex("vehicle_power_on")) == 1)

        return b.build()
    }

    /**
     * Starts from the base provider's values and adds this table's columns. Nullable fields go
     * through putValue, while always-present fields use v.put directly. Durations and DateTimes
     * are written as milliseconds and enums as their name, so every value round-trips through
     * toDriverStatus.
     */
    fun driverStatusToValues(s: DriverStatus): ContentValues {
        val v = toValues(s)

        v.put("account_server_id", s.accountServerId)
        putValue(v, "asset_id", s.assetId)
        putValue(
            v,
            "available_break",
            if (s.availableBreak == null) null else s.availableBreak!!.millis
        )
        putValue(
            v,
            "available_cycle",
            if (s.availableCycle == null) null else s.availableCycle!!.millis
        )
        putValue(
            v,
            "available_drive",
            if (s.availableDrive == null) null else s.availableDrive!!.millis
        )
        putValue(
            v,
            "available_shift",
            if (s.availableShift == null) null else s.availableShift!!.millis
        )
        v.put("event_time", s.eventTime.millis)
        putValue(
            v,
            "event_type",
            if (s.eventType == null) null else s.eventType!!.name
        )
        putValue(v, "fuel_level", s.fuelLevel)
        putValue(
            v,
            "gain_time_how_much",
            if (s.gainTimeHowMuch == null) null else s.gainTimeHowMuch!!.millis
        )
        putValue(
            v,
            "gain_time_how_much_next_day",
            if (s.gainTimeHowMuchNextDay == null) null else s.gainTimeHowMuchNextDay!!.millis
        )
        putValue(
            v,
            "gain_time_when",
            if (s.gainTimeWhen == null) null else s.gainTimeWhen!!.millis
        )
        putValue(v, "gain_time_which", s.gainTimeWhich)
        putValue(v, "gps_source", if (s.gpsSource == null) null else s.gpsSource!!.name)
        v.put("heading", s.heading)
        v.put("latitude", s.latitude)
        v.put("longitude", s.longitude)
        putValue(v, "location", s.location)
        putValue(v, "mobile_os_version", s.mobileOSVersion)
        putValue(v, "next_violation", s.nextViolation)
        putValue(
            v,
            "next_violation_timestamp",
            if (s.nextViolationTimestamp == null) null else s.nextViolationTimestamp!!.millis
        )
        v.put("odometer_km", s.odometerKm)
        putValue(v, "software_version", s.softwareVersion)
        v.put("speed_kph", s.speedKph)
        v.put(CommonColumns.NAMES.getUserId(), s.userServerId)
        v.put("vbus_connected", s.vbusConnected)
        v.put("vehicle_power_on", s.vehiclePowerOn)

        return v
    }

    /**
     * With trimToEventCount 100 and 101 existing rows, the batch inserts one row and deletes the
     * oldest, leaving 101. With 150 existing rows it still removes just one, leaving 150. The
     * count and oldest id are read before the batch runs, so they do not include the new row.
     */
    fun insertAndTrim(status: DriverStatus, trimToEventCount: Int): Uri? {
        val operations = ArrayList<ContentProviderOperation>()

        // Insert the new driver status
        addInsert(operations, status)

        // Trim if needed
        val existingEvents = countByAccount(status.userServerId)
        // Strictly greater than: with exactly trimToEventCount rows, nothing is deleted and the
        // insert raises the total by one.
        if (existingEvents > trimToEventCount) {
            val oldestEventId =
                findOldestId(status.userServerId)
            // Null when the user has no rows, in which case only the insert is sent.
            if (oldestEventId != null) {
                operations.add(
                    ContentProviderOperation.newDelete(uri)
                        .withSelection("_id = ?", arrayOf(oldestEventId.toString()))
                        .build()
                )
            }
        }
        try {
            // Execute batch
            val resolver = resolveAuthority()
            val results = resolver.applyBatch(VtProviderContract.INSTANCE.authority, operations)

            // The insert is the first operation added, so its result sits at index 0. Without a
            // result URI, localId is set to 0.
            val insertResult = results.getOrNull(0)
            val insertUri = insertResult?.uri
            val id = insertUri?.lastPathSegment?.toLong() ?: 0L
            status.localId = id
            return insertUri
        } catch (e: RemoteException) {
            Log.e(tag, "Error applying batch", e)
        } catch (e: OperationApplicationException) {
            Log.e(tag, "Error applying batch", e)
        }
        return null
    }

    /**
     * Reads the first column of the first row of a count projection restricted to the user id. The
     * result is 0 when the cursor is null or has no rows.
     */
    private fun countByAccount(userServerId: Long): Int {
        val resolver = resolveAuthority()
        val cursor = resolver.query(
            uri,
            arrayOf(CommonColumns.NAMES.getCount()),
            CommonColumns.NAMES.getUserId() + " = ?",
            arrayOf(userServerId.toString()),
            null
        )
        if (cursor != null) {
            cursor.use { c ->
                if (c.moveToFirst()) {
                    return c.getInt(0)
                }
            }
        }

        return 0
    }

    /**
     * The LIMIT is appended to the sort order, so ascending event_time returns only the single
     * oldest row's _id, or null when none exists.
     */
    private fun findOldestId(userServerId: Long): Int? {
        val resolver = resolveAuthority()
        val cursor = resolver.query(
            uri,
            arrayOf("_id"),
            CommonColumns.NAMES.getUserId() + " = ?",
            arrayOf(userServerId.toString()),
            "event_time ASC LIMIT 1"
        )
        if (cursor != null) {
            cursor.use { c ->
                if (c.moveToFirst()) {
                    return c.getInt(0)
                }
            }
        }

        return null
    }

    /**
     * Newest first, capped by count appended to the ORDER BY; count 5 gives "event_time DESC limit
     * 5". Every row is cast to DriverStatus.
     */
    fun getRecent(userServerId: Long, count: Int): List<DriverStatus> {
        val where = CommonColumns.NAMES.getUserId() + " == ?"
        val whereArgs = arrayOf(userServerId.toString())
        val sort = "event_time DESC limit " + count

        val resolver = resolveAuthority()
        val c = resolver.query(uri, null, where, whereArgs, sort)
        return readListAndClose(c).map { it as DriverStatus }
    }

    /**
     * Matches rows by localId against _id. 1200 statuses give chunks of 500, 500 and 200, so three
     * delete calls are made and their counts are summed. An empty list returns 0 without touching
     * the resolver.
     */
    fun deleteBatch(status: MutableList<DriverStatus>): Int {
        if (status.isEmpty()) return 0

        var deleteCount = 0
        val chunks =
            status.chunked(500)
        for (chunk in chunks) {
            val placeholders = StringBuilder("_id in (?")
            // Starts at 1 because the builder already holds the first placeholder; a chunk of 3
            // yields "_id in (?,?,?)".
            for (i in 1..<chunk.size) {
                placeholders.append(",?")
            }
            placeholders.append(")")

            // Rows are matched on localId, the _id column.
            val args: Array<String?> = chunk.map { it.localId.toString() }.toTypedArray()
            val resolver = resolveAuthority()
            deleteCount += resolver.delete(
                VtProviderContract.DriverStatusTable.HELPER.contentUri,
                placeholders.toString(),
                args
            )
        }

        return deleteCount
    }

    /**
     * A null date deletes nothing and returns 0. The comparison is strict, so a row whose
     * event_time equals date.millis is kept, and only the given user's rows are affected.
     */
    fun deleteOlderThan(date: DateTime?, userServerId: Long): Int {
        if (date != null) {
            val resolver = resolveAuthority()
            return resolver.delete(
                VtProviderContract.DriverStatusTable.HELPER.contentUri,
                "event_time < ? AND " +
                        CommonColumns.NAMES.getUserId() + " = ?",
                arrayOf(date.millis.toString(), userServerId.toString())
            )
        } else {
            return 0
        }
    }
}
