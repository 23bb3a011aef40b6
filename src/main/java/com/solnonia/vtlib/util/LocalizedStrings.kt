package com.solnonia.vtlib.util

import android.content.Context

/** Looks up a string resource by its name, falling back to the given text. */
object LocalizedStrings {
    @JvmStatic
    fun getString(context: Context, key: String, default: String): String {
        val id = context.resources.getIdentifier(key, "string", context.packageName)
        return if (id != 0) context.getString(id) else default
    }
}
