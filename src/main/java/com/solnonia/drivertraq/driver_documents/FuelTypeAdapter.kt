/*
 * Spinner adapter that shows each FuelType by its displayName. The closed view and the drop-down
 * rows both go through bindView and use dropDownResourceId, which starts as the constructor layout
 * and changes when setDropDownViewResource is called. The inflated or recycled view is cast to
 * TextView, so the layout's root must be a TextView.
 */
package com.solnonia.drivertraq.driver_documents

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.solnonia.vtlib.model.impl.FuelType

class FuelTypeAdapter(context: Context, resId: Int, fuelTypes: Array<FuelType>)
    : ArrayAdapter<FuelType>(context, resId, fuelTypes) {

    private var dropDownResourceId = resId
    private val inflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return bindView(position, convertView, parent, dropDownResourceId)
    }

    private fun bindView(position: Int, convertView: View?, parent: ViewGroup, resId: Int): View {
        // A recycled view is reused as it is; a new one is inflated only when none is given.
        val str = convertView ?: inflater.inflate(resId, parent, false)
        val item = getItem(position)!!
        val textView = str as TextView
        textView.text = item.displayName

        return textView
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return bindView(position, convertView, parent, dropDownResourceId)
    }

    /**
     * Stores the layout for later bindView calls without calling the superclass.
     */
    override fun setDropDownViewResource(resId: Int) {
        dropDownResourceId = resId
    }

}
