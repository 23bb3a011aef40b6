package com.solnonia.vtlib.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast
import com.solnonia.hos.calculation.DailyHosRules
import com.solnonia.hos.model.IAsset
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.IDriverHistory
import com.solnonia.hos.model.IModel
import com.solnonia.hos.model.impl.AssetType
import com.solnonia.hos.model.impl.Country
import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.HosException
import com.solnonia.hos.model.impl.ModelChanges
import com.solnonia.hos.model.impl.RecordStatus
import com.solnonia.hos.model.impl.RestState
import com.solnonia.vtlib.R
import com.solnonia.vtlib.activities.SendEmailActivityDialog
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.form.pdf.PdfServerClient
import com.solnonia.vtlib.model.IHosAlgorithm
import com.solnonia.vtlib.model.IUserPreferenceUtil
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.DriverDaily
import com.solnonia.vtlib.model.impl.EmailServiceProvider
import com.solnonia.vtlib.provider.asset.DriverDailyAdapter
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider
import com.solnonia.vtlib.sync.model.ObjectType
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import java.io.File
import java.util.ArrayList
import java.util.EnumSet

/**
 * Builds, refreshes, persists, syncs and emails driver dailies. Every save goes through
 * updateDaily, which marks the daily DIRTY before writing it.
 */
open class DriverDailyManager(
    context: Context,
    private val acctPropUtil: AccountPropertyReader,
    private val emailUtil: EmailUtil,
    private val equipmentUtil: AssetManager,
    private val pdfUtil: PdfServerClient,
    private val userUtils: UserPermissionChecker,
    private val syncHelper: SyncRequestManager,
    private val eldMalfunctionDbHelper: EldMalfunctionProvider,
    private val dailyDbHelper: DriverDailyAdapter,
    ) {
    private val appContext = context.applicationContext

    fun buildDaily(userSession: IUserSession, date: LocalDate): IDriverDaily {
        val userPrefUtil = userSession.userPreferenceUtil

        val daily = DriverDaily().apply {
            setUserServerId(userPrefUtil.userServerId)
            setAndroidOsVersion(Build.VERSION.RELEASE)
            setAndroidSoftwareVersion(AppUtils.getAppVersionName(appContext))

            val allCarrierInfo = acctPropUtil.carrierInformation
            var carrierInfo = allCarrierInfo.firstOrNull { it.id == userPrefUtil.lastLoginTime }

            if (carrierInfo == null) carrierInfo = allCarrierInfo.firstOrNull { it.isDefault }

            if (carrierInfo != null) {
                trailerId = carrierInfo.code
                timeZoneId = carrierInfo.timeZoneId
                licenseNumber = carrierInfo.licenseNumber
            }

            cargo = userPrefUtil.cargo
            isCertified = false

            // Linked co-drivers are added only for today or later. A daily built for a past date
            // gets no users or teamUsers here.
            if (date >= LocalDate.now()) {
                users = userSession.linkedSessions
                    .filter { it != userSession }
                    .mapNotNull { userUtils.getUser(it.userPreferenceUtil.userServerId) }

                teamUsers = users
            }

            cycle = userPrefUtil.secondaryCycle
            restartCycle = userPrefUtil.tertiaryCycle

            depotId = userSession.accountName
            driverName = userUtils.getUserName(userPrefUtil.userServerId)
            exceptions = filterExceptions(userPrefUtil)
            timeZone = userPrefUtil.timeZone
            exemptReason = userPrefUtil.licenseNumber
            logDate = date
            restState = RestState.DIRTY
            startClock = userPrefUtil.dayStartTime

            // When the account resets shipping info daily, a new daily leaves these two fields
            // unset instead of carrying them over from preferences.
            if (!acctPropUtil.isShippingInfoDailyReset) {
                motorCarrierId = userPrefUtil.homeTerminalName
                setRuleset(userPrefUtil.companyName)
            }
        }

        // Trailers with the same localId replace earlier entries in assignAsset, so repeated ids
        // don't pile up.
        equipmentUtil.getAssetsByIds(userPrefUtil.formIds).forEach { trailer ->
            assignAsset(trailer, daily)
        }

        equipmentUtil.getAssetForSession(userSession)?.let { vehicle ->
            assignAsset(vehicle, daily)
            // useGpsOdometer is set only when a session vehicle exists; otherwise it keeps its default.
            daily.isUseGpsOdometer = vehicle.isActive
        }

        return daily
    }

    /**
     * The local log file is deleted after the save. buildPdfUris looks for the same file name, so
     * hasPdf is false afterwards and an email can't attach a stale PDF.
     */
    fun resetDaily(userSession: IUserSession, dailyToUpdate: IDriverDaily) {
        dailyToUpdate.isCertified = false
        dailyToUpdate.drivingTime = null
        dailyToUpdate.onDutyTime = null
        dailyToUpdate.offDutyTime = null
        dailyToUpdate.sleeperTime = null
        dailyToUpdate.remainingTime = null
        updateDaily(userSession, dailyToUpdate)
        deleteDailyFile(dailyToUpdate)
    }

    private fun deleteDailyFile(daily: IDriverDaily) {
        val file = File(VtFileUtils.getStorageDir(appContext), VtFileUtils.getDotLogFileName(daily))
        if (file.exists()) file.delete()
    }

    fun updateDaily(userSession: IUserSession, daily: IDriverDaily, useNewEngine: Boolean = true) {
        (daily as? DriverDaily)?.apply {
            setAndroidOsVersion(Build.VERSION.RELEASE)
            setAndroidSoftwareVersion(AppUtils.getAppVersionName(appContext))
        }
        daily.restState = RestState.DIRTY

        // If no row was updated, nothing is submitted to the HOS engine and no sync is requested.
        if (dailyDbHelper.update2(daily) == 0) return

        val modelChanges = ModelChanges.Builder<IDriverDaily>()
        modelChanges.addUpdate(daily)

        // Passing false skips the HOS engine, but the sync below still runs.
        if (useNewEngine) {
            userSession.hosAlgUpdateManager.applyDailyChanges(modelChanges.build())
        }

        try {
            syncHelper.syncDriverDaily(SyncType.INCREMENTAL_SYNC, userSession)
        } catch (e: IllegalArgumentException) {
            Log.e(
                DriverDailyManager::class.java.simpleName,
                "Error updating daily because there is no logged in account",
                e
            )
        }
    }

    /**
     * Unlike buildDaily, this has no fallback to the default carrier, takes hosExceptions
     * unfiltered, and always overwrites motorCarrierId and ruleset.
     */
    fun refreshDaily(userSession: IUserSession) {
        val userPrefUtil = userSession.userPreferenceUtil
        val hosAlg = userSession.hosAlgUpdateManager.hosAlgorithm
        val today = LocalDate.now()
        val daily: IDriverDaily = hosAlg.getDailyForDate(today)

        daily.cargo = userPrefUtil.cargo

        // If no carrier matches, the daily keeps its previous carrier fields.
        acctPropUtil.carrierInformation.firstOrNull { it.id == userPrefUtil.lastLoginTime }
            ?.let {
                daily.trailerId = it.code
                daily.timeZoneId = it.timeZoneId
                daily.licenseNumber = it.licenseNumber
            }

        daily.cycle = userPrefUtil.secondaryCycle
        daily.restartCycle = userPrefUtil.tertiaryCycle
        daily.driverName = userUtils.getUserName(userPrefUtil.userServerId)
        daily.depotId = userSession.accountName
        daily.exceptions = userPrefUtil.hosExceptions
        daily.exemptReason = userPrefUtil.licenseNumber
        daily.timeZone = userPrefUtil.timeZone
        daily.motorCarrierId = userPrefUtil.homeTerminalName
        daily.setRuleset(userPrefUtil.companyName)
        daily.startClock = userPrefUtil.dayStartTime

        // Assets are not cleared first, unlike refreshAssets.
        equipmentUtil.getAssetsByIds(userPrefUtil.formIds).forEach { trailer ->
            assignAsset(trailer, daily)
        }

        equipmentUtil.getAssetForSession(userSession)?.let { vehicle ->
            assignAsset(vehicle, daily)
            daily.isUseGpsOdometer = vehicle.isActive
        }

        updateDaily(userSession, daily)
    }

    fun updateDailiesForSessions(userSessions: Set<IUserSession>) {
        userSessions.forEach { session ->
            val hosAlg = session.hosAlgorithm
            val now = DateTime.now()
            // The day comes from the algorithm's toLocalDate, not the device's calendar date.
            val today = hosAlg.toLocalDate(now)
            val daily = hosAlg.getDailyForDate(today)

            daily.users = session.linkedSessions
                .filter { it != session }
                .mapNotNull { userUtils.getUser(it.userPreferenceUtil.userServerId) }

            // teamUsers only grows. Old team {A, B} plus current users {B, C} gives {A, B, C},
            // deduplicated by localId.
            daily.teamUsers = (daily.teamUsers + daily.users).distinctBy { it.localId }

            updateDaily(session, daily)
        }
    }

    /**
     * Names of the other sessions, trimmed, with blanks dropped, joined as "Ann; Bob". Every other
     * session must have a name, because the !! throws on null.
     */
    fun coDriverNames(userSession: IUserSession, userSessions: Set<IUserSession>): String =
        userSessions
            .filter { it != userSession }
            .map { userUtils.getUserName(it.userPreferenceUtil.userServerId)!!.trim() }
            .filter { it.isNotBlank() }
            .joinToString("; ")

    fun refreshAssets(userSession: IUserSession) {
        val hosAlg = userSession.hosAlgorithm
        val now = DateTime.now()
        val today = hosAlg.toLocalDate(now)
        val daily = hosAlg.getDailyForDate(today)

        // Clearing first drops assets no longer in preferences. The vehicle and trailer histories
        // are not cleared.
        daily.assets.clear()

        equipmentUtil.getAssetsByIds(userSession.userPreferenceUtil.formIds).forEach { trailer ->
            assignAsset(trailer, daily)
        }

        equipmentUtil.getAssetForSession(userSession)?.let { vehicle ->
            assignAsset(vehicle, daily)
            daily.isUseGpsOdometer = vehicle.isActive
        }

        updateDaily(userSession, daily)
    }

    fun emailDailyLogs(userSession: IUserSession, logsToEmail: List<IDriverDaily>) {
        val userPrefUtil = userSession.userPreferenceUtil
        val email = userPrefUtil.deviceId
        // Order is kept as given. The subject takes the first and last entries as the date range,
        // so callers should pass dailies in date order.
        val sortedDailies = logsToEmail.toList()
        val emailServiceProvider = acctPropUtil.emailServiceProvider

        // Server-side email sends only the ids to the dialog and checks no local PDFs.
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application context.
        if (emailServiceProvider == EmailServiceProvider.SERVER) {
            val dialogIntent = Intent(appContext, SendEmailActivityDialog::class.java)
            dialogIntent.putExtra("EXTRA_EMAIL_SEND_TO", email)
            val idArray = sortedDailies.map { it.localId }.toLongArray()
            dialogIntent.putExtra("EXTRA_DRIVER_DAILY_IDS", idArray)
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(dialogIntent)
            return
        }

        val emailBody = StringBuilder().apply {
            append("Driver's Daily Logs <br/> <br/>")
        }

        val allPdfUris = ArrayList<Uri>()

        for (daily in sortedDailies) {
            val pdfToken = daily.remark
            val dailyPdfUris = buildPdfUris(daily)

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && !pdfToken.isNullOrEmpty()) {
                // Before KitKat, link the server PDF in the email body instead of attaching it.
                emailBody.append("View Log for ")
                    .append(daily.date.toString())
                    .append("<br/>")
                    .append(pdfUtil.url)
                    .append("?pdfToken=")
                    .append(pdfToken)
                    .append("<br/> <br/>")
            } else if (dailyPdfUris.size > 0) {
                allPdfUris.addAll(dailyPdfUris)
            } else {
                // No local PDF and no server token, so nothing can be emailed.
                val pdfError = appContext.getString(R.string.error_no_pdf_found_for_certified_log)
                val error = String.format(pdfError, daily.date.toString())
                Toast.makeText(appContext, error, Toast.LENGTH_SHORT).show()
                // One daily with neither a PDF nor a usable token aborts the whole email, and
                // nothing is sent.
                return
            }
        }

        emailUtil.sendEmail(
            userPrefUtil.deviceId.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray(),
            arrayOf(userSession.accountName),
            buildEmailSubject(userPrefUtil, sortedDailies),
            emailBody.toString(),
            EmailUtil.mimeType,
            ArrayList(allPdfUris)
        )
    }

    /**
     * The list must hold at least one daily, or the index access throws. getUserName must not
     * return null here.
     */
    private fun buildEmailSubject(userPrefUtil: IUserPreferenceUtil, logsToEmail: List<IDriverDaily>): String {
        val fmt = DateTimeFormat.forPattern("MM-dd-yyyy")
        var subject = appContext.resources.getString(R.string.dl_email_subject)
        val emailFrom = appContext.resources.getString(R.string.app_name)

        subject = subject.replace("{appName}", emailFrom)
        subject = subject.replace("{driverFullName}", userUtils.getUserName(userPrefUtil.userServerId)!!)

        val fromDate = fmt.print(logsToEmail[0].date)
        subject = subject.replace("{dateFrom}", fromDate)

        val toDate = fmt.print(logsToEmail[logsToEmail.size - 1].date)
        subject = subject.replace("{dateTo}", toDate)

        return subject
    }

    /**
     * Only today's primary daily is propagated. The manifest number and shipper commodity are
     * written to the co-driver's daily and to the co-driver's preferences, then both object types
     * are queued for sync on the co-driver's account.
     */
    fun updateCoDriverDaily(coDriver: IUserSession, primaryDaily: IDriverDaily) {
        if (primaryDaily.isToday) {
            val manifestNumber = primaryDaily.manifestNumber
            val shipperCommodity = primaryDaily.shipperCommodity
            val codriverDaily = coDriver.hosAlgorithm.getDailyForDate(primaryDaily.date)

            codriverDaily.motorCarrierId = manifestNumber
            codriverDaily.setRuleset(shipperCommodity)

            updateDaily(coDriver, codriverDaily)

            coDriver.userPreferenceUtil.timeFormat = manifestNumber
            coDriver.userPreferenceUtil.dateFormat = shipperCommodity
            val account = coDriver.account
            syncHelper.enqueueForAccount(account, ObjectType.DRIVER_DAILY, SyncType.INCREMENTAL_SYNC)
            syncHelper.enqueueForAccount(account, ObjectType.USER_PREFERENCE, SyncType.INCREMENTAL_SYNC)
        }
    }

    /**
     * A trailer rebuilds trailerHistory, and any other asset rebuilds vehicleHistory. Either way,
     * an entry with the same localId is removed before the asset is
     * appended, so assigning twice replaces rather than duplicates.
     */
    fun assignAsset(asset: IAsset, daily: IDriverDaily): IDriverDaily {
        if (asset.assetType == AssetType.Trailer) {
            daily.trailerHistory = daily.trailerHistory.filter { asset.localId != it.localId } + asset
            daily.assets = (daily.assets.filter { asset.localId != it.localId } + asset).toMutableList()
        } else {
            daily.vehicleHistory = daily.vehicleHistory.filter { asset.localId != it.localId } + asset
            daily.addAsset(asset)
        }

        return daily
    }

    /**
     * Checks whether unidentified driving events were recorded for the daily's primary asset on its day.
     *
     * @param daily The [IDriverDaily] with the date to check.
     * @return `true` if there are such events.
     */
    fun hasUnidentifiedEvents(daily: IDriverDaily): Boolean {
        val primaryAsset = daily.primaryAsset

        return if (primaryAsset != null) {
            val fromDate = daily.startTime
            // The window is one day from the daily's start time.
            val endTime = fromDate.plusDays(1)
            val foundEvents = eldMalfunctionDbHelper.findEvents(
                EventType.DiagUnidentified,
                fromDate,
                endTime,
                primaryAsset.localId
            )
            foundEvents.isNotEmpty()
        } else {
            false
        }
    }

    companion object {
        /**
         * These three exceptions are never carried into a daily built by buildDaily.
         */
        private fun filterExceptions(util: IUserPreferenceUtil): EnumSet<HosException> {
            val exceptions = util.hosExceptions
            exceptions.remove(HosException.AdverseDrivingConditions)
            exceptions.remove(HosException.EmergencyConditions)
            exceptions.remove(HosException.DrivingWindow16Hour)

            return exceptions
        }

        /**
         * Yields at most one URI: the local log file, if it exists.
         */
        private fun buildPdfUris(daily: IDriverDaily): ArrayList<Uri> {
            val app = VtApplication.instance
            val pdfUris = ArrayList<Uri>()

            File(VtFileUtils.getStorageDir(app), VtFileUtils.getDotLogFileName(daily)).also {
                if (it.exists()) pdfUris.add(VtFileUtils.getFileUri(app, it))
            }

            return pdfUris
        }

        /**
         * Determine whether any pdf files exist for the specified daily.
         *
         * @param daily the [IDriverDaily] for which to check the files
         * @return true if there are any pdf files for this daily
         */
        fun hasPdf(daily: IDriverDaily): Boolean {
            val pdfUris = buildPdfUris(daily)
            return pdfUris.size > 0
        }

        /**
         * The number of days of the cycle that applies to the daily in the given country.
         */
        fun getCycleDays(daily: IDriverDaily, country: Country): Int = daily.getDriveLimitsFor(country).cycleDays.days

        fun getRequiredLogDays(daily: IDriverDaily, country: Country): Int = getCycleDays(daily, country)

        fun getRequiredDays(daily: IDriverDaily, country: Country): Int = getCycleDays(daily, country)

        fun computeDayOffset(daily: IDriverDaily, country: Country): Int = getCycleDays(daily, country)

        /** The driver's lookback, at least the longest cycle of the daily's US and Canadian rules. */
        fun getLookbackDaysFromDailiList(daily: IDriverDaily, lookbackDays: Int): Int =
            maxOf(lookbackDays, getCycleDays(daily, Country.USA), getCycleDays(daily, Country.Canada))

        fun hasUnidentifiedEvents(daily: IDriverDaily): Boolean =
            VtApplication.instance.appComponent.driverDailyManager.hasUnidentifiedEvents(daily)

        fun hasNoPriorDays(userSession: IUserSession, currentDateSelected: LocalDate): Boolean {
            return countPendingDays(userSession, currentDateSelected) == 0
        }

        /**
         * Counts the accessible days before the selected date that have active driving history,
         * skipping exempt days without same-day edits.
         *
         * @param currentDateSelected is the date the driver is signing or editing.
         * @return the number of counted days.
         */
        fun countPendingDays(userSession: IUserSession, currentDateSelected: LocalDate) :Int {
            val hosAlg = userSession.hosAlgorithm

            // Only days within the cycle period before today are looked at.
            val accessible = hosAlg.getDailyAt(DateTime.now()).getDriveLimitsFor(hosAlg.country).cycleDays
            val currentDay = hosAlg.toLocalDate(DateTime.now())
            val firstAccessibleDate = currentDay.minusDays(accessible.days)
            // A selected date within one day of firstAccessibleDate, or earlier, gives zero or
            // less, so the loop doesn't run and the count is 0.
            val numDaysToLookBack = Days.daysBetween(firstAccessibleDate, currentDateSelected).days - 1
            var countOfExceemption = 0

            // Start with the day before the selected date and look back.
            for (i in 1..numDaysToLookBack)  {
                val previousDay = currentDateSelected.minusDays(i)
                val priorDaily = hosAlg.getDailyForDate(previousDay)

                // An exempt day counts only if it has same-day edits. Every counted day must also
                // have active driving, on-duty or yard-move history.
                if ((!priorDaily.isCertified || hasEventsInDay(hosAlg, priorDaily)) &&
                    hasActiveDrivingHistory(hosAlg.history, priorDaily)
                ) {
                    countOfExceemption += 1
                }
            }

            return countOfExceemption
        }

        /**
         * Does a log have any active driving, on-duty or yard move history within its day.
         *
         * @param historyList full list of events.
         * @param daily the hoslog
         * @return true if there are driving events.
         */
        fun hasActiveDrivingHistory(historyList: List<IDriverHistory>, daily: IDriverDaily): Boolean {
            val fromDate = daily.startTime
            val end = fromDate.plusDays(1)
            val eventTypes = HistoryUtils.getHistoryInRange(historyList, fromDate, end)
                .filter { it.recordStatus == RecordStatus.Active }
                .map { it.eventType }

            return eventTypes.any {
                it == EventType.Driving || it == EventType.OnDuty || it == EventType.YardMoves
            }
        }

        /**
         * Does a log have active, edited history that was updated on the log's day and ends after the log was created.
         *
         * @param hosAlg has the loaded events
         * @param daily the hoslog begin date
         * @return true if there is any such event.
         */
        fun hasEventsInDay(hosAlg: IHosAlgorithm, daily: IDriverDaily): Boolean {
            val startOfDay = daily.startTime
            val endTime = startOfDay.plusDays(1)
            // The start index comes from getDayOffset and the end index from getWeekIndex.
            val startIdx = hosAlg.getDayOffset(startOfDay)
            val endIdx = hosAlg.getWeekIndex(endTime)

            // Both indices are inclusive.
            for (i in startIdx..endIdx) {
                val history = hosAlg.history[i]
                val excludeYesterday = history.isEdited && history.recordStatus == RecordStatus.Active

                if (excludeYesterday) {
                    // Both conditions must hold: the event was updated on the log's own calendar
                    // day, and it ends after the daily was created.
                    val correctDates = history.eventTime.toLocalDate().isEqual(startOfDay.toLocalDate())
                    val newEvent = history.validBeginTime > daily.createdAt
                    if (newEvent && correctDates) return true
                }
            }

            return false
        }

        /**
         * @return the max hours of this date.
         */
        fun getMaxHours(todaysDaily: IDriverDaily, country: Country):Int {
            // Canada allows 24 with an oil well permit and 14 without. Every other country gets 8.
            return if (country == Country.Canada) {
                val todayRules = DailyHosRules(todaysDaily, Country.Canada)

                if (todayRules.hasCanOilWellPermit()) 24 else 14
            } else {
                8
            }
        }
    }
}
