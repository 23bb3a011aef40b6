/*
 * Drives one screen for creating or editing a driver daily document, with an extended form when
 * the document is a fuel receipt. newInstance packs the mode, media URI or record id and the fuel
 * flag into arguments. onAttach reads them back and either loads the stored record (edit) or wraps
 * the URI as media (create). onCreateView binds the views, starts paging in vehicles on a
 * background task, wires the spinners and fills the fields through configureForAction.
 * saveDocument copies the form onto the record, converting US amounts to liters and kilometers,
 * and stores it; selectedState sets the units in both directions, and retainInstance keeps the
 * adapter and loader task across view recreation.
 */
package com.solnonia.drivertraq.driver_documents.addoredit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.DialogFragment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import com.solnonia.drivertraq.driver_documents.DocumentTypeAdapter
import com.solnonia.drivertraq.driver_documents.FuelTypeAdapter
import com.solnonia.drivertraq.driver_documents.StateAdapter
import com.solnonia.drivertraq.equipment.manage.EquipmentSpinnerAdapter
import com.solnonia.hos.calculation.UnitConversions
import com.solnonia.hos.model.IAsset
import com.solnonia.hos.model.impl.AssetType
import com.solnonia.hos.model.impl.Country
import com.solnonia.hos.model.impl.RestState
import com.solnonia.hos.model.impl.State
import com.solnonia.hvat.helper.DriverDailyChangeHelper
import com.solnonia.vtlib.R
import com.solnonia.vtlib.commands.log.DailyRemarkSubmitter
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.dialogs.DateTimePickerDialog
import com.solnonia.vtlib.dialogs.ErrorMessageDialog
import com.solnonia.vtlib.dialogs.MessageDialog
import com.solnonia.vtlib.events.VbusDataHolder
import com.solnonia.vtlib.exceptions.ObjectNotFoundException
import com.solnonia.vtlib.media.Media
import com.solnonia.vtlib.media.MediaFileUtils
import com.solnonia.vtlib.model.impl.DocumentType
import com.solnonia.vtlib.model.impl.DriverDailyDocument
import com.solnonia.vtlib.model.impl.FuelType
import com.solnonia.vtlib.permissions.Permission
import com.solnonia.vtlib.permissions.PermissionCallback
import com.solnonia.vtlib.permissions.PermissionHelper
import com.solnonia.vtlib.provider.asset.DriverDailyDocumentDbHelper
import com.solnonia.vtlib.util.BaseUserFragment
import com.solnonia.vtlib.util.AssetManager

import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.LocalDate

import java.util.Locale

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class AddOrEditDocumentFragment : BaseUserFragment(), View.OnClickListener, DriverDailyChangeHelper.DataChangeCallback, DateTimePickerDialog.OnDateTimeSelectedListener {
    /**
     * Address subscription that prefills address, city and state for a new fuel receipt; typing in
     * address or city, or any state spinner selection, disposes it so the observed address no
     * longer overwrites user input.
     */
    private var appStateSubscription: Disposable? = null
    private lateinit var equipmentUtil: AssetManager
    private lateinit var driverDailyDocument: DriverDailyDocument
    private lateinit var dateTimeET: EditText
    private lateinit var documentIV: ImageView
    private lateinit var documentTypeSpinner: Spinner
    private lateinit var referenceNoET: EditText
    private lateinit var addressET: EditText
    private lateinit var cityET: EditText
    private lateinit var costET: EditText
    private lateinit var fuelSpinner: Spinner
    private lateinit var gallonsET: EditText
    private lateinit var gallonsLabelTV: TextView
    private lateinit var noteET: EditText
    private lateinit var odometerET: EditText
    private lateinit var odometerUnitTV: TextView
    private lateinit var stateSpinner: Spinner
    private lateinit var vehicleNameACT: AutoCompleteTextView

    private lateinit var driverDailyDocumentDbHelper: DriverDailyDocumentDbHelper
    /**
     * Photo shown in the preview: set from the URI argument when creating, or from the record's
     * first media when editing.
     */
    private var media: Media? = null
    /**
     * Change listener for the edited record; null in create mode, so the register and unregister
     * calls in onResume and onPause do nothing then.
     */
    private var documentLoader: DriverDailyChangeHelper<*>? = null

    private lateinit var dateTimeViewGroup: ViewGroup
    private lateinit var documentDeleteBtn: Button
    private lateinit var cityViewGroup: ViewGroup
    private lateinit var costViewGroup: ViewGroup
    private lateinit var fuelViewGroup: ViewGroup
    private lateinit var gallonsViewGroup: ViewGroup
    private lateinit var odometerViewGroup: ViewGroup
    private lateinit var stateProvinceViewGroup: ViewGroup
    private lateinit var vehicleViewGroup: ViewGroup
    private lateinit var vehicleNameSpinner: Spinner

    /**
     * Mode chosen by newInstance: CREATE_NEW when the document id is -1, MODIFY_EXITING otherwise.
     */
    enum class ActionType {
        CREATE_NEW, MODIFY_EXITING
    }

    private lateinit var actionType: ActionType
    /**
     * Fuel receipt flag from the arguments; it decides which fields are shown, validated and
     * saved, and whether a remark may be posted.
     */
    private var isFuelReceipt: Boolean = false

    /**
     * Types offered in the document type spinner; positions in this list match spinner positions,
     * so the item listener indexes it directly.
     */
    private lateinit var driverDailyDocumentTypes: MutableList<DocumentType>
    private lateinit var selectedDocumentType: DocumentType
    /**
     * Receipt time; updateDateTimeText shows it only when its millis are above zero.
     */
    private var selectedDateTime: DateTime = DateTime.now()

    private lateinit var equipmentAsyncTask: EquipmentLoadTask
    private lateinit var vehiclesAdapter: EquipmentSpinnerAdapter
    private lateinit var vehiclesList: MutableList<AssetManager.AssetDisplayWrapper>
    /**
     * True when the visible asset count is at most 250: a Spinner is then used, otherwise an
     * AutoCompleteTextView matched by typed name.
     */
    private var useVehicleSpinner: Boolean = true

    /**
     * Default fuel choice for a new receipt is the second FuelType constant; an edited receipt
     * replaces it with its stored fuel type.
     */
    private var selectedFuelType = FuelType.values()[1]
    private var selectedState = State.values()[0]
    /**
     * Vehicle tied to the receipt; in spinner mode the item listener updates it, and in text mode
     * resolveSelectedAsset looks it up by name instead.
     */
    private var selectedAsset: IAsset? = null
    /**
     * Count that both picks the vehicle widget and bounds the paging loop in EquipmentLoadTask.
     */
    private var vehicleCount = 0
    private val tag = AddOrEditDocumentFragment::class.java.simpleName


    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A missing argument falls back to CREATE_NEW.
        actionType = arguments?.getSerializable(ARG_ACTION_TYPE) as ActionType? ?: ActionType.CREATE_NEW

        isFuelReceipt = arguments?.getBoolean(ARG_IS_FUEL_RECEIPT, false) ?: false

        driverDailyDocumentDbHelper = appComponent.driverDailyDocumentDbHelper
        equipmentUtil = appComponent.equipmentUtil

        // PDF and FUEL_RECEIPT are removed, so neither can be picked in the type spinner; a fuel
        // receipt gets its type from the flag, not from the spinner.
        driverDailyDocumentTypes = DocumentType.values().toMutableList()
        driverDailyDocumentTypes.remove(DocumentType.PDF)
        driverDailyDocumentTypes.remove(DocumentType.FUEL_RECEIPT)

        //Determine whether to use a spinner or autocomplete text view for the vehicle list.
        vehicleCount = equipmentUtil.countAssetsByVisibilitySets(userSession.visibilitySetIds)
        // For example, 250 assets keep the spinner and 251 switch to the autocomplete field.
        useVehicleSpinner = vehicleCount <= 250

        // With retainInstance the fragment object survives reattachment, so an earlier choice is
        // kept; only a null selection falls back to the primary asset of today's daily.
        selectedAsset = selectedAsset ?: hosAlg.getDailyForDate(LocalDate.now()).primaryAsset

        // Non-fuel documents start on the first remaining type.
        selectedDocumentType = if (isFuelReceipt) DocumentType.FUEL_RECEIPT else driverDailyDocumentTypes[0]

        if (actionType == ActionType.MODIFY_EXITING) {
            // Edit mode reloads the record by id each time onAttach runs; a missing record throws
            // ObjectNotFoundException rather than opening an empty form.
            driverDailyDocument = driverDailyDocumentDbHelper.findById(arguments?.getLong(ARG_DAILY_DOCUMENT_ID)) as DriverDailyDocument? ?: throw ObjectNotFoundException("$tag driverDailyDocument)")
            documentLoader = DriverDailyChangeHelper(context.contentResolver, driverDailyDocumentDbHelper, driverDailyDocument, this)
        } else {
            // Create mode needs a non-null media URI argument; both non-null assertions throw if
            // newInstance was given none.
            media = Media(arguments!!.getParcelable<Parcelable>(ARG_MEDIA_URI)!! as Uri)
        }
    }

    /**
     * Loads vehicle wrappers off the main thread in pages and hands the result to the shared
     * adapter list on the main thread.
     */
    private inner class EquipmentLoadTask : AsyncTask<Void, Int, List<AssetManager.AssetDisplayWrapper>>() {
        override fun doInBackground(vararg params: Void): List<AssetManager.AssetDisplayWrapper> {
            val result = mutableListOf<AssetManager.AssetDisplayWrapper>()

            val assets = mutableListOf<AssetManager.AssetDisplayWrapper>()

            publishProgress(0)

            var prevAssetCount: Long = 0
            // Pages of 250 are fetched at offset assets.size until the count is reached. With
            // vehicleCount 600: 250, then 500, then 600, and the loop ends.
            while (assets.size < vehicleCount) {
                assets.addAll(equipmentUtil.getAssetDisplayWrappers(250, assets.size, userSession.visibilitySetIds))
                publishProgress(assets.size)
                // Stops on cancellation, or when a page adds nothing, which would otherwise loop
                // forever if fewer rows exist than were counted; an empty first page also stops
                // because prevAssetCount starts at 0.
                if (isCancelled || assets.size.toLong() == prevAssetCount) {
                    break
                } else {
                    prevAssetCount = assets.size.toLong()
                }
            }

            // The paging counts every asset type, so only Vehicle wrappers are kept for the list.
            for (wrapper in assets) {
                if (wrapper.assetType == AssetType.Vehicle)
                    result.add(wrapper)
            }

            return result
        }

        override fun onPostExecute(vehicleList: List<AssetManager.AssetDisplayWrapper>) {
            super.onPostExecute(vehicleList)

            // The list is changed in place because the adapter was built on this same instance.
            vehiclesList.clear()
            vehiclesList.addAll(vehicleList)
            vehiclesAdapter.notifyDataSetChanged()

            // The spinner needs the selected vehicle chosen after the list fills; the autocomplete
            // field only needs its filter rerun against the new data.
            if (useVehicleSpinner)
                selectVehicleInSpinner()
            else
                vehiclesAdapter.refreshFilter()
        }
    }

    private val vehicleSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parentView: AdapterView<*>, view: View?, position: Int, id: Long) {
            val wrapper = parentView.getItemAtPosition(position) as AssetManager.AssetDisplayWrapper
            // Maps the chosen wrapper back to the full asset by id so saveDocument can read its
            // localId.
            selectedAsset = equipmentUtil.getAssetById(wrapper.id as Long?)
        }

        override fun onNothingSelected(parentView: AdapterView<*>) {
            //do nothing
        }
    }

    /**
     * Binds the views, sets up the vehicle picker and spinners, then fills the form for the
     * current mode; runs again whenever the view is recreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_add_edit_document, container, false)

        dateTimeET = rootView.findViewById(R.id.dateTimeET)
        dateTimeViewGroup = rootView.findViewById(R.id.dateTimeViewGroup)
        val documentTypeViewgroup = rootView.findViewById<ViewGroup>(R.id.documentTypeViewGroup)
        documentIV = rootView.findViewById(R.id.documentIV)
        documentTypeSpinner = rootView.findViewById(R.id.documentTypeSpinner)
        noteET = rootView.findViewById(R.id.noteET)
        referenceNoET = rootView.findViewById(R.id.referenceNoET)

        addressET = rootView.findViewById(R.id.streetAddressET)
        // Any edit to the address field ends the address subscription so later location updates
        // leave the user's text alone.
        addressET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                appStateSubscription?.dispose()
            }

            override fun afterTextChanged(s: Editable) {}
        })

        cityET = rootView.findViewById(R.id.cityET)
        cityET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                appStateSubscription?.dispose()
            }

            override fun afterTextChanged(s: Editable) {}
        })
        cityViewGroup = rootView.findViewById(R.id.cityViewGroup)

        costET = rootView.findViewById(R.id.costET)
        costViewGroup = rootView.findViewById(R.id.costViewGroup)

        fuelSpinner = rootView.findViewById(R.id.fuelSpinner)
        fuelViewGroup = rootView.findViewById(R.id.fuelViewGroup)

        gallonsET = rootView.findViewById(R.id.gallonsET)
        gallonsLabelTV = rootView.findViewById(R.id.gallonsLabelTV)
        gallonsViewGroup = rootView.findViewById(R.id.gallonsViewGroup)

        odometerET = rootView.findViewById(R.id.odometerET)
        odometerUnitTV = rootView.findViewById(R.id.odometerUnitTV)
        odometerViewGroup = rootView.findViewById(R.id.odometerViewGroup)

        stateProvinceViewGroup = rootView.findViewById(R.id.stateProvinceViewGroup)
        stateSpinner = rootView.findViewById(R.id.stateSpinner)

        vehicleNameACT = rootView.findViewById(R.id.vehicleNameACT)
        // Only one of the two vehicle widgets is shown, chosen by useVehicleSpinner from onAttach.
        vehicleNameACT.visibility = if (useVehicleSpinner) View.GONE else View.VISIBLE

        vehicleNameSpinner = rootView.findViewById(R.id.vehicleNameSpinner)
        vehicleNameSpinner.visibility = if (useVehicleSpinner) View.VISIBLE else View.GONE
        vehicleViewGroup = rootView.findViewById(R.id.vehicleViewGroup)

        rootView.findViewById<View>(R.id.documentCancelBtn).setOnClickListener(this)
        rootView.findViewById<View>(R.id.saveDocumentBtn).setOnClickListener(this)

        documentDeleteBtn = rootView.findViewById<Button>(R.id.documentDeleteBtn).apply {
            setOnClickListener(this@AddOrEditDocumentFragment)
        }


        // Without storage permission the preview is refreshed once permission is granted; request
        // code 2 is passed to the helper and a denial leaves the preview empty.
        if (!PermissionHelper.hasPermission(appContext, Permission.Storage)) {
            PermissionHelper(requireActivity()).requestPermissions(arrayOf(Permission.Storage),
                    2,
                    object : PermissionCallback {
                        override fun onPermissionsGranted(requestCode: Int, permissions: List<Permission>) {
                            updateMediaPreview()
                        }

                        override fun onPermissionsDenied(requestCode: Int, permissions: List<Permission>) {
                            //do nothing
                        }
                    })
        }

        //check cache
        if (!::vehiclesAdapter.isInitialized) {
            // The adapter and its backing list are built only once per fragment instance, so a
            // recreated view reuses vehicles already loaded.
            vehiclesList = mutableListOf()

            vehiclesAdapter = EquipmentSpinnerAdapter(requireActivity(), R.layout.switchtruck_spinner_item, vehiclesList)
            vehiclesAdapter.setDropDownLayout(android.R.layout.simple_spinner_dropdown_item)
        }

        if (useVehicleSpinner) {
            vehicleNameSpinner.adapter = vehiclesAdapter
            vehicleNameSpinner.setOnItemSelectedListener(vehicleSelectedListener)
        } else {
            vehicleNameACT.setAdapter(vehiclesAdapter)
            // Suggestions start after one typed character; the field is seeded with the selected
            // asset's name.
            vehicleNameACT.threshold = 1
            setVehicleNameText()
        }

        // The loader task is started only once per instance; recreating the view does not refetch.
        if (!::equipmentAsyncTask.isInitialized) {
            equipmentAsyncTask = EquipmentLoadTask()
            equipmentAsyncTask.execute()
        }

        // Fuel receipts have a fixed type, so the type picker is hidden.
        if (isFuelReceipt)
            documentTypeViewgroup.visibility = View.GONE

        // Spinners are set up before configureForAction, whose setSelection calls need adapters in
        // place.
        setupSpinners()
        configureForAction()

        return rootView
    }

    /**
     * Attaches the date picker and the state, fuel and document type adapters and their listeners,
     * and applies the create-mode fuel default.
     */
    private fun setupSpinners() {
        dateTimeET.setOnClickListener { showDateTimePicker() }
        updateDateTimeText()

        StateAdapter(requireActivity(), android.R.layout.simple_spinner_item, State.values()).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            stateSpinner.adapter = this
            stateSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // A user-picked state stops address prefill and switches the odometer and
                    // volume labels between metric and US units.
                    appStateSubscription?.dispose()
                    selectedState = parent.selectedItem as State
                    updateUnitLabels()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            })
        }

        FuelTypeAdapter(requireActivity(), android.R.layout.simple_spinner_item, FuelType.values()).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            fuelSpinner.adapter = this
            fuelSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    selectedFuelType = parent.selectedItem as FuelType
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            })
        }

        // Only a new form gets the default fuel; edit mode selects the stored fuel in
        // populateExistingDocument.
        if (actionType == ActionType.CREATE_NEW) {
            fuelSpinner.setSelection(FuelType.values().indexOf(selectedFuelType))
        }

        DocumentTypeAdapter(requireActivity(), android.R.layout.simple_spinner_item, driverDailyDocumentTypes).apply {
            setDropDownResource(android.R.layout.simple_spinner_dropdown_item)
            // Visibility depends only on isFuelReceipt, so calling it here and on each type change
            // gives the same result.
            setFieldsVisibility()
            documentTypeSpinner.adapter = this
            documentTypeSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    selectedDocumentType = driverDailyDocumentTypes[position]
                    setFieldsVisibility()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Interrupts the vehicle loader; the paging loop also checks isCancelled between pages.
        equipmentAsyncTask.cancel(true)
    }

    /**
     * A null selection leaves the field empty.
     */
    private fun setVehicleNameText() {
        vehicleNameACT.setText(selectedAsset?.name ?: "")
    }

    /**
     * Record change callbacks are active only while the fragment is resumed.
     */
    override fun onResume() {
        super.onResume()

        documentLoader?.register()
    }

    override fun onPause() {
        super.onPause()
        documentLoader?.unregister()
    }

    /**
     * Receives the delete confirmation result from ConfirmDialog via setTargetFragment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 1 is the request code of the delete confirmation dialog
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // Deletion only marks the record DELETING and stores that state; the screen then
                // closes.
                driverDailyDocument.restState = RestState.DELETING
                driverDailyDocumentDbHelper.updateRestState(driverDailyDocument)
                activity?.finish()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Sets the title and delete button for the mode and fills the form; also rerun by
     * onDataChanged to reload a record changed elsewhere.
     */
    private fun configureForAction() {
        if (actionType == ActionType.CREATE_NEW) {
            activity?.setTitle(appContext.getString(if (isFuelReceipt) R.string.add_new_fuel_receipt else R.string.add_new_document))

            documentDeleteBtn.visibility = View.GONE

            if (isFuelReceipt) {
                // Prefills the odometer from the sticky vehicle bus data; kilometers become miles
                // when the current state is in the USA, e.g. 100 km becomes 100 ×
                // milesPerKilometer.
                var odo = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData.odometerKm
                if (odo != null && selectedState.country == Country.USA) {
                    odo *= UnitConversions.milesPerKilometer
                }
                // Two decimals with a US locale, e.g. 12345.678 shows as "12345.68"; no reading
                // leaves the field empty.
                odometerET.setText(if (odo == null) null else String.format(Locale.US, "%.2f", odo))

                // Subscribes only while the field is null; after disposal it stays non-null, so
                // the prefill is not restarted for this instance.
                if (appStateSubscription == null) {
                    appStateSubscription = appState.location.observeAddress(userPrefs.odometerUnits).observeOn(AndroidSchedulers.mainThread()).subscribe {
                        addressET.setText(it.streetAddress)
                        cityET.setText(it.city)
                        val state = it.state
                        if (state != null) {
                            // Setting the state spinner here also fires its listener, which
                            // updates the unit labels.
                            stateSpinner.setSelection(State.values().indexOf(state))
                        }
                    }
                }
            }
        } else {
            activity?.setTitle(appContext.getString(if (isFuelReceipt) R.string.edit_fuel_receipt else R.string.edit_document))
            documentDeleteBtn.visibility = View.VISIBLE

            referenceNoET.setText(driverDailyDocument.referenceNumber)
            noteET.setText(driverDailyDocument.note)
            selectedDocumentType = driverDailyDocument.documentType
            if (!isFuelReceipt) {
                documentTypeSpinner.setSelection(driverDailyDocumentTypes.indexOf(selectedDocumentType))
            }
            // An edited record with no media keeps the current value.
            media = if (driverDailyDocument.media.isEmpty()) media else driverDailyDocument.media[0]
            setFieldsVisibility()
            populateExistingDocument()
        }
        // The preview is drawn only when there is media to load.
        if (media != null) {
            updateMediaPreview()
        }
    }

    private fun showDateTimePicker() {
        val dialog = DateTimePickerDialog.newInstance(selectedDateTime.millis)
        dialog.setOnDateTimeSelectedListener(this)
        dialog.show(requireFragmentManager(), "DateTimePickerSelected")
    }


    /**
     * Stores the picked time and refreshes the text field; saveDocument reads selectedDateTime,
     * not the text.
     */
    override fun onDateTimeSelected(dialog: DialogFragment, selectedDateTime: DateTime) {
        this.selectedDateTime = selectedDateTime
        updateDateTimeText()
    }

    private fun updateDateTimeText() {
        // Format gives month/day/year with a 12-hour clock and AM/PM marker; zero or earlier
        // millis show an empty field.
        if (selectedDateTime.millis > 0) {
            dateTimeET.setText(selectedDateTime.toString("MM/dd/yyyy hh:mm a"))
        } else {
            dateTimeET.setText("")
        }
    }

    /**
     * Loads the media bitmap and scales it to the preview size; requires media to be non-null.
     */
    private fun updateMediaPreview() {
        val imageSize = MediaFileUtils.getPreviewSize(media!!)
        val bmp = MediaFileUtils.loadBitmap(media!!)
        val resizedBitmap = MediaFileUtils.resizeBitmap(bmp, imageSize)

        documentIV.setImageBitmap(resizedBitmap)
    }

    /**
     * Canada shows kilometers and liters; every other country shows miles and gallons.
     */
    private fun updateUnitLabels() {
        val country = selectedState.country

        odometerUnitTV.setText(if (country == Country.Canada) R.string.kilometer_abbr else R.string.miles_abbr)
        gallonsLabelTV.setText(if (country == Country.Canada) R.string.dd_liter_colon else R.string.dd_gallons_colon)
        gallonsET.setHint(if (country == Country.Canada) R.string.dd_liter_hint else R.string.dd_gallons_hint)
    }

    /**
     * Shows the fuel receipt fields (address, city, cost, time, fuel, volume, odometer, state,
     * vehicle) only for fuel receipts and hides them otherwise.
     */
    private fun setFieldsVisibility() {
        val HIDE = View.GONE
        val SHOW = View.VISIBLE

        val visibility = if (isFuelReceipt) SHOW else HIDE

        addressET.visibility = visibility
        cityViewGroup.visibility = visibility
        costViewGroup.visibility = visibility
        dateTimeViewGroup.visibility = visibility
        fuelViewGroup.visibility = visibility
        gallonsViewGroup.visibility = visibility
        odometerViewGroup.visibility = visibility
        stateProvinceViewGroup.visibility = visibility
        vehicleViewGroup.visibility = visibility
    }

    /**
     * Copies a stored fuel receipt into the form, converting stored liters and kilometers to
     * display units for the document's state.
     */
    private fun populateExistingDocument() {
        if (!isFuelReceipt)
            return

        if (actionType != ActionType.MODIFY_EXITING)
            return

        addressET.setText(driverDailyDocument.address)
        cityET.setText(driverDailyDocument.city)
        selectedDateTime = driverDailyDocument.dateTime
        updateDateTimeText()

        // The state is set first because the conversions below depend on its country.
        driverDailyDocument.state?.let {
            selectedState = it
            stateSpinner.setSelection(State.values().indexOf(selectedState))
        }

        // Called directly because the spinner's listener fires later, after the conversion below
        // has run.
        updateUnitLabels()

        // An asset id that no longer resolves keeps the previous selection.
        equipmentUtil.getAssetById(driverDailyDocument.vehicleAssetId as Long?)?.let {
            selectedAsset = it
        }

        // If vehicles are still loading, onPostExecute selects the vehicle once the list is
        // filled.
        if (useVehicleSpinner) {
            if (equipmentAsyncTask.status == AsyncTask.Status.FINISHED)
                selectVehicleInSpinner()
        } else {
            vehicleNameACT.setText(selectedAsset?.name ?: "")
        }

        driverDailyDocument.fuelType?.let {
            selectedFuelType = it
            fuelSpinner.setSelection(FuelType.values().indexOf(selectedFuelType))
        }

        // Stored liters shown as gallons only for USA states, e.g. 37.85 liters divided by
        // litersPerGallon; a missing value shows "0.00".
        var liters = driverDailyDocument.liters ?: 0.0

        if (selectedState.country == Country.USA)
            liters /= UnitConversions.litersPerGallon

        gallonsET.setText(String.format(Locale.US, "%.2f", liters))

        // Stored kilometers shown as miles only for USA states by dividing by kilometersPerMile; a
        // missing value shows "0.00".
        var odo = driverDailyDocument.odometerKm ?: 0.0

        if (selectedState.country == Country.USA)
            odo /= UnitConversions.kilometersPerMile

        odometerET.setText(String.format(Locale.US, "%.2f", odo))
        // A missing cost is shown as "0.0".
        costET.setText(driverDailyDocument.cost?.toString() ?: 0.0.toString())
    }

    /**
     * Selects the wrapper matching selectedAsset in the spinner with animation; a null selection
     * leaves index 0.
     */
    private fun selectVehicleInSpinner() {
        var index = 0
        selectedAsset?.let {
            // The vehicle is located by a wrapper built from name, localId and type, so equality
            // on those fields decides the match. With no selected asset the first entry is chosen.
            index = vehiclesList.indexOf(AssetManager.AssetDisplayWrapper(it.name, it.localId, it.assetType))
        }
        vehicleNameSpinner.setSelection(index, true)
    }

    /**
     * Dispatches the cancel, delete and save buttons; delete opens a confirmation whose result
     * returns to onActivityResult with request code 1.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.documentCancelBtn) {
            activity?.finish()
        } else if (id == R.id.documentDeleteBtn) {
            val confirmMsgId = if (isFuelReceipt) R.string.confirm_delete_fuel_receipt else R.string.confirm_delete_document
            val dialog = ConfirmDialog.newInstance(appContext.getString(confirmMsgId),
                    null, appContext.getString(R.string.yes), appContext.getString(R.string.no), null)
            dialog.setTargetFragment(this, 1)
            dialog.show(requireFragmentManager(), "ConfirmDeleteDocumentDialog")
        } else if (id == R.id.saveDocumentBtn) {
            saveDocument()
        }
    }


    private fun saveDocument() {
        // Checked before anything is attached, so a rejected save neither stores nor adds the
        // photo twice. Nothing is saved and the screen stays open.
        if (isFuelReceipt && !validateInput()) return

        // Only create mode reaches this without a record; the new record belongs to the current
        // user and today's daily.
        if (!::driverDailyDocument.isInitialized) {
            driverDailyDocument = DriverDailyDocument().apply {
                userServerId = userPrefs.userServerId
                driverDailyId = hosAlg.getDailyAt(DateTime.now()).localId
            }
        }

        driverDailyDocument.apply {
            dateTime = selectedDateTime
            documentType = selectedDocumentType
            referenceNumber = referenceNoET.text.toString()
            note = noteET.text.toString()

            // Media is attached and copied to the gallery only on create, so editing never adds
            // the photo again.
            if (this@AddOrEditDocumentFragment.media != null && actionType == ActionType.CREATE_NEW) {
                this.media.add(this@AddOrEditDocumentFragment.media!!)
                MediaFileUtils.addToGallery(this@AddOrEditDocumentFragment.media!!, appContext)
            }

            if (isFuelReceipt) {
                city = cityET.text.toString()
                address = addressET.text.toString()
                state = selectedState
                // validateInput has already resolved a non-null vehicle for fuel receipts, which
                // the assertion relies on.
                val asset = resolveSelectedAsset()
                vehicleAssetId = asset!!.localId
                fuelType = selectedFuelType
                // getGallons returns liters and getOdometer returns kilometers, so stored values
                // are metric whatever the state.
                liters = this@AddOrEditDocumentFragment.getGallons()
                cost = this@AddOrEditDocumentFragment.getCost()
                odometerKm = this@AddOrEditDocumentFragment.getOdometer()
            }

            // Each save marks the record DIRTY.
            restState = RestState.DIRTY
        }

        driverDailyDocumentDbHelper.save(driverDailyDocument)

        if (isFuelReceipt) {

            // A fuel remark is posted only for new receipts and only when the account property
            // enables it.
            if (actionType == ActionType.CREATE_NEW && acctPropUtils.shouldAddFuelReceiptRemark())
                postFuelRemark()
        }
        activity?.finish()
    }

    /**
     * Fills the remark template with volume and cost, e.g. "12.5 gallons" and "$40.0", adding the
     * receipt time when its day differs from today per hosAlg, and submits it with current bus
     * data.
     */
    private fun postFuelRemark() {
        var remarkText = appContext.getString(R.string.dd_fuel_receipt_remark_note)

        // Uses the raw text the user typed; the unit word is "gallons" only for USA states.
        val gallons = gallonsET.text.toString() + " " + if (selectedState.country == Country.USA) "gallons" else "liters"
        val cost = "\$" + getCost()
        remarkText = String.format(remarkText, gallons, cost)

        if (hosAlg.toLocalDate(selectedDateTime) != hosAlg.toLocalDate(DateTime.now())) {
            remarkText += " on " + selectedDateTime.toString("MM/dd/yyyy hh:mm a")
        }

        val vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData
        DailyRemarkSubmitter(userSession, vbusData, remarkText, "", DateTime.now()).execute()
    }

    /**
     * Autocomplete mode looks up a Vehicle by the trimmed typed name, so an unknown name gives
     * null; spinner mode returns the listener's choice.
     */
    private fun resolveSelectedAsset(): IAsset? {
        if (!useVehicleSpinner) {
            val truckName = vehicleNameACT.text.toString().trim { it <= ' ' }
            return equipmentUtil.getAssetByNameAndType(truckName, AssetType.Vehicle)
        }
        return selectedAsset
    }

    /**
     * Checks in order vehicle, volume, cost and stops at the first failure, showing a dialog or a
     * field error; only emptiness of the two fields is checked.
     */
    private fun validateInput(): Boolean {
        if (resolveSelectedAsset() == null) {
            val msg = appContext.getString(R.string.error_no_vehicle_selected)
            val dialog = ErrorMessageDialog.newInstance(msg)
            dialog.show(requireFragmentManager(), "NoSelectedVehicle")
            return false
        }

        if (gallonsET.text.toString().isEmpty()) {
            val msg = appContext.getString(R.string.error_required_fields)
            // The error names the field by its hint, which updateUnitLabels switches between
            // gallons and liters.
            gallonsET.error = String.format(msg, gallonsET.hint)
            gallonsET.requestFocus()
            return false
        }

        if (costET.text.toString().isEmpty()) {
            val msg = appContext.getString(R.string.error_required_fields)
            costET.error = String.format(msg, costET.hint)
            costET.requestFocus()
            return false
        }

        return true
    }

    /**
     * Called by the change helper when the edited record changes in storage: reloads it, warns the
     * user and refills the form, replacing unsaved edits.
     */
    override fun onDataChanged(modelId: Long, changeId: Long) {
        driverDailyDocument = driverDailyDocumentDbHelper.findById(modelId) as DriverDailyDocument? ?: throw ObjectNotFoundException("$tag driverDailyDocument")
        MessageDialog.newInstance(appContext.getString(R.string.warning_driver_document_updated_title),
                appContext.getString(R.string.warning_driver_document_updated_message),
                appContext.getString(R.string.ok), null).show(requireFragmentManager(), null)
        configureForAction()
    }

    /**
     * Returns liters: Canada input is taken as liters, otherwise as gallons, so "10" becomes 10 ×
     * litersPerGallon; empty text gives 0.0.
     */
    private fun getGallons(): Double {
        val gallons = gallonsET.text.toString()
        return if (gallons.isEmpty())
            0.0
        else if (selectedState.country == Country.Canada)
            java.lang.Double.valueOf(gallons)
        else
            java.lang.Double.valueOf(gallons) * UnitConversions.litersPerGallon
    }

    /**
     * Returns kilometers: Canada input is taken as kilometers, otherwise as miles multiplied by
     * kilometersPerMile; empty text gives 0.0.
     */
    private fun getOdometer(): Double {
        val odometerKm = odometerET.text.toString()

        return if (odometerKm.isEmpty())
            0.0
        else if (selectedState.country == Country.Canada)
            java.lang.Double.valueOf(odometerKm)
        else
            java.lang.Double.valueOf(odometerKm) * UnitConversions.kilometersPerMile
    }

    /**
     * Text that is not a number gives 0.0 instead of throwing.
     */
    private fun getCost(): Double = costET.text.toString().toDoubleOrNull() ?: 0.0

    companion object {
        /**
         * Argument keys shared by newInstance and onAttach.
         */
        private val ARG_ACTION_TYPE = "ARG_ACTION_TYPE"
        private val ARG_DAILY_DOCUMENT_ID = "ARG_DAILY_DOCUMENT_ID"
        private val ARG_MEDIA_URI = "ARG_MEDIA_URI"
        private val ARG_IS_FUEL_RECEIPT = "ARG_IS_FUEL_RECEIPT"

        /**
         * @return AddOrEditDocumentFragment configured to create a new [DriverDailyDocument] when
         * dailyDocumentId is -1, otherwise to edit the existing one
         */
        fun newInstance(mediaUri: Uri?, dailyDocumentId: Long, isFuelReceipt: Boolean): AddOrEditDocumentFragment {
            // retainInstance keeps this object, its loader task and its vehicle cache across
            // configuration changes.
            val fragment = AddOrEditDocumentFragment().apply {
                retainInstance = true

                arguments = Bundle().apply {
                    // Only the create branch stores the media URI and only the edit branch stores
                    // the id, matching what onAttach reads for each mode.
                    if (dailyDocumentId == -1L) {
                        putSerializable(ARG_ACTION_TYPE, ActionType.CREATE_NEW)
                        putParcelable(ARG_MEDIA_URI, mediaUri)
                    } else {
                        putSerializable(ARG_ACTION_TYPE, ActionType.MODIFY_EXITING)
                        putLong(ARG_DAILY_DOCUMENT_ID, dailyDocumentId)
                    }

                    putBoolean(ARG_IS_FUEL_RECEIPT, isFuelReceipt)
                }
            }

            return fragment
        }
    }
}
