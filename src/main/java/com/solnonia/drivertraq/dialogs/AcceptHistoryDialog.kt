/*
 * Shows one stored driver history record in a dialog so the user can accept it, reject it or just
 * view it. newInstance packs the record id and change type into arguments, and onCreateDialog
 * loads the record, fills the change column and adds at most one of three extra bindings, chosen
 * by who requested the record. onStart wires the buttons only once the dialog exists: before
 * handing the record to ConnectionEventWriter, the positive button checks for overlap with driving
 * in ELD mode and then for a required note. The note field's visibility is the state that both the
 * click handler and onCancel read, to decide whether a note is required and whether to toggle the
 * keyboard.
 */
package com.solnonia.drivertraq.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.solnonia.hos.clock.TimeFormatter
import com.solnonia.hos.model.IAsset
import com.solnonia.hos.model.IDriverHistory
import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.OdometerUnits
import com.solnonia.hos.model.impl.RecordOrigin
import com.solnonia.hos.model.impl.RecordStatus
import com.solnonia.hos.model.impl.RegulationMode
import com.solnonia.vtlib.R
import com.solnonia.vtlib.commands.ConnectionEventWriter
import com.solnonia.vtlib.dialogs.ErrorMessageDialog
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.provider.asset.DriverHistoryDao
import com.solnonia.vtlib.util.AssetManager
import com.solnonia.vtlib.util.HistoryUtils
import com.solnonia.vtlib.util.OdometerCalculator
import com.solnonia.vtlib.util.UserPermissionChecker
import com.solnonia.vtlib.util.VbusServiceManager
import org.joda.time.DateTime
import java.util.Locale

/**
 * A dialog that requires the user to accept a change to the users data.
 */
class AcceptHistoryDialog : BaseDialogFragment() {

	/**
	 * These four are assigned from appComponent in onCreate, which runs before onCreateDialog and
	 * onStart read them.
	 */
	private lateinit var devicePrefs: VtDevicePreferences
	private lateinit var driverHistoryDbHelper: DriverHistoryDao
	private lateinit var equipmentUtil: AssetManager
	private lateinit var userUtils: UserPermissionChecker

	private val tag = javaClass.simpleName

	/**
	 * Each mode carries its dialog title, and the first word of that title, lower-cased, is also
	 * put into the confirmation message.
	 */
	enum class ChangeType(val dialogTitleResId: Int) {
		ACCEPT(R.string.es_dialog_accept_title), REJECT(R.string.es_dialog_reject_title), VIEW(
				R.string.es_dialog_view_title)
	}

	/**
	 * Holds the unidentified driver id from the session, not the current user's id. It is compared
	 * with the record's driverRefId both to choose the binding and to skip the ELD driving check.
	 */
	private var userId: Long = 0

	private lateinit var changeType: ChangeType
	/**
	 * When true, accepting skips the ELD driving overlap check in onStart.
	 */
	private var debugMode: Boolean = false

	private lateinit var requestedHistory: IDriverHistory
	/**
	 * May be null; it is passed as-is to OdometerCalculator.addAssetOffset in every odometer
	 * calculation.
	 */
	private var asset: IAsset? = null

	private var is24HourFormat: Boolean = false
	private lateinit var noteEt: EditText

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		devicePrefs = appComponent.devicePrefs
		driverHistoryDbHelper = appComponent.driverHistoryDbHelper
		equipmentUtil = appComponent.equipmentUtil
		debugMode = devicePrefs.isDebugMode
		userUtils = appComponent.userUtils
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		// Wrapping the activity with the theme from device preferences makes the layout inflate in
		// the user's selected theme.
		val inflater = LayoutInflater.from(ContextThemeWrapper(activity, devicePrefs.themeResId))
		val dialogLayout = inflater.inflate(R.layout.dialog_accept_history, null)

		val arguments = arguments ?: throw IllegalArgumentException("$tag Arguments are required")

		// A missing change type falls back to VIEW; an unknown name makes valueOf throw.
		val changeTypeStr = arguments.getString("changeType", ChangeType.VIEW.name)
		changeType = ChangeType.valueOf(changeTypeStr)

		is24HourFormat = DateFormat.is24HourFormat(appContext)

		val historyId = arguments.getLong("historyId")
		// If no record is found for the id, building the dialog fails outright; a missing
		// "historyId" argument reads as 0.
		requestedHistory = driverHistoryDbHelper.findById(historyId) as IDriverHistory? ?: throw RuntimeException("$tag requestedHistory")
		asset = equipmentUtil.getAssetById(requestedHistory.vehicleAssetId as Long?)

		val requesterType = requestedHistory.recordOrigin
		val odometerUnits = userPreferenceUtil.odometerUnits

		val tvFrom = dialogLayout.findViewById<TextView>(R.id.eventFromChangesTV)
		val tvNote = dialogLayout.findViewById<TextView>(R.id.eventNoteChangesTV)
		val tvOdometer = dialogLayout.findViewById<TextView>(R.id.eventOdometerChangesTV)
		val tvReason = dialogLayout.findViewById<TextView>(R.id.eventReasonChangesTV)
		val tvStartTime = dialogLayout.findViewById<TextView>(R.id.eventStartTimeChangesTV)
		val tvEventType = dialogLayout.findViewById<TextView>(R.id.eventTypeChangesTV)

		val tvConfirmMsg = dialogLayout.findViewById<TextView>(R.id.actionMessageTV)
		noteEt = dialogLayout.findViewById(R.id.noteET)

		// Throws if there is no user session.
		userId = appState.userSession!!.userPreferenceUtil.unidentifiedDriverId

		var requesterName: String?

		if (userId == requestedHistory.driverRefId) {
			// The branches are checked in order, so a record owned by the unidentified driver id
			// gets the driving detail rows even when its origin is EditRequest or Driver.
			bindDriverEventDetails(dialogLayout)
			requesterName = getString(R.string.unidentified)
		} else if (requesterType === RecordOrigin.EditRequest) {
			bindOriginalEventValues(dialogLayout)
			requesterName = getString(R.string.personnel)
		} else if (requesterType === RecordOrigin.Driver) {
			bindCoDriverName(dialogLayout)
			requesterName = getString(R.string.co_driver)
		} else {
			// Any other origin shows only its label and binds no extra rows.
			requesterName = requesterType.label
		}

		tvFrom.text = requesterName
		tvNote.text = requestedHistory.note

		// Odometers are stored in kilometres; the asset offset is added first, then the value is
		// converted to the user's units and rounded for display, so 1234.6 shows as 1235.
		val odo = OdometerCalculator.addAssetOffset(requestedHistory.odometerKm, asset)
		val convertedOdo = VbusServiceManager.convertOdometer(odo, OdometerUnits.KILOMETERS, odometerUnits)

		val type = requestedHistory.eventType
		val typeLabel = VbusServiceManager.getStringResource(appContext, type.labelKey, type.label)

		tvOdometer.text = String.format(Locale.US, "%d %s", Math.round(convertedOdo), odometerUnits.label)
		tvReason.text = requestedHistory.editReason
		tvStartTime.text = TimeFormatter.formatMmmDdYyyyTime(requestedHistory.eventTime, is24HourFormat)
		tvEventType.text = typeLabel

		val confirmMessage = appContext.getString(R.string.es_confirmation_message)
		val dialogTitle = appContext.getString(changeType.dialogTitleResId)
		// For example, a title such as "Reject Change" puts "reject" into the confirmation
		// message.
		tvConfirmMsg.text = String.format(confirmMessage, dialogTitle.lowercase().substringBefore(" "))

		// The positive button is given a null listener here and its real handler is set in
		// onStart, so a failed check can leave the dialog open instead of letting the builder
		// dismiss it.
		val alertDialogBuilder = AlertDialog.Builder(requireContext(), R.style.AppTheme_Dialog_Large)
				.setView(dialogLayout)
				.setTitle(changeType.dialogTitleResId)
				.setNegativeButton(getString(R.string.cancel), null)

		// VIEW gets no positive button and hides both the message and the note. REJECT hides the
		// note only for an already Active record, so rejecting any other record needs a note.
		// ACCEPT always shows and requires the note.
		when (changeType) {
			AcceptHistoryDialog.ChangeType.VIEW -> {
				tvConfirmMsg.visibility = View.GONE
				noteEt.visibility = View.GONE
			}
			AcceptHistoryDialog.ChangeType.REJECT -> {
				if (requestedHistory.recordStatus === RecordStatus.Active) {
					noteEt.visibility = View.GONE
				}
				alertDialogBuilder.setPositiveButton(getString(R.string.yes), null)
			}
			else -> alertDialogBuilder.setPositiveButton(getString(R.string.yes), null)
		}

		return alertDialogBuilder.create()
	}

	override fun onStart() {
		super.onStart()

		// The buttons exist only after the dialog is shown, which is why the listeners are
		// attached in onStart rather than in onCreateDialog.
		val dialog = dialog as AlertDialog
		val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
		val negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)

		positiveButton.setOnClickListener {
			if (changeType === ChangeType.ACCEPT && !debugMode) {
				val isEldMode = RegulationMode.ELD === appState.selectedAsset?.regulationMode

				// In ELD mode, a non-remark record that is not an unidentified driving record is
				// refused when its event time falls inside driving in the current history. An
				// error dialog is shown and this dialog stays open.
				if (isEldMode //
						&& EventType.Remark !== requestedHistory.eventType //
						&& userId != requestedHistory.driverRefId //
						&& HistoryUtils.isDrivingAt(hosAlgorithm.history, requestedHistory.eventTime, requestedHistory.eventTime)) {

					ErrorMessageDialog.newInstance(appContext.getString(R.string.error_shortening_of_prior_driving_message)).show(requireFragmentManager(),
							"ErrorDialog")
					return@setOnClickListener
				}
			}

			val note = noteEt.text.toString()

			// A note is required only when the field is shown; text made only of spaces counts as
			// empty and marks the field as an error.
			if (noteEt.visibility != View.GONE) {
				if (TextUtils.isEmpty(note.trim())) {
					val errorMsg = resources.getString(R.string.es_error_message_annotation_empty)
					ErrorMessageDialog.newInstance(errorMsg).show(requireFragmentManager(), "ActionAnnotationEmpty")
					noteEt.setBackgroundResource(R.drawable.edit_text_error_style)
					noteEt.requestFocus()
					return@setOnClickListener
				}
			}

			// The entered note is stored on the loaded record's trailerNumbers property, changing
			// that record in memory before it goes to the writer.
			requestedHistory.trailerNumbers = note

			val eventWriter = ConnectionEventWriter(userSession)

			// VIEW has no positive button, so the empty branch only makes the when exhaustive.
			when (changeType) {
				AcceptHistoryDialog.ChangeType.ACCEPT -> {
					eventWriter.acceptHistory(requestedHistory)
					dialog.cancel()
				}
				AcceptHistoryDialog.ChangeType.REJECT -> {
					eventWriter.rejectHistory(requestedHistory)
					dialog.cancel()
				}
				else -> {}
			}
		}

		// cancel() rather than dismiss() is used so onCancel runs and can deal with the keyboard.
		negativeButton.setOnClickListener { dialog.cancel() }
	}

	override fun onCancel(dialog: DialogInterface) {
		// When the note field was shown, the soft keyboard state is toggled as the dialog closes.
		if (noteEt.visibility == View.VISIBLE) {
			val imm = appContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
			val mode = InputMethodManager.SHOW_IMPLICIT
			imm.toggleSoftInput(mode, 0)
		}

		super.onCancel(dialog)
	}

	/**
	 * Fills the extra rows for an unidentified driving record: start and end location and time,
	 * distance, VIN and equipment name. The end of the span is taken from the next active history
	 * after the record's time.
	 */
	private fun bindDriverEventDetails(dialogLayout: View) {
		val tvTime = dialogLayout.findViewById<TextView>(R.id.eventEndTimeTV)
		val tvFrom = dialogLayout.findViewById<TextView>(R.id.eventLocationFromTV)
		val tvTo = dialogLayout.findViewById<TextView>(R.id.eventLocationToTV)
		val tvMiles = dialogLayout.findViewById<TextView>(R.id.eventVehicleMilesTV)
		val tvVin = dialogLayout.findViewById<TextView>(R.id.eventVinTV)
		val tvEquipmentId = dialogLayout.findViewById<TextView>(R.id.eventEquipmentIdTV)

		tvFrom.text = requestedHistory.location
		val locSplit = requestedHistory.vin
		// Only the first character is dropped, wherever the hyphen is, so "-1ABC" becomes "1ABC".
		val vin = if (locSplit.contains("-")) requestedHistory.vin.substring(1) else requestedHistory.vin
		tvVin.text = vin

		val currentAsset = equipmentUtil.getAssetById(requestedHistory.vehicleAssetId as Long?)
		tvEquipmentId.text = currentAsset?.name

		val session = appState.userSession!!

		val hosAlgorithm = session.hosAlgorithm
		val history = hosAlgorithm.history
		// When no later active history exists, the end time is now, the end location is the
		// current one and the end odometer is 0.
		val nextDriving = HistoryUtils.findNextActiveHistoryIndex(history, requestedHistory.eventTime, true)

		var eventAfterDriving: IDriverHistory? = null
		if (nextDriving != null) {
			eventAfterDriving = hosAlgorithm.history[nextDriving]
		}

		val odometerEnd: Double
		val endTime: DateTime
		val locEnd: String?

		if (eventAfterDriving == null) {
			odometerEnd = 0.0
			endTime = DateTime.now()
			locEnd = appState.location.getLocationName(userPreferenceUtil.isPersonalConveyance, userPreferenceUtil.odometerUnits)
		} else {
			odometerEnd = eventAfterDriving.odometerKm
			endTime = eventAfterDriving.eventTime
			locEnd = eventAfterDriving.location
		}

		tvTime.text = TimeFormatter.formatMmmDdYyyyTime(endTime, is24HourFormat)
		tvTo.text = locEnd

		// Distance is the end odometer minus the start odometer, passed through the asset offset
		// and then always converted from kilometres to miles, whatever the user prefers. For
		// example, with events at 1000 km and 1160.934 km the difference is 160.934 km, which is
		// about 100 miles before rounding.
		val odometerDiff = odometerEnd - requestedHistory.odometerKm
		val odometerDisplay = VbusServiceManager.convertOdometer(OdometerCalculator.addAssetOffset(odometerDiff, asset),
				OdometerUnits.KILOMETERS, OdometerUnits.MILES)

		tvMiles.text = Math.round(odometerDisplay).toString()

		dialogLayout.findViewById<View>(R.id.eventEndTimeLL).visibility = View.VISIBLE
		dialogLayout.findViewById<View>(R.id.eventLocationFromLL).visibility = View.VISIBLE
		dialogLayout.findViewById<View>(R.id.eventLocationToLL).visibility = View.VISIBLE
		dialogLayout.findViewById<View>(R.id.eventVehicleMilesLL).visibility = View.VISIBLE
		dialogLayout.findViewById<View>(R.id.eventVinLL).visibility = View.VISIBLE
		dialogLayout.findViewById<View>(R.id.eventEquipmentIdLL).visibility = View.VISIBLE
		// The single odometer row is hidden because the distance row takes its place for this kind
		// of record.
		dialogLayout.findViewById<View>(R.id.eventOdometerLL).visibility = View.GONE
	}

	/**
	 * Fills the original-value column of an edit request from the first active history that
	 * HistoryUtils finds for it. Rows whose values match the request are shaded.
	 */
	private fun bindOriginalEventValues(dialogLayout: View) {
		val hosAlgorithm = hosAlgorithm

		// When no active history is found, the original column and its header stay hidden.
		val baseHistory = HistoryUtils.findFirstActiveHistory(hosAlgorithm, requestedHistory)

		if (baseHistory != null) {
			val tvFrom = dialogLayout.findViewById<TextView>(R.id.eventFromOriginalTV)
			val tvNote = dialogLayout.findViewById<TextView>(R.id.eventNoteOriginalTV)
			val tvOdometer = dialogLayout.findViewById<TextView>(R.id.eventOdometerOriginalTV)
			val tvReason = dialogLayout.findViewById<TextView>(R.id.eventReasonOriginalTV)
			val tvStartTime = dialogLayout.findViewById<TextView>(R.id.eventStartTimeOriginalTV)
			val tvEventType = dialogLayout.findViewById<TextView>(R.id.eventTypeOriginalTV)

			val odometerUnits = userPreferenceUtil.odometerUnits

			val convertedOdo = VbusServiceManager.convertOdometer(
					OdometerCalculator.addAssetOffset(baseHistory.odometerKm, asset),
					OdometerUnits.KILOMETERS, odometerUnits)

			// Unlike the change column, this label is a fixed English string, not a string
			// resource.
			val from = if (baseHistory.recordOrigin === RecordOrigin.EditRequest) "Personnel" else baseHistory.recordOrigin.label

			tvFrom.text = from
			tvNote.text = baseHistory.note
			tvOdometer.text = String.format("%s %s", Math.round(convertedOdo).toString(), odometerUnits.label)
			tvReason.text = baseHistory.editReason
			tvStartTime.text = TimeFormatter.formatMmmDdYyyyTime(baseHistory.eventTime, is24HourFormat)
			tvEventType.text = baseHistory.eventType.label

			val oddColorRes = ContextCompat.getColor(appContext, R.color.odd_row)

			// shade the rows whose values are unchanged from the original event
			if (requestedHistory.recordOrigin === baseHistory.recordOrigin) {
				dialogLayout.findViewById<View>(R.id.eventFromLL).setBackgroundColor(oddColorRes)
			}
			if (requestedHistory.note == baseHistory.note) {
				dialogLayout.findViewById<View>(R.id.eventNoteLL).setBackgroundColor(oddColorRes)
			}
			// The odometers are compared as exact doubles, so any fractional difference leaves
			// this row unshaded.
			if (requestedHistory.odometerKm == baseHistory.odometerKm) {
				dialogLayout.findViewById<View>(R.id.eventOdometerLL).setBackgroundColor(oddColorRes)
			}
			if (requestedHistory.editReason == baseHistory.editReason) {
				dialogLayout.findViewById<View>(R.id.eventReasonLL).setBackgroundColor(oddColorRes)
			}
			// The date and the minute of the day are compared, so the same clock time on different
			// dates counts as changed.
			if (requestedHistory.eventTime.toLocalDate() == baseHistory.eventTime.toLocalDate()
					&& requestedHistory.eventTime.minuteOfDay == baseHistory.eventTime.minuteOfDay) {
				dialogLayout.findViewById<View>(R.id.eventStartTimeLL).setBackgroundColor(oddColorRes)
			}
			if (requestedHistory.eventType === baseHistory.eventType) {
				dialogLayout.findViewById<View>(R.id.eventTypeLL).setBackgroundColor(oddColorRes)
			}

			dialogLayout.findViewById<View>(R.id.eventHeaderLL).visibility = View.VISIBLE
			tvFrom.visibility = View.VISIBLE
			tvNote.visibility = View.VISIBLE
			tvOdometer.visibility = View.VISIBLE
			tvReason.visibility = View.VISIBLE
			tvStartTime.visibility = View.VISIBLE
			tvEventType.visibility = View.VISIBLE
		}
	}

	private fun bindCoDriverName(dialogLayout: View) {
		// The name comes from the first co-driver id, but the row is shown only when the username
		// list is non-empty as well.
		val ids = requestedHistory.coDriverUserIds

		if (requestedHistory.coDriverUsernames.isNotEmpty() && ids.isNotEmpty()) {
			val tvCoDriverName = dialogLayout.findViewById<TextView>(R.id.eventCoDriverNameTV)
			val coDriverName = userUtils.getUserName(ids[0])
			tvCoDriverName.text = coDriverName
			dialogLayout.findViewById<View>(R.id.eventCoDriverNameLL).visibility = View.VISIBLE
		}
	}

	companion object {

		/**
		 * A null change type is stored as VIEW, so the dialog opens read-only.
		 */
		fun newInstance(historyId: Long, changeType: ChangeType?): AcceptHistoryDialog {
			val b = Bundle()
			val s = changeType?.name ?: ChangeType.VIEW.name
			b.putString("changeType", s)
			b.putLong("historyId", historyId)

			val fragment = AcceptHistoryDialog()
			fragment.arguments = b

			return fragment
		}
	}
}
