/*
 * Converts a UserPreference's stringVal to and from JSON. On input the string is copied in
 * directly. On output, two kinds of preference that refer to assets are rewritten as asset remote
 * ids through AssetTable: the vehicle and trailer asset-id prefs, and the attached-trailer id
 * list. Other preferences go out as stored.
 */
package com.solnonia.vtlib.parsers

import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.solnonia.vtlib.R
import com.solnonia.vtlib.model.impl.PrefType
import com.solnonia.vtlib.model.impl.UserPreference
import com.solnonia.vtlib.provider.asset.AssetTable
import com.solnonia.vtlib.json.JsonModelAdapter

class UserPreferenceAdapter(private val context: Context, private val assetDbHelper: AssetTable) : JsonModelAdapter(UserPreference::class.java) {
    init {
        setCustomFields(STRING_VALUE)
    }

    override fun fromJson(inst: Any, fields: Map<String, JsonElement>): Any {
        return applyFields(inst as UserPreference, fields)
    }

    override fun toJson(inst: Any, fields: List<String>): Map<String, JsonElement> {
        return extractFields(inst as UserPreference, fields)
    }

    protected fun applyFields(userPref: UserPreference, map: Map<String, JsonElement>): UserPreference {
        for ((name, value) in map) {
            when (name) {
                // No translation happens on input, so ids arriving here are stored exactly as
                // received.
                STRING_VALUE -> userPref.stringVal = value.asString
            }
        }

        return userPref
    }

    protected fun extractFields(userPref: UserPreference, customFields: List<String>): Map<String, JsonElement> {

        val jsonFields = HashMap<String, JsonElement>()

        for (field in customFields) {
            when (field) {
                STRING_VALUE -> {
                    var stringVal = userPref.stringVal

                    // Vehicle and trailer asset-id prefs of LONG type are exported as the asset's
                    // remoteId. If no asset is found, stringVal goes out unchanged.
                    if ((userPref.key == context.getString(R.string.key_prefs_vehicle_asset_id) || userPref.key == context.getString(R.string.key_prefs_trailer_asset_id))
                            && userPref.prefType === PrefType.LONG_PREF) {
                        // The lookup uses the preference's assetId, not the text held in
                        // stringVal.
                        val asset = assetDbHelper.findById(userPref.assetId)

                        if (asset != null) {
                            stringVal = asset.remoteId.toString()
                        }
                    } else if (userPref.key == context.getString(R.string.key_prefs_attached_trailer_ids)) {
                        // Entries that aren't plain digits are discarded, so "12,x,7" queries ids
                        // [12, 7]. Only assets that findByIds returns end up in the joined remoteId
                        // list.
                        val stringIds = userPref.stringVal.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
                        val ids = stringIds.filter { it.matches("^[0-9]+$".toRegex()) }.map { it.toLong() }
                        val assets = assetDbHelper.findByIds(ids)
                        // If findByIds returns no assets, joinToString yields an empty string, and
                        // that empty value is still written.
                        stringVal = assets.joinToString (",") { asset -> asset.remoteId.toString() }
                    }

                    // A requested stringVal field is always written, whether or not an asset
                    // translation applied.
                    jsonFields[field] = JsonPrimitive(stringVal)
                }
            }
        }

        return jsonFields
    }

    companion object {
        const val STRING_VALUE = "stringVal"
    }
}
