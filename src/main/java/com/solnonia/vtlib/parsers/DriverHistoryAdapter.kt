/*
 * Maps DriverHistory's asset, requester and co-driver fields to and from JSON. Asset ids are
 * translated through AssetTable: on input applyFields looks up the remote id in the JSON and
 * stores that asset's local id, and extractFields does the reverse. Co-driver usernames and user
 * ids travel as comma-joined strings and are split back into lists on input. On output, empty or
 * non-positive values are left out instead of being written.
 */
package com.solnonia.vtlib.parsers

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.solnonia.vtlib.model.impl.DriverHistory
import com.solnonia.vtlib.provider.asset.AssetTable
import com.solnonia.vtlib.json.JsonModelAdapter

class DriverHistoryAdapter(private val assetDbHelper: AssetTable) : JsonModelAdapter(DriverHistory::class.java) {
    init {
        setCustomFields(ASSET_ID, CHANGE_REQUESTED_BY, CO_DRIVER_USER_IDS, CO_DRIVER_USERNAMES)
    }

    override fun fromJson(inst: Any, fields: Map<String, JsonElement>): Any {
        return applyFields(inst as DriverHistory, fields)
    }

    override fun toJson(inst: Any, fields: List<String>): Map<String, JsonElement> {
        return extractFields(inst as DriverHistory, fields)
    }

    protected fun applyFields(h: DriverHistory, map: Map<String, JsonElement>): DriverHistory {
        for ((name, value) in map) {
            when (name) {
                // If no asset matches the remote id, assetId keeps whatever value the instance
                // already had.
                ASSET_ID -> {
                    val assetId = value.asLong
                    val asset = assetDbHelper.findByRemoteId(assetId)
                    if (asset != null) {
                        h.assetId = asset.localId
                    }
                }

                CHANGE_REQUESTED_BY -> h.changeRequestedBy = value.asLong
                CO_DRIVER_USERNAMES -> {
                    // Splitting "a, b,," gives ["a", " b", "", ""]. Blanks are dropped and the
                    // rest trimmed, which leaves ["a", "b"].
                    h.coDriverUsernames = value.asString.split(",".toRegex())
                            .filter { it.isNotBlank() }
                            .map { it.trim() }
                }
                CO_DRIVER_USER_IDS -> {
                    // This splits the same way as the usernames, then parses each piece as a Long,
                    // so a non-numeric entry makes toLong throw.
                    h.coDriverUserIds = value.asString.split(",".toRegex())
                            .filter { it.isNotBlank() }
                            .map { it.trim().toLong() }
                }
            }
        }

        return h
    }

    protected fun extractFields(h: DriverHistory, customFields: List<String>): Map<String, JsonElement> {
        val jsonFields = HashMap<String, JsonElement>()

        for (field in customFields) {
            when (field) {
                ASSET_ID -> {
                    // Zero means no asset, so the field is left out. It is also left out when no
                    // asset is found for the id. When present, it carries the asset's remoteId.
                    if (h.assetId != 0L) {
                        val asset = assetDbHelper.findById(h.assetId)
                        if (asset != null) {
                            jsonFields[field] = JsonPrimitive(asset.remoteId)
                        }
                    }
                }
                CHANGE_REQUESTED_BY -> {
                    // Zero or negative values are omitted, so the field appears only for a
                    // positive id.
                    if (h.changeRequestedBy > 0) {
                        jsonFields[field] = JsonPrimitive(h.changeRequestedBy)
                    }
                }
                CO_DRIVER_USERNAMES -> {
                    // Empty lists are omitted rather than written as an empty string, and [3, 9]
                    // is written as "3,9".
                    if (h.coDriverUsernames.isNotEmpty()) {
                        jsonFields[field] = JsonPrimitive(h.coDriverUsernames.joinToString(","))
                    }
                }
                CO_DRIVER_USER_IDS -> {
                    if (h.coDriverUserIds.isNotEmpty()) {
                        jsonFields[field] = JsonPrimitive(h.coDriverUserIds.joinToString(","))
                    }
                }
            }
        }

        return jsonFields
    }

    companion object {
        const val ASSET_ID = "assetId"
        const val CHANGE_REQUESTED_BY = "changeRequestedBy"
        const val CO_DRIVER_USERNAMES = "coDriverUsernames"
        const val CO_DRIVER_USER_IDS = "coDriverUserIds"
    }
}
