/*
 * Fragment for the last step of a DVIR inspection: it lists points not yet inspected, records the
 * vehicle condition, the signature and a general comment, and certifies or uncertifies the DVIR.
 * onAttach loads a DvirCache for the id argument, sets up a change helper and a headless PDF
 * fragment, and onResume registers observers and calls updateViews, which refreshes the radio
 * group, signature, timer, missed-point list and finish button. Certifying goes Finish button,
 * storage permission, confirm dialog, onActivityResult, certifyDvir, then onPdfGenerated or
 * onPdfFailed. Every edit funnels through saveDvirData, which writes the DVIR, reloads the cache
 * and recomputes the finish button, while a Handler loop redraws the elapsed time every half
 * second.
 */
package com.solnonia.vtlib.form.perform

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.widget.NestedScrollView
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.solnonia.hos.clock.TimeFormatter
import com.solnonia.hos.model.IModel
import com.solnonia.hos.model.impl.Country
import com.solnonia.hvat.helper.DriverDailyChangeHelper
import com.solnonia.vtlib.R
import com.solnonia.vtlib.commands.log.DailyRemarkSubmitter
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.dialogs.MessageDialog
import com.solnonia.vtlib.events.VbusDataHolder
import com.solnonia.vtlib.form.model.DvirStatus
import com.solnonia.vtlib.form.model.InspectorType
import com.solnonia.vtlib.form.pdf.DvirPdfDialogFragment
import com.solnonia.vtlib.media.MediaFileUtils
import com.solnonia.vtlib.model.impl.Dvir
import com.solnonia.vtlib.model.impl.DvirCondition
import com.solnonia.vtlib.model.impl.DvirPoint
import com.solnonia.vtlib.permissions.Permission
import com.solnonia.vtlib.permissions.PermissionCallback
import com.solnonia.vtlib.permissions.PermissionHelper
import com.solnonia.vtlib.provider.VtProviderContract
import com.solnonia.vtlib.provider.asset.ModelProvider
import com.solnonia.vtlib.signature.SignatureActivity
import com.solnonia.vtlib.signature.SignatureFragment
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.util.VbusServiceManager
import com.solnonia.vtlib.util.AssetManager
import com.solnonia.vtlib.util.BaseUserFragment
import com.solnonia.vtlib.util.DvirManager

import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.Period
import org.joda.time.format.PeriodFormatter
import org.joda.time.format.PeriodFormatterBuilder

/**
 * Acts as the Handler callback for its own timer, the click listener for its three buttons, the
 * change callback for the DVIR row and the listener for PDF results, so all these flows meet in
 * the shared dvir field.
 */
class DvirFinishFragment : BaseUserFragment(),
        Handler.Callback,
        View.OnClickListener,
        DriverDailyChangeHelper.DataChangeCallback,
        DvirPdfDialogFragment.PdfListener {

    /**
     * Used only in certifyDvir to turn asset ids of the DVIR forms into names for the daily
     * remark.
     */
    private lateinit var equipmentUtil: AssetManager
    /**
     * Years, months, weeks and days print only when non-zero, each with a ":" suffix; hours and
     * minutes always print with two digits, and seconds always print, so 42 seconds shows
     * "00:00:42" and 1 hour 5 minutes 9 seconds shows "01:05:09".
     */
    private val periodFormatter: PeriodFormatter = PeriodFormatterBuilder().appendYears().appendSuffix(":").appendMonths().appendSuffix(":").appendWeeks().appendSuffix(":").appendDays().appendSuffix(":").printZeroIfSupported().minimumPrintedDigits(2).appendHours().appendSuffix(":").appendMinutes().appendSuffix(":").printZeroAlways().appendSeconds().toFormatter()
    /**
     * Replaced with the cache's copy in onDataChanged, and mutated in place by the condition,
     * signature, certify and uncertify paths.
     */
    private lateinit var dvir: Dvir
    private lateinit var dvirUtil: DvirManager
    private lateinit var dataChangeHelper: DriverDailyChangeHelper<Dvir>
    /**
     * Source of areas, unfilled points and the total point count; kept in step with dvir by
     * saveDvirData and the content observer.
     */
    private lateinit var dvirCache: DvirCache
    private lateinit var syncHelper: SyncRequestManager
    private lateinit var signatureIV: ImageView
    private lateinit var btnFinish: Button
    private lateinit var itemsRemaining: LinearLayout
    private lateinit var dvirCondition: RadioGroup
    private lateinit var defectsCorrected: RadioButton
    private lateinit var noDefectFound: RadioButton
    private lateinit var conditionSatisfactory: RadioButton
    private lateinit var conditionUnsatisfactory: RadioButton
    private lateinit var generalComment: EditText
    private lateinit var itemsInspectedTv: TextView
    private lateinit var startTimeTv: TextView
    private lateinit var elapsedTimeTv: TextView
    private lateinit var inspRemainingItemsHeader: TextView
    private lateinit var uncertifyOverlay: View
    private lateinit var finishItems: NestedScrollView
    private lateinit var missedDvirPointsAdapter: DvirPointAdapter
    private lateinit var resolver: ContentResolver
    /**
     * Messages sent here go to handleMessage, which redraws the elapsed time and posts the next
     * message, forming the timer loop that stopTimer breaks.
     */
    private val handler = Handler(this)
    /**
     * Must be true for the finish button to enable; set when a stored condition is shown or when
     * the user picks one.
     */
    private var conditionChecked = false
    private var isMultiPane = true

    private var pdfFragment: DvirPdfDialogFragment? = null

    /**
     * The same list instance backs the adapter and the item click listener, so positions in the
     * ListView index straight into it; updateMissedItems refills it in place.
     */
    private val dvirPoints = ArrayList<DvirPoint>()

    /**
     * Reacts only to notifications for the DVIR point table URI, refreshing the cached points
     * before redrawing; notifications for other URIs are ignored.
     */
    private val dvirObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            if (uri == VtProviderContract.DvirPointTable.HELPER.contentUri) {
                dvirCache.refresh()
                updateViews()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Keeps this instance, its cache, handler and PDF fragment reference across configuration
        // changes.
        retainInstance = true
        dvirUtil = appComponent.dvirUtil
        equipmentUtil = appComponent.equipmentUtil
        syncHelper = appComponent.syncHelper
        // Arguments come from newInstance; a fragment built without them fails here, and a missing
        // id key reads as 0.
        isMultiPane = arguments!!.getBoolean(ARG_IS_MULTI_PANE, true)

        val dvirId = arguments!!.getLong(ARG_DVIR_ID)
        dvirCache = DvirCache.loadInstance(dvirId)
        dvir = dvirCache.dvir
        // Receives this fragment as its callback, so changes to the DVIR row arrive in
        // onDataChanged while it is registered between onResume and onPause.
        dataChangeHelper = DriverDailyChangeHelper(context.contentResolver, dvirUtil.dvirDbHelper as ModelProvider<Dvir>, dvir as IModel, this)

        // Reuse the retained PDF fragment if one is already attached
        var frag: DvirPdfDialogFragment? = (requireFragmentManager().findFragmentByTag("pdfDvirFragment") as DvirPdfDialogFragment?)
        // Looking up the tag first prevents a second headless PDF fragment from being added after
        // recreation; the listener is set only on a newly created one.
        pdfFragment =
                if (frag == null) {
                    frag = (DvirPdfDialogFragment.newInstance())
                    frag!!.setListener(this)
                    requireFragmentManager().beginTransaction().add(frag, "pdfDvirFragment").commit()
                    frag
                } else {
                    frag
                }

        resolver = appContext.contentResolver
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dvir_point_finish_fragment, container, false)

        // The adapter is given the shared dvirPoints list, so updateMissedItems only needs
        // notifyDataSetChanged after refilling it.
        missedDvirPointsAdapter = DvirPointAdapter(requireContext(),
                R.layout.bigger_font_list_item, dvirPoints)
        val incompleteDvirPoints = view.findViewById<ListView>(R.id.inspListMissed)!!
        incompleteDvirPoints.adapter = missedDvirPointsAdapter

        dvirCondition = view.findViewById(R.id.dvirCondition)!!
        defectsCorrected = view.findViewById(R.id.defectsCorrected)!!
        noDefectFound = view.findViewById(R.id.noDefectsFound)!!
        conditionSatisfactory = view.findViewById(R.id.conditionSatisfactory)!!
        conditionUnsatisfactory = view.findViewById(R.id.conditionUnsatisfactory)!!
        generalComment = view.findViewById(R.id.generalComment)!!
        btnFinish = view.findViewById(R.id.btnFinish)!!
        startTimeTv = view.findViewById(R.id.inspStartTimeTv)!!
        elapsedTimeTv = view.findViewById(R.id.inspElapsedTimeTv)!!
        itemsInspectedTv = view.findViewById(R.id.inspItemsInspectedTv)!!
        inspRemainingItemsHeader = view.findViewById(R.id.inspRemainingItemsHeader)!!
        signatureIV = view.findViewById(R.id.inspFinishSignatureIV)!!
        val btnChangeSignature = view.findViewById<Button>(R.id.btnChangeSignature)!!
        itemsRemaining = view.findViewById(R.id.inspItemsRemainingContainter)!!
        finishItems = view.findViewById(R.id.svFinishItems)!!

        if (hosAlg.country == Country.Canada) {
            // The "no defect found" option is only offered under Canadian rules
            noDefectFound.visibility = View.VISIBLE
        } else {
            noDefectFound.visibility = View.GONE
        }

        uncertifyOverlay = view.findViewById(R.id.uncertifyOverlay)!!
        uncertifyOverlay.setOnClickListener(this)
        // The overlay covers the form of a certified DVIR; tapping it opens the uncertify dialog
        // instead of allowing edits.
        if (dvir.status == DvirStatus.CERTIFIED) {
            uncertifyOverlay.visibility = View.VISIBLE
        }

        btnFinish.setOnClickListener(this)
        btnChangeSignature.setOnClickListener(this)
        // The list sits inside a NestedScrollView: on touch down the scroll view is told not to
        // intercept so the list scrolls itself, and on touch up interception is allowed again;
        // returning false lets the list still handle the event.
        incompleteDvirPoints.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> finishItems.requestDisallowInterceptTouchEvent(true)
                    MotionEvent.ACTION_UP -> finishItems.requestDisallowInterceptTouchEvent(false)
                }
                return false
            }
        })

        incompleteDvirPoints.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // The shared list is what the adapter shows, so the tapped position maps to the
                // same point; an area missing from the cache makes the single-pane branch fail on
                // dvirArea!!.
                val dvirPoint = dvirPoints[position]
                val dvirArea = dvirCache.getArea(dvirPoint.areaId)
                // Multi-pane hosts must be PerformDvirActivity. Single-pane returns result code
                // 101 with the DVIR and area local ids and closes, so the caller can open that
                // area.
                if (isMultiPane) {
                    (requireActivity() as PerformDvirActivity).reselectArea(dvirArea)
                } else {
                    val returnIntent = Intent()
                    returnIntent.putExtra("dvirId", dvir.localId)
                    returnIntent.putExtra("dvirAreaId", dvirArea!!.localId)
                    requireActivity().setResult(101, returnIntent)
                    requireActivity().finish()
                }
            }
        }

        generalComment.setText(dvir.generalComments)
        // Leaving the field saves the DVIR; saveDvirData also copies this text on every other
        // save, so any save captures the current comment.
        generalComment.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    saveDvirData()
                }
            }
        }

        return view
    }

    /**
     * On the first call no checked-change listener is attached yet; on later calls the listener
     * from the previous call is still attached, so a check() that changes the selection also runs
     * it and saves.
     */
    private fun updateViews() {
        when {
            dvir.condition != null -> {
                when (dvir.condition) {
                    DvirCondition.DEFECTS_CORRECTED -> dvirCondition.check(defectsCorrected.id)
                    DvirCondition.SATISFACTORY -> dvirCondition.check(conditionSatisfactory.id)
                    DvirCondition.UNSATISFACTORY -> dvirCondition.check(conditionUnsatisfactory.id)
                    DvirCondition.NO_DEFECT_FOUND -> dvirCondition.check(noDefectFound.id)
                }

                conditionChecked = true
            }

            else -> {
                dvirCondition.clearCheck()
                conditionChecked = false
            }
        }

        // Maps the checked button back to a DvirCondition and saves it; any callback, including
        // one from clearCheck with no id, sets conditionChecked.
        dvirCondition.setOnCheckedChangeListener { _, checkedId ->
            conditionChecked = true
            when (checkedId) {
                defectsCorrected.id -> dvir.condition = DvirCondition.DEFECTS_CORRECTED
                conditionSatisfactory.id -> dvir.condition = DvirCondition.SATISFACTORY
                conditionUnsatisfactory.id -> dvir.condition = DvirCondition.UNSATISFACTORY
                noDefectFound.id -> dvir.condition = DvirCondition.NO_DEFECT_FOUND
            }

            saveDvirData()
        }

        // The stored signature refers to a media file that is decoded into a bitmap for display;
        // with no signature the image view keeps whatever it showed before.
        if (dvir.signature != null) {
            val bmp = MediaFileUtils.loadBitmap(dvir.signature)
            signatureIV.setImageBitmap(bmp)
        }

        updateElapsedTime()
        updateMissedItems()
        // updateElapsedTime has just posted the next tick, so a certified DVIR needs stopTimer
        // here to cancel it and freeze the displayed time.
        if (dvir.isCertified) {
            stopTimer()
        } else {
            startTimer()
        }
    }

    /**
     * Registration here is paired with unregistration in onPause, so data changes only reach the
     * fragment while it is resumed.
     */
    override fun onResume() {
        super.onResume()
        dataChangeHelper.register()
        resolver.registerContentObserver(VtProviderContract.DvirPointTable.HELPER.contentUri, false, dvirObserver)

        updateViews()
    }

    override fun onPause() {
        super.onPause()
        dataChangeHelper.unregister()
        resolver.unregisterContentObserver(dvirObserver)

        // Removes the pending tick so the timer loop does not run while paused; onResume restarts
        // it through updateViews.
        stopTimer()
    }

    /**
     * Every message, whatever its what value, redraws the elapsed time, and updateElapsedTime
     * posts the next one.
     */
    override fun handleMessage(msg: Message): Boolean {
        updateElapsedTime()
        return true
    }

    /**
     * Keeps the raw base64 string as the default driver or mechanic signature, then stores a
     * bitmap copy as media named after the DVIR and points the DVIR at it before saving.
     */
    private fun saveSignature(signature: String) {
        if (dvir.inspectorType == InspectorType.DRIVER) {
            userPrefs.saveDriverSignature(signature)
        }

        if (dvir.inspectorType == InspectorType.MECHANIC) {
            userPrefs.saveMechanicSignature(signature)
        }

        val sigName = dvirUtil.getDvirFileName(dvir)
        val sigMedia = appComponent.appUtils.saveInspectionSignature(VbusServiceManager.base64ToBitmap(signature), sigName)
        dvir.signature = sigMedia
        saveDvirData()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnFinish -> {
                // Storage permission is checked before the certify dialog opens; if the user
                // denies it nothing happens and the DVIR stays uncertified.
                if (PermissionHelper.hasPermissions(requireActivity(), Permission.Storage)) {
                    showCertifyDialog()
                } else {
                    PermissionHelper(requireActivity()).requestPermissions(arrayOf(Permission.Storage), PERMISSION_REQUEST_FINISH_DVIR, object : PermissionCallback {
                        override fun onPermissionsGranted(requestCode: Int, vtPermissions: List<Permission>) {
                            showCertifyDialog()
                        }

                        override fun onPermissionsDenied(requestCode: Int, vtPermissions: List<Permission>) {
                            //Don't do anything
                        }
                    })
                }
            }

            R.id.btnChangeSignature -> {
                // The result comes back in onActivityResult under REQUEST_CODE_SIGNATURE.
                val sigIntent = Intent(activity, SignatureActivity::class.java)
                startActivityForResult(sigIntent, REQUEST_CODE_SIGNATURE)
            }

            R.id.uncertifyOverlay -> showUncertifyDialog()
        }
    }

    /**
     * Handles the signature activity and the two confirm dialogs, which report through their
     * target fragment; result codes other than the ones matched are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            REQUEST_CODE_SIGNATURE -> when {
                resultCode == Activity.RESULT_OK -> {
                    // A successful signature result is expected to carry extras with the signature
                    // string; without them this line throws.
                    val signatureBundle = intent!!.extras!!
                    val signature = signatureBundle.getString(SignatureFragment.signatureResultKey)!!
                    saveSignature(signature)
                    Toast.makeText(activity, getString(R.string.change_signature_success_message),
                            Toast.LENGTH_LONG).show()
                }

                resultCode == Activity.RESULT_CANCELED -> Toast.makeText(activity, getString(R.string.no_signature_found), Toast.LENGTH_LONG).show()
            }

            REQUEST_CODE_CERTIFY -> {
                when {
                    resultCode == Activity.RESULT_OK -> certifyDvir()
                }
            }

            REQUEST_CODE_UNCERTIFY -> {
                when {
                    resultCode == Activity.RESULT_OK -> {
                        // The direct enable is followed by saveDvirData, whose updateButtons call
                        // recomputes the button from signature, status and condition.
                        uncertifyOverlay.visibility = View.GONE
                        btnFinish.isEnabled = true
                        startTimer()

                        Toast.makeText(activity, resources.getString(R.string.message_dvir_uncertified),
                                Toast.LENGTH_LONG).show()

                        // Clearing the end time makes updateElapsedTime count up to now again; the
                        // DVIR file for the current account is then deleted.
                        dvir.endTime = null
                        dvir.status = DvirStatus.IN_PROGRESS
                        saveDvirData()

                        val account = userSession.account
                        dvirUtil.deleteDvirFile(account, dvir)
                    }
                }
            }
        }
    }

    /**
     * The dialog text comes from the DVIR itself, and confirming it reaches onActivityResult with
     * REQUEST_CODE_CERTIFY.
     */
    private fun showCertifyDialog() {
        val title = resources.getString(R.string.certify_dvir)
        val certifyMessage = dvir.certifyMessage
        val d = ConfirmDialog.newInstance(title, certifyMessage, null)
        d.setTargetFragment(this, REQUEST_CODE_CERTIFY)
        d.show(requireFragmentManager(), "CertifyLogDialog")
    }

    /**
     * With a point count of 20 and 3 unfilled points, the list shows 3 rows, the header is
     * formatted with 3, and the counter reads "17/20"; with none unfilled the container is hidden.
     */
    private fun updateMissedItems() {
        val is24HourFormat = DateFormat.is24HourFormat(requireContext())

        dvirPoints.clear()
        dvirPoints.addAll(dvirCache.emptyPoints)

        val totalItems = dvirCache.pointCount
        val completedItems = totalItems - dvirPoints.size

        missedDvirPointsAdapter.notifyDataSetChanged()

        itemsRemaining.visibility = if (dvirPoints.isEmpty()) View.GONE else View.VISIBLE

        val remainingItems = String.format(getString(R.string.dvir_finish_remaining_items), dvirPoints.size)
        inspRemainingItemsHeader.text = remainingItems
        itemsInspectedTv.text = completedItems.toString() + "/" + totalItems
        startTimeTv.text = TimeFormatter.formatDateTimeNoZone(dvir.startTime, is24HourFormat)

        updateButtons()
    }

    /**
     * Otherwise the button needs a signature, a status other than certified and a chosen
     * condition; for example 2 open points with SATISFACTORY disable it, while 2 open points with
     * NO_DEFECT_FOUND fall through to the signature and status rule.
     */
    private fun updateButtons() {
        // Remaining items block finishing unless no defect was found
        when {
            dvirPoints.isNotEmpty() && dvir.condition != DvirCondition.NO_DEFECT_FOUND -> btnFinish.isEnabled = false
            else -> btnFinish.isEnabled = (dvir.signature != null) && (dvir.status != DvirStatus.CERTIFIED) && conditionChecked
        }
    }

    /**
     * Sends the first tick at once; each later tick is posted by updateElapsedTime.
     */
    private fun startTimer() {
        handler.sendEmptyMessage(0)
    }

    /**
     * A certified DVIR measures from start to its stored end time; otherwise it measures to now,
     * so a start of 10:00:00 read at 10:12:05 shows "00:12:05".
     */
    private fun updateElapsedTime() {
        val endTime = if (dvir.isCertified) {
            dvir.endTime
        } else {
            DateTime.now()
        }

        var elapsedPeriod = Period.ZERO
        elapsedPeriod = Period(dvir.startTime, endTime)
        elapsedTimeTv.text = periodFormatter.print(elapsedPeriod)
        // Reschedules itself every 500 ms; stopTimer removes the pending message to end the loop.
        handler.sendEmptyMessageDelayed(0, 500)
    }

    private fun stopTimer() {
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The end time and status are set and saved first, and the same timestamp is used for the
     * daily remark.
     */
    private fun certifyDvir() {
        val timeDvirLastModified = DateTime.now()
        dvir.endTime = timeDvirLastModified
        dvir.status = DvirStatus.CERTIFIED

        //save DVIR before saving remark
        saveDvirData()

        // Build the remark from the inspected equipment
        val remarkEquipment = dvir.dvirForms
                .asSequence()
                .map { equipmentUtil.getAssetById(it.assetId as Long?) }
                .joinToString(transform = { it.name }, separator = ", ")
        val dvirType = dvir.inspectionType.getLabel(appContext)
        val dvirCompletionNote = appContext.getString(R.string.dvir_completion_note)
        val remarkMessage = String.format(dvirCompletionNote, dvirType, remarkEquipment);

        // Expects a sticky VbusDataHolder event to have been posted before certification.
        val vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData
        DailyRemarkSubmitter(userSession, vbusData, remarkMessage, "", timeDvirLastModified).execute()

        //Start PDF generation
        pdfFragment!!.setDvir(dvir).startGeneration()
    }

    /**
     * Confirming reaches onActivityResult with REQUEST_CODE_UNCERTIFY, which reverts the DVIR to
     * in progress.
     */
    private fun showUncertifyDialog() {
        val title = resources.getString(R.string.uncertify_dvir)
        val message = resources.getString(R.string.warning_confirm_uncertify_dvir)
        val d = ConfirmDialog.newInstance(title, message, null)
        d.setTargetFragment(this, REQUEST_CODE_UNCERTIFY)
        d.show(requireFragmentManager(), "UnCertifyInspectionDialog")
    }

    /**
     * Syncs the certified DVIR and returns its local id as EXTRA_DVIR_FINISH_ID. If the PDF
     * fragment has no activity, no result is set and nothing is finished.
     */
    override fun onPdfGenerated(certifiedDvir: Dvir) {
        Toast.makeText(appContext, appContext.getString(R.string.successfully_certified),
                Toast.LENGTH_LONG).show()

        // The incremental sync is requested before looking for an activity, so it runs even when
        // no result can be set.
        syncHelper.syncDvir(SyncType.INCREMENTAL_SYNC, userSession)

        val bundle = Bundle()
        bundle.putLong("EXTRA_DVIR_FINISH_ID", dvir.localId)
        val intent = Intent()
        intent.putExtras(bundle)

        val activity = pdfFragment?.activity
        activity?.setResult(Activity.RESULT_OK, intent)
        activity?.finish()
    }

    /**
     * Reverts the certify fields so the DVIR is in progress again; updateViews then restarts the
     * timer because the DVIR is no longer certified.
     */
    override fun onPdfFailed(failedCertifyDvir: Dvir) {
        dvir.endTime = null
        dvir.status = DvirStatus.IN_PROGRESS
        saveDvirData()

        updateViews()
    }

    /**
     * Reloads the DVIR from storage; if it no longer exists the current object and cache are kept.
     */
    override fun onDataChanged(dvirId: Long, changedId: Long) {
        val rawDvir = dvirUtil.getDvirById(dvirId)

        if (rawDvir != null) {
            dvir = dvirCache.reload(rawDvir).dvir
        }

        updateViews()
        if (!isMultiPane) {
            // With no PDF fragment this counts as no pending PDF; while generation runs, the
            // single-pane warning is not shown.
            val hasPendingPdf = pdfFragment?.let {
                return@let it.isTaskRunning
            } ?: false

            if (!hasPendingPdf) {
                MessageDialog.newInstance(getString(R.string.warning_dvir_updated_title),
                        getString(R.string.warning_dvir_updated_message),
                        getString(R.string.ok), null).show(requireFragmentManager(), null)
            }
        }
    }

    /**
     * Shared save path for comment, condition, signature and status changes: it copies the
     * comment, writes the DVIR, reloads the cache from the same object and recomputes the finish
     * button.
     */
    private fun saveDvirData() {
        dvir.generalComments = generalComment.text.toString()
        dvirUtil.updateDvir(dvir)
        dvirCache.reload(dvir)
        updateButtons()
    }

    /**
     * Wraps the shared dvirPoints list and labels each unfilled point with its area.
     */
    private inner class DvirPointAdapter(context: Context, resource: Int, private val dvirPoints: List<DvirPoint>)
        : ArrayAdapter<DvirPoint>(context, resource, dvirPoints) {

        override fun getItem(position: Int): DvirPoint = getDvirPoint(position)

        fun getDvirPoint(position: Int): DvirPoint = dvirPoints[position]

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // A recycled row is reused; otherwise the list item layout is inflated without a
            // parent.
            val v = convertView ?: inflater.inflate(R.layout.bigger_font_list_item, null)
            val dvirPoint = getDvirPoint(position)
            val area = dvirCache.getArea(dvirPoint.areaId)
            val text = v!!.findViewById<TextView>(android.R.id.text1)!!
            // An area "Cab" and point "Horn" show as "Cab - Horn"; a point whose area is not in
            // the cache throws here.
            text.text = """${area!!.name} - ${dvirPoint.name}"""

            return v
        }
    }

    companion object {
        /**
         * Request codes 1, 2 and 4 are distinct so onActivityResult can tell the signature
         * activity and the two dialogs apart; 3 tags the storage permission request.
         */
        private const val PERMISSION_REQUEST_FINISH_DVIR = 3
        private const val REQUEST_CODE_SIGNATURE = 1
        private const val REQUEST_CODE_CERTIFY = 2
        private const val REQUEST_CODE_UNCERTIFY = 4

        private const val ARG_DVIR_ID = "dvirId"
        private const val ARG_IS_MULTI_PANE = "isMultiPane"

        /**
         * The bundle carries the DVIR id and pane mode that onAttach reads back.
         */
        fun newInstance(dvirId: Long, isMultiPane: Boolean): DvirFinishFragment {
            val dvirFormFragment = DvirFinishFragment()
            val args = Bundle()
            args.putLong(ARG_DVIR_ID, dvirId)
            args.putBoolean(ARG_IS_MULTI_PANE, isMultiPane)
            dvirFormFragment.arguments = args

            return dvirFormFragment
        }
    }
}
