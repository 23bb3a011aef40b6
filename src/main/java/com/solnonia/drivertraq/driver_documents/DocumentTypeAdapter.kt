/*
 * Adapts a fixed list of DocumentType values for a spinner-style widget and shows each one's
 * display name. The closed view and the dropdown rows both go through createViewFromResource and
 * differ only in the layout passed in. The closed-view layout is fixed at construction, while
 * setDropDownResource changes only the dropdown layout.
 */
package com.solnonia.drivertraq.driver_documents

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.solnonia.vtlib.model.impl.DocumentType

class DocumentTypeAdapter(
    private val context: Context,
    private var dropDownResource: Int,
    private val documentTypes: List<DocumentType>
) : BaseAdapter() {

    private val itemResource: Int

    init {
        // Copied once from the constructor argument, so later setDropDownResource calls leave the
        // closed view's layout unchanged.
        itemResource = dropDownResource
    }

    override fun getItem(position: Int): Any {
        return getDocumentType(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun setDropDownResource(dropDownResource: Int) {
        this.dropDownResource = dropDownResource
    }

    override fun getCount(): Int {
        return documentTypes.size
    }

    fun getDocumentType(position: Int): DocumentType {
        return documentTypes[position]
    }

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        return createViewFromResource(position, convertView, parent, itemResource)
    }

    override fun getDropDownView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        return createViewFromResource(position, convertView, parent, dropDownResource)
    }

    private fun createViewFromResource(position: Int, convertView: View?, parent: ViewGroup, resource: Int): View {
        val view: View
        val text: TextView

        // A recycled convertView is reused as it is, and only its text is replaced.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(resource, parent, false)
        } else {
            view = convertView
        }

        val documentType = getDocumentType(position)
        // The inflated or recycled view is cast directly, so every layout given to this adapter
        // must have a TextView as its root, or a ClassCastException is thrown.
        text = view as TextView

        if (documentType != null) {
            text.text = documentType.getDisplayName(context)
        }

        return view
    }
}
