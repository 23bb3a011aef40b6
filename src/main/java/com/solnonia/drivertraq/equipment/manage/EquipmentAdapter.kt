/*
 * Binds a list of IAsset to list rows that show name, description, VIN or timestamp, and asset
 * type, each row with edit and delete buttons. The four permission flags are read once, in the
 * constructor, for the given user, so a permission change shows only in a new adapter.
 * setEquipments swaps the list and notifies the list view, and getView reuses rows through a
 * ViewHolder kept in the row's tag. Button clicks pass through ClickGuard and then go to the
 * optional listener; with no listener set they do nothing.
 */
package com.solnonia.drivertraq.equipment.manage

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.TextView
import com.solnonia.drivertraq.certify.ClickGuard
import com.solnonia.hos.model.IAsset
import com.solnonia.hos.model.impl.AssetType
import com.solnonia.hos.model.impl.UserPermission
import com.solnonia.vtlib.R
import com.solnonia.vtlib.util.UserPermissionChecker

class EquipmentAdapter(context: Context, userId: Long, userUtils: UserPermissionChecker, equipments: List<IAsset>) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val canEditVehicle = userUtils.hasAnyPermission(userId, UserPermission.PERM_EDIT_VEHICLE)
    private val canEditTrailer = userUtils.hasAnyPermission(userId, UserPermission.PERM_EDIT_TRAILER)
    private val canDeleteVehicle = userUtils.hasAnyPermission(userId, UserPermission.PERM_DELETE_VEHICLE)
    private val canDeleteTrailer = userUtils.hasAnyPermission(userId, UserPermission.PERM_DELETE_TRAILER)

    private var equipments: List<IAsset> = equipments

    var listener: EquipmentListener? = null

    /**
     * Keeps the given list reference as is, and notifyDataSetChanged makes the list view call
     * getCount and getView again.
     */
    fun setEquipments(equipments: List<IAsset>) {
        this.equipments = equipments
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return equipments.size
    }

    override fun getItem(i: Int): Any? {
        return getEquipment(i)
    }

    override fun getItemId(i: Int): Long {
        // The row id is the asset's localId, so two assets with the same localId share a row id.
        return equipments[i].localId
    }

    /**
     * Positions outside 0 until getCount throw, as List.get does.
     */
    fun getEquipment(position: Int): IAsset {
        return this.equipments[position]
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
        val equipment = getEquipment(i)

        val rowView = view ?: inflater.inflate(R.layout.equipment_list_row, viewGroup, false)
        val viewHolder = rowView.tag as ViewHolder? ?: ViewHolder(rowView)

        // Keeping the holder in the tag lets a recycled row skip the findViewById lookups on its
        // next bind.
        rowView.tag = viewHolder

        viewHolder.nameView.text = equipment.name
        viewHolder.plateView.text = equipment.description

        // Drop the first character when the VIN contains a dash
        val vin = equipment.vin
        // Example: "X12-34" shows as "12-34", because the dash may sit anywhere, while "-" alone
        // becomes an empty string.
        viewHolder.vinView.text = if (vin.contains("-"))
            vin.substring(1)
        else
            vin

        // A non-null timestamp overwrites the VIN text set above, so the VIN column then shows the
        // timestamp's toString.
        if (equipment.timestamp != null) {
            viewHolder.vinView.text = equipment.timestamp.toString()
        }

        viewHolder.typeView.text = equipment.assetType.name

        // && binds tighter than ||, so this reads (Trailer and canEditTrailer) or (Vehicle and
        // canEditVehicle); any other asset type never gets the button.
        if (equipment.assetType == AssetType.Trailer && canEditTrailer ||
                equipment.assetType == AssetType.Vehicle && canEditVehicle) {
            viewHolder.editButton.visibility = View.VISIBLE
            // The listener is set again on every bind so a recycled row calls back with this
            // position's asset, not the one it showed before.
            viewHolder.editButton.setOnClickListener { v ->
                if (ClickGuard.isDoubleClick()) {
                    return@setOnClickListener
                }
                listener?.onEditClick(equipment)
            }
        } else {
            viewHolder.editButton.visibility = View.INVISIBLE
        }
        if (equipment.assetType == AssetType.Trailer && canDeleteTrailer ||
                equipment.assetType == AssetType.Vehicle && canDeleteVehicle) {
            viewHolder.deleteButton.visibility = View.VISIBLE
            viewHolder.deleteButton.setOnClickListener { v ->
                if (ClickGuard.isDoubleClick()) {
                    return@setOnClickListener
                }
                listener?.onDeleteClick(equipment)
            }
        } else {
            viewHolder.deleteButton.visibility = View.INVISIBLE
        }

        // The stripe is set on every bind, so recycled rows follow their new position: 0, 2, 4 get
        // the even drawable and 1, 3 the odd one.
        if (i % 2 == 0) rowView.setBackgroundResource(R.drawable.list_view_even_row) else rowView.setBackgroundResource(R.drawable.list_view_odd_row)

        return rowView
    }

    /**
     * Looks up the six child views once per inflated row.
     */
    private class ViewHolder(row: View) {
        val nameView: TextView
        val typeView: TextView
        val vinView: TextView
        val plateView: TextView
        val editButton: ImageButton
        val deleteButton: ImageButton

        init {

            nameView = row.findViewById(R.id.equipmentNameTv)
            typeView = row.findViewById(R.id.equipmentTypeTv)
            plateView = row.findViewById(R.id.licensePlateTv)
            vinView = row.findViewById(R.id.vinTv)
            editButton = row.findViewById(R.id.editEquipmentBtn)
            deleteButton = row.findViewById(R.id.deleteEquipmentBtn)
        }
    }

    /**
     * Receives the clicked row's asset, but only after ClickGuard has let the click through.
     */
    interface EquipmentListener {
        fun onEditClick(equipment: IAsset)

        fun onDeleteClick(equipment: IAsset)
    }
}
