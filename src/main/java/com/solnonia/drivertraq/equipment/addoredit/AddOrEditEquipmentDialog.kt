/*
 * Builds and runs the dialog that creates a new vehicle or trailer asset or edits an existing one,
 * acting as the view side of an AddOrEditEquipmentContract presenter. onCreateDialog reads the
 * change type from the arguments and binds the widgets. In modify mode it asks the presenter to
 * load the asset, and the presenter's showEquipment callback must fill the form fields before the
 * spinners are set up. Each spinner writes its choice into a field such as assetType,
 * selectedVbusDevice or selectedDvirForm, and the chosen vbus device decides which config editors
 * appear. The positive button runs saveEquipment, which validates the form, converts it into
 * values and hands them to the presenter; the presenter answers through the show…Result methods,
 * which close the dialog on success.
 */
package com.solnonia.drivertraq.equipment.addoredit

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.solnonia.drivertraq.dialogs.BaseDialogFragment
import com.solnonia.hos.model.IAsset
import com.solnonia.hos.model.impl.AssetType
import com.solnonia.hos.model.impl.GpsSource
import com.solnonia.hos.model.impl.OdometerUnits
import com.solnonia.hos.model.impl.RegulationMode
import com.solnonia.hos.model.impl.State
import com.solnonia.hos.model.impl.UserPermission
import com.solnonia.vtlib.R
import com.solnonia.vtlib.di.component.AppComponent
import com.solnonia.vtlib.di.component.DaggerInjector
import com.solnonia.vtlib.dialogs.ErrorMessageDialog
import com.solnonia.vtlib.model.impl.Asset
import com.solnonia.vtlib.model.impl.DvirForm
import com.solnonia.vtlib.model.impl.EldConfigParam
import com.solnonia.vtlib.model.impl.EldConfigParamEditor
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.provider.dvirform.DvirFormRepository
import com.solnonia.vtlib.services.service_vbus.VbusDeviceType
import com.solnonia.vtlib.util.AppUtils
import com.solnonia.vtlib.util.VbusServiceManager
import com.solnonia.vtlib.util.UserPermissionChecker
import com.solnonia.vtlib.util.AssetManager
import com.solnonia.vtlib.util.VinValidator
import javax.inject.Inject

/**
 * newInstance marks this fragment as retained, so the fields below keep the form state across
 * configuration changes while the dialog's view is rebuilt.
 */
class AddOrEditEquipmentDialog : BaseDialogFragment(), AddOrEditEquipmentContract.AddOrEditEquipmentView {

    /**
     * Receives load, create and update requests, and calls back into this view through
     * showEquipment, the result methods and showDuplicateNameError.
     */
    @Inject lateinit var addOrEditEquipmentPresenter: AddOrEditEquipmentContract.AddOrEditEquipmentPresenter
    @Inject lateinit var devicePrefs: VtDevicePreferences
    @Inject lateinit var userUtils: UserPermissionChecker

    /**
     * Stays 0 in create mode. It is read from the arguments only in modify mode and is passed only
     * to updateEquipment.
     */
    private var equipmentId: Long = 0
    /**
     * setupAdditionalFields replaces this list on every device change. validateInput and
     * buildEldConfigParams always read whichever list is current.
     */
    private var eldConfigParamEditors: List<EldConfigParamEditor> = emptyList()

    /**
     * Sits at index 0 of dvirFormList and means no linked form; saveEquipment compares against it
     * to send an empty link list.
     */
    private val defaultDvirForm: DvirForm = DvirFormRepository.noneForm

    private lateinit var equipment: IAsset
    private lateinit var changeType: ChangeType
    private lateinit var assetTypesSpinner: Spinner
    private lateinit var vbusDeviceSpinner: Spinner
    private lateinit var dvirFormSpinner: Spinner
    private lateinit var licensePlateStateSpinner: Spinner
    private lateinit var gpsSourceSpinner: Spinner
    private lateinit var equipmentNameEt: EditText
    private lateinit var firmwareVersionEt: EditText
    private lateinit var firmwareVersionLL: ViewGroup
    private lateinit var vinEt: EditText
    private lateinit var licensePlateEt: EditText
    private lateinit var odometerOffsetEt: EditText
    private lateinit var odometerOffsetLL: LinearLayout
    private lateinit var additionalDeviceFieldsLL: ViewGroup
    private lateinit var vehicleAdditionalInfoLL: ViewGroup
    private lateinit var regulationModeSpinner: Spinner
    private lateinit var useGpsOdometerSwitch: Switch
    private lateinit var useCalculatedEngineHrsSwitch: Switch
    /**
     * null stands for the None entry at index 0 of the state spinner.
     */
    private var selectedState: State? = null
    private lateinit var selectedGpsSource: GpsSource
    private lateinit var selectedRegulationMode: RegulationMode
    /**
     * Built from the user's add permissions in onCreateDialog; spinner positions index straight
     * into it.
     */
    private lateinit var assetTypeList: List<AssetType>
    private lateinit var dvirFormList: MutableList<DvirForm>
    /**
     * Holds VbusDeviceType names in the same order as the spinner labels, so a position maps back
     * to an enum through valueOf.
     */
    private lateinit var vbusDeviceInfoList: MutableList<String>

    /**
     * Stays Vehicle in create mode until the type spinner changes it; in modify mode showEquipment
     * overwrites it.
     */
    private var assetType: AssetType = AssetType.Vehicle
    private var selectedVbusDevice: VbusDeviceType = VbusDeviceType.NONE
    private var selectedDvirForm: DvirForm = defaultDvirForm

    override fun injectComponent(applicationComponent: AppComponent) {
        DaggerInjector.builder()
                .appComponent(applicationComponent)
                .view(this)
                .build()
                .inject(this)
    }

    private val assetTypeSelectionListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
            // The position indexes assetTypeList, which holds only the permitted types, with
            // Trailer before Vehicle.
            assetType = assetTypeList[position]

            // Vehicle-only sections are hidden for any other type and shown again when Vehicle is
            // picked back.
            vehicleAdditionalInfoLL.setVisibility(if (assetType != AssetType.Vehicle) View.GONE else View.VISIBLE)
            odometerOffsetLL.setVisibility(if (assetType != AssetType.Vehicle) View.GONE else View.VISIBLE)
        }

        override fun onNothingSelected(parentView: AdapterView<*>) {}
    }

    private val vbusDeviceSelectionListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
            // The label at this position and the name in vbusDeviceInfoList share an index, so the
            // name converts directly to the enum.
            selectedVbusDevice = VbusDeviceType.valueOf(vbusDeviceInfoList[position])

            // Rebuilds the device config editors for the new device, discarding any values typed
            // into the previous editors.
            setupAdditionalFields()
        }

        override fun onNothingSelected(parentView: AdapterView<*>) {}
    }

    private val dvirFormSelectionListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // dvirFormList backs the spinner in the same order, so the position selects the
            // matching form object.
            selectedDvirForm = dvirFormList[position]
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val addOrEditEquipmentView = View.inflate(activity, R.layout.dialog_new_equipment, null)

        // newInstance always supplies these arguments; without them the dialog cannot tell create
        // from modify.
        val args = arguments ?: throw IllegalArgumentException("Arguments required.")
        changeType = args.getSerializable("changeType") as ChangeType

        assetTypesSpinner = addOrEditEquipmentView.findViewById(R.id.assetTypesSpinner)
        vbusDeviceSpinner = addOrEditEquipmentView.findViewById(R.id.vbusDeviceSpinner)
        dvirFormSpinner = addOrEditEquipmentView.findViewById(R.id.dvirFormSpinner)
        equipmentNameEt = addOrEditEquipmentView.findViewById(R.id.equipmentNameEt)
        firmwareVersionEt = addOrEditEquipmentView.findViewById(R.id.firmwareVersionEt)
        firmwareVersionLL = addOrEditEquipmentView.findViewById(R.id.firmwareVersionLL)
        vinEt = addOrEditEquipmentView.findViewById(R.id.vinEt)
        licensePlateEt = addOrEditEquipmentView.findViewById(R.id.licensePlateEt)
        licensePlateStateSpinner = addOrEditEquipmentView.findViewById(R.id.licensePlateStateSpinner)
        odometerOffsetEt = addOrEditEquipmentView.findViewById(R.id.odometerOffsetEt)

        val odometerUnitTv = addOrEditEquipmentView.findViewById<TextView>(R.id.odometerUnitTV)
        // The unit label shows the user's preferred odometer units, the same units used when the
        // offset field is filled and saved.
        odometerUnitTv.text = userPreferenceUtil.odometerUnits.label

        regulationModeSpinner = addOrEditEquipmentView.findViewById(R.id.regulationModeSpinner)
        gpsSourceSpinner = addOrEditEquipmentView.findViewById(R.id.gpsSourceSpinner)
        odometerOffsetLL = addOrEditEquipmentView.findViewById(R.id.odometerOffsetLL)
        vehicleAdditionalInfoLL = addOrEditEquipmentView.findViewById(R.id.vehicleAdditionalInfoLL)
        additionalDeviceFieldsLL = addOrEditEquipmentView.findViewById(R.id.additionalDeviceFieldsLL)
        useGpsOdometerSwitch = addOrEditEquipmentView.findViewById(R.id.useGpsOdometerSwitch)
        useCalculatedEngineHrsSwitch = addOrEditEquipmentView.findViewById(R.id.useCalculatedEngineHrsSwitch)

        // Only include asset types the user can add based on their permissions
        val assetSpinnerValues = mutableListOf<AssetType>()
        // Trailer is added before Vehicle, so with both permissions Trailer is listed first; with
        // neither permission the list is empty.
        if (userUtils.hasAnyPermission(userServerId, UserPermission.PERM_ADD_TRAILER)) assetSpinnerValues.add(AssetType.Trailer)
        if (userUtils.hasAnyPermission(userServerId, UserPermission.PERM_ADD_VEHICLE)) assetSpinnerValues.add(AssetType.Vehicle)
        assetTypeList = assetSpinnerValues.toList()

        dvirFormList = mutableListOf()
        // The none form goes first so that index 0 always means no linked form, which
        // showEquipment falls back to.
        dvirFormList.add(defaultDvirForm)
        dvirFormList.addAll(appComponent.dvirFormRepository.templateForms)

        val dialogTitle: String
        val dialogButton: String
        when (changeType) {
            ChangeType.MODIFY_EXITING_EQUIPMENT -> {
                dialogTitle = getString(R.string.st_modify_equipment_dialog_title)
                dialogButton = getString(R.string.st_save)
                equipmentId = args.getLong("equipmentId")

                // The setup calls below read equipment in this mode, so the showEquipment callback
                // must already have run when they execute.
                addOrEditEquipmentPresenter.loadEquipment(equipmentId)
            }
            else -> {
                dialogTitle = getString(R.string.st_new_equipment_dialog_title)
                dialogButton = getString(R.string.st_add)
            }
        }

        // Each spinner selects the value held in its field, so values set by showEquipment are
        // used. setupAdditionalFields runs last and uses the current selectedVbusDevice.
        setupAssetTypeSpinner()
        setupVbusDeviceSpinner()
        setupDvirFormSpinner()
        setupLicensePlateStateSpinner()
        setupRegulationModeSpinner()
        setupGpsSourceSpinner()
        setupAdditionalFields()

        // The positive button gets a null listener here; onStart wires the real click handler once
        // the dialog's buttons exist.
        val builder = AlertDialog.Builder(requireContext())
                .setTitle(dialogTitle)
                .setView(addOrEditEquipmentView)
                .setPositiveButton(dialogButton, null)
                .setNegativeButton(android.R.string.cancel, null)

        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        val dialog = getDialog() as AlertDialog?
        if (dialog != null) { // Overriding positive button so the dialog won't be closed on button click
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The dialog closes only when showCreateResult or showUpdateResult reports
                    // success. Failed validation leaves it open with the field error shown.
                    saveEquipment()
                }
            })
        }
    }

    /**
     * Clears the dismiss message of a retained dialog before its view is destroyed.
     * */
    override fun onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null)
        }
        super.onDestroyView()
    }

    override fun showEquipment(equipment: IAsset) {
        // Kept because the setup methods read it in modify mode for the regulation mode, GPS
        // source and device editors.
        this.equipment = equipment

        assetType = equipment.assetType
        selectedGpsSource = equipment.gpsSource
        selectedState = equipment.state
        selectedRegulationMode = equipment.regulationMode
        // Non-vehicle assets never get a vbus device, so for them the device spinner starts on
        // NONE.
        selectedVbusDevice = if (equipment.assetType == AssetType.Vehicle) AssetManager.getVbusServiceForVehicle(equipment) else VbusDeviceType.NONE
        // Only the first linked ID is used. If it is missing or unknown, the "none" form at index
        // 0 is selected.
        // The form is taken from the spinner's list, so the spinner finds it.
        selectedDvirForm = dvirFormList.firstOrNull { it.localId == equipment.linkedIds.getOrNull(0) } ?: dvirFormList[0]

        // Only vehicles have this data set
        if (assetType != AssetType.Vehicle) {
            vehicleAdditionalInfoLL.visibility = View.GONE
            odometerOffsetLL.visibility = View.GONE
        }

        equipmentNameEt.setText(equipment.name)
        licensePlateEt.setText(equipment.description)
        // The stored odometerMiles value is converted from kilometres to the user's units and
        // rounded to a whole number; for example, 1234.6 shows as 1235.
        val odoInKm = VbusServiceManager.convertOdometer(equipment.odometerMiles, OdometerUnits.KILOMETERS, userPreferenceUtil.odometerUnits)
        odometerOffsetEt.setText(Math.round(odoInKm).toString())
        // These switches load from useManualEngineHours and isActive, and saveEquipment sends them
        // back as isIgnitionOnEngineHours and isOdometerOffsetEnabled.
        useCalculatedEngineHrsSwitch.isChecked = equipment.useManualEngineHours
        useGpsOdometerSwitch.isChecked = equipment.isActive
        // Remove the "-" from the VIN.
        val vin = if (equipment.vin.startsWith("-")) equipment.vin.substring(1) else equipment.vin
        // Only one leading dash is removed, so a stored "-1ABC" shows as "1ABC"; addVinPrefix adds
        // the dash back when saving.
        vinEt.setText(vin)

        // The type cannot be changed while this asset is the currently selected asset or one of
        // the attached assets.
        val enabled = equipment.localId != appState.selectedAssetId &&
                !userPreferenceUtil.attachedAssetIds.contains(equipment.localId)

        assetTypesSpinner.setEnabled(enabled)
    }

    private fun setupAssetTypeSpinner() {

        // The labels are the enum names, in the same order as assetTypeList, so spinner positions
        // match list indices.
        val values = assetTypeList.map { it.name }

        val adapter = ArrayAdapter(
                activity,
                android.R.layout.simple_spinner_dropdown_item,
                values)

        assetTypesSpinner.adapter = adapter
        assetTypesSpinner.onItemSelectedListener = assetTypeSelectionListener
        // In create mode this selects Vehicle if the user may add vehicles; in modify mode it
        // selects the type set by showEquipment.
        assetTypesSpinner.setSelection(assetTypeList.indexOf(assetType))
    }

    private fun setupDvirFormSpinner() {
        val values = dvirFormList.map { it.name }

        val adapter = ArrayAdapter(
                activity,
                android.R.layout.simple_spinner_dropdown_item,
                values
        )

        dvirFormSpinner.adapter = adapter
        dvirFormSpinner.onItemSelectedListener = dvirFormSelectionListener
        // selectedDvirForm is always taken from dvirFormList itself, so indexOf finds it; in
        // create mode it is the none form at index 0.
        dvirFormSpinner.setSelection(dvirFormList.indexOf(selectedDvirForm))
    }

    private fun setupLicensePlateStateSpinner() {
        val data = ArrayList<String>()
        val stateValues = ArrayList<State?>()

        // State could be none
        data.add(0, "None")
        // Labels and values are kept as parallel lists. Position 0 pairs "None" with null, so
        // indexOf(null) selects it when no state is set.
        stateValues.add(0, null)

        for (state in State.values()) {
            // Each state appears as its stateName followed by its enum name in parentheses.
            data.add(state.stateName + " (" + state.name + ")")
            stateValues.add(state)
        }
        val adapter = ArrayAdapter(
                activity,
                android.R.layout.simple_spinner_dropdown_item,
                data)

        licensePlateStateSpinner.adapter = adapter

        licensePlateStateSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                selectedState = stateValues[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        licensePlateStateSpinner.setSelection(stateValues.indexOf(selectedState))
    }

    private fun setupRegulationModeSpinner() {
        val adapter = ArrayAdapter(
                activity,
                android.R.layout.simple_spinner_item,
                RegulationMode.values().map { RegulationMode.labelOf(it) })
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        regulationModeSpinner.adapter = adapter

        // This local shadows the field of the same name. The field is written only by the listener
        // below, through the qualified this.
        val selectedRegulationMode =
                if (changeType == ChangeType.MODIFY_EXITING_EQUIPMENT) {
                    equipment.regulationMode
                } else {
                    // New equipment defaults to ELD.
                    RegulationMode.ELD
                }

        val selectedRegulationModeIndex = RegulationMode.values().indexOf(selectedRegulationMode)
        // Labels and positions both follow RegulationMode.values() order, so the listener maps a
        // position back with the same array.
        regulationModeSpinner.setSelection(selectedRegulationModeIndex)

        regulationModeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                this@AddOrEditEquipmentDialog.selectedRegulationMode = RegulationMode.values()[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        // Account properties decide whether the mode can be changed. A disabled spinner still
        // shows the stored or default mode.
        val enabled = acctPropUtils.canEditRegulationMode
        regulationModeSpinner.isEnabled = enabled
    }

    private fun setupGpsSourceSpinner() {
        val adapter = ArrayAdapter(
                activity,
                android.R.layout.simple_spinner_item,
                GpsSource.values().map { GpsSource.labelOf(it) })

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        gpsSourceSpinner.adapter = adapter

        val selectedGpsSource =
                if (changeType == ChangeType.MODIFY_EXITING_EQUIPMENT) {
                    equipment.gpsSource
                } else {
                    // New equipment defaults to EITHER_DEVICE. As with the regulation mode, the
                    // local shadows the field, which only the listener writes.
                    GpsSource.EITHER_DEVICE
                }

        val selectedGpsSourceIndex = GpsSource.values().indexOf(selectedGpsSource)
        gpsSourceSpinner.setSelection(selectedGpsSourceIndex)

        gpsSourceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                this@AddOrEditEquipmentDialog.selectedGpsSource = GpsSource.values()[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    private fun setupVbusDeviceSpinner() {

        // Debug mode offers every device type; otherwise only the account's supported devices are
        // listed.
        val vbusDeviceList = if (devicePrefs.isDebugMode) {
            VbusDeviceType.values().toList() as ArrayList<VbusDeviceType>
        } else {
            acctPropUtils.supportedVbusDevices as ArrayList<VbusDeviceType>
        }

        // Sort by display label
        vbusDeviceList.sortWith(Comparator { first, second -> first.label.compareTo(second.label) })

        // Outside debug mode NONE is always offered.
        if (!devicePrefs.isDebugMode && !vbusDeviceList.contains(VbusDeviceType.NONE)) {
            // NONE is inserted after sorting, so outside debug mode it is always first; in debug
            // mode it stays wherever the label sort places it.
            vbusDeviceList.add(0, VbusDeviceType.NONE)
        }

        vbusDeviceInfoList = mutableListOf()
        val vbusDeviceNameList = mutableListOf<String>()
        for (vbusDevice in vbusDeviceList) {
            vbusDeviceNameList.add(vbusDevice.label)
            vbusDeviceInfoList.add(vbusDevice.name)
        }

        val adapter = ArrayAdapter(
                activity,
                android.R.layout.simple_spinner_dropdown_item,
                vbusDeviceNameList)

        vbusDeviceSpinner.adapter = adapter
        vbusDeviceSpinner.onItemSelectedListener = vbusDeviceSelectionListener

        // Selection is by enum name. In create mode this is NONE, the field's default.
        vbusDeviceSpinner.setSelection(vbusDeviceInfoList.indexOf(selectedVbusDevice.name))
    }

    private fun setupAdditionalFields() {
        // Old editor views are removed before new ones are added, so the container holds only the
        // current device's editors.
        additionalDeviceFieldsLL.removeAllViews()

        val selectedEldConfigParamDevice = selectedVbusDevice.vbusDevice
        val equipmentEdit =
                if (changeType == ChangeType.MODIFY_EXITING_EQUIPMENT) equipment else Asset()
        eldConfigParamEditors = selectedEldConfigParamDevice.createEditors(requireContext(), equipmentEdit)

        // Only show the firmware version when a VBUS device is selected
        if (selectedVbusDevice != VbusDeviceType.NONE) {
            // The stored serialNumber is prefilled only when the chosen device matches the
            // vehicle's current one; choosing any other device sets the field to null, which
            // clears it.
            val firmwareVersion = if (selectedVbusDevice == AssetManager.getVbusServiceForVehicle(equipmentEdit)) equipmentEdit.serialNumber else null
            firmwareVersionEt.setText(firmwareVersion)
            firmwareVersionLL.visibility = View.VISIBLE
        } else {
            firmwareVersionLL.visibility = View.GONE
        }

        for (editor in eldConfigParamEditors) {
            // Each editor is also a View and is added to the container directly.
            additionalDeviceFieldsLL.addView(editor as View)

            // Set default values
            val key = editor.eldConfigParam.key
            if (changeType == ChangeType.CREATE_NEW_EQUIPMENT && key == EldConfigParam.generatedIdKey()) {
                // New equipment gets a value from generateRandomCode(10) for the generated ID
                // parameter. Because editors are rebuilt on every device change, each change
                // produces a new value.
                editor.setValue(VbusServiceManager.generateRandomCode(10))
            }
        }
    }

    /**
     * Called by the presenter when the name is already in use. The form stays open so the name can
     * be changed.
     */
    override fun showDuplicateNameError() {
        val errorMsg = resources.getString(R.string.st_equipment_already_exist_msg)
        ErrorMessageDialog.newInstance(errorMsg)
                .show(requireFragmentManager(), "EquipmentExistsError")
    }

    /**
     * On success this shows a toast and closes the dialog. On failure the form stays open and an
     * error dialog appears so the user can retry.
     */
    override fun showCreateResult(isSuccess: Boolean) {
        if (isSuccess) {
            val msg = resources.getString(R.string.st_equipment_successfully_added_msg)
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            dismiss()
        } else {
            ErrorMessageDialog.newInstance("Failed to create equipment. Please try again.")
                    .show(requireFragmentManager(), "EquipmentError")
        }
    }

    /**
     * Same flow as showCreateResult, for the modify path.
     */
    override fun showUpdateResult(isSuccess: Boolean) {
        if (isSuccess) {
            val msg = resources.getString(R.string.st_equipment_successfully_updated_msg)
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            dismiss()
        } else {
            ErrorMessageDialog.newInstance("Failed to update equipment. Please try again.")
                    .show(requireFragmentManager(), "EquipmentError")
        }
    }

    /**
     * The name is trimmed before validation and saving, so leading or trailing spaces never count
     * against the name rules.
     */
    private val equipmentName: String
        get() = equipmentNameEt.text.toString().trim()

    private val licensePlate: String
        get() = licensePlateEt.text.toString().trim()

    /**
     * This value is not trimmed; saveEquipment turns text that does not parse as a number into
     * 0.0.
     */
    private val odometerOffsetKmsStr: String
        get() = odometerOffsetEt.text.toString()

    private val vin: String
        get() = vinEt.text.toString().trim()

    /**
     * Checks run in the order name, VIN, device parameters, and stop at the first failure, so each
     * attempt marks at most one field.
     */
    private fun validateInput(): Boolean {
        // VIN
        val vin = vin

        // Alphanumeric name is required
        val equipmentName = equipmentName
        // Blank means empty or made up only of whitespace.
        if (equipmentName.isBlank()) {
            equipmentNameEt.error = getString(R.string.error_required_name)
            equipmentNameEt.setBackgroundResource(R.drawable.edit_text_error_style)
            return false
        } else if (!isValidAlphanumericName(equipmentName)) {
            equipmentNameEt.error =
                    resources.getString(R.string.st_equipment_name_alphanumeric_error)
            equipmentNameEt.setBackgroundResource(R.drawable.edit_text_error_style)
            return false
        }
        // Reached only when the name passed both checks, so its error background is cleared.
        equipmentNameEt.setBackgroundResource(R.drawable.edit_text_style)

        // The VIN is only validated for vehicles.
        if (assetType == AssetType.Vehicle && !VinValidator.isValidVin(vin)) {
            vinEt.error = getString(R.string.error_incorrect_vin)
            vinEt.setBackgroundResource(R.drawable.edit_text_error_style)
            return false
        }
        // Any non-vehicle type skips the VIN check, so its VIN may be empty or any text.
        vinEt.setBackgroundResource(R.drawable.edit_text_style)

        return areEldParamsValid()
    }

    private fun areEldParamsValid(): Boolean {
        // all() returns true for an empty list, so a device with no editors passes.
        return eldConfigParamEditors.all { it.isValid() }
    }

    private fun addVinPrefix(vin: String): String {
        // A dash is added to non-blank VINs of every type except Trailer, unless one is already
        // there. "1ABC" becomes "-1ABC", while blank or trailer VINs are returned unchanged.
        return if (vin.isNotBlank() && !vin.startsWith("-") && assetType != AssetType.Trailer) {
            "-$vin"
        } else {
            vin
        }
    }

    private fun saveEquipment() {
        // Invalid input returns here and leaves the dialog open.
        if (!validateInput()) return

        val equipmentName = equipmentName
        val firmwareVersion = firmwareVersionEt.text.toString().trim()
        val attachedDriver = userUtils.getUser(userPreferenceUtil.userServerId)
        // 0 is sent when no user is found for the stored server id.
        val homeTerminalId: Long = attachedDriver?.homeTerminalId ?: 0L
        val licensePlate = licensePlate
        // Empty or non-numeric text becomes 0.0, as with "" or "12a"; "12.5" parses to 12.5.
        val odometerOffsetKms = odometerOffsetKmsStr.toDoubleOrNull() ?: 0.0
        val isOdometerOffsetEnabled = useGpsOdometerSwitch.isChecked
        val isIgnitionOnEngineHours = useCalculatedEngineHrsSwitch.isChecked
        // The VIN is upper-cased before the dash is added, so "1abc" on a vehicle becomes "-1ABC".
        val vin = addVinPrefix(vin.uppercase())

        val linkedFormList = mutableListOf<Long>()
        // With the none form selected the list stays empty; otherwise it holds exactly one id, the
        // chosen form's localId.
        if (selectedDvirForm != defaultDvirForm) {
            linkedFormList.add(selectedDvirForm.localId)
        }

        // showEquipment fills this field through convertOdometer, and saving passes the entered
        // value through kmsToLocalUnit with the same user units.
        val odometerOffsetMi = AppUtils.kmsToLocalUnit(odometerOffsetKms, userPreferenceUtil.odometerUnits)

        when (changeType) {
            // Only creation sends the driver's home terminal and the session's visibility set ids;
            // the update call sends equipmentId instead.
            ChangeType.CREATE_NEW_EQUIPMENT -> addOrEditEquipmentPresenter.createEquipment(
                assetType,
                equipmentName,
                buildEldConfigParams(),
                firmwareVersion,
                linkedFormList,
                selectedGpsSource,
                homeTerminalId,
                licensePlate,
                selectedState,
                selectedRegulationMode,
                odometerOffsetMi,
                isOdometerOffsetEnabled,
                isIgnitionOnEngineHours,
                vin,
                userSession.visibilitySetIds
            )

            ChangeType.MODIFY_EXITING_EQUIPMENT -> addOrEditEquipmentPresenter.updateEquipment(
                assetType,
                equipmentId,
                equipmentName,
                buildEldConfigParams(),
                firmwareVersion,
                linkedFormList,
                selectedGpsSource,
                licensePlate,
                selectedState,
                selectedRegulationMode,
                odometerOffsetMi,
                isOdometerOffsetEnabled,
                isIgnitionOnEngineHours,
                vin
            )
        }
    }

    private fun buildEldConfigParams(): Map<String, String> {
        val paramMap = HashMap<String, String>()

        // Non-vehicle assets send an empty map, so no device or editor values go to the presenter
        // for them.
        if (assetType != AssetType.Vehicle) return paramMap

        // The device name is put first, so an editor whose key equalled vbusDeviceKey would
        // replace it, since put overwrites existing keys.
        paramMap.put(EldConfigParam.vbusDeviceKey(), selectedVbusDevice.name)

        for (editor in eldConfigParamEditors) {
            // Null editor values are sent as empty strings.
            paramMap.put(editor.eldConfigParam.key, editor.eldConfigParam.value.orEmpty())
        }

        return paramMap
    }

    private fun isValidAlphanumericName(name: String): Boolean {
        // The name must be one to ten ASCII letters or digits and nothing else: "Truck12" passes,
        // while "Truck 12" and any 11-character name fail.
        val pattern = "^[0-9a-zA-Z]{1,10}$"
        return Regex(pattern).matches(name)
    }

    /**
     * Passed as a Serializable argument and read back in onCreateDialog to choose the title, the
     * button text and the save path.
     */
    private enum class ChangeType {
        CREATE_NEW_EQUIPMENT,
        MODIFY_EXITING_EQUIPMENT
    }

    companion object {

        fun create(): AddOrEditEquipmentDialog {
            // The -1 is stored but never read, because onCreateDialog reads equipmentId only in
            // modify mode.
            return newInstance(-1L, ChangeType.CREATE_NEW_EQUIPMENT)
        }

        fun edit(equipmentId: Long): AddOrEditEquipmentDialog {
            return newInstance(equipmentId, ChangeType.MODIFY_EXITING_EQUIPMENT)
        }

        private fun newInstance(equipmentId: Long, changeType: ChangeType?): AddOrEditEquipmentDialog {
            val args = Bundle()
            // A null type falls back to create mode.
            args.putSerializable("changeType", changeType ?: ChangeType.CREATE_NEW_EQUIPMENT)
            args.putLong("equipmentId", equipmentId)

            val fragment = AddOrEditEquipmentDialog()
            fragment.arguments = args
            // Keeps this instance and its field values across configuration changes; onDestroyView
            // handles the dismiss message for retained dialogs.
            fragment.setRetainInstance(true)
            return fragment
        }
    }
}
