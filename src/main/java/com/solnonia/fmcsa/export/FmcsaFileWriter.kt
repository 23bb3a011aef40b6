/*
 * Builds a comma-separated inspection export from one InspectionReport, with each line ended by a
 * carriage return, and writes it as US-ASCII. Construction sorts the report's driver and previous
 * histories newest first, in place. It then stamps each record with elapsed miles, elapsed engine
 * hours, an asset name and an event check value. buildOutput writes the header, user and CMV
 * lists, then the event sections, in a fixed order into one shared buffer. Every record line ends
 * with a check byte computed from its fields, and those values are summed into the end-of-file
 * checksum.
 */
package com.solnonia.fmcsa.export

import android.util.LongSparseArray
import com.solnonia.hos.calculation.FormatUtils
import com.solnonia.hos.calculation.UnitConversions
import com.solnonia.hos.model.IDriverHistory
import com.solnonia.hos.model.impl.EventType
import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import java.text.Normalizer
import java.util.Collections
import java.util.Comparator
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime
import org.joda.time.Duration

/**
 * The constructor sorts and stamps the history records once; the output methods read those stamped
 * values rather than recomputing them.
 */
class FmcsaFileWriter(fmcsaDataModel: InspectionReport) {

    private val dataModel: InspectionReport = fmcsaDataModel
    private val fieldSeparator = ","
    /**
     * Records end with a lone carriage return, not CRLF or LF.
     */
    private val lineSeparator = "\r"
    /**
     * Used by writeTo; characters still outside US-ASCII after stripDiacritics are replaced by the
     * stream encoder instead of raising an error.
     */
    private val charsetName: String = "US-ASCII"
    /**
     * Shared by the init-time event check values, each record line's check value and the
     * end-of-file checksum.
     */
    private val checksumCalculator = ReportChecksum()
    /**
     * Filled by writeUserList, mapping remoteId to a 1-based list position; writeEventList reads
     * it.
     */
    private val userIndexById = LongSparseArray<Int>()
    /**
     * Filled by writeCmvList, mapping asset localId to a 1-based position; every section that
     * prints a CMV number reads it.
     */
    private val assetIndexById = LongSparseArray<Int>()
    /**
     * Holds the whole file and is never cleared, so each buildOutput or writeTo call appends
     * another full copy and re-registers the indexes.
     */
    private val outputBuffer = StringBuilder()

    // Orders events newest first.
    private object EventComparator : Comparator<IDriverHistory> {

        // Ties on eventTime go to the later validBeginTime, then to eventType's own ordering, reversed.
        private fun compareHistories(first: IDriverHistory, second: IDriverHistory): Int {
            val timeDiff = second.eventTime.compareTo(first.eventTime)
            if (timeDiff != 0) return timeDiff
            val endTimeDiff = second.validBeginTime.compareTo(first.validBeginTime)
            if (endTimeDiff != 0) return endTimeDiff
            return second.eventType.compareTo(first.eventType)
        }

        override fun compare(first: IDriverHistory, second: IDriverHistory): Int =
            compareHistories(first, second)
    }

    init {
        val historyComparator = EventComparator
        // Both lists are sorted in place, so anything holding the same list objects sees the new
        // order.
        Collections.sort(dataModel.driverHistory!!, historyComparator)
        Collections.sort(dataModel.previousHistory!!, historyComparator)
        // Must follow the sorts: measureFromPowerUps scans forward through the list to find older
        // power-ups.
        measureFromPowerUps(dataModel.driverHistory)
        measureFromPowerUps(dataModel.previousHistory)
    }

    /**
     * Gives each record (newest first) its accumulated miles and elapsed engine hours, zero when no
     * engine power-up comes before it, and then its event data check value, as the lists write them.
     */
    private fun measureFromPowerUps(events: List<IDriverHistory>) {
        // Carried across iterations: once found, the same power-up serves every newer record until
        // the loop reaches that power-up itself.
        var powerOnEvent: IDriverHistory? = null
        val assets = dataModel.assets!!
        for (index in events.indices) {
            val event = events[index]
            // Elapsed values are measured from the latest engine power-up at or before this event.
            for (search in index until events.size) {
                val candidate = events[search]
                // Only the first power-up at or after this index, the nearest older one, is kept,
                // because later candidates fail the null check.
                if (powerOnEvent == null &&
                    (candidate.eventType == EventType.PowerOn || candidate.eventType == EventType.PowerOnRP)
                ) {
                    powerOnEvent = candidate
                }
            }
            // A power-up record clears the reference, so it gets zero elapsed values and a null
            // power-up for its check value, and the next older record searches again. Example,
            // newest first [D1, D2, P1, D3, P2]: D1 and D2 measure from P1, P1 gets zero, D3
            // measures from P2, and P2 gets zero.
            if (event.eventType == EventType.PowerOn || event.eventType == EventType.PowerOnRP) {
                powerOnEvent = null
            }

            // Records with no older power-up keep these zeros.
            var vehicleMiles = 0.0
            var engineHours: org.joda.time.Duration = org.joda.time.Duration.ZERO
            powerOnEvent?.let {
                // Example: odometerKm 1250.0 on the record and 1200.0 on the power-up gives 50.0.
                vehicleMiles = event.odometerKm - it.odometerKm
                engineHours = event.engineHours.minus(it.engineHours)
            }
            event.accumulatedOdometerKm = vehicleMiles
            event.elapsedEngineHours = engineHours
            // The record's truck as its row's CMV order number names it: unknown ids give the first.
            event.assetName = (assets.firstOrNull { it.localId == event.vehicleAssetId } ?: assets.firstOrNull())?.name ?: ""
            // Computed last, after the elapsed fields are set, and passed the power-up record,
            // which may be null.
            event.dataCheck = checksumCalculator.checksumEvent(event, powerOnEvent, event.isPersonalConveyance, dataModel.timeZone!!)
        }
    }

    /**
     * Writes every section into the shared buffer and returns its full text.
     */
    fun buildOutput(): String {
        writeSections()
        return outputBuffer.toString()
    }

    /**
     * The pieces are joined with no separator except the dash before the badge part. Example:
     * vehicleNumber "TR 12" and eldIdentifier "AB1234" give "TR12_" + "34" + "10" + date + "-" +
     * badge.
     */
    fun buildFileIdentifier(): String {
        return getEldIdentifier() + getSerialSuffix() + getDigitSum() + getCurrentDate() + getDelimiter() + getIdentifierSerial()
    }

    private fun getEldIdentifier(): String {
        // Spaces are removed, then underscores pad the value before it is cut to exactly five
        // characters: "TR 12" becomes "TR12_", and longer numbers keep their first five
        // characters.
        val truncatedId = dataModel.vehicleNumber!!.replace(" ", "") + "_____"
        return truncatedId.substring(0, 5)
    }

    private fun getSerialSuffix(): String {
        val serial = dataModel.eldIdentifier!!
        // Takes the last two characters, or the whole string when it is shorter.
        val startIndex = Math.max(serial.length - 2, 0)
        return serial.substring(startIndex)
    }

    private fun getDigitSum(): String {
        val serial = dataModel.eldIdentifier!!
        // Only digit characters add their values: "AB1234" sums to 10.
        val digitSum = serial.sumOf {
            if (it.isDigit()) Integer.parseInt(it.toString()) else 0
        }
        return when {
            // The result is always two digits: 123 keeps its last two, "23", and 7 is padded to
            // "07".
            digitSum > 99 -> digitSum.toString().let { it.substring(Math.max(it.length - 2, 0)) }
            digitSum < 10 -> "%02d".format(Locale.US, digitSum)
            else -> digitSum.toString()
        }
    }

    /**
     * Uses the current date in the default zone, not the report date, so the identifier depends on
     * the day it is built.
     */
    private fun getCurrentDate(): String = DateTime.now().toString("MMddYY")

    /**
     * Falls back to a fixed string of zeros when officerBadge is null.
     */
    private fun getIdentifierSerial(): String = dataModel.officerBadge ?: "000000000"

    @Throws(IOException::class)
    fun writeTo(output: OutputStream) {
        // Closing the writer also closes the caller's stream; flush runs first so all buffered
        // text is written.
        val writer = BufferedWriter(OutputStreamWriter(output, Charset.forName(charsetName)))
        writer.write(buildOutput())
        writer.flush()
        writer.close()
    }

    private fun writeSections() {
        // Each section returns the sum of its records' line check values, and the grand sum feeds
        // the end-of-file checksum; section title lines add nothing to it.
        val lines = writeHeaderSegment() +
            writeUserList() +
            writeCmvList() +
            writeEventList() +
            writeAnnotations() +
            writeCertificationActions() +
            writeMalfunctions() +
            writeLoginLogout() +
            writeEngineActivity() +
            writeUnidentifiedProfiles()
        writeEndOfFile(lines)
    }

    private fun writeHeaderSegment(): Int {
        var lines = 0
        val history = dataModel.driverHistory

        // Title lines go through appendLine, so they carry no check byte.
        appendLine("ELD File Header Segment:")

        val eldAppRevision = dataModel.eldFirmware?.trim()
        // The first field joins vehicleNumber and the revision with ", ", which appendFields turns
        // into "; " because commas are escaped.
        lines += appendFields(
            arrayOf(
                dataModel.vehicleNumber +
                    if (eldAppRevision.isNullOrBlank()) "" else ", $eldAppRevision",
                dataModel.driverId,
                dataModel.eldSerial,
                dataModel.vehicleVin,
                dataModel.eldIdentifier
            )
        )
        // The separator and check byte follow the fields but are not part of the check value.
        outputBuffer.append(fieldSeparator)
        appendRecordCount(lines)
        outputBuffer.append(lineSeparator)

        var driverLast = ""
        var driverFirst = ""
        var driverEmail = ""
        // Takes the first co-driver id on the newest event that has any; with none, -1 matches no
        // user and the three fields stay blank.
        val driverId = history!!.firstOrNull { !it.coDriverUserIds.isEmpty() }?.coDriverUserIds?.get(0) ?: -1L
        for (user in dataModel.users!!) {
            if (user.remoteId == driverId) {
                driverLast = user.userName
                driverFirst = user.firstName
                driverEmail = user.email
                break
            }
        }
        // The fields go in this order: email, firstName, then userName.
        val driverRecordLines = appendFields(arrayOf(driverEmail, driverFirst, driverLast))
        outputBuffer.append(fieldSeparator)
        appendRecordCount(driverRecordLines)
        outputBuffer.append(lineSeparator)
        lines += driverRecordLines

        // Remarks are joined with single spaces, and "None" entries are dropped: ["None", "A",
        // "B"] gives "A B".
        val remarksString = with(StringBuilder()) {
            dataModel.remarks!!.forEach { remark ->
                if (isNotEmpty()) {
                    append(" ")
                }
                if (remark != "None") {
                    append(remark)
                }
            }
            toString().trim()
        }

        val carrierLine = appendFields(
            arrayOf(
                FormatUtils.INSTANCE.truncateToTenChars(dataModel.carrierDotNumber),
                dataModel.driverName,
                FormatUtils.INSTANCE.truncateToThirtyTwoChars(remarksString)
            )
        )
        outputBuffer.append(fieldSeparator)
        appendRecordCount(carrierLine)
        outputBuffer.append(lineSeparator)
        lines += carrierLine

        // The offset is taken for the current instant, not the report date, and cut to whole
        // hours: -18,000,000 ms gives -5, and a zone with a half-hour offset loses the half hour.
        val timeZoneOffset = dataModel.timeZone!!.getOffset(DateTime.now())
        val timeZoneOffsetFormatted =
            FormatUtils.INSTANCE.formatOffsetHours(TimeUnit.MILLISECONDS.toHours(timeZoneOffset.toLong()))

        val addressLine = appendFields(
            arrayOf(
                FormatUtils.INSTANCE.truncateToNineChars(dataModel.companyAddress),
                dataModel.companyName,
                dataModel.officerName,
                dataModel.dayStartTime!!.toString(FormatUtils.INSTANCE.timeFormat),
                timeZoneOffsetFormatted
            )
        )
        outputBuffer.append(fieldSeparator)
        appendRecordCount(addressLine)
        outputBuffer.append(lineSeparator)
        lines += addressLine

        val contactLine = appendFields(
            arrayOf(
                FormatUtils.INSTANCE.truncateToFortyChars(dataModel.contactEmail),
                FormatUtils.INSTANCE.formatEmergencyFlag(dataModel.includeEdits)
            )
        )
        outputBuffer.append(fieldSeparator)
        appendRecordCount(contactLine)
        outputBuffer.append(lineSeparator)
        lines += contactLine

        // The history is sorted newest first, so this is the latest event.
        val lastEvent = history.firstOrNull()
        // Both values come from the newest event's latitude and longitude, and both are blank when
        // the history is empty.
        val speedFlag = if (lastEvent == null) "" else
            FormatUtils.INSTANCE.formatDoubleWithCodes(lastEvent.latitude, lastEvent.isPersonalConveyance)
        val headingFlag = if (lastEvent == null) "" else
            FormatUtils.INSTANCE.formatDoubleWithCodes(lastEvent.longitude, lastEvent.isPersonalConveyance)

        // These stay zero when no qualifying event exists.
        var vehicleMiles = 0.0
        var engineHours: org.joda.time.Duration = org.joda.time.Duration.ZERO
        // The newest driving-type event with a real timestamp supplies the header odometer and
        // engine hours. engineHours holds engine hours and odometerKm holds vehicle miles, as
        // in the malfunction, login and engine sections.
        for (event in history) {
            // Records stamped at the epoch are skipped here, as they are in the event and
            // annotation lists.
            if (event.eventTime.isEqual(DateTime(0L))) continue
            if ((event.eventType.category == 1 && event.eventType != EventType.Remark) ||
                event.eventType.category == 2 ||
                event.eventType.category == 3
            ) {
                engineHours = event.engineHours
                vehicleMiles = event.odometerKm
                break
            }
        }

        // The report date and time are shown in the report's time zone, unlike the date in the
        // file identifier.
        val dateTimeVmEhLine = appendFields(
            arrayOf(
                dataModel.reportDate!!.withZone(dataModel.timeZone).toString(FormatUtils.INSTANCE.dateFormat),
                dataModel.reportDate.withZone(dataModel.timeZone).toString(FormatUtils.INSTANCE.timeFormat),
                speedFlag,
                headingFlag,
                FormatUtils.INSTANCE.formatOdometer(vehicleMiles, false),
                FormatUtils.INSTANCE.formatEngineHoursLarge(engineHours, false)
            )
        )
        outputBuffer.append(fieldSeparator)
        appendRecordCount(dateTimeVmEhLine)
        outputBuffer.append(lineSeparator)
        lines += dateTimeVmEhLine

        val titleRulesetOwnerLine = appendFields(
            arrayOf(
                dataModel.reportTitle,
                dataModel.rulesetName,
                dataModel.ownerName,
                FormatUtils.INSTANCE.truncateRemark(dataModel.inspectionLocation)
            )
        )
        outputBuffer.append(fieldSeparator)
        appendRecordCount(titleRulesetOwnerLine)
        outputBuffer.append(lineSeparator)
        lines += titleRulesetOwnerLine

        return lines
    }

    private fun writeUserList(): Int {
        var totalLines = 0
        appendLine("User List:")
        // Indexes are 1-based in list order. A repeated remoteId keeps the later index.
        var driverIndex = 0
        for (user in dataModel.users!!) {
            val recordLines = appendFields(
                arrayOf(
                    (++driverIndex).toString(),
                    FormatUtils.INSTANCE.getDriverTypeCode(user.permissions),
                    user.email,
                    user.firstName
                )
            )
            outputBuffer.append(fieldSeparator)
            appendRecordCount(recordLines)
            outputBuffer.append(lineSeparator)
            totalLines += recordLines
            // Registered after the line is written; writeEventList looks up event.driverRefId in
            // this map.
            userIndexById.put(user.remoteId, driverIndex)
        }
        return totalLines
    }

    private fun writeCmvList(): Int {
        var totalLines = 0
        appendLine("CMV List:")
        // Numbered from 1 like the users; writeEngineActivity relies on this numbering to find the
        // asset by position.
        var assetIndex = 0
        for (asset in dataModel.assets!!) {
            val recordLines = appendFields(
                arrayOf(
                    (++assetIndex).toString(),
                    FormatUtils.INSTANCE.truncateToTenChars(asset.vin),
                    asset.name
                )
            )
            outputBuffer.append(fieldSeparator)
            appendRecordCount(recordLines)
            outputBuffer.append(lineSeparator)
            totalLines += recordLines
            // A repeated localId keeps the later index.
            assetIndexById.put(asset.localId, assetIndex)
        }
        return totalLines
    }

    private fun writeEventList(): Int {
        val history = dataModel.driverHistory!!
        var totalLines = 0
        appendLine("ELD Event List:")
        // Walks driverHistory newest first, so the records appear in that order.
        for (event in history) {
            if (event.eventTime.isEqual(DateTime(0L))) continue
            // The same filter as the header and the annotations: category 1 other than Remark, 2
            // or 3.
            if ((event.eventType.category == 1 && event.eventType != EventType.Remark) ||
                event.eventType.category == 2 ||
                event.eventType.category == 3
            ) {
                // Unknown ids fall back to 1, the first listed user or CMV. CMV indexes are looked
                // up by vehicleAssetId against the localId keys.
                val userIndex = userIndexById.get(event.driverRefId, 1)
                val assetIndex = assetIndexById.get(event.vehicleAssetId, 1)
                // Miles and hours are the elapsed values stamped in init. The last field is the
                // event check value from checksumEvent, separate from the line check appended
                // after it.
                val recordLines = appendFields(
                    arrayOf(
                        FormatUtils.INSTANCE.formatHexLong(event.eventSequenceIdentifier),
                        event.recordStatus.code.toString(),
                        event.recordOrigin.code.toString(),
                        event.eventType.category.toString(),
                        event.eventType.code.toString(),
                        event.eventTime.withZone(dataModel.timeZone).toString(FormatUtils.INSTANCE.dateFormat),
                        event.eventTime.withZone(dataModel.timeZone).toString(FormatUtils.INSTANCE.timeFormat),
                        FormatUtils.INSTANCE.formatVehicleMiles(event.accumulatedOdometerKm, event.isPersonalConveyance),
                        FormatUtils.INSTANCE.formatEngineHours(event.elapsedEngineHours, event.isPersonalConveyance),
                        FormatUtils.INSTANCE.formatDoubleWithCodes(event.latitude, event.isPersonalConveyance),
                        FormatUtils.INSTANCE.formatDoubleWithCodes(event.longitude, event.isPersonalConveyance),
                        FormatUtils.INSTANCE.formatCappedValue(event.distanceLastGpsKm),
                        assetIndex.toString(),
                        userIndex.toString(),
                        FormatUtils.INSTANCE.formatYesNoFlag(event.isMalfunctionIndicator),
                        FormatUtils.INSTANCE.formatYesNoFlag(event.isDiagnosticIndicator),
                        FormatUtils.INSTANCE.toHexByte(event.dataCheck)
                    )
                )
                outputBuffer.append(fieldSeparator)
                appendRecordCount(recordLines)
                outputBuffer.append(lineSeparator)
                totalLines += recordLines
            }
        }
        return totalLines
    }

    private fun writeAnnotations(): Int {
        val history = dataModel.driverHistory!!
        var totalLines = 0
        appendLine("ELD Event Annotations or Comments:")
        for (event in history) {
            if (event.eventTime.isEqual(DateTime(0L))) continue
            if (!(event.eventType.category == 1 && event.eventType != EventType.Remark) &&
                event.eventType.category != 2 &&
                event.eventType.category != 3
            ) continue

            val comment = event.note
            // A record with a blank note is dropped unless both latitude and longitude equal
            // UnitConversions.thousandOne; a record with a non-blank note is always kept.
            if (comment.trim().isEmpty() &&
                (event.latitude != UnitConversions.INSTANCE.thousandOne || event.longitude != UnitConversions.INSTANCE.thousandOne)
            ) continue

            val recordLines = appendFields(
                arrayOf(
                    FormatUtils.INSTANCE.formatHexLong(event.eventSequenceIdentifier),
                    event.username,
                    FormatUtils.INSTANCE.truncateRemark(event.note),
                    event.eventTime.withZone(dataModel.timeZone).toString(FormatUtils.INSTANCE.dateFormat),
                    event.eventTime.withZone(dataModel.timeZone).toString(FormatUtils.INSTANCE.timeFormat),
                    FormatUtils.INSTANCE.truncateNote(event.location)
                )
            )
            outputBuffer.append(fieldSeparator)
            appendRecordCount(recordLines)
            outputBuffer.append(lineSeparator)
            totalLines += recordLines
        }
        return totalLines
    }

    private fun writeCertificationActions(): Int {
        val history = dataModel.driverHistory!!
        var totalLines = 0
        appendLine("Driver's Certification/Recertification Actions:")
        for (event in history) {
            // Category 4 records without a certificationDate are skipped; unlike the event list,
            // epoch-stamped records are not filtered out.
            if (event.eventType.category == 4 && event.certificationDate != null) {
                val assetIndex = assetIndexById.get(event.vehicleAssetId, 1)
                val recordLines = appendFields(
                    arrayOf(
                        FormatUtils.INSTANCE.formatHexLong(event.eventSequenceIdentifier),
                        event.certificationCount.toString(),
                        event.eventTime.withZone(dataModel.timeZone).toString(FormatUtils.INSTANCE.dateFormat),
                        event.eventTime.withZone(dataModel.timeZone).toString(FormatUtils.INSTANCE.timeFormat),
                        event.certificationDate!!.toString(FormatUtils.INSTANCE.dateFormat),
                        assetIndex.toString()
                    )
                )
                outputBuffer.append(fieldSeparator)
                appendRecordCount(recordLines)
                outputBuffer.append(lineSeparator)
                totalLines += recordLines
            }
        }
        return totalLines
    }

    private fun writeMalfunctions(): Int {
        val history = dataModel.driverHistory!!
        var totalLines = 0
        appendLine("Malfunctions and Data Diagnostic Events:")
        for (event in history) {
            // Unlike the event list, this section prints the raw odometerKm and engineHours, not
            // the elapsed values.
            if (event.eventType.category == 7) {
                val assetIndex = assetIndexById.get(event.vehicleAssetId, 1)
                val recordLines = appendFields(
                    arrayOf(
                        FormatUtils.INSTANCE.formatHexLong(event.eventSequenceIdentifier),
                        event.eventType.code.toString(),
                        event.eventType.malDiagCode.toString(),
                        event.eventTime.withZone(dataModel.timeZone).toString(FormatUtils.INSTANCE.dateFormat),
                        event.eventTime.withZone(dataModel.timeZone).toString(FormatUtils.INSTANCE.timeFormat),
                        FormatUtils.INSTANCE.formatOdometer(event.odometerKm, event.isPersonalConveyance),
                        FormatUtils.INSTANCE.formatEngineHoursLarge(event.engineHours, event.isPersonalConveyance),
                        assetIndex.toString()
                    )
                )
                outputBuffer.append(fieldSeparator)
                appendRecordCount(recordLines)
                outputBuffer.append(lineSeparator)
                totalLines += recordLines
            }
        }
        return totalLines
    }

    private fun writeLoginLogout(): Int {
        val history = dataModel.driverHistory!!
        var totalLines = 0
        appendLine("ELD Login/Logout Report:")
        for (event in history) {
            // Only category 5 records are written here, with raw odometer and engine hours.
            if (event.eventType.category == 5) {
                val recordLines = appendFields(
                    arrayOf(
                        FormatUtils.INSTANCE.formatHexLong(event.eventSequenceIdentifier),
                        event.eventType.code.toString(),
                        event.username,
                        event.eventTime.withZone(dataModel.timeZone).toString(FormatUtils.INSTANCE.dateFormat),
                        event.eventTime.withZone(dataModel.timeZone).toString(FormatUtils.INSTANCE.timeFormat),
                        FormatUtils.INSTANCE.formatOdometer(event.odometerKm, event.isPersonalConveyance),
                        FormatUtils.INSTANCE.formatEngineHoursLarge(event.engineHours, event.isPersonalConveyance)
                    )
                )
                outputBuffer.append(fieldSeparator)
                appendRecordCount(recordLines)
                outputBuffer.append(lineSeparator)
                totalLines += recordLines
            }
        }
        return totalLines
    }

    private fun writeEngineActivity(): Int {
        // Indexed by position, matching the numbering writeCmvList gave.
        val assets = ArrayList(dataModel.assets!!)
        val history = dataModel.driverHistory!!
        var totalLines = 0
        appendLine("CMV Engine Power-Up and Shut Down Activity:")
        for (event in history) {
            if (event.eventType.category == 6) {
                // There is no default here: an unknown vehicleAssetId gives null, then position
                // -1, then no asset, so truncateToTenChars receives null.
                val assetIndex = assetIndexById.get(event.vehicleAssetId)
                val asset = assets.getOrNull((assetIndex ?: 0) - 1)
                val recordLines = appendFields(
                    arrayOf(
                        FormatUtils.INSTANCE.formatHexLong(event.eventSequenceIdentifier),
                        event.eventType.code.toString(),
                        event.eventTime.withZone(dataModel.timeZone).toString(FormatUtils.INSTANCE.dateFormat),
                        event.eventTime.withZone(dataModel.timeZone).toString(FormatUtils.INSTANCE.timeFormat),
                        FormatUtils.INSTANCE.formatOdometer(event.odometerKm, false),
                        FormatUtils.INSTANCE.formatEngineHoursLarge(event.engineHours, false),
                        FormatUtils.INSTANCE.formatDoubleWithCodes(event.latitude, event.isPersonalConveyance),
                        FormatUtils.INSTANCE.formatDoubleWithCodes(event.longitude, event.isPersonalConveyance),
                        FormatUtils.INSTANCE.truncateToTenChars(asset?.vin),
                        event.vin,
                        FormatUtils.INSTANCE.truncateToThirtyTwoChars(event.trailerNumbers),
                        FormatUtils.INSTANCE.truncateToFortyChars(event.shippingDocsManifestNo)
                    )
                )
                outputBuffer.append(fieldSeparator)
                appendRecordCount(recordLines)
                outputBuffer.append(lineSeparator)
                totalLines += recordLines
            }
        }
        return totalLines
    }

    private fun writeUnidentifiedProfiles(): Int {
        var totalLines = 0
        appendLine("Unidentified Driver Profile Records:")
        // Reads previousHistory, which init sorted and stamped in the same way as driverHistory.
        for (index in dataModel.previousHistory!!.indices) {
            val event = dataModel.previousHistory[index]
            // This filter admits categories 1 (not Remark), 2 and 6 but not 3, and it keeps
            // epoch-stamped records.
            if (!(event.eventType.category == 1 && event.eventType != EventType.Remark) &&
                event.eventType.category != 2 &&
                event.eventType.category != 6
            ) continue

            val assetIndex = assetIndexById.get(event.vehicleAssetId, 1)
            // Personal conveyance is never applied in this section, and no user index field is
            // written.
            val recordLines = appendFields(
                arrayOf(
                    FormatUtils.INSTANCE.formatHexLong(event.eventSequenceIdentifier),
                    event.recordStatus.code.toString(),
                    event.recordOrigin.code.toString(),
                    event.eventType.category.toString(),
                    event.eventType.code.toString(),
                    event.eventTime.withZone(dataModel.timeZone).toString(FormatUtils.INSTANCE.dateFormat),
                    event.eventTime.withZone(dataModel.timeZone).toString(FormatUtils.INSTANCE.timeFormat),
                    FormatUtils.INSTANCE.formatVehicleMiles(event.accumulatedOdometerKm, false),
                    FormatUtils.INSTANCE.formatEngineHours(event.elapsedEngineHours, false),
                    FormatUtils.INSTANCE.formatDoubleWithCodes(event.latitude, false),
                    FormatUtils.INSTANCE.formatDoubleWithCodes(event.longitude, false),
                    FormatUtils.INSTANCE.formatCappedValue(event.distanceLastGpsKm),
                    assetIndex.toString(),
                    FormatUtils.INSTANCE.formatYesNoFlag(event.isMalfunctionIndicator),
                    FormatUtils.INSTANCE.toHexByte(event.dataCheck)
                )
            )
            outputBuffer.append(fieldSeparator)
            appendRecordCount(recordLines)
            outputBuffer.append(lineSeparator)
            totalLines += recordLines
        }
        return totalLines
    }

    private fun appendRecordCount(lines: Int) {
        // Callers pass the value returned by appendFields, which is written as the line's trailing
        // check byte.
        outputBuffer.append(FormatUtils.INSTANCE.toDataCheckByte(lines))
    }

    private fun writeEndOfFile(totalLines: Int) {
        appendLine("End of File:")
        // totalLines is the sum of every record's line check value; checksumShort reduces it, and
        // the result is written as hex after the title with no separator.
        val checksum = FormatUtils.INSTANCE.toHexShort(checksumCalculator.checksumShort(totalLines))
        outputBuffer.append(checksum)
        outputBuffer.append(lineSeparator)
    }

    /**
     * Used for section titles: fields are escaped but keep their diacritics and add nothing to any
     * check value.
     */
    private fun appendLine(vararg fields: String?) {
        fields.forEachIndexed { index, field ->
            if (index != 0) {
                outputBuffer.append(fieldSeparator)
            }
            outputBuffer.append(escapeField(field))
        }
        outputBuffer.append(lineSeparator)
    }

    // Appends the fields as one line and returns the line's data check value.
    private fun appendFields(fields: Array<out String?>): Int {
        var written = 0
        fields.forEachIndexed { index, field ->
            if (index != 0) {
                outputBuffer.append(fieldSeparator)
            }
            // Escaping runs first, then diacritics are stripped, and the check is computed on the
            // final text so it matches the characters written; separators add nothing to it.
            val processed = escapeField(field).stripDiacritics()
            outputBuffer.append(processed)
            written += checksumCalculator.checksumString(processed)
        }
        // Example: fields whose checksumString values are 12 and 30 give checksumByte(42).
        return checksumCalculator.checksumByte(written)
    }

    private fun escapeField(value: String?): String {
        // Commas become semicolons so a value can never split into extra fields, and null becomes
        // an empty field.
        return value?.replace(",", ";") ?: ""
    }

    private fun String.stripDiacritics(): String {
        // NFD splits each accented letter into a base letter plus a combining mark, and the regex
        // drops the marks: "café" becomes "cafe".
        val normalized = Normalizer.normalize(this, Normalizer.Form.NFD)
        val withoutMarks = normalized.replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
        // Letters with no decomposition are mapped by hand, so "straße" becomes "strasse";
        // anything still outside ASCII is replaced by the encoder in writeTo.
        return withoutMarks
            .replace("ø", "o")
            .replace("Ø", "O")
            .replace("œ", "oe")
            .replace("Œ", "OE")
            .replace("æ", "ae")
            .replace("Æ", "AE")
            .replace("ł", "l")
            .replace("Ł", "L")
            .replace("ß", "ss")
    }

    /**
     * The only separator inside buildFileIdentifier, placed between the date and the badge parts.
     */
    private fun getDelimiter(): String = "-"
}
