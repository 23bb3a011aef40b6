package com.solnonia.vtlib.form.edit

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.solnonia.vtlib.util.VtActivity

/**
 * Lists the forms of the inspection given under "dvirId", with the number of areas of each.
 */
class ManageDvirActivity : VtActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dvir = appComponent.dvirUtil.getDvirById(intent.getLongExtra("dvirId", 0L))
        val rows = dvir?.dvirForms?.map { "${it.name} (${it.areas.size})" } ?: emptyList()
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        setContentView(list)
    }
}
