package com.solnonia.vtlib.sync.model

/** How a sync runs: changes since the last one, everything, or a delete sent by a push message. */
enum class SyncType(val value: String) {
    INCREMENTAL_SYNC("INCREMENTAL_SYNC"),
    FULL_SYNC("FULL_SYNC"),
    DELETE_FROM_GCM_MESSAGE("DELETE_FROM_GCM_MESSAGE");

    val servName: String get() = value

    companion object {
        /** Throws IllegalArgumentException for a name that is no sync type. */
        fun fromServName(name: String?): SyncType =
            values().firstOrNull { it.value.equals(name, true) } ?: throw IllegalArgumentException("Unknown sync type: $name")

        fun fromString(name: String?): SyncType = fromServName(name)
    }
}
