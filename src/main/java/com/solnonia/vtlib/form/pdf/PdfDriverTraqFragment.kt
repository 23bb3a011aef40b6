/*
 * Builds one daily-log PDF per requested day on background tasks while a progress dialog is shown,
 * then reports each result to a listener. A caller creates the fragment with newInstance, sets a
 * listener and calls generatePdfs. Each PdfGenerateTask collects the day's history, optional ELD
 * event and DVIRs off the main thread. It then either renders the PDF on the device or serializes
 * a request that the server turns into a PDF. Back on the main thread, onPdfDone counts down
 * pendingCount, passes each result to the listener, and once the count reaches zero sets done,
 * dismisses the dialog and cancels the tasks.
 */
package com.solnonia.vtlib.form.pdf

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.solnonia.drivertraq.grid.GridView
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.IDriverHistory
import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.RegulationMode
import com.solnonia.vtlib.R
import com.solnonia.vtlib.authentication.account.AccountGeneral
import com.solnonia.vtlib.commands.history.HistoryCommand
import com.solnonia.vtlib.crashreports.AppLogger
import com.solnonia.vtlib.dialogs.ErrorMessageDialog
import com.solnonia.vtlib.dialogs.ProgressDialogFragment
import com.solnonia.vtlib.events.VbusDataHolder
import com.solnonia.vtlib.exceptions.SolnoNiaException
import com.solnonia.vtlib.exceptions.VtReportErrorException
import com.solnonia.vtlib.model.impl.Dvir
import com.solnonia.vtlib.util.AssetManager
import com.solnonia.vtlib.util.BaseUserFragment
import com.solnonia.vtlib.util.DriverDailyManager
import com.solnonia.vtlib.util.HistoryUtils
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.LocalDate
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Retained fragment that runs the PDF tasks and owns the progress dialog; the tasks are inner
 * classes and use its dependencies and counters directly.
 */
class PdfDriverTraqFragment : BaseUserFragment() {

    /**
     * The generation type only chooses the progress message text; both values generate PDFs the
     * same way.
     */
    enum class GenerationType {
        CERTIFYING_LOG,
        MISSING_PDF
    }

    /**
     * onPdfReady is called once per successful day and onPdfError once per failed day, so a batch
     * of days can produce a mix of both calls.
     */
    interface PdfListener {
        fun onPdfReady(id: Int, pdfUri: String, date: LocalDate)
        fun onPdfError(errorMessage: String)
    }

    /**
     * Holds every task that has been started so they can all be cancelled once the last result has
     * arrived.
     */
    private val tasks = ArrayList<AsyncTask<*, *, *>>()
    private lateinit var pdfUtil: PdfServerClient
    private var progressDialog: ProgressDialogFragment? = null
    private lateinit var driverDailyUtil: DriverDailyManager
    private lateinit var equipmentUtil: AssetManager
    private lateinit var accountGeneral: AccountGeneral
    /**
     * Set to false when a batch starts and to true when its last task finishes; onResume checks it
     * so that a dismissal missed while paused happens later.
     */
    private var done = false
    private var listener: PdfListener? = null
    /**
     * Number of tasks that have not yet delivered a result; it is changed only on the main thread,
     * in generatePdfs and onPostExecute. For three dates it starts at 3 and reaches 0 after the
     * third onPostExecute.
     */
    private var pendingCount: Int = 0

    private val tag = javaClass.simpleName

    fun isDone(): Boolean {
        return done
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        var progressMessage: String = getString(R.string.generating_certified_log_pdf)
        // newInstance always supplies these arguments; if the generationType key is absent, the
        // cast on the next line fails.
        val args = arguments ?: throw IllegalArgumentException("Arguments are required.")

        val generationType = args.getSerializable("generationType") as GenerationType

        if (generationType == GenerationType.MISSING_PDF) {
            progressMessage = getString(R.string.generating_missing_pdf)
        }

        // Reuses a dialog that is already registered under this tag, such as one left over from an
        // earlier activity instance, before creating a new one.
        progressDialog = requireFragmentManager().findFragmentByTag("ProgressDialog") as ProgressDialogFragment?

        if (progressDialog == null) {
            progressDialog = ProgressDialogFragment.newInstance("", progressMessage, false)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Keeps this instance, with its running tasks, counters and listener, alive when the
        // activity is recreated.
        retainInstance = true

        val appComponent = appComponent

        accountGeneral = appComponent.accountGeneral
        driverDailyUtil = appComponent.driverDailyUtil
        equipmentUtil = appComponent.equipmentUtil
        pdfUtil = appComponent.pdfUtil
    }

    fun setListener(listener: PdfListener) {
        this.listener = listener
    }

    /**
     * With an empty list, no task starts and onPdfDone never runs, so done stays false.
     */
    fun generatePdfs(datetime: List<LocalDate>) {
        pendingCount = datetime.size
        done = false

        progressDialog?.showDialog(requireFragmentManager())

        // One task per day; each task produces one PDF
        for (i in 0 until pendingCount) {
            val task = PdfGenerateTask()
            // On API 11 and above, AsyncTask.execute uses the serial executor, so the days are
            // processed one after another in list order.
            task.execute(datetime[i])

            tasks.add(task)
        }
    }

    override fun onResume() {
        super.onResume()

        if (done) {
            progressDialog?.dismissIfResumed()
        }
    }

    /**
     * Called only after pendingCount reaches zero, when every task has already finished.
     */
    private fun dismissProgressAndCancelTasks() {
        progressDialog?.dismissIfResumed()

        for (task in tasks) {
            task.cancel(true)
        }
    }

    private inner class PdfGenerateTask : AsyncTask<LocalDate, Void, String>() {

        /**
         * Starts as today's date according to hosAlg; buildPdf replaces it with the task's own
         * date, which onPdfDone then passes to the listener.
         */
        private var date: LocalDate = hosAlg.toLocalDate(DateTime.now())

        override fun doInBackground(vararg params: LocalDate): String? {
            return buildPdf(*params)
        }

        override fun onPostExecute(s: String?) {
            onPdfDone(s)
        }

        private fun buildPdf(vararg dates: LocalDate): String? {
            // generatePdfs passes exactly one date per task, so only the first element is used.
            date = dates[0]

            val driverDaily = hosAlg.getDailyForDate(date)
            val activePeriodStart = driverDaily.startTime
            // The history window runs from the daily's start time to the same time one calendar
            // day later, for example from 00:00 on the 5th to 00:00 on the 6th.
            val activePeriodEnd = activePeriodStart.plusDays(1)
            val asset = appState.selectedAsset
            // If no asset is selected, the mode defaults to AOBRD and the ELD branch below is
            // skipped.
            val regulationMode = asset?.regulationMode ?: RegulationMode.AOBRD
            var historyList: List<IDriverHistory> = HistoryUtils.getHistoryInRange(
                hosAlg.history,
                activePeriodStart,
                activePeriodEnd,
                appComponent.appPrefs.isHistoryFilterEnabled
            )

            // Leave out the remarks recorded on jurisdiction crossings
            historyList = historyList.filter {
                if (it.eventType == EventType.Remark) {
                    !it.note.contains("Crossed into ")
                } else {
                    true
                }
            }

            // Takes the vehicle-bus data from the most recent sticky VbusDataHolder event posted
            // to the default EventBus.
            val data = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData

            if (regulationMode == RegulationMode.ELD) {
                val lastForCorrectedDriver = HistoryCommand(userSession, data, date, DateTime.now()).build()

                // Today's daily gets the built event appended, with endTimestamp set to its
                // update time.
                if (driverDaily.isToday && lastForCorrectedDriver != null) {
                    lastForCorrectedDriver.endTimestamp = lastForCorrectedDriver.eventTime
                    // Using += on a read-only List creates a new list, so the filtered list
                    // returned above is not modified.
                    historyList += lastForCorrectedDriver
                }
            }

            val dvirs = appComponent.dvirUtil.getDriverDvirs(userPrefs, driverDaily)

            // Any SolnoNiaException or IOException is logged and reported, then turned into null,
            // which onPdfDone shows as an error.
            return try {
                // Newer devices render the PDF locally, older ones request it from the server
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    writePdf(driverDaily, dvirs, historyList)
                } else {
                    buildPdfFile(driverDaily, historyList, dvirs)
                }
            } catch (e: SolnoNiaException) {
                Log.e(tag, "PDF Generation Failed", e)
                // The wrapped exception, prefixed with the tag, goes to Crashlytics, and the
                // original exception goes to AppLogger. FileNotFoundException from writePdf is an
                // IOException, so it is also handled by the catch below.
                val e2 = VtReportErrorException(tag + ": PDF Generation Failed", e)
                Crashlytics.logException(e2)
                AppLogger.report(e)
                null
            } catch (e: IOException) {
                Log.e(tag, "PDF Generation Failed", e)
                val e2 = VtReportErrorException(tag + ": PDF Generation Failed", e)
                Crashlytics.logException(e2)
                AppLogger.report(e)
                null
            }
        }

        private fun onPdfDone(pdfUri: String?) {
            // Decrementing before the check means the last task to finish, whatever its result, is
            // the one that ends the batch.
            pendingCount--

            if (pendingCount <= 0) {
                done = true
                dismissProgressAndCancelTasks()
            }

            // The listener receives -1 as the id of every successful result.
            if (pdfUri == null) {
                showError()
            } else {
                listener?.onPdfReady(-1, pdfUri, date)
            }
        }

        private fun showError() {
            val msg = getString(R.string.error_pdf_generation_failed)

            // A dialog is shown only while the fragment is resumed, because committing a fragment
            // transaction after state has been saved throws. Otherwise a toast on the application
            // context is shown instead.
            if (isResumed) {
                ErrorMessageDialog.newInstance(msg).show(requireFragmentManager(), "PdfErrorDialog")
            } else {
                Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show()
            }

            listener?.onPdfError(msg)
        }

        private fun buildPdfFile(driverDaily: IDriverDaily, historyList: List<IDriverHistory>, inspList: List<Dvir>): String {
            val entries = ArrayList<PdfDriverDailyLogsModel>()
            entries.add(
                PdfDriverDailyLogsModel(
                    driverDaily, historyList, renderChartImage(driverDaily)
                )
            )
            // The account token serves as the configuration for both the daily-log serializer and
            // the inspection serializer.
            val config = accountGeneral.getAccountToken(userSession.account)
            val pdfPdfSerializer = DailyLogPdfSerializer(
                acctPropUtils,
                config,
                pdfUtil.copyright,
                driverDailyUtil,
                equipmentUtil,
                DateFormat.is24HourFormat(appContext),
                appContext,
                userSession
            )
                .setDailyLogs(entries)
                .setInspectionSerializer(
                    PdfInspXmlSerializer(
                        appContext,
                        userSession,
                        equipmentUtil,
                        inspList,
                        driverDaily,
                        config,
                        pdfUtil.copyright
                    )
                )
            val pdfRequest = pdfPdfSerializer.serialize()

            // The text that the server returns becomes the pdfUri handed to onPdfReady.
            return pdfUtil.requestText(userSession.account, pdfRequest)
        }

        @Throws(FileNotFoundException::class)
        private fun writePdf(driverDaily: IDriverDaily, dvirs: List<Dvir>, historyList: List<IDriverHistory>): String? {
            DailyLogPdf(
                appContext, driverDaily, dvirs, historyList
            ).prepare()

            return ""
        }
    }

    /**
     * Returns the chart as a Base64 string without line wrapping, or an empty string if no bitmap
     * could be captured.
     */
    private fun renderChartImage(driverDaily: IDriverDaily): String {
        val bitmap = renderChart(driverDaily)

        return if (bitmap != null) {
            PdfServerClient.companion.encodeBitmapBase64(bitmap, false)
        } else {
            ""
        }
    }

    private fun renderChart(driverDaily: IDriverDaily): Bitmap? {
        // The chart is drawn in fixed pixels rather than density-scaled units: a 1000 px wide
        // container holding a chart 300 px high.
        val width = 1000
        val scaleWithDensity = false

        // Applies the user's theme to the application context so that the GridView built from it
        // resolves its style attributes.
        appContext.setTheme(appComponent.devicePrefs.themeResId)

        val container = LinearLayout(appContext)
        container.orientation = LinearLayout.VERTICAL
        container.layoutParams = ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)

        val chart = GridView(appContext)
        val lp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300)
        chart.layoutParams = lp
        chart
            .setDaily(driverDaily)
            .setOneDayRange()
            .setScaleWithDensity(scaleWithDensity)
            .setOneViolationColor()
            .setHideTotals()
            .invalidate()

        // Lay out off screen so the chart can be drawn into a bitmap
        container.addView(chart)
        container.isDrawingCacheEnabled = true
        // With UNSPECIFIED specs, the container's layout params do not limit the measured size;
        // the size comes from the chart's own measuring.
        container.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // Layout has to follow measure before the drawing cache can be built.
        container.layout(0, 0, container.measuredWidth, container.measuredHeight)
        container.buildDrawingCache(true)

        return try {
            PdfServerClient.companion.captureViewBitmap(container)
        } catch (e: FileNotFoundException) {
            Log.e(tag, "Chart Exception", e)
            null
        }
    }

    companion object Companion {
        fun newInstance(genType: GenerationType): PdfDriverTraqFragment {
            val f = PdfDriverTraqFragment()
            val args = Bundle()
            args.putSerializable("generationType", genType)
            f.arguments = args
            return f
        }
    }

    /**
     * One entry per daily log; chart holds the Base64 chart image, or an empty string when
     * rendering failed.
     */
    data class PdfDriverDailyLogsModel(val driverDaily: IDriverDaily, val historyList: List<IDriverHistory>, var chart: String)

}
