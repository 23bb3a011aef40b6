/*
 * Edits one ELD config parameter with a spinner. The label array fills the spinner, and the chosen
 * position picks the value at the same index in the value array, which is written back to the
 * parameter.
 */
package com.solnonia.vtlib.model.impl

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.solnonia.vtlib.R

import java.util.Arrays

open class SpinnerEldConfigParamEditor(
    context: Context,
    configParam: EldConfigParam,
    labelResourceId: Int,
    valueResourceId: Int = -1
) : EldConfigParamEditor(context, configParam, R.layout.form_row_spinner),
    AdapterView.OnItemSelectedListener {

    /**
     * Values match the labels by index; with no value array (-1), the labels themselves are stored
     * as values.
     */
    private val valueList: List<String> = if (valueResourceId != -1) {
        Arrays.asList(*context.resources.getStringArray(valueResourceId))
    } else {
        Arrays.asList(*context.resources.getStringArray(labelResourceId))
    }

    private lateinit var spinner: Spinner

    /**
     * Reads spinner, so bindViews must already have assigned it when this block runs, or the
     * lateinit access throws.
     */
    init {
        spinner.adapter =
            ArrayAdapter(
                context,
                android.R.layout.simple_spinner_dropdown_item,
                context.resources.getStringArray(labelResourceId)
            )
        spinner.setSelection(valueList.indexOf(eldConfigParam.value))
    }

    override fun bindViews() {
        super.bindViews()
        spinner = findViewById<View>(R.id.spValue) as Spinner
        spinner.onItemSelectedListener = this
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // Needs both arrays to share length and order; a shorter value array throws
        // IndexOutOfBoundsException.
        eldConfigParam.value = valueList[position]
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
        // Do nothing
    }
}
