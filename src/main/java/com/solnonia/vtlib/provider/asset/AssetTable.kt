/*
 * Maps assets between the Asset model and the content provider. Writes turn an Asset into
 * ContentValues and then add batched operations for its custom field, visibility-set and form link
 * rows. Reads rebuild an Asset from the asset row and then run separate queries for those links.
 * Inserts attach link rows to the new asset through back-references to the parent insert, while
 * updates delete and rewrite each link set keyed by the local id. The finder methods exclude
 * soft-deleted rows (deleted_at set) and rows whose rest state is DELETING, and the visibility-set
 * queries also limit results to vehicles and trailers.
 */
package com.solnonia.vtlib.provider.asset

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import com.solnonia.hos.model.IAsset
import com.solnonia.hos.model.impl.AssetType
import com.solnonia.hos.model.impl.GpsSource
import com.solnonia.hos.model.impl.RegulationMode
import com.solnonia.hos.model.impl.RestState
import com.solnonia.hos.model.impl.State
import com.solnonia.vtlib.model.impl.Asset
import com.solnonia.vtlib.model.impl.EldConfigParam
import com.solnonia.vtlib.provider.VtProviderContract
import com.solnonia.vtlib.util.AssetManager.AssetDisplayWrapper
import com.solnonia.vtlib.util.EnumParser
import org.joda.time.DateTime

/**
 * Binds ModelProvider to the asset content URI and column list from the contract. Each override
 * that receives an IAsset casts it to Asset, so any other IAsset implementation fails with
 * ClassCastException.
 */
@Suppress("TooManyFunctions")
class AssetTable(context: Context) :
    ModelProvider<IAsset>(
        context,
        VtProviderContract.AssetTable.HELPER.contentUri,
        VtProviderContract.AssetTable.HELPER.columns
    ) {

    /**
     * Starts from the inherited base values and adds the asset columns. Asset type, GPS source and
     * regulation mode are stored by name(), which is the text fromCursor parses back. A renamed
     * enum constant therefore makes old rows read back as the fallback: Vehicle, EITHER_DEVICE or
     * ELD.
     */
    override fun toContentValues(model: IAsset): ContentValues {
        val asset = model as Asset

        val values = super.toValues(asset)
        putValue(values, Table.ASSET_TYPE, asset.assetType.name)
        putValue(values, Table.DELETED_AT, asset.deletedAt)
        putValue(values, Table.ELD_CONNECTION_TYPE, asset.eldConnectionType)
        putValue(values, Table.ELD_DEVICE, asset.eldDevice)
        putValue(values, Table.ELD_DEVICE_DESCRIPTION, asset.eldDeviceDescription)
        putValue(values, Table.ELD_DEVICE_MANUFACTURER, asset.eldDeviceManufacturer)
        putValue(values, Table.ELD_DEVICE_NAME, asset.eldDeviceName)
        putValue(values, Table.ELD_ESN, asset.eldEsn)
        putValue(values, Table.ELD_MAC_ADDRESS, asset.eldMacAddress)
        putValue(values, Table.ELD_PASSWORD, asset.eldPassword)
        putValue(values, Table.ELD_PIN, asset.eldPin)
        putValue(values, Table.ELD_WIFI_AP_SSID, asset.eldWifiApSsid)
        putValue(values, Table.ELD_WIFI_AP_PASSWORD, asset.eldWifiApPassword)
        putValue(values, Table.ELD_WIFI_SSID, asset.eldWifiSsid)
        putValue(values, Table.FIRMWARE_VERSION, asset.firmwareVersion)
        putValue(values, Table.GPS_SOURCE, asset.gpsSource.name)
        putValue(values, Table.HOME_TERMINAL_ID, asset.homeTerminalId)
        putValue(values, Table.NAME, asset.name)
        putValue(values, Table.LICENSE_PLATE_STATE, asset.licensePlateState)
        putValue(values, Table.LICENSE_PLATE, asset.licensePlate)
        putValue(values, Table.ODOMETER_OFFSET_KM, asset.odometerOffsetKm)
        putValue(values, Table.REGULATION_MODE, asset.regulationMode.name)
        putValue(values, Table.USE_GPS_ODOMETER, asset.useGpsOdometer)
        putValue(values, Table.USE_MANUAL_ENGINE_HOURS, asset.useManualEngineHours)
        putValue(values, Table.VIN, asset.vin)

        return values
    }

    /**
     * Lets the base class queue the asset row update, then queues the replacement of the custom
     * field rows and a delete-then-insert rewrite of the visibility-set and form links. Link rows
     * take model.localId directly rather than the back-reference addInsert needs. An empty
     * visibilitySetIds or linkedIds leaves only the delete, which clears that link set. With n
     * visibility ids and m form ids, this adds 2 + n + m operations after the field operations.
     */
    override fun addUpdateWithOptions(
        operations: MutableList<ContentProviderOperation>,
        model: IAsset,
        markCreated: Boolean,
        markAcknowledged: Boolean
    ) {
        super.addUpdateWithOptions(operations, model, markCreated, markAcknowledged)

        FieldRowMapper.INSTANCE.replaceFieldInserts(
            operations,
            resolveAuthority(),
            VtProviderContract.AssetTable.HELPER.assetFieldUri,
            Table.ASSET_ID,
            model
        )

        // The old link rows are deleted before the new ones are inserted in the same batch.
        // Reversing the order would delete the rows just written. Here asset_id holds
        // model.localId, which is the key readAsset uses to load the links.
        operations += ContentProviderOperation
            .newDelete(VtProviderContract.AssetTable.HELPER.assetVisibilitySetUri)
            .withSelection(
                "${Table.ASSET_ID}=?",
                arrayOf(model.localId.toString())
            )
            .build()

        for (id in (model as Asset).visibilitySetIds) {
            operations += ContentProviderOperation
                .newInsert(VtProviderContract.AssetTable.HELPER.assetVisibilitySetUri)
                .withValue(
                    Table.ASSET_ID,
                    model.localId
                )
                .withValue(
                    Table.VISIBILITY_SET_ID,
                    id
                )
                .build()
        }

        // Form links live in the asset-to-form table and are filled from linkedIds, which
        // fromCursor reloads in ascending form_id order.
        operations += ContentProviderOperation
            .newDelete(VtProviderContract.AssetTable.HELPER.assetToFormUri)
            .withSelection(
                "${Table.ASSET_ID}=?",
                arrayOf(model.localId.toString())
            )
            .build()

        for (id in model.linkedIds) {
            operations += ContentProviderOperation
                .newInsert(VtProviderContract.AssetTable.HELPER.assetToFormUri)
                .withValue(
                    Table.ASSET_ID,
                    model.localId
                )
                .withValue(
                    Table.FORM_ID,
                    id
                )
                .build()
        }
    }

    /**
     * Inserts a new asset and its link rows in one batch. The asset's row id exists only once the
     * batch is applied, so each child insert takes asset_id from the parent's result via
     * withValueBackReference.
     */
    override fun addInsert(operations: MutableList<ContentProviderOperation>, model: IAsset) {
        super.addInsert(operations, model)

        // Must be read right after super.addInsert and before any child is appended, since it
        // treats the asset insert as the last queued operation. For example, with 3 operations
        // already in the list, the asset insert lands at index 3 and every child references index
        // 3.
        val assetParentOperationIndex = operations.size - 1

        // Field rows are handed the same parent index, so they resolve asset_id from the same
        // insert result.
        FieldRowMapper.INSTANCE.addFieldInserts(
            operations,
            resolveAuthority(),
            VtProviderContract.AssetTable.HELPER.assetFieldUri,
            Table.ASSET_ID,
            model,
            assetParentOperationIndex
        )

        // One insert per visibility set. Unlike the update path, no delete is queued before these
        // inserts.
        for (id in (model as Asset).visibilitySetIds) {
            operations += ContentProviderOperation
                .newInsert(VtProviderContract.AssetTable.HELPER.assetVisibilitySetUri)
                .withValueBackReference(
                    Table.ASSET_ID,
                    assetParentOperationIndex
                )
                .withValue(
                    Table.VISIBILITY_SET_ID,
                    id
                )
                .build()
        }

        for (id in model.linkedIds) {
            operations += ContentProviderOperation
                .newInsert(VtProviderContract.AssetTable.HELPER.assetToFormUri)
                .withValueBackReference(
                    Table.ASSET_ID,
                    assetParentOperationIndex
                )
                .withValue(
                    Table.FORM_ID,
                    id
                )
                .build()
        }
    }

    /**
     * Builds an Asset from the cursor's current row and does not move the cursor. Optional columns
     * are checked with isNull, so a SQL NULL keeps whatever Asset() initialised. Enum columns are
     * given a fixed fallback constant.
     */
    override fun fromCursor(cursor: Cursor): IAsset {
        val model = Asset()
        super.readInto(cursor, model)

        // A null asset_type keeps the model's own value. A non-null name is parsed with Vehicle as
        // the default.
        if (!cursor.isNull(cursor.getColumnIndex(Table.ASSET_TYPE))) {
            model.assetType = EnumParser.valueOfOrDefault(
                AssetType::class.java,
                cursor.getString(cursor.getColumnIndex(Table.ASSET_TYPE)),
                AssetType.Vehicle
            )
        }

        if (!cursor.isNull(cursor.getColumnIndex(Table.FIRMWARE_VERSION))) {
            model.firmwareVersion = cursor.getString(cursor.getColumnIndex(Table.FIRMWARE_VERSION))
        }

        // Unlike asset_type, no isNull check comes first: the raw text goes straight to EnumParser
        // with EITHER_DEVICE as its default.
        model.gpsSource = EnumParser.valueOfOrDefault(
            GpsSource::class.java,
            cursor.getString(cursor.getColumnIndex(Table.GPS_SOURCE)),
            GpsSource.EITHER_DEVICE
        )

        // deleted_at is read as a long and passed to the Joda DateTime(long) constructor, so it is
        // taken as milliseconds since the epoch.
        if (!cursor.isNull(cursor.getColumnIndex(Table.DELETED_AT))) {
            model.deletedAt = DateTime(cursor.getLong(cursor.getColumnIndex(Table.DELETED_AT)))
        }

        if (!cursor.isNull(cursor.getColumnIndex(Table.HOME_TERMINAL_ID))) {
            model.homeTerminalId = cursor.getLong(cursor.getColumnIndex(Table.HOME_TERMINAL_ID))
        }

        model.name = cursor.getString(cursor.getColumnIndex(Table.NAME))

        if (!cursor.isNull(cursor.getColumnIndex(Table.LICENSE_PLATE))) {
            model.licensePlate = cursor.getString(cursor.getColumnIndex(Table.LICENSE_PLATE))
        }

        // State.valueOf throws IllegalArgumentException for a name it does not know. Catching it
        // lets an unrecognised plate state leave licensePlateState as Asset() set it, instead of
        // failing the whole read.
        if (!cursor.isNull(cursor.getColumnIndex(Table.LICENSE_PLATE_STATE))) {
            try {
                model.licensePlateState =
                        State.valueOf(cursor.getString(cursor.getColumnIndex(Table.LICENSE_PLATE_STATE)))
            } catch (ignored: IllegalArgumentException) {
            }
        }

        if (!cursor.isNull(cursor.getColumnIndex(Table.ODOMETER_OFFSET_KM))) {
            model.odometerOffsetKm =
                    cursor.getDouble(cursor.getColumnIndex(Table.ODOMETER_OFFSET_KM))
        }

        model.regulationMode = EnumParser.valueOfOrDefault(
            RegulationMode::class.java,
            cursor.getString(cursor.getColumnIndex(Table.REGULATION_MODE)),
            RegulationMode.ELD
        )

        // Booleans are stored as integers: only 1 reads as true, so 0 or any other value reads as
        // false. The same rule applies to use_gps_odometer below.
        if (!cursor.isNull(cursor.getColumnIndex(Table.USE_MANUAL_ENGINE_HOURS))) {
            model.useManualEngineHours =
                    cursor.getInt(cursor.getColumnIndex(Table.USE_MANUAL_ENGINE_HOURS)) == 1
        }

        if (!cursor.isNull(cursor.getColumnIndex(Table.USE_GPS_ODOMETER))) {
            model.useGpsOdometer = cursor.getInt(cursor.getColumnIndex(Table.USE_GPS_ODOMETER)) == 1
        }

        model.vin = cursor.getString(cursor.getColumnIndex(Table.VIN))

        // The links are loaded with separate queries keyed by localId. Each readAsset therefore
        // runs the visibility, field and form queries in addition to the row read.
        model.visibilitySetIds = getVisibilitySetIds(model.localId)

        // The ELD columns are copied without isNull checks. eld_esn is the only numeric one and is
        // read with getLong.
        model.eldConnectionType = cursor.getString(cursor.getColumnIndex(Table.ELD_CONNECTION_TYPE))
        model.eldDevice = cursor.getString(cursor.getColumnIndex(Table.ELD_DEVICE))
        model.eldDeviceDescription = cursor.getString(cursor.getColumnIndex(Table.ELD_DEVICE_DESCRIPTION))
        model.eldDeviceManufacturer = cursor.getString(cursor.getColumnIndex(Table.ELD_DEVICE_MANUFACTURER))
        model.eldDeviceName = cursor.getString(cursor.getColumnIndex(Table.ELD_DEVICE_NAME))
        model.eldEsn = cursor.getLong(cursor.getColumnIndex(Table.ELD_ESN))
        model.eldMacAddress = cursor.getString(cursor.getColumnIndex(Table.ELD_MAC_ADDRESS))
        model.eldPassword = cursor.getString(cursor.getColumnIndex(Table.ELD_PASSWORD))
        model.eldPin = cursor.getString(cursor.getColumnIndex(Table.ELD_PIN))
        model.eldWifiApPassword = cursor.getString(cursor.getColumnIndex(Table.ELD_WIFI_AP_PASSWORD))
        model.eldWifiApSsid = cursor.getString(cursor.getColumnIndex(Table.ELD_WIFI_AP_SSID))
        model.eldWifiSsid = cursor.getString(cursor.getColumnIndex(Table.ELD_WIFI_SSID))

        // Custom field rows are loaded from the asset field URI, filtered on asset_id equal to
        // localId.
        model.addFields(
            FieldRowMapper.INSTANCE.queryFieldMap(
                resolveAuthority(),
                VtProviderContract.AssetTable.HELPER.assetFieldUri,
                Table.ASSET_ID,
                model.localId
            )
        )

        // addAll appends to linkedIds rather than replacing it, so the form ids are added in
        // ascending form_id order.
        model.linkedIds.addAll(getFormIds(model.localId))

        return model
    }

    /**
     * Returns one page of lightweight display rows for vehicles and trailers in any of the given
     * visibility sets. DISTINCT collapses an asset that belongs to several listed sets into one
     * row. Paging is appended to the sort-order text, so limit 20 with offset 40 yields the 41st
     * to 60th assets by case-insensitive name.
     */
    fun findSummaries(
        limit: Int,
        offset: Int,
        visibilitySetIds: LongArray
    ): List<AssetDisplayWrapper> {

        // The set ids are written into the SQL as numbers joined by commas, e.g. [3, 7] becomes in
        // (3,7). Only the asset types and rest state are bound, as Vehicle, Trailer, DELETING to
        // match the three placeholders in order.
        val cursor = resolveAuthority().query(
            VtProviderContract.AssetTable.HELPER.assetJoinVisibilitySetsUri,
            null,
            "SELECT DISTINCT a.${Table.ID}, ${Table.NAME}, ${Table.ASSET_TYPE} " +
                "FROM asset a " +
                "INNER JOIN asset_visibility_set v on a.${Table.ID}=v.${Table.ASSET_ID} " +
                "WHERE v.${Table.VISIBILITY_SET_ID} in (${TextUtils.join(",", visibilitySetIds.toList())}) " +
                "AND a.${Table.ASSET_TYPE} in (?,?) " +
                "AND a.${Table.DELETED_AT} is null " +
                "AND a.${VtProviderContract.CommonColumns.NAMES.restState}!=?",
            arrayOf(AssetType.Vehicle.name, AssetType.Trailer.name, RestState.DELETING.name),
            "${Table.NAME} COLLATE NOCASE ASC LIMIT $limit OFFSET $offset"
        )

        return readSummaries(cursor)
    }

    /**
     * A null cursor yields an empty list. Otherwise use closes the cursor, even if reading throws.
     */
    private fun readSummaries(cursor: Cursor?): List<AssetDisplayWrapper> {
        val models = ArrayList<AssetDisplayWrapper>()

        cursor?.use {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val name = cursor.getString(cursor.getColumnIndex(Table.NAME))
                val id = cursor.getLong(cursor.getColumnIndex(Table.ID))
                // A null asset_type, or text parsed with a null default, leaves this null. The
                // elvis below then shows it as Vehicle.
                val assetType: AssetType? =
                        if (cursor.isNull(cursor.getColumnIndex(Table.ASSET_TYPE)))
                            null
                        else
                            EnumParser.valueOfOrDefault(
                                AssetType::class.java,
                                cursor.getString(cursor.getColumnIndex(Table.ASSET_TYPE)),
                                null
                            )

                models += (AssetDisplayWrapper(name, id, assetType ?: AssetType.Vehicle))
                cursor.moveToNext()
            }
        }
        return models
    }

    /**
     * Looks up an asset through its custom field rows rather than the eld_mac_address column. The
     * join matches a field named EldConfigParam.macAddressKey whose value equals the argument
     * uppercased, so aa:bb is searched as AA:BB and a value stored in lower case does not match.
     * Soft-deleted and DELETING assets are excluded before the cursor goes to readFirstAndClose.
     */
    fun findByMacAddress(macAddress: String): IAsset? {
        return readFirstAndClose(
            resolveAuthority().query(
                VtProviderContract.AssetTable.HELPER.assetJoinFieldsUri,
                null,
                "SELECT a.* FROM asset a " +
                    "INNER JOIN asset_field f on a.${Table.ID}=f.${Table.ASSET_ID} " +
                    "WHERE f.${VtProviderContract.CommonColumns.NAMES.name}=? " +
                    "AND f.${VtProviderContract.CommonColumns.NAMES.value}=? " +
                    "AND a.${Table.DELETED_AT} is null " +
                    "AND a.${VtProviderContract.CommonColumns.NAMES.restState}!=?",
                arrayOf(
                    EldConfigParam.macAddressKey,
                    macAddress.uppercase(),
                    RestState.DELETING.name
                ),
                null
            )
        )
    }

    /**
     * Counts distinct assets using the same join and filters as findSummaries, so the total
     * matches what its pages walk through. Returns 0 when the cursor is null or has no row.
     */
    fun countByVisibilitySets(visibilitySetIds: LongArray): Int {
        var count = 0

        val cursor = resolveAuthority().query(
            VtProviderContract.AssetTable.HELPER.assetJoinVisibilitySetsUri,
            null,
            "SELECT count(DISTINCT a.${Table.ID}) as count " +
                "FROM asset a INNER JOIN asset_visibility_set v on a.${Table.ID}=v.${Table.ASSET_ID} " +
                "WHERE v.${Table.VISIBILITY_SET_ID} in (${TextUtils.join(",", visibilitySetIds.toList())}) " +
                "AND a.${Table.ASSET_TYPE} in (?,?) " +
                "AND a.${Table.DELETED_AT} is null " +
                "AND a.${VtProviderContract.CommonColumns.NAMES.restState}!=?",
            arrayOf(AssetType.Vehicle.name, AssetType.Trailer.name, RestState.DELETING.name),
            null
        )

        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(0)
            cursor.close()
        }

        return count
    }

    /**
     * Returns all matching assets as full models, unpaged and sorted case-insensitively by name.
     * The filters are those of findSummaries, and no asset name is matched.
     */
    fun findByNameVisibilitySetOrderedByName(visibilitySetIds: LongArray):
            List<IAsset> {
        val args = mutableListOf<String>()

        val query =
            "SELECT DISTINCT a.* FROM asset a INNER JOIN asset_visibility_set v on a.${Table.ID}=v.${Table.ASSET_ID}" +
                " WHERE v.${Table.VISIBILITY_SET_ID} in (${TextUtils.join(",", visibilitySetIds.toList())})" +
                " AND a.${Table.ASSET_TYPE} in (?,?)" +
                " AND a.${Table.DELETED_AT} is null" +
                " AND a.${VtProviderContract.CommonColumns.NAMES.restState}!=?"

        // Arguments are added in placeholder order: the two asset types, then the rest state.
        args += AssetType.Vehicle.name
        args += AssetType.Trailer.name
        args += RestState.DELETING.name

        return readListAndClose(
            resolveAuthority().query(
                VtProviderContract.AssetTable.HELPER.assetJoinVisibilitySetsUri,
                null,
                query,
                args.toTypedArray(),
                "name COLLATE NOCASE ASC"
            )
        )
    }

    /**
     * Exact name match on the plain asset URI, excluding soft-deleted and DELETING rows. No sort
     * order is given, so when several rows share the name, this query does not fix which one comes
     * first.
     */
    fun findByName(assetName: String): IAsset? {
        return readFirstAndClose(
            resolveAuthority().query(
                uri,
                null,
                "${VtProviderContract.CommonColumns.NAMES.restState}!=? AND ${Table.DELETED_AT} is null AND ${Table.NAME}==?",
                arrayOf(RestState.DELETING.name, assetName),
                null
            )
        )
    }

    /**
     * Matches local _id values written into the SQL joined by commas, e.g. [5, 9] gives _id in
     * (5,9). The three conditions are joined with and, and only the rest state is bound.
     */
    fun findByIds(assetIds: List<Long>): List<IAsset> {
        val selections = mutableListOf<String>()
        selections += "_id in (${TextUtils.join(",", assetIds)})"
        selections += "${Table.DELETED_AT} IS NULL"
        selections += "${VtProviderContract.CommonColumns.NAMES.restState} !=?"

        return readListAndClose(
            resolveAuthority().query(
                uri,
                null,
                TextUtils.join(" and ", selections),
                arrayOf(RestState.DELETING.name),
                null
            )
        )
    }

    /**
     * Same filters as findByIds, but the listed ids are compared with the server id column instead
     * of _id.
     */
    fun findByServerIds(assetServerIds: List<Long>): List<IAsset> {
        val selections = mutableListOf<String>()
        selections += "${VtProviderContract.CommonColumns.NAMES.serverId} in (${TextUtils.join(
            ",",
            assetServerIds
        )})"
        selections += "${Table.DELETED_AT} IS NULL"
        selections += "${VtProviderContract.CommonColumns.NAMES.restState} !=?"

        return readListAndClose(
            resolveAuthority().query(
                uri,
                null,
                TextUtils.join(" and ", selections),
                arrayOf(RestState.DELETING.name),
                null
            )
        )
    }

    /**
     * Reads the visibility set ids linked to one asset, in the order the cursor returns them. A
     * null cursor or no link rows gives a zero-length array.
     */
    private fun getVisibilitySetIds(assetId: Long): LongArray {
        var visibilitySetIds = LongArray(0)

        val cursor = resolveAuthority().query(
            VtProviderContract.AssetTable.HELPER.assetVisibilitySetUri,
            arrayOf(Table.VISIBILITY_SET_ID),
            "${Table.ASSET_ID}=?",
            arrayOf(assetId.toString()),
            null
        )

        if (cursor != null) {
            // The array is sized from cursor.count up front, and counter fills it in cursor order.
            visibilitySetIds = LongArray(cursor.count)

            var counter = 0
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                visibilitySetIds[counter] =
                        cursor.getInt(0).toLong()

                cursor.moveToNext()
                counter++
            }

            cursor.close()
        }
        return visibilitySetIds
    }

    /**
     * Returns the form ids linked to one asset, ascending by form_id. A null cursor or no rows
     * gives an empty list.
     */
    private fun getFormIds(assetId: Long): List<Long> {
        val cursor = resolveAuthority().query(
            VtProviderContract.AssetTable.HELPER.assetToFormUri,
            arrayOf(Table.FORM_ID),
            "${Table.ASSET_ID}=?",
            arrayOf(assetId.toString()),
            "${Table.FORM_ID} ASC"
        )
        val formIds = mutableListOf<Long>()
        if (cursor != null) {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                formIds.add(cursor.getLong(0))
                cursor.moveToNext()
            }
            cursor.close()
        }
        return formIds
    }

    /**
     * Column names shared by the ContentValues, cursor reads and SQL strings in this class.
     * Renaming a constant does not reach the literal _id in findByIds or the literal name in the
     * sort of findByNameVisibilitySetOrderedByName, which repeat these names.
     */
    private object Table {
        const val NAME = "name"
        const val ID = "_id"
        const val DELETED_AT = "deleted_at"

        const val ASSET_TYPE = "asset_type"
        const val FIRMWARE_VERSION = "firmware_version"
        const val GPS_SOURCE = "gps_source"
        const val HOME_TERMINAL_ID = "home_terminal_id"
        const val LICENSE_PLATE = "license_plate"
        const val LICENSE_PLATE_STATE = "license_plate_state"
        const val ODOMETER_OFFSET_KM = "odometer_offset_km"
        const val REGULATION_MODE = "regulation_mode"
        const val USE_GPS_ODOMETER = "use_gps_odometer"
        const val USE_MANUAL_ENGINE_HOURS = "use_manual_engine_hours"
        const val VIN = "vin"

        const val ELD_CONNECTION_TYPE = "eld_connection_type"
        const val ELD_DEVICE = "eld_device"
        const val ELD_DEVICE_DESCRIPTION = "eld_device_description"
        const val ELD_DEVICE_MANUFACTURER = "eld_device_manufacturer"
        const val ELD_DEVICE_NAME = "eld_device_name"
        const val ELD_ESN = "eld_esn"
        const val ELD_MAC_ADDRESS = "eld_mac_address"
        const val ELD_PASSWORD = "eld_password"
        const val ELD_PIN = "eld_pin"
        const val ELD_WIFI_AP_PASSWORD = "eld_wifi_ap_password"
        const val ELD_WIFI_AP_SSID = "eld_wifi_ap_ssid"
        const val ELD_WIFI_SSID = "eld_wifi_ssid"

        // Columns of the asset_field, asset_visibility_set and asset-to-form link tables
        const val ASSET_ID = "asset_id"
        const val VISIBILITY_SET_ID = "visibility_set_id"
        const val FORM_ID = "form_id"
    }
}
