/*
 * Builds a PDF report of vehicle inspection records (DVIRs) for a driver's daily log, with one
 * section per DVIR. prepare walks the DVIR list, and for each one groupDvirPoints first rebuilds
 * shared state: the forms map, the list of points with notes or photos, and currentDvir.
 * fillHeader, addForms, addFooter and addNotesSection then read that state, in that order, and
 * append inflated Android views to the PdfPrinter. Inspection points are merged by form, area and
 * point name, and each point shows one status icon per inspector type and inspection type. Unless
 * setFinished(true) was called first, the finished document is written to a file named from the
 * account and the first DVIR.
 */
package com.solnonia.vtlib.form.pdf

import com.solnonia.hos.model.impl.RegulationMode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.impl.AssetType
import com.solnonia.hos.model.impl.Country
import com.solnonia.hos.model.impl.OdometerUnits
import com.solnonia.vtlib.R
import com.solnonia.vtlib.form.model.InspectionType
import com.solnonia.vtlib.form.model.InspectorType
import com.solnonia.vtlib.form.view.TriStateValue
import com.solnonia.vtlib.media.MediaFileUtils
import com.solnonia.vtlib.model.impl.Dvir
import com.solnonia.vtlib.model.impl.DvirCondition
import com.solnonia.vtlib.model.impl.DvirPoint
import com.solnonia.vtlib.util.OdometerCalculator
import com.solnonia.vtlib.util.VbusServiceManager
import com.solnonia.vtlib.util.VtFileUtils
import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder
import org.joda.time.DateTime
import java.io.File
import java.io.FileNotFoundException

class DvirPdfReport(
    context: Context, private val daily: IDriverDaily, private val dvirList: List<Dvir>,
    private val pdfDocument: PdfPrinter = PdfPrinter(context, null)
) : FormBaseController(context) {

    /**
     * Maps each form name to its area groups. groupDvirPoints rebuilds it for every DVIR and
     * addForms reads it, so addForms must not run before groupDvirPoints. Because it is a HashMap,
     * forms print in hash order, not in the order they appear in the DVIR.
     */
    private lateinit var forms: HashMap<String, List<AreaGroup>>
    /**
     * Holds the points of the current DVIR that have a comment or at least one media file.
     * addNotesSection prints them on their own page.
     */
    private lateinit var dvirPointsNotesAndPhotos: ArrayList<DvirPoint>
    /**
     * groupDvirPoints sets this to the first element of dvirList on every call. The header's
     * location, VIN, plates, odometer override and end time, and the footer's signature, therefore
     * come from the first DVIR on every page.
     */
    private var currentDvir: Dvir? = null
    /**
     * When true, prepare lays out the pages but skips writing the file.
     */
    private var finished = false
    private var postTripDvir: Dvir? = null

    fun setFinished(finished: Boolean) {
        this.finished = finished
    }

    /**
     * For each DVIR, groupDvirPoints must run first because the later steps read the state it
     * fills. Each DVIR starts on a fresh page, and its notes section starts one more page when it
     * has content. If dvirList is empty and finished is false, dvirList[0] throws.
     */
    @Throws(FileNotFoundException::class)
    override fun prepare() {
        dvirList.forEach { dvir ->
            groupDvirPoints(dvir)

            pdfDocument.startNewPage()
            fillHeader(dvir)
            addForms()
            addFooter(dvir)
            addNotesSection()
        }

        if (!finished) {
            // The file name comes from the first DVIR only, even when the report covers several
            // DVIRs.
            val filePath = VtFileUtils.getDvirFileName(userSession.accountName, dvirList[0])
            pdfDocument.writeToFile(filePath)
        }
    }

    /**
     * Fills the header layout with carrier, driver, asset, odometer and time fields, then adds it
     * to the current page.
     */
    private fun fillHeader(dvir: Dvir) {
        val headerView = layoutInflater.inflate(R.layout.hos_pdf_dvir_header_layout, null)
        val finishView = layoutInflater.inflate(R.layout.hos_pdf_dvir_finish_layout, null)
        val vin = joinAssetNames(currentDvir!!, AssetType.Vehicle)
        // Takes the first vehicle odometer built from the daily and the HOS history in ELD mode.
        // If none exists, it falls back to a default VehicleOdometer.
        val odometer = OdometerCalculator
            .buildVehicleOdometers(daily, userSession.hosAlgorithm.history, RegulationMode.ELD)
            .firstOrNull()
            ?: OdometerCalculator.VehicleOdometer()
        // The mileage used is, in order of priority: the DVIR's own odometerKm, then the slip-seat
        // end odometer if flagged, then the end odometer. For example, with end 1000, slip-seat
        // end 1200 flagged and odometerKm NaN, the result is 1200; with odometerKm 1300, the
        // result is 1300.
        var mileage = odometer.endOdometerKmValue.toDouble()
        val isSlipSeat = odometer.isSlipSeatingFlag
        val slipSeatingMileage = odometer.slipSeatingEndOdometerKmValue.toDouble()

        if (isSlipSeat) {
            mileage = slipSeatingMileage
        }

        // NaN marks an odometer that was not recorded on the DVIR.
        if (!java.lang.Double.isNaN(currentDvir!!.odometerKm)) {
            mileage = currentDvir!!.odometerKm
        }

        val odometerUnits = userSession.userPreferenceUtil.odometerUnits
        // Mileage is kept in kilometres, converted to the user's preferred units, then rounded to
        // a whole number; for example, 99.6 becomes 100.
        val odometerValue = Math.round(
            VbusServiceManager.convertOdometer(mileage, OdometerUnits.KILOMETERS, odometerUnits)
        )

        var dateOfInspection = dvir.startTime.toString("MM/dd/YY")
        var startInspectionTime = dvir.startTime.toString("MM/dd/YY hh:mm a")

        // A start time equal to DateTime(0L) is treated as unset, so both the date and the start
        // time print blank.
        if (dvir.startTime == DateTime(0L)) {
            startInspectionTime = ""
            dateOfInspection = ""
        }

        // The end time is read from currentDvir, not from dvir. It stays null when endTime is null
        // and becomes blank when it equals DateTime(0L).
        var endInspectionTime: String? = currentDvir?.endTime?.toString("MM/dd/YY hh:mm a")

        if (currentDvir?.endTime == DateTime(0L)) {
            endInspectionTime = ""
        }

        headerView.findViewById<View>(R.id.carrierNameTv)!!.apply {
            (this as TextView).text = daily.timeZoneId
        }

        headerView.findViewById<View>(R.id.usDotNumberTv)!!.apply {
            (this as TextView).text = daily.driverName
        }

        headerView.findViewById<View>(R.id.driverNameTv)!!.apply {
            (this as TextView).text = daily.homeTerminal
        }

        headerView.findViewById<View>(R.id.locationTv)!!.apply {
            (this as TextView).text = currentDvir?.location
        }

        // When no vehicle asset is attached, both the value and its title are hidden with GONE, so
        // the row takes no space.
        headerView.findViewById<View>(R.id.truckTractorIdTv)!!.apply {
            (this as TextView).text = joinAssetNumbers(dvir, AssetType.Vehicle)
            if ((text == null) || text.isBlank()) {
                headerView.findViewById<TextView>(R.id.trucktrailerTitle)!!.visibility = View.GONE
                visibility = View.GONE
            }
        }

        // The trailer row follows the same rule: the value and its title are hidden together when
        // the string is blank.
        headerView.findViewById<View>(R.id.trailerIdTv)!!.apply {
            (this as TextView).text = joinAssetNumbers(dvir, AssetType.Trailer)
            if ((text == null) || text.isBlank()) {
                headerView.findViewById<TextView>(R.id.traileridTitleTV)!!.visibility = View.GONE
                visibility = View.GONE
            }
        }

        // For Canada, the government notice text is set and the two license plate rows are shown
        // with the plates of currentDvir's assets.
        if (userPreferenceUtil.country == Country.Canada) {
            with(finishView.findViewById<View>(R.id.governmentNoticeTV)!!) {
                visibility = View.VISIBLE

                (this as TextView).setText(R.string.pdf_daily_log_dvir_sub_title_can)
            }

            headerView.findViewById<View>(R.id.licensePlateLL)!!.visibility = View.VISIBLE
            headerView.findViewById<View>(R.id.trailerLicensePlateLL)!!.visibility = View.VISIBLE
            headerView.findViewById<View>(R.id.licensePlateTv)!!.apply {
                (this as TextView).text = joinLicensePlates(currentDvir!!, AssetType.Vehicle)
            }
            headerView.findViewById<View>(R.id.trailerLicensePlateTv)!!.apply {
                (this as TextView).text = joinLicensePlates(currentDvir!!, AssetType.Trailer)
            }
        } else {
            // INVISIBLE hides the plate rows but keeps their space, so the header layout does not
            // shift outside Canada.
            headerView.findViewById<View>(R.id.licensePlateLL)!!.visibility = View.INVISIBLE
            headerView.findViewById<View>(R.id.trailerLicensePlateLL)!!.visibility = View.INVISIBLE
        }

        (headerView.findViewById<View>(R.id.vinNumberTv) as TextView).text =
            if (vin.isBlank()) "None" else vin

        (headerView.findViewById<View>(R.id.odometerReadingTv) as TextView).text =
            "$odometerValue ${odometerUnits.label}"

        (headerView.findViewById<View>(R.id.startInspectionTv) as TextView).text = startInspectionTime
        (headerView.findViewById<View>(R.id.endInspectionTv) as TextView).text = endInspectionTime

        (headerView.findViewById<View>(R.id.dateOfInspectionTv) as TextView).text = dateOfInspection

        pdfDocument.addView(headerView)
    }

    /**
     * Emits a form title for each form, then for each of its areas an area title followed by that
     * area's point rows.
     */
    private fun addForms() {
        forms.entries.forEach { entry ->
            pdfDocument.addView(inflateFormView(entry.key))

            entry.value.forEach { areaGroup ->
                pdfDocument.addView(inflateAreaView(areaGroup.areaName))
                addPointRows(areaGroup.pointGroups)
            }
        }
    }

    /**
     * Lays out point groups two per wrapper view. Odd positions go into the left column and even
     * positions into the right one. A wrapper is flushed to the PDF after its right item, or after
     * the last item. For example, with 3 groups: items 1 and 2 fill one wrapper with its divider
     * GONE, then item 3 fills the left side of a second wrapper with its divider VISIBLE, leaving
     * the right side empty.
     */
    private fun addPointRows(pointGroups: List<PointGroup>) {
        var pointWrapperView: View? = null
        var itemCounter = 0

        pointGroups.forEach { pointGroup ->
            itemCounter++

            // If wrapper isn't initialized, start a new row of two point groups
            if (pointWrapperView == null) {
                pointWrapperView =
                    layoutInflater.inflate(R.layout.hos_pdf_dvir_items_wrapper, null)
            }

            val leftRight: ViewGroup = if (itemCounter % 2 != 0) {
                pointWrapperView!!.findViewById(R.id.left)!!
            } else {
                pointWrapperView!!.findViewById(R.id.right)!!
            }

            // The row is inflated against the column so it takes that parent's layout params.
            // attachToRoot is false because the row is added explicitly after it is filled.
            val row = layoutInflater.inflate(
                R.layout.hos_pdf_dvir_item_row, leftRight, false
            ) as ViewGroup
            row.findViewById<View>(R.id.itemNameTv)!!.apply {
                (this as TextView).text = pointGroup.pointName
            }

            // Each inspector type present sets its three icons: pre-trip, post-trip and ad hoc. An
            // inspector type with no entry keeps the layout's default icons. A slot never recorded
            // stays NEUTRAL and shows the neutral icon.
            pointGroup.statusesByInspector.entries.forEach { inspectorStatuses ->
                var status = inspectorStatuses.value.preTrip

                when (inspectorStatuses.key) {
                    InspectorType.DRIVER -> {
                        row.findViewById<View>(R.id.driverPreTripPointFeedbackIv)!!.apply {
                            (this as ImageView).setImageResource(
                                statusImageResource(status)
                            )
                        }
                    }
                    InspectorType.MECHANIC -> {
                        row.findViewById<View>(R.id.mechanicPreTripPointFeedbackIv)!!.apply {
                            (this as ImageView).setImageResource(
                                statusImageResource(status)
                            )
                        }
                    }
                    InspectorType.OTHER -> {
                        row.findViewById<View>(R.id.otherPreTripPointFeedbackIv)!!.apply {
                            (this as ImageView).setImageResource(
                                statusImageResource(status)
                            )
                        }
                    }
                }

                status = inspectorStatuses.value.postTrip

                when (inspectorStatuses.key) {
                    InspectorType.DRIVER -> {
                        row.findViewById<View>(R.id.driverPostTripPointFeedbackIv)!!.apply {
                            (this as ImageView).setImageResource(
                                statusImageResource(status)
                            )
                        }
                    }
                    InspectorType.MECHANIC -> {
                        row.findViewById<View>(R.id.mechanicPostTripPointFeedbackIv)!!.apply {
                            (this as ImageView).setImageResource(
                                statusImageResource(status)
                            )
                        }
                    }
                    InspectorType.OTHER -> {
                        row.findViewById<View>(R.id.otherPostTripPointFeedbackIv)!!.apply {
                            (this as ImageView).setImageResource(
                                statusImageResource(status)
                            )
                        }
                    }
                }

                status = inspectorStatuses.value.adhoc

                when (inspectorStatuses.key) {
                    InspectorType.DRIVER -> {
                        row.findViewById<View>(R.id.driverAdhocPointFeedbackIv)!!.apply {
                            (this as ImageView).setImageResource(
                                statusImageResource(status)
                            )
                        }
                    }
                    InspectorType.MECHANIC -> {
                        row.findViewById<View>(R.id.mechanicAdhocPointFeedbackIv)!!.apply {
                            (this as ImageView).setImageResource(
                                statusImageResource(status)
                            )
                        }
                    }
                    InspectorType.OTHER -> {
                        row.findViewById<View>(R.id.otherAdhocPointFeedbackIv)!!.apply {
                            (this as ImageView).setImageResource(
                                statusImageResource(status)
                            )
                        }
                    }
                }
            }

            leftRight.addView(row)

            // If this is the second item in a list or the total items, separate the wrapper from
            // opposing rows
            if ((itemCounter % 2 == 0) || (itemCounter == pointGroups.size)) {
                val divider = pointWrapperView!!.findViewById<View>(R.id.wrapperDivider)!!
                divider.visibility = if (itemCounter == pointGroups.size) View.VISIBLE else View.GONE

                pdfDocument.addView(pointWrapperView!!)
                pointWrapperView = null
            }
        }
    }

    /**
     * Builds the closing block: general remarks, a tick on the matching condition box, the
     * government notice, and the signature.
     */
    private fun addFooter(dvir: Dvir) {
        val footerView = layoutInflater.inflate(R.layout.hos_pdf_dvir_finish_layout, null)

        footerView.findViewById<View>(R.id.remarksTv)!!.apply {
            (this as TextView).text = dvir.generalComments
        }

        // The same checked drawable marks whichever condition box matches. The other boxes keep
        // whatever their layout defines.
        val defectsCorrectedResId = R.drawable.insp_checked
        when (dvir.condition) {
            DvirCondition.DEFECTS_CORRECTED ->
                footerView.findViewById<View>(R.id.dvirDefectsCorrectedIv)!!.apply {
                    (this as ImageView).setImageResource(defectsCorrectedResId)
                }
            DvirCondition.UNSATISFACTORY ->
                footerView.findViewById<View>(R.id.dvirConditionUnsatisfactoryIv)!!.apply {
                    (this as ImageView).setImageResource(defectsCorrectedResId)
                }
            DvirCondition.SATISFACTORY ->
                footerView.findViewById<View>(R.id.dvirConditionSatisfactoryIv)!!.apply {
                    (this as ImageView).setImageResource(defectsCorrectedResId)
                }
            DvirCondition.NO_DEFECT_FOUND ->
                footerView.findViewById<View>(R.id.dvirNoDefectFoundIv)!!.apply {
                    (this as ImageView).setImageResource(defectsCorrectedResId)
                }
        }

        with(footerView.findViewById<View>(R.id.governmentNoticeTV)!!) {
            visibility = if (userPreferenceUtil.country == Country.Canada) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        // The signature image and date come from currentDvir, while the signature label follows
        // this dvir's inspector type.
        val signatureBitmap: Bitmap?
        val signature = currentDvir?.signature

        if (signature != null) {
            signatureBitmap = MediaFileUtils.loadBitmap(signature)
        } else {
            signatureBitmap = null
        }

        // Unlike the header, the signature date is not blanked when the end time equals
        // DateTime(0L).
        val signatureDate = currentDvir?.endTime?.toString("MM/dd/YY")

        val signatureLabelId: Int

        // Any inspector type other than DRIVER or MECHANIC gets the "other" signature label.
        when (dvir.inspectorType) {
            InspectorType.DRIVER -> signatureLabelId = R.string.pdf_daily_log_dvir_driver_signature
            InspectorType.MECHANIC -> signatureLabelId = R.string.pdf_daily_log_dvir_mechanic_signature
            else -> signatureLabelId = R.string.pdf_daily_log_dvir_other_signature
        }

        (footerView.findViewById<View>(R.id.signatureLabelTv) as TextView)
            .text = appContext.getString(signatureLabelId)
        (footerView.findViewById<View>(R.id.dvirSignatureIv) as ImageView)
            .setImageBitmap(signatureBitmap)
        (footerView.findViewById<View>(R.id.dvirSignatureDateTv) as TextView)
            .text = signatureDate

        pdfDocument.addView(footerView)
    }

    /**
     * Does nothing when no point has notes or photos. Otherwise it starts a new page with a title,
     * then prints each point's name, condition text, comment and photos.
     */
    private fun addNotesSection() {
        if (dvirPointsNotesAndPhotos.isEmpty()) {
            return
        }

        pdfDocument.startNewPage()
        val titleView = layoutInflater.inflate(R.layout.hos_pdf_dvir_notes_photos_title, null)
        pdfDocument.addView(titleView)

        dvirPointsNotesAndPhotos.forEach { point ->
            val pointNotesView = layoutInflater.inflate(R.layout.hos_pdf_dvir_notes, null)

            val nameView = pointNotesView.findViewById<TextView>(R.id.pointName)!!
            val conditionView = pointNotesView.findViewById<TextView>(R.id.pointCondition)!!
            val noteView = pointNotesView.findViewById<TextView>(R.id.pointNote)!!
            // A null or empty status label becomes NEUTRAL, which prints as an empty condition
            // text. Any other label is parsed with TriStateValue.fromLabel.
            val status = point.status.run {
                return@run if (isNullOrEmpty()) {
                    TriStateValue.NEUTRAL
                } else {
                    TriStateValue.fromLabel(this!!)
                }
            }
            val feedback = when (status) {
                TriStateValue.PASSED -> "PassedInspection"
                TriStateValue.NEUTRAL -> ""
                TriStateValue.DEFECTIVE -> "FailedInspection"
                TriStateValue.NA -> "NotApplicable"
            }

            nameView.text = point.name
            conditionView.text = feedback
            noteView.text = point.comment

            pdfDocument.addView(pointNotesView)

            addPointPhotos(point)
        }

        // The list is cleared after printing. groupDvirPoints also replaces it before the next
        // DVIR.
        dvirPointsNotesAndPhotos = ArrayList<DvirPoint>()
    }

    /**
     * With no photos, a single view shows the "no image" legend. Otherwise photos are packed four
     * to a container view. For example, with 6 photos the first view holds 4 with its divider
     * GONE, and the second holds 2 with its divider VISIBLE.
     */
    private fun addPointPhotos(point: DvirPoint) {
        val photos = point.media

        if (photos.isEmpty()) {
            val photosView = layoutInflater.inflate(R.layout.hos_pdf_dvir_photos, null)
            val noImageLegend = photosView.findViewById<TextView>(R.id.dvirNoImageLegend)!!
            val imageContainer = photosView.findViewById<LinearLayout>(R.id.imageContainer)!!

            imageContainer.visibility = View.GONE
            noImageLegend.visibility = View.VISIBLE

            pdfDocument.addView(photosView)
        } else {
            var photosView: View? = null
            var photoCount = 0
            var totalPhotos = 0

            photos.forEach { photo ->
                photoCount++
                totalPhotos++

                if (photosView == null) {
                    photosView = layoutInflater.inflate(R.layout.hos_pdf_dvir_photos, null)
                }

                val photoView = layoutInflater.inflate(R.layout.hos_pdf_dvir_photo, null)
                val photoIv = photoView.findViewById<ImageView>(R.id.dvirPointPhoto)!!
                val imageContainer = photosView!!.findViewById<LinearLayout>(R.id.imageContainer)!!
                // Each photo is decoded from its file and rotated by the value
                // MediaFileUtils.getRotation reports before it is placed.
                val orientation = MediaFileUtils.getRotation(photo)
                val bitmap = BitmapFactory.decodeFile(File(photo.absolutePath).path)
                val rotatedBitmap = MediaFileUtils.rotateBitmap(bitmap, orientation)

                photoIv.setImageBitmap(rotatedBitmap)
                imageContainer.addView(photoView)

                // photoCount counts within the current container and resets on each flush.
                // totalPhotos counts across the whole list to detect the last photo.
                if ((photoCount == 4) || (totalPhotos == photos.size)) {
                    val divider = photosView!!.findViewById<View>(R.id.dvirImageDivider)!!
                    divider.visibility = if (totalPhotos == photos.size) View.VISIBLE else View.GONE

                    pdfDocument.addView(photosView!!)
                    photosView = null
                    photoCount = 0
                }
            }
        }
    }

    private fun inflateFormView(formName: String): View {
        val formView = layoutInflater.inflate(R.layout.hos_pdf_dvir_form, null) as ViewGroup

        formView.findViewById<View>(R.id.formNameTv)!!.apply {
            (this as TextView).text = formName
        }

        return formView
    }

    private fun inflateAreaView(areaName: String): View {
        val areaView = layoutInflater.inflate(R.layout.hos_pdf_dvir_area, null) as ViewGroup

        areaView.findViewById<View>(R.id.areaNameTv)!!.apply {
            (this as TextView).text = areaName
        }

        return areaView
    }

    /**
     * Maps a status to its checkbox icon. NEUTRAL and any other value get the neutral icon.
     */
    private fun statusImageResource(status: TriStateValue): Int = when (status) {
        TriStateValue.PASSED -> R.drawable.insp_checked
        TriStateValue.DEFECTIVE -> R.drawable.insp_xmarked
        TriStateValue.NA -> R.drawable.insp_na
        else -> R.drawable.insp_neutral
    }

    /**
     * Resets forms, the notes list and currentDvir, then merges this DVIR's points into form, then
     * area, then point groups keyed by name. Each point's status goes into the slot picked by the
     * DVIR's inspector type and inspection type. Because forms is cleared on each call, only forms
     * with the same name within one DVIR are merged together.
     */
    private fun groupDvirPoints(dvir: Dvir) {
        var status: TriStateValue
        var pointStatus: PointStatus
        currentDvir = dvirList.firstOrNull()
        dvirPointsNotesAndPhotos = ArrayList<DvirPoint>()
        forms = HashMap<String, List<AreaGroup>>()

        if (dvir.inspectionType == InspectionType.POST_TRIP) {
            postTripDvir = dvir
        }

        dvir.dvirForms.forEach { form ->
            val areaGroups = forms[form.name].run {
                return@run this?.toMutableList() ?: ArrayList<AreaGroup>()
            }.toMutableList()

            form.areas.forEach { area ->
                area.dvirPoints.forEach { dvirPoint ->
                    var pointGroup: PointGroup
                    // AreaGroup compares by name only, so indexOf finds an existing area with the
                    // same name and reuses it with its point groups.
                    var areaGroup = AreaGroup(area.name)

                    if (areaGroups.indexOf(areaGroup) != -1) {
                        areaGroup = areaGroups[areaGroups.indexOf(areaGroup)]
                    } else {
                        areaGroups.add(areaGroup)
                    }

                    pointGroup = PointGroup(dvirPoint.name)

                    // Each qualifying point is added on its own, even when another point with the
                    // same name was already added.
                    if (!dvirPoint.comment.isNullOrBlank() || dvirPoint.media.isNotEmpty()) {
                        dvirPointsNotesAndPhotos.add(dvirPoint)
                    }

                    val isNewPointGroup = areaGroup.pointGroups.indexOf(pointGroup) == -1

                    if (!isNewPointGroup) {
                        pointGroup = areaGroup.pointGroups[areaGroup.pointGroups.indexOf(pointGroup)]
                    }

                    // This reuses the existing status for this inspector type, so slots set by
                    // other inspection types are kept and only this inspection type's slot
                    // changes.
                    pointStatus = pointGroup.statusesByInspector[dvir.inspectorType]
                        ?: PointStatus()

                    status = TriStateValue.NEUTRAL

                    if (!dvirPoint.status.isNullOrEmpty()) {
                        status = TriStateValue.fromLabel(dvirPoint.status!!)
                    }

                    // Only the slot matching this DVIR's inspection type changes. For example, a
                    // POST_TRIP DRIVER inspection updates only the driver's postTrip status.
                    when (dvir.inspectionType) {
                        InspectionType.PRE_TRIP ->
                            pointStatus.preTrip = status
                        InspectionType.POST_TRIP ->
                            pointStatus.postTrip = status
                        InspectionType.AD_HOC ->
                            pointStatus.adhoc = status
                    }

                    pointGroup.statusesByInspector[dvir.inspectorType] = pointStatus

                    if (isNewPointGroup) {
                        areaGroup.pointGroups.add(pointGroup)
                    }

                    forms[form.name] = areaGroups
                }
            }
        }
    }

    /**
     * Joins the names of this DVIR's assets of the given type with commas and no spaces. Forms
     * with a null assetId, or whose asset is not found, are skipped. The result is an empty string
     * when nothing matches.
     */
    private fun joinAssetNumbers(dvir: Dvir, assetType: AssetType): String {
        val assetManager = appComponent.assetManager

        return dvir.dvirForms.asSequence()
            .filter { it.assetId != null }
            .mapNotNull { assetManager.getAssetById(it.assetId as Long?) }
            .filter { it.assetType == assetType }
            .joinToString(",") { it.name }
    }

    /**
     * Uses the same asset filtering as joinAssetNumbers. Each asset's description serves as the
     * plate, and null descriptions are dropped.
     */
    private fun joinLicensePlates(dvir: Dvir, assetType: AssetType): String {
        val assetManager = appComponent.assetManager

        return dvir.dvirForms.asSequence()
            .filter { it.assetId != null }
            .mapNotNull { assetManager.getAssetById(it.assetId as Long?) }
            .filter { it.assetType == assetType }
            .mapNotNull { it.description }
            .joinToString(",")
    }

    /**
     * Uses the same asset filtering, but joins each matching asset's VIN.
     */
    private fun joinAssetNames(dvir: Dvir, assetType: AssetType): String {
        val assetManager = appComponent.assetManager

        return dvir.dvirForms.asSequence()
            .filter { it.assetId != null }
            .mapNotNull { assetManager.getAssetById(it.assetId as Long?) }
            .filter { it.assetType == assetType }
            .joinToString(",") { it.vin }
    }

    /**
     * Groups points under an area name. Equality and hash use only areaName, which lets list
     * lookups merge areas by name while pointGroups keeps growing.
     */
    private class AreaGroup internal constructor(areaName: String) {
        val areaName: String = areaName
        val pointGroups: MutableList<PointGroup> = ArrayList<PointGroup>()

        override fun equals(other: Any?): Boolean {
            if (other !is AreaGroup) {
                return false
            }

            if (other === this) {
                return true
            }

            return EqualsBuilder()
                .append(areaName, other.areaName)
                .isEquals
        }

        override fun hashCode(): Int {
            return HashCodeBuilder(17, 31)
                .append(areaName)
                .toHashCode()
        }
    }

    /**
     * Holds one point name's statuses per inspector type. Like AreaGroup, equality and hash use
     * only the name.
     */
    private class PointGroup internal constructor(pointName: String) {
        val pointName: String = pointName
        val statusesByInspector: MutableMap<InspectorType, PointStatus> =
            HashMap<InspectorType, PointStatus>()

        override fun equals(other: Any?): Boolean {
            if (other !is PointGroup) {
                return false
            }

            if (other === this) {
                return true
            }

            return EqualsBuilder()
                .append(pointName, other.pointName)
                .isEquals
        }

        override fun hashCode(): Int {
            return HashCodeBuilder(17, 31)
                .append(pointName)
                .toHashCode()
        }
    }

    /**
     * Holds one status per inspection type. NEUTRAL is the default for a slot that no DVIR has
     * set.
     */
    private class PointStatus {
        var preTrip: TriStateValue = TriStateValue.NEUTRAL
        var postTrip: TriStateValue = TriStateValue.NEUTRAL
        var adhoc: TriStateValue = TriStateValue.NEUTRAL
    }
}
