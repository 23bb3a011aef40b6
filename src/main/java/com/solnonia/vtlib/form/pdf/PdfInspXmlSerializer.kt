package com.solnonia.vtlib.form.pdf

import android.content.Context
import com.solnonia.hos.model.impl.RegulationMode
import android.graphics.BitmapFactory
import android.util.Log
import android.util.Xml
import com.crashlytics.android.Crashlytics
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.impl.AssetType
import com.solnonia.hos.model.impl.OdometerUnits
import com.solnonia.vtlib.R
import com.solnonia.vtlib.exceptions.VtReportErrorException
import com.solnonia.vtlib.crashreports.AppLogger
import com.solnonia.vtlib.media.Media
import com.solnonia.vtlib.media.MediaFileUtils
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.Dvir
import com.solnonia.vtlib.model.impl.DvirArea
import com.solnonia.vtlib.model.impl.DvirForm
import com.solnonia.vtlib.model.impl.DvirPoint
import com.solnonia.vtlib.parsers.XmlUtils
import com.solnonia.vtlib.util.AssetManager
import com.solnonia.vtlib.util.OdometerCalculator
import com.solnonia.vtlib.util.VbusServiceManager
import com.solnonia.vtlib.util.VtFileUtils
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import org.xmlpull.v1.XmlSerializer
import java.io.ByteArrayOutputStream
import java.io.IOException

class PdfInspXmlSerializer(
    context: Context,
    private val userSession: IUserSession,
    private val equipmentUtil: AssetManager,
    private val dvirs: List<Dvir>?,
    private val driverDaily: IDriverDaily,
    private val accountToken: String,
    private val copyright: String
) {

    /**
     * Used for setOutput, for startDocument and for decoding the buffer, so the declared encoding
     * and the actual one match.
     */
    private val encoding = "ISO-8859-1"
    /**
     * A null namespace leaves every tag unqualified.
     */
    private val namespace: String? = null
    private val appContext = context.applicationContext
    private val buffer = ByteArrayOutputStream()
    /**
     * Reassigned by writeWithSerializer; every writer method reads this field instead of taking a
     * serializer parameter.
     */
    private var serializer: XmlSerializer = Xml.newSerializer()

    /**
     * Emits only the inspections block into the given serializer and keeps only certified Dvirs
     * when certifiedOnly is true. The caller must already have opened a parent tag and must end
     * the document itself. The serializer stays assigned afterwards, so a later serialize call
     * writes to it.
     */
    @Throws(IOException::class)
    fun writeWithSerializer(serializer: XmlSerializer, certifiedOnly: Boolean) {
        this.serializer = serializer
        writeInspections(certifiedOnly)
    }

    /**
     * Returns the complete reports document as a string, or null after an IOException has been
     * logged to Log, AppLogger and Crashlytics. The buffer is closed in finally on both paths.
     */
    fun serialize(): String? {
        try {
            // Set up the XML document
            serializer.setOutput(buffer, encoding)
            serializer.startDocument(encoding, false)
            serializer.startTag(namespace, "reports")

            // Add the header
            writeHeader()

            // Add the inspections
            writeInspections(false)

            // Finish the XML doc
            serializer.endTag(namespace, "reports")
            serializer.endDocument()
            serializer.flush()
            // Decoding with the same charset that the serializer wrote keeps non-ASCII characters
            // intact.
            return buffer.toString(encoding)
        } catch (e: IOException) {
            Log.e(TAG, "Error serializing pdf logs.", e)
            AppLogger.ErrorReporter.logException(e)
            Crashlytics.logException(VtReportErrorException("PdfInspXmlSerializer: Error serializing pdf logs.", e))
        } finally {
            VtFileUtils.closeQuietly(buffer)
        }

        return null
    }

    @Throws(IOException::class)
    private fun writeHeader() {
        XmlUtils.writeElement(serializer, "copyright", copyright, namespace)
        XmlUtils.writeElement(serializer, "accountToken", accountToken, namespace)
        // The logo drawable is decoded from resources and base64-encoded again on each header
        // write.
        val logo = PdfServerClient.companion.encodeBitmapBase64(
            BitmapFactory.decodeResource(appContext.resources, R.drawable.ic_logo_large),
            false
        )
        XmlUtils.writeElement(serializer, "logo", logo, namespace)
    }

    @Throws(IOException::class)
    private fun writeInspections(certifiedOnly: Boolean) {
        // With no list, nothing is written, not even an empty inspections element.
        if (dvirs == null) {
            return
        }

        serializer.startTag(namespace, "inspections")

        // Add all_insp field above the inspections
        val showAllInsp = appContext.resources.getString(R.string.show_all_insp)
        XmlUtils.writeElement(serializer, "showAllInsp", showAllInsp, namespace)

        // Loop through Dvir models and write each one if they match with the filters
        for (dvir in dvirs) {
            // certifiedOnly can only be true through writeWithSerializer; serialize always passes
            // false.
            if (certifiedOnly && !dvir.isCertified) {
                continue
            }

            writeInspection(dvir)
        }

        serializer.endTag(namespace, "inspections")
    }

    @Throws(IOException::class)
    private fun writeInspection(dvir: Dvir) {
        // The asset list comes from user preferences, so the same imeNo text is written for every
        // inspection, whatever equipment the Dvir used.
        val equipmentToCheck = userSession.userPreferenceUtil.formIds

        // A leading "-" is dropped from each VIN
        var equipmentSelected = equipmentUtil.getAssetsByIds(equipmentToCheck)
                .map { asset ->
                    val vin = asset.vin
                    // For example "-ABC123" becomes "ABC123". The VINs are then joined with a
                    // comma and a newline.
                    if (vin.startsWith("-")) vin.substring(1) else vin
                }.joinToString(",\n")

        // Get values we check against then set the defaults
        var remarks = dvir.generalComments
        if (remarks == null) {
            remarks = ""
        }

        var conditionStatus = dvir.condition?.label
        if (conditionStatus == null) {
            conditionStatus = ""
        }

        var startDate = ""
        // A start time at epoch zero counts as unset and gives an empty string; any other value is
        // printed in ISO-8601 form with milliseconds and offset.
        if (dvir.startTime != DateTime(0L)) {
            startDate = ISODateTimeFormat.dateTime().print(dvir.startTime)
        }

        var endDate = ""
        // Both a null endTime and an epoch-zero endTime give an empty endDate.
        if (dvir.endTime != null && dvir.endTime != DateTime(0L)) {
            endDate = ISODateTimeFormat.dateTime().print(dvir.endTime)
        }

        serializer.startTag(namespace, "inspection")

        XmlUtils.writeElement(serializer, "equipmentCondition", conditionStatus, namespace)
        XmlUtils.writeElement(serializer, "endDate", endDate, namespace)
        XmlUtils.writeElement(serializer, "imeNo", equipmentSelected, namespace)
        XmlUtils.writeElement(serializer, "inspectionType", dvir.inspectionType.name, namespace)
        XmlUtils.writeElement(serializer, "inspectorType", dvir.inspectorType.name, namespace)
        XmlUtils.writeElement(serializer, "remarks", remarks, namespace)
        XmlUtils.writeElement(serializer, "signature", encodeSignature(dvir), namespace)
        XmlUtils.writeElement(serializer, "startDate", startDate, namespace)
        XmlUtils.writeElement(serializer, "status", dvir.status.name, namespace)
        XmlUtils.writeElement(serializer, "trailerName", trailerNames(dvir), namespace)
        XmlUtils.writeElement(serializer, "tripType", dvir.inspectionType.name, namespace)
        XmlUtils.writeElement(serializer, "truckId", vehicleNames(dvir), namespace)
        XmlUtils.writeElement(serializer, "carrier", driverDaily.timeZoneId, namespace)
        XmlUtils.writeElement(serializer, "carrierDotNumber", driverDaily.driverName, namespace)
        XmlUtils.writeElement(serializer, "driverEmail", driverDaily.notes, namespace)
        XmlUtils.writeElement(serializer, "driverFullName", driverDaily.homeTerminal, namespace)

        // Set the end odometer
        val vehicleOdometers = OdometerCalculator.buildVehicleOdometers(driverDaily, userSession.hosAlgorithm.history, RegulationMode.ELD)
        // Takes the last odometer built from the daily and the HOS history; an empty list falls
        // back to a default VehicleOdometer.
        val vehIndex = vehicleOdometers.size - 1
        var vehicleOdometer = if (vehIndex >= 0 && vehIndex <= vehicleOdometers.size - 1) {
            vehicleOdometers[vehIndex]
        } else {
            OdometerCalculator.VehicleOdometer()
        }

        // A NaN odometer on the Dvir means none was recorded, so the vehicle's end odometer in
        // kilometres is used instead.
        val dvirOdometer = if (dvir.odometerKm.isNaN()) vehicleOdometer.endOdometerKm else dvir.odometerKm

        val odoUnits = userSession.userPreferenceUtil.odometerUnits
        // Converted from kilometres to the user's preferred units and rounded to a whole number;
        // for example, 100.4 km with kilometre units is written as "100".
        val endOdoInUnits = Math.round(
            VbusServiceManager.convertOdometer(
                dvirOdometer,
                OdometerUnits.KILOMETERS,
                odoUnits
            )
        )
        XmlUtils.writeElement(serializer, "endOdometer", endOdoInUnits.toString(), namespace)
        XmlUtils.writeElement(serializer, "mainAddress", driverDaily.depotId, namespace)
        XmlUtils.writeElement(serializer, "odometerUnit", odoUnits.label, namespace)

        // Forms are nested inside this inspection element, after all of its scalar fields.
        writeForms(dvir.dvirForms)

        serializer.endTag(namespace, "inspection")
    }

    /**
     * Reads the signature image file and returns it base64-encoded. Returns an empty string when
     * the Dvir has no signature or the encoder returns null.
     */
    private fun encodeSignature(dvir: Dvir): String {
        val signature = dvir.signature ?: return ""
        val bitmap = BitmapFactory.decodeFile(signature.absolutePath)
        return PdfServerClient.companion.encodeBitmapBase64(bitmap, false) ?: ""
    }

    /**
     * Collects the names of Vehicle assets referenced by the Dvir's forms, separated by commas
     * with no spaces. Forms with no equipmentId, or whose asset isn't found, are skipped, and a
     * repeated asset repeats its name.
     */
    private fun vehicleNames(dvir: Dvir): String {
        val sb = StringBuilder()
        for (dvirForm in dvir.dvirForms) {
            val assetId = dvirForm.equipmentId ?: continue
            val asset = equipmentUtil.getAssetById(assetId as Long?)
            if (asset != null && asset.assetType === AssetType.Vehicle) {
                if (sb.length > 0) {
                    sb.append(",")
                }
                sb.append(asset.name)
            }
        }
        return sb.toString()
    }

    /**
     * Works like vehicleNames but keeps only Trailer assets.
     */
    private fun trailerNames(dvir: Dvir): String {
        val sb = StringBuilder()
        for (dvirForm in dvir.dvirForms) {
            val assetId = dvirForm.equipmentId ?: continue
            val asset = equipmentUtil.getAssetById(assetId as Long?)
            if (asset != null && asset.assetType === AssetType.Trailer) {
                if (sb.length > 0) {
                    sb.append(",")
                }
                sb.append(asset.name)
            }
        }
        return sb.toString()
    }

    /**
     * Writes each form's name and then its areas. An empty list still produces an empty forms
     * element.
     */
    @Throws(IOException::class)
    private fun writeForms(forms: List<DvirForm>) {
        serializer.startTag(namespace, "forms")
        for (form in forms) {
            serializer.startTag(namespace, "form")

            XmlUtils.writeElement(serializer, "name", form.name, namespace)
            writeAreas(form.dvirAreas)

            serializer.endTag(namespace, "form")
        }
        serializer.endTag(namespace, "forms")
    }

    /**
     * Each area element holds the area's name and then its items.
     */
    @Throws(IOException::class)
    private fun writeAreas(areas: List<DvirArea>) {
        serializer.startTag(namespace, "areas")
        for (area in areas) {
            serializer.startTag(namespace, "area")
            XmlUtils.writeElement(serializer, "name", area.name, namespace)
            writeItems(area.dvirPoints)
            serializer.endTag(namespace, "area")
        }
        serializer.endTag(namespace, "areas")
    }

    /**
     * Each point becomes an item holding its name, a value element, a comment and an images list,
     * which may be empty.
     */
    @Throws(IOException::class)
    private fun writeItems(points: List<DvirPoint>) {
        serializer.startTag(namespace, "items")
        for (point in points) {
            val images = point.media

            serializer.startTag(namespace, "item")

            var comment = point.value
            if (comment == null) {
                comment = ""
            }

            XmlUtils.writeElement(serializer, "name", point.name, namespace)
            // The value's tag is the point type string with "Point" replaced by "Item"; for
            // example, a type of "TextPoint" gives a "TextItem" tag. A null value is written as an
            // empty string.
            XmlUtils.writeElement(
                serializer,
                point.type.type.replace("Point", "Item"),
                comment,
                namespace
            )
            XmlUtils.writeElement(serializer, "comment", point.comment ?: "", namespace)

            serializer.startTag(namespace, "images")
            for (image in images) {
                writeImage(image)
            }
            serializer.endTag(namespace, "images")

            serializer.endTag(namespace, "item")
        }
        serializer.endTag(namespace, "items")
    }

    /**
     * Decodes the media file, rotates it by the angle MediaFileUtils reports and writes it as one
     * base64 image element. This call passes true to the encoder, where the logo and signature
     * calls pass false.
     */
    @Throws(IOException::class)
    private fun writeImage(media: Media) {
        val rotation = MediaFileUtils.getRotation(media)
        val bitmap = BitmapFactory.decodeFile(media.absolutePath)
        val bitmap1 = MediaFileUtils.rotateBitmap(bitmap, rotation)

        val imageData = PdfServerClient.companion.encodeBitmapBase64(bitmap1, true)

        XmlUtils.writeElement(serializer, "image", imageData, namespace)
    }

    companion object {

        private const val TAG = "PdfInspXmlSerializer"
    }
}
