/*
 * Builds one ISO-8859-1 XML report of driver daily logs that a PDF renderer consumes. The caller
 * supplies the dailies with setDailyLogs and, optionally, an inspection writer with
 * setInspectionSerializer, then calls serialize. serialize writes a header, then one
 * driverDailyLog element per model, then any inspection output, all under a reports root. It
 * returns the buffered text, or null if the XML write throws an IOException. writeDailyLog sets
 * the beginTime and endTime fields for each daily, and writeDriverStatuses and writeEditedStatus
 * read that window, so they must only run inside writeDailyLog after it has set them.
 */
package com.solnonia.vtlib.form.pdf

import android.content.Context
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.util.Log
import android.util.Xml
import com.crashlytics.android.Crashlytics
import com.solnonia.hos.calculation.FormatUtils
import com.solnonia.hos.clock.TimeFormatter
import com.solnonia.hos.model.IAsset
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.IDriverHistory
import com.solnonia.hos.model.impl.Country
import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.OdometerUnits
import com.solnonia.hos.model.impl.RecordStatus
import com.solnonia.hos.model.impl.RegulationMode
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.crashreports.AppLogger
import com.solnonia.vtlib.exceptions.VtReportErrorException
import com.solnonia.vtlib.model.IHosAlgorithm
import com.solnonia.vtlib.model.IUserPreferenceUtil
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.parsers.XmlUtils
import com.solnonia.vtlib.util.AccountPropertyReader
import com.solnonia.vtlib.util.AssetManager
import com.solnonia.vtlib.util.DriverDailyManager
import com.solnonia.vtlib.util.HosDurationCalculator
import com.solnonia.vtlib.util.OdometerCalculator
import com.solnonia.vtlib.util.VbusServiceManager
import com.solnonia.vtlib.util.VtFileUtils
import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.Interval
import org.joda.time.format.PeriodFormatter
import org.joda.time.format.PeriodFormatterBuilder
import org.xmlpull.v1.XmlSerializer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Locale

/**
 * Holds one XmlSerializer and its output buffer as fields, and writes into them across several
 * private helpers. showSeconds controls whether every status time written to the XML includes
 * seconds.
 */
class DailyLogPdfSerializer(
    private val acctPropUtils: AccountPropertyReader,
    private val accountToken: String,
    private val copyright: String,
    private val driverDailyUtil: DriverDailyManager,
    private val equipmentUtil: AssetManager,
    private val showSeconds: Boolean,
    appContext: Context,
    private val userSession: IUserSession
) {
    /**
     * Passed as the namespace to every tag and element. Nothing here assigns it, so it stays null
     * and XmlSerializer writes the elements with no namespace.
     */
    private var xmlNamespace: String? = null
    private lateinit var beginTime: DateTime // Start of the driver daily being written
    private lateinit var endTime: DateTime // End of the driver daily (beginTime + 1 day)

    /**
     * The same charset is used for setOutput, for the XML declaration and for toString in
     * serialize, so the returned text decodes with the charset it was written in.
     */
    private val encoding = "ISO-8859-1"
    private val outputBuffer = ByteArrayOutputStream()
    private val resources: Resources = appContext.resources
    private val serializer: XmlSerializer = Xml.newSerializer()
    private val userPreferences: IUserPreferenceUtil = userSession.userPreferenceUtil
    private val country: Country = userPreferences.country
    private val appServices = VtApplication.getAppServices(appContext)
    /**
     * Read once at construction from the selected asset, falling back to ELD when no asset is
     * selected. Every daily and status written by this instance uses this single mode to pick its
     * odometer and location logic.
     */
    private val regulationMode = appServices.selectedAsset?.regulationMode ?: RegulationMode.ELD
    /**
     * Defaults to an empty list, so calling serialize without setDailyLogs writes an empty
     * driverDailyLogs element.
     */
    private var dailyLogs: List<PdfDriverTraqFragment.PdfDriverDailyLogsModel> = ArrayList()
    /**
     * When this stays null, serialize writes no inspection section.
     */
    private var inspectionSerializer: PdfInspXmlSerializer? = null

    /**
     * Prints hours and minutes, each padded to at least two digits, with zeros always shown.
     * Seconds are not appended, so they are dropped. For example, a period of 90 minutes prints as
     * "01h 30m".
     */
    private val durationFormatter: PeriodFormatter = PeriodFormatterBuilder()
        .printZeroAlways().minimumPrintedDigits(2).appendHours().appendSuffix("h ")
        .printZeroAlways().minimumPrintedDigits(2).appendMinutes().appendSuffix("m")
        .toFormatter()


    /**
     * Returns this so the setters can be chained before serialize.
     */
    fun setDailyLogs(dailyLogList: List<PdfDriverTraqFragment.PdfDriverDailyLogsModel>): DailyLogPdfSerializer {
        dailyLogs = dailyLogList
        return this
    }

    fun setInspectionSerializer(inspXmlSerializer: PdfInspXmlSerializer): DailyLogPdfSerializer {
        inspectionSerializer = inspXmlSerializer
        return this
    }

    /**
     * This method will serialize the current set of data model objects as XML
     * and return the result as a string.
     * @return the resulting XML string.
     */
    fun serialize(): String? {
        // The order inside the reports root is header, daily logs, then inspection output.
        try {
            serializer.apply {
                setOutput(outputBuffer, encoding)
                startDocument(encoding, false)
                startTag(xmlNamespace, "reports")
                writeHeader(accountToken)
                writeDailyLogs()
                inspectionSerializer?.writeWithSerializer(serializer, true)
                endTag(xmlNamespace, "reports")
                endDocument()
                flush()
            }
            // Decodes the buffered bytes with the same charset the serializer wrote them in.
            return outputBuffer.toString(encoding)
        } catch (e: IOException) {
            Log.e("PdfDTXmlSerializer", "Error serializing pdf logs.", e)
            AppLogger.report(e)
            Crashlytics.logException(VtReportErrorException("PdfDTXmlSerializer: Error serializing pdf logs.", e))
            // The failure is logged to Logcat, AppLogger and Crashlytics. The caller then receives
            // null instead of partial XML.
            return null
        } finally {
            VtFileUtils.closeQuietly(outputBuffer)
        }
    }

    /**
     * This method will serialize the header into the serializer.
     * @param token    accountToken written to the header.
     */
    private fun writeHeader(token: String) {
        XmlUtils.writeElement(serializer, "copyright", copyright, xmlNamespace)
        XmlUtils.writeElement(serializer, "accountToken", token, xmlNamespace)
        // The large logo drawable is decoded to a bitmap and embedded in the header as Base64
        // text.
        XmlUtils.writeElement(serializer, "logo", PdfServerClient.companion.encodeBitmapBase64(
            BitmapFactory.decodeResource(resources, R.drawable.ic_logo_large), false),
            xmlNamespace
        )
    }

    /**
     * Wraps all dailies in one driverDailyLogs element, in the order they appear in the list.
     */
    private fun writeDailyLogs() {
        serializer.startTag(xmlNamespace, "driverDailyLogs")
        for (dailyLogModel in dailyLogs) {
            writeDailyLog(dailyLogModel)
        }
        serializer.endTag(xmlNamespace, "driverDailyLogs")
    }


    /**
     * Writes one daily in this order: the day window, distances and header fields, the filtered
     * status rows, engine hours, the ELD fields, and finally the recap totals.
     */
    private fun writeDailyLog(dailyLogModel: PdfDriverTraqFragment.PdfDriverDailyLogsModel) {
        serializer.startTag(xmlNamespace, "driverDailyLog")

        val daily = dailyLogModel.driverDaily
        beginTime = daily.startTime
        // This one-day window is later used to clip each status row's start and end, and to decide
        // whether a cycle-reset row is written.
        endTime = beginTime.plusDays(1)

        val historyList = dailyLogModel.historyList


        val units = userPreferences.odometerUnits

        // Odometers are built from the session's full HOS history, not just this model's
        // historyList.
        val vehicleOdometers = OdometerCalculator.buildVehicleOdometers(daily, userSession.hosAlgorithm.getHistory(), regulationMode)
        val odometerRanges = OdometerCalculator.formatOdometerRanges(vehicleOdometers, units)
        // AOBRD derives the day's distance from the daily and the full history. Other modes sum
        // the per-vehicle odometers built above.
        val milesToday =
            if (regulationMode == RegulationMode.AOBRD)
                OdometerCalculator.calculateDailyDistance(daily, userSession.hosAlgorithm.getHistory(), units)
            else OdometerCalculator.totalDistance(vehicleOdometers, units)

        val formIds = userSession.userPreferenceUtil.formIds
        // Lists the VINs of the assets whose ids are in formIds, joined by a comma and a line
        // break. Only one leading "-" is stripped from each VIN, so "-1ABC" becomes "1ABC".
        val imeNumbers = equipmentUtil
            .getAssetsByIds(formIds)
            .joinToString(",\n") { if (it.vin.startsWith("-")) it.vin.substring(1) else it.vin }

        var from = ""
        var to = ""
        // from and to are the locations of the first and last unfiltered entries. An empty history
        // leaves both blank.
        if (historyList.isNotEmpty()) {
            from = historyList[0].location
            to = historyList[historyList.size - 1].location
        }

        XmlUtils.writeElement(serializer, "carrier", daily.timeZoneId, xmlNamespace)
        XmlUtils.writeElement(serializer, "carrierDotNumber", daily.driverName, xmlNamespace)
        XmlUtils.writeElement(serializer, "chart", dailyLogModel.chart, xmlNamespace)
        // The coDrivers element is left out entirely when daily.users is empty. Otherwise it lists
        // the last names of the team users.
        if (daily.users.isNotEmpty()) {
            XmlUtils.writeElement(serializer, "coDrivers", daily.teamUsers.joinToString(", ") { it.lastName }, xmlNamespace)
        }
        XmlUtils.writeElement(serializer, "cycle", daily.getCycleFor(country).name, xmlNamespace)
        XmlUtils.writeElement(serializer, "dateTime", daily.date.toString(), xmlNamespace)
        XmlUtils.writeElement(serializer, "driverDailyId", daily.remoteId.toString(), xmlNamespace)
        XmlUtils.writeElement(serializer, "driverEmail", daily.notes, xmlNamespace)
        XmlUtils.writeElement(serializer, "driverFullName", daily.homeTerminal, xmlNamespace)
        XmlUtils.writeElement(serializer, "driverSignature", userPreferences.signature, xmlNamespace)
        XmlUtils.writeElement(serializer, "exceptions", daily.exceptions.joinToString(", ") { it.summary }, xmlNamespace)
        XmlUtils.writeElement(serializer, "startEndOdometer", odometerRanges, xmlNamespace)
        // Formatted with grouping in the default locale. For example, 1234 prints as "1,234"
        // followed by the units label in a US locale.
        XmlUtils.writeElement(serializer, "milesToday", String.format(Locale.getDefault(), "%,d %s", milesToday, units.label), xmlNamespace)
        XmlUtils.writeElement(serializer, "odometerUnit", units.label, xmlNamespace)
        XmlUtils.writeElement(serializer, "imeNo", imeNumbers, xmlNamespace)
        XmlUtils.writeElement(serializer, "trailerName", formatAssetNames(daily.assets), xmlNamespace)
        XmlUtils.writeElement(serializer, "trailersUsed", formatAssetNames(daily.trailerHistory), xmlNamespace)
        // A daily with no primary truck leaves truckId empty.
        XmlUtils.writeElement(serializer, "truckId", formatAssetNames(listOfNotNull(daily.primaryAsset)), xmlNamespace)
        XmlUtils.writeElement(serializer, "trucksUsed", formatAssetNames(daily.vehicleHistory), xmlNamespace)
        XmlUtils.writeElement(serializer, "homeAddress", daily.carrierId, xmlNamespace)
        XmlUtils.writeElement(serializer, "mainAddress", daily.depotId, xmlNamespace)
        XmlUtils.writeElement(serializer, "manifest", daily.manifestNumber, xmlNamespace)
        XmlUtils.writeElement(serializer, "shipper", daily.shipperCommodity, xmlNamespace)
        XmlUtils.writeElement(serializer, "from", from, xmlNamespace)
        XmlUtils.writeElement(serializer, "to", to, xmlNamespace)
        XmlUtils.writeElement(serializer, "startHourOfDay", daily.startClock.toString(FormatUtils.INSTANCE.timeFormat), xmlNamespace)

        // Keeps only active ELD records that are not diagnostic, malfunction or "Clear" events. It
        // also drops a Driving event that starts before the day and is directly followed by an
        // Inter or InterRP event.
        val filteredHistory = ArrayList<IDriverHistory>()
        var position = 0
        for (history in historyList) {
            // position is incremented before the checks, so historyList[position] is the entry
            // after the current one. The position < size guard means the last entry is never
            // treated as that departure drive.
            position++
            val statusIsActive = (history.regulationMode == RegulationMode.ELD && history.recordStatus == RecordStatus.Active)
            val eventIsNotDiagnostic = !history.eventType.isDiagnostic && !history.eventType.isMalfunction && !history.eventType.name.contains("Clear")
            val isDepartureDrive = (history.eventTime.compareTo(beginTime) < 0 && history.eventType == EventType.Driving && position < historyList.size &&
                    (historyList[position].eventType == EventType.Inter || historyList[position].eventType == EventType.InterRP))

            if (statusIsActive && eventIsNotDiagnostic && !isDepartureDrive) {
                filteredHistory.add(history)
            }
        }
        writeDriverStatuses(filteredHistory, daily)

        // Each range contributes one line built from its first and second durations, converted to
        // hours with one decimal. For example, 5400 s and 9000 s give "1.5 - 2.5".
        val ranges = OdometerCalculator.getEngineHoursRanges(userSession, daily)
        val engineHours = StringBuilder()
        for (durations in ranges) {
            val hoursDriven = durations[0].standardSeconds / 3600.0
            val hoursOff = durations[1].standardSeconds / 3600.0
            if (engineHours.isNotEmpty()) engineHours.append("\n")
            engineHours.append(String.format(Locale.getDefault(), "%,.1f - %,.1f", hoursDriven, hoursOff))
        }

        // Taken from the unfiltered list. It is null when the list is empty, so both indicator
        // elements then fall back to false.
        val lastHistory = if (!historyList.isEmpty()) historyList[historyList.size - 1] else null

        val unidentifiedDriverRecords = driverDailyUtil.hasUnidentifiedEvents(daily)
        val eldId = acctPropUtils.eldIdentifier
        val eldManufacturer = acctPropUtils.eldProvider

        var currentLocation: String

        val location = appServices.location
        // The street-address name is used only in AOBRD mode when the account enables it.
        // Otherwise the formatted location is used.
        currentLocation = if (regulationMode == RegulationMode.AOBRD && acctPropUtils.isDisplayStreetAddress) {
            location.getLocationName(userPreferences.isDarkMode, units)
        } else {
            location.formatLocation(userPreferences.isDarkMode, units)
        }

        XmlUtils.writeElement(serializer, "modeEldOrAobrd", regulationMode.name, xmlNamespace)
        XmlUtils.writeElement(serializer, "coDriverId", daily.teamUsers.joinToString(", ") { it.userName }, xmlNamespace)
        XmlUtils.writeElement(serializer, "currentLocation", currentLocation, xmlNamespace)
        XmlUtils.writeBooleanElement(serializer, "dataDiagnosticIndicators", lastHistory?.isDiagnosticIndicator ?: false, xmlNamespace)
        // Both this value and timeZoneOffset come from the device clock at serialization time, not
        // from the daily's date. The "ZZ" pattern prints an offset such as "-05:00".
        XmlUtils.writeElement(serializer, "dateCertified", DateTime.now().toString(), xmlNamespace)
        XmlUtils.writeElement(serializer, "driverLicenseNumber", userPreferences.dateFormat, xmlNamespace)
        XmlUtils.writeElement(serializer, "driverLicenseState", userPreferences.state.name, xmlNamespace)
        XmlUtils.writeElement(serializer, "eldId", eldId, xmlNamespace)
        XmlUtils.writeBooleanElement(serializer, "eldMalfunctionIndicators", lastHistory?.isMalfunctionIndicator ?: false, xmlNamespace)
        XmlUtils.writeElement(serializer, "eldManufacturer", eldManufacturer, xmlNamespace)
        XmlUtils.writeBooleanElement(serializer, "exemptDriverStatus", userPreferences.isTutorialDone, xmlNamespace)
        XmlUtils.writeElement(serializer, "startEndEngineHours", engineHours.toString(), xmlNamespace)
        XmlUtils.writeElement(serializer, "timeZone", userPreferences.timeZone.toString(), xmlNamespace)
        XmlUtils.writeElement(serializer, "timeZoneOffset", DateTime.now().toString("ZZ"), xmlNamespace)
        // The vehicle-history VINs are joined with ", " and no leading-dash stripping, unlike
        // imeNo.
        XmlUtils.writeElement(serializer, "truckTractorVin", formatAssetIds(daily.vehicleHistory), xmlNamespace)
        XmlUtils.writeBooleanElement(serializer, "unidentifiedDriverRecords", unidentifiedDriverRecords, xmlNamespace)

        // The recap is computed from the session HOS algorithm for the daily's start time. Column
        // C is always written blank.
        val dayTotals = computeDayTotals(daily)
        XmlUtils.writeElement(serializer, "shiftTime", TimeFormatter.formatElapsed(dayTotals.shiftDuration, false), xmlNamespace)
        serializer.startTag(xmlNamespace, "recap")
        XmlUtils.writeElement(serializer, "A", TimeFormatter.formatElapsed(dayTotals.driveDuration, false), xmlNamespace)
        XmlUtils.writeElement(serializer, "B", TimeFormatter.formatElapsed(dayTotals.breakDuration, false), xmlNamespace)
        XmlUtils.writeElement(serializer, "C", "", xmlNamespace)
        serializer.endTag(xmlNamespace, "recap")

        serializer.endTag(xmlNamespace, "driverDailyLog")
    }


    ///////// WRITE DAILY LOG ENTRIES ///////////

    private fun formatAssetNames(assets: List<IAsset>): String {
        // This reads the country preference again rather than the cached country field. US output
        // is comma-separated names; other countries get one "name (description)" per line. An
        // empty list yields "".
        return if (userPreferences.country == Country.USA) {
            assets.joinToString(", ") { it.name }
        } else {
            assets.joinToString("\n") { "${it.name} (${it.description})" }
        }
    }

    /**
     * Joins the raw VINs with ", ", giving "" for an empty list.
     */
    private fun formatAssetIds(assets: List<IAsset>): String {
        return assets.joinToString(", ") { it.vin }
    }

    /**
     * Write the driver's statuses for the daily log.
     * @param historyList collection of driverhistory items to write to the DailyLog pdf.
     * @param daily    driver daily model.
     */
    private fun writeDriverStatuses(historyList: List<IDriverHistory>, daily: IDriverDaily) {
        var i = 0
        val sz = historyList.size

        while (i < sz) {
            val history = historyList[i]

            serializer.startTag(xmlNamespace, "driverstatus")
            // Clips the row to the day. For example, a status running from 22:00 the previous day
            // to 02:00 starts at the day start, ends at 02:00, and prints "02h 00m".
            val time = TimeFormatter.laterOf(beginTime, history.eventTime)
            val time1 = TimeFormatter.earlierOf(endTime, history.endTimestamp)

            // The text stays blank when history.duration is zero. Otherwise it is formatted from
            // the clipped start and end, not from the entry's own length.
            val durationText = if (history.duration.isEqual(Duration.ZERO)) "" else durationFormatter.print(Duration(time, time1).toPeriod())
            val personalConveyance = history.isPersonalConveyance && history.eventType.category != 6

            var odo: Double = 0.0
            // In AOBRD mode, only Driving rows get a computed distance and every other row keeps
            // 0. ELD mode converts the stored value for every row.
            if (regulationMode == RegulationMode.AOBRD) {
                if (history.eventType === EventType.Driving) {
                    odo = OdometerCalculator.calculateHistoryDistance(history, daily, userSession.hosAlgorithm.getHistory(), userPreferences.odometerUnits).toDouble()
                }
            } else {
                // In ELD mode the history's odometerKm value is read as kilometres and converted
                // to the user's units.
                odo = VbusServiceManager.convertOdometer(history.odometerKm, OdometerUnits.KILOMETERS, userPreferences.odometerUnits)
            }

            // Written with no decimals using half-up rounding, so 12600 s, which is 3.5 h, prints
            // as "4".
            val engineHours = history.engineHours.standardSeconds / 3600.0

            var blankValues = false
            // Personal-conveyance rows, and ELD rows that began before the day, get blank
            // engineHours and odometer values.
            if (!personalConveyance) {
                blankValues = (regulationMode == RegulationMode.ELD && history.eventTime.compareTo(beginTime) < 0)
            } else {
                blankValues = true
            }

            XmlUtils.writeBooleanElement(serializer, "driverEdited", history.isEdited, xmlNamespace)
            XmlUtils.writeElement(serializer, "duration", durationText, xmlNamespace)
            XmlUtils.writeElement(serializer, "engineHours", if (blankValues) "" else String.format(Locale.getDefault(), "%.0f", engineHours), xmlNamespace)
            XmlUtils.writeElement(serializer, "location", history.location, xmlNamespace)
            XmlUtils.writeElement(serializer, "note", history.note, xmlNamespace)
            XmlUtils.writeElement(serializer, "odometer", if (blankValues) "" else String.format(Locale.getDefault(), "%.0f", odo), xmlNamespace)
            XmlUtils.writeElement(serializer, "origin", history.recordOrigin.name, xmlNamespace)
            XmlUtils.writeElement(serializer, "recordStatus", history.recordStatus.label, xmlNamespace)
            XmlUtils.writeElement(serializer, "regulationMode", history.regulationMode.name, xmlNamespace)
            XmlUtils.writeElement(serializer, "status", history.eventType.getLabel(), xmlNamespace)
            XmlUtils.writeElement(serializer, "time", TimeFormatter.formatTime(time, showSeconds), xmlNamespace)
            XmlUtils.writeElement(serializer, "timestamp", history.eventTime.toString(), xmlNamespace)

            serializer.endTag(xmlNamespace, "driverstatus")

            // This local name shadows the endTime field, which is why the field is written as
            // this.endTime. Interval.contains includes beginTime and excludes the field's endTime,
            // so a reset exactly at the next day's start is not written here. When the reset falls
            // inside the window, an extra cycle-reset row follows this status.
            val endTime = history.calc.dayResetTime
            if (endTime != null) {
                if (Interval(beginTime, this.endTime).contains(endTime)) {
                    writeEditedStatus(history, daily)
                }
            }

            i++
        }
    }

    private fun writeEditedStatus(history: IDriverHistory, daily: IDriverDaily) {
        // Its only caller invokes it after checking that dayResetTime is non-null.
        val calcTime = history.calc.dayResetTime!!

        val time = TimeFormatter.formatTime(calcTime, showSeconds)
        // The status reads "USED" or "NOT USED" depending on the history's cycle-reset flag.
        val status = if (history.isUseCycleReset) "USED" else "NOT USED"
        // Takes the whole hours of the daily's cycle-reset limit. For example, a 34-hour limit
        // gives duration "34" and a note of "34 " followed by the cycle text resource.
        val cr = daily.getDriveLimitsFor(country).getCycleResetLimitFor(daily).getStandardHours()
        val duration = cr.toString()
        val note = cr.toString() + " " + resources.getString(R.string.dl_cycle_text)

        // This row is written with only time, duration, driverEdited, status, location and note.
        // It carries no odometer, engine hours, origin or timestamp.
        serializer.startTag(xmlNamespace, "driverstatus")
        XmlUtils.writeElement(serializer, "time", time, xmlNamespace)
        XmlUtils.writeElement(serializer, "duration", duration, xmlNamespace)
        XmlUtils.writeBooleanElement(serializer, "driverEdited", false, xmlNamespace)
        XmlUtils.writeElement(serializer, "status", status, xmlNamespace)
        XmlUtils.writeElement(serializer, "location", "", xmlNamespace)
        XmlUtils.writeElement(serializer, "note", note, xmlNamespace)
        serializer.endTag(xmlNamespace, "driverstatus")
    }

    ///////////////////////////////////////////////////////////////////////////
    // RECAP HELPERS
    ///////////////////////////////////////////////////////////////////////////

    private fun computeDayTotals(daily: IDriverDaily): DayTotals {
        // A new set of totals is computed for each daily, anchored at the daily's start time.
        return DayTotals(daily.startTime)
    }




    /**
     * An inner class, so it reads the outer instance's userSession to reach the HOS algorithm.
     */
    private inner class DayTotals(currentDay: DateTime) {

        private val algorithm: IHosAlgorithm = userSession.hosAlgorithm
        val shiftDuration: Duration
        val driveDuration: Duration
        val breakDuration: Duration

        init {
            // The shift total spans the whole day, start inclusive to next-day start. The other
            // two totals are given only the day's last millisecond, which still falls in its daily.
            shiftDuration = HosDurationCalculator.getOnDutyPlusDriveTime(algorithm, currentDay, currentDay.plusDays(1))
            driveDuration = HosDurationCalculator.getOnDutyTimeOnDay(algorithm, currentDay.plusDays(1).minus(1))
            breakDuration = HosDurationCalculator.getDurationUntilNextDay(algorithm, currentDay.plusDays(1).minus(1))
        }

    }

}
