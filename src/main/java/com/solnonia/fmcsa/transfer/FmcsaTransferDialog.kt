/*
 * Lets a driver send the hours-of-service report for the current cycle window by Bluetooth, USB,
 * email or web service. onCreate fixes the time window and ELD identifiers, and onCreateDialog
 * narrows the driver history to that window and to the selected vehicles. Clicking an option opens
 * a FileCommentDialog, and its result comes back through onActivityResult under that option's
 * request code. Every send path then goes through buildFmcsaData, which signs an authentication
 * value and builds an InspectionReport, and either writes it to a CSV file or hands it to
 * DriverSettings. Results are reported as toasts and local broadcasts, and the dialog dismisses
 * itself only after a success.
 */
package com.solnonia.fmcsa.transfer

import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.solnonia.drivertraq.certify.ClickGuard
import com.solnonia.drivertraq.dialogs.BaseDialogFragment
import com.solnonia.fmcsa.export.FmcsaFileWriter
import com.solnonia.fmcsa.export.InspectionReport
import com.solnonia.hos.model.IAsset
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.IDriverHistory
import com.solnonia.hos.model.IUser
import com.solnonia.hos.model.impl.FmcsaResponseModel
import com.solnonia.hos.model.impl.FmcsaSubmitModel
import com.solnonia.hos.model.impl.RecordOrigin
import com.solnonia.vtlib.R
import com.solnonia.vtlib.api.DriverSettings
import com.solnonia.vtlib.authentication.account.AccountGeneral
import com.solnonia.vtlib.crashreports.AppLogger
import com.solnonia.vtlib.di.component.AppComponent
import com.solnonia.vtlib.di.component.DaggerFragmentComponent
import com.solnonia.vtlib.dialogs.MessageDialog
import com.solnonia.vtlib.dialogs.ProgressDialogFragment
import com.solnonia.vtlib.model.impl.User
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.provider.asset.DriverHistoryDao
import com.solnonia.vtlib.provider.asset.UserProvider
import com.solnonia.vtlib.services.service_vbus.VbusDeviceType
import com.solnonia.vtlib.util.CertificateStore
import com.solnonia.vtlib.util.HistoryUtils
import com.solnonia.vtlib.util.NetworkChecker
import com.solnonia.vtlib.util.UserPermissionChecker
import com.solnonia.vtlib.util.VbusServiceManager
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.util.LinkedHashSet
import java.util.Locale
import java8.util.Optional
import javax.inject.Inject
import org.joda.time.DateTime
import org.joda.time.Days

/**
 * Callers set selectedVehicles before the dialog is created, since onCreateDialog reads it both to
 * filter the history and to label the view; if it stays empty, the history is not filtered by
 * vehicle.
 */
class FmcsaTransferDialog : BaseDialogFragment(), View.OnClickListener {

    /**
     * The injected fields below are filled by injectComponent; reading one before injection has
     * run throws, as for any lateinit property.
     */
    @Inject
    lateinit var userDbHelper: UserProvider

    @Inject
    lateinit var driverHistoryDbHelper: DriverHistoryDao

    @Inject
    lateinit var accountGeneral: AccountGeneral

    @Inject
    lateinit var devicePrefs: VtDevicePreferences

    @Inject
    lateinit var userUtils: UserPermissionChecker

    @Inject
    lateinit var networkUtils: NetworkChecker

    /**
     * Used for both remote sends: emailEldFile in sendEmail and submitEldFile in
     * submitToWebServiceAsync.
     */
    @Inject
    lateinit var fmcsaApiRequest: DriverSettings
    /**
     * The first four codes tag the FileCommentDialog so onActivityResult knows which option the
     * comment belongs to; usbTransferRequestCode tags the UsbDataTransferActivity launch instead.
     * The codes must differ, because onActivityResult matches them in order and takes the first
     * equal one.
     */
    private var bluetoothRequestCode = 0
    private val emailRequestCode = 1
    private val usbRequestCode = 2
    private val usbTransferRequestCode = 3
    private val webServiceRequestCode = 4
    /**
     * Both showTransferDialog and onDestroy use this tag, so the comment dialog can be found again
     * later.
     */
    private val dialogTag = "COMMENT_DIALOG_TAG"
    private val logTag = FmcsaTransferDialog::class.java.simpleName
    private lateinit var beginTime: DateTime
    /**
     * Captured once in onCreate; it ends the history window and is the report date, so every send
     * from this dialog uses the same moment.
     */
    private lateinit var instant: DateTime
    private lateinit var eldIdentifier: String
    private lateinit var eldRegistrationId: String
    private lateinit var dailyRecord: IDriverDaily
    private lateinit var cycleDays: Days

    /**
     * Only the first element in the set's iteration order supplies the asset id, name and VIN for
     * the report; all elements are used for filtering, the label and the previous-history query.
     */
    var selectedVehicles: Set<IAsset> = emptySet()

    /**
     * Assigned in doOnSubscribe of each Rx chain, so it is set before the chain's doFinally reads
     * it.
     */
    private lateinit var progressDialog: ProgressDialogFragment

    /**
     * Set in onCreateDialog; buildFmcsaData and loadDriverHistory's caller depend on it, so a
     * transfer needs the dialog to have been created first.
     */
    private lateinit var filteredHistoryList: List<IDriverHistory>

    override fun injectComponent(applicationComponent: AppComponent) {
        // Builds a fragment-scoped component from the app component and fills the @Inject fields
        // of this fragment.
        DaggerFragmentComponent.builder().appComponent(applicationComponent).fragment(this).build().inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instant = DateTime.now()
        // The daily record at the captured instant supplies the cycle length, the report's remarks
        // and several report fields.
        dailyRecord = hosAlgorithm.getDailyAt(instant)
        val limits = dailyRecord.getDriveLimitsFor(hosAlgorithm.country)
        cycleDays = limits.cycleDays
        // The window starts at midnight and covers cycleDays days including today. For example,
        // with an instant of 14:30 and 8 cycle days, beginTime is the midnight seven days before
        // today's midnight.
        beginTime = instant.withTimeAtStartOfDay().minusDays(cycleDays.days - 1)
        // Passes the selected asset's vbus device id, which can be null when no asset is selected;
        // the resulting device type picks which registration id is read below.
        val deviceType = VbusDeviceType.fromLabelOrName(appState.selectedAsset?.vbusDeviceId).vbusDevice
        eldIdentifier = acctPropUtils.eldIdentifier
        eldRegistrationId = acctPropUtils.getEldRegistrationId(deviceType)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Keeps only the history between beginTime and instant.
        filteredHistoryList = HistoryUtils.getHistoryInRange(
                hosAlgorithm.history, beginTime, instant)
        // Keeps a record only if its vehicleAssetId equals the assetId of some selected vehicle;
        // for example, with selected ids 5 and 9, a record on vehicle 7 is dropped.
        if (selectedVehicles.isNotEmpty()) { // if an asset is selected
            filteredHistoryList = filteredHistoryList.filter { iDriverHistory ->
                selectedVehicles.any { it.assetId == iDriverHistory.vehicleAssetId }
            }
        }
        val li = requireActivity().layoutInflater
        val view = li.inflate(R.layout.dialog_transfer_data, null)
        val selectedVehiclesTextView = view.findViewById<TextView>(
                R.id.selectedVehiclesTv)!!
        // Vehicle names are joined with ", ", so two vehicles give "Truck A, Truck B"; with no
        // selection an empty string is put into the format.
        val selectedVehiclesText = String.format(Locale.getDefault(),
                appContext.getString(
                        R.string.transfer_eld_output_file_selected_vehicle),
                selectedVehicles.joinToString(", ") { it.name })
        selectedVehiclesTextView.text = selectedVehiclesText
        // All four option rows share this fragment as listener, and onClick tells them apart by
        // view id.
        val bluetoothView = view.findViewById<View>(R.id.bluetoothLL)!!
        bluetoothView.setOnClickListener(this)
        val usbView = view.findViewById<View>(R.id.usbLL)!!
        usbView.setOnClickListener(this)
        val emailView = view.findViewById<View>(R.id.emailLL)!!
        emailView.setOnClickListener(this)
        val webServiceView = view.findViewById<View>(R.id.webServiceLL)!!
        webServiceView.setOnClickListener(this)

        return AlertDialog
                .Builder(requireContext(),
                        R.style.AppBaseTheme_Dialog_HosRecap)
                .setView(view)
                .setTitle(R.string.transfer_eld_output_file_title)
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
    }

    override fun onClick(v: View) {
        if (ClickGuard.isDoubleClick()) return
        val id = v.id
        if (id == R.id.bluetoothLL) {
            showTransferDialog(bluetoothRequestCode)
        } else if (id == R.id.emailLL) {
            showTransferDialog(emailRequestCode)
        } else if (id == R.id.usbLL) {
            // On a device without USB host support, no comment dialog opens; only a toast is
            // shown.
            val isUsbSupported = appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
            if (isUsbSupported) {
                showTransferDialog(usbRequestCode)
            } else {
                Toast.makeText(appContext,
                        getString(R.string.error_usb_not_supported),
                        Toast.LENGTH_LONG).show()
            }
        } else if (id == R.id.webServiceLL) {
            showTransferDialog(webServiceRequestCode)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // The comment falls back to an empty string when there is no intent or no comment extra.
        val comment = intent?.getStringExtra(FileCommentDialog.commentExtraKey) ?: ""
        // For the four comment request codes, only RESULT_OK starts a transfer; any other result
        // leaves the dialog open and does nothing.
        if (requestCode == bluetoothRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                transferViaBluetooth(comment)
            }
        } else if (requestCode == emailRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                sendEmail(comment)
            }
        } else if (requestCode == usbRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // comment dialog confirmed; export to a file via USB.
                exportUsbFile(comment)
            }
        } else if (requestCode == usbTransferRequestCode) {
            // Result codes from UsbDataTransferActivity: RESULT_OK broadcasts success and closes
            // the dialog, 10 shows an invalid-verification toast and then a failure, 11 broadcasts
            // failure only, and any other code is ignored.
            when (resultCode) {
                Activity.RESULT_OK -> {
                    broadcastSuccessMessage()
                    dismiss()
                }

                10 -> {
                    Toast.makeText(appContext,
                            R.string.data_transfer_invalid_verification_file,
                            Toast.LENGTH_LONG).show()
                    broadcastFailureMessage(null)
                }

                11 -> broadcastFailureMessage(null)
            }
        } else if (requestCode == webServiceRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // comment dialog confirmed; submit to the web service.
                submitToWebServiceAsync(comment)
            }
        } else {
            // A request code not owned by this dialog goes to the superclass, and then the dialog
            // closes.
            super.onActivityResult(requestCode, resultCode, intent)
            dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A comment dialog that is still showing is closed with state loss allowed, but only while
        // the activity is attached and not finishing.
        val fragment = requireFragmentManager().findFragmentByTag(dialogTag) as FileCommentDialog?
        if (fragment != null && activity != null) {
            val activity = requireActivity()
            val isFinishing = activity.isFinishing
            if (!isFinishing) {
                fragment.dismissAllowingStateLoss()
            }
        }
    }

    /**
     * Builds the report from the current user, the first selected vehicle, the signed
     * authentication value, the filtered history, previous history for the selected vehicles and
     * the users involved; data is the user's comment.
     */
    private fun buildFmcsaData(data: String): InspectionReport {
        // Throws when the user cannot be found. In the email and web service paths, onErrorReturn
        // turns this into a failure broadcast, and exportUsbFile catches it and broadcasts a
        // failure as well.
        val user = userUtils.getUser(userServerId)
                ?: throw RuntimeException("$logTag buildFmcsaData")
        // With no vehicle selected, the asset id becomes -1 and the name and VIN become empty
        // strings; the signature then uses an empty VIN.
        val asset = selectedVehicles.firstOrNull()
        val assetId = asset?.assetId ?: -1L
        val assetName = asset?.name ?: ""
        val assetVin = asset?.vin ?: ""
        var value: String? = null
        // Any of the five checked signing exceptions is reported and logged and leaves value null,
        // and the check below turns that into a RuntimeException; other exceptions pass straight
        // up.
        try {
            value = generateAuthentication(eldRegistrationId, eldIdentifier, assetVin, userPreferenceUtil.licenseNumber)
        } catch (e: NoSuchAlgorithmException) {
            Crashlytics.logException(e)
            Log.e(logTag, "Error generating authentication value", e)
        } catch (e: IOException) {
            Crashlytics.logException(e)
            Log.e(logTag, "Error generating authentication value", e)
        } catch (e: InvalidKeySpecException) {
            Crashlytics.logException(e)
            Log.e(logTag, "Error generating authentication value", e)
        } catch (e: InvalidKeyException) {
            Crashlytics.logException(e)
            Log.e(logTag, "Error generating authentication value", e)
        } catch (e: SignatureException) {
            Crashlytics.logException(e)
            Log.e(logTag, "Error generating authentication value", e)
        }

        if (value == null) throw RuntimeException("Cannot build FMCSA Data Model")

        // Remarks are the names of all assets on the daily record, not only the selected ones.
        val remarks = dailyRecord.getAssets().map { it.name }

        return InspectionReport.InspectionReportBuilder()
                .setCompanyName(dailyRecord.timeZoneId)
                .setCompanyAddress(dailyRecord.driverName)
                .setCarrierDotNumber(assetName)
                .setDriverName(assetVin)
                .setReportDate(instant)
                .setDriverId(user.firstName)
                .setDriverHistory(filteredHistoryList)
                .setVehicleNumber(user.email)
                .setEldFirmware(user.suffix)
                .setVehicleVin(userPreferenceUtil.licenseState.stateCode)
                .setEldIdentifier(userPreferenceUtil.licenseNumber)
                .setEldSerial(userSession.accountName)
                .setOwnerName(value)
                .setRulesetName(eldIdentifier)
                .setReportTitle(eldRegistrationId)
                .setAssets(selectedVehicles)
                .setIncludeEdits(userPreferenceUtil.includeEdits)
                .setInspectionLocation(data)
                .setOfficerName(cycleDays.days.toString())
                .setContactEmail(dailyRecord.manifestNumber)
                .setDayStartTime(userPreferenceUtil.dayStartTime)
                .setTimeZone(userPreferenceUtil.timeZone)
                .setRemarks(remarks)
                .setPreviousHistory(loadDriverHistory(selectedVehicles))
                .setUsers(collectTransferUsers(filteredHistoryList, user, assetId))
                .build()
    }

    /**
     * When a network is available, no Bluetooth is used and the report goes straight to the web
     * service. Otherwise a scan dialog opens, and the submission runs only after a device
     * connects.
     */
    private fun transferViaBluetooth(comment: String) {
        if (networkUtils.isNetworkAvailable) {
            submitToWebServiceAsync(comment)
            return
        }

        // do android bluetooth scan
        val dialog = BluetoothTetheringScanDialog.newInstance()

        dialog.setConnectionListener(object : BluetoothTetheringScanDialog.BtConnectionListener {
            override fun onConnectionFailed() {
                val errorMessage = appContext.getString(
                        R.string.bluetooth_connection_failed_message)

                // A MessageDialog needs an attached, resumed fragment; otherwise the error falls
                // back to a toast, which needs only the application context.
                if (fragmentManager != null && isResumed) {
                    val title = appContext.getString(
                            R.string.bluetooth_connection_failed_title)

                    val dialogFrag = MessageDialog.newInstance(title, errorMessage, null, null)
                    dialogFrag.show(requireFragmentManager(), null)
                } else {
                    Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show()
                }
            }

            override fun onDeviceConnected(selectedBtDevice: BluetoothDevice?, proxy: BluetoothProfile) {
                Toast.makeText(appContext, "Bluetooth Connected", Toast.LENGTH_LONG).show()

                if (fragmentManager != null && isResumed) {
                    // submitToWebServiceAsync checks the network again and shows a connectivity
                    // error if the tethered link does not give one.
                    submitToWebServiceAsync(comment)
                } else {
                    Toast.makeText(appContext, "Unable to transfer data to FMCSA web service. Try again", Toast.LENGTH_LONG).show()
                }
            }
        })

        dialog.show(requireFragmentManager(), "BluetoothTetheringScanDialog")
    }

    // Signs the registration id, identifier, VIN and user value with the account's private key.
    @Throws(FileNotFoundException::class, InvalidKeyException::class,
            NoSuchAlgorithmException::class, SignatureException::class)
    private fun generateAuthentication(registrationId: String, eldIdentifier: String,
                                       vin: String?, prefValue: String?): String {
        // A null VIN or value adds nothing, so registration "R1", identifier "E2", VIN null and
        // value "L3" give the string "R1E2L3".
        val authenticationString = registrationId + eldIdentifier + (vin
                ?: "") + (prefValue ?: "")
        // get signing key from store
        val accName = accountGeneral.getUserId(userSession.account)
        val accPass = accountGeneral.getPassword(userSession.account)
        // The private key is loaded with the account's user id and password taken from the current
        // session account.
        val priv = CertificateStore.getPrivateKey(appContext, accName, accPass)
        // Signs the UTF-8 bytes with SHA-512 and RSA; the raw signature bytes are then returned as
        // a hex string by bytesToHex.
        val signature = Signature.getInstance("SHA512withRSA")
        signature.initSign(priv)
        val UTF8 = Charset.forName("UTF-8")
        signature.update(authenticationString.toByteArray(UTF8))
        val x = signature.sign()

        return VbusServiceManager.bytesToHex(x)
    }

    /**
     * Returns an empty list when there is no active session; otherwise it queries the DAO by the
     * vehicles' asset ids, the session user's server id, the current window and userServerId.
     */
    private fun loadDriverHistory(assets: Set<IAsset>): List<IDriverHistory> {
        var history: List<IDriverHistory> = ArrayList()
        val bgUser = appState.activeSession
        if (bgUser != null) {
            val sessionUserId = bgUser.userPreferenceUtil.userServerId
            history = driverHistoryDbHelper.findByAssetsInRange(
                    assets.map { it.assetId },
                    sessionUserId,
                    beginTime,
                    instant,
                    userServerId)
        }

        return history
    }

    /**
     * Splits at the first space after trimming: "Ann Marie Lee" gives firstName "Ann" and lastName
     * "Marie Lee", a single word gives only a firstName, and null gives null. Two spaces in "Ann
     * Lee" give lastName " Lee", since only the first space is cut off.
     */
    private fun parseUser(userName: String?): IUser? {
        var name: String? = userName
        if (name == null) return null
        val user = User()
        name = name.trim()
        if (name.split(" ".toRegex()).size > 1) {
            val substringIndex = name.indexOf(" ") + 1
            user.lastName = name.substring(substringIndex)
            user.firstName = name.substring(0, name.indexOf(" "))
        } else {
            user.firstName = name
        }

        return user
    }

    /**
     * Looks up each co-driver id as a remote user id, skips ids with no stored user and removes
     * duplicates while keeping the first-seen order.
     */
    private fun collectUsers(history: IDriverHistory): Set<IUser> {
        val users = ArrayList<IUser>()
        for (i in history.getCoDriverUserIds()) {
            val userId = i.toLong()
            (userDbHelper.findByRemoteId(userId) as IUser?)?.let { users.add(it) }
        }

        return LinkedHashSet(users)
    }

    /**
     * Walks the list from last to first, so users from later entries come first in the result.
     * Only records whose vehicleAssetId equals currentUserServerId contribute, and a null id gives an
     * empty set.
     */
    private fun collectEditRequestUsers(history: List<IDriverHistory>, currentUserServerId: Long?): Set<IUser> {
        val users = LinkedHashSet<IUser>()

        var i = history.size
        while (--i >= 0) {
            val iDriverHistory = history[i]
            val vehicleAssetId = iDriverHistory.vehicleAssetId

            // A null id never matches, so every record is skipped.
            if (currentUserServerId != null && currentUserServerId == vehicleAssetId) {
                users.addAll(collectUsers(iDriverHistory))

                // Only edit-request records add the person who asked for the change, built from
                // the name alone by parseUser and not read from the database.
                if (iDriverHistory.getRecordOrigin() == RecordOrigin.EditRequest) {
                    val user = parseUser(iDriverHistory.getChangeRequestedByName())
                    if (user != null) users.add(user)
                }
            }
        }

        return users
    }

    /**
     * Insertion order, and so the result's order, is the daily user, then the users from matching
     * history records, then the logged-in session user; a user added twice keeps its first
     * position.
     */
    private fun collectTransferUsers(history: List<IDriverHistory>, dailyUser: IUser?, currentUserServerId: Long?): Set<IUser> {
        val users = LinkedHashSet<IUser>()
        // Include the owner
        if (dailyUser != null) users.add(dailyUser)

        // Include the users of the matching history records and the edit requesters.
        users.addAll(collectEditRequestUsers(history, currentUserServerId))

        // Include the user if logged in.
        val bgUser = appState.activeSession
        if (bgUser != null) {
            val sessionUserId = bgUser.userPreferenceUtil.userServerId

            val user = userDbHelper.findByRemoteId(sessionUserId) as IUser?
            if (user != null) users.add(user)
        }

        // Each user that has an account on the device gets its permissions dropped and replaced by
        // that account's permissions; users with no account keep theirs.
        for (u in users) {
            val account = accountGeneral.getAccount(u.remoteId)
            if (account != null) {
                u.permissions.clear()
                u.permissions = accountGeneral.getPermissions(account)
            }
        }

        return users
    }

    /**
     * Setting the target fragment with the request code routes the comment dialog's result to
     * onActivityResult; the shared tag lets onDestroy find it.
     */
    private fun showTransferDialog(requestCode: Int) {
        val fragment = FileCommentDialog.newInstance()
        fragment.setTargetFragment(this, requestCode)
        fragment.show(requireFragmentManager(), dialogTag)
    }

    /**
     * The network check runs on the main thread before any work; with no network only a
     * connectivity message is shown and nothing is broadcast.
     */
    private fun sendEmail(comment: String) {
        // send email
        if (!networkUtils.isNetworkAvailable) {
            MessageDialog.newInstance(appContext.getString(R.string.error_connectivity_title),
                    appContext.getString(R.string.error_connectivity),
                    null, null)
                    .show(requireFragmentManager(), null)
            return
        }
        // Runs on an io thread: broadcasts monitoring, builds the report, writes it as a CSV in
        // the cache directory, emails it and then deletes it.
        Single.fromCallable {
            broadcastMonitoringAction()
            val eldData = buildFmcsaData(comment)
            val fileWriter = FmcsaFileWriter(eldData)
            // The file name is the writer's file identifier plus ".csv".
            val generatedFile = File(appContext.cacheDir, fileWriter.buildFileIdentifier() + ".csv")
            val fileOutputStream = FileOutputStream(generatedFile)
            fileWriter.writeTo(fileOutputStream)

            // Emits true only after the file exists and emailEldFile returned; an exception from
            // the email call skips the delete and goes to onErrorReturn.
            if (generatedFile.exists()) {
                // send email
                fmcsaApiRequest.emailEldFile(userSession.account, generatedFile, eldIdentifier, eldRegistrationId, comment)
                generatedFile.delete()
                true
            } else {
                false
            }
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    val msg = appContext.getString(R.string.data_transfer_progress_message)
                    val dialog = ProgressDialogFragment.newInstance(null, msg, false)
                    progressDialog = dialog
                    progressDialog.showDialog(fragmentManager)
                }
                .onErrorReturn { e ->
                    if (devicePrefs.isDebugMode) AppLogger.reportException(e)
                    Log.e(logTag, "Unknown Error Occurred", e)
                    false
                }
                .doOnSuccess { emailSent ->
                    if (emailSent) {
                        broadcastSuccessMessage()
                        dismiss()
                    } else {
                        broadcastFailureMessage(null)
                    }
                }
                .doFinally { progressDialog.dismissAllowingStateLoss() }
                .subscribe()
    }

    /**
     * Uses the same thread layout and progress dialog handling as sendEmail, but sends the CSV
     * content as a string in a submit model instead of as a file.
     */
    private fun submitToWebServiceAsync(comment: String) {
        if (!networkUtils.isNetworkAvailable) {
            MessageDialog.newInstance(appContext.getString(R.string.error_connectivity_title),
                    appContext.getString(R.string.error_connectivity),
                    null, null)
                    .show(requireFragmentManager(), null)
            return
        }
        Single.fromCallable {
            broadcastMonitoringAction()
            val eldData = buildFmcsaData(comment)
            val fileWriter = FmcsaFileWriter(eldData)

            val submitModel = FmcsaSubmitModel.Builder()
                    .setComment(comment)
                    .setEldIdentifier(eldIdentifier)
                    .setEldFilename(fileWriter.buildFileIdentifier())
                    .setEldFileContent(fileWriter.buildOutput())
                    .setEldRegistrationId(eldRegistrationId)
                    .build()
            // RxJava 2 does not allow a Single to emit null, so a null response is wrapped as an
            // empty Optional and is handled in doOnSuccess as a failure.
            Optional.ofNullable(fmcsaApiRequest.submitEldFile(userSession.account, submitModel))
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    val msg = appContext.getString(R.string.data_transfer_progress_message)
                    progressDialog = ProgressDialogFragment.newInstance(null, msg, false)
                    progressDialog.showDialog(fragmentManager)
                }
                .onErrorReturn { e ->
                    if (devicePrefs.isDebugMode) AppLogger.reportException(e)
                    Log.e(logTag, "Unknown Error Occurred", e)
                    // Errors map to an empty Optional, which is broadcast as a failure with no
                    // message.
                    Optional.empty()
                }
                .doOnSuccess { response ->
                    if (response.isPresent) {
                        val responseModel = response.get()

                        // Only Error status with a non-empty error list counts as a failure; any
                        // other status, or Error with an empty list, takes the success branch and
                        // closes the dialog.
                        if (responseModel.status == FmcsaResponseModel.FmcsaValidationStatus.Error && responseModel.errors.isNotEmpty()) {
                            val li = requireActivity().layoutInflater
                            val errorView = li.inflate(R.layout.fmcsa_data_transfer_error_layout, null)

                            val errorListView = errorView.findViewById<ExpandableListView>(R.id.expandableErrorLv)!!

                            errorListView.setAdapter(FmcsaErrorAdapter(requireContext(),
                                    R.layout.fmcsa_data_transfer_error_list_row,
                                    responseModel.errors))

                            // The error list opens in a separate alert on top, and this transfer
                            // dialog stays open.
                            val dialog = AlertDialog.Builder(requireContext())
                            dialog.setTitle("Data Transfer Error")
                                    .setView(errorView)
                                    .setNegativeButton(R.string.cancel, null)
                                    .show()

                            // Takes the message of the last entry typed Error; types Error "A",
                            // then another type "B", then Error "C" give "C". With no Error
                            // entries an empty string is broadcast.
                            val lastErrorMessage = responseModel.errors
                                    .filter { it.errorType == FmcsaResponseModel.FmcsaValidationStatus.Error }
                                    .map { it.message }
                                    .lastOrNull()

                            broadcastFailureMessage(lastErrorMessage ?: "")

                        } else {
                            broadcastSuccessMessage()
                            dismiss()
                        }

                    } else {
                        broadcastFailureMessage(null)
                    }
                }
                .doFinally { progressDialog.dismissAllowingStateLoss() }
                .subscribe()
    }


    /**
     * Unlike the other paths, this runs on the calling thread; the file is only written here, and
     * the copy to USB happens in UsbDataTransferActivity, whose result comes back as
     * usbTransferRequestCode.
     */
    private fun exportUsbFile(comment: String) {
        // The monitoring broadcast comes first, so a failure broadcast from the catches below
        // always follows one.
        broadcastMonitoringAction()
        try {
            val eldData = buildFmcsaData(comment)
            val fileWriter = FmcsaFileWriter(eldData)
            val generatedFile = File(appContext.cacheDir, fileWriter.buildFileIdentifier() + ".csv")
            val fileOuputStream = FileOutputStream(generatedFile)
            fileWriter.writeTo(fileOuputStream)

            // start data transfer process.
            val intent = Intent(activity, UsbDataTransferActivity::class.java)
            // The File is passed as a Serializable extra under the key "GENERATED_FILE".
            intent.putExtra("GENERATED_FILE", generatedFile)
            startActivityForResult(intent, usbTransferRequestCode)
        } catch (e: FileNotFoundException) {
            if (devicePrefs.isDebugMode) AppLogger.reportException(e)
            Log.e(logTag, "CSV File not found", e)
            broadcastFailureMessage(null)
        } catch (e: IOException) {
            if (devicePrefs.isDebugMode) AppLogger.reportException(e)
            Log.e(logTag, "There was a problem writing to csv file", e)
            broadcastFailureMessage(null)
        } catch (e: RuntimeException) {
            if (devicePrefs.isDebugMode) AppLogger.reportException(e)
            Log.e(logTag, "Cannot build FMCSA data", e)
            broadcastFailureMessage(null)
        }

    }

    /**
     * Sent at the start of each transfer attempt with no extras; LocalBroadcastManager delivers it
     * only to receivers inside this app's process.
     */
    private fun broadcastMonitoringAction() {
        val intent = Intent("com.solnonia.vtlib.DATA_TRANSFER_MONITORING_ACTION")
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
    }

    /**
     * The failure toast is always shown; the extra carries the server's error text or null.
     */
    private fun broadcastFailureMessage(errorMessage: String?) {
        Toast.makeText(appContext,
                R.string.data_transfer_failure_message, Toast.LENGTH_LONG).show()
        val intent = Intent("com.solnonia.vtlib.DATA_TRANSFER_FAILURE_ACTION")
        intent.putExtra("com.solnonia.vtlib.EXTRA_FAILURE_MESSAGE", errorMessage)
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
    }

    private fun broadcastSuccessMessage() {
        Toast.makeText(appContext, R.string.data_transfer_success_message, Toast.LENGTH_LONG).show()
        val intent = Intent("com.solnonia.vtlib.DATA_TRANSFER_SUCCESS_ACTION")
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
    }

    companion object Factory {

        /**
         * With retainInstance set, the same instance survives configuration changes and onCreate
         * does not run again, so selectedVehicles, the time window and the filtered history stay
         * as they were.
         */
        fun newInstance(): FmcsaTransferDialog {
            val dialog = FmcsaTransferDialog()
            dialog.retainInstance = true
            return dialog
        }
    }
}
