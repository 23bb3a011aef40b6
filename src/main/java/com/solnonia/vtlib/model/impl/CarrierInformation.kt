package com.solnonia.vtlib.model.impl

import com.solnonia.hos.model.impl.Country
import com.solnonia.hos.model.impl.State

import java.io.Serializable

/**
 * One carrier the account's drivers may drive for, read from an account property. dotNumber is
 * the same field as carrierDotNumber.
 */
class CarrierInformation : Serializable {
    var id: Long = 0
    var name: String? = null
    var carrierDotNumber: String? = null
    lateinit var state: State
    var country: Country? = null
    var street: String? = null
    var city: String? = null
    var zip: String? = null
    var phone: String? = null
    var code: String? = null
    var timeZoneId: String? = null
    var licenseNumber: String? = null
    var isDefault: Boolean = false

    val dotNumber: String? get() = carrierDotNumber

    /**
     * The spinner of the settings screen shows the carrier by name.
     */
    override fun toString(): String = name ?: ""
}
