/*
 * A RecyclerView adapter that draws one card per DriverLogViewModel, giving each card its day's
 * date, certified status, violation count, a selection box and a row per DVIR. Selection lives in
 * the view models; changes reach the owner through DriverLogCallbacks.onLogViewModelChanged. DVIR
 * actions open a popup whose items start the DVIR screen, e-mail through DvirManager or ask the
 * callbacks to confirm removal.
 */
package com.solnonia.drivertraq.driverlog

import android.app.Activity
import android.content.Intent
import android.support.v4.app.FragmentManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import com.solnonia.drivertraq.viewlog.ViewLogActivity
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.IDriverViolation
import com.solnonia.hos.model.impl.RegulationMode
import com.solnonia.vtlib.R
import com.solnonia.vtlib.form.perform.PerformDvirActivity
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.Dvir
import com.solnonia.vtlib.util.AssetManager
import com.solnonia.vtlib.util.DvirManager
import org.joda.time.LocalDate

/**
 * One card per log day, newest first: the date, whether it is certified, its violations and the
 * day's DVIRs. A tap opens the day's log; certified days can be selected for e-mail.
 */
class DriverLogAdapter(
    private var items: MutableList<DriverLogViewModel>,
    private val activity: Activity,
    private val fragmentManager: FragmentManager,
    private val userSession: IUserSession,
    private val callbacks: DriverLogCallbacks,
    private val dvirManager: DvirManager,
    private val assetManager: AssetManager,
    private val isBigTruck: Boolean,
    private val regulationMode: RegulationMode
) : RecyclerView.Adapter<DriverLogAdapter.Holder>() {

    interface DriverLogCallbacks {
        fun confirmDvirDelete(dvir: Dvir)
        fun onLogViewModelChanged(driverLogVM: DriverLogViewModel)
    }

    /**
     * Holds the per-day state the cards draw from; the date always follows the current
     * driverDaily.
     */
    class DriverLogViewModel(var driverDaily: IDriverDaily) {
        val date: LocalDate get() = driverDaily.date
        var dvirs: List<Dvir> = emptyList()
        var violations: List<IDriverViolation> = emptyList()
        var isSelected = false
        var isExpanded = false
    }

    fun getItems(): MutableList<DriverLogViewModel> = items

    /**
     * Replaces the list without notifying the adapter, so the caller must refresh it.
     */
    fun setItems(list: MutableList<DriverLogViewModel>) {
        items = list
    }

    fun getItem(position: Int): DriverLogViewModel = items[position]

    fun clearSelection() {
        for (item in items) item.isSelected = false
    }

    /**
     * Also clears the selection of uncertified days, since each item gets the daily's certified
     * flag.
     */
    fun selectAllCertified() {
        for (item in items) item.isSelected = item.driverDaily.isCertified
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.drivertraq_driver_log_card, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val vm = items[position]
        val daily = vm.driverDaily
        holder.dateTv.text = vm.date.toString("EEE, MMM d, yyyy")
        holder.statusTv.setText(if (daily.isCertified) R.string.certified else R.string.dl_not_certified)
        holder.violationsTv.visibility = if (vm.violations.isEmpty()) View.GONE else View.VISIBLE
        holder.violationsTv.text = activity.getString(R.string.dl_violations_count, vm.violations.size)
        // The listener is removed before isChecked is set, or a recycled holder's old listener
        // would fire and change another day's view model.
        holder.selectCb.setOnCheckedChangeListener(null)
        // Only certified days can be ticked.
        holder.selectCb.isEnabled = daily.isCertified
        holder.selectCb.isChecked = vm.isSelected
        holder.selectCb.setOnCheckedChangeListener { _, checked ->
            vm.isSelected = checked
            callbacks.onLogViewModelChanged(vm)
        }
        holder.itemView.setOnClickListener {
            activity.startActivity(Intent(activity, ViewLogActivity::class.java).putExtra(ViewLogActivity.getViewDateExtra(), vm.date))
        }
        // A recycled card still holds the previous day's DVIR rows, so they are removed before
        // adding this day's.
        holder.dvirsLl.removeAllViews()
        val inflater = LayoutInflater.from(activity)
        for (dvir in vm.dvirs) {
            val row = inflater.inflate(R.layout.drivertraq_driver_log_inspection_list_row, holder.dvirsLl, false)
            row.findViewById<TextView>(R.id.inspectionListType)!!.text = dvir.inspectionType?.getLabel(activity)
            row.findViewById<TextView>(R.id.inspectionListTime)!!.text = dvir.startTime?.toString("HH:mm")
            row.findViewById<TextView>(R.id.inspectionListStatus)!!.text = dvir.status?.getLabel(activity)
            row.findViewById<ImageButton>(R.id.inspectionOverflowMenuBtn)!!.setOnClickListener { v -> showDvirMenu(v, dvir, daily) }
            holder.dvirsLl.addView(row)
        }
    }

    private fun showDvirMenu(v: View, dvir: Dvir, daily: IDriverDaily) {
        val popup = PopupMenu(activity, v)
        popup.menuInflater.inflate(R.menu.inspection_overflow_menu, popup.menu)
        // Removal is allowed only while neither the DVIR nor its day is certified.
        popup.menu.findItem(R.id.remove).isEnabled = !dvir.isCertified && !daily.isCertified
        // E-mail needs a certified DVIR whose file exists.
        popup.menu.findItem(R.id.email).isEnabled = dvir.isCertified && dvirManager.hasDvirFile(dvir, userSession)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.view -> activity.startActivity(Intent(activity, PerformDvirActivity::class.java).putExtra("dvirId", dvir.localId))
                R.id.email -> dvirManager.emailDvir(dvir, userSession)
                R.id.remove -> callbacks.confirmDvirDelete(dvir)
            }
            // Returns true for every item, so the click counts as handled even for ids not matched
            // above.
            true
        }
        popup.show()
    }

    /**
     * Looks up the card's views once per holder; a layout missing any of them fails at creation.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val dateTv: TextView = view.findViewById<TextView>(R.id.logCardDateTV)!!
        val statusTv: TextView = view.findViewById<TextView>(R.id.logCardStatusTV)!!
        val violationsTv: TextView = view.findViewById<TextView>(R.id.logCardViolationsTV)!!
        val selectCb: CheckBox = view.findViewById<CheckBox>(R.id.logCardSelectCB)!!
        val dvirsLl: LinearLayout = view.findViewById<LinearLayout>(R.id.logCardDvirsLL)!!
    }
}
