/*
 * Shows the driver's vehicle inspection (DVIR) screen for one daily log: pick an inspection type,
 * an inspector type and a form for each asset, start or reopen inspections, and manage the day's
 * existing DVIRs. onAttach resolves the daily from the date argument. onCreate loads the saved
 * selections' preferences and requests syncs. onCreateView wires the views and loads forms and the
 * spinners, and onResume loads the DVIR list. While resumed, a content observer and a preference
 * listener reload forms, DVIRs or the whole list when their data changes. Spinner choices and the
 * per-asset form map are written to shared preferences on pause and read back before each rebuild.
 */
package com.solnonia.drivertraq.dvir

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.solnonia.drivertraq.certify.ClickGuard
import com.solnonia.drivertraq.dialogs.FormSelectionDialog
import com.solnonia.drivertraq.dialogs.SwitchEquipmentDialog
import com.solnonia.drivertraq.dialogs.UncertifyLogDialog
import com.solnonia.drivertraq.equipment.manage.EquipmentActivity
import com.solnonia.hos.clock.TimeFormatter
import com.solnonia.hos.model.IAsset
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.impl.EventType
import com.solnonia.hvat.adapter.ArrayAdapterBase
import com.solnonia.vtlib.R
import com.solnonia.vtlib.commands.driver.DriverPersonalUseEvent
import com.solnonia.vtlib.commands.driver.NoteEvent
import com.solnonia.vtlib.di.component.AppComponent
import com.solnonia.vtlib.di.component.DaggerAppComponentHolder
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.dialogs.ErrorMessageDialog
import com.solnonia.vtlib.events.VbusDataHolder
import com.solnonia.vtlib.form.model.DvirStatus
import com.solnonia.vtlib.form.model.InspectionType
import com.solnonia.vtlib.form.model.InspectorType
import com.solnonia.vtlib.form.perform.PerformDvirActivity
import com.solnonia.vtlib.form.pdf.DvirPdfDialogFragment
import com.solnonia.vtlib.model.OnUserPreferenceChangeListener
import com.solnonia.vtlib.model.impl.Dvir
import com.solnonia.vtlib.model.impl.DvirForm
import com.solnonia.vtlib.provider.VtProviderContract
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.util.AssetManager
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.DvirManager
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.LocalDate

class SelectDvirFormFragment : BaseFragment(), View.OnClickListener, DvirPdfDialogFragment.PdfListener {

    companion object {
        private const val ARG_EDIT_DATE = "ARG_EDIT_DATE"
        private const val ARG_FORCE_CLOSE_AFTER_DVIR_FORM_CERTIFIED = "ARG_FORCE_CLOSE_AFTER_DVIR_FORM_CERTIFIED"
        private const val KEY_PREFS_LAST_INSPECTION_TYPE = "KEY_PREFS_LAST_INSPECTION_TYPE"
        private const val KEY_PREFS_LAST_INSPECTOR_TYPE = "KEY_PREFS_LAST_INSPECTOR_TYPE"
        private const val KEY_PREFS_LAST_SELECTED_DVIR_FORMS = "KEY_PREFS_LAST_SELECTED_DVIR_FORMS"

        /**
         * A null date is stored as an empty string, which onAttach treats as today, resolved
         * through hosAlgorithm from the current time.
         */
        fun newInstance(date: LocalDate?, forceCloseAfterCertify: Boolean): SelectDvirFormFragment {
            val fragment = SelectDvirFormFragment()
            val args = Bundle().apply {
                val dateString = date?.toString() ?: ""
                putString(ARG_EDIT_DATE, dateString)
                putBoolean(ARG_FORCE_CLOSE_AFTER_DVIR_FORM_CERTIFIED, forceCloseAfterCertify)
            }
            fragment.arguments = args
            return fragment
        }
    }

    @Inject
    lateinit var contentResolver: ContentResolver
    @Inject
    lateinit var dvirUtil: DvirManager
    @Inject
    lateinit var syncHelper: SyncRequestManager
    @Inject
    lateinit var sessionManager: AssetManager

    /**
     * Request codes that route results from the delete confirmation, the inspection activity and
     * the switch-equipment dialog back through onActivityResult.
     */
    private val REQUEST_DELETE_DVIR = 1
    private val REQUEST_PERFORM_DVIR = 2
    private val REQUEST_SWITCH_EQUIPMENT = 3
    /**
     * Bundle key under which the DVIR to delete is stored, and under which onActivityResult reads
     * it back from the result data.
     */
    private val dvirToDeleteArg = "ARGS_DVIR_TO_DELETE"
    private val pdfDvirFragmentTag = "pdfDvirFragment"
    /**
     * Set in onAttach; onCreate and most later methods read it, so it must not be touched before
     * attach.
     */
    private lateinit var daily: IDriverDaily
    private lateinit var sharedPrefs: SharedPreferences
    /**
     * Kept so that loadDvirs and loadDvirForms can skip starting a second load while one is still
     * running.
     */
    private var dvirListSubscription: Disposable? = null
    private var dvirFormsSubscription: Disposable? = null
    private var is24HourFormat: Boolean = false
    /**
     * Headless PDF generator, shared across recreations by its tag; it reports back through
     * onPdfGenerated and onPdfFailed.
     */
    private var dvirFormFragment: DvirPdfDialogFragment? = null
    private var forceCloseAfterCertify: Boolean = false

    // UI elements
    private lateinit var assetDvirSelectionListView: ListView
    private lateinit var dvirListAdapter: DvirListArrayAdapter
    private lateinit var inspectionTypeSpinner: Spinner
    private lateinit var inspectorTypeSpinner: Spinner
    private lateinit var dvirFormsLoadingView: View
    private lateinit var dvirHistoryButton: Button
    private lateinit var switchTruckButton: Button
    private lateinit var progressBar: ProgressBar

    // Form adapters
    private lateinit var trailerFormAdapter: DvirFormArrayAdapter
    private lateinit var vehicleFormAdapter: DvirFormArrayAdapter
    /**
     * Backing lists shared with the two form adapters; loadDvirForms clears and refills them in
     * place so the adapters see the new contents on notifyDataSetChanged.
     */
    private val trailerForms = ArrayList<DvirForm>()
    private val vehicleForms = ArrayList<DvirForm>()
    private var dvirFormAdapter: DvirFormListAdapter? = null
    /**
     * Primary asset of the daily; it is listed first in both the DVIR query and the asset list.
     */
    private var selectedAsset: IAsset? = null
    private lateinit var lastInspectionType: InspectionType
    private lateinit var lastInspectorType: InspectorType

    @SuppressLint("UseSparseArrays")
    private var lastSelectedForms = hashMapOf<Long, Long>() // assetId to dvirFormId

    /**
     * The Handler is bound to the looper of the thread that creates the fragment, and change
     * callbacks are delivered there, so they can touch views.
     */
    private val contentObserver: ContentObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean, uri: Uri) {
            // Form or form-media changes reload the form lists; a daily change refetches the daily
            // for the same date and rebuilds the spinners and the asset list; a DVIR change
            // reloads the DVIR list.
            if (uri == VtProviderContract.DvirFormTable.HELPER.contentUri || uri == VtProviderContract.DvirFormMediaMapTable.HELPER.contentUri) {
                loadDvirForms()
            } else if (uri == VtProviderContract.DriverDailyTable.HELPER.contentUri) {
                daily = hosAlgorithm.getDailyForDate(daily.date)
                selectedAsset = daily.primaryAsset
                setUpSpinnersAndList()
            } else if (uri == VtProviderContract.DvirTable.HELPER.contentUri) {
                loadDvirs()
            }
        }

        // Callbacks without a URI are forwarded with the user table URI; the branches above act
        // only on the four table URIs they compare against.
        override fun onChange(selfChange: Boolean) {
            onChange(selfChange, VtProviderContract.UserTable.HELPER.contentUri)
        }
    }

    private val userPreferenceListener = object : OnUserPreferenceChangeListener {
        override fun onUserPreferenceChanged(key: String) {
            onUserPreferenceReinitialized()
        }

        // Saving before restoring keeps the current spinner choices and form map across the
        // reload, because the restore reads back what was just written.
        override fun onUserPreferenceReinitialized() {
            saveLastSelections()
            restoreLastSelections()
            loadDvirs()
            setUpSpinnersAndList()
        }
    }

    override fun injectComponent(appComponent: AppComponent) {
        DaggerAppComponentHolder.builder()
                .appComponent(appComponent)
                .activityModule(this)
                .build()
                .inject(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Read once at attach; both the header date and the DVIR rows use it.
        is24HourFormat = DateFormat.is24HourFormat(appContext)

        val editDateString = arguments?.getString(ARG_EDIT_DATE)
        val editDate = if (editDateString.isNullOrEmpty())
            hosAlgorithm.toLocalDate(DateTime.now())
        else
            LocalDate.parse(editDateString)

        daily = hosAlgorithm.getDailyForDate(editDate)
        forceCloseAfterCertify = arguments?.getBoolean(ARG_FORCE_CLOSE_AFTER_DVIR_FORM_CERTIFIED, false) ?: false

        // The PDF fragment is looked up by tag first, so after a recreation the existing instance
        // is reused rather than a second one being added. The listener is set again in either
        // case.
        dvirFormFragment = requireFragmentManager().findFragmentByTag(pdfDvirFragmentTag) as DvirPdfDialogFragment?
        if (dvirFormFragment == null) {
            dvirFormFragment = DvirPdfDialogFragment.newInstance()
            requireFragmentManager().beginTransaction().add(dvirFormFragment!!, pdfDvirFragmentTag).commit()
        }

        dvirFormFragment?.setListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With the instance retained, fields survive configuration changes, but onAttach and
        // onCreateView still run again.
        retainInstance = true
        setHasOptionsMenu(true)
        // Must be set before onCreateView, where restoreLastSelections reads from it.
        sharedPrefs = appContext.getSharedPreferences("com.solnonia.drivetraq.dvir.pref", Context.MODE_PRIVATE)
        syncHelper.syncDvirFormTemplate(SyncType.INCREMENTAL_SYNC, userSession)
        syncHelper.syncAssets(SyncType.INCREMENTAL_SYNC, userSession)
        // Relies on daily having been set in onAttach.
        selectedAsset = daily.primaryAsset
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_select_inspection_type, container, false)

        val dateText = rootView.findViewById(R.id.inspectionDateTV) as TextView
        dateText.text = TimeFormatter.formatDateTimeWithZone(getInspectionDateTime(), is24HourFormat)

        assetDvirSelectionListView = rootView.findViewById(R.id.assetDvirSelectionListView) as ListView
        dvirFormsLoadingView = rootView.findViewById(R.id.dvirFormsLoadingTv)
        dvirHistoryButton = rootView.findViewById(R.id.dvirHistoryBtn) as Button
        dvirHistoryButton.setOnClickListener(this)

        progressBar = rootView.findViewById(R.id.progress_bar) as ProgressBar
        inspectionTypeSpinner = rootView.findViewById(R.id.inspectionTypeSpinner) as Spinner
        inspectorTypeSpinner = rootView.findViewById(R.id.inspectorTypeSpinner) as Spinner
        switchTruckButton = rootView.findViewById(R.id.btnSwitchEquipment) as Button
        switchTruckButton.setOnClickListener(this)

        // Created before loadDvirForms, which notifies these adapters when the forms arrive.
        trailerFormAdapter = DvirFormArrayAdapter(activity, trailerForms)
        vehicleFormAdapter = DvirFormArrayAdapter(activity, vehicleForms)

        // Selections are restored before the spinners are built, because the spinner setup selects
        // lastInspectionType and lastInspectorType.
        restoreLastSelections()
        loadDvirForms()
        setUpSpinnersAndList()

        // loadDvirs fills this adapter; it is first called from onResume, which runs after this
        // view has been created.
        dvirListAdapter = DvirListArrayAdapter(requireActivity(), 0, ArrayList())
        listAdapter = dvirListAdapter

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Loaded on every resume because observers are off while paused, so DVIR changes made in
        // PerformDvirActivity would otherwise be missed.
        loadDvirs()
        contentResolver.registerContentObserver(VtProviderContract.DriverDailyTable.HELPER.contentUri, false, contentObserver)
        contentResolver.registerContentObserver(VtProviderContract.DvirTable.HELPER.contentUri, false, contentObserver)
        contentResolver.registerContentObserver(VtProviderContract.DvirFormTable.HELPER.contentUri, false, contentObserver)
        contentResolver.registerContentObserver(VtProviderContract.DvirFormMediaMapTable.HELPER.contentUri, false, contentObserver)
        userPreferences.addListener(userPreferenceListener)
    }

    override fun onPause() {
        super.onPause()
        contentResolver.unregisterContentObserver(contentObserver)
        userPreferences.removeListener(userPreferenceListener)
        // Persists the spinner choices and the asset-to-form map each time the screen leaves the
        // foreground.
        saveLastSelections()
    }

    /**
     * Get the DateTime of the inspection start. Configure as daily date with current time.
     */
    private fun getInspectionDateTime(): DateTime {
        // Uses today's clock time on the daily's date, moved one day forward when that falls
        // before the daily's start. Example: a daily for D starting at D 18:00, viewed at 10:00,
        // gives D 10:00, which is earlier, so the result is D+1 10:00.
        val dayStart = daily.startTime
        val todayStart = daily.date.toDateTimeAtCurrentTime()
        return if (todayStart < dayStart) {
            todayStart.plusDays(1)
        } else {
            todayStart
        }
    }

    private fun restoreLastSelections() {
        // With nothing saved, the defaults are PRE_TRIP and DRIVER; valueOf throws if a stored
        // name matches no enum constant.
        val lastInspectionTypeString = sharedPrefs.getString(
                KEY_PREFS_LAST_INSPECTION_TYPE,
                InspectionType.PRE_TRIP.name)
        lastInspectionType = InspectionType.valueOf(lastInspectionTypeString)

        val lastInspectorTypeString = sharedPrefs.getString(
                KEY_PREFS_LAST_INSPECTOR_TYPE,
                InspectorType.DRIVER.name)
        lastInspectorType = InspectorType.valueOf(lastInspectorTypeString)

        val gson = Gson()
        // The current map serialized to JSON serves as the default, so with no saved value the map
        // is rebuilt from its own contents.
        val lastSelectedFormsString = gson.toJson(lastSelectedForms)
        lastSelectedForms = gson.fromJson(
                sharedPrefs.getString(KEY_PREFS_LAST_SELECTED_DVIR_FORMS, lastSelectedFormsString),
                SelectedFormsTypeToken().type)
    }

    private fun saveLastSelections() {
        val edit = sharedPrefs.edit()
        // Reads the spinners' current items, so this needs both spinners to have adapters and a
        // selection.
        edit.putString(KEY_PREFS_LAST_INSPECTION_TYPE, getSelectedInspectionType().name)
        edit.putString(KEY_PREFS_LAST_INSPECTOR_TYPE, getSelectedInspectorType().name)
        edit.putString(KEY_PREFS_LAST_SELECTED_DVIR_FORMS, Gson().toJson(lastSelectedForms))
        edit.apply()
    }

    private fun setUpSpinnersAndList() {
        setUpInspectionTypeSpinner()
        setUpInspectorTypeSpinner()
        setUpDvirListView()
    }

    private fun loadDvirs() {
        // While a previous load has not completed, this call is dropped rather than queued.
        if (dvirListSubscription != null && !dvirListSubscription!!.isDisposed) return

        dvirListSubscription = Single.fromCallable {
            val assetIds = arrayListOf<Long>()
            selectedAsset?.let { assetIds.add(it.localId) }
            // The primary asset's id comes first, then every asset on the daily; DVIRs are fetched
            // for the user in a 24-hour window from the daily's start.
            assetIds.addAll(daily.assets.map { it.localId })
            val startTime = daily.startTime
            val endTime = startTime.plusDays(1)
            dvirUtil.getDvirsByAssets(assetIds, userId, startTime, endTime)
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { dvirs ->
                    dvirListAdapter.clear()
                    dvirListAdapter.addAll(dvirs)
                    dvirListAdapter.notifyDataSetChanged()
                }
    }

    private fun loadDvirForms() {
        if (dvirFormsSubscription != null && !dvirFormsSubscription!!.isDisposed) return

        // Progress views are shown only when a new load actually starts; the guard above returns
        // before they change.
        progressBar.visibility = View.VISIBLE
        dvirFormsLoadingView.visibility = View.VISIBLE
        dvirFormsSubscription = Single.fromCallable { dvirUtil.getDvirForms() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { dvirForms ->

                    val trailerFormsNames = arrayOf("Hauler-Tanker", "Passenger Bus", "Pickup Truck",
                            "Ready-Mix Truck", "Tractor", "Tractor-Trailer", "Truck")

                    // Clearing both lists before refilling keeps repeated loads from observer
                    // callbacks from accumulating duplicates.
                    trailerForms.clear()
                    vehicleForms.clear()

                    // Add a blank selection to each form list.
                    val blank = DvirForm()
                    val str = appContext.getString(R.string.select_form)
                    blank.name = str
                    blank.localId = -1L

                    trailerForms.add(blank)
                    vehicleForms.add(blank)

                    for (form in dvirForms) {
                        // A form named "Trailer" (in any letter case) goes only to the trailer
                        // list, names in trailerFormsNames (exact case) go only to the vehicle
                        // list, and any other name goes to both.
                        if (!form.name.equals("Trailer", ignoreCase = true)) vehicleForms.add(form)
                        if (!trailerFormsNames.toList().contains(form.name)) trailerForms.add(form)
                    }

                    trailerFormAdapter.notifyDataSetChanged()
                    vehicleFormAdapter.notifyDataSetChanged()
                    dvirFormAdapter?.notifyDataSetChanged()
                    dvirFormsLoadingView.visibility = View.GONE
                    progressBar.visibility = View.GONE
                }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_DELETE_DVIR -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Runs only on RESULT_OK; the DVIR to delete is taken from the result data
                    // under dvirToDeleteArg.
                    val dvirToDelete = data?.getSerializableExtra(dvirToDeleteArg) as Dvir
                    dvirUtil.deleteDvir(dvirToDelete, userSession)
                    val text = resources.getString(R.string.message_dvir_deleted)
                    Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
                }
            }
            REQUEST_PERFORM_DVIR -> {
                // The host activity is finished only when it is a SelectDvirFormActivity, the
                // inspection returned RESULT_OK and the fragment was created with
                // forceCloseAfterCertify.
                if (activity is SelectDvirFormActivity) {
                    if (resultCode == Activity.RESULT_OK && forceCloseAfterCertify) activity?.finish()
                }
            }
            REQUEST_SWITCH_EQUIPMENT -> {
                // Opens the equipment screen only for the result code -3 from the switch-equipment
                // dialog.
                if (resultCode == -3) {
                    startActivity(Intent(activity, EquipmentActivity::class.java))
                }
            }
        }
    }

    override fun onClick(v: View) {
        // Returns early when ClickGuard reports that clicks are blocked.
        if (ClickGuard.isBlocked()) return
        when {
            v.id == dvirHistoryButton.id -> {
                startActivity(Intent(activity, DvirHistoryActivity::class.java))
            }
            v.id == switchTruckButton.id -> {
                val switchTruckFragment = SwitchEquipmentDialog.FACTORY.newInstance(
                        true, daily.date, false, SwitchEquipmentDialog.SwitchDialogMode.SWITCH)
                // The switch-equipment dialog targets this fragment, so its result arrives as
                // REQUEST_SWITCH_EQUIPMENT.
                switchTruckFragment.setTargetFragment(this, REQUEST_SWITCH_EQUIPMENT)
                switchTruckFragment.show(fragmentManager, "switchTruckDialogFragment")
            }
        }
    }

    override fun onPdfFailed(failedCertifyDvir: Dvir) {}

    override fun onPdfGenerated(certifiedDvir: Dvir) {
        // Reached after the overflow menu's email item starts PDF generation for a DVIR that had
        // no file yet.
        dvirUtil.emailDvir(certifiedDvir, userSession)
    }

    private fun getSelectedInspectionType() = inspectionTypeSpinner.selectedItem as InspectionType

    private inner class InspectionTypeAdapter(context: Context) : ArrayAdapterBase<InspectionType>(
            context, 0, InspectionType.values()) {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        /**
         * Both views show the enum label in the same dropdown layout, recycling the passed view
         * when one is given.
         */
        override fun getView(position: Int, v: View?, parent: ViewGroup): View {
            var convertView = v

            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
            }

            val type = getItem(position)
            (convertView as TextView).text = type.getLabel(context)
            return convertView
        }

        override fun getDropDownView(position: Int, v: View?, parent: ViewGroup): View {
            var convertView = v

            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
            }

            val type = getItem(position)
            (convertView as TextView).text = type.getLabel(context)
            return convertView
        }
    }

    private fun setUpInspectionTypeSpinner() {
        // A new adapter is built on each setup, and the selection is restored from
        // lastInspectionType.
        val inspectionTypeAdapter = InspectionTypeAdapter(requireContext())
        inspectionTypeSpinner.adapter = inspectionTypeAdapter
        val idx = inspectionTypeAdapter.getPosition(lastInspectionType)
        inspectionTypeSpinner.setSelection(idx)
    }

    private fun getSelectedInspectorType() = inspectorTypeSpinner.selectedItem as InspectorType

    private inner class InspectorTypeAdapter(context: Context) : ArrayAdapterBase<InspectorType>(
            context, 0, InspectorType.values()) {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getView(position: Int, v: View?, parent: ViewGroup): View {
            var convertView = v
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
            }

            val type = getItem(position)
            (convertView as TextView).text = type.getLabel(context)
            return convertView
        }

        override fun getDropDownView(position: Int, v: View?, parent: ViewGroup): View {
            var convertView = v
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
            }

            val type = getItem(position)
            (convertView as TextView).text = type.getLabel(context)
            return convertView
        }
    }

    private fun setUpInspectorTypeSpinner() {
        val inspectorTypeAdapter = InspectorTypeAdapter(requireContext())
        inspectorTypeSpinner.adapter = inspectorTypeAdapter
        val idx = inspectorTypeAdapter.getPosition(lastInspectorType)
        inspectorTypeSpinner.setSelection(idx)
    }

    private fun buildDvirList(form: DvirForm, asset: IAsset): List<DvirForm> {
        val dvirFormList = ArrayList<DvirForm>()
        val inspectionDateTime = daily.date.toDateTimeAtCurrentTime()

        // Yields an empty list for the placeholder form (localId -1), otherwise one form instance
        // for the asset, timed at the current clock time on the daily's date.
        if (form.localId > -1) dvirFormList.add(dvirUtil.createDvirForm(form, asset.localId, inspectionDateTime))
        return dvirFormList
    }

    private fun confirmInspectVehicle(dvir: Dvir) {
        // Read once, before the dialog shows, so the positive action uses the state at the time of
        // asking.
        val onPersonalUse = userPreferences.isPersonalConveyance
        val stringRes = if (onPersonalUse)
            R.string.warning_confirm_switch_on_duty_while_pu
        else
            R.string.warning_confirm_switch_on_duty

        val confirmDialog = ConfirmDialog.newInstance(
                getString(R.string.inspect),
                getString(stringRes),
                getString(R.string.yes),
                getString(R.string.no),
                null)

        confirmDialog.setListener(object : ConfirmDialog.AlertDialogListener {
            override fun onPositiveClick(dialog: DialogFragment) {
                val vbusDataHolder = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java)
                val vbusData = vbusDataHolder.vbusData

                // A note event is recorded only while on personal use; the DriverPersonalUseEvent
                // is always executed before the inspection opens. Choosing No or cancelling does
                // nothing.
                if (onPersonalUse) {
                    val note = NoteEvent(userSession, vbusData, DateTime.now())
                    note.execute()
                }

                val switchEquipmentEvent = DriverPersonalUseEvent(userSession, vbusData, eventTime = DateTime.now())
                switchEquipmentEvent.execute()
                performDvir(dvir)
            }

            override fun onNegativeClick(dialog: DialogFragment) {}
            override fun onCancel(dialog: DialogFragment) {}
        })

        confirmDialog.show(requireFragmentManager(), "ConfirmInspectVehicle")
    }

    private fun setUpDvirListView() {
        val assets = ArrayList<IAsset>()

        // The primary asset is placed at index 0, ahead of the daily's assets, matching the order
        // used by loadDvirs.
        selectedAsset?.let { assets.add(0, it) }
        assets.addAll(daily.assets)

        // The adapter receives lastSelectedForms by reference, so the puts in onDvirFormChanged
        // land in the map that saveLastSelections persists.
        dvirFormAdapter = DvirFormListAdapter(requireContext(), 0, assets,
                lastSelectedForms, trailerFormAdapter, vehicleFormAdapter).apply {
            setListener(object : DvirFormListAdapter.DvirFormListener {
                override fun onStartDvir(asset: IAsset, form: DvirForm) {
                    startDvirForAsset(asset, form)
                }

                override fun onDvirFormChanged(dvirFormSelected: DvirForm, equipment: IAsset) {
                    // Choosing the placeholder leaves the asset's stored form unchanged instead of
                    // clearing it.
                    if (dvirFormSelected.localId != -1L) {
                        lastSelectedForms.put(equipment.localId, dvirFormSelected.localId)
                    }
                }

                @SuppressLint("ClickableViewAccessibility")
                override fun onFormSpinnerTouched(dvirFormSpinner: Spinner, motionEvent: MotionEvent) {
                    // Only the finger-up event opens a picker, so one tap does not open it more
                    // than once.
                    if (motionEvent.action != MotionEvent.ACTION_UP) return

                    // Ask for confirmation before replacing an already selected form.
                    val currentSelectedForm = dvirFormSpinner.selectedItem as DvirForm
                    // With only the placeholder selected, the picker opens at once; when a real
                    // form is already chosen, a confirmation appears first.
                    if (currentSelectedForm.localId == -1L) {
                        showFormPickerDialog(dvirFormSpinner)
                    } else {
                        val confirmDialog = ConfirmDialog.newInstance(
                                getString(R.string.warning_change_dvir_form_title),
                                getString(R.string.warning_change_dvir_form_message),
                                null)

                        confirmDialog.setListener(object : ConfirmDialog.AlertDialogListener {
                            override fun onPositiveClick(dialog: DialogFragment) = showFormPickerDialog(dvirFormSpinner)
                            override fun onNegativeClick(dialog: DialogFragment) {}
                            override fun onCancel(dialog: DialogFragment) {}
                        })

                        confirmDialog.show(fragmentManager, "newFormSelection")
                    }
                }
            })
        }

        assetDvirSelectionListView.adapter = dvirFormAdapter
        dvirFormAdapter?.notifyDataSetChanged()
    }

    private fun startDvirForAsset(asset: IAsset, form: DvirForm) {
        // Don't allow selection of default vehicle.
        if (AssetManager.getDefaultVehicle().name.equals(asset.name, ignoreCase = true)) {
            ErrorMessageDialog.newInstance(
                    appContext.getString(R.string.error_select_vehicle_first))
                    .show(requireFragmentManager(), null)
            return
        }

        // Can't create a DVIR if the log is Exempt.
        if (daily.isCertified) {
            showUncertifyDialog()
            return
        }

        val dvirFormList = buildDvirList(form, asset)
        // The DVIR is created with whatever the two spinners show at this moment.
        val newDvir = dvirUtil.createDvir(dvirFormList, getSelectedInspectionType(), getSelectedInspectorType())

        val currHistory = hosAlgorithm.currentHistory
        // Confirmation is needed only on today's daily when the current duty event is not OnDuty;
        // past dailies, or a driver already on duty, go straight to the inspection.
        if (daily.isToday && currHistory.eventType !== EventType.OnDuty) {
            confirmInspectVehicle(newDvir)
        } else {
            performDvir(newDvir)
        }
    }

    private fun performDvir(dvir: Dvir) {
        // Only new DVIRs get a start time, a signature and a save. DVIRs opened from the list's
        // View item keep their state and are opened as they are.
        if (dvir.status === DvirStatus.NOT_STARTED) {
            dvir.status = DvirStatus.IN_PROGRESS
            dvir.setStartTime(getInspectionDateTime())
            dvir.signature = dvirUtil.createDvirMedia(userPreferences, dvir)
            dvirUtil.saveDvir(dvir)
        }

        val performDvirIntent = Intent(activity, PerformDvirActivity::class.java)
        // Only the localId is passed, so the DVIR is saved above before the activity starts.
        performDvirIntent.putExtra("dvirId", dvir.localId)
        startActivityForResult(performDvirIntent, REQUEST_PERFORM_DVIR)
    }

    private fun showUncertifyDialog() {
        val uncertifyDialog = UncertifyLogDialog.newInstance(daily.date)
        uncertifyDialog.show(fragmentManager, "ConfirmUncertifyDialog")
    }

    private fun showDeleteDvirDialog(tmpDvir: Dvir) {
        val dvirToDelete = tmpDvir

        val args = Bundle().apply {
            putSerializable(dvirToDeleteArg, dvirToDelete)
        }

        val title = resources.getString(R.string.delete_dvir)
        val message = resources.getString(R.string.warning_confirm_delete_dvir)
        val confirmDialog = ConfirmDialog.newInstance(title, message, args)

        // Targets this fragment so that confirming delivers REQUEST_DELETE_DVIR to
        // onActivityResult.
        confirmDialog.setTargetFragment(this@SelectDvirFormFragment, REQUEST_DELETE_DVIR)
        confirmDialog.show(fragmentManager, null)
    }

    private fun showFormPickerDialog(spinner: Spinner) {
        val spinnerAdapter = spinner.adapter

        // Only spinners backed by a DvirFormArrayAdapter open the picker; for other adapters
        // nothing happens.
        if (spinnerAdapter is DvirFormArrayAdapter) {
            val dvirForms = spinnerAdapter.forms
            val title = appContext.getString(R.string.select_vehicle_dvir_form)
            showFormSelectionDialog(spinner, title, dvirForms)
        }
    }

    private fun showFormSelectionDialog(spinner: Spinner, title: String, dvirFormList: List<DvirForm>) {
        // Works on a copy, so the spinner's own list keeps its placeholder. removeAt(0) assumes
        // the placeholder that loadDvirForms puts first is still at index 0.
        val dvirAdapter = ArrayList<DvirForm>().apply {
            addAll(dvirFormList)
            removeAt(0)
        }

        FormSelectionDialog
                .newInstance(
                        DvirFormArrayAdapter(getActivity(), dvirAdapter),
                        title
                )
                .setAnchorView(spinner)
                .setListener(FormSelectionCallback(spinner))
                .show(fragmentManager, "LogFormDialog")
    }

    private inner class DvirListArrayAdapter(context: Context, resource: Int, prevDvirs: List<Dvir>) :
            ArrayAdapterBase<Dvir>(context, resource, prevDvirs) {


        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            var convertView = view

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.drivertraq_driver_log_inspection_list_row, parent, false)
            }

            // The row holder is cached in the view tag, so recycled rows skip the findViewById
            // lookups.
            var holder = convertView!!.tag
            if (holder == null) {
                holder = DvirListRowHolder(convertView)
            }

            holder = holder as DvirListRowHolder
            convertView.tag = holder

            val dvir = getItem(position)

            val timeText = TimeFormatter.formatTimeWithSeconds(dvir.startTime, is24HourFormat)
            (holder.timeView as TextView).text = timeText

            val status = dvir.status.getLabel(appContext)
            (holder.statusView as TextView).text = status

            val type = dvir.inspectionType.getLabel(appContext)
            (holder.typeView as TextView).text = type

            (holder.overflowButton as ImageButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val popup = PopupMenu(this@SelectDvirFormFragment.getActivity(), v)
                    val inflater = popup.menuInflater
                    inflater.inflate(R.menu.inspection_overflow_menu, popup.menu)

                    popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            if (item.itemId == R.id.view) {
                                performDvir(dvir)
                            } else if (item.itemId == R.id.email) {
                                if (dvirUtil.hasDvirFile(dvir, userSession)) {
                                    dvirUtil.emailDvir(dvir, userSession)
                                } else {
                                    // Without a stored file the PDF is generated first;
                                    // onPdfGenerated then sends the email.
                                    dvirFormFragment?.setDvir(dvir)?.startGeneration()
                                }
                            } else if (item.itemId == R.id.remove) {
                                showDeleteDvirDialog(dvir)
                            }

                            return true
                        }
                    })
                    val deleteItem = popup.menu.findItem(R.id.remove)
                    // Delete is offered only for uncertified DVIRs on an uncertified daily; email
                    // only for certified ones.
                    deleteItem.isEnabled = !dvir.isCertified && !daily.isCertified
                    val emailItem = popup.menu.findItem(R.id.email)
                    emailItem.isEnabled = dvir.isCertified
                    popup.show()
                }
            })


            // Alternates the row backgrounds by position parity.
            if (position % 2 == 0) {
                convertView.setBackgroundResource(R.drawable.list_view_even_row)
            } else {
                convertView.setBackgroundResource(R.drawable.list_view_odd_row)
            }

            return convertView
        }

        inner class DvirListRowHolder(view: View) {
            val typeView = view.findViewById<TextView>(R.id.inspectionListType)
            val timeView = view.findViewById<TextView>(R.id.inspectionListTime)
            val statusView = view.findViewById<TextView>(R.id.inspectionListStatus)
            val overflowButton = view.findViewById<ImageButton>(R.id.inspectionOverflowMenuBtn)
        }
    }

    /* Selects the chosen form in the spinner by looking up its index in the spinner's adapter. */
    private class FormSelectionCallback(private val spinner: Spinner) : FormSelectionDialog.FormSelectionListener {

        override fun onFormSelected(selectedForm: DvirForm, position: Int, clickedView: View) {
            val adapter = spinner.adapter
            // Looks the form up in the spinner's full list, which still holds the placeholder at
            // index 0, so the dialog's position, which counts without it, is not used. If the form
            // is not found, indexOf returns -1.
            val idx = (adapter as DvirFormArrayAdapter).forms.indexOf(selectedForm)
            spinner.setSelection(idx)
        }

        override fun onFormListDismissed(dialog: DialogInterface, clickedView: View) {}
    }
}
