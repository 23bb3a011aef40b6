/*
 * Builds and saves a settings form for a driver's HOS rules, carrier, home terminal, display and
 * email options. onCreate reads the current daily, the user and helper objects. onCreateView binds
 * every widget, and updateUI fills them all from stored user and account preferences, rebuilding
 * each spinner's adapter. Spinner positions map to parallel value arrays (cycles, cargo, time
 * zones, grid increments) or to enum and country lists, and the same positions are read back when
 * saving. While resumed, a content observer and a preference listener call updateUI again; on
 * pause, and before the exception dialog opens, proceedToUpdates writes the form back, fires
 * carrier, country and remark events on changes, requests syncs and refreshes dailies and HOS
 * history.
 */
package com.solnonia.vtlib.preferences

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TableRow
import android.widget.Toast

import com.solnonia.drivertraq.certify.ClickGuard
import com.solnonia.drivertraq.dialogs.AddExceptionDialog
import com.solnonia.hos.model.IAsset
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.impl.Cargo
import com.solnonia.hos.model.impl.Country
import com.solnonia.hos.model.impl.Cycle
import com.solnonia.hos.model.impl.HosException
import com.solnonia.hos.model.impl.RegulationMode
import com.solnonia.hos.model.impl.UserPermission
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.AppFlavor
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.dialogs.ChangePasswordDialogFactory
import com.solnonia.vtlib.commands.history.CarrierChangeEvent
import com.solnonia.vtlib.commands.log.CountryChangeEvent
import com.solnonia.vtlib.commands.log.DailyRemarkSubmitter
import com.solnonia.vtlib.events.VbusDataHolder
import com.solnonia.vtlib.model.OnUserPreferenceChangeListener
import com.solnonia.vtlib.model.impl.CarrierInformation
import com.solnonia.vtlib.model.impl.EmailServiceProvider
import com.solnonia.vtlib.model.impl.LockScreenStyle
import com.solnonia.vtlib.model.impl.User
import com.solnonia.vtlib.provider.VtProviderContract
import com.solnonia.vtlib.signature.SignatureActivity
import com.solnonia.vtlib.signature.SignatureFragment
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.util.BaseUserFragment
import com.solnonia.vtlib.util.DriverDailyManager
import com.solnonia.vtlib.util.EmailUtil
import com.solnonia.vtlib.util.UserPermissionChecker
import com.solnonia.vtlib.util.VbusServiceManager

import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalTime

/**
 * Settings screen for driver, carrier and HOS preferences.
 */

class HosPreferenceFragment : BaseUserFragment(), View.OnClickListener
{
    // Used in the exception message thrown when the user cannot be loaded in onCreate.
    private val TAG = HosPreferenceFragment::class.java.simpleName

    // Loaded once in onCreate; onCreate throws when the lookup returns null, so every later read
    // can rely on it.
    private lateinit var user: User

    // Set in onCreateView and again when the user table changes. It decides home-terminal
    // editability, carrier text colour and, with other flags, whether account properties are
    // saved.
    private var isAccountAdminUser: Boolean = false
    private lateinit var driverFirstNameET: EditText
    private lateinit var driverLastNameET: EditText
    private lateinit var driverSuffixET: EditText
    private lateinit var driverEmailET: EditText
    private lateinit var signatureIV: ImageView
    private lateinit var performIntrastateSwitch: Switch
    private lateinit var useCanDeferralSwitch: Switch
    private lateinit var useGridViewEditing: Switch
    private lateinit var use34HourResetRow: TableRow
    private lateinit var use34HourResetSwitch: Switch
    private lateinit var displayStreetAddressSwitch: Switch
    private lateinit var tableRowUsaCycleRow: TableRow
    private lateinit var tableRowCanCycleRow: TableRow
    private lateinit var gridViewEditingTableRow: TableRow

    private lateinit var cdlIssuingStateET: EditText
    private lateinit var cdlNumberET: EditText
    private lateinit var carrierDotNumberET: EditText
    private lateinit var mainOfficeStreetET: EditText
    private lateinit var mainOfficeCityET: EditText
    private lateinit var mainOfficeStateET: EditText
    private lateinit var mainOfficeCountryET: EditText
    private lateinit var mainOfficeZipET: EditText
    private lateinit var phoneET: EditText
    private lateinit var homeTerminalStreetET: EditText
    private lateinit var homeTerminalCityET: EditText
    private lateinit var homeTerminalStateET: EditText
    private lateinit var homeTerminalZipET: EditText
    private lateinit var spinnerUsaCycleType: Spinner
    private lateinit var spinnerCanCycleType: Spinner
    private lateinit var spinnerCargoType: Spinner
    private lateinit var spinnerCarrierInformation: Spinner
    private lateinit var spinnerHomeTerminalTimeZone: Spinner
    private lateinit var spinnerStartHourOfDay: Spinner
    private lateinit var spinnerCountry: Spinner
    private lateinit var spinnerLockScreenStyle: Spinner
    private lateinit var spinnerGridViewEditingIncrement: Spinner
    private lateinit var pdfReportDefaultEmailAddressET: EditText
    private lateinit var spinnerEmailSender: Spinner

    private lateinit var driverDailyUtil: DriverDailyManager
    private lateinit var resolver: ContentResolver
    private lateinit var syncHelper: SyncRequestManager
    private lateinit var userUtils: UserPermissionChecker
    private lateinit var emailUtil: EmailUtil

    // The daily containing the moment the fragment was created; its date is passed to the
    // exception dialog. With retainInstance set, it is not re-read after configuration changes.
    private lateinit var daily: IDriverDaily
    // Only its regulation mode is read, to decide whether the street-address row is shown.
    private var selectedVehicle: IAsset? = null

    // Request code handed to the exception dialog through setTargetFragment; the dialog's result
    // arrives in onActivityResult under this code.
    private var REQUEST_CODE_ADD_EXCEPTION: Int = 0

    private val REQUEST_CODE_SIGNATURE = 1
    // Holds a newly captured signature until updateUserPrefs stores it; while blank, the stored
    // signature is shown and saved back unchanged.
    private var signatureBase64 = ""

    // Read from account properties in onCreateView and on account-property changes. The carrier
    // spinner lists these sorted by name, and saving maps the chosen name back to an id.
    private lateinit var carrierInformationList: List<CarrierInformation>
    private var canEditCarrierInformation: Boolean = false
    private var carrierNameMaxLength: Int = 0
    private var carrierNameDotNumMinLength: Int = 0
    private var dotNumberMaxLength: Int = 0

    // Each value array is parallel to the options array its spinner displays: position i shows
    // option i and stands for value i, both when selecting stored preferences and when saving.
    private lateinit var hosCanCycleValues: Array<String>
    private lateinit var hosTimezoneValues: Array<String>
    private lateinit var hosUsaCycleValues: Array<String>
    private lateinit var hosUsaCargoValues: Array<String>
    private lateinit var gridViewEditingIncrementValues: Array<String>

    // The Handler is created on the thread that constructs the fragment, so onChange runs there
    // and may touch views.
    private val observer = object : ContentObserver(Handler())
    {
        override fun onChange(selfChange: Boolean) {
            // The one-argument callback forwards with a null uri, which falls into the else branch
            // and refreshes the whole form.
            onChange(selfChange, null)
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            // Notifications can arrive after the fragment is detached; views are touched only
            // while it is added.
            if (isAdded) {
                when (uri) {
                    // A user-table change may grant or revoke account-admin permission, so
                    // editability and colours are recomputed without repopulating the fields.
                    VtProviderContract.UserTable.HELPER.contentUri -> {
                        isAccountAdminUser = userUtils.hasAnyPermission(userServerId, UserPermission.PERM_IS_ACCOUNT_ADMIN)
                        toggleCarrierInfo()
                    }

                    // Account-property changes can alter both the carrier list and the edit flag;
                    // the cached values are replaced before updateUI rebuilds the spinners from
                    // them.
                    VtProviderContract.AccountPropertyTable.HELPER.contentUri -> {
                        canEditCarrierInformation = acctPropUtils.isCarrierInformationEditEnabled
                        carrierInformationList = acctPropUtils.carrierInformation
                        updateUI()
                    }

                    else -> {
                        // updateUI reloads every field from stored values, so unsaved edits on
                        // screen are replaced.
                        updateUI()
                    }
                }
            }
        }
    }

    // Registered only between onResume and onPause; any preference change or reinitialization
    // repopulates the whole form.
    private val userPrefChangedListener = object : OnUserPreferenceChangeListener
    {
        override fun onUserPreferenceChanged(key: String) {
            updateUI()
        }

        override fun onUserPreferenceReinitialized() {
            updateUI()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The instance, and with it the daily, user and helper fields set here, survives
        // configuration changes; onCreateView still runs again to rebind views.
        retainInstance = true

        val alg = hosAlg
        val now = DateTime.now()
        // Asks the HOS algorithm for the daily that contains the current moment.
        daily = alg.getDailyAt(now)

        resolver = appContext.contentResolver

        driverDailyUtil = appComponent.driverDailyUtil

        emailUtil = appComponent.emailUtil
        userUtils = appComponent.userUtils
        syncHelper = appComponent.syncHelper

        selectedVehicle = appState.selectedAsset

        val u = userUtils.getUser(userServerId)
        // A missing user is fatal here, since updateUI reads the user's name fields.
        user = u ?: throw RuntimeException(TAG + " HosPreferenceFragment")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.hos_preference_fragment, container, false)

        driverFirstNameET = view.findViewById<View>(R.id.settingsDriverFirstNameET) as EditText
        driverLastNameET = view.findViewById<View>(R.id.settingsDriverLastNameET) as EditText
        driverSuffixET = view.findViewById<View>(R.id.settingsDriverSuffixET) as EditText
        driverEmailET = view.findViewById<View>(R.id.settingsDriverEmailET) as EditText

        val changePasswordBtn = view.findViewById<View>(R.id.changePasswordBtn) as Button
        changePasswordBtn.visibility = if (AppFlavor.isPasswordChangeHidden())
            View.GONE
        else
            View.VISIBLE

        signatureIV = view.findViewById<View>(R.id.settingsSignatureIV) as ImageView
        val changeSignatureBtn = view.findViewById<View>(R.id.changeSignatureBtn) as ImageButton

        cdlIssuingStateET = view.findViewById<View>(R.id.settingsCdlIssuingStateET) as EditText
        cdlNumberET = view.findViewById<View>(R.id.settingsCdlNumberET) as EditText

        carrierDotNumberET = view.findViewById<View>(R.id.settingsCarrierDotNumberET) as EditText
        mainOfficeStreetET = view.findViewById<View>(R.id.settingsMainOfficeStreetET) as EditText
        mainOfficeCityET = view.findViewById<View>(R.id.settingsMainOfficeCityET) as EditText
        mainOfficeStateET = view.findViewById<View>(R.id.settingsMainOfficeStateET) as EditText
        mainOfficeCountryET = view.findViewById<View>(R.id.settingsMainOfficeCountryET) as EditText
        mainOfficeZipET = view.findViewById<View>(R.id.settingsMainOfficeZipET) as EditText
        phoneET = view.findViewById<View>(R.id.settingsPhoneET) as EditText

        homeTerminalStreetET = view.findViewById<View>(R.id.settingsHomeTerminalStreetET) as EditText
        homeTerminalCityET = view.findViewById<View>(R.id.settingsHomeTerminalCityET) as EditText
        homeTerminalStateET = view.findViewById<View>(R.id.settingsHomeTerminalStateET) as EditText
        homeTerminalZipET = view.findViewById<View>(R.id.settingsHomeTerminalZipET) as EditText

        // These values are loaded, and the carrier and home-terminal fields bound above, before
        // toggleCarrierInfo runs, because it reads the flags and writes to those fields.
        canEditCarrierInformation = acctPropUtils.isCarrierInformationEditEnabled
        carrierInformationList = acctPropUtils.carrierInformation
        isAccountAdminUser = userUtils.hasAnyPermission(userServerId, UserPermission.PERM_IS_ACCOUNT_ADMIN)
        carrierNameMaxLength = resources.getInteger(R.integer.settings_carrier_max_length)
        carrierNameDotNumMinLength = resources.getInteger(R.integer.settings_carrier_name_dot_number_min_length)
        dotNumberMaxLength = resources.getInteger(R.integer.carrier_dot_number_max_length)
        toggleCarrierInfo()

        performIntrastateSwitch = view.findViewById<View>(R.id.settingsPerformIntrastateSwitch) as Switch
        spinnerUsaCycleType = view.findViewById<View>(R.id.spinnerUsaCycleType) as Spinner
        spinnerCanCycleType = view.findViewById<View>(R.id.spinnerCanCycleType) as Spinner
        spinnerCarrierInformation = view.findViewById<View>(R.id.spinnerCarrierInformation) as Spinner
        spinnerCargoType = view.findViewById<View>(R.id.spinnerCargoType) as Spinner
        spinnerHomeTerminalTimeZone = view.findViewById<View>(R.id.spinnerTimeZone) as Spinner
        spinnerStartHourOfDay = view.findViewById<View>(R.id.spinnerStartHourOfDay) as Spinner
        spinnerCountry = view.findViewById<View>(R.id.countrySpinner) as Spinner
        spinnerLockScreenStyle = view.findViewById<View>(R.id.spinnerLockScreenStyle) as Spinner
        spinnerGridViewEditingIncrement = view.findViewById<View>(R.id.spinnerGridViewEditIncrement) as Spinner
        tableRowUsaCycleRow = view.findViewById<View>(R.id.trUsaCycleType) as TableRow
        tableRowCanCycleRow = view.findViewById<View>(R.id.trCanCycleType) as TableRow
        useCanDeferralSwitch = view.findViewById<View>(R.id.settingsUseCanOffDutyDeferral) as Switch

        use34HourResetRow = view.findViewById<View>(R.id.use34HourResetRow) as TableRow
        use34HourResetSwitch = view.findViewById<View>(R.id.settingsUse34HourReset) as Switch
        useGridViewEditing = view.findViewById<View>(R.id.useGridViewEditing) as Switch
        gridViewEditingTableRow = view.findViewById<View>(R.id.gridViewEditingTableRow) as TableRow

        val exceptionsBtn = view.findViewById<View>(R.id.settingsExceptionsBtn) as Button

        pdfReportDefaultEmailAddressET = view.findViewById<View>(R.id.pdfReportDefaultEmailAddressET) as EditText
        val displayStreetAddressRow = view.findViewById<View>(R.id.displayStreetAddressRow) as TableRow
        // Shown only when a vehicle is selected and it is in AOBRD mode; a null vehicle hides the
        // row.
        displayStreetAddressRow.visibility = if (selectedVehicle?.regulationMode == RegulationMode.AOBRD)
            View.VISIBLE
        else
            View.GONE

        displayStreetAddressSwitch = view.findViewById<View>(R.id.displayStreetAddressSwitch) as Switch
        spinnerEmailSender = view.findViewById<View>(R.id.spinnerEmailSender) as Spinner
        // The email-sender spinner is display-only: it shows the account's provider and nothing in
        // this class writes a choice back.
        spinnerEmailSender.isEnabled = false

        changePasswordBtn.setOnClickListener(this)
        changeSignatureBtn.setOnClickListener(this)
        exceptionsBtn.setOnClickListener(this)
        // The grid-editing switch goes through onClick so its options row appears or hides as soon
        // as it is toggled.
        useGridViewEditing.setOnClickListener(this)

        // Runs after every widget is bound, since updateUI writes to all of them.
        updateUI()

        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_ADD_EXCEPTION)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // With the oil-field exception present, the US cycle spinner is moved to the
                // position equal to US70hr8days's ordinal. updateUserPrefs removes that exception
                // whenever the saved US cycle is anything other than US70hr8days.
                if (userPrefs.hosExceptions.contains(HosException.OilFieldOperations))
                    spinnerUsaCycleType.setSelection(Cycle.US70hr8days.ordinal)

                Toast.makeText(requireActivity(), "Exception saved", Toast.LENGTH_LONG).show()
            }
        }
        else if (requestCode == REQUEST_CODE_SIGNATURE && resultCode == Activity.RESULT_OK)
        {
            // A missing extra yields an empty string, after which updateSignatureImageView falls
            // back to the stored signature.
            signatureBase64 = data?.getStringExtra(SignatureFragment.signatureResultKey).orEmpty()
            updateSignatureImageView()
        }
    }

    override fun onResume() {
        super.onResume()
        // notifyForDescendants is false, so only changes reported for exactly these two URIs reach
        // the observer.
        resolver.registerContentObserver(VtProviderContract.AccountPropertyTable.HELPER.contentUri, false, observer)
        resolver.registerContentObserver(VtProviderContract.UserTable.HELPER.contentUri, false, observer)
        userPrefs.addListener(userPrefChangedListener)
    }

    override fun onPause() {
        super.onPause()
        // Because both listeners are removed before proceedToUpdates, the preference writes it
        // makes do not call updateUI and reload the form during the save.
        resolver.unregisterContentObserver(observer)
        userPrefs.removeListener(userPrefChangedListener)
        // Every pause saves the form, so leaving the screen stores the current choices.
        proceedToUpdates()
    }

    override fun onClick(view: View) {
        // Rapid repeated taps are dropped so a dialog or activity is not opened twice.
        if (ClickGuard.isDoubleClick()) return

        val id = view.id
        when (id) {
            R.id.changePasswordBtn -> launchChangePasswordDialog()
            R.id.changeSignatureBtn -> {
                val intent = Intent(activity, SignatureActivity::class.java)
                startActivityForResult(intent, REQUEST_CODE_SIGNATURE)
            }

            R.id.settingsExceptionsBtn -> {
                // Saves the form first so the exception dialog and any HOS recalculation see the
                // choices currently on screen.
                proceedToUpdates()

                val dialog = AddExceptionDialog.newInstance(getString(R.string.add_exception), daily.date)
                dialog.setTargetFragment(this, REQUEST_CODE_ADD_EXCEPTION)
                dialog.show(requireFragmentManager(), "AddException")
            }

            R.id.useGridViewEditing -> setGridViewEditingVisibility()
        }
    }

    /**
     * Home terminal fields are editable by account admins or when carrier information editing is enabled.
     */
    private fun toggleCarrierInfo() {
        homeTerminalStreetET.isEnabled = isAccountAdminUser || canEditCarrierInformation
        homeTerminalCityET.isEnabled = isAccountAdminUser || canEditCarrierInformation
        homeTerminalStateET.isEnabled = isAccountAdminUser || canEditCarrierInformation
        homeTerminalZipET.isEnabled = isAccountAdminUser || canEditCarrierInformation
        updateCarrierInfoTextColor()
    }

    // Colours the main-office carrier fields black for account admins and gray44 for everyone
    // else. Unlike home-terminal editability, canEditCarrierInformation does not affect the
    // colour, and these fields are not disabled here.
    private fun updateCarrierInfoTextColor() {
        val color = ContextCompat.getColor(appContext, if (isAccountAdminUser)
            R.color.Black
        else
            R.color.gray44)

        carrierDotNumberET.setTextColor(color)
        mainOfficeStreetET.setTextColor(color)
        mainOfficeCityET.setTextColor(color)
        mainOfficeStateET.setTextColor(color)
        mainOfficeCountryET.setTextColor(color)
        mainOfficeZipET.setTextColor(color)
        phoneET.setTextColor(color)
    }

    // Repopulates every widget from stored user and account preferences; adapters are rebuilt on
    // each call, so selections come from stored values rather than the previous screen state.
    // populateCycleSpinners and populateCountrySpinner must run before
    // setUseCycleRestartVisibility, which reads both spinners' positions.
    private fun updateUI() {
        populateCycleSpinners()
        populateCarrierInformationSpinner()
        populateCountrySpinner()
        populateHomeTerminalTimeZoneSpinner()
        populateStartHourOfDaySpinner()
        populateLockScreenStyleSpinner()
        populateGridViewEditingIncrementSpinner()
        populateEmailSenderSpinner()

        driverFirstNameET.setText(user.firstName)
        driverLastNameET.setText(user.lastName)
        driverSuffixET.setText(user.suffix)

        cdlNumberET.setText(userPrefs.dateFormat)
        cdlIssuingStateET.setText(userPrefs.state?.name)

        driverEmailET.setText(userSession.accountName)

        homeTerminalStreetET.setText(userPrefs.homeTerminalStreet)
        homeTerminalCityET.setText(userPrefs.homeTerminalCity)
        homeTerminalStateET.setText(userPrefs.homeTerminalState)
        homeTerminalZipET.setText(userPrefs.homeTerminalZip)

        displayStreetAddressSwitch.isChecked = acctPropUtils.isDisplayStreetAddress
        // The street-address switch is editable only in debug mode; its value is saved by
        // updateAccountPrefs.
        displayStreetAddressSwitch.isEnabled = appComponent.userPreferenceUtil.isDebugMode
        performIntrastateSwitch.isChecked = userPrefs.isPerformIntrastate
        useCanDeferralSwitch.isChecked = userPrefs.useCanDeferral
        use34HourResetSwitch.isChecked = userPrefs.use34HourReset
        useGridViewEditing.isChecked = userPrefs.useGridViewEditing

        // Called directly because the spinner selection listeners attached during population fire
        // on a later layout pass rather than inside setSelection.
        setUseCycleRestartVisibility()
        setGridViewEditingVisibility()

        pdfReportDefaultEmailAddressET.setText(userPrefs.deviceId)

        // Shows the pending signature if one was captured, otherwise the stored one.
        updateSignatureImageView()
    }

    private fun launchChangePasswordDialog() {
        val dialog = ChangePasswordDialogFactory.create()
        dialog.show(requireFragmentManager(), "ChangePasswordDialog")
    }

    /**
     * Fills the carrier spinner and selects the carrier stored in the user preferences.
     */
    private fun populateCarrierInformationSpinner() {
        // Sorting by name fixes the order; the selection listener and the selection loop both
        // index into this same sorted array. Example: carriers named B and A appear as A at
        // position 0 and B at position 1.
        val sorted = carrierInformationList.sortedBy({ it.name }).toTypedArray()
        val labels = sorted.map({ it.name }).toTypedArray()

        val adapter = ArrayAdapter(requireActivity(), android.R.layout.simple_spinner_item, labels)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // Reads the edit flag directly from account properties rather than the cached field; the
        // spinner is also disabled while userPrefs.isActive is false.
        spinnerCarrierInformation.isEnabled = userPrefs.isActive && acctPropUtils.isCarrierInformationEditEnabled
        spinnerCarrierInformation.adapter = adapter
        spinnerCarrierInformation.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Each selection, including the one caused by setSelection below, overwrites the
                // main-office fields with that carrier's data.
                setCarrierInformation(sorted[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // The stored value compared with carrier ids is lastLoginTime, the same preference
        // updateUserPrefs writes the chosen carrier's id into. With no matching id, this loop
        // fills no fields.
        val selectedId = userPrefs.lastLoginTime
        // The loop has no break, so if two carriers share an id, the later one in name order ends
        // up selected.
        for (i in sorted.indices) {
            val c = sorted[i]
            if (selectedId == c.id)
            {
                setCarrierInformation(sorted[i])
                spinnerCarrierInformation.setSelection(i)
            }
        }
    }

    private fun populateCargoSpinner() {
        val adapter = ArrayAdapter.createFromResource(requireActivity(), R.array.hos_cargo_options, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        hosUsaCargoValues = resources.getStringArray(R.array.hos_cargo_values)

        spinnerCargoType.adapter = adapter

        val cargo = userPrefs.cargo

        for (i in hosUsaCargoValues.indices) {
            val a = hosUsaCargoValues[i]
            // Cargo.valueOf throws IllegalArgumentException for a resource value naming no Cargo
            // constant; a stored cargo missing from the list leaves the spinner at its first
            // position.
            if (cargo == Cargo.valueOf(a))
                spinnerCargoType.setSelection(i)
        }
    }

    private fun populateLockScreenStyleSpinner() {
        val adapter = ArrayAdapter(requireActivity(), android.R.layout.simple_spinner_item, LockScreenStyle.labels())
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        spinnerLockScreenStyle.adapter = adapter

        val style = userPrefs.lockScreenStyle

        // Positions are treated as indices into LockScreenStyle.values(), and updateUserPrefs
        // reads values()[position], so the labels must be in that same order.
        for (i in LockScreenStyle.values().indices) {
            val c = LockScreenStyle.values()[i]
            if (style == c)
                spinnerLockScreenStyle.setSelection(i)
        }
    }

    private fun populateGridViewEditingIncrementSpinner() {
        val adapter = ArrayAdapter.createFromResource(requireActivity(), R.array.gridview_edit_increment_options, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        gridViewEditingIncrementValues = resources.getStringArray(R.array.gridview_edit_increment_values)

        spinnerGridViewEditingIncrement.adapter = adapter

        val increment = userPrefs.gridViewEditingIncrement

        for (i in gridViewEditingIncrementValues.indices) {
            val a = gridViewEditingIncrementValues[i]
            // Each value string is parsed as an Int, and a non-numeric entry throws
            // NumberFormatException. Example: a stored increment of 15 selects the position whose
            // value string is "15".
            if (increment == Integer.parseInt(a))
                spinnerGridViewEditingIncrement.setSelection(i)
        }
    }

    private fun populateEmailSenderSpinner() {
        val providers = EmailServiceProvider.values()
        // ArrayAdapter displays each provider through its toString.
        val adapter = ArrayAdapter(requireActivity(), android.R.layout.simple_spinner_item, providers)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        spinnerEmailSender.adapter = adapter

        val provider = acctPropUtils.emailServiceProvider

        for (i in providers.indices) {
            val c = providers[i]
            if (provider == c)
                spinnerEmailSender.setSelection(i)
        }
    }

    // Copies one carrier's DOT number, main-office address and phone into the display fields.
    // updateUserPrefs does not read these fields back; it stores only the carrier id.
    private fun setCarrierInformation(information: CarrierInformation) {
        carrierDotNumberET.setText(information.dotNumber)
        mainOfficeStreetET.setText(information.street)
        mainOfficeCityET.setText(information.city)
        mainOfficeStateET.setText(information.state.stateCode)
        mainOfficeCountryET.setText(information.country!!.name)
        mainOfficeZipET.setText(information.zip)
        phoneET.setText(information.phone)
    }

    private fun setGridViewEditingVisibility() {
        // Follows the switch's current checked state, so it works both after updateUI sets
        // isChecked and after a user tap.
        val checked = useGridViewEditing.isChecked
        gridViewEditingTableRow.visibility = if (checked)
            View.VISIBLE
        else
            View.GONE
    }

    private fun populateCountrySpinner() {
        // Spinner positions are indices into availableCountries; the save code reads the same
        // list.
        val adapter = ArrayAdapter(requireActivity(), android.R.layout.simple_spinner_item, availableCountries)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        spinnerCountry.adapter = adapter

        val country = userPrefs.country

        // A stored country not in the list leaves the spinner at position 0, which is USA.
        for (i in availableCountries.indices) {
            val c = availableCountries[i]
            if (country == c)
                spinnerCountry.setSelection(i)
        }

        // Attached after the initial selection. Changing country swaps the visible cycle row, the
        // cargo options and the 34-hour reset row.
        spinnerCountry.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                setCycleVisibility(availableCountries[position])
                setUseCycleRestartVisibility()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    // Loads the US spinner from the stored tertiary cycle and the Canada spinner from the stored
    // secondary cycle, then applies the layout for the stored country.
    private fun populateCycleSpinners() {
        // USA
        var adapter = ArrayAdapter.createFromResource(requireActivity(), R.array.hos_cycle_usa_options, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        hosUsaCycleValues = resources.getStringArray(R.array.hos_cycle_usa_values)

        spinnerUsaCycleType.adapter = adapter

        val usaCycle = userPrefs.tertiaryCycle

        for (i in hosUsaCycleValues.indices) {
            val c = hosUsaCycleValues[i]
            // Cycle.valueOf throws IllegalArgumentException for a value naming no Cycle; break
            // stops at the first match.
            if (usaCycle == Cycle.valueOf(c)) {
                spinnerUsaCycleType.setSelection(i)
                break
            }
        }

        // A new US cycle rebuilds the cargo options and re-evaluates the 34-hour reset row.
        spinnerUsaCycleType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                toggleUsCargoSpinner()
                setUseCycleRestartVisibility()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // CAN
        adapter = ArrayAdapter.createFromResource(requireActivity(), R.array.hos_cycle_canada_options, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        hosCanCycleValues = resources.getStringArray(R.array.hos_cycle_canada_values)

        spinnerCanCycleType.adapter = adapter

        val canCycle = userPrefs.secondaryCycle

        for (i in hosCanCycleValues.indices) {
            val c = hosCanCycleValues[i]
            if (canCycle == Cycle.valueOf(c)) {
                spinnerCanCycleType.setSelection(i)
                break
            }
        }

        // Uses the stored country, not the country spinner, because populateCountrySpinner fills
        // that spinner only after this method returns.
        setCycleVisibility(userPrefs.country)
    }

    private fun toggleUsCargoSpinner() {
        // Maps the position through hosUsaCycleValues, so it must run after populateCycleSpinners
        // has filled that array.
        val index = spinnerUsaCycleType.selectedItemPosition
        val currentCycle = Cycle.valueOf(hosUsaCycleValues[index])

        // Texas and California cycles get the single special cargo option and a disabled spinner;
        // any other cycle reloads the full cargo list and enables it.
        if (currentCycle == Cycle.Texas70hr7days || currentCycle == Cycle.California80hr8days) {
            val adapter = ArrayAdapter.createFromResource(requireActivity(), R.array.hos_special_cargo_option, android.R.layout.simple_spinner_item)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            spinnerCargoType.adapter = adapter
            spinnerCargoType.isEnabled = false
        } else {
            populateCargoSpinner()
            spinnerCargoType.isEnabled = true
        }
    }

    /**
     * Shows the cycle row for the given country; for Canada the cargo spinner is fixed to the special cargo option.
     *
     * @param country The selected country.
     */
    private fun setCycleVisibility(country: Country) {
        if (country == Country.USA) {
            tableRowUsaCycleRow.visibility = View.VISIBLE
            tableRowCanCycleRow.visibility = View.GONE
            // The Canadian deferral switch is enabled only when the country is not USA.
            useCanDeferralSwitch.isEnabled = false
            toggleUsCargoSpinner()
        } else {
            tableRowUsaCycleRow.visibility = View.GONE
            tableRowCanCycleRow.visibility = View.VISIBLE
            useCanDeferralSwitch.isEnabled = true
        }

        // For Canada the special option replaces the cargo list and the spinner is disabled. For
        // any other country the full list is loaded, while the enabled flag stays as the USA
        // branch left it.
        if (country == Country.Canada) {
            val adapter = ArrayAdapter.createFromResource(requireActivity(), R.array.hos_special_cargo_option, android.R.layout.simple_spinner_item)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            spinnerCargoType.adapter = adapter
            spinnerCargoType.isEnabled = false
        } else
            populateCargoSpinner()
    }

    /**
     * Only show the 34-hour reset switch for US cycles other than North Dakota.
     */
    private fun setUseCycleRestartVisibility() {
        // Both lookups use current spinner positions, so both spinners need adapters first.
        // Example: USA with NorthDakota70hr7days hides the row, USA with any other US cycle shows
        // it, and Canada hides it whatever the cycle.
        val selectedCountry = availableCountries[spinnerCountry.selectedItemPosition]
        val currentCycle = Cycle.valueOf(hosUsaCycleValues[spinnerUsaCycleType.selectedItemPosition])
        val visible = selectedCountry == Country.USA && currentCycle != Cycle.NorthDakota70hr7days
        use34HourResetRow.visibility = if (visible)
            View.VISIBLE
        else
            View.GONE

        // Hidden also means disabled, but updateUserPrefs still saves the switch's checked state.
        use34HourResetSwitch.isEnabled = visible
    }

    private fun populateHomeTerminalTimeZoneSpinner() {
        val adapter = ArrayAdapter.createFromResource(requireActivity(), R.array.hos_timezone_options, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        hosTimezoneValues = resources.getStringArray(R.array.hos_timezone_values)

        spinnerHomeTerminalTimeZone.adapter = adapter

        val homeTerminalTimeZone = userPrefs.timeZone

        for (i in hosTimezoneValues.indices) {
            val c = hosTimezoneValues[i]

            // Compared by reference (===), not equals. With no match the spinner stays at its
            // first position, and that is the zone updateUserPrefs saves.
            if (homeTerminalTimeZone === DateTimeZone.forID(c)) {
                spinnerHomeTerminalTimeZone.setSelection(i)
                break
            }
        }
    }

    private fun populateStartHourOfDaySpinner() {
        val is24 = DateFormat.is24HourFormat(appContext)
        // Only the labels differ between the 12- and 24-hour arrays; positions are read as hours
        // of the day both here and when saving.
        val adapterInt = if (is24)
            R.array.hos_start_hour_options_24hours_format
        else
            R.array.hos_start_hour_options

        val adapter = ArrayAdapter.createFromResource(requireActivity(), adapterInt, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        spinnerStartHourOfDay.adapter = adapter

        val startHour = userPrefs.dayStartTime.hourOfDay
        // Position equals hour: a day start of 06:00 selects position 6.
        spinnerStartHourOfDay.setSelection(startHour)
    }

    private fun proceedToUpdates() {
        // Account properties are written only in debug mode, for account admins, or when carrier
        // editing is enabled; user preferences are saved in every case.
        if (appComponent.userPreferenceUtil.isDebugMode || isAccountAdminUser || canEditCarrierInformation)
            updateAccountPrefs()

        updateUserPrefs()

        // Dailies are refreshed after the preferences are written, so they use the new settings.
        driverDailyUtil.refreshDaily(userSession)
        driverDailyUtil.updateDailiesForSessions(appState.loggedInSessions)
    }

    private fun updateAccountPrefs() {
        acctPropUtils.isDisplayStreetAddress = displayStreetAddressSwitch.isChecked
        // The stored change is pushed with an incremental account-property sync.
        syncHelper.syncAccountProperties(SyncType.INCREMENTAL_SYNC, userSession)
    }

    /**
     * Saves the preferences from the form; when the start of day, the restart options or the country
     * changed, the HOS history is recalculated from the start of the current daily.
     */
    private fun updateUserPrefs() {
        userPrefs.signature = signatureBase64
        userPrefs.gridViewEditingIncrement = Integer.parseInt(gridViewEditingIncrementValues[spinnerGridViewEditingIncrement.selectedItemPosition])

        userPrefs.homeTerminalStreet = homeTerminalStreetET.text.toString()
        userPrefs.homeTerminalCity = homeTerminalCityET.text.toString()
        userPrefs.homeTerminalState = homeTerminalStateET.text.toString()
        userPrefs.homeTerminalZip = homeTerminalZipET.text.toString()

        // Each spinner position is mapped through its value array back to a preference value; a
        // position outside the array would throw.
        val timeZone = DateTimeZone.forID(hosTimezoneValues[spinnerHomeTerminalTimeZone.selectedItemPosition])
        userPrefs.timeZone = timeZone
        userPrefs.secondaryCycle = Cycle.valueOf(hosCanCycleValues[spinnerCanCycleType.selectedItemPosition])
        userPrefs.tertiaryCycle = Cycle.valueOf(hosUsaCycleValues[spinnerUsaCycleType.selectedItemPosition])

        // This checks the country selected in the spinner. The spinner country is written to the
        // stored country further down.
        if (availableCountries[spinnerCountry.selectedItemPosition] == Country.USA)
            userPrefs.cargo = Cargo.valueOf(hosUsaCargoValues[spinnerCargoType.selectedItemPosition])

        userPrefs.lockScreenStyle = LockScreenStyle.values()[spinnerLockScreenStyle.selectedItemPosition]
        userPrefs.isPerformIntrastate = performIntrastateSwitch.isChecked
        userPrefs.useGridViewEditing = useGridViewEditing.isChecked

        val loginCarrierName = spinnerCarrierInformation.selectedItem
        // The selected label is matched back to a carrier by name; no selection or no match gives
        // id 0. Example: with an empty carrier list, selectedItem is null and 0 is compared with
        // the stored id.
        val carrierInfoId = carrierInformationList.firstOrNull({ c -> c.name == loginCarrierName })?.id ?: 0L

        // A carrier change is recorded as an event stamped now, carrying the latest vehicle-bus
        // data from the sticky holder, before the new id is stored.
        if (carrierInfoId != userPrefs.lastLoginTime) {
            val data = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData
            val now = DateTime.now()
            CarrierChangeEvent(userSession, data, now).execute()
            userPrefs.lastLoginTime = carrierInfoId
        }

        // The oil-field exception is kept only with the US70hr8days cycle; any other saved US
        // cycle drops it.
        if (userPrefs.tertiaryCycle != Cycle.US70hr8days) {
            val exceptions = userPrefs.hosExceptions
            exceptions.remove(HosException.OilFieldOperations)
            // The modified set is written back through the preference setter.
            userPrefs.hosExceptions = exceptions
        }

        val defaultEmailAddresses = pdfReportDefaultEmailAddressET.text.toString().trim()
        val potentialEmails = defaultEmailAddresses.split(",".toRegex()).dropLastWhile({ it.isEmpty() })
        val invalidEmails = potentialEmails.filter({ !TextUtils.isEmpty(it.trim()) && !emailUtil.isValidEmail(it) })

        if (invalidEmails.isNotEmpty()){
            val invalid = invalidEmails.joinToString(",")
            // One invalid entry uses the singular message, two or more the plural one; both
            // receive the invalid entries joined by commas.
            val messageRes = if (invalidEmails.size > 1)
                R.string.invalid_emails_format
            else
                R.string.invalid_email_format

            val message = String.format(getString(messageRes), invalid)
            Toast.makeText(appContext, message, Toast.LENGTH_LONG).show()
        }

        // The text is stored even when some entries are invalid; the toast is only a warning.
        userPrefs.deviceId = defaultEmailAddresses

        var countryRuleChanged = false
        val country = availableCountries[spinnerCountry.selectedItemPosition]
        // The spinner country is compared with the stored one before it is overwritten, so the
        // flag and the event fire only on a real change.
        if (country != userPrefs.country)
        {
            countryRuleChanged = true
            userPrefs.country = country

            val data = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData
            val now = DateTime.now()
            // The country change event receives the new country and the current vehicle-bus data.
            CountryChangeEvent(userSession, data, now, country).execute()
        }

        var startOfDayChanged = false
        // The spinner position is the hour, so position 6 becomes LocalTime(6, 0).
        val startOfDay = spinnerStartHourOfDay.selectedItemPosition
        if (startOfDay != userPrefs.dayStartTime.hourOfDay)
        {
            startOfDayChanged = true

            val time = LocalTime(startOfDay, 0)
            userPrefs.dayStartTime = time

            // A daily remark records the new start hour.
            createRemarkForStartHourOfDayChange(time)
        }

        // The switches are compared before their new values are written below; writing first would
        // make these comparisons always false.
        var anythingElseChanged = startOfDayChanged ||
                useCanDeferralSwitch.isChecked != userPrefs.useCanDeferral ||
                use34HourResetSwitch.isChecked != userPrefs.use34HourReset;

        userPrefs.use34HourReset = use34HourResetSwitch.isChecked
        userPrefs.useCanDeferral = useCanDeferralSwitch.isChecked

        // User preferences are synced before the HOS history refresh.
        syncHelper.syncUserPreferences(SyncType.INCREMENTAL_SYNC, userSession)

        if (anythingElseChanged || countryRuleChanged)
        {
            val now = DateTime.now()
            // The current daily is looked up after the new settings are stored, so its start time
            // reflects any changed day start, and recalculation runs from there.
            val daily = hosAlg.getDailyAt(now)
            hosAlgUpdateManager.refreshForDate(daily.startTime)
        }
    }

    private fun createRemarkForStartHourOfDayChange(timeOfDayStart: LocalTime) {
        val data = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData
        // The Joda pattern "ha" prints the hour and the half-day marker; for example, 18:00
        // becomes "6PM" in an English locale.
        val notes = "New Start Time Of Day: " + timeOfDayStart.toString("ha")
        val time = DateTime.now()
        DailyRemarkSubmitter(userSession, data, notes, time = time).execute()
    }

    private fun updateSignatureImageView() {
        // An empty pending signature falls back to the stored one, which updateUserPrefs then
        // saves again unchanged.
        if (signatureBase64.isBlank())
            signatureBase64 = userPrefs.signature

        signatureIV.setImageBitmap(VbusServiceManager.decodeSignature(signatureBase64))
    }

    companion object {

        /**
         * This order defines the country spinner positions: 0 is USA and 1 is Canada.
         */
        private val availableCountries = listOf(Country.USA, Country.Canada)

        /**
         * Creates the fragment with no arguments; all of its state comes from the app component
         * and stored preferences.
         */
        fun newInstance(): HosPreferenceFragment {
            val fragment = HosPreferenceFragment()
            return fragment
        }
    }
}
