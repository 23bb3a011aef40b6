/*
 * Keeps one driver's hours-of-service algorithm result current and raises alerts when new
 * violations or warnings appear. History and daily-record changes are merged into an in-memory
 * history map and the daily cache, and the earliest affected time is found. A full recalculation
 * from that time is then queued on a single-thread executor. Each result replaces hosAlg, is
 * posted to listeners on the main looper, and sends driver statuses when the current event type
 * changes. clearCache queues a reset-and-reapply pass on the same executor that compares
 * violations before and after, so recalculations and violation checks run one at a time in
 * submission order.
 */
package com.solnonia.hos.alerts

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.util.Log
import android.util.LongSparseArray

import com.solnonia.hos.clock.TimeFormatter
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.IDriverHistory
import com.solnonia.hos.model.IDriverWarning
import com.solnonia.hos.model.impl.DrivingRuleType
import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.ModelChanges
import com.solnonia.hos_integration.util.IntegrationPointsPublisher
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.model.IDriverDailyCache
import com.solnonia.vtlib.model.IHosAlgUpdateManager
import com.solnonia.vtlib.model.IHosAlgorithm
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.OnHosAlgChangeListener
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.provider.asset.DriverCalcDbHelper
import com.solnonia.vtlib.provider.asset.DriverHistoryDao
import com.solnonia.vtlib.services.driverstatus.DriverStatusUploader
import com.solnonia.vtlib.services.service_violation.DriverViolationActivityDialog
import com.solnonia.vtlib.util.AccountPropertyReader
import com.solnonia.vtlib.util.DriverDailyManager
import com.solnonia.vtlib.util.VbusServiceManager

import java.io.IOException
import java.util.Collections
import java.util.TreeSet
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.joda.time.DateTime

internal class HosAlgUpdateManagerImpl(context: Context,
                                       private val userSession: IUserSession,
                                       private val acctPropUtil: AccountPropertyReader,
                                       private val appUtils: VbusServiceManager,
                                       private val driverDailyUtil: DriverDailyManager,
                                       private val dailyCache: IDriverDailyCache,
                                       private val driverStatusSender: DriverStatusUploader,
                                       private val integrationPointsPublisher: IntegrationPointsPublisher,
                                       vtDevicePrefs: VtDevicePreferences,
                                       driverCalcDbHelper: DriverCalcDbHelper,
                                       driverHistoryDbHelper: DriverHistoryDao) : IHosAlgUpdateManager {

    private val className: String = javaClass.simpleName

    /**
     * Written on the constructor thread and then on the executor thread, but read through
     * getHosAlgorithm from any thread, so it is volatile; each calculation replaces the whole
     * object.
     */
    @Volatile
    lateinit var hosAlg: IHosAlgorithm
    /**
     * Starts null and is not set by the constructor, so the first queued recalculation sends
     * statuses whenever its current event type is non-null.
     */
    private var lastEventType: EventType? = null
    private val appContext: Context
    private val driverId: Long
    /**
     * One fixed id means each alert notification replaces the previous one, and
     * showViolationDialog can cancel it.
     */
    private val notificationId = 123
    /**
     * Filled in init with an entry for every enum value; the non-null assertion in
     * showViolationNotification depends on that.
     */
    private val ruleIcons: MutableMap<DrivingRuleType, Int> = HashMap()
    /**
     * A single thread makes recalculations and violation checks run one after another, never
     * concurrently.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Copy-on-write lets listeners be added or removed while the main thread is iterating the set.
     */
    private val listeners = CopyOnWriteArraySet<OnHosAlgChangeListener>()
    /**
     * Keyed by history localId, this holds the warnings already alerted for that row, so a warning
     * that persists across passes alerts only once.
     */
    private val pendingWarnings = LongSparseArray<MutableSet<IDriverWarning>>()
    private val shiftCalcHelper: ShiftCalcHelper
    /**
     * Holds only this driver's rows, keyed by localId; loops and copies still lock it explicitly
     * because they span several calls.
     */
    private val historyMap: MutableMap<Long, IDriverHistory>
    private val isAlgEnabled: Boolean
    private val hosAlgCalculator: HosAlgCalculator

    override fun getHosAlgorithm(): IHosAlgorithm = hosAlg

    override fun addListener(listener: OnHosAlgChangeListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: OnHosAlgChangeListener) {
        listeners.remove(listener)
    }

    /**
     * The listeners receive the alg captured when the task was posted, even if hosAlg has been
     * replaced before the post runs.
     */
    private fun notifyHosAlgChanged(alg: IHosAlgorithm) {
        Handler(Looper.getMainLooper()).post {
            listeners.forEach { it.onHosAlgChanged(alg) }
        }
    }

    /**
     * Queued behind any pending recalculations, so the check runs against the latest queued
     * result; demo sessions and sessions with the algorithm disabled do nothing.
     */
    override fun clearCache() {
        executor.submit {
            if (!userSession.isDemo && isAlgEnabled) {
                notifyNewViolations()
                driverStatusSender.sendDriverStatuses(setOf(userSession), false, false)
            }
        }
    }

    private fun notifyNewViolations() {
        val currentHistory: IDriverHistory = hosAlg.currentHistory
        // A history whose eventTime is the epoch (0 ms) gets no recalculation or alerts.
        if (currentHistory.eventTime == DateTime(0L)) return

        val startTime = hosAlg.startTime
        val dailyBeforeRecalc = hosAlg.getDailyAt(startTime)

        val offDutyDeferralBefore = dailyBeforeRecalc.offDutyDeferral

        // Created lazily, so the copy below always has a set to copy.
        if (pendingWarnings[currentHistory.localId] == null) {
            pendingWarnings.put(currentHistory.localId, TreeSet())
        }

        // Copied before new warnings are added, so the removals below compare against earlier
        // passes only.
        val previousWarnings = ArrayList(pendingWarnings[currentHistory.localId])

        // Captured before the reset so it can be compared with the calc read after resetFrom and
        // applyShifts.
        val origCalc = currentHistory.calc
        hosAlg.resetFrom(startTime)
        shiftCalcHelper.applyShifts(hosAlg.history, startTime)

        val dailyAfterRecalc = hosAlg.getDailyAt(startTime)

        val offDutyDeferralAfter = dailyAfterRecalc.offDutyDeferral
        // A change from no deferral to some deferral counts as a change; when both are null
        // nothing is stored.
        val exceptionsChanged = if (offDutyDeferralBefore == null)
            offDutyDeferralAfter != null
        else
            !offDutyDeferralBefore.isEqual(offDutyDeferralAfter)

        if (exceptionsChanged) {
            driverDailyUtil.updateDaily(userSession, dailyAfterRecalc)
        }

        val updatedCalc = currentHistory.calc
        // Example: original violations {A} and updated {A,B} give {B}; warnings {W1} → {W1,W2,W3}
        // with W2 already alerted give {W3}.
        val newViolations = TreeSet(updatedCalc.violations)
        val newWarnings = TreeSet(updatedCalc.warnings)
        newViolations.removeAll(origCalc.violations)
        newWarnings.removeAll(origCalc.warnings)
        newWarnings.removeAll(previousWarnings)

        // Violations take precedence; when any new violation exists, new warnings are neither
        // alerted nor recorded as pending. Only the first element in TreeSet order is shown, but
        // the whole set is published.
        when {
            newViolations.size > 0 -> {
                val vio = newViolations.first()
                showViolationAlert(appContext, vio.title, vio.message, vio.drivingRuleType)
                integrationPointsPublisher.publishViolations(userSession, newViolations)
            }

            newWarnings.size > 0 -> {
                pendingWarnings[currentHistory.localId].addAll(newWarnings)
                val warn = newWarnings.first()
                showViolationAlert(appContext, warn.title, warn.message, warn.drivingRuleType)
                integrationPointsPublisher.publishWarnings(userSession, newWarnings)
            }
        }
    }


    override fun applyHistoryChanges(historyChanges: ModelChanges<IDriverHistory>) {
        if (!historyChanges.hasChanges()) return

        // Starts at the maximum date and is lowered to the earliest eventTime among this
        // driver's changes; if none apply it stays at the maximum.
        var firstChangeTs: DateTime = TimeFormatter.getMaxDate()
        val historyList: MutableList<IDriverHistory>

        synchronized(historyMap) {
            for (history in historyChanges.createList) {
                if (history.driverRefId != driverId) continue

                // A newly created row that already has a valid end time is dropped from the map
                // instead of stored.
                if (history.validEndTime == null) {
                    historyMap[history.localId] = history
                } else {
                    historyMap.remove(history.localId)
                }

                firstChangeTs = TimeFormatter.earlierOf(firstChangeTs, history.eventTime)
            }

            for (history in historyChanges.updateList) {
                if (history.driverRefId != driverId) continue

                if (history.deletedAt != null) {
                    historyMap.remove(history.localId)
                } else {
                    historyMap[history.localId] = history
                }

                firstChangeTs = TimeFormatter.earlierOf(firstChangeTs, history.eventTime)
            }

            // Deleted rows always leave the map; only the retention check below decides whether
            // they move the recalculation start.
            for (history in historyChanges.deleteList) {
                if (history.driverRefId != driverId) continue

                historyMap.remove(history.localId)

                // Only recalculate from the deletion if it is within the data retention
                // window.
                if (history.eventTime >= getDataRetentionStart()) {
                    firstChangeTs = TimeFormatter.earlierOf(firstChangeTs, history.eventTime)
                }
            }

            // The copy is taken under the lock, so the queued calculation works on a fixed list
            // that later map changes cannot alter.
            historyList = ArrayList(historyMap.values)
        }

        // If no row belonged to this driver, firstChangeTs stays at the maximum date and a
        // recalculation is still queued.
        recalculate(historyList, firstChangeTs)
    }

    override fun applyDailyChanges(dailyChanges: ModelChanges<IDriverDaily>) {
        if (!dailyChanges.hasChanges()) return

        var firstChangeTs: DateTime = TimeFormatter.getMaxDate()

        synchronized(dailyCache) {
            for (daily in dailyChanges.createList) {
                firstChangeTs = TimeFormatter.earlierOf(firstChangeTs, daily.startTime)
            }

            dailyCache.store(dailyChanges.createList)

            // Check for key fields that could affect the algorithm
            for (newDaily in dailyChanges.updateList) {
                // Read before the store call below, so this is the cached version being replaced.
                // A changed exception or start clock moves the recalculation start to that daily's
                // start time.
                val currentDaily = dailyCache.getDaily(newDaily.date)

                if (newDaily.exceptions != currentDaily.exceptions ||
                        newDaily.startClock != currentDaily.startClock) {
                    firstChangeTs = TimeFormatter.earlierOf(firstChangeTs, newDaily.startTime)
                }
            }

            // Deletions do not lower firstChangeTs.
            dailyCache.store(dailyChanges.updateList)
            dailyCache.remove(dailyChanges.deleteList)
        }

        // Copy the history list under the map's lock
        val historyList: MutableList<IDriverHistory> = ArrayList()

        synchronized(historyMap) {
            historyList.addAll(historyMap.values)
        }

        recalculate(historyList, firstChangeTs)
    }

    /**
     * Recalculates from the given time using the current history rows, with no change to the map.
     */
    override fun refreshForDate(firstChangeTs: DateTime) {
        // Copy the history list under the map's lock
        val historyList: MutableList<IDriverHistory> = ArrayList()

        synchronized(historyMap) {
            historyList.addAll(historyMap.values)
        }

        recalculate(historyList, firstChangeTs)
    }

    private fun recalculate(historyList: List<IDriverHistory>, firstChangeTs: DateTime) {
        executor.submit {
            // The country is read when the task runs, not when it was queued.
            hosAlg = hosAlgCalculator.calculate(userSession.userPreferenceUtil.country, historyList, firstChangeTs)
            notifyHosAlgChanged(hosAlg)

            // Statuses are sent only when the current event type differs from the last one seen,
            // not after every recalculation.
            if (lastEventType != hosAlg.currentHistory.eventType) {
                lastEventType = hosAlg.currentHistory.eventType
                driverStatusSender.sendDriverStatuses(setOf(userSession), true, true)
            }
        }
    }

    /**
     * Example: with syncDays 7 and the time now 15:40, the result is today's midnight minus 7
     * days.
     */
    private fun getDataRetentionStart(): DateTime {
        val startTime: DateTime
        val days = acctPropUtil.syncDays
        startTime = DateTime.now()
                .withTimeAtStartOfDay()
                .minusDays(days)
        return startTime
    }

    @Suppress("DEPRECATION") // setAudioStreamType
    private fun showViolationAlert(ctx: Context, ruleTitle: String, message: String, ruleType: DrivingRuleType) {
        // Nothing is shown, published sound included, unless the session is in the foreground; the
        // caller still publishes the violations.
        if (!userSession.isForeground) return

        showViolationDialog(ctx, ruleTitle, message, ruleType)
        showViolationNotification(ctx, ruleTitle, message, ruleType)

        // The player is released either when playback completes or when setup throws an
        // IOException.
        if (!appUtils.shouldMuteNotifications(userSession)) {
            val player = MediaPlayer()
            try {
                with(player) {
                    setDataSource(ctx, Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                            + "://" + ctx.packageName + "/" + R.raw.hos_warning_sound))
                    setAudioStreamType(AudioManager.STREAM_NOTIFICATION)
                    prepare()
                    setOnCompletionListener { it.release() }
                    start()
                }
            } catch (e: IOException) {
                player.release()
                Log.e(className, "Error playing sound", e)
            }
        }
    }

    private fun showViolationDialog(ctx: Context, ruleTitle: String, message: String, ruleType: DrivingRuleType) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Clears the previous alert notification; showViolationNotification then posts the new one
        // under the same id.
        nm.cancel(notificationId)

        val i = Intent(ctx, DriverViolationActivityDialog::class.java)
        i.putExtra("VIOLATION_RULE_TITLE", ruleTitle)
        i.putExtra("VIOLATION_MESSAGE", message)
        i.putExtra("VIOLATION_RULE_IMAGE", ruleIcons[ruleType])
        // NEW_TASK is required because appContext, an application context, is passed in here, not
        // an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        ctx.startActivity(i)
    }

    private fun showViolationNotification(ctx: Context, ruleTitle: String, message: String, ruleType: DrivingRuleType) {
        val b = NotificationCompat.Builder(ctx, VtApplication.channelId)
                .setContentTitle(ruleTitle).setContentText(message)
                .setSmallIcon(ruleIcons[ruleType]!!)
                .setAutoCancel(true)

        val i = Intent(ctx, MainActivityDrawer::class.java)
        i.putExtra("ALERT_NOTIFICATION_CLICKED", true)
        i.putExtra("VIOLATION_RULE_TITLE", ruleTitle)
        i.putExtra("VIOLATION_MESSAGE", message)
        i.putExtra("VIOLATION_RULE_IMAGE", ruleIcons[ruleType])
        // Fixed request code 1 with FLAG_UPDATE_CURRENT means the single pending intent carries
        // the extras of the latest alert.
        val pi = PendingIntent.getActivity(ctx, 1, i, PendingIntent.FLAG_UPDATE_CURRENT)
        b.setContentIntent(pi)

        val nm = NotificationManagerCompat.from(ctx)
        nm.notify(notificationId, b.build())
    }

    /**
     * Runs after the property initializers, so ruleIcons and historyMap are empty objects until
     * filled here.
     */
    init {
        for (type in DrivingRuleType.values()) {
            ruleIcons[type] = R.drawable.driver_rule_warning
        }

        this.appContext = context.applicationContext
        this.driverId = userSession.userPreferenceUtil.userServerId
        this.shiftCalcHelper = ShiftCalcHelper(driverCalcDbHelper, userSession)

        val dailies = dailyCache.all()
        val historyList = driverHistoryDbHelper.findByUserId(driverId)

        historyMap = Collections.synchronizedMap(HashMap())

        for (history in historyList) {
            historyMap[history.localId] = history
        }

        val startTime: DateTime

        // The start comes from the last element in findByUserId's order, not from a sort done
        // here.
        val lastDriverHistory = historyList.lastOrNull()

        if (lastDriverHistory != null) {
            // earlierOf with the maximum date keeps the event time unless it lies beyond that
            // maximum.
            startTime = TimeFormatter.earlierOf(TimeFormatter.getMaxDate(), lastDriverHistory.eventTime)
        } else {
            // Sorting dates in descending order puts the newest daily first.
            val lastDailyRecord = dailies.sortedWith (Comparator { a, b -> b.date.compareTo(a.date)}).firstOrNull()

            // With no history rows, a certified or missing newest daily starts calculation at the
            // maximum date; an uncertified one starts at its start time.
            startTime = if (lastDailyRecord == null || lastDailyRecord.isCertified) TimeFormatter.getMaxDate() else {
                TimeFormatter.earlierOf(TimeFormatter.getMaxDate(), lastDailyRecord.startTime)
            }
        }

        isAlgEnabled = userSession.isOffline

        hosAlgCalculator = HosAlgCalculator(driverCalcDbHelper, dailyCache, driverDailyUtil, userSession, vtDevicePrefs)

        // Runs synchronously on the constructing thread, so hosAlg is set before any other method
        // can use it.
        hosAlg = hosAlgCalculator.calculate(userSession.userPreferenceUtil.country, historyList, startTime)
    }
}
