package com.solnonia.drivertraq.equipment.manage

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import com.solnonia.vtlib.util.AssetManager

/**
 * The assets by display name, for a spinner or an auto-complete field. The auto-complete field
 * offers the assets whose names start with the typed text and takes the picked one's name.
 */
class EquipmentSpinnerAdapter(context: Context, resource: Int, private val items: MutableList<AssetManager.AssetDisplayWrapper>) :
    ArrayAdapter<AssetManager.AssetDisplayWrapper>(context, resource, items) {

    private var shown: List<AssetManager.AssetDisplayWrapper> = items

    private val nameFilter = object : Filter() {
        override fun performFiltering(prefix: CharSequence?) = FilterResults().apply {
            val matches = items.filter { prefix == null || it.name.startsWith(prefix, ignoreCase = true) }
            values = matches
            count = matches.size
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(prefix: CharSequence?, results: FilterResults) {
            shown = results.values as List<AssetManager.AssetDisplayWrapper>
            notifyDataSetChanged()
        }

        override fun convertResultToString(resultValue: Any?) = (resultValue as AssetManager.AssetDisplayWrapper).name
    }

    fun setDropDownLayout(resource: Int) = setDropDownViewResource(resource)

    /** Runs the filter again after the list was refilled. */
    fun refreshFilter() = filter.filter(null)

    override fun getCount() = shown.size

    override fun getItem(position: Int) = shown[position]

    override fun getFilter(): Filter = nameFilter

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as TextView).apply { text = getItem(position).name }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getDropDownView(position, convertView, parent) as TextView).apply { text = getItem(position).name }
}
