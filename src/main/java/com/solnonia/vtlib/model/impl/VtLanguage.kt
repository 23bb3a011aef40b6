package com.solnonia.vtlib.model.impl

import java.util.Locale

/**
 * The languages the app and the roadside inspection screen can be shown in.
 */
enum class VtLanguage(val locale: Locale) {
    ENGLISH(Locale.US),
    CANADA_FRENCH(Locale.CANADA_FRENCH),
    MEXICO_SPANISH(Locale("es", "MX"));

    companion object {
        /**
         * French and Spanish by language, anything else is English.
         */
        fun fromLocale(locale: Locale): VtLanguage = when (locale.language) {
            CANADA_FRENCH.locale.language -> CANADA_FRENCH
            MEXICO_SPANISH.locale.language -> MEXICO_SPANISH
            else -> ENGLISH
        }
    }
}
