/*
 * Builds a driver's daily log PDF from one IDriverDaily, its duty-status histories and its DVIRs.
 * It inflates Android layouts, fills them in and appends each one as a view to a single
 * PdfPrinter. prepare drives the flow in a fixed order: the header (fields, status-grid bitmap,
 * legend and exceptions), then a header row, one row per shown history entry and a footer, then
 * the shipping and miles sections, optional DVIR pages, and finally the file write. regulationMode
 * is read once at construction and, together with the user's country, decides which columns,
 * labels and distance figures appear throughout.
 */
package com.solnonia.vtlib.form.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.text.Html
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.solnonia.drivertraq.grid.GridView
import com.solnonia.hos.calculation.FormatUtils
import com.solnonia.hos.clock.TimeFormatter
import com.solnonia.hos.model.IAsset
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.IDriverHistory
import com.solnonia.hos.model.impl.Country
import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.HosException
import com.solnonia.hos.model.impl.OdometerUnits
import com.solnonia.hos.model.impl.RecordStatus
import com.solnonia.hos.model.impl.RegulationMode
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.model.impl.Dvir
import com.solnonia.vtlib.model.impl.Terminal
import com.solnonia.vtlib.model.impl.User
import com.solnonia.vtlib.util.OdometerCalculator
import com.solnonia.vtlib.util.VbusServiceManager
import com.solnonia.vtlib.util.VtFileUtils
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.format.PeriodFormatterBuilder

class DailyLogPdf(
    context: Context,
    private val daily: IDriverDaily,
    private val dvirList: List<Dvir>,
    private val historyList: List<IDriverHistory>
) : FormBaseController(context) {
    /**
     * Falls back to ELD when no asset is selected or the selected asset has no mode. It is
     * captured once, so a later asset change does not affect this report.
     */
    private val regulationMode = VtApplication.getInstance(context).selectedAsset?.regulationMode ?: RegulationMode.ELD
    private val pdfDocument = PdfPrinter(context, null)
    /**
     * Shares pdfDocument with this report, so the DVIR writer is handed the same document that
     * prepare writes out.
     */
    private val dvirWriter = DvirPdfReport(context, daily, dvirList, pdfDocument)

    /**
     * Sections are appended in call order, and the file named from the daily is written last so
     * that it comes after every section has been added.
     */
    override fun prepare() {
        addHeader()
        addHistory()
        addShippingAndMiles()
        addDvirPages()
        pdfDocument.writeToFile(VtFileUtils.getDotLogFileName(daily))
    }

    private fun addDvirPages() {
        // DVIR pages are added only when the account shows DVIRs on certified logs and at least
        // one DVIR exists. setFinished(true) is set before prepare runs.
        if (accountPropertyUtil.isCertifiedLogDvirShown && dvirList.isNotEmpty()) {
            dvirWriter.setFinished(true)
            dvirWriter.prepare()
        }
    }

    private fun addHeader() {
        val headerRv = R.layout.hos_pdf_daily_log_header_layout
        val removableIds = intArrayOf(
            R.id.eldManufacturerWrapper, R.id.eldIdWrapper, R.id.dataDiagnosticIndicatorsWrapper,
            R.id.eldMalfunctionIndicatorsWrapper, R.id.engineHrsWrapper, R.id.startEndOdometerWrapper,
            R.id.unidentifiedDriverRecordsWrapper
        )

        val dateFormat = appContext.resources.getString(R.string.ri_date_format)
        val timeZone = userPreferenceUtil.timeZone
        val offsetDateTime = if (daily.isCertified) {
            daily.createdAt?.toDateTime(timeZone)
        } else {
            DateTime.now()
        }

        val hourRanges = OdometerCalculator.getEngineHoursRanges(userSession, daily)

        val engineHours = StringBuilder()
        hourRanges.forEach {
            // Each range holds two engine-hour Durations, and seconds divided by 3600 give hours.
            // For example, 45000 s and 52200 s print as "12.5 - 14.5", and several ranges are
            // joined one per line.
            val from = it[0].standardSeconds / 3600.0
            val to = it[1].standardSeconds / 3600.0
            if (engineHours.isNotEmpty()) {
                engineHours.append("\n")
            }
            engineHours.append(String.format(Locale.getDefault(), "%,.1f - %,.1f", from, to))
        }

        val country = userPreferenceUtil.country
        val odometerUnits = userPreferenceUtil.odometerUnits
        val assets = userSession.hosAlgorithm.history
        val odometerRanges = OdometerCalculator.buildVehicleOdometers(daily, assets, regulationMode)
        val odometerText = OdometerCalculator.formatOdometerRanges(odometerRanges, odometerUnits)

        // AOBRD outside Canada reports a distance computed from the daily and the asset history.
        // Every other case sums the odometer ranges shown in the header. Both results are in the
        // user's odometer units.
        val totalMiles = if (regulationMode == RegulationMode.AOBRD && country != Country.Canada) {
            OdometerCalculator.calculateDailyDistance(daily, assets, odometerUnits)
        } else {
            OdometerCalculator.totalDistance(odometerRanges, odometerUnits)
        }
        // Requires a non-empty historyList, because the diagnostic and malfunction indicators come
        // from its last entry. An empty list makes this index -1 and throws.
        val lastHistory = historyList[historyList.size - 1]
        val hasUnidentifiedRecords = appComponent.driverDailyUtil.hasUnidentifiedEvents(daily)
        val eldId = accountPropertyUtil.eldIdentifier
        val eldManufacturer = accountPropertyUtil.eldProvider

        // Inflated without a parent, filled in below, and handed to pdfDocument whole at the end
        // of this method.
        val headerView = layoutInflater.inflate(headerRv, null) as ViewGroup
        val hosHeader = headerView.findViewById<ViewGroup>(R.id.dailyLogHeaderWrapper)!!

        // Each field is looked up by TextView id, so every id must exist in the header layout or
        // the !! throws.
        hosHeader.findViewById<TextView>(R.id.carrierTv)!!.text =
            daily.timeZoneId
        hosHeader.findViewById<TextView>(R.id.coDriverIdTv)!!.text =
            daily.teamUsers.joinToString(", ") { it.userName }
        hosHeader.findViewById<TextView>(R.id.coDriverNameTv)!!.text =
            daily.teamUsers.joinToString(", ") { it.lastName }
        hosHeader.findViewById<TextView>(R.id.cycleTv)!!.text =
            daily.getCycleFor(country).name
        hosHeader.findViewById<TextView>(R.id.dataDiagnosticIndicatorsTv)!!.text =
            if (lastHistory.isDiagnosticIndicator) "Yes" else "No"
        hosHeader.findViewById<TextView>(R.id.driverIdTv)!!.text =
            daily.notes
        hosHeader.findViewById<TextView>(R.id.driverLicenseNumberTv)!!.text =
            userPreferenceUtil.licenseNumber
        hosHeader.findViewById<TextView>(R.id.driverLicenseStateTv)!!.text =
            userPreferenceUtil.licenseState.name
        hosHeader.findViewById<TextView>(R.id.driverNameTv)!!.text =
            daily.homeTerminal
        hosHeader.findViewById<TextView>(R.id.eldIdTv)!!.text =
            eldId
        hosHeader.findViewById<TextView>(R.id.eldMalfunctionIndicatorsTv)!!.text =
            if (lastHistory.isMalfunctionIndicator) "Yes" else "No"
        hosHeader.findViewById<TextView>(R.id.eldManufacturerTv)!!.text =
            eldManufacturer
        hosHeader.findViewById<TextView>(R.id.exemptDriverStatusTv)!!.text =
            if (userPreferenceUtil.isHosExempt) "Yes" else "No"
        hosHeader.findViewById<TextView>(R.id.homeTerminalAddressTv)!!.text =
            daily.carrierId
        hosHeader.findViewById<TextView>(R.id.mainOfficeAddressTv)!!.text =
            daily.depotId
        hosHeader.findViewById<TextView>(R.id.milesTodayTv)!!.text =
            String.format(Locale.getDefault(), "%,d %s", totalMiles, odometerUnits.label)
        hosHeader.findViewById<TextView>(R.id.periodStartingTimeTv)!!.text =
            daily.startClock.toString(FormatUtils.INSTANCE.timeFormat)
        hosHeader.findViewById<TextView>(R.id.recordDateTv)!!.text =
            daily.date.toString(dateFormat)
        hosHeader.findViewById<TextView>(R.id.shipperCommodityTv)!!.text =
            daily.shipperCommodity
        hosHeader.findViewById<TextView>(R.id.shippingIdTv)!!.text =
            daily.manifestNumber
        hosHeader.findViewById<TextView>(R.id.startEndEngineHoursTv)!!.text =
            engineHours.toString()
        hosHeader.findViewById<TextView>(R.id.startEndOdometerTv)!!.text =
            odometerText
        hosHeader.findViewById<TextView>(R.id.timeZoneTv)!!.text =
            timeZone.toString()
        // Joda's "ZZ" prints the offset with a colon, for example "-05:00". A certified daily
        // whose createdAt is null leaves this field blank.
        hosHeader.findViewById<TextView>(R.id.timeZoneOffsetTv)!!.text =
            offsetDateTime?.toString("ZZ")
        hosHeader.findViewById<TextView>(R.id.unidentifiedDriverRecordsTv)!!.text =
            if (hasUnidentifiedRecords) "Yes" else "No"
        hosHeader.findViewById<TextView>(R.id.usDotNumberTv)!!.text =
            daily.driverName

        // Trailer and vehicle ids and VINs are filled only when some entry is an active duty
        // status whose type is not flagged isOtherThanOnDutyOrDriving. Otherwise these fields keep
        // the layout's own text.
        val hasInspection = historyList.any { it.isActiveDutyStatus && !it.eventType.isOtherThanOnDutyOrDriving }
        if (hasInspection) {
            hosHeader.findViewById<TextView>(R.id.trailerIdTv)!!.text =
                formatAssetNames(daily.trailerHistory)

            hosHeader.findViewById<TextView>(R.id.vehicleIdTv)!!.text =
                formatAssetNames(daily.vehicleHistory)

            hosHeader.findViewById<TextView>(R.id.vehicleVinTv)!!.text =
                formatAssetNumbers(daily.vehicleHistory)
        }

        // Outside AOBRD mode every wrapper stays. In AOBRD mode all listed wrappers are removed,
        // except the odometer wrapper for Canada.
        if (regulationMode == RegulationMode.AOBRD) {
            removableIds.forEach {
                if (country != Country.Canada || // Canada AOBRD daily log keeps the start and end odometer in the header
                        it != R.id.startEndOdometerWrapper) {
                    hosHeader.removeView(hosHeader.findViewById<View>(it)!!)
                }
            }
        }

        // A missing user or terminal yields a null country, which is not Canada, so the cycle row
        // is removed. The row stays only for a Canadian home terminal.
        val user = appComponent.userRepository.findByRemoteId(userPreferenceUtil.userServerId) as User?
        val userTerminal = appComponent.terminalRepository.findById(user?.homeTerminalId) as Terminal?
        if (userTerminal?.country != Country.Canada) {
            hosHeader.removeView(hosHeader.findViewById<LinearLayout>(R.id.cycleWrapper)!!)
        }

        // The status grid is drawn in a separate off-screen view tree and placed into the header
        // as a bitmap.
        val bitmap = buildGridBitmap(daily)

        headerView.findViewById<ImageView>(R.id.statusGridIv)!!.setImageBitmap(bitmap)
        val legendView = headerView.findViewById<TextView>(R.id.puYmLegendTv)!!
        // Hidden by default and shown only when a legend is built for these histories.
        legendView.visibility = View.GONE
        val legend = appComponent.appUtils.buildDrawHistoryLegend(historyList)

        if (legend != null) {
            legendView.visibility = View.VISIBLE
            legendView.text = legend
        }

        // Exceptions are laid out before the header is appended, because the header is added to
        // pdfDocument only once it is complete.
        addExceptions(headerView)
        pdfDocument.addView(headerView)
    }

    private fun buildGridBitmap(daily: IDriverDaily): Bitmap {
        val drawLayout = LinearLayout(appContext).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(1000, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        val gridView = GridView(appContext).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                300
            )
        }

        // Configures the grid for this single daily over a one-day range. invalidate then requests
        // a redraw with the new settings.
        gridView
            .setDaily(daily)
            .setOneDayRange()
            .setScaleWithDensity(false)
            .setOneViolationColor()
            .setHideTotals()
        gridView.invalidate()

        drawLayout.addView(gridView)

        drawLayout.isDrawingCacheEnabled = true
        val hSpecs = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val wSpecs = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

        // A detached view has zero size until it is measured and laid out. Both steps run here
        // with unspecified specs, so the layout takes its own measured size before the drawing
        // cache is built and captured.
        drawLayout.measure(hSpecs, wSpecs)
        drawLayout.layout(0, 0, drawLayout.measuredWidth, drawLayout.measuredHeight)
        drawLayout.buildDrawingCache(true)

        return PdfServerClient.companion.captureViewBitmap(drawLayout)
    }

    /**
     * For the USA, names are comma-joined, for example "T1, T2". Elsewhere each asset goes on its
     * own line with its description, for example "T1 (Reefer)" then "T2 (Flatbed)".
     */
    private fun formatAssetNames(assets: List<IAsset>) =
            if (userPreferenceUtil.country == Country.USA) {
                assets.joinToString(", ") { it.name }
            } else {
                assets.joinToString("\n") { "${it.name} (${it.description})" }
            }

    private fun formatAssetNumbers(assets: List<IAsset>) =
            assets.joinToString(", ") { it.vin }

    private fun addHistory() {
        val country = userPreferenceUtil.country
        val listView = layoutInflater.inflate(R.layout.hos_pdf_daily_log_history_list, null) as ViewGroup
        val headerView = listView.findViewById<View>(R.id.historyListHeader)!!
        val footerView = listView.findViewById<View>(R.id.historyListFooter)!!
        val tvOdometerLbl = listView.findViewById<TextView>(R.id.historyOdometerLabelTv)!!

        // Header and footer are detached from the inflated list so each can be appended to
        // pdfDocument on its own, around the rows. The list view itself is never added.
        listView.removeView(headerView)
        listView.removeView(footerView)

        // AOBRD shows the note column and hides engine hours and origin, matching the per-row
        // visibility set below, and hides the footer. Outside Canada the odometer label becomes a
        // miles-driven label, because rows then show distance driven rather than odometer
        // readings.
        if (regulationMode == RegulationMode.AOBRD) {
            headerView.findViewById<View>(R.id.historyNoteHeaderTv)!!.visibility = View.VISIBLE
            headerView.findViewById<View>(R.id.historyEngineHrsHeaderTv)!!.visibility = View.GONE
            headerView.findViewById<View>(R.id.historyEngineHrsHeaderBorder)!!.visibility = View.GONE
            headerView.findViewById<View>(R.id.historyOriginHeaderTv)!!.visibility = View.GONE
            footerView.visibility = View.GONE

            if (country != Country.Canada) {
                tvOdometerLbl.text =
                        String.format(
                                Locale.getDefault(),
                                appContext.getString(R.string.pdf_daily_log_miles_driven),
                                userPreferenceUtil.odometerUnits.label
                        )
            }
        }

        pdfDocument.addView(headerView)

        val startTime = daily.startTime
        // Each entry's start and end are clipped to this one-day window.
        val endTime = startTime.plusDays(1)

        // Hours and minutes are padded to two digits and minutes are always printed. For example,
        // 2 h 5 min gives "02h 05m" and 3 h gives "03h 00m".
        val periodFormatter = PeriodFormatterBuilder()
            .minimumPrintedDigits(2).appendHours().appendSuffix("h ")
            .printZeroAlways().minimumPrintedDigits(2).appendMinutes().appendSuffix("m").toFormatter()

        // Each entry that passes the skip checks below becomes one inflated row, in list order.
        historyList.forEachIndexed { i, history ->

            if (history.regulationMode == RegulationMode.AOBRD
                    && history.recordStatus != RecordStatus.Active) {
                return@forEachIndexed // Skip inactive AOBRD records
            }

            // Any event type whose name contains "Clear" is dropped here as well.
            if (history.eventType.isDiagnostic ||
                    history.eventType.isMalfunction ||
                    history.eventType.name.contains("Clear")) {
                return@forEachIndexed // Skip diagnostic and malfunction events
            }

            val eventTime = history.eventTime

            // The i + 1 bound keeps the last entry from reading past the list. Only Driving
            // entries that begin before the day and are followed by an Inter or InterRP entry are
            // dropped.
            if (eventTime < startTime &&
                    history.eventType == EventType.Driving &&
                    i + 1 < historyList.size &&
                    (historyList[i + 1].eventType === EventType.Inter ||
                    historyList[i + 1].eventType === EventType.InterRP))
            {
                return@forEachIndexed // Skip this record, as the next one is an intermediate record
            }

            // The holder is stored in the tag and read back at once, so each row's views are
            // looked up only one time.
            val rowView = layoutInflater.inflate(R.layout.hos_pdf_driver_history_row, null).apply {
                tag = HistoryRowHolder(this)
            }
            val rowHolder = rowView.tag as HistoryRowHolder

            // For example, a Driving entry from 22:00 the previous day to 02:00 shows time 00:00
            // and duration "02h 00m". An entry that runs past the window is cut at endTime.
            val eventStart = TimeFormatter.laterOf(startTime, history.eventTime)
            val eventEnd = TimeFormatter.earlierOf(endTime, history.endTimestamp)
            val isPersonalConveyance = history.isPersonalConveyance && history.eventType.category != 6

            // AOBRD outside Canada shows the distance driven during a Driving entry, and 0 for
            // every other type. All other cases show the odometer reading converted from
            // kilometres to the user's units.
            val eventOdometerKm =
                    if (regulationMode == RegulationMode.AOBRD && country != Country.Canada) {
                        if (history.eventType == EventType.Driving)
                            OdometerCalculator.calculateHistoryDistance(
                                    history,
                                    daily,
                                    userSession.hosAlgorithm.history,
                                    userPreferenceUtil.odometerUnits
                            )
                        else
                            0.0
                    } else {
                        VbusServiceManager.convertOdometer(history.odometerKm, OdometerUnits.KILOMETERS,
                                userPreferenceUtil.odometerUnits)
                    }
            // Engine hours are seconds divided by 3600 and are printed with no decimals below. So
            // 45000 s becomes 12.5, which Java's half-up formatting prints as "13".
            val eventEngineHrs = history.engineHours.standardSeconds.div(3600.0)
            // Duration is blank when history.duration is zero; otherwise it is the clipped span of
            // the event.
            val eventDuration =
                    if (history.duration.isEqual(Duration.ZERO)) {
                        ""
                    }
                    else {
                        periodFormatter.print(Duration(eventStart, eventEnd).toPeriod())
                    }

            var eventTypeLabel = VbusServiceManager.getStringResource(appContext, history.eventType.labelKey,
                    history.eventType.label)

            // Only in ELD mode: entries recorded under ELD that are edited or not Active get a
            // blue asterisk before the label. Any non-Active entry also gets "/" plus its status
            // label after it, so an edited inactive entry reads "*", the type label, "/" and the
            // status. Html.fromHtml below renders the font markup.
            if (RegulationMode.ELD === regulationMode) {
                val edited = history.regulationMode == RegulationMode.ELD && (history.isEdited || (history.recordStatus != RecordStatus.Active))
                eventTypeLabel = (if (edited) "<font color='#0000EE'>*</font>" else "") + eventTypeLabel +
                        (if (history.recordStatus == RecordStatus.Active) "" else ("/" + history.recordStatus.label))
            }

            // Engine hours and odometer stay blank for personal conveyance and, in ELD mode, for events before the day's start
            val hideReadings = isPersonalConveyance ||
                    (regulationMode == RegulationMode.ELD && history.eventTime < startTime)

            // Column visibilities mirror the header changes made in the AOBRD branch above, so
            // rows and header always show the same columns.
            rowHolder.apply {
                durationTv.text = eventDuration
                engineHoursTv.text =
                        if (hideReadings) "" else String.format(Locale.getDefault(), "%.0f", eventEngineHrs)
                engineHoursTv.visibility = if (RegulationMode.AOBRD === regulationMode) View.GONE else View.VISIBLE
                engineHoursBorder.visibility = if (RegulationMode.AOBRD === regulationMode) View.GONE else View.VISIBLE
                eventTypeTv.text = Html.fromHtml(eventTypeLabel)
                locationTv.text = history.location
                noteTv.text = history.note
                noteTv.visibility = if (RegulationMode.AOBRD === regulationMode) View.VISIBLE else View.GONE
                odometerKmTv.text =
                        if (hideReadings) "" else String.format(Locale.getDefault(), "%.0f", eventOdometerKm)
                originTv.text = history.recordOrigin.name
                originTv.visibility = if (RegulationMode.AOBRD === regulationMode) View.GONE else View.VISIBLE
                // The time shown is the clipped start, in 12- or 24-hour form according to the
                // device setting.
                eventTimeTv.text =
                        TimeFormatter.formatTime(
                                eventStart,
                                DateFormat.is24HourFormat(appContext)
                        )
            }

            pdfDocument.addView(rowView)
        }

        // Appended after all rows. In AOBRD mode it was set to GONE above.
        pdfDocument.addView(footerView)
    }

    private fun addShippingAndMiles() {
        pdfDocument.addView(createShippingDocsHeader())
        pdfDocument.addView(createMilesDrivenView())
    }

    private fun createShippingDocsHeader(): View {
        val shippingDocsHdr = layoutInflater.inflate(R.layout.hos_pdf_dl_shipping_docs_header, null)
        val tvDocsNumber = shippingDocsHdr.findViewById<TextView>(R.id.shippingDocsNumberTv)!!
        val tvCommodity = shippingDocsHdr.findViewById<TextView>(R.id.shippingCommodityTv)!!
        val tvFrom = shippingDocsHdr.findViewById<TextView>(R.id.fromTv)!!
        val tvTo = shippingDocsHdr.findViewById<TextView>(R.id.toTv)!!
        var from = ""
        var to = ""

        // From and To are the locations of the first and last entries, whether or not those
        // entries were shown as rows. An empty list leaves both blank.
        if (historyList.isNotEmpty()) {
            from = historyList[0].location
            to = historyList[historyList.size - 1].location
        }

        tvDocsNumber.text = daily.manifestNumber
        tvCommodity.text = daily.shipperCommodity
        tvFrom.text = from
        tvTo.text = to

        return shippingDocsHdr
    }

    private fun createMilesDrivenView(): View {
        val milesDrivenView = layoutInflater.inflate(R.layout.hos_pdf_dl_miles_driven_today, null)
        val tvDateReported = milesDrivenView.findViewById<TextView>(R.id.nameReportedTv)!!
        val tvCarrierName = milesDrivenView.findViewById<TextView>(R.id.carrierNameTv)!!
        val tvCarrier = milesDrivenView.findViewById<TextView>(R.id.mainCarrierAddressTv)!!
        val driverSig = milesDrivenView.findViewById<ImageView>(R.id.driverSignatureIv)!!

        // These fields take the same daily values that the header puts in driverNameTv, carrierTv
        // and mainOfficeAddressTv.
        tvDateReported.text = daily.homeTerminal
        tvCarrierName.text = daily.timeZoneId
        tvCarrier.text = daily.depotId

        driverSig.setImageBitmap(VbusServiceManager.getSystemProperty(userPreferenceUtil.signature))

        return milesDrivenView
    }

    /**
     * Lays out the country-filtered exception summaries as blue serif labels, separated by commas,
     * in horizontal rows inside llExceptions. A new row starts whenever the running width reaches
     * the display width minus the label width and a 30 px margin.
     */
    private fun addExceptions(headerView: ViewGroup) {
        val exceptions = if (userPreferenceUtil.country == Country.USA) {
            HosException.filterUsa(daily.exceptions)
        } else {
            HosException.filterCanada(daily.exceptions)
        }

        val llExceptions = headerView.findViewById<LinearLayout>(R.id.llExceptions)!!
        val tvLabel = headerView.findViewById<TextView>(R.id.tvExceptionLbl)!!
        val tvOrigExceptions = headerView.findViewById<TextView>(R.id.tvException)!!
        var isFirst = true

        // Clears earlier rows and shows the placeholder exception text. That text is hidden as
        // soon as one exception is added, so it remains visible only when the filtered list is
        // empty.
        llExceptions.removeAllViews()
        tvOrigExceptions.visibility = View.VISIBLE

        var linearLayout = LinearLayout(appContext).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.HORIZONTAL
        }

        val dm = appContext.resources.displayMetrics
        val screenWidth = dm.widthPixels

        // measure(0, 0) passes zero specs, which Android reads as unspecified, so each width is
        // the view's natural text width.
        tvLabel.measure(0, 0)
        val labelWidth = tvLabel.measuredWidth

        var totalWidth = 0
        val textSize = appContext.resources.getDimensionPixelSize(R.dimen.pdfTextSize_Small)

        exceptions.forEach {
            val textView = TextView(appContext)

            if (!isFirst) {
                val punctuation = TextView(appContext).apply {
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                    typeface = Typeface.SERIF
                    text = ","
                }
                punctuation.measure(0, 0)
                totalWidth += punctuation.measuredWidth
                linearLayout.addView(punctuation)
            }

            textView.text = VbusServiceManager.getStringResource(appContext, it.summaryKey, it.summary)

            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(5, 0, 0, 0)
            }

            textView.apply {
                setLayoutParams(layoutParams)
                gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(appContext, R.color.Blue))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                typeface = Typeface.SERIF
            }

            textView.measure(0, 0)
            totalWidth += 5 + textView.measuredWidth

            // For example, with a 1080 px display and a 200 px label the limit is 850. With 800 px
            // used, a 60 px summary plus its 5 px margin reaches 865, so the current row is closed
            // and the summary starts a new row with totalWidth 60. A comma added before it stays
            // at the end of the previous row.
            if (totalWidth >= screenWidth - labelWidth - 30) {
                llExceptions.addView(linearLayout)

                linearLayout = LinearLayout(appContext).apply {
                    this.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    orientation = LinearLayout.HORIZONTAL
                }


                linearLayout.addView(textView)
                totalWidth = textView.measuredWidth
            }
            else {
                linearLayout.addView(textView)
            }

            tvOrigExceptions.visibility = View.GONE
            isFirst = false
        }

        // The last row is always appended, even when it is empty because there were no exceptions.
        llExceptions.addView(linearLayout)
    }

    /**
     * Holds one history row's views, each fetched once by id. Every id must exist in the row
     * layout or construction throws.
     */
    private class HistoryRowHolder(row: View) {
        val durationTv: TextView = row.findViewById(R.id.historyDurationTv)!!
        val engineHoursTv: TextView = row.findViewById(R.id.historyEngineHoursTv)!!
        val eventTypeTv: TextView = row.findViewById(R.id.historyEventType)!!
        val locationTv: TextView = row.findViewById(R.id.historyLocationTv)!!
        val noteTv: TextView = row.findViewById(R.id.historyNoteTv)!!
        val odometerKmTv: TextView = row.findViewById(R.id.historyOdometerKmTv)!!
        val originTv: TextView = row.findViewById(R.id.historyOriginTv)!!
        val eventTimeTv: TextView = row.findViewById(R.id.historyEventTimeTv)!!
        val engineHoursBorder: View = row.findViewById(R.id.historyEngineHoursBorder)!!
    }
}
