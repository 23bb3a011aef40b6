/*
 * Turns Firebase Cloud Messaging events into local work: a refreshed token is saved in device
 * preferences and triggers re-registration, and each data message either deletes a local row or
 * enqueues a sync request. Dependencies are injected in onCreate, so every handler relies on
 * onCreate having run first. onMessageReceived records data usage, then reads the "to", "type",
 * "objectType" and "payload" keys in turn. It returns early on an unknown sync type, an unknown
 * object type, or a recipient with no local account. Deletes go through deleteObject, which maps
 * the object type to a content URI or a repository call.
 */
package com.solnonia.vtlib.fcm

import android.net.Uri
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.authentication.account.AccountGeneral
import com.solnonia.vtlib.crashreports.AppLogger
import com.solnonia.vtlib.exceptions.ObjectNotFoundException
import com.solnonia.vtlib.exceptions.VtReportErrorException
import com.solnonia.vtlib.model.impl.RequestDataMetric
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.provider.VtProviderContract
import com.solnonia.vtlib.provider.asset.LoggedInUserProvider
import com.solnonia.vtlib.provider.asset.RequestDataMetricProvider
import com.solnonia.vtlib.services.VtJobService
import com.solnonia.vtlib.sync.model.ObjectType
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.sync.syncadapter.SyncRequest
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import org.joda.time.DateTime
import javax.inject.Inject

class FcmService : FirebaseMessagingService() {


    /**
     * Used as the log tag and inside the exception message thrown when a message has no data.
     */
    private val tag: String = FcmService::class.java.simpleName

    @Inject lateinit var accountGeneral: AccountGeneral
    @Inject lateinit var devicePrefs: VtDevicePreferences
    @Inject lateinit var loggedInUserDbHelper: LoggedInUserProvider
    @Inject lateinit var syncHelper: SyncRequestManager
    @Inject lateinit var requestDataMetricDbHelper: RequestDataMetricProvider


    override fun onCreate() {
        super.onCreate()
        // The injected fields are lateinit and filled only here, so reading any of them before
        // this point throws UninitializedPropertyAccessException.
        VtApplication.instance.appComponent.inject(this)
    }


    override fun onNewToken(token: String?) {

        if (token != null) {
            Log.d(tag, "New Token Received")
            // The token is saved before per-account state is cleared and before registration is
            // scheduled.
            devicePrefs.gcmRegistrationId = token

            if (token.isNullOrEmpty()) {
                Crashlytics.logException(VtReportErrorException("Refresh token should never be null or empty: $token", null))
            }

            // Every account's stored registration id is set to null, so no account keeps a value
            // tied to the previous token; the scheduled job then runs the registration.
            val accounts = accountGeneral.accounts
            accounts.forEach {
                accountGeneral.accountManager.setUserData(it, "GCM_REGISTRATION_ID", null)
            }

            VtJobService.companion.scheduleFcmRegistration(this)
        }
    }


    override fun onMessageReceived(message: RemoteMessage?) {

        logDataUsage(message)

        // A message without data aborts with ObjectNotFoundException instead of returning quietly,
        // after usage has already been recorded.
        val data = message?.data
                ?: throw ObjectNotFoundException("$tag message?.data")

        val userName = data["to"]
        val isUnidentifiedDriver = isUnidentifiedDriver(userName)
        var syncRequestType: SyncType

        // SyncType.fromString signals an unrecognised type by throwing IllegalArgumentException,
        // so the message is logged and dropped.
        try {
            syncRequestType = SyncType.fromString(data["type"])
        } catch (e: IllegalArgumentException) {
            Log.e(tag, "Invalid SyncRequestType", e)
            return
        }

        // Delete messages skip the recipient check. Other types need either the unassigned marker
        // or a local account for userName; for example, FULL_SYNC addressed to a user with no
        // account on this device returns here.
        if (syncRequestType != SyncType.DELETE_FROM_GCM_MESSAGE && !isUnidentifiedDriver && !loggedInUserDbHelper.hasAccount(userName)) {
            // Message does not contain a valid `userName`.  Do nothing.
            return
        }

        val objectTypeString = data["objectType"]

        // Unlike SyncType, ObjectType.fromString reports an unknown value as null rather than
        // throwing.
        val objectType = ObjectType.fromString(objectTypeString)
        if (objectType == null) {
            Log.e(tag, "Unknown objectType: $objectTypeString")
            return
        }

        if (syncRequestType == SyncType.DELETE_FROM_GCM_MESSAGE) {
            // The payload is parsed as a decimal server id; parseLong throws NumberFormatException
            // for a missing or non-numeric value.
            deleteObject(objectType, java.lang.Long.parseLong(data["payload"]))
        } else if (syncRequestType == SyncType.INCREMENTAL_SYNC || syncRequestType == SyncType.FULL_SYNC) {

            // Unassigned-marker messages sync under the primary account, others under the account
            // named in "to". With no account found nothing is enqueued, and sync types other than
            // incremental and full take no action.
            val account = if (isUnidentifiedDriver) accountGeneral.primaryAccount else accountGeneral.getAccount(userName)
            if (account != null) {
                val syncRequest = SyncRequest.Builder()
                        .setObjectType(objectType)
                        .setRequestType(syncRequestType)
                        .setAccount(account)
                        .build()

                syncHelper.enqueueRequest(syncRequest)
            }
        }
    }


    /**
     * Records the size of the received message as a data usage metric.
     */
    private fun logDataUsage(message: RemoteMessage?) {

        // Nothing is recorded unless data-usage logging is enabled in device preferences.
        if (!devicePrefs.isLogDataUsage) {
            return
        }

        val data = message!!.data
        val timestamp = DateTime.now()

        // Start and end time are the same instant. The size is the UTF-8 byte count of the map's
        // text form, so {to=a} counts as 6 bytes.
        val request = RequestDataMetric(
                "GCM ${data.toString()}",
                data["to"],
                timestamp,
                timestamp,
                -1L,
                -1L,
                -1L,
                data.toString().toByteArray().size.toLong()
        )

        requestDataMetricDbHelper.insert2(request)
    }

    /**
     * Logs that pending messages were deleted.
     */
    override fun onDeletedMessages() {
        super.onDeletedMessages()
        AppLogger.log(tag, "FcmService.onDeletedMessages called.")
    }


    /**
     * Logs and reports a failed message send.
     */
    override fun onSendError(msgId: String, exception: Exception) {
        super.onSendError(msgId, exception)
        Log.e(tag, msgId, exception)
        AppLogger.report(exception)
    }


    private fun isUnidentifiedDriver(userName: String?): Boolean {
        // True only when the recipient contains this fixed suffix; a null recipient gives false.
        return userName != null && userName.contains("@unassigned-operator.example")
    }


    private fun deleteObject(objectType: ObjectType, id: Long) {

        // USER rows are removed through the user repository rather than a content URI.
        // DRIVER_VIOLATION and DRIVER_CALC delete nothing, and any other unmapped type is logged.
        // Each null result skips the resolver call below.
        val uri: Uri? = when (objectType) {
            ObjectType.ASSET -> VtProviderContract.AssetTable.HELPER.contentUri
            ObjectType.ACCOUNT_PROPERTY -> VtProviderContract.AccountPropertyTable.HELPER.contentUri
            ObjectType.DVIR_FORM_TEMPLATE -> VtProviderContract.DvirFormTable.HELPER.contentUri
            ObjectType.DRIVER_DAILY -> VtProviderContract.DriverDailyTable.HELPER.contentUri
            ObjectType.DRIVER_DAILY_DOCUMENT -> VtProviderContract.DriverDailyDocumentTable.HELPER.contentUri
            ObjectType.DRIVER_HISTORY -> VtProviderContract.DriverHistoryTable.HELPER.contentUri
            ObjectType.JOB_SITE -> VtProviderContract.JobsiteTable.HELPER.contentUri
            ObjectType.USER_PREFERENCE -> VtProviderContract.UserPreferenceTable.HELPER.contentUri
            ObjectType.WORK_ORDER -> VtProviderContract.WorkorderTable.HELPER.contentUri
            ObjectType.USER -> {
                VtApplication.instance.appComponent.userRepository.deleteById(id)
                null
            }
            ObjectType.DRIVER_VIOLATION, ObjectType.DRIVER_CALC -> {
                null
            }
            else -> {
                Log.e(tag, "Unknown delete objectType: " + objectType.toString())
                null
            }
        }

        if (uri != null) {
            // Only the row whose server id column equals the given (server) id is removed. The id is
            // passed as a selection argument, not joined into the text.
            contentResolver.delete(uri, VtProviderContract.CommonColumns.NAMES.serverId + "=?", arrayOf(id.toString()))
        }
    }
}
