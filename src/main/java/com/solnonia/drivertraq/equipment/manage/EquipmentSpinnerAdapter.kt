package com.solnonia.drivertraq.equipment.manage

import android.content.Context
import android.widget.ArrayAdapter
import com.solnonia.vtlib.util.AssetManager

/**
 * The assets by display name, for a spinner or an auto-complete field.
 */
class EquipmentSpinnerAdapter(context: Context, resource: Int, items: MutableList<AssetManager.AssetDisplayWrapper>) :
    ArrayAdapter<AssetManager.AssetDisplayWrapper>(context, resource, items) {

    fun setDropDownLayout(resource: Int) = setDropDownViewResource(resource)

    /** Runs the filter again after the list was refilled. */
    fun refreshFilter() = filter.filter(null)
}
