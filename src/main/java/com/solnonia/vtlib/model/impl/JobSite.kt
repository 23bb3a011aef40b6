/*
 * Describes a job site by name, note, address parts, a JTS geometry and a free-form string field
 * map. The with* methods set a value and return the same instance, so calls chain.
 */
package com.solnonia.vtlib.model.impl

import com.solnonia.hos.model.IFields
import com.vividsolutions.jts.geom.Geometry
import com.vividsolutions.jts.geom.Point

import java.io.Serializable
import java.util.Collections

class JobSite : Model(), IFields, Serializable {

    var name: String = ""
    var note: String = ""

    lateinit var location: Geometry
    var street: String = ""
    var city: String = ""
    var state: String = ""
    var postalCode: String = ""
    var country: String = ""
    lateinit var fullAddress: String

    private val fieldMap = HashMap<String, String>()

    /**
     * Returns the backing map itself, so writes here show through getFields and withField.
     */
    val mutableFields get() = fieldMap

    override fun withField(name: String, value: String): JobSite {
        fieldMap[name] = value
        return this
    }

    override fun getFields(): Map<String, String> = Collections.unmodifiableMap(fieldMap)

    val siteName get() = name
    val notes get() = note
    /**
     * An unset location gives 0.0. A set geometry must be a Point, or the cast throws. The Point's
     * y holds latitude and x holds longitude.
     */
    val latitude get() = if (this::location.isInitialized) (location as Point).y else 0.0
    val longitude get() = if (this::location.isInitialized) (location as Point).x else 0.0

    fun withName(name: String): JobSite {
        this.name = name
        return this
    }

    fun withNotes(notes: String): JobSite {
        this.note = notes
        return this
    }
}
