/*
 * An activity that builds a plain text list of the driver's DVIRs for today and the 13 days
 * before. Each line holds the start time, inspection type and condition. Days are visited from
 * today backwards, so rows come newest day first, and days without a daily are skipped.
 */
package com.solnonia.drivertraq.dvir

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.solnonia.vtlib.util.VtActivity
import org.joda.time.LocalDate

/**
 * Lists the driver's inspections of the last days, newest first.
 */
class DvirHistoryActivity : VtActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rows = ArrayList<String>()
        val today = LocalDate.now()
        for (i in 0 until HISTORY_DAYS) {
            val day = hosAlg.getDailyForDate(today.minusDays(i)) ?: continue
            for (dvir in appComponent.dvirUtil.getDriverDvirs(userPrefs, day)) {
                // A DVIR with no condition shows an empty last column.
                rows.add("${dvir.startTime?.toString("yyyy-MM-dd HH:mm")}  ${dvir.inspectionType?.getLabel(this)}  ${dvir.condition?.label ?: ""}")
            }
        }
        val list = ListView(this)
        list.emptyView = null
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        setContentView(list)
    }

    companion object {
        private const val HISTORY_DAYS = 14
    }
}
