/*
 * An adapter for asset rows, each with a form spinner and a start button; it reports spinner
 * touches, form changes and start taps to the DvirFormListener. getView picks the trailer or
 * vehicle form adapter by asset type and presets the spinner from lastSelectedForms, keyed by
 * asset id.
 */
package com.solnonia.drivertraq.dvir

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.solnonia.hos.model.IAsset
import com.solnonia.hos.model.impl.AssetType
import com.solnonia.vtlib.R
import com.solnonia.vtlib.model.impl.DvirForm

/**
 * One row per asset: its name, the form to inspect it with (trailer forms for trailers, vehicle
 * forms otherwise, preset from the last choice) and the button that starts the inspection.
 */
class DvirFormListAdapter(
    context: Context,
    resource: Int,
    private val assets: List<IAsset>,
    private val lastSelectedForms: Map<Long, Long>,
    private val trailerFormAdapter: DvirFormArrayAdapter,
    private val vehicleFormAdapter: DvirFormArrayAdapter
) : ArrayAdapter<IAsset>(context, resource, assets) {

    interface DvirFormListener {
        fun onStartDvir(asset: IAsset, form: DvirForm)
        fun onDvirFormChanged(dvirFormSelected: DvirForm, equipment: IAsset)
        fun onFormSpinnerTouched(dvirFormSpinner: Spinner, motionEvent: MotionEvent)
    }

    private var listener: DvirFormListener? = null

    fun setListener(listener: DvirFormListener) {
        this.listener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Rows are recycled, so every listener below is reset for the current asset.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.dvir_form_list_row, parent, false)
        val asset = assets[position]
        val formAdapter = if (asset.assetType == AssetType.Trailer) trailerFormAdapter else vehicleFormAdapter
        view.findViewById<TextView>(R.id.dvirAssetNameTv)!!.text = asset.name
        val spinner = view.findViewById<Spinner>(R.id.dvirFormSpinner)!!
        // Cleared before the adapter and selection change, so setting them doesn't report a form
        // change for this row.
        spinner.onItemSelectedListener = null
        spinner.adapter = formAdapter
        val lastFormId = lastSelectedForms[asset.localId]
        // No stored form, or a stored id absent from the list, gives -1 and selects the first
        // form. For example, an asset missing from lastSelectedForms starts on form 0.
        val index = formAdapter.forms.indexOfFirst { it.localId == lastFormId }
        spinner.setSelection(if (index >= 0) index else 0, false)
        // Returning true consumes every touch, so the spinner never opens its own drop-down; the
        // listener decides what a touch does.
        spinner.setOnTouchListener { v, event ->
            listener?.onFormSpinnerTouched(v as Spinner, event)
            true
        }
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                listener?.onDvirFormChanged(formAdapter.getForm(pos), asset)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        view.findViewById<Button>(R.id.startDvirBtn)!!.setOnClickListener {
            // Reads the spinner's current form at tap time, which comes from the same form adapter
            // set above.
            listener?.onStartDvir(asset, spinner.selectedItem as DvirForm)
        }
        return view
    }
}
