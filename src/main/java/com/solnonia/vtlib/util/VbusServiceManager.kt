/*
 * Starts, resumes and stops VbusService and VtService from the application context. It keeps a
 * device preference flag recording whether VbusService was started, so resumeVbusService can
 * restart it after the app is relaunched. Stopping with logOut also executes driver rest events
 * for the session and each linked session, using the sticky VbusDataHolder on the injected event
 * bus. The companion holds stateless helpers for base64 bitmaps, odometer units, content provider
 * batches, resources and hex or random strings. The instance adds system property lookup, a
 * history legend, notification muting, signature file saving and a sticky connection status.
 */
package com.solnonia.vtlib.util

import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import com.crashlytics.android.Crashlytics
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.solnonia.hos.calculation.UnitConversions
import com.solnonia.hos.model.IAsset
import com.solnonia.hos.model.IDriverHistory
import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.OdometerUnits
import com.solnonia.hos.model.impl.RecordStatus
import com.solnonia.hos.model.impl.RegulationMode
import com.solnonia.hvat.workorder.WorkOrderCheckInOutManager
import com.solnonia.vtlib.R
import com.solnonia.vtlib.commands.EventFactory
import com.solnonia.vtlib.events.VbusDataHolder
import com.solnonia.vtlib.model.impl.ConnectionStatus
import com.solnonia.vtlib.events.ConnectionStatusHolder
import com.solnonia.vtlib.exceptions.BatchApplicationException
import com.solnonia.vtlib.exceptions.VtReportErrorException
import com.solnonia.vtlib.media.Media
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.provider.VtProviderContract
import com.solnonia.vtlib.services.VtService
import com.solnonia.vtlib.services.service_vbus.VbusDeviceType
import com.solnonia.vtlib.services.service_vbus.VbusService
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.lang.reflect.InvocationTargetException
import java.security.SecureRandom
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime

class VbusServiceManager(
        context: Context,
        private val checkUtil: WorkOrderCheckInOutManager,
        private val devicePrefs: VtDevicePreferences,
        private val equipmentUtil: AssetManager,
        private val eventBus: EventBus,
        private val eventFactory: EventFactory
) {
    /**
     * Read from a boolean resource on every access, so it follows the resource set the app was
     * built or configured with; the getter can use appContext although appContext is declared
     * below because it runs only after construction.
     */
    val isKnoxEnabled: Boolean
        get() = appContext.resources.getBoolean(R.bool.is_knox_enabled_app)
    private val appContext = context.applicationContext
    /**
     * Only an eight-character uid string yields a prefix, its first three characters (uid 10012345
     * gives "100"); any other length yields emptyStringA.
     */
    val uidPrefix: String
        get() = android.os.Process.myUid().toString().let {
            if (it.length == 8) {
                it.substring(0, 3)
            } else {
                emptyStringA
            }
        }

    companion object {
        val knoxVersionKey = "net.knox.shareddevice.version"
        val deviceIdKey = "net.knox.shareddevice.deviceid"
        val unitNameKey = "net.knox.shareddevice.unitname"
        val tabletNameKey = "net.knox.shareddevice.tabletname"
        private val hexadecimals = "0123456789ABCDEF".toCharArray()

        /**
         * Each character is drawn independently and uniformly from the 36 digits and uppercase
         * letters by SecureRandom.nextInt; a length of zero or less produces an empty string.
         */
        fun generateRandomCode(length: Int): String {
            val authCodeChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray()
            return StringBuilder().run {
                val random = SecureRandom()
                (0 until length).forEach {
                    append(authCodeChars[random.nextInt(authCodeChars.size)])
                }
                toString()
            }
        }

        fun bitmapToBase64(bitmap: Bitmap): String {
            val byteArrayOutputStream = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument of 100 has no effect on the output; the
            // result pairs with base64ToBitmap, which decodes with the same DEFAULT flag.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()
            return Base64.encodeToString(byteArray, Base64.DEFAULT)
        }

        fun base64ToBitmap(encodedImage: String): Bitmap {
            // Base64.decode throws IllegalArgumentException when the text is not valid base64.
            Base64.decode(encodedImage, Base64.DEFAULT)
                    .let { return BitmapFactory.decodeByteArray(it, 0, it.size) }
        }

        /** The bitmap of a base64 signature, or null when there is nothing to decode. */
        fun decodeSignature(encodedImage: String?): Bitmap? {
            // Both null and "" return null before decoding, so callers can pass an absent stored
            // signature directly.
            if (encodedImage.isNullOrEmpty()) return null
            Base64.decode(encodedImage, Base64.DEFAULT)
                    .let { return BitmapFactory.decodeByteArray(it, 0, it.size) }
        }

        /** Like decodeSignature: the stored signature's bitmap, or null when none is stored. */
        fun getSystemProperty(encodedImage: String?): Bitmap? = decodeSignature(encodedImage)

        fun isPlayServicesAvailable(context: Context): Boolean {
            val result =
                    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
            // Any result other than SUCCESS, such as an update being required, counts as
            // unavailable.
            return result == ConnectionResult.SUCCESS
        }

        fun toKilometers(odometerValue: Double, currentUnit: OdometerUnits): Double {
            // Any unit other than KILOMETERS is treated as miles: 100 miles becomes 100 times
            // getKilometersPerMile().
            return if (currentUnit != OdometerUnits.KILOMETERS) {
                odometerValue * UnitConversions.INSTANCE.getKilometersPerMile()
            } else {
                odometerValue
            }
        }

        fun convertOdometer(value: Double, currentUnit: OdometerUnits, newUnit: OdometerUnits): Double {
            if (currentUnit == newUnit) {
                return value
            }

            // Since the units differ here, a kilometer target goes through toKilometers; any other
            // target treats the input as kilometers and multiplies by getMilesPerKilometer().
            return if (newUnit == OdometerUnits.KILOMETERS) {
                toKilometers(value, currentUnit)
            } else {
                value * UnitConversions.INSTANCE.getMilesPerKilometer()
            }
        }

        fun applyContentBatch(contentResolver: ContentResolver,
                              operations: java.util.ArrayList<ContentProviderOperation>
        ): Array<ContentProviderResult> {
            try {
                // Operations run against this app's provider authority from VtProviderContract.
                return contentResolver.applyBatch(VtProviderContract.INSTANCE.authority, operations)

            } catch (e: android.os.RemoteException) {
                // Both failure types are rethrown as BatchApplicationException with the original
                // as cause, so callers need catch only one type.
                throw BatchApplicationException("Error applying batch.", e)

            } catch (e: android.content.OperationApplicationException) {
                throw BatchApplicationException("Error applying batch.", e)
            }
        }

        fun resolveThemeAttribute(context: Context, attrId: Int): Int {
            val typedValue = TypedValue()
            // With resolveRefs true, references are followed to the final value; if the attribute
            // is absent, typedValue.data keeps its default of 0.
            context.theme.resolveAttribute(attrId, typedValue, true)

            return typedValue.data
        }

        fun selectByApiLevel(ifLessThanLollipop: Int, ifLollipopOrGreater: Int): Int {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ifLollipopOrGreater
            } else {
                ifLessThanLollipop
            }
        }

        /**
         * Resolves the name against the context's own resources and package, delegating to
         * lookupStringResource.
         */
        fun getStringResource(context: Context,
                              resourceName: String,
                              defaultValue: String
        ): String = lookupStringResource(
                res = context.resources,
                packageName = context.packageName,
                resourceName = resourceName,
                defaultValue = defaultValue)

        /**
         * Returns [defaultValue] if no
         * string resource can be found with name requested [resourceName].
         */
        fun lookupStringResource(res: Resources,
                                 packageName: String,
                                 resourceName: String,
                                 defaultValue: String
        ): String {
            // getIdentifier returns 0 when no resource of that name and type exists, which the id
            // > 0 check sends to the default branch.
            val id = res.getIdentifier(resourceName, "string", packageName)

            return if (id > 0) {
                res.getString(id)
            } else {
                Log.e(emptyStringC, "Cannot find string resource with name \"$resourceName\". " +
                        "Returns default value instead.")

                defaultValue
            }
        }

        val emptyStringA = ""
        val emptyStringB = ""
        private val emptyStringC = ""

        // ### String bytesToHex(byte[] bytes)
        //
        // * takes a byte array and will return a string representation
        //of the byte array
        //
        // ##### Params:
        //
        // * **byte[]** bytes -  variable containing the byte array
        //to be converted hex string
        //
        // ##### Returns:
        //
        // * **string** - string representation of the hex array
        fun bytesToHex(bytes: ByteArray): String {
            // Two hex characters per byte, uppercase with no separators; an empty array gives an
            // empty string.
            val hexContainer = CharArray(2 * bytes.size)
            for (byteIndex in bytes.indices) {
                // Masking with 0xFF turns the signed byte into 0 to 255, so byte -85 becomes 171,
                // whose high nibble 10 gives 'A' and low nibble 11 gives 'B'.
                val currentByte = (bytes[byteIndex].toInt() and 0xFF)
                hexContainer[2 * byteIndex] = hexadecimals[currentByte ushr 4]
                hexContainer[2 * byteIndex + 1] = hexadecimals[currentByte and 0x0F]
            }
            return String(hexContainer)
        }
    }

    /**
     * Reads a platform property through reflection on android.os.SystemProperties.get, returning
     * null when the class or method cannot be reached or the call fails.
     */
    fun getSystemProperty(key: String): String? {
        try {
            val loadClass = appContext.classLoader.loadClass("android.os.SystemProperties")
            return loadClass.getMethod("get", String::class.java).invoke(loadClass, key) as String
        } catch (e: ClassNotFoundException) {
        } catch (e: NoSuchMethodException) {
        } catch (e: InvocationTargetException) {
        } catch (e: IllegalAccessException) {
        }
        return null
    }

    fun resumeVbusService(userSession: IUserSession) {
        val vbusPreviouslyStarted = devicePrefs.isVbusPreviouslyStarted()

        // If the Vbus Service was running when the application was terminated, restart it here.
        if (vbusPreviouslyStarted) {
            // The asset may be null; startVbusService then reports the missing asset to
            // Crashlytics instead of starting.
            val asset = equipmentUtil.getAssetById(devicePrefs.assetIdFromSelectedVehicle as Long?)
            // A restart is skipped only for a demo session whose asset is in AOBRD mode; every
            // other session restarts the service without the driver starting it and with the
            // progress dialog shown.
            if (!userSession.isDemo || asset?.regulationMode != RegulationMode.AOBRD) {
                startVbusService(asset, driverStartsVbusService = false, showProgressDialog = true)
            }
        }

        val pref = userSession.userPreferenceUtil
        // VtService is started only when help is enabled and either VbusService had been started
        // or the session is not a demo.
        if ((vbusPreviouslyStarted || !userSession.isDemo) && pref.isShowHelp) {
            val startVtService = Intent(appContext, VtService::class.java)
            ContextCompat.startForegroundService(appContext, startVtService)
        }
    }

    /**
     * Check-out runs before the services stop, and logOut is false so the previously-started flag
     * survives and resumeVbusService can restart VbusService later.
     */
    fun stopVtService(userSession: IUserSession) {
        checkUtil.checkOutCurrent()
        appContext.stopService(Intent(appContext, VtService::class.java))
        stopVbusService(false, userSession)
    }

    /**
     * Returns null when no active record is personal conveyance or yard moves; otherwise an HTML
     * legend with one or both notes.
     */
    fun buildDrawHistoryLegend(drawHistoryList: List<IDriverHistory>): Spanned? {
        var spanned: Spanned? = null
        var hasPc = false
        var hasYm = false

        val pcText = appContext.getString(R.string.dl_pm_note)
        val ymText = appContext.getString(R.string.dl_ym_note)
        var legendText = emptyStringB

        for (history in drawHistoryList) {
            // Only Active records count, and the loop stops early once both kinds have been seen.
            if (history.recordStatus == RecordStatus.Active) {
                if (!hasPc && history.isPersonalConveyance == true) hasPc = true
                if (!hasYm && history.isYardMoves() == true) hasYm = true
                if (hasPc && hasYm) break
            }
        }

        if (hasPc) {
            // &#8195; is the HTML em space entity, separating the two notes when both appear.
            legendText += pcText + "&#8195;"
        }
        if (hasYm) {
            legendText += ymText
        }

        if (hasPc || hasYm) {
            spanned =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Html.fromHtml(legendText, Html.FROM_HTML_MODE_LEGACY)
                    } else {
                        Html.fromHtml(legendText)
                    }
        }

        return spanned
    }

    /**
     * Sound is muted when the device preference says so, or, with a session, when its current
     * history event is Sleeper.
     */
    fun shouldMuteNotifications(session: IUserSession?): Boolean {
        val isAudioMuted = devicePrefs.isDisableNotificationSound()

        if (session == null) {
            return isAudioMuted
        }

        val currentHosDay = session.hosAlgorithm.currentHistory

        return isAudioMuted
                || currentHosDay.eventType == EventType.Sleeper
    }

    fun startVbusService(asset: IAsset?,
                         driverStartsVbusService: Boolean,
                         showProgressDialog: Boolean) {
        if (asset != null) {
            // A vehicle with no Vbus device clears the previously-started flag and returns, so a
            // later resumeVbusService will not try again.
            if (AssetManager.getVbusServiceForVehicle(asset) == VbusDeviceType.NONE) {
                devicePrefs.setVbusPreviouslyStarted(false)
                return
            }

            val startVbusService = Intent(appContext, VbusService::class.java)
                    .putExtra("EXTRA_DRIVER_STARTS_VBUS_SERVICE", driverStartsVbusService)
                    .putExtra("EXTRA_SELECTED_VEHICLE", asset)
                    .putExtra("EXTRA_SHOW_VBUS_PROGRESS_DIALOG", showProgressDialog)

            // The flag is set before the service starts, so a restart is attempted on the next
            // resume even if the app ends right after this call.
            devicePrefs.setVbusPreviouslyStarted(true)
            ContextCompat.startForegroundService(appContext, startVbusService)

        } else {
            // With no asset nothing starts and the flag is left unchanged; the case is only
            // reported.
            Crashlytics.logException(VtReportErrorException("Tried to start VbusService without an asset.", null))
        }
    }

    fun stopVbusService(logOut: Boolean, userSession: IUserSession) {
        // Only a logout clears the flag; a plain stop leaves it set for resumeVbusService.
        if (logOut) {
            devicePrefs.setVbusPreviouslyStarted(false)
        }

        val stopVbusService = Intent(appContext, VbusService::class.java)
        appContext.stopService(stopVbusService)

        if (logOut) {
            // On logout the latest sticky Vbus data is used to build a rest event for the main
            // driver and then one per linked session, each stamped with its own DateTime.now().
            val vbusDataHolder = eventBus.getStickyEvent(VbusDataHolder::class.java)
            val vbusData = vbusDataHolder.vbusData

            val userRestEvent = eventFactory.createDriverRestEvent(
                    userSession,
                    vbusData,
                    DateTime.now())
            userRestEvent.execute()

            val coDrivers = userSession.linkedSessions
            for (co in coDrivers) {
                val coRestEvent = eventFactory.createDriverRestEvent(co, vbusData, DateTime.now())
                coRestEvent.execute()
            }
        }
    }

    /**
     * Returns null when the bitmap is null or the file cannot be opened; otherwise a Media
     * wrapping the file URI of the written PNG.
     */
    fun saveInspectionSignature(bitmap: Bitmap?, filename: String): Media? {
        var dvirSignatureUri: Media? = null

        if (bitmap != null) {
            val signatureDir = File(VtFileUtils.dvirSignatureDir)

            if (!signatureDir.exists()) {
                signatureDir.mkdirs()
            }

            // An empty filename falls back to a millisecond-resolution timestamp; a given name is
            // used as is with ".png" appended, so repeating a name overwrites the earlier file.
            val dvirSignatureName = if (TextUtils.isEmpty(filename))
                org.joda.time.format.DateTimeFormat.forPattern("yyyyMMdd_HHmmss_SSS").print(DateTime.now())
            else
                filename
            val dvirSignaturePath = signatureDir.toString()+File.separator+dvirSignatureName+".png"

            var fos: FileOutputStream? = null
            try {
                fos = FileOutputStream(dvirSignaturePath)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)

                // Media is created only after compress has written the stream, so a
                // FileNotFoundException leaves the result null.
                dvirSignatureUri = Media(Uri.fromFile(File(dvirSignaturePath)))
            } catch (e: FileNotFoundException) {
                Log.e(VbusServiceManager::class.java.simpleName, "Error writing inspection signature", e)
            } finally {
                // The stream is closed in finally on both the success and failure paths.
                VtFileUtils.closeQuietly(fos)
            }
        }
        return dvirSignatureUri
    }

    /** Sets the sticky connection state to connecting, or back to disconnected. */
    fun setConnecting(connecting: Boolean, userSession: IUserSession?) {
        // postSticky replaces any earlier sticky ConnectionStatusHolder, so later subscribers see
        // only the latest state; this posts to EventBus.getDefault() rather than the injected
        // eventBus.
        EventBus.getDefault().postSticky(ConnectionStatusHolder(if (connecting) ConnectionStatus.CONNECTING else ConnectionStatus.DISCONNECTED))
    }

    /**
     * Both flags come from boolean resources, so the build's resources decide whether the privacy
     * and EULA screens are offered.
     */
    fun shouldShowPrivacy(): Boolean = appContext.resources.getBoolean(R.bool.show_privacy)

    fun shouldShowEula(): Boolean = appContext.resources.getBoolean(R.bool.show_eula)
}
