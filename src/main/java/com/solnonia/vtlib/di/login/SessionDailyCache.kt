package com.solnonia.vtlib.di.login

import com.solnonia.hos.model.IDriverDaily
import com.solnonia.vtlib.model.IDriverDailyCache
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.provider.asset.DriverDailyAdapter
import com.solnonia.vtlib.util.DriverDailyManager
import org.joda.time.LocalDate

/**
 * One driver's dailies by date, read from the database on first use. A day with no stored daily
 * gets a new one built for the driver and stored, so later updates of it are kept; the day of the
 * epoch off-duty record that opens every history (HosAlgCalculator.prepare) is no day of the log,
 * and is kept in memory only, never stored or synced; so are days after today, held apart until
 * they come, when the day gets its stored daily.
 */
class SessionDailyCache(
    private val session: IUserSession,
    private val driverDailyAdapter: DriverDailyAdapter,
    private val driverDailyManager: DriverDailyManager
) : IDriverDailyCache {
    private val dailies: MutableMap<LocalDate, IDriverDaily> by lazy {
        driverDailyAdapter.findByUserId(session.userPreferenceUtil.userServerId)
            .map { it as IDriverDaily }.associateByTo(HashMap()) { it.date }
    }

    private val ahead = HashMap<LocalDate, IDriverDaily>()

    @Synchronized
    override fun getDaily(date: LocalDate): IDriverDaily =
        if (date > LocalDate.now()) ahead.getOrPut(date) { driverDailyManager.buildDaily(session, date) }
        else dailies.getOrPut(date) { driverDailyManager.buildDaily(session, date).also { if (date > LocalDate(0L)) driverDailyAdapter.insert2(it) } }

    @Synchronized
    override fun store(dailies: List<IDriverDaily>) = dailies.forEach { this.dailies[it.date] = it }

    @Synchronized
    override fun remove(dailies: List<IDriverDaily>) = dailies.forEach { this.dailies.remove(it.date) }

    @Synchronized
    override fun all(): List<IDriverDaily> = dailies.values.sortedBy { it.date }
}
