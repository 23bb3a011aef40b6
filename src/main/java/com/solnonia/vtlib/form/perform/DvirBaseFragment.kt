/*
 * Runs the shared screen logic for filling in a vehicle inspection (DVIR): it binds area rows and
 * point rows, writes each answer through dvirUtil and keeps the in-memory dvirCache in step with
 * the database. A point edit goes through savePoint, which stores the point, updates the cache,
 * marks its form DIRTY and raises the dirty flag. saveDvir later consumes that flag on pause or on
 * the refresh menu by marking the whole DVIR DIRTY and reloading it. Camera captures, the
 * media/comments screen and the uncertify confirmation all come back through onActivityResult.
 * mediaDvirPoint and mediaUri are kept in the saved instance state so a capture result still finds
 * its point and file after the fragment is recreated.
 */
package com.solnonia.vtlib.form.perform

import com.solnonia.vtlib.util.VtFileUtils
import java.io.File
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.solnonia.hos.model.impl.RestState
import com.solnonia.vtlib.R
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.dialogs.ErrorMessageDialog
import com.solnonia.vtlib.form.model.DvirStatus
import com.solnonia.vtlib.form.view.TriStateCheckBox
import com.solnonia.vtlib.form.view.TriStateValue
import com.solnonia.vtlib.media.Media
import com.solnonia.vtlib.media.MediaFileUtils
import com.solnonia.vtlib.media.MediaMessage
import com.solnonia.vtlib.media.MediaReportActivity
import com.solnonia.vtlib.model.impl.Dvir
import com.solnonia.vtlib.model.impl.DvirArea
import com.solnonia.vtlib.model.impl.DvirPoint
import com.solnonia.vtlib.model.impl.DvirPointSeverity
import com.solnonia.vtlib.permissions.Permission
import com.solnonia.vtlib.permissions.PermissionCallback
import com.solnonia.vtlib.permissions.PermissionHelper
import com.solnonia.vtlib.provider.dvirform.DvirPointMediaDbHelper
import com.solnonia.vtlib.provider.VtProviderContract.DvirPointTable
import com.solnonia.vtlib.util.BaseUserFragment
import com.solnonia.vtlib.util.DeviceFeatures
import com.solnonia.vtlib.util.DriverDailyManager
import com.solnonia.vtlib.util.DvirManager
import com.solnonia.vtlib.util.VbusServiceManager

/**
 * Open base fragment for inspection screens. Subclasses call bindAreaView and bindPointView from
 * their list adapters and may override refreshDvir. onCreate must run before dvir or dvirCache is
 * read, because both are lateinit-backed.
 */
open class DvirBaseFragment : BaseUserFragment() {

    private val logTag = DvirBaseFragment::class.java.simpleName
    /**
     * Request codes must stay distinct: the media screen uses the literal 2 in MediaClickListener
     * and onActivityResult, and camera and uncertify results are told apart from it only by these
     * numbers.
     */
    private val permissionRequestCode = 1
    private val cameraRequestCode = 3
    private val uncertifyRequestCode = 4

    /**
     * Loaded in onCreate from dvirId. Reading it, or the dvir getter, before then throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var dvirCache: DvirCache
    private var multiPane = true
    /**
     * Set by savePoint and cleared by saveDvir, so the DVIR-level DIRTY write happens once per
     * batch of point edits rather than once per edit.
     */
    private var dirty = false
    /**
     * Assigned in onAttach, which runs before onResume registers the observer with it.
     */
    private lateinit var contentResolver: ContentResolver
    private var cameraEnabled = false
    /**
     * The point the pending camera capture belongs to. It is set on the camera tap, before any
     * permission prompt, so the result can be attached to it.
     */
    private var mediaDvirPoint: DvirPoint? = null
    private var mediaUploader: DvirPointMediaDbHelper? = null
    /**
     * File uri created for the pending capture. Its path is reused when the photo comes back.
     */
    private var mediaUri: Uri? = null
    protected lateinit var dvirUtil: DvirManager
    protected var dvirId: Long = 0
        private set
    private lateinit var driverDailyUtil: DriverDailyManager
    /**
     * Shared by CameraClickListener and MediaClickListener, so a tap on either one blocks both for
     * the next second.
     */
    private var lastClickTime: Long = 0

    val dvir: Dvir
        get() = dvirCache.dvir

    val isMultiPane: Boolean
        get() = multiPane

    /**
     * Reloads only once the cache has been marked loaded. If getDvirById returns null, the cached
     * DVIR is left unchanged.
     */
    open fun refreshDvir() {
        if (dvirCache.isLoaded) {
            val updated = dvirUtil.getDvirById(dvirId)
            updated?.let { dvirCache.reload(it) }
        }
    }

    /**
     * Does nothing unless a point was saved since the last call. After the rest-state write the
     * flag is cleared before reloading, so a second call right after is a no-op.
     */
    private fun saveDvir() {
        if (dirty) {
            dvir.restState = RestState.DIRTY
            dvirUtil.dvirDbHelper.updateRestState(dvir)

            dirty = false

            val updated = dvirUtil.getDvirById(dvirId)
            updated?.let { dvirCache.reload(it) }
        }
    }

    /**
     * The Handler is bound to the Looper of the thread that constructs the fragment, and change
     * callbacks are posted there.
     */
    private val contentObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            // Only an exact match with the point table uri triggers a reload; the single-argument
            // callback forwards with no uri.
            if (uri == DvirPointTable.HELPER.contentUri) {
                refreshDvir()
            }
        }

        override fun onChange(selfChange: Boolean) {
            onChange(selfChange, null)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Uses the application context's resolver, which stays valid across detach and re-attach.
        contentResolver = appContext.contentResolver
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mediaUploader = appComponent.mediaUploader
        driverDailyUtil = appComponent.driverDailyUtil
        dvirUtil = appComponent.dvirUtil

        // The fragment cannot work without arguments. A missing "dvirId" key reads as 0, and a
        // missing "isMultiPane" falls back to true.
        arguments?.let {
            dvirId = it.getLong("dvirId")
            multiPane = it.getBoolean("isMultiPane", true)
        } ?: throw IllegalArgumentException("Arguments are required.")

        dvirCache = DvirCache.loadInstance(dvirId)

        // Checked once per creation. bindPointView combines it with the account setting to decide
        // whether to show the camera button.
        cameraEnabled = DeviceFeatures.hasCameraFeature(appContext)
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause, so point-table changes refresh the DVIR only
        // while the screen is resumed. Passing false means changes on descendant uris are not
        // reported.
        contentResolver.registerContentObserver(DvirPointTable.HELPER.contentUri, false, contentObserver)
    }

    override fun onPause() {
        super.onPause()
        contentResolver.unregisterContentObserver(contentObserver)
        // Runs after unregistering, so pending edits are flushed every time the screen leaves the
        // foreground.
        saveDvir()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Pending edits are flushed before the refresh item reaches super and any subclass
        // handling.
        if (item.itemId == R.id.menu_refresh) {
            saveDvir()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving these lets a camera result that arrives after recreation still reach the right
        // point and file.
        outState.putParcelable("media_uri", mediaUri)
        outState.putSerializable("mediaDvirPoint", mediaDvirPoint)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Only a recreated fragment has state to restore. On first creation both fields stay null
        // until a camera tap sets them.
        if (savedInstanceState != null) {
            mediaUri = savedInstanceState.getParcelable("media_uri")
            mediaDvirPoint = savedInstanceState.getSerializable(
                    "mediaDvirPoint"
            ) as DvirPoint?
        }
    }

    companion object {
        /**
         * Sentinel area used as the closing "Finish" row. bindAreaView detects it with ==, so it
         * must be this same instance unless DvirArea.equals says otherwise.
         */
        val finishArea: DvirArea = DvirArea().apply { name = "Finish" }
    }

    /**
     * Binds one area row, reusing the view and the holder kept in its tag when the list recycles
     * rows. For example, an area with 5 points and 3 completed formats the counter with (3, 5) and
     * shows pass-all. With 5 of 5 completed it shows uncheck-all instead. An area with no points
     * also counts as fully completed here, because 0 equals 0.
     */
    protected fun bindAreaView(view: View?, area: DvirArea, showFormName: Boolean): View {
        val totalPoints = area.dvirPoints.size
        val totalCompleted = area.completedPointsCount
        val completed = area.isComplete
        val areaTotalTemplate = getString(R.string.dvir_item_done_format)
        val completeColor = if (completed)
            android.R.color.holo_green_light
        else
            android.R.color.transparent

        val rowView = view ?: layoutInflater.inflate(R.layout.insp_areas_list_row, null)
        val holder = if (rowView.tag == null) {
            val tmpHolder = DvirAreaHolder(rowView)
            rowView.tag = tmpHolder
            tmpHolder
        } else {
            rowView.tag as DvirAreaHolder
        }

        // The pass-all button appears only when the account allows it. Uncheck-all does not depend
        // on this setting.
        val canEdit = acctPropUtils.isInspectionCheckAllShown

        if (showFormName && area != DvirBaseFragment.finishArea) {
            holder.separatorView.visibility = View.VISIBLE
            val form = dvirCache.getForm(area.dvirFormId)
            holder.separatorView.text = form?.name
        } else {
            holder.separatorView.visibility = View.GONE
        }

        holder.areaNameView.text = area.name

        val remaining = String.format(areaTotalTemplate, totalCompleted, totalPoints)
        holder.remainingView.text = remaining
        holder.remainingView.visibility = View.VISIBLE
        holder.separatorLine.visibility = View.VISIBLE

        val uncheckAllButton = holder.uncheckAllButton
        uncheckAllButton.visibility = if (totalCompleted == area.dvirPoints.size) View.VISIBLE else View.GONE
        // Pass-all is shown only when editing is allowed and uncheck-all is hidden, so at most one
        // of the two buttons is visible.
        holder.passAllButton.visibility = if (!canEdit || uncheckAllButton.visibility != View.GONE) View.GONE else View.VISIBLE


        holder.passAllButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // A certified DVIR cannot be changed directly. The tap opens the uncertify
                // confirmation instead.
                if (dvir.isCertified) {
                    showUncertifyDialog()
                } else {
                    // Saves the whole area as passed and marks its form DIRTY. isLoaded is set so
                    // the next refreshDvir, which the observer triggers, actually reloads. Only
                    // the two buttons are swapped here; the counter text is not redrawn.
                    dvirUtil.saveArea(area)
                    val dvirForm = dvirCache.getForm(area.dvirFormId)
                    dvirForm?.let { form ->
                        form.restState = RestState.DIRTY
                        dvirUtil.dvirFormDbHelper.updateRestState(form)
                        dvirCache.isLoaded = true
                    }
                    uncheckAllButton.visibility = View.VISIBLE
                    holder.passAllButton.visibility = View.GONE
                }
            }
        })
        holder.uncheckAllButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (dvir.isCertified) {
                    showUncertifyDialog()
                } else {
                    // Mirror of pass-all: clears the area's answers, marks the form DIRTY and
                    // swaps the buttons back.
                    dvirUtil.deleteArea(area)
                    val dvirForm = dvirCache.getForm(area.dvirFormId)
                    dvirForm?.let { form ->
                        form.restState = RestState.DIRTY
                        dvirUtil.dvirFormDbHelper.updateRestState(form)
                        dvirCache.isLoaded = true
                    }

                    uncheckAllButton.visibility = View.GONE
                    holder.passAllButton.visibility = View.VISIBLE
                }
            }
        })

        // In single-pane mode, unfinished rows take the theme's primary color with white names. In
        // multi-pane mode, unfinished rows are transparent. Finished rows are green in both modes.
        if (!multiPane) {
            val tmpColor: Int
            tmpColor = if (completed)
                ContextCompat.getColor(appContext, completeColor)
            else
                VbusServiceManager.resolveThemeAttribute(requireContext(), R.attr.colorPrimary)

            rowView.setBackgroundColor(tmpColor)
            holder.areaNameView.setTextColor(ContextCompat.getColor(appContext, R.color.White))
        } else {
            rowView.setBackgroundColor(
                    ContextCompat.getColor(
                            appContext, completeColor
                    )
            )
        }

        // Applied after the color logic, so for the Finish row the rounded background replaces the
        // color set above, and its counter, buttons and separator are all hidden.
        if (area == DvirBaseFragment.finishArea) {
            holder.areaNameView.text = appContext.getString(R.string.finish)
            holder.areaNameView.setTextColor(
                    ContextCompat.getColor(
                            appContext, R.color.listRowtextColorPrimary
                    )
            )
            holder.areaNameView.gravity = Gravity.CENTER
            holder.remainingView.visibility = View.GONE
            holder.passAllButton.visibility = View.GONE
            holder.uncheckAllButton.visibility = View.GONE
            holder.separatorLine.visibility = View.GONE
            rowView.setBackgroundResource(R.drawable.btn_round_corners)
        } else {
            // Resets centering that a recycled view may still carry from having shown the Finish
            // row.
            holder.areaNameView.gravity = Gravity.START
        }

        return rowView
    }

    /**
     * Binds one point row. index picks the stripe: even indexes use the first drawable and odd
     * ones the second, so index 3 gets list_view_even_row. When the point has no answer yet, the
     * last stored point for the same area name and equipment decides the severity and repair
     * display.
     */
    protected fun bindPointView(
        view: View?,
        originalPoint: DvirPoint,
        index: Int,
        dvirAreaName: String,
        equipmentId: Long
    ): View {

        val rowColors = intArrayOf(
                R.drawable.list_view_odd_row,
                R.drawable.list_view_even_row
        )

        val colorIndex = index % 2
        val existingPoint = dvirUtil.dvirPointDbHelper.getLastPointForArea(originalPoint, dvirAreaName, equipmentId)
        // An unanswered point shows the state of the point stored earlier
        val dvirPoint = if (existingPoint != null && originalPoint.value == null)
            existingPoint
        else
            originalPoint
        val rowView = view ?: layoutInflater.inflate(R.layout.dvir_point_row, null)
        val holder: DvirPointHolder
        if (rowView.tag == null) {
            holder = DvirPointHolder(rowView)
            rowView.tag = holder
        } else {
            holder = rowView.tag as DvirPointHolder
        }

        holder.itemLayout.setBackgroundResource(rowColors[colorIndex])

        // A fresh adapter is created on every bind. Its isReady flag is what lets the selection
        // listener skip the selection made while binding.
        val severityAdapter = SeverityListAdapter(activity)
        holder.severitySpinner.adapter = severityAdapter

        // Reset to NEUTRAL first, because a recycled row would otherwise keep the previous point's
        // state when this point has no value.
        holder.editorCheckBox.setValue(TriStateValue.NEUTRAL)
        if (!TextUtils.isEmpty(originalPoint.value)) {
            val triState = TriStateValue.fromLabel(originalPoint.value!!)
            holder.editorCheckBox.setValue(triState)
        }

        holder.editorCheckBox.setListener(object : TriStateCheckBox.TriStateListener {
            override fun onValueChanged(triStateValue: TriStateValue) {
                // Marking a point defective defaults its severity to LOW, and any other answer
                // clears it. The icon is rebound before the new label is stored and saved.
                originalPoint.severity = if (triStateValue === TriStateValue.DEFECTIVE) DvirPointSeverity.LOW else null
                bindSeverity(severityAdapter, originalPoint, holder)
                originalPoint.value = triStateValue.label
                savePoint(originalPoint)
            }
        })

        holder.subItemNameText.apply {
            visibility = View.VISIBLE
            text = originalPoint.itemName
        }

        holder.subItemImage.visibility = View.GONE

        // The repair panel appears only when the earlier stored point had a severity and this
        // point is still unanswered. The severity icon is then disabled so the earlier result
        // cannot be edited from here.
        val counterMeasure = existingPoint?.severity

        bindSeverity(severityAdapter, dvirPoint, holder)
        if (counterMeasure != null &&
                originalPoint.value == null) {

            // Uses the string resource of the repaired status, or "No update" when none was
            // recorded.
            val status = dvirPoint.repairedStatus?.let { getString(it.stringResId) } ?: "No update"
            val notes = dvirPoint.repairNotes

            holder.repairUpdateLayout.apply {
                visibility = View.VISIBLE
            }
            holder.repairStatusText.text = status
            holder.repairNotesText.apply {
                text = notes
                visibility = if (TextUtils.isEmpty(notes)) View.GONE else View.VISIBLE
            }
            holder.severityIcon.isEnabled = false
        } else {
            holder.repairUpdateLayout.visibility = View.GONE
            holder.severityIcon.isEnabled = true
        }

        holder.severityIcon.setOnClickListener(SpinnerClickListener(holder))

        holder.severitySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(adapterView: AdapterView<*>) {}

            // The icon follows every selection, but a severity is saved only for a user selection
            // on a point whose value is "false" in any letter case. isReady is set after the
            // check, so the binding-time selection is the one skipped.
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {

                val adapter = adapterView.adapter as SeverityListAdapter
                val iconRes = adapter.getIconResId(i)
                holder.severityIcon.setImageResource(iconRes)

                // The first selection comes from binding the row, not from the user
                if (adapter.isReady && originalPoint.value != null && "false".equals(originalPoint.value, true)) {
                    originalPoint.severity = adapter.getSeverity(i)
                    savePoint(originalPoint)
                }
                adapter.isReady = true
            }
        }

        // Shown only when the device has a camera and the account enables DVIR photos.
        if (cameraEnabled && acctPropUtils.isDvirCameraShown)
            holder.cameraButton.visibility = View.VISIBLE
        else
            holder.cameraButton.visibility = View.GONE

        holder.cameraButton.setOnClickListener(CameraClickListener(originalPoint))

        // Badge with the number of attached media. It is blanked and hidden at zero so a recycled
        // row does not keep an old count.
        val mediaCount = originalPoint.media.size
        if (mediaCount > 0) {
            holder.imageCountText.visibility = View.VISIBLE
            holder.imageCountText.text = mediaCount.toString()
        } else {
            holder.imageCountText.visibility = View.GONE
            holder.imageCountText.text = ""
        }

        // Both the button and the comment text open the media screen. The button is hidden once
        // comments exist, leaving the text as the tap target.
        holder.commentsButton.setOnClickListener(MediaClickListener(originalPoint))
        holder.commentsText.setOnClickListener(MediaClickListener(originalPoint))

        val comments = originalPoint.comments
        holder.commentsText.text = comments
        if (!TextUtils.isEmpty(comments)) {
            holder.commentsButton.visibility = View.GONE
        } else {
            holder.commentsButton.visibility = View.VISIBLE
        }

        holder.uncertifyOverlay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showUncertifyDialog()
            }
        })
        // Covers the row of a certified DVIR, so any tap there asks to uncertify rather than
        // editing.
        holder.uncertifyOverlay.visibility = if (dvir.isCertified) View.VISIBLE else View.GONE

        return rowView
    }

    /**
     * A null severity makes the icon INVISIBLE, keeping its space in the layout. Otherwise the
     * icon and the spinner selection follow the severity's position in the adapter.
     */
    private fun bindSeverity(
        severityAdapter: SeverityListAdapter,
        dvirPoint: DvirPoint,
        holder: DvirPointHolder
    ) {
        val severity = dvirPoint.severity
        severity?.let {
            val severityPos = severityAdapter.indexOfSeverity(it)
            holder.severityIcon.visibility = View.VISIBLE
            holder.severityIcon.setImageResource(severityAdapter.getIconResId(severityPos))
            holder.severitySpinner.setSelection(severityPos)
        } ?: run { holder.severityIcon.visibility = View.INVISIBLE }
    }

    /**
     * Every point edit funnels through here. It writes the point, updates the cache, and marks the
     * owning form DIRTY when both its area and form are found in the cache. The DVIR itself is
     * only marked later, by saveDvir.
     */
    private fun savePoint(point: DvirPoint) {
        dirty = true
        dvirUtil.savePoint(point)
        dvirCache.updatePoint(point)

        val area = dvirCache.getArea(point.areaId)
        area?.let { dvirArea ->
            val form = dvirCache.getForm(dvirArea.dvirFormId)
            form?.let {
                it.restState = RestState.DIRTY
                dvirUtil.dvirFormDbHelper.updateRestState(it)
            }
        }
    }

    private inner class SpinnerClickListener(private val holder: DvirPointHolder) : View.OnClickListener {
        override fun onClick(view: View) {
            // The spinner is opened programmatically, so the icon acts as its visible handle.
            holder.severitySpinner.performClick()
        }
    }

    private inner class CameraClickListener(private val dvirPoint: DvirPoint) : View.OnClickListener {
        /**
         * elapsedRealtime is monotonic, so the one-second debounce is not affected by wall-clock
         * changes.
         */
        override fun onClick(arg0: View) {
            // Ignore repeated clicks within one second
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return

            lastClickTime = SystemClock.elapsedRealtime()

            mediaDvirPoint = dvirPoint

            // Without the permission, the capture starts only from the grant callback. A denial
            // leaves mediaDvirPoint set but takes no further action.
            if (PermissionHelper.hasPermission(appContext,
                            Permission.Camera)) {
                launchCameraIntent()
            } else {
                val permissionHelper = PermissionHelper(requireActivity())
                permissionHelper.requestPermissions(
                    arrayOf(Permission.Camera),
                    permissionRequestCode,
                    object : PermissionCallback {
                        override fun onPermissionsGranted(id: Int, grantedPermissions: List<Permission>) {
                            launchCameraIntent()
                        }

                        override fun onPermissionsDenied(id: Int, deniedPermissions: List<Permission>) {
                            // Nothing to do.
                        }
                    }
                )
            }
        }
    }

    /**
     * Opens the comments and media editor for one point. The point's localId travels as the
     * message id and is parsed back with toLong when the result arrives.
     */
    private inner class MediaClickListener(private val dvirPoint: DvirPoint) : View.OnClickListener {

        override fun onClick(view: View) {
            // Ignore repeated clicks within one second
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return

            lastClickTime = SystemClock.elapsedRealtime()

            val mediaMessage = MediaMessage()
                    .setItemName(dvirPoint.itemName)
                    .setComments(dvirPoint.comments)
                    .setMediaList(dvirPoint.media)

            mediaMessage.id = dvirPoint.localId.toString()

            val intent = Intent(appContext, MediaReportActivity::class.java)
            intent.putExtra("mediaMessage", mediaMessage)
            intent.putExtra("showCamera", acctPropUtils.isDvirCameraShown)
            startActivityForResult(intent, 2)
        }
    }

    private fun launchCameraIntent() {
        // Does nothing once the fragment is detached, for example when a permission grant arrives
        // late.
        if (isAdded) {
            // mediaUri is assigned before the intent starts, so onSaveInstanceState can keep it
            // while the camera app is in front.
            mediaUri = MediaFileUtils.createMediaUri(appContext, MediaFileUtils.MediaType.IMAGE)

            try {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // The camera app gets the file through the FileProvider; mediaUri keeps the file path.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, VtFileUtils.getFileUri(appContext, File(mediaUri!!.path!!)))
                startActivityForResult(intent, cameraRequestCode)
            } catch (e: ActivityNotFoundException) {
                val msg = appContext.getString(R.string.error_no_camera_application_installed)
                ErrorMessageDialog.newInstance(msg).show(requireFragmentManager(), "ActivityNotFoundError")
                Log.e(logTag, msg, e)
            }
        }
    }

    private fun showUncertifyDialog() {
        val dialog = ConfirmDialog.newInstance(
                resources.getString(R.string.uncertify_dvir),
                resources.getString(R.string.warning_confirm_uncertify_dvir), null)
        // Targeting this fragment routes the dialog's answer to onActivityResult under
        // uncertifyRequestCode.
        dialog.setTargetFragment(this, uncertifyRequestCode)
        dialog.show(requireFragmentManager(), "UnCertifyInspectionDialog")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Media editor result. The point is reloaded by localId so its other fields come from the
        // database, then its comments and media are overwritten and saved. Removed media entries
        // are deleted by their localId. Results other than RESULT_OK change nothing.
        if (requestCode == 2 && data != null) {
            val mediaMessage = data.extras!!.get("mediaMessage") as MediaMessage?

            mediaMessage?.let {
                if (resultCode == Activity.RESULT_OK) {
                    val localId = it.id.toLong()
                    val pointTmp = dvirUtil.getDvirPointById(localId)
                    pointTmp?.let { p ->
                        p.comments = it.comments
                        p.media = it.mediaList
                        savePoint(p)
                    }

                    for (toDelete in it.removedMedia) {
                        mediaUploader?.deleteByRemoteId(toDelete.localId)
                    }
                }
            }
        } else if (requestCode == cameraRequestCode) {
            when (resultCode) {
                // A capture is attached only when both the target point and the file uri are
                // known. The media is added to the gallery and saved with the point.
                Activity.RESULT_OK -> {
                    mediaDvirPoint?.let { mpoint ->
                        mediaUri?.let { muri ->
                            val media = Media(muri)
                            mpoint.media.add(media)
                            MediaFileUtils.addToGallery(media, appContext)

                            savePoint(mpoint)
                        }
                    }

                }

                Activity.RESULT_CANCELED -> Toast.makeText(activity, "Action cancelled",
                        Toast.LENGTH_LONG
                ).show()

                else -> Toast.makeText(activity, "Image Capture Failed", Toast.LENGTH_LONG).show()
            }
        } else if (requestCode == uncertifyRequestCode) {
            when (resultCode) {
                // Uncertifying clears the end time, reopens the DVIR as IN_PROGRESS, deletes its
                // stored file and forces a cache reload. It then resets the driver's daily record
                // for the HOS day containing the DVIR's start time. Any other result leaves the
                // DVIR certified.
                Activity.RESULT_OK -> {
                    dvir.apply {
                        endTime = null
                        status = DvirStatus.IN_PROGRESS
                    }
                    dvirUtil.updateDvir(dvir)
                    dvirUtil.deleteDvirFile(userSession.account, dvir)
                    dvirCache.isLoaded = true
                    refreshDvir()

                    val hosDay = hosAlg.getDailyAt(dvir.startTime)
                    driverDailyUtil.resetDaily(userSession, hosDay)
                    Toast.makeText(activity, resources.getString(R.string.message_dvir_uncertified), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Views are looked up once per inflated row. The !! makes a layout missing any of these ids
     * fail when the holder is created.
     */
    private inner class DvirAreaHolder(row: View) {
        val areaNameView: TextView = row.findViewById(R.id.insp_area_list_area_name)!!
        val remainingView: TextView = row.findViewById(R.id.insp_area_list_remaining)!!
        val separatorView: TextView = row.findViewById(R.id.insp_form_name_separator)!!
        val passAllButton: Button = row.findViewById(R.id.insp_pass_all)!!
        val uncheckAllButton: Button = row.findViewById(R.id.insp_unchck_all)!!
        val separatorLine: LinearLayout = row.findViewById(R.id.horizontalSeparator)!!
    }

    /**
     * Cached in the row's tag by bindPointView. Every field must exist in dvir_point_row or
     * creating the holder throws.
     */
    private inner class DvirPointHolder(row: View) {
        val commentsButton: View = row.findViewById(R.id.btnComments)!!
        val cameraButton: ImageButton = row.findViewById(R.id.btnCamera)!!
        val editorCheckBox: TriStateCheckBox = row.findViewById(R.id.editor)!!
        val severityIcon: ImageView = row.findViewById(R.id.ivSeverity)!!
        val subItemImage: ImageView = row.findViewById(R.id.lblSubItemImage)!!
        val itemLayout: LinearLayout = row.findViewById(R.id.itemLayout)!!
        val repairUpdateLayout: LinearLayout = row.findViewById(R.id.llRepairUpdate)!!
        val severitySpinner: Spinner = row.findViewById(R.id.spnSeverity)!!
        val commentsText: TextView = row.findViewById(R.id.tvComments)!!
        val imageCountText: TextView = row.findViewById(R.id.txtImageCount)!!
        val repairNotesText: TextView = row.findViewById(R.id.lblRepairNotes)!!
        val repairStatusText: TextView = row.findViewById(R.id.lblRepairStatus)!!
        val subItemNameText: TextView = row.findViewById(R.id.lblSubItemName)!!
        val uncertifyOverlay: View = row.findViewById(R.id.uncertifyOverlay)!!
    }
}
