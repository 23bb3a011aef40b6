package com.solnonia.drivertraq.dvir

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.solnonia.vtlib.model.impl.DvirForm

/**
 * The DVIR forms by name. In a spinner the rows are not selectable (a tap opens the form picker
 * instead); the picker's list turns selection on.
 */
class DvirFormArrayAdapter(context: Context?, val forms: List<DvirForm>) :
    ArrayAdapter<DvirForm>(context!!, android.R.layout.simple_spinner_item, forms) {

    private var selectionEnabled = false

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    fun getForm(position: Int): DvirForm = forms[position]

    fun setSelectionEnabled(enabled: Boolean) {
        selectionEnabled = enabled
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as TextView).apply { text = forms[position].name }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getDropDownView(position, convertView, parent) as TextView).apply { text = forms[position].name }

    override fun isEnabled(position: Int): Boolean = selectionEnabled

    override fun areAllItemsEnabled(): Boolean = selectionEnabled
}
