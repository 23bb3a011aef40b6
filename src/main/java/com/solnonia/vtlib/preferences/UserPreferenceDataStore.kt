package com.solnonia.vtlib.preferences

import com.solnonia.vtlib.provider.asset.UserPreferenceProvider

/**
 * One user's key/value preferences, read from the provider into memory and written through to it.
 */
class UserPreferenceDataStore(val userId: Long, private val provider: UserPreferenceProvider) {
    private val values = HashMap<String, String?>()

    init {
        reload()
    }

    @Synchronized
    fun reload() {
        values.clear()
        provider.findByUserId(userId).forEach { values[it.key] = it.stringValue }
    }

    @Synchronized
    fun getString(key: String): String? = values[key]

    @Synchronized
    fun keys(): List<String> = values.keys.toList()

    @Synchronized
    fun setString(key: String, value: String?) {
        values[key] = value
        provider.setStringPreference(userId, key, value)
    }

    @Synchronized
    fun setBoolean(key: String, value: Boolean) {
        values[key] = value.toString()
        provider.setBoolPreference(userId, key, value)
    }

    @Synchronized
    fun setInt(key: String, value: Int) {
        values[key] = value.toString()
        provider.setIntPreference(userId, key, value)
    }

    @Synchronized
    fun setLong(key: String, value: Long) {
        values[key] = value.toString()
        provider.setLongPreference(userId, key, value)
    }
}
