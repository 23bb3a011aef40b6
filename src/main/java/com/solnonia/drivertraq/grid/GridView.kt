/*
 * Draws one driver daily log as an Android view: a grid with one row per duty status and 24 hour
 * columns, a bar for each active duty-status record, duration labels, violations, markers, and
 * per-status totals to the right. setDaily must run before the first draw, because it fills the
 * lateinit daily, beginTime, endTime and drivingRuleUtil and filters the histories that onDraw and
 * the totals use. onMeasure turns the measured size into the margins, chart top and bottom, and
 * stroke widths that every drawing and touch method reads. On each draw, onDraw picks the four- or
 * five-row layout and drawContents paints the layers in a fixed order, all through one shared
 * Paint. When a GridViewListener is set, touches map x to a time: taps report the history or empty
 * area under the finger, and while handles are shown, drags move the left or right handle
 * timestamp, round and clamp it, and report it through onHandlesChanged.
 */
package com.solnonia.drivertraq.grid

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.content.ContextCompat
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.solnonia.drivertraq.viewlog.ViewLogFragment
import com.solnonia.hos.calculation.DailyHosRules
import com.solnonia.hos.calculation.DriverHistoryIntervals
import com.solnonia.hos.clock.DutyTotals
import com.solnonia.hos.clock.TimeFormatter
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.IDriverHistory
import com.solnonia.hos.model.IDriverViolation
import com.solnonia.hos.model.impl.Country
import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.HosException
import com.solnonia.hos.model.impl.RecordStatus
import com.solnonia.hos.model.impl.RegulationMode
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.R
import com.solnonia.vtlib.model.IUserPreferenceUtil
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.util.AccountPropertyReader
import com.solnonia.vtlib.util.HistoryUtils
import com.solnonia.vtlib.util.VbusServiceManager

import kotlin.math.abs

import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.Interval
import org.joda.time.format.PeriodFormatterBuilder

/**
 * Draws a driver's daily log
 */
class GridView : View {

    /**
     * Re-read from the device preferences on every onDraw; it gates the B, daily, CC, S and BC
     * markers drawn in drawHistories.
     */
    private var debugMode = false

    /**
     * One Paint shared by every draw step. Each step sets the colour, stroke width, text size and
     * style it relies on; anything a step leaves unset carries over from the step before, so
     * reordering steps can change what is drawn.
     */
    private val paint: Paint
    private val devicePrefs: VtDevicePreferences
    private val session: IUserSession
    private val accountPropertyUtil: AccountPropertyReader
    private val userPrefs: IUserPreferenceUtil
    /**
     * Assigned only in setDaily, so onDraw before setDaily throws
     * UninitializedPropertyAccessException; onDraw and drawTotals read its exemption flags.
     */
    private lateinit var drivingRuleUtil: DailyHosRules
    private val regulationMode: RegulationMode
    private val is24Hour: Boolean
    /**
     * Read once from the account property reader at construction and passed as the last argument
     * of HistoryUtils.getHistoryInRange in setDaily.
     */
    private val showAllHistory: Boolean

    var gridViewListener: GridViewListener? = null

    /**
     * Shared text bounds. onMeasure fills it from "0", then each drawTotals call overwrites it
     * with "00:00" bounds, so the markers, sequence numbers and duration labels drawn afterwards
     * measure against "00:00". Its top is negative because Android reports bounds relative to the
     * baseline.
     */
    private var textBounds = Rect()
    private var hideTotals = false
    private var useOneViolationColor = false
    private var scaleWithDensity = true
    private var showHandles = false
    /**
     * When not null, drawEditType draws a line in this status row between the two handles.
     */
    private var editEventType: EventType? = null
    /**
     * Set by drawEditableSpan only in offline mode and read by handleTouch; otherwise it keeps
     * whatever rectangle was last stored, or stays empty.
     */
    private var editButtonRect = RectF()
    /**
     * Handle timestamps. handleDrag keeps the left one at least the configured gap before the
     * right one and both within the daily window.
     */
    private var leftHandleTs: DateTime = DateTime.now()
    private var rightHandleTs: DateTime = DateTime.now()
    /**
     * True when the daily is oil-field exempt or any active record is WaitingAtSite; it selects
     * the five-row layout in getEventTypeY, drawTotals and the label arrays.
     */
    private var hasWaitingAtSite: Boolean = false
    /**
     * Only one of these is true during a drag: the first handleDrag of a gesture picks a handle,
     * and ACTION_UP clears both.
     */
    private var draggingRight = false
    private var draggingLeft = false
    /**
     * Pixel width that always stands for a full 24 hours, even when endTime stops earlier.
     */
    private var gridWidth: Float = 0.toFloat()

    /**
     * Time under the finger at the previous handleDrag; the dragged handle moves by the difference
     * between this and the current touch time.
     */
    private var previousTouchTime: DateTime = DateTime.now()

    private var primaryColor: Int = 0
    private var primaryDarkColor: Int = 0

    /**
     * Assigned in onDraw before anything is drawn; its size (4 or 5) is the row count used by the
     * grid, labels and totals.
     */
    private lateinit var historyLabels: Array<String>

    private val magentaColor: Int
    private val cyanColor: Int
    private val yellowColor: Int
    private val blueColor: Int
    private val grayColor: Int
    private val whiteColor: Int
    private val chartColor: Int
    private val chartTextColor: Int
    private val orangeColor: Int
    private val blackColor: Int

    /**
     * Alpha for the grey selection shading and the faded bars between the handles, about 22%
     * opacity.
     */
    private val shadeAlpha = 55 // out of 255

    /**
     * Row labels from top to bottom; the order must match the row positions in getEventTypeY and
     * the rows of drawTotals.
     */
    private val statusLabels: Array<String> = arrayOf("OFF", "SB", "D", "ON")
    private val statusLabelsWithWt: Array<String> = arrayOf("OFF", "SB", "D", "ON", "WT")

    /**
     * Indexed by hour of day, so index 0 is midnight ("M") and index 12 is noon ("N").
     */
    private val hourLabels12: Array<String> = arrayOf("M", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11",
            "N", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11")
    private val hourLabels24: Array<String> = arrayOf("00", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11",
            "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23")

    /**
     * Sizes in dp; onMeasure converts them with scaleDp into the pixel fields below.
     */
    private val gridLineDp = 1f
    private val cursorDp = 3f
    private val borderDp = 1f
    private val thickLineDp = 2f
    private val thinLineDp = 3f
    private val thickMarkerDp = 5f
    private val defaultTextSizeDp = 16f
    private val labelTextSizeDp = 10f

    private var labelTextSize: Float = 0.toFloat()
    private var textSize: Float = 0.toFloat()
    private var gridLineWidth: Float = 0.toFloat()
    private var cursorWidth: Float = 0.toFloat()
    private var borderWidth: Float = 0.toFloat()
    private var thickLineWidth: Float = 0.toFloat()
    private var thinLineWidth: Float = 0.toFloat()
    private var thickMarkerWidth: Float = 0.toFloat()
    /**
     * Pixel layout computed in onMeasure. rightMargin is the x where the grid ends and the totals
     * start, not a width.
     */
    private var chartBottom: Float = 0.toFloat()
    private var chartTop: Float = 0.toFloat()
    private var handleHeight: Float = 0.toFloat()
    private var chartHeight: Float = 0.toFloat()
    private var leftMargin: Float = 0.toFloat()
    private var rightMargin: Float = 0.toFloat()

    private lateinit var daily: IDriverDaily
    /**
     * Readable from outside but set only here, in setDaily and setOneDayRange.
     */
    lateinit var endTime: DateTime
        private set
    private lateinit var beginTime: DateTime

    /**
     * allHistories is the session's full history, used to find the status before the window;
     * histories is the part of it that setDaily keeps for beginTime to endTime.
     */
    private var allHistories: List<IDriverHistory> = listOf()
    private var histories: List<IDriverHistory> = listOf()

    /**
     * Callbacks for taps and handle drags; without a listener the view ignores touch handling
     * entirely.
     */
    interface GridViewListener {
        fun onHandlesChanged(showHandles: Boolean, beginTime: DateTime, endTime: DateTime)
        fun onHistoryClicked(history: IDriverHistory)
        fun isEditable(history: IDriverHistory): Boolean {
            // Default: a history is editable only when it is the same instance the listener
            // reports as selected.
            return getSelectedHistory() === history
        }
        fun onEditRequested(driverHistory: IDriverHistory)
        fun getSelectedHistory(): IDriverHistory?
        fun onEmptyAreaTapped()
    }

    /**
     * Both constructors set the same fields in the same way, so a change to initialisation has to
     * be made in both.
     */
    constructor(context: Context) : super(context) {
        magentaColor = Color.MAGENTA
        cyanColor = Color.CYAN
        yellowColor = Color.YELLOW
        blueColor = Color.BLUE
        grayColor = Color.GRAY
        whiteColor = Color.WHITE

        paint = Paint()
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.typeface = Typeface.create("monospace", Typeface.BOLD)

        val app = VtApplication.from(context)
        session = app.requireForegroundSession()
        userPrefs = session.userPreferenceUtil

        // Falls back to AOBRD when the application has no selected asset.
        regulationMode = app.selectedAsset?.regulationMode ?: RegulationMode.AOBRD

        val component = VtApplication.instance.appComponent
        showAllHistory = component.accountPropertyUtil.hideBorderCrossingRemarks()
        devicePrefs = component.devicePrefs
        accountPropertyUtil = component.accountPropertyUtil

        is24Hour = DateFormat.is24HourFormat(context)

        initColors()

        // Loaded here so the list is never empty before setDaily; setDaily reloads it from the
        // session.
        allHistories = session.hosAlgorithm.history

        canadaViolationColor = ContextCompat.getColor(context, R.color.violation_color_canada)
        usaViolationColor = ContextCompat.getColor(context, R.color.violation_color_usa)
        chartColor = ContextCompat.getColor(context, R.color.chartColor)
        chartTextColor = ContextCompat.getColor(context, R.color.chartTextColor)
        orangeColor = ContextCompat.getColor(context, R.color.Orange)
        blackColor = ContextCompat.getColor(context, R.color.Black)
    }

    private val canadaViolationColor: Int
    private val usaViolationColor: Int

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.GridView, 0, 0)
        a.recycle()

        magentaColor = Color.MAGENTA
        cyanColor = Color.CYAN
        yellowColor = Color.YELLOW
        blueColor = Color.BLUE
        grayColor = Color.GRAY
        whiteColor = Color.WHITE

        paint = Paint()
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.typeface = Typeface.create("monospace", Typeface.BOLD)

        val app = VtApplication.from(context)
        session = app.requireForegroundSession()
        userPrefs = session.userPreferenceUtil

        regulationMode = app.selectedAsset?.regulationMode ?: RegulationMode.AOBRD

        val component = VtApplication.instance.appComponent
        showAllHistory = component.accountPropertyUtil.hideBorderCrossingRemarks()
        devicePrefs = component.devicePrefs
        accountPropertyUtil = component.accountPropertyUtil

        is24Hour = DateFormat.is24HourFormat(context)

        initColors()

        allHistories = session.hosAlgorithm.history

        canadaViolationColor = ContextCompat.getColor(context, R.color.violation_color_canada)
        usaViolationColor = ContextCompat.getColor(context, R.color.violation_color_usa)
        chartColor = ContextCompat.getColor(context, R.color.chartColor)
        chartTextColor = ContextCompat.getColor(context, R.color.chartTextColor)
        orangeColor = ContextCompat.getColor(context, R.color.Orange)
        blackColor = ContextCompat.getColor(context, R.color.Black)
    }

    /**
     * Resolves the theme's primary colours: primaryColor paints the handles and the Edit button,
     * primaryDarkColor the duty bars, transition lines and duration labels.
     */
    private fun initColors() {
        val vbus = VbusServiceManager

        primaryColor = vbus.resolveThemeAttribute(context, R.attr.colorPrimary)
        primaryDarkColor = vbus.resolveThemeAttribute(context, R.attr.colorPrimaryDark)
    }

    /**
     * requestLayout only when the flag changes, because handleHeight and chartBottom depend on it
     * and are computed in onMeasure; invalidate always runs so new handle positions are redrawn.
     */
    fun setShowHandles(showHandles: Boolean) {
        if (this.showHandles != showHandles) {
            this.showHandles = showHandles
            requestLayout()
        }
        invalidate()
    }

    fun setHandles(show: Boolean, leftHandleTs: DateTime, rightHandleTs: DateTime) {
        // The timestamps are stored before setShowHandles so the redraw it requests already uses
        // them.
        this.leftHandleTs = leftHandleTs
        this.rightHandleTs = rightHandleTs
        setShowHandles(show)
    }

    fun setEditEventType(type: EventType?) {
        this.editEventType = type
        invalidate()
    }

    /**
     * Saves the handle positions as epoch milliseconds next to the superclass state in a Bundle.
     */
    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putParcelable("superState", super.onSaveInstanceState())
        bundle.putLong("leftHandleTs", leftHandleTs.millis)
        bundle.putLong("rightHandleTs", rightHandleTs.millis)
        bundle.putBoolean("isShowHandles", showHandles)
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Expects the Bundle built by onSaveInstanceState. Missing keys give the epoch instant and
        // hidden handles; showHandles is assigned directly, not through setShowHandles.
        val bundle = state as Bundle
        val superState = bundle.getParcelable<Parcelable>("superState")

        super.onRestoreInstanceState(superState)

        leftHandleTs = DateTime(bundle.getLong("leftHandleTs", 0))
        rightHandleTs = DateTime(bundle.getLong("rightHandleTs", 0))
        showHandles = bundle.getBoolean("isShowHandles", false)
    }

    /**
     * Without an exact size the view asks for 1000 by 200 pixels; an AT_MOST spec of 1440 wide
     * yields 1000, one of 600 yields 600.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var w = MeasureSpec.getSize(widthMeasureSpec)
        var h = MeasureSpec.getSize(heightMeasureSpec)

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        when (widthMode) {
            MeasureSpec.AT_MOST -> w = Math.min(1000, w)
            MeasureSpec.UNSPECIFIED -> w = 1000
            MeasureSpec.EXACTLY -> {
            }
        }
        when (heightMode) {
            MeasureSpec.AT_MOST -> h = Math.min(200, h)
            MeasureSpec.UNSPECIFIED -> h = 200
            MeasureSpec.EXACTLY -> {
            }
        }

        setMeasuredDimension(w, h)

        // Handles take the bottom quarter of the view, for example 50 pixels of a 200-pixel
        // height.
        handleHeight = if (showHandles) h * 0.25f else 0f

        textSize = if (scaleWithDensity)
            resources.getDimension(R.dimen.chartTextSize)
        else
            defaultTextSizeDp
        labelTextSize = scaleDp(labelTextSizeDp)

        paint.textSize = textSize

        // The left margin fits the row labels; the right margin leaves room for a " 00:00 " total,
        // so gridWidth is what remains between them.
        leftMargin = paint.measureText("  DR  ")
        rightMargin = w - paint.measureText(" 00:00 ")
        gridWidth = rightMargin - leftMargin
        paint.getTextBounds("0", 0, 1, textBounds)

        // textBounds.top is minus the digit height, so with a 12-pixel digit chartTop is 30, room
        // for hour labels and handle time labels above the grid. chartBottom leaves the larger of
        // the handle area and two digit heights: 200 − max(50, 24) = 150 with handles shown.
        chartTop = (textBounds.top * -2.5).toFloat()
        chartBottom = h - Math.max(handleHeight, textBounds.top * -2.0f)

        chartHeight = chartBottom - chartTop

        gridLineWidth = scaleDp(gridLineDp)
        cursorWidth = scaleDp(cursorDp)
        borderWidth = scaleDp(borderDp)
        thickLineWidth = scaleDp(thickLineDp)
        thinLineWidth = scaleDp(thinLineDp)
        thickMarkerWidth = scaleDp(thickMarkerDp)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        debugMode = devicePrefs.isDebugMode

        val country = userPrefs.country

        // Oil-field exemption forces the waiting-at-site row even when no active WaitingAtSite
        // record exists.
        val exempt = drivingRuleUtil.isOilFieldOperations
        hasWaitingAtSite = exempt || histories.any { it.eventType == EventType.WaitingAtSite && it.recordStatus == RecordStatus.Active }

        historyLabels = if (hasWaitingAtSite) statusLabelsWithWt else statusLabels

        drawContents(canvas, country)
    }

    /**
     * Layer order matters: background and grid first, then the grey selection or selected-history
     * shading, then the bars on top of it, and handles last so they stay visible.
     */
    private fun drawContents(canvas: Canvas, country: Country) {
        drawGridLines(canvas)

        drawHistoryLabels(canvas)

        drawTotals(canvas)

        if (showHandles)
            drawSelection(canvas)
        else
            drawSelectedHistory(canvas)

        drawHistories(canvas, country)

        if (showHandles)
            drawHandles(canvas)
    }

    /**
     * Baselines sit three quarters down each row, and labels are right-aligned against leftMargin
     * with a third of a space as gap.
     */
    private fun drawHistoryLabels(canvas: Canvas) {
        paint.textSize = textSize
        paint.strokeWidth = borderWidth
        paint.color = chartTextColor
        val rowHeight = chartHeight / historyLabels.size
        for (i in historyLabels.indices) {
            val y = (i + 0.75f) * rowHeight
            val width = paint.measureText(historyLabels[i]) + paint.measureText(" ") / 3
            val x = leftMargin - width
            canvas.drawText(historyLabels[i], x, y + chartTop, paint)
        }
    }

    private fun drawGridLines(canvas: Canvas) {
        paint.textSize = textSize
        paint.strokeWidth = borderWidth
        paint.color = chartColor

        paint.strokeWidth = 0f
        // A chartColor rectangle with a white one inset by borderWidth on top of it leaves a
        // border of that width.
        canvas.drawRect(leftMargin, chartTop, rightMargin, chartBottom, paint)
        paint.color = whiteColor
        paint.strokeWidth = 0f
        canvas.drawRect(leftMargin + borderWidth, chartTop + borderWidth,
                rightMargin - borderWidth, chartBottom - borderWidth, paint)

        paint.color = chartColor
        paint.strokeWidth = gridLineWidth
        // Lines at the bottom of each row; the last one falls on chartBottom.
        for (i in 1..historyLabels.size) {
            val y = i * chartHeight / historyLabels.size + chartTop
            canvas.drawLine(leftMargin, y, rightMargin - gridLineWidth, y, paint)
        }

        val labels = (if (is24Hour) hourLabels24 else hourLabels12)

        // 25 labels but only 24 vertical lines; labels rotate by the daily's start hour, so a
        // daily starting at 6 shows "6" at the left edge and again at the right.
        for (i in 0..24) {
            val x = i * gridWidth / 24 + leftMargin
            val hourOfDay = (daily.startClock.hourOfDay + i) % 24
            val width = paint.measureText(labels[hourOfDay])
            paint.color = chartColor
            canvas.drawText(labels[hourOfDay], x - width / 2, chartTop - textSize / 4, paint)
            if (i < 24) {
                paint.color = chartColor
                canvas.drawLine(x, chartTop, x, chartBottom, paint)
            }
        }

        paint.color = chartColor
        // 96 positions per row mark every 15 minutes: odd ones (quarter past and quarter to) get
        // the shorter tick of chartHeight/16, even ones (half hours) twice that; the hour itself
        // is a full vertical line.
        val majorTickHeight = chartHeight / 4 * 0.25f
        val minorTickHeight = 2 * majorTickHeight
        // Ticks hang down from the top of every row but the last two: OFF and SB with four rows,
        // OFF, SB and D with five.
        for (j in 0 until historyLabels.size - 2) {
            val y = j * chartHeight / historyLabels.size + chartTop
            for (i in 1..95) {
                val xOffset = i * gridWidth / 96 + leftMargin
                if (i % 2 == 1) {
                    canvas.drawLine(xOffset, y, xOffset, y + majorTickHeight, paint)
                } else {
                    canvas.drawLine(xOffset, y, xOffset, y + minorTickHeight, paint)
                }
            }
        }

        // Ticks rise from the bottom edge of the last two rows (D and ON, or ON and WT), so every
        // row gets exactly one set.
        for (j in 0..1) {
            val y = chartBottom - j * chartHeight / historyLabels.size
            for (i in 1..95) {
                val x = i * gridWidth / 96 + leftMargin
                paint.color = chartColor
                if (i % 2 == 1) {
                    canvas.drawLine(x, y, x, y - majorTickHeight, paint)
                } else {
                    canvas.drawLine(x, y, x, y - minorTickHeight, paint)
                }
            }
        }
    }

    /**
     * Returns the vertical centre of the row for a status: rows are a fifth of the chart tall with
     * five rows, a quarter with four. With chartTop 30 and chartHeight 120 in four rows, Driving
     * gives 30 + 15 + 60 = 105. Personal use shares the OFF row, yard moves the ON row, and
     * unmatched types return chartTop.
     */
    private fun getEventTypeY(eventType: EventType): Float {
        return if (hasWaitingAtSite) {
            when {
                eventType.isOffDutyOrPersonalUse -> chartTop + chartHeight * 0.1f
                eventType === EventType.Sleeper -> chartTop + chartHeight * 0.1f + chartHeight * 0.2f
                eventType === EventType.Driving -> chartTop + chartHeight * 0.1f + chartHeight * 0.4f
                eventType.isOnDutyOrYardMoves -> chartTop + chartHeight * 0.1f + chartHeight * 0.6f
                eventType === EventType.WaitingAtSite -> chartTop + chartHeight * 0.1f + chartHeight * 0.8f
                else -> chartTop
            }
        } else {
            when {
                eventType.isOffDutyOrPersonalUse -> chartTop + chartHeight * 0.125f
                eventType === EventType.Sleeper -> chartTop + chartHeight * 0.125f + chartHeight * 0.25f
                eventType === EventType.Driving -> chartTop + chartHeight * 0.125f + chartHeight * 0.5f
                eventType.isOnDutyOrYardMoves -> chartTop + chartHeight * 0.125f + chartHeight * 0.75f
                else -> chartTop
            }
        }
    }

    /**
     * Clamps to the window and maps a day onto gridWidth: with gridWidth 800 and leftMargin 60,
     * six hours after beginTime gives 6/24 × 800 + 60 = 260.
     */
    private fun timeToX(timeUpdated: DateTime): Float {
        var fixed = timeUpdated
        if (fixed < beginTime) fixed = beginTime
        if (fixed > endTime) fixed = endTime

        val duration = Duration(beginTime, fixed)
        return duration.millis * gridWidth / (24 * 60 * 60 * 1000) + leftMargin
    }

    /**
     * Inverse of timeToX without clamping, so x left of leftMargin yields a time before beginTime
     * and x past rightMargin a time after a full day.
     */
    private fun xToTime(x: Float): DateTime {
        val percent = (86400000 * (x - leftMargin) / gridWidth).toDouble()
        return beginTime.plus(Duration(percent.toLong()))
    }

    /**
     * Clamps the span to the window, then strokes a horizontal line in the status row for each
     * segment from getSegments. A segment's own colour and dash effect override the defaults, and
     * the alpha is applied to whichever colour is used.
     */
    private fun drawHistoryBar(history: IDriverHistory, canvas: Canvas, start: DateTime, end: DateTime, eventType: EventType, color: Int, alpha: Int = 255) {
        val historyStart = if (start < beginTime) beginTime else start
        val historyEnd = if (end > endTime) endTime else end

        val y = getEventTypeY(eventType)
        val segments = getSegments(history, historyStart, historyEnd)

        for (segment in segments) {
            val path = Path()
            val x1 = segment.startX
            val x2 = segment.endX
            path.moveTo(x1, y)
            // A quadratic curve whose control point equals its start is a straight line.
            path.quadTo(x1, y, x2, y)

            paint.color = blendColor(alpha, segment.color ?: color)
            paint.pathEffect = segment.pathEffect
            paint.style = Paint.Style.STROKE
            canvas.drawPath(path, paint)
        }
        // Restores FILL so the rectangles, circles and text drawn later are filled.
        paint.style = Paint.Style.FILL
    }

    private fun drawHandles(canvas: Canvas) {
        drawHandleLine(canvas, leftHandleTs, true)
        drawHandleLine(canvas, rightHandleTs, false)

        drawEditType(canvas)
    }

    private fun drawHandleLine(canvas: Canvas, timeUpdated: DateTime, left: Boolean) {
        // A left handle before the window or a right handle after it is not drawn at all.
        if (left && beginTime > timeUpdated) {
            return
        }
        if (!left && endTime < timeUpdated) {
            return
        }
        paint.strokeWidth = cursorWidth
        paint.textSize = textSize
        paint.color = primaryColor
        val x = timeToX(timeUpdated)
        val timestamp = timeUpdated.toString("HH:mm")
        val bounds = Rect()
        paint.getTextBounds(timestamp, 0, timestamp.length, bounds)
        val labelWidth = (bounds.right * 1.2f)
        // The flag is a pennant below the chart, pointing outward: left for the left handle and
        // right for the right one.
        val flag = handleHeight * 0.7f
        canvas.drawLine(x, top.toFloat(), x, bottom.toFloat(), paint)


        // Draw little flag
        if (userPrefs.isPinEnabled && accountPropertyUtil.isDriverEditingEnabledForGrid) {
            val dir = if (left) -1 else 1
            val path = Path()
            path.moveTo(x + paint.strokeWidth / 2, chartBottom)
            path.rLineTo(flag * dir, handleHeight * 0.25f)
            path.rLineTo(0f, handleHeight)
            path.rLineTo(-flag * dir, 0f)
            path.close()
            canvas.drawPath(path, paint)
        }

        // The time label box extends outward from the handle line by 1.2 times the text width.
        var leftLabel = x
        var rightLabel = x
        if (left)
            leftLabel -= labelWidth
        else
            rightLabel += labelWidth

        // Draw label rectangle and timestamp
        canvas.drawRect(leftLabel, top.toFloat(), rightLabel, chartTop, paint)
        // Text starts a tenth of its width from the line on the outer side, and its baseline
        // centres the digits between the view top and chartTop.
        paint.color = whiteColor
        var textX = x + bounds.right * 0.1f
        if (left)
            textX = x - bounds.right * 1.1f
        canvas.drawText(timestamp,
                textX,
                chartTop - (chartTop - top) / 2 - (bounds.top) / 2,
                paint)
    }

    /**
     * Shows the status being edited as a line in that status row between the two handle positions.
     */
    private fun drawEditType(canvas: Canvas) {
        editEventType?.let {
            paint.strokeWidth = cursorWidth
            paint.color = primaryDarkColor
            paint.textSize = textSize

            val x: Float = timeToX(leftHandleTs)
            val xx: Float = timeToX(rightHandleTs)

            val y: Float = getEventTypeY(it)
            canvas.drawLine(x, y, xx, y, paint)
        }
    }

    /**
     * Shades the full chart height under each segment of the span, then, in offline mode, draws an
     * Edit button above the chart centred on the span's midpoint and stores its bounds for
     * handleTouch.
     */
    private fun drawEditableSpan(canvas: Canvas, history: IDriverHistory, start: DateTime, end: DateTime) {
        paint.color = grayColor
        paint.alpha = shadeAlpha
        val segments = getSegments(history, start, end)
        for (segment in segments) {
            val left = segment.startX
            val right = segment.endX
            canvas.drawRect(left, chartTop, right, chartTop + chartHeight, paint)
        }

        if (userPrefs.isOfflineMode) {
            val duration = Interval(start, end).toDuration()
            val middle = start.plus(duration.millis / 2)
            val x = timeToX(middle)
            val buttonWidth = paint.measureText("Edit") * 1.5f
            paint.color = primaryColor
            // The button is 1.5 times the measured "Edit" width on each side of the midpoint and
            // two text sizes tall, ending at chartTop.
            editButtonRect = RectF(x - buttonWidth * 0.75f,
                    chartTop - 2 * textSize,
                    x + buttonWidth * 0.75f,
                    chartTop)
            val rect: RectF = editButtonRect
            canvas.drawRect(rect, paint)
            paint.color = whiteColor
            paint.textSize = textSize * 1.5f
            canvas.drawText("Edit", x - buttonWidth / 2f, chartTop - textSize / 3f, paint)
        }
    }

    /**
     * Splits start..end into x ranges for drawing. Agriculture spans are cut out, while
     * personal-use and yard-move spans become dashed orange segments and the plain parts around
     * them separate segments. For 08:00–12:00 with personal use 09:00–10:00 the result is dashed
     * 09–10, plain 08–09 and plain 10–12.
     */
    private fun getSegments(history: IDriverHistory, start: DateTime, end: DateTime): List<Segment> {
        val segments: MutableList<Segment> = mutableListOf()

        var segmentStart = start
        var segmentEnd = end

        // A start at or after endTime maps both ends to the right edge, giving one zero-width
        // segment.
        if (segmentStart >= endTime) {
            val segment = Segment(timeToX(segmentStart), timeToX(segmentEnd))
            segments.add(segment)
            return segments
        }

        // laterOf keeps the interval end from preceding its start, which Joda's Interval
        // constructor rejects with an exception.
        val removeMe = Interval(start, TimeFormatter.laterOf(start, end))

        // Only agriculture spans overlapping the range count; a span that runs to
        // TimeFormatter.maxDate counts only while the daily holds the Agricultural exception.
        if (history.isAgricultureException) {
            history.agricultureSpans.filter { interval ->
                if (removeMe.overlaps(interval))
                    if (interval.end >= TimeFormatter.maxDate)
                        daily.exceptions.contains(HosException.Agricultural)
                    else
                        true

                else
                    false
            }.forEach { agricultureSpan ->
                if (agricultureSpan.contains(segmentStart)) {
                    // A span covering both ends hides the whole range, so nothing is drawn for it.
                    if (agricultureSpan.contains(segmentEnd)) {
                        return emptyList()
                    } else {
                        // A span covering the start moves the start past it; one covering the end
                        // pulls the end back to its start; a span inside emits the part before it
                        // and continues after it.
                        segmentStart = agricultureSpan.end
                    }
                } else if (agricultureSpan.contains(segmentEnd)) {
                    segmentEnd = agricultureSpan.start
                } else {
                    val x1 = timeToX(segmentStart)
                    val x2 = timeToX(agricultureSpan.start)
                    val s = Segment(x1, x2)
                    segments.add(s)

                    segmentStart = agricultureSpan.end
                }
            }
        }

        // Every personal-use span of the history is added as a dashed segment; timeToX clamps any
        // part outside the window to the grid edges.
        for (i in 0 until history.personalUseSpans.size) {
            val interval = history.personalUseSpans[i]
            val x1 = timeToX(interval.start)
            val x2 = timeToX(interval.end)
            val s = Segment(x1, x2)
            s.color = orangeColor
            s.pathEffect = DashPathEffect(floatArrayOf(10f, 5f), 0f)
            segments.add(s)

            // Keeps the end no earlier than a start that an earlier span may have moved past it,
            // so the Interval below is valid.
            segmentEnd = TimeFormatter.laterOf(segmentStart, segmentEnd)

            // The plain part before an overlapping span becomes its own segment, and the remaining
            // range restarts at the span's end.
            if (interval.overlaps(Interval(segmentStart, segmentEnd))) {
                val x3 = timeToX(segmentStart)
                val x4 = timeToX(interval.start)
                val segment = Segment(x3, x4)
                segments.add(segment)
                segmentStart = interval.end
            }
        }

        // Same handling as personal use, with a shorter dash pattern for yard moves.
        for (i in 0 until history.yardMovesSpans.size) {
            val interval = history.yardMovesSpans[i]

            val x1 = timeToX(interval.start)
            val x2 = timeToX(interval.end)
            val s = Segment(x1, x2)
            s.color = orangeColor
            s.pathEffect = DashPathEffect(floatArrayOf(3f, 5f), 0f)
            segments.add(s)

            segmentEnd = TimeFormatter.laterOf(segmentStart, segmentEnd)

            if (interval.overlaps(Interval(segmentStart, segmentEnd))) {
                val x3 = timeToX(segmentStart)
                val x4 = timeToX(interval.start)
                val segment = Segment(x3, x4)
                segments.add(segment)
                segmentStart = interval.end
            }
        }
        // Whatever range remains after the spans is the last plain segment.
        val segment = Segment(timeToX(segmentStart), timeToX(segmentEnd))
        segments.add(segment)
        return segments
    }

    /**
     * Pixel range of one drawn piece; a null colour means the caller's colour is used.
     */
    private class Segment(val startX: Float, val endX: Float) {
        var color: Int? = null
        var pathEffect: DashPathEffect = DashPathEffect(floatArrayOf(0f, 0f), 0f)
    }

    /**
     * Remark lines run from the row of the status in effect down to the chart bottom. A selected
     * remark first gets a wider grey line, which shows as an outline around the narrower black
     * one.
     */
    private fun drawRemarkLine(canvas: Canvas, time: DateTime, eventType: EventType, selected: Boolean) {
        val x = timeToX(time)
        if (selected) {
            paint.strokeWidth = cursorWidth
            paint.color = grayColor
            canvas.drawLine(x, getEventTypeY(eventType), x, chartHeight + chartTop, paint)
        }

        paint.color = blackColor
        paint.strokeWidth = thickLineWidth
        canvas.drawLine(x, getEventTypeY(eventType), x, chartHeight + chartTop, paint)
    }

    /**
     * Vertical connector at a status change between the old row and the new row; the two rows can
     * be passed in either order.
     */
    private fun drawEventLine(canvas: Canvas, intersection: DateTime, eventType: EventType, previousEventType: EventType, color: Int, alpha: Int) {
        paint.strokeWidth = cursorWidth
        paint.color = blendColor(alpha, color)
        val x = timeToX(intersection)
        canvas.drawLine(x, getEventTypeY(eventType), x, getEventTypeY(previousEventType), paint)
    }

    /**
     * Markers return early for times outside the window. This one draws a magenta line from
     * mid-chart to three text heights below the chart, ending in a "CC" circle.
     */
    private fun drawCcMarker(canvas: Canvas, timeUpdated: DateTime) {
        if (timeUpdated.isBefore(beginTime) || timeUpdated.isAfter(endTime)) {
            return
        }
        paint.color = magentaColor
        paint.strokeWidth = thinLineWidth
        paint.textSize = textSize
        val radius = paint.measureText("CC") / 1.2f
        val x = timeToX(timeUpdated)
        val markerMid = chartTop + chartHeight / 2
        val markerBottom = chartHeight + chartTop + textBounds.height() * 3.0f
        canvas.drawLine(x, markerMid, x, markerBottom, paint)
        canvas.drawCircle(x, textBounds.top / 2 + markerBottom, radius, paint)
        paint.color = whiteColor
        canvas.drawText("CC", x - paint.measureText("CC") / 2, markerBottom, paint)
    }

    /**
     * Yellow line in the lower half of the chart with an "S" circle one text height below the
     * chart bottom.
     */
    private fun drawSMarker(canvas: Canvas, timeUpdated: DateTime) {
        if (timeUpdated.isBefore(beginTime) || timeUpdated.isAfter(endTime)) {
            return
        }
        paint.color = yellowColor
        paint.textSize = textSize
        paint.strokeWidth = thinLineWidth
        val centerX = timeToX(timeUpdated)
        val markerMid = chartTop + chartHeight / 2f
        val markerBottom = chartTop + chartHeight
        canvas.drawLine(centerX, markerMid, centerX, markerBottom, paint)
        val circleY = chartHeight + chartTop + textBounds.height()
        canvas.drawCircle(centerX, circleY, paint.measureText("S") / 1.2f, paint)
        paint.color = Color.BLACK
        canvas.drawText("S", centerX - paint.measureText("S") / 2, circleY + textBounds.height() / 2, paint)
    }

    /**
     * Blue line in the lower half of the chart with a "BC" circle sitting on the chart bottom.
     */
    private fun drawBcMarker(canvas: Canvas, timeUpdated: DateTime) {
        if (timeUpdated.isBefore(beginTime) || timeUpdated.isAfter(endTime)) {
            return
        }
        paint.color = blueColor
        val centerX = timeToX(timeUpdated)
        val markerMid = chartTop + chartHeight / 2f
        val markerBottom = chartTop + chartHeight
        canvas.drawLine(centerX, markerMid, centerX, markerBottom, paint)
        paint.textSize = textSize
        canvas.drawCircle(centerX, chartHeight + chartTop + textBounds.top / 2f, paint.measureText("BC") / 1.2f, paint)
        paint.color = whiteColor
        canvas.drawText("BC", centerX - paint.measureText("BC") / 2f, chartHeight + chartTop, paint)
    }

    /**
     * Cyan full-height line with a "B" circle centred just above chartTop.
     */
    private fun drawBMarker(canvas: Canvas, timeUpdated: DateTime) {
        if (timeUpdated.isBefore(beginTime) || timeUpdated.isAfter(endTime)) {
            return
        }
        paint.color = cyanColor
        paint.strokeWidth = thinLineWidth
        val centerX = timeToX(timeUpdated)
        canvas.drawLine(centerX, chartTop, centerX, chartTop + chartHeight, paint)
        paint.textSize = textSize
        canvas.drawCircle(centerX, chartTop + textBounds.top / 2, paint.measureText("B") / 1.2f, paint)
        paint.color = Color.BLACK
        canvas.drawText("B", centerX - paint.measureText("B") / 2, chartTop, paint)
    }

    /**
     * Full-height blue line labelled with the whole hours of the cycle reset limit for the daily
     * and country; standardHours truncates, so 10h30 prints "10". isBreak selects the thicker
     * stroke.
     */
    private fun drawLimitMarker(canvas: Canvas, timeUpdated: DateTime, isBreak: Boolean, country: Country) {
        if (timeUpdated.isBefore(beginTime) || timeUpdated.isAfter(endTime)) {
            return
        }
        paint.color = blueColor
        paint.strokeWidth = if (isBreak) thickMarkerWidth else thinLineWidth
        val centerX = timeToX(timeUpdated)
        canvas.drawLine(centerX, chartTop, centerX, chartTop + chartHeight, paint)
        paint.textSize = textSize
        val limits = daily.getDriveLimitsFor(country)
        val hours = limits.getCycleResetLimitFor(daily).standardHours.toString() + ""
        canvas.drawCircle(centerX, chartTop + textBounds.top / 2, paint.measureText(hours) / 1.2f, paint)
        paint.color = whiteColor
        canvas.drawText(hours, centerX - paint.measureText(hours) / 2, chartTop, paint)
    }

    /**
     * Full-height yellow line labelled with the whole hours of the shift reset limit.
     */
    private fun drawDailyMarker(canvas: Canvas, start: DateTime, country: Country) {
        if (start.isBefore(beginTime) || start.isAfter(endTime)) {
            return
        }
        paint.color = yellowColor
        paint.strokeWidth = thinLineWidth
        val x = timeToX(start)
        canvas.drawLine(x, chartTop, x, chartTop + chartHeight, paint)
        paint.textSize = textSize
        val hours = daily.getDriveLimitsFor(country).shiftResetLimit.standardHours.toString() + ""
        canvas.drawCircle(x, chartTop + textBounds.top / 2, paint.measureText(hours) / 1.2f, paint)
        paint.color = Color.BLACK
        canvas.drawText(hours, x - paint.measureText(hours) / 2, chartTop, paint)
    }

    /**
     * Centres the number under the history's start, on the same baseline as the total drawn by
     * drawTotals; hideTotals is checked here.
     */
    private fun drawSequenceNumber(canvas: Canvas, history: IDriverHistory, sequenceNumber: Int) {
        if (hideTotals)
            return

        paint.color = ContextCompat.getColor(context, R.color.chartTextColor)
        val label = sequenceNumber.toString() + ""
        paint.textSize = textSize
        val halfWidth = paint.measureText(label) / 2
        val labelY = chartBottom + textSize * 1.5f + textBounds.top / 2.0f
        canvas.drawText(label, timeToX(history.eventTime) - halfWidth, labelY, paint)
    }

    private fun drawDurationLabel(canvas: Canvas, history: IDriverHistory, start: DateTime, end: DateTime, eventType: EventType) {
        paint.textSize = labelTextSize

        // Prints hours unpadded and minutes as two digits: 1 hour 5 minutes prints "1:05", zero
        // prints "0:00".
        val durationFormatter = PeriodFormatterBuilder()
                .printZeroAlways()
                .appendHours()
                .appendSeparator(":")
                .printZeroAlways()
                .minimumPrintedDigits(2)
                .appendMinutes()
                .toFormatter()

        val historyStart = if (start < beginTime) beginTime else start
        val historyEnd = if (end > endTime) endTime else end
        // The duration is the history's overlap with the clamped window as computed by
        // DriverHistoryIntervals, not simply end minus start.
        val duration = DriverHistoryIntervals.INSTANCE.overlapDuration(history, Interval(historyStart, historyEnd))
        val text: String = durationFormatter.print(duration.toPeriod())
        val width: Float = timeToX(historyEnd) - timeToX(historyStart)

        // The label is drawn only when the duration is positive and the text fits between the
        // bar's ends; it is centred on the bar with its baseline a quarter of the digit height
        // above the bar.
        if (paint.measureText(text) < width && (duration.isLongerThan(Duration.ZERO))) {
            val x: Float = (timeToX(historyStart) + timeToX(historyEnd)) / 2 - paint.measureText(text) / 2
            val y: Float = getEventTypeY(eventType) + textBounds.top / 4
            paint.color = primaryDarkColor
            canvas.drawText(text, x, y, paint)
        }
    }

    /**
     * Grey translucent band across the full chart height between the two handles.
     */
    private fun drawSelection(canvas: Canvas) {
        paint.color = grayColor
        paint.alpha = shadeAlpha
        canvas.drawRect(timeToX(leftHandleTs), chartTop, timeToX(rightHandleTs), chartTop + chartHeight, paint)
    }

    /**
     * Nothing is shaded when there is no listener, no selection, or the selection is not an active
     * duty status; the span ends at endTime when the record runs past it.
     */
    private fun drawSelectedHistory(canvas: Canvas) {
        val selectedHistory = this.gridViewListener?.getSelectedHistory() ?: return
        if (selectedHistory.isActiveDutyStatus) {
            val start = selectedHistory.eventTime
            val end = TimeFormatter.earlierOf(endTime, selectedHistory.endTimestamp)
            drawEditableSpan(canvas, selectedHistory, start, end)
        }
    }

    /**
     * Writes one total per row at the row's middle, to the right of the grid, then a rule under
     * the last row and the day total below the chart. The totals cover histories from beginTime to
     * endTime with the daily's local exemption flag.
     */
    private fun drawTotals(canvas: Canvas) {
        paint.color = ContextCompat.getColor(context, R.color.chartTextColor)
        paint.textSize = textSize
        paint.strokeWidth = borderWidth

        paint.typeface = Typeface.create("monospace", Typeface.BOLD)

        val rowHeight = chartHeight / historyLabels.size
        val dutyTotals = DutyTotals(histories, beginTime, endTime, drivingRuleUtil.isLocalExempt)

        var label: String
        // The rule and the vertical centring use "00:00" bounds; this overwrites the shared
        // textBounds for the rest of the draw.
        paint.getTextBounds("00:00", 0, 5, textBounds)

        val totalsX = rightMargin

        // The WT row adds a fifth total and moves the rule down one row; the other four labels are
        // the same in both branches.
        if (hasWaitingAtSite) {
            label = " ${TimeFormatter.formatElapsed(dutyTotals.offDutyTime, false)}"
            canvas.drawText(label, totalsX, chartTop + 0.5f * rowHeight - textBounds.top / 2.0f, paint)

            label = " ${TimeFormatter.formatElapsed(dutyTotals.sleepTime, false)}"
            canvas.drawText(label, totalsX, chartTop + rowHeight * 1.5f - textBounds.top / 2.0f, paint)

            label = " ${TimeFormatter.formatElapsed(dutyTotals.driveTime, false)}"
            canvas.drawText(label, totalsX, chartTop + 2.5f * rowHeight - textBounds.top / 2.0f, paint)

            label = " ${TimeFormatter.formatElapsed(dutyTotals.onDutyTime, false)}"
            canvas.drawText(label, totalsX, chartTop + 3.5f * rowHeight - textBounds.top / 2.0f, paint)

            label = " ${TimeFormatter.formatElapsed(dutyTotals.waitingAtWellSiteTime, false)}"
            canvas.drawText(label, totalsX, chartTop + 4.5f * rowHeight - textBounds.top / 2.0f, paint)

            val y = chartTop + rowHeight * 5.toFloat()
            canvas.drawLine(rightMargin + 10, y, rightMargin + textBounds.right + 20, y, paint)
        } else {
            label = " ${TimeFormatter.formatElapsed(dutyTotals.offDutyTime, false)}"
            canvas.drawText(label, totalsX, chartTop + 0.5f * rowHeight - textBounds.top / 2.0f, paint)

            label = " ${TimeFormatter.formatElapsed(dutyTotals.sleepTime, false)}"
            canvas.drawText(label, totalsX, chartTop + rowHeight * 1.5f - textBounds.top / 2.0f, paint)

            label = " ${TimeFormatter.formatElapsed(dutyTotals.driveTime, false)}"
            canvas.drawText(label, totalsX, chartTop + 2.5f * rowHeight - textBounds.top / 2.0f, paint)

            label = " ${TimeFormatter.formatElapsed(dutyTotals.onDutyTime, false)}"
            canvas.drawText(label, totalsX, chartTop + 3.5f * rowHeight - textBounds.top / 2.0f, paint)

            val y = chartTop + rowHeight * 4.toFloat()
            canvas.drawLine(rightMargin + 10, y, rightMargin + textBounds.right + 20, y, paint)
        }

        val length = TimeFormatter.formatElapsed(dutyTotals.totalTime, false)
        canvas.drawText(length, rightMargin + 10, chartBottom + textSize * 1.5f + textBounds.top / 2.0f, paint)
    }

    /**
     * Walks the window's histories in order, tracking the status in effect for connectors and
     * remark lines, and an alpha that fades blocks between the handles. The starting status comes
     * from the history that HistoryUtils.findPrevHistoryIndex picks for beginTime, mapped through
     * ViewLogFragment.getAllowedEventType like every status drawn here.
     */
    private fun drawHistories(canvas: Canvas, country: Country) {
        var previousEventType = allHistories[HistoryUtils.findPrevHistoryIndex(allHistories, beginTime)].eventType.let { ViewLogFragment.getAllowedEventType(daily, country, it) }

        var sequenceNumber = 0
        var alpha = 255

        histories.forEach { history ->

            if (history.recordStatus === RecordStatus.Active || HistoryUtils.findFirstActiveHistory(session.hosAlgorithm, history) == null) {
                // Counts active records, and inactive ones for which
                // HistoryUtils.findFirstActiveHistory finds nothing; every history of either kind
                // advances the number even if nothing is drawn for it.
                sequenceNumber++
            }

            // Remarks are drawn at the row of the preceding status and do not change
            // previousEventType.
            if (history.eventType === EventType.Remark && history.recordStatus === RecordStatus.Active) {
                val eventTime = history.eventTime
                val selected = gridViewListener?.isEditable(history) ?: false
                drawRemarkLine(canvas, eventTime, previousEventType, selected)
                drawSequenceNumber(canvas, history, sequenceNumber)
            } else if (history.isActiveDutyStatus) {
                drawSequenceNumber(canvas, history, sequenceNumber)
                val eventType: EventType = history.eventType.let { ViewLogFragment.getAllowedEventType(daily, country, it) }
                // Times are truncated to the minute so bars and labels line up with whole minutes.
                val start: DateTime = TimeFormatter.truncateToMinute(history.eventTime)
                val end: DateTime = TimeFormatter.truncateToMinute(history.endTimestamp)

                drawDurationLabel(canvas, history, start, end, eventType)

                paint.strokeWidth = cursorWidth

                // A history starting inside one of its agriculture spans gets no connector line at
                // its start.
                val hasYms = history.isAgricultureException && history.agricultureSpans.any { yms -> yms.contains(history.eventTime) }

                if (previousEventType !== eventType && !hasYms) {
                    drawEventLine(canvas, history.eventTime, previousEventType, eventType, primaryDarkColor, alpha)
                }

                // A handle at the very start of a block does not count as within it, one at its
                // end does.
                val leftHandleWithin = (start < leftHandleTs && leftHandleTs <= end)
                val rightHandleWithin = (start < rightHandleTs && rightHandleTs <= end)

                // If the left handle is in the background of the selected history block then we need to highlight it, or the block needs to be dark gray
                if (showHandles) {
                    // Handle is within the start and end of the history block
                    if (leftHandleWithin) {
                        // The part before the left handle stays opaque; alpha then stays faded for
                        // this block and every later one until a block contains the right handle.
                        drawHistoryBar(history, canvas, start, leftHandleTs, eventType, primaryDarkColor, 255)
                        alpha = shadeAlpha

                        // Handle is before the begin time of the grid, and the history block ends at or before the right handle
                    } else if (leftHandleTs < beginTime && end <= rightHandleTs) {
                        // With the left handle before the window, blocks ending by the right
                        // handle are faded as well.
                        alpha = shadeAlpha
                    }

                }

                // Draw active block
                drawHistoryBar(history, canvas, start, end, eventType, primaryDarkColor, alpha)

                // Each violation is overlaid from its timestamp to the next violation's timestamp,
                // the last one to the history's end, in the violation colour at the block's alpha.
                val violations = history.calc.violations.toList()
                val size = history.calc.violations.size
                for (i in 0 until size) {
                    val violation = violations[i]
                    val end2 = if (i < size - 1) violations[i + 1].timestamp else history.endTimestamp
                    drawHistoryBar(history, canvas, violation.timestamp, end2, eventType, getViolationColor(violation), alpha)
                }

                if (debugMode) {
                    history.calc.weekResetTime?.let { drawBMarker(canvas, it) }
                }
                if (debugMode) {
                    history.calc.weekOnDutyTime?.let { drawDailyMarker(canvas, it, country) }
                }
                // Unlike the markers around it, the cycle reset marker is drawn outside debug mode
                // as well.
                history.calc.dayResetTime?.let { drawLimitMarker(canvas, it, false, country) }
                paint.strokeWidth = cursorWidth

                if (debugMode && HistoryUtils.hasQualifyingDailyBreak(session.hosAlgorithm, history)) {
                    drawCcMarker(canvas, history.eventTime)
                }

                if (debugMode && HistoryUtils.hasQualifyingOffDutyBreak(session.hosAlgorithm, history)) {
                    drawSMarker(canvas, history.eventTime)
                }

                if (debugMode && !HistoryUtils.hasQualifyingOffDutyBreak(session.hosAlgorithm, history) && HistoryUtils.hasQualifyingBreak(session.hosAlgorithm, history)) {
                    drawBcMarker(canvas, history.eventTime)
                }

                // If the right handle is within the history block then the part after it is drawn at full alpha
                if (showHandles && rightHandleWithin) {
                    // The part after the right handle is redrawn opaque over the faded bar, and
                    // later blocks return to full opacity.
                    drawHistoryBar(history, canvas, rightHandleTs, end, eventType, primaryDarkColor)
                    alpha = 255
                }

                previousEventType = eventType
            }
        }
    }

    /**
     * With a single violation colour every violation uses primaryDarkColor; otherwise Mexico
     * shares the USA colour.
     */
    private fun getViolationColor(violation: IDriverViolation): Int {
        if (useOneViolationColor) {
            return primaryDarkColor
        } else {
            val country = violation.country
            return when (country) {
                Country.USA -> usaViolationColor
                Country.Canada -> canadaViolationColor
                Country.Mexico -> usaViolationColor
            }
        }
    }

    /**
     * Keeps the RGB channels and replaces the alpha, so 55 makes any colour about 22% opaque.
     */
    private fun blendColor(alpha: Int, color: Int): Int = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))

    /**
     * Must run before the first draw. For an uncertified daily starting at 00:00 today, checked at
     * 14:30, endTime is 14:30 and only histories up to then are kept; otherwise the window is one
     * day. Returns this for chaining.
     */
    fun setDaily(daily: IDriverDaily): GridView {
        this.daily = daily
        drivingRuleUtil = DailyHosRules(daily, session.userPreferenceUtil.country)
        beginTime = daily.startTime

        val now = DateTime.now()
        // Today's uncertified daily is drawn only up to now. Either way endTime never passes one
        // day after beginTime.
        endTime = if (daily.isToday && !daily.isCertified) now else beginTime.plusDays(1)
        // Caps the window at one day after beginTime.
        endTime = TimeFormatter.earlierOf(endTime, beginTime.plusDays(1))

        allHistories = session.hosAlgorithm.history
        histories = HistoryUtils.getHistoryInRange(allHistories, beginTime, endTime, showAllHistory)

        return this
    }

    fun setScaleWithDensity(scaleWithDensity: Boolean): GridView {
        this.scaleWithDensity = scaleWithDensity
        return this
    }

    /**
     * Extends the window to a full day; histories keep the range setDaily chose.
     */
    fun setOneDayRange(): GridView {
        endTime = beginTime.plusDays(1)
        return this
    }

    /**
     * Converts dp to pixels only when scaling is on: 3 dp at density 2.0 gives 6 pixels, and
     * without scaling the value is used as pixels.
     */
    private fun scaleDp(v: Float): Float = if (scaleWithDensity) v * resources.displayMetrics.density else v

    fun setHideTotals(): GridView {
        hideTotals = true
        return this
    }

    fun setOneViolationColor(): GridView {
        useOneViolationColor = true
        return this
    }

    /**
     * Handles a drag step, allowed only with PIN enabled and grid editing turned on for the
     * account. A handle outside the window gets distance Double.MAX_VALUE, so the other handle is
     * always nearer, and with both outside nothing moves.
     */
    private fun handleDrag(x: Float) {
        if (userPrefs.isPinEnabled && accountPropertyUtil.isDriverEditingEnabledForGrid) {
            val lastX = if (leftHandleTs < beginTime) Double.MAX_VALUE else abs(x - timeToX(leftHandleTs)).toDouble()
            val firstX = if (rightHandleTs > endTime) Double.MAX_VALUE else abs(x - timeToX(rightHandleTs)).toDouble()

            if (lastX == Double.MAX_VALUE && firstX == Double.MAX_VALUE) {
                return
            }

            val xTime = xToTime(x)

            // Once a handle is chosen it moves by how far the touch time moved since the last
            // step, then snaps to the rounding interval.
            if (draggingLeft) {
                leftHandleTs = leftHandleTs.plus(xTime.millis).minus(previousTouchTime.millis)
                leftHandleTs = roundToInterval(leftHandleTs)
            } else if (draggingRight) {
                rightHandleTs = rightHandleTs.plus(xTime.millis).minus(previousTouchTime.millis)
                rightHandleTs = roundToInterval(rightHandleTs)
            }else if( (lastX < firstX) || ((lastX == firstX) && (leftHandleTs > xTime))){
                // The first step of a gesture only picks the nearer handle; on a tie, left if its
                // time is after the touch and right if its time is before.
                draggingLeft = true
                draggingRight = false
            } else if( (lastX > firstX) || ((lastX == firstX) && (rightHandleTs < xTime))){
                draggingLeft = false
                draggingRight = true
            }

            // The minimum gap between handles is userPreferenceUtil.retryCount minutes, the same
            // setting roundToInterval snaps to.
            val timeDiff = Duration.standardMinutes(session.userPreferenceUtil.retryCount.toLong())

            // Don't allow dragging beyond the boundaries allowed by the current daily
            if(draggingLeft) leftHandleTs = TimeFormatter.laterOf(leftHandleTs, beginTime)
            // The left handle stays between beginTime and one gap before endTime; the right one
            // between one gap after beginTime and endTime.
            if(draggingLeft) leftHandleTs = TimeFormatter.earlierOf(leftHandleTs, endTime.minus(timeDiff))

            if(draggingRight) rightHandleTs = TimeFormatter.earlierOf(rightHandleTs, endTime)
            if(draggingRight) rightHandleTs = TimeFormatter.laterOf(rightHandleTs, beginTime.plus(timeDiff))

            // Dragging one handle into the other pushes the other along: with a 15-minute gap and
            // the right handle at 10:20, moving the left handle to 10:10 pushes the right one to
            // 10:25.
            if(draggingLeft) rightHandleTs = TimeFormatter.laterOf(rightHandleTs, leftHandleTs.plus(timeDiff))
            if(draggingRight) leftHandleTs = TimeFormatter.earlierOf(leftHandleTs, rightHandleTs.minus(timeDiff))

            // Stored after picking a handle too, so the first moving step measures from the touch
            // that chose it.
            previousTouchTime = xTime

            gridViewListener?.onHandlesChanged(showHandles, leftHandleTs, rightHandleTs)
            invalidate()
        }
    }

    private fun roundToInterval(input: DateTime): DateTime {
        // Round to the nearest multiple of the configured number of minutes
        val roundMillis = userPrefs.retryCount * 60 * 1000
        // Adds half an interval, then drops the remainder of the epoch milliseconds. With 15
        // minutes, 10:07:30 becomes 10:15:00 and 10:07:29 becomes 10:00:00.
        val bottom = input.plusMillis(roundMillis / 2)
        return bottom.minusMillis((bottom.millis % roundMillis).toInt())
    }

    /**
     * If the touch is on a log then pass clicks to the listener
     */
    private fun handleTouch(x: Float, y: Float) {
        // Taps inside the chart height and after beginTime end here: a time before endTime reports
        // the history strictly containing it, so a tap exactly on a boundary reports nothing; a
        // time in the undrawn rest of the day reports an empty area.
        val time = xToTime(x)

        if (y >= chartTop && y <= chartTop + chartHeight) {
            if (beginTime < time) {
                if (time < endTime) {
                    histories.find { time > it.eventTime && time < it.endTimestamp }
                            ?.also { gridViewListener?.onHistoryClicked(it) }

                } else if (time < beginTime.plusDays(1)) {
                    gridViewListener?.onEmptyAreaTapped()
                }
                return
            }
        }


        // Only taps outside that case reach the Edit button check; the button lies above chartTop,
        // outside the chart height.
        if (editButtonRect.contains(x, y)) {
            gridViewListener?.getSelectedHistory()?.also { gridViewListener?.onEditRequested(it) }
        }
    }

    /**
     * Without a listener the superclass handles the event; with one, every event is consumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (gridViewListener == null) {
            return super.onTouchEvent(event)
        } else {
            val x = event.x
            val y = event.y
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (showHandles) {
                        // Stops the parent from intercepting, such as scrolling, while a handle is
                        // dragged; ACTION_UP allows it again and ends the drag.
                        parent.requestDisallowInterceptTouchEvent(true)
                        handleDrag(x)
                    } else {
                        handleTouch(x, y)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    parent.requestDisallowInterceptTouchEvent(false)
                    draggingRight = false
                    draggingLeft = false
                    invalidate()
                }
                // Without handles every move is treated as a tap, so the listener can receive
                // onHistoryClicked repeatedly during one gesture.
                MotionEvent.ACTION_MOVE -> if (showHandles) handleDrag(x) else handleTouch(x, y)
                else -> {
                }
            }
            return true
        }
    }
}
