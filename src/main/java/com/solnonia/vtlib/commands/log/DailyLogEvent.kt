package com.solnonia.vtlib.commands.log

import com.solnonia.hos.model.IDriverHistory
import com.solnonia.hos.model.impl.EventType
import com.solnonia.vtlib.commands.DriverHistoryFactory
import com.solnonia.vtlib.commands.driver.DriverOffDutyEvent
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.DriverHistory
import com.solnonia.vtlib.model.impl.VbusData
import com.solnonia.vtlib.provider.asset.DriverHistoryDao
import com.solnonia.vtlib.util.DriverDailyManager
import org.joda.time.DateTime

/**
 * A driver's log-in to or log-out from the app, kept as a remark that starts with the action's
 * text. On log-out with goOffDuty, an off-duty event follows unless the driver's latest duty status
 * already is off duty; the day's log is then refreshed.
 */
class DailyLogEvent(
    userSession: IUserSession,
    vbusData: VbusData,
    private val action: DailyLogAction,
    private val goOffDuty: Boolean,
    private val driverDailyUtil: DriverDailyManager,
    private val driverHistoryDbHelper: DriverHistoryDao
) : DriverHistoryFactory(userSession, vbusData, DateTime.now()) {

    enum class DailyLogAction(val text: String) {
        DRIVER_AUTHENTICATE("Driver authenticated"),
        DRIVER_UNAUTHENTICATE("Driver unauthenticated")
    }

    override fun getEventType() = EventType.Remark

    override fun createHistoryBuilder(eventType: EventType): DriverHistory.Builder =
        super.createHistoryBuilder(eventType).withNote(action.text)

    override fun execute(): IDriverHistory? {
        val history = super.execute()
        if (goOffDuty && action == DailyLogAction.DRIVER_UNAUTHENTICATE) {
            val latest = driverHistoryDbHelper.findLatestDutyEvent(userPreferenceUtil.userServerId, appState.selectedAssetId ?: -1L)
            if (latest?.eventType != EventType.OffDuty) {
                DriverOffDutyEvent(userSession, vbusData, eventTime = eventTime).execute()
            }
        }
        driverDailyUtil.refreshDaily(userSession)
        return history
    }
}
