/*
 * Spinner adapter that labels each State with its getStateName() followed by its name in
 * parentheses. getView and getDropDownView both pass dropDownResourceId to bindView, so one layout
 * serves the closed spinner and its rows until setDropDownViewResource replaces it. The view is
 * cast to TextView, so the layout must have a TextView root.
 */
package com.solnonia.drivertraq.driver_documents

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.solnonia.hos.model.impl.State

class StateAdapter(context: Context, resource: Int, objects: Array<State>) : ArrayAdapter<State>(context, resource, objects) {

    private var dropDownResourceId = resource
    private val inflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return bindView(position, convertView, parent, dropDownResourceId)
    }

    private fun bindView(position: Int, convertView: View?, parent: ViewGroup, resId: Int): View {
        // A given convertView is reused; otherwise the current layout is inflated without being
        // attached to parent.
        val str = convertView ?: inflater.inflate(resId, parent, false)
        val item = getItem(position)!!
        val textView = str as TextView
        textView.text = "${item.getStateName()} (${item.name})"

        return textView
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return bindView(position, convertView, parent, dropDownResourceId)
    }

    /**
     * Only stores the new layout id; views already bound keep the old one until they are inflated
     * again.
     */
    override fun setDropDownViewResource(resource: Int) {
        dropDownResourceId = resource
    }

}
