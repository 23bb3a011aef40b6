/*
 * Converts three CarrierInformation fields between JSON and the model. fromJson casts the instance
 * and passes the incoming name-to-element map to applyFields, and toJson passes the requested
 * names to extractFields. State and country travel as constant names read back through valueOf,
 * and the DOT number travels as a string.
 */
package com.solnonia.vtlib.parsers

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.solnonia.hos.model.impl.Country
import com.solnonia.hos.model.impl.State
import com.solnonia.vtlib.model.impl.CarrierInformation
import com.solnonia.vtlib.json.JsonModelAdapter

class CarrierInformationAdapter : JsonModelAdapter(CarrierInformation::class.java) {
    init {
        setCustomFields(CARRIER_DOT_NUMBER, STATE, COUNTRY)
    }

    override fun fromJson(inst: Any, fields: Map<String, JsonElement>): Any {
        return applyFields(inst as CarrierInformation, fields)
    }

    override fun toJson(inst: Any, fields: List<String>): Map<String, JsonElement> {
        return extractFields(inst as CarrierInformation, fields)
    }

    protected fun applyFields(carrierInformation: CarrierInformation, map: Map<String, JsonElement>): CarrierInformation {
        // Keys other than the three constants are skipped, and the DOT number is trimmed of
        // surrounding whitespace.
        for (entry in map.entries) {
            when (entry.key) {
                STATE -> carrierInformation.state = State.valueOf(entry.value.asString)
                COUNTRY -> carrierInformation.country = Country.valueOf(entry.value.asString)
                CARRIER_DOT_NUMBER -> carrierInformation.carrierDotNumber = entry.value.asString.trim()
            }
        }

        // This runs after the loop, so a country given explicitly wins. Otherwise the country
        // comes from the state, so JSON carrying only a state gets that state's country.
        if (carrierInformation.country == null) {
            carrierInformation.country = carrierInformation.state.country
        }

        return carrierInformation
    }

    protected fun extractFields(carrierInformation: CarrierInformation, customFields: List<String>): Map<String, JsonElement> {
        val jsonFields = HashMap<String, JsonElement>()

        // Only requested names produce entries, and state and country are written with toString.
        for (field in customFields) {
            when (field) {
                STATE -> jsonFields.put(field, JsonPrimitive(carrierInformation.state.toString()))
                COUNTRY -> jsonFields.put(field, JsonPrimitive(carrierInformation.country.toString()))
                CARRIER_DOT_NUMBER -> jsonFields.put(field, JsonPrimitive(carrierInformation.carrierDotNumber))
            }
        }

        return jsonFields
    }

    companion object {
        const val STATE = "state"
        const val COUNTRY = "country"
        const val CARRIER_DOT_NUMBER = "carrierDotNumber"
    }
}
