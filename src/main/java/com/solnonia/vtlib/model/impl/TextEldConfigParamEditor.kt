/*
 * Binds an EditText to the param: the field is filled from the param, then each edit is copied
 * back into it.
 */
package com.solnonia.vtlib.model.impl

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

import com.solnonia.vtlib.R

/**
 * A text row; what is typed is written to the param as it changes.
 */
open class TextEldConfigParamEditor(context: Context, configParam: EldConfigParam) :
    EldConfigParamEditor(context, configParam, R.layout.form_row_text) {

    /**
     * Assigned in bindViews, which runs during the superclass init. An initializer here would run
     * later and overwrite it.
     */
    lateinit var editText: EditText

    override fun bindViews() {
        super.bindViews()
        editText = findViewById<View>(R.id.etValue) as EditText
        // Filled before the watcher is attached, so loading the initial value does not write back.
        editText.setText(eldConfigParam.value)
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                eldConfigParam.value = s.toString()
            }
        })
    }

    override fun setValue(value: String) {
        editText.setText(value)
    }
}
