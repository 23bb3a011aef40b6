/*
 * Builds, stores, looks up, deletes and emails vehicle inspection records (Dvir) with their forms,
 * areas and points, handing the storage work to the injected DAOs and repositories. A new
 * inspection is built in two parts: createDvir fills the header from the foreground session,
 * device preferences, the sticky vbus event and the last location, and createDvirForm deep-copies
 * a template form for one asset. Neither builder writes to storage; callers persist the result
 * through saveDvir, updateDvir and savePoint. Day queries turn an IDriverDaily into a one-day
 * window. Emailing either hands the work to SendEmailActivityDialog or goes through EmailUtil with
 * the stored inspection file attached.
 */
package com.solnonia.vtlib.util

import android.accounts.Account
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.solnonia.geo.CityGeoLookup
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.impl.RestState
import com.solnonia.vtlib.R
import com.solnonia.vtlib.activities.SendEmailActivityDialog
import com.solnonia.vtlib.app.UserSessionManager
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.events.VbusDataHolder
import com.solnonia.vtlib.form.model.DvirStatus
import com.solnonia.vtlib.form.model.InspectionType
import com.solnonia.vtlib.form.model.InspectorType
import com.solnonia.vtlib.media.Media
import com.solnonia.vtlib.model.IUserPreferenceUtil
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.Dvir
import com.solnonia.vtlib.model.impl.DvirArea
import com.solnonia.vtlib.model.impl.DvirForm
import com.solnonia.vtlib.model.impl.DvirPoint
import com.solnonia.vtlib.model.impl.EmailServiceProvider
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.provider.dvirform.DvirAreaDao
import com.solnonia.vtlib.provider.dvirform.DvirDao
import com.solnonia.vtlib.provider.dvirform.DvirFormRepository
import com.solnonia.vtlib.provider.dvirform.DvirPointRepository
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.util.VtFileUtils.getFileUri
import com.solnonia.vtlib.util.VtFileUtils.getStorageDir
import java.io.File
import java.util.ArrayList
import java.util.Locale
import javax.inject.Provider
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * The four storage helpers are public vals that callers can reach directly. The two Provider
 * fields are resolved by get() inside each method rather than at construction.
 */
class DvirManager(
    private val context: Context,
    private val emailUtil: EmailUtil,
    private val userUtils: UserPermissionChecker,
    private val syncHelper: SyncRequestManager,
    val dvirAreaDbHelper: DvirAreaDao,
    val dvirDbHelper: DvirDao,
    val dvirFormDbHelper: DvirFormRepository,
    val dvirPointDbHelper: DvirPointRepository,
    private val devicePrefs: VtDevicePreferences,
    private val accountPropertyUtilProvider: Provider<AccountPropertyReader>,
    private val appStateProvider: Provider<UserSessionManager>,
    private val locUtils: LocationHelper,
    private val appUtils: VbusServiceManager
) {

    /**
     * Returns the stored templates as they are; createDvirForm is what turns one of them into a
     * per-asset form.
     */
    fun getDvirForms(): List<DvirForm> {
        return dvirFormDbHelper.templateForms
    }

    fun createDvir(dvirForms: List<DvirForm>, inspectionType: InspectionType, inspectorType: InspectorType): Dvir {
        val userSession = appStateProvider.get().requireForegroundSession()
        val accountServerId = devicePrefs.getSolnoniaAccountId()
        // Reads the last sticky VbusDataHolder event, so vbus data must have been posted before an
        // inspection is created.
        val vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData
        val location = locUtils.lastLocation
        // The location text is empty when no last location is known or when the lookup returns
        // null. The user's odometer units are passed into the lookup along with the coordinates.
        val location1 = if (location != null) CityGeoLookup.describeLocation(
            location.getLatitude(),
            location.getLongitude(),
            userSession.userPreferenceUtil.odometerUnits
        ) ?: "" else ""

        // Construct Dvir.
        val dvir = Dvir()
        dvir.certifyMessage = certifyMessage(userSession.userPreferenceUtil, inspectorType)
        dvir.status = DvirStatus.NOT_STARTED
        dvir.accountServerId = accountServerId
        dvir.userServerId = userSession.userPreferenceUtil.userServerId
        // A missing odometer reading is stored as 0.0 rather than left null.
        dvir.odometerKm = vbusData.odometerKm ?: 0.0
        dvir.inspectionType = inspectionType
        // The form list is assigned as given. The Dvir returned here is not yet saved; saveDvir
        // must be called to store it.
        dvir.dvirForms = dvirForms
        dvir.inspectorType = inspectorType
        dvir.location = location1
        return dvir
    }

    /**
     * Builds an incomplete per-asset form from a template. The account comes from device
     * preferences and the user from the current session. Areas and points are deep-copied with
     * their timestamps set to timestamp, and a disabled template gives a form with no areas.
     */
    fun createDvirForm(dvirForm: DvirForm, assetId: Long, timestamp: DateTime): DvirForm {
        val userSession = appStateProvider.get().requireForegroundSession()
        val accountServerId = devicePrefs.getSolnoniaAccountId()
        val copy = DvirForm()
        copy.setAccountServerId(accountServerId)
        copy.setUserServerId(userSession.userPreferenceUtil.userServerId)
        copy.areas = copyDvirAreas(dvirForm, timestamp).toMutableList()
        copy.setAssetId(assetId)
        copy.setName(dvirForm.name)
        copy.setComplete(false)
        return copy
    }

    /* Clones each area in the specified DVIR form. */
    private fun copyDvirAreas(form: DvirForm, time: DateTime): List<DvirArea> {
        val areas = ArrayList<DvirArea>()
        // A disabled template copies to an empty area list instead of its areas.
        if (!form.isEnabled) return areas
        for (area in form.areas) {
            val a = DvirArea()
            a.index = area.index
            a.name = area.name
            // New DvirPoint objects are made, so the copy's points are not the template's point
            // objects.
            a.dvirPoints = copyDvirPoints(area, time).toMutableList()
            areas.add(a)
        }
        return areas
    }

    /* Creates a copy for each point in the specified DVIR area. */
    private fun copyDvirPoints(area: DvirArea, time: DateTime): List<DvirPoint> {
        val dvirPoints = ArrayList<DvirPoint>()
        for (p in area.dvirPoints) {
            val point = DvirPoint()
            point.name = p.name
            // Status and completedAt are carried over from the template point as they are, not
            // reset.
            point.status = p.status
            point.completedAt = p.completedAt
            // Every copied point gets the same timestamp, the one passed into createDvirForm.
            point.timestamp = time
            dvirPoints.add(point)
        }
        return dvirPoints
    }

    private fun certifyMessage(userPref: IUserPreferenceUtil, inspectorType: InspectorType): String {
        // DRIVER and OTHER sign with the user's name, looked up by server id. Any other inspector
        // type, such as MECHANIC, gets the literal Mechanic.
        val name = if (inspectorType == InspectorType.DRIVER || inspectorType == InspectorType.OTHER) {
            userUtils.getUserName(userPref.userServerId)
        } else {
            "Mechanic"
        }
        // The name is inserted into the certify_message string resource using the default locale.
        return String.format(
            Locale.getDefault(),
            VtApplication.instance.getString(R.string.certify_message),
            name
        )
    }

    fun saveDvir(dvir: Dvir): Boolean {
        return dvirDbHelper.save(dvir)
    }

    fun updateDvir(dvir: Dvir): Int {
        // The record is marked DIRTY before it is written, so the stored row carries the changed
        // state. The Int from update2 is passed back unchanged.
        dvir.restState = RestState.DIRTY
        return dvirDbHelper.update2(dvir)
    }

    /**
     * Writes an existing point through update2 and returns its result; unlike updateDvir, no rest
     * state is set.
     */
    fun savePoint(dvirPoint: DvirPoint): Int {
        return dvirPointDbHelper.update2(dvirPoint)
    }

    fun deleteDvir(dvir: Dvir, userSession: IUserSession) {
        // Deletion here is a state change, not a row removal. The forms belonging to the Dvir's
        // local id, and then the Dvir itself, are set to DELETING. Only after that is an
        // incremental sync requested, so the sync finds both flags already stored.
        dvirFormDbHelper.updateFormsState(dvir.localId, RestState.DELETING)
        dvir.restState = RestState.DELETING
        dvirDbHelper.updateRestState(dvir)

        //Trigger a sync.
        syncHelper.syncDvir(SyncType.INCREMENTAL_SYNC, userSession)
    }

    fun getDvirById(dvirId: Long): Dvir? {
        // The nullable cast lets a missing row come back as null instead of throwing here.
        return dvirDbHelper.findById(dvirId) as Dvir?
    }

    fun getDvirPointById(pointId: Long): DvirPoint? {
        return dvirPointDbHelper.findById(pointId) as DvirPoint?
    }

    /**
     * Passes straight through to the DAO, which decides whether the range ends are inclusive.
     */
    fun getDvirsByAssets(assetIds: List<Long>, userId: Long, startTime: DateTime, endTime: DateTime): List<Dvir> {
        return dvirDbHelper.findByAssetsInRange(assetIds, userId, startTime, endTime)
    }

    fun saveArea(dvirArea: DvirArea) {
        // Nothing about the area itself is written; the point repository marks the area's points
        // as passed.
        dvirPointDbHelper.markPointsPassed(dvirArea)
    }

    fun deleteArea(dvirArea: DvirArea) {
        // The counterpart of saveArea: the area's points are set back to neutral, and the area is
        // not removed.
        dvirPointDbHelper.markPointsNeutral(dvirArea)
    }

    /**
     * Returns null when no signature applies. An OTHER inspector always gets an empty signature. A
     * DRIVER without a stored driverSignature, or a MECHANIC without a username, also ends in
     * null.
     */
    fun createDvirMedia(userPref: IUserPreferenceUtil, dvir: Dvir): Media? {
        val filename = getDvirFileName(dvir)
        val driverSignature = if (dvir.inspectorType == InspectorType.DRIVER) {
            userPref.driverSignature
        } else {
            ""
        }
        val signature = if (dvir.inspectorType == InspectorType.MECHANIC) userPref.username else driverSignature

        if (signature.isNullOrEmpty()) return null
        // The signature goes through VbusServiceManager.getSystemProperty before it is saved under
        // the name from getDvirFileName.
        return appUtils.saveInspectionSignature(VbusServiceManager.getSystemProperty(signature), filename)
    }

    fun getDvirFileName(dvir: Dvir): String {
        val fmt = DateTimeFormat.forPattern("yyyyMMdd_HHmmss")
        // The name is the user server id, a hyphen, then the start time as yyyyMMdd_HHmmss. User
        // 42 gives 42- followed by fifteen characters of date and time. Two inspections by one
        // user in the same second share a name.
        return dvir.getUserServerId().toString() + "-" + fmt.print(dvir.getStartTime())
    }

    fun hasDvirOfType(assetId: Long, userId: Long, day: IDriverDaily, type: InspectionType): Boolean {
        val dayDvirs = getDvirsForDay(assetId, userId, day)
        // Stops at the first match; with no inspections that day the result is false.
        for (dvir in dayDvirs) if (dvir.inspectionType == type) return true
        return false
    }

    private fun getDvirsForDay(assetId: Long, userId: Long, day: IDriverDaily): List<Dvir> {
        val startTime = day.startTime
        // The window ends one calendar day after the day's start. plusDays keeps the local time,
        // so across a daylight-saving change the window spans 23 or 25 hours.
        val endTime = startTime.plusDays(1)
        val assetIds = listOf(assetId)
        return getDvirsByAssets(assetIds, userId, startTime, endTime)
    }

    fun getDriverDvirs(userPrefs: IUserPreferenceUtil, day: IDriverDaily): List<Dvir> {
        val startTime = day.startTime
        val endTime = startTime.plusDays(1)
        // Unlike getDvirsForDay, this filters only by the user's server id, not by asset, over the
        // same one-day window.
        return dvirDbHelper.findByAccountInRange(userPrefs.userServerId, startTime, endTime)
    }

    private fun getDvirFileUris(dvir: Dvir, session: IUserSession): ArrayList<Uri> {
        val uris = ArrayList<Uri>()
        // At most one URI is returned: the stored inspection file named for this account and Dvir,
        // and only if it exists on storage.
        val file = File(getStorageDir(context), VtFileUtils.getDvirFileName(session.accountName, dvir))
        if (file.exists()) uris.add(getFileUri(context, file))
        return uris
    }

    fun hasDvirFile(dvir: Dvir, userSession: IUserSession): Boolean {
        // True only when that stored file exists.
        return getDvirFileUris(dvir, userSession).size > 0
    }

    fun emailDvir(dvir: Dvir, userSession: IUserSession) {
        val emailServiceProvider = accountPropertyUtilProvider.get().getEmailServiceProvider()
        // SERVER hands sending to SendEmailActivityDialog with the Dvir's local id. Any other
        // provider builds a local email with the file attached.
        if (emailServiceProvider == EmailServiceProvider.SERVER) {
            // If Email Service Provider is Server, let the server send the email.
            val i = Intent(context, SendEmailActivityDialog::class.java)
            i.putExtra("EXTRA_EMAIL_SEND_TO", userSession.userPreferenceUtil.deviceId)
            i.putExtra("EXTRA_DVIR_ID", dvir.getLocalId())
            // NEW_TASK lets startActivity work even when context is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
        } else {
            // Send email using Android Email application.
            val to = userSession.userPreferenceUtil.deviceId.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
            // The account name is copied on every locally sent DVIR email.
            val cc = arrayOf(userSession.accountName)
            emailUtil.sendEmail(
                to,
                cc,
                context.resources.getString(R.string.dvir_email_subject),
                null,
                EmailUtil.mimeType,
                getDvirFileUris(dvir, userSession)
            )
        }
    }

    fun deleteDvirFile(account: Account, dvir: Dvir) {
        // Uses the Account overload for the file name. A missing file is ignored, and the result
        // of delete is not checked.
        val f = File(getStorageDir(context), VtFileUtils.getDvirFileName(account, dvir))
        if (f.exists()) f.delete()
    }
}
