package com.solnonia.vtlib.sync.model

/** The kinds of record a sync request or a push message names; value is the name on the wire. */
enum class ObjectType(val value: String) {
    ALL("ALL"),
    ACCOUNT_PROPERTY("ACCOUNT_PROPERTY"),
    TERMINAL("TERMINAL"),
    USER("USER"),
    ASSET("ASSET"),
    DRIVER_DAILY("DRIVER_DAILY"),
    DRIVER_DAILY_DOCUMENT("DRIVER_DAILY_DOCUMENT"),
    DRIVER_HISTORY("DRIVER_HISTORY"),
    DRIVER_CALC("DRIVER_CALC"),
    DRIVER_VIOLATION("DRIVER_VIOLATION"),
    ELD_MALFUNCTION("ELD_MALFUNCTION"),
    VBUS_DATA("VBUS_DATA"),
    DVIR_FORM_TEMPLATE("DVIR_FORM_TEMPLATE"),
    DVIR_FORM_RECORD("DVIR_FORM_RECORD"),
    USER_PREFERENCE("USER_PREFERENCE"),
    DVIR("DVIR"),
    JOB_SITE("JOB_SITE"),
    WORK_ORDER("WORK_ORDER");

    val servName: String get() = value
    val typeName: String get() = value

    companion object {
        /** The broadcast extra that carries the object type name. */
        val extraObjectType = "com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE"

        fun getIntentExtraKey(): String = extraObjectType

        /** null for a name that is no object type. */
        fun fromServName(name: String?): ObjectType? = values().firstOrNull { it.value.equals(name, true) }

        fun fromString(name: String?): ObjectType? = fromServName(name)
    }
}
