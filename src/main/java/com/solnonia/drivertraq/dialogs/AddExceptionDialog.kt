/*
 * Lets a driver choose hours-of-service exceptions for one day's daily record and edit its remarks
 * text. In debug mode it also lets the driver override cycle, cargo and day start hour, or delete
 * all events. onCreateDialog reads the date argument, loads that day's daily and fills the list
 * and fields. onStart wires the OK button so that validation and confirm dialogs can keep the
 * dialog open, and saveExceptions then writes the choices out. The selectedExceptions set is the
 * working state that list clicks, warning dialogs, confirm results and saving all read and change.
 * A change helper, registered from onResume to onPause, reloads the daily when it changes
 * elsewhere.
 */
package com.solnonia.drivertraq.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.impl.Cargo
import com.solnonia.hos.model.impl.Country
import com.solnonia.hos.model.impl.Cycle
import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.HosException
import com.solnonia.hvat.helper.DriverDailyChangeHelper
import com.solnonia.vtlib.R
import com.solnonia.vtlib.commands.ConnectionEventWriter
import com.solnonia.vtlib.commands.EventFactory
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.dialogs.ErrorMessageDialog
import com.solnonia.vtlib.dialogs.MessageDialog
import com.solnonia.vtlib.events.VbusDataHolder
import com.solnonia.vtlib.di.component.AppComponent
import com.solnonia.vtlib.di.component.DaggerFragmentComponent
import com.solnonia.vtlib.model.impl.VbusData
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.provider.asset.DriverDailyAdapter
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.util.DriverDailyManager
import com.solnonia.vtlib.util.HistoryUtils
import com.solnonia.vtlib.util.HosExceptionMatcher
import com.solnonia.vtlib.util.VbusServiceManager
import com.solnonia.vtlib.util.LocalizedStrings
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.LocalTime
import java.util.ArrayList
import java.util.EnumSet
import javax.inject.Inject

/**
 * The item-selected listener methods have empty bodies; spinner choices are read only when saving.
 */
open class AddExceptionDialog : BaseDialogFragment(), AdapterView.OnItemSelectedListener, DriverDailyChangeHelper.DataChangeCallback {

    @Inject
    lateinit var driverDailyUtil: DriverDailyManager

    @Inject
    lateinit var driverDailyDbHelper: DriverDailyAdapter

    @Inject
    lateinit var eventFactory: EventFactory

    @Inject
    lateinit var syncHelper: SyncRequestManager

    @Inject
    lateinit var devicePrefs: VtDevicePreferences

    /**
     * Replaced in onDataChanged when the stored daily changes; date stays fixed from the
     * arguments.
     */
    private lateinit var daily: IDriverDaily
    private lateinit var date: LocalDate

    private lateinit var dataChangeHelper: DriverDailyChangeHelper<*>
    /**
     * The working selection. It starts empty, loadExceptions seeds it from the daily, list clicks
     * and warning dialogs edit it, and saveExceptions diffs it against the daily's stored set.
     */
    private val selectedExceptions = EnumSet.noneOf(HosException::class.java)
    /**
     * The exceptions the list shows, null until loadExceptions. Its iteration order gives the row
     * positions that setExceptionChecked relies on.
     */
    private var exceptions: EnumSet<HosException>? = null
    private lateinit var country: Country

    private lateinit var lvExceptions: ListView
    private lateinit var etExceptionRemarks: EditText

    /**
     * Debug-only views, assigned only when isDebugMode is true; every read of them sits behind the
     * same check.
     */
    private lateinit var dvOptionCycleTypeSp: Spinner
    private lateinit var dvOptionCargoTypeSp: Spinner
    private lateinit var dvOptionStartHourOfDay: Spinner
    private lateinit var etCoDriver: EditText

    override fun injectComponent(applicationComponent: AppComponent) {
        DaggerFragmentComponent.builder().appComponent(applicationComponent).fragment(this).build().inject(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val dialogLayout = R.layout.dialog_driver_option_add_exception
        val contentView = inflater.inflate(dialogLayout, LinearLayout(activity), false)

        // Requires the date argument that newInstance always puts in; without it the cast fails.
        date = arguments?.getSerializable(ARG_DATE) as LocalDate
        daily = hosAlgorithm.getDailyForDate(date)
        country = hosAlgorithm.country

        dataChangeHelper = DriverDailyChangeHelper(
            appContext.contentResolver,
            driverDailyDbHelper,
            daily,
            this
        )

        lvExceptions = contentView.findViewById(R.id.lvExceptions)
        // Tapping a row flips both the checkbox and the set. Only checking an exception can raise
        // a warning, and each warning may undo the check.
        lvExceptions.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>, view: View, position: Int, id: Long
            ) {
                val cb: CheckBox = view.findViewById(R.id.cbException)
                val adapter = parent.adapter as ExceptionAdapter
                val exc = adapter.getItem(position)

                if (cb.isChecked) {
                    cb.isChecked = false
                    selectedExceptions.remove(exc)
                } else {
                    cb.isChecked = true
                    selectedExceptions.add(exc)
                    when (exc) {
                        HosException.Agricultural -> showAgriculturalWarning()
                        HosException.DrivingWindow16Hour -> checkSixteenHourWarning()
                        HosException.OilFieldOperations -> showSeventyHourWarning()
                        else -> {}
                    }
                }
            }
        }

        etExceptionRemarks = contentView.findViewById(R.id.etExceptionRemarks)

        if (devicePrefs.isDebugMode) {
            contentView.findViewById<LinearLayout>(R.id.dvOptionRulesLl).visibility = View.VISIBLE
            dvOptionCycleTypeSp = contentView.findViewById(R.id.dvOptionCycleTypeSp)
            dvOptionCargoTypeSp = contentView.findViewById(R.id.dvOptionCargoTypeSp)
            dvOptionStartHourOfDay = contentView.findViewById(R.id.dvOptionStartHourOfDay)
            etCoDriver = contentView.findViewById(R.id.dvOptionCoDriverEt)

            contentView.findViewById<View>(R.id.deleteAllEventsBtn).setOnClickListener {
                val title = appContext.getString(R.string.warning)
                val message = appContext.getString(
                    R.string.except_warning_message_delete_all_events
                )
                // The pattern yields the full weekday name, abbreviated month and two-digit day of
                // the dialog's date.
                val formattedMessage = String.format(message, date.toString("EEEE MMM dd"))
                val dialog = ConfirmDialog.newInstance(title, formattedMessage, null)
                // The answer comes back through onActivityResult under CONFIRM_DELETE_ALL_EVENTS.
                dialog.setTargetFragment(this@AddExceptionDialog, CONFIRM_DELETE_ALL_EVENTS)
                dialog.show(requireFragmentManager(), "DeleteEvents")
            }
        }

        // Must run after the debug views are found, since populateFields fills them when debug
        // mode is on.
        populateFields()

        val titleText = arguments?.getString(ARG_TITLE)
        val builder = AlertDialog.Builder(requireContext())

        builder.setTitle(titleText)
            .setView(contentView)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok, null) // Set behavior later in onStart() (to prevent dialog dismissal)

        return builder.create()
    }

    /**
     * Runs at creation and again after onDataChanged. loadExceptions only adds to
     * selectedExceptions, so a repeat caller must clear the set first.
     */
    private fun populateFields() {
        if (devicePrefs.isDebugMode) {
            etCoDriver.setText(daily.users.joinToString(", ", transform = { it.lastName }))
            setupCargoSpinner()
            setupCycleSpinner()
            setupStartHourSpinner()
        }

        // The remarks field starts with the daily's carrier name; on save its text is stored as
        // the company name.
        etExceptionRemarks.setText(daily.carrierName)

        loadExceptions()
    }

    override fun onStart() {
        super.onStart()
        // With no dialog there are no buttons to wire, so nothing is set up.
        val dialog = dialog as AlertDialog? ?: return

        val buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

        // Checks run in order: a blank remark with any exception selected is an error; otherwise a
        // waiting-at-site event without oil field operations asks for confirmation; otherwise the
        // choices are saved. In the first two cases the dialog stays open.
        buttonPositive.setOnClickListener {
            val companyName = etExceptionRemarks.text.toString()

            if (selectedExceptions.size > 0 && companyName.isBlank()) {
                val message = appContext.getString(
                    R.string.except_error_message_reason_empty
                )

                ErrorMessageDialog.newInstance(message)
                    .show(requireFragmentManager(), "ExceptReasonEmpty")

                // Clears whitespace-only text so the field shows empty along with its error style.
                etExceptionRemarks.setText("")
                etExceptionRemarks.setBackgroundResource(R.drawable.edit_text_error_style)
                etExceptionRemarks.requestFocus()

            } else if (!selectedExceptions.contains(HosException.OilFieldOperations)
                && hasWaitingAtSite()
            ) {
                val title = appContext.getString(R.string.warning)
                val message = appContext.getString(
                    R.string.except_warning_message_convert_waitingAtSite
                )
                val dialog = ConfirmDialog.newInstance(title, message, null)
                dialog.setTargetFragment(this@AddExceptionDialog, CONFIRM_CHANGE_EXCEPTION)
                dialog.show(requireFragmentManager(), "ChangeException")

            } else {
                saveAndDismiss()
            }
        }

        buttonNegative.setOnClickListener { dismiss() }
    }

    /**
     * Looks for a WaitingAtSite event in the history between the daily's start time and exactly
     * one day later.
     */
    private fun hasWaitingAtSite(): Boolean {
        val historyList = hosAlgorithm.history
        val start = daily.startTime
        val end = start.plusDays(1)
        return HistoryUtils
            .getHistoryInRange(historyList, start, end)
            .any { history -> history.eventType == EventType.WaitingAtSite }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // On OK the choices are saved. Otherwise oil field operations is put back in the set
            // and shown checked, so the next OK press skips the waiting-at-site prompt.
            CONFIRM_CHANGE_EXCEPTION -> {
                if (resultCode == Activity.RESULT_OK) {
                    saveAndDismiss()
                } else {
                    selectedExceptions.add(HosException.OilFieldOperations)
                    setExceptionChecked(HosException.OilFieldOperations, true)
                }
            }

            CONFIRM_DELETE_ALL_EVENTS -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Runs only after the driver confirms the delete prompt; the writer gets the
                    // current daily.
                    ConnectionEventWriter(userSession).write(daily)
                }
            }
        }
    }

    /**
     * The helper listens only while the dialog is resumed, so changes made while paused are not
     * reported.
     */
    override fun onResume() {
        super.onResume()
        dataChangeHelper.register()
    }

    override fun onPause() {
        super.onPause()
        dataChangeHelper.unregister()
    }

    /**
     * Saves first, then tells the target fragment RESULT_OK with an empty Intent, then closes.
     */
    private fun saveAndDismiss() {
        saveExceptions()
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
        dismiss()
    }

    /**
     * Diffs the selection against the daily's stored set. Example: stored {A, B} and selected {B,
     * C} give add {C} and remove {A}.
     */
    private fun saveExceptions() {
        val exceptionsToAdd = EnumSet.copyOf(selectedExceptions)
        exceptionsToAdd.removeAll(daily.exceptions)

        val exceptionsToRemove = EnumSet.copyOf(daily.exceptions)
        exceptionsToRemove.removeAll(selectedExceptions)

        // Debug overrides go into the daily. The user's preferences change only when the dialog's
        // date is today by hosAlgorithm's local date.
        if (devicePrefs.isDebugMode) {
            val cycleType = dvOptionCycleTypeSp.selectedItem as Cycle
            val cargoType = dvOptionCargoTypeSp.selectedItem as Cargo
            val country = cycleType.country
            // The spinner position is taken as the hour, so position 6 becomes 06:00.
            val startHour = dvOptionStartHourOfDay.selectedItemPosition

            daily.previousCycle = cycleType
            daily.cargo = cargoType
            daily.startClock = LocalTime(startHour, 0)

            if (hosAlgorithm.toLocalDate(DateTime.now()) == date) {
                userPreferenceUtil.cycle = cycleType
                userPreferenceUtil.cargo = cargoType
                userPreferenceUtil.country = country
                userPreferenceUtil.setDayStartTime(LocalTime(startHour, 0))
            }
        }

        // Events are stamped on the daily's date at the current time of day.
        val dt = daily.date.toDateTimeAtCurrentTime()
        // Requires that a VbusDataHolder sticky event has already been posted.
        val vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData

        if (exceptionsToAdd.isNotEmpty()) {
            eventFactory.createAddExceptionsEvent(userSession, vbusData, dt, exceptionsToAdd).execute()

            // Adding NotCmv also logs a personal-use event unless the history entry before dt is
            // OnDuty.
            if (exceptionsToAdd.contains(HosException.NotCmv)) {
                logEventIfNotOnDuty(dt, vbusData)
            }
        }

        if (exceptionsToRemove.isNotEmpty()) {
            eventFactory.createRemoveExceptionsEvent(
                userSession, vbusData, dt, exceptionsToRemove
            ).execute()
        }

        // Compared before setExceptions overwrites the stored set; the result only decides whether
        // the algorithm refreshes that day.
        val dailyChanged = daily.exceptions != selectedExceptions
        daily.setExceptions(selectedExceptions)
        daily.setCompanyName(etExceptionRemarks.text.toString())

        driverDailyUtil.updateDaily(userSession, daily)

        // The preference takes the selection whatever date the dialog is for, unlike the debug
        // overrides above.
        userPreferenceUtil.setHosExceptions(selectedExceptions)

        syncHelper.syncUserPreferences(SyncType.INCREMENTAL_SYNC, userSession)

        if (dailyChanged) hosAlgUpdateManager.refreshForDate(daily.startTime)
    }

    private fun logEventIfNotOnDuty(dt: DateTime, vbusData: VbusData) {
        val historyList = hosAlgorithm.history
        // Takes the history entry at the index findPrevHistoryIndex gives for dt; that index must
        // lie within the list.
        val prevAtFix = historyList[HistoryUtils.findPrevHistoryIndex(historyList, dt)]

        if (prevAtFix.eventType != EventType.OnDuty) {
            eventFactory.createDriverPersonalUseEvent(userSession, vbusData, "", dt).execute()
        }
    }

    /**
     * In debug mode the list holds only the exceptions for the preferred cycle. Otherwise those
     * are added to the account's allowed exceptions.
     */
    private fun loadExceptions() {
        exceptions = acctPropUtils.allowedHosExceptions
        val dailyExceptions = HosException.exceptionsForCycle(userPreferenceUtil.cycle)

        if (devicePrefs.isDebugMode) {
            exceptions = dailyExceptions
        } else {
            exceptions?.addAll(dailyExceptions as Iterable<HosException>)
        }

        // Every stored exception is selected, even one the list does not show, so it stays on the
        // daily when saving.
        selectedExceptions.addAll(daily.exceptions)

        val exceptionsList = ArrayList(exceptions)
        val adapter = ExceptionAdapter(exceptionsList)
        lvExceptions.adapter = adapter
    }

    /**
     * getView reads each row's checked state from selectedExceptions every time, so recycled and
     * scrolled rows match the selection. Title and summary are localized by key, with the
     * exception's own text as fallback.
     */
    private inner class ExceptionAdapter(
        private val exceptions: List<HosException>
    ) : ArrayAdapter<HosException>(
        requireActivity(), R.layout.exception_list_row, exceptions
    ) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: requireActivity().layoutInflater.inflate(
                R.layout.exception_list_row, parent, false
            )

            val cbException: CheckBox = view.findViewById(R.id.cbException)
            val tvException: TextView = view.findViewById(R.id.tvException)

            val exc = exceptions[position]
            val title = LocalizedStrings.getString(
                appContext,
                exc.descriptionKey,
                exc.description
            )
            val description = LocalizedStrings.getString(
                appContext,
                exc.summaryKey,
                exc.summary
            )

            cbException.text = title
            cbException.isChecked = selectedExceptions.contains(exc)
            // Row text is the regulation, two spaces, a dash, two spaces, then the localized
            // summary.
            tvException.text = "${exc.regulation}  -  $description"

            return view
        }
    }

    /**
     * ListView children exist only for visible rows, so the list index is shifted by the first
     * visible position. Example: index 7 with first visible 5 gives child 2. An off-screen or
     * missing row gives no child and returns; getView restores its state later from the set.
     */
    private fun setExceptionChecked(exception: HosException, checked: Boolean) {
        val position = ArrayList(exceptions).indexOf(exception) - lvExceptions.firstVisiblePosition
        val child = lvExceptions.getChildAt(position) ?: return
        val cbException = child.findViewById<CheckBox>(R.id.cbException)
        cbException.isChecked = checked
    }

    /**
     * Warns only when the daily's cycle for the country is neither US70hr8days nor Texas70hr7days.
     * Declining unselects oil field operations. Accepting sets the daily's previous cycle to
     * US70hr8days and, for today only, the tertiary cycle and country preferences.
     */
    private fun showSeventyHourWarning() {
        if (daily.getCycleFor(country) != Cycle.US70hr8days &&
                daily.getCycleFor(country) != Cycle.Texas70hr7days) {
            val dialog = ConfirmDialog.newInstance(
                appContext.getString(R.string.except_warning_title_70hour8days),
                appContext.getString(R.string.except_warning_message_70hour8days),
                null
            )

            dialog.setListener(object : ConfirmDialog.AlertDialogListener {
                override fun onNegativeClick(dialog: DialogFragment) {
                    selectedExceptions.remove(HosException.OilFieldOperations)
                    setExceptionChecked(HosException.OilFieldOperations, false)
                }

                override fun onNeutralClick(dialog: DialogFragment) {}

                override fun onPositiveClick(dialog: DialogFragment) {
                    daily.previousCycle = Cycle.US70hr8days

                    if (hosAlgorithm.toLocalDate(DateTime.now()) == date) {
                        userPreferenceUtil.tertiaryCycle = Cycle.US70hr8days
                        userPreferenceUtil.country = Country.USA
                    }
                }
            })
            dialog.show(requireFragmentManager(), "ChangeException")
        }
    }

    /**
     * Always shown when agricultural is checked, using the 70-hour title string. Declining
     * unselects it and accepting re-checks its box.
     */
    private fun showAgriculturalWarning() {
        val dialog = ConfirmDialog.newInstance(
            appContext.getString(R.string.except_warning_title_70hour8days),
            appContext.getString(R.string.except_warning_message_Agricultural_Operations),
            null
        )

        dialog.setListener(object : ConfirmDialog.AlertDialogListener {
            override fun onNegativeClick(dialog: DialogFragment) {
                selectedExceptions.remove(HosException.Agricultural)
                setExceptionChecked(HosException.Agricultural, false)
            }

            override fun onNeutralClick(dialog: DialogFragment) {}

            override fun onPositiveClick(dialog: DialogFragment) {
                setExceptionChecked(HosException.Agricultural, true)
            }
        })

        dialog.show(requireFragmentManager(), "ChangeException")
    }

    /**
     * Rejects the 16-hour exception when the matcher finds its remark already added and the daily
     * does not already hold it. Re-selecting one the daily already has is allowed.
     */
    private fun checkSixteenHourWarning() {
        val exception = HosException.DrivingWindow16Hour
        val hasAddedRemark = HosExceptionMatcher(hosAlgorithm).hasAddedRemark(exception)

        if (!daily.exceptions.contains(exception) && hasAddedRemark) {
            val errorMessage = getString(R.string.except_error_message_already_used)
            ErrorMessageDialog.newInstance(String.format(errorMessage, exception.description))
                .show(requireFragmentManager(), "ErrorExceptionAlreadyUsed")
            selectedExceptions.remove(exception)
            setExceptionChecked(exception, false)
        }
    }

    /**
     * Selects the cargo's index in the enum order; with no match the spinner stays at position 0.
     */
    private fun setupCargoSpinner() {
        val cargoTypes = Cargo.values()
        val aa = ArrayAdapter<Cargo>(
            requireContext(), android.R.layout.simple_spinner_item
        )
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        aa.addAll(*cargoTypes)

        dvOptionCargoTypeSp.adapter = aa

        val cargo = daily.cargo

        for (i in cargoTypes.indices) {
            if (cargo == cargoTypes[i]) {
                dvOptionCargoTypeSp.setSelection(i)
            }
        }
    }

    private fun setupCycleSpinner() {
        val cycles = Cycle.values()
        val aa = ArrayAdapter<Cycle>(activity, android.R.layout.simple_spinner_item)
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        aa.addAll(*cycles)

        dvOptionCycleTypeSp.adapter = aa

        // The spinner shows the daily's cycle for the current country, not its stored previous
        // cycle.
        val cycle = daily.getCycleFor(country)

        for (i in cycles.indices) {
            if (cycle == cycles[i]) {
                dvOptionCycleTypeSp.setSelection(i)
            }
        }
    }

    /**
     * Position equals hour of day both here and in saveExceptions. Both option arrays must
     * therefore start at hour 0 with one entry per hour.
     */
    private fun setupStartHourSpinner() {
        val is24HourFormat = DateFormat.is24HourFormat(appContext)

        val options = if (is24HourFormat) {
            R.array.hos_start_hour_options_24hours_format
        } else {
            R.array.hos_start_hour_options
        }

        val aa = ArrayAdapter.createFromResource(
            requireContext(), options, android.R.layout.simple_spinner_item
        )
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        dvOptionStartHourOfDay.adapter = aa
        dvOptionStartHourOfDay.setSelection(daily.startClock.hourOfDay)
    }

    /**
     * Reloads the daily by local id and keeps the old one if the lookup finds nothing. The driver
     * is told, and unsaved picks are dropped before the fields are filled again.
     */
    override fun onDataChanged(localId: Long, remoteId: Long) {
        val d = driverDailyDbHelper.findById(localId) as IDriverDaily?

        if (d != null) {
            daily = d
        }

        MessageDialog.newInstance(
            getString(R.string.warning_driver_daily_updated_title),
            getString(R.string.warning_driver_daily_updated_message),
            getString(R.string.ok),
            null
        ).show(requireFragmentManager(), null)

        selectedExceptions.clear()

        populateFields()
    }

    companion object {

        private const val CONFIRM_CHANGE_EXCEPTION = 1
        private const val CONFIRM_DELETE_ALL_EVENTS = 2
        private const val ARG_DATE = "date"
        private const val ARG_TITLE = "title"

        /**
         * The only path that sets the date argument that onCreateDialog requires. retainInstance
         * keeps the fragment and its selection across configuration changes.
         */
        fun newInstance(title: String, date: LocalDate): AddExceptionDialog {
            val dialog = AddExceptionDialog()
            val args = Bundle()
            args.putString(ARG_TITLE, title)
            args.putSerializable(ARG_DATE, date)
            dialog.arguments = args
            dialog.retainInstance = true
            return dialog
        }
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Don't do anything.
    }

    override fun onNothingSelected(arg0: AdapterView<*>) {
        // Don't do anything.
    }

    /**
     * With a retained instance, clearing the dismiss message stops the dialog from being dismissed
     * when its view is destroyed during a configuration change.
     */
    override fun onDestroyView() {
        if (dialog != null && retainInstance) dialog.setDismissMessage(null)
        super.onDestroyView()
    }
}
