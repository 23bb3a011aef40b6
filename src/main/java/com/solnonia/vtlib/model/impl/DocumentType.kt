package com.solnonia.vtlib.model.impl

import android.content.Context

import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication

/**
 * The kinds of driver documents; PDF is the certified log, kept apart from the documents a driver
 * adds by hand.
 */
enum class DocumentType(private val displayNameResId: Int) {
    FUEL_RECEIPT(R.string.document_type_fuel_receipt),
    PDF(R.string.document_type_pdf),
    OTHER(R.string.document_type_other);

    fun getDisplayName(context: Context): String = context.getString(displayNameResId)

    /** The words the screens show, e.g. "Fuel receipt". */
    override fun toString(): String = VtApplication.getString(displayNameResId)

    companion object {
        /**
         * The constant with the given name, or defaultValue for null or an unknown name.
         */
        fun fromString(name: String?, defaultValue: DocumentType?): DocumentType? =
            values().firstOrNull { it.name == name } ?: defaultValue
    }
}
