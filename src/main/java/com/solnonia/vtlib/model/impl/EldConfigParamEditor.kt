package com.solnonia.vtlib.model.impl

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.solnonia.vtlib.R

/**
 * A form row that edits one EldConfigParam. The row layout is inflated and bound while the
 * editor is constructed, so subclasses find their views in bindViews.
 */
abstract class EldConfigParamEditor(context: Context, val eldConfigParam: EldConfigParam, layoutResId: Int) :
    LinearLayout(context) {

    init {
        LayoutInflater.from(context).inflate(layoutResId, this, true)
        bindViews()
        initView()
    }

    open fun bindViews() {
        (findViewById<View>(R.id.tvLabel) as TextView).text = eldConfigParam.displayLabel
    }

    open fun initView() {
    }

    open fun validate(): Boolean = true

    fun isValid(): Boolean = validate()

    open fun setValue(value: String) {
        eldConfigParam.value = value
    }
}
