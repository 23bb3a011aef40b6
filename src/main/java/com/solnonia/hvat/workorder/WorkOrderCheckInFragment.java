/*
 * Shows one work order and drives its check-in, check-out and close steps. The work order is
 * loaded in onAttach and drawn in onCreateView. Two sources keep it current: a change observer
 * that reloads it and warns the user, and a CursorLoader on the same row that swaps in a newer
 * copy. Buttons open confirm dialogs or other activities, and all of them report back through
 * onActivityResult, keyed by request code. State changes go to WorkOrderCheckInOutManager or the
 * providers. While the work order is checked in, a Handler ticks every half second to refresh the
 * shown time worked; onResume starts the ticks and onPause removes them.
 */
package com.solnonia.hvat.workorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.hos.clock.TimeFormatter;
import com.solnonia.hos.model.impl.RestState;
import com.solnonia.hvat.helper.DriverDailyChangeHelper;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ErrorMessageDialog;
import com.solnonia.vtlib.dialogs.MessageDialog;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.media.MediaFileUtils;
import com.solnonia.vtlib.media.MediaMessage;
import com.solnonia.vtlib.media.MediaReportActivity;
import com.solnonia.vtlib.model.IUserPreference;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.model.impl.WorkOrderCheckInOut;
import com.solnonia.vtlib.permissions.Permission;
import com.solnonia.vtlib.permissions.PermissionCallback;
import com.solnonia.vtlib.permissions.PermissionHelper;
import com.solnonia.vtlib.provider.VtProviderContract;
import com.solnonia.vtlib.provider.asset.JobSiteProvider;
import com.solnonia.vtlib.provider.asset.UserPreferenceProvider;
import com.solnonia.vtlib.provider.asset.WorkOrderProvider;
import com.solnonia.vtlib.signature.SignatureActivity;
import com.solnonia.vtlib.signature.SignatureFragment;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.BaseUserFragment;
import com.solnonia.vtlib.util.VbusServiceManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class WorkOrderCheckInFragment extends BaseUserFragment implements Handler.Callback, LoaderManager.LoaderCallbacks, DriverDailyChangeHelper.DataChangeCallback {

   private static final String LOG_TAG = "g";
   /**
    * Delay between refreshes of the time worked text; 500 ms gives two refreshes per second.
    */
   private static final Duration TICK_INTERVAL = Duration.millis(500);

   private static final String ARG_WORK_ORDER_ID = "ARG_WORK_ORDER_ID";
   private static final String ARG_MEDIA_URI = "ARG_MEDIA_URI";
   /**
    * Same key string as in CheckOutConfirmDialog; CloseConfirmDialog below also uses it for its
    * argument.
    */
   private static final String ARG_TIME_WORKED = "timeWorked";
   private static final String EXTRA_CLOSE_REPORT = "EXTRA_CLOSE_REPORT";

   private static final String TAG_CONFIRM_CLOSE_DIALOG = "ConfirmActionClose";
   private static final String TAG_CONFIRM_CHECKOUT_DIALOG = "ConfirmationCheckOutDialog";
   private static final String TAG_SUCCESS_CLOSE_DIALOG = "SuccessCloseDialogFragment";

   /**
    * These codes tell apart the results that reach onActivityResult, both from started activities
    * and from dialogs that call onActivityResult on this fragment as their target.
    */
   private static final int REQUEST_SIGNATURE_CUSTOMER = 1;
   private static final int REQUEST_SIGNATURE_WORKER = 2;
   private static final int REQUEST_CHECKOUT = 3;
   private static final int REQUEST_CONFIRM_CLOSE = 4;
   private static final int REQUEST_CONFIRM_CHECK_OUT = 5;
   private static final int REQUEST_MEDIA_LAUNCH = 6;
   private static final int REQUEST_CLOSE_REPORT = 7;
   private static final int REQUEST_IMAGE_CAPTURE = 8;

   private LinearLayout customFieldContainer;
   private TextView requestedStartTimeText;
   private TextView jobSiteNameText;
   private TextView jobSiteNoteText;
   private ImageView signatureImage;
   private ImageView workerSignatureImage;
   private TextView addressText;
   private TextView workOrderIdText;
   private TextView taskDescriptionText;

   private TextView statusText;
   private Button checkInButton;
   private TextView checkInTimeText;
   private Button checkOutButton;
   private TextView timeWorkedText;

   private TextView imageCountText;
   private Button closeButton;

   /**
    * Output location for the camera app. It is set before the capture starts and read when
    * REQUEST_IMAGE_CAPTURE returns, so it is also written to the saved instance state.
    */
   private Uri mediaUri;

   /**
    * Cached worker signature string; while it is null, refreshSignatures loads it from the
    * preferences of the work order's user.
    */
   private String driverSignature;

   /**
    * Current copy of the work order. The observer callback, the loader and the check-out
    * confirmation each replace it, so methods read this field each time instead of keeping their
    * own reference.
    */
   private WorkOrder workOrder;

   /**
    * Built in onCreateView with the work order of that moment, registered in onResume and
    * unregistered in onPause.
    */
   private DriverDailyChangeHelper<WorkOrder> workOrderObserver;

   private WorkOrderCheckInOutManager workOrderCheckInOutManager;

   private WorkOrderProvider workOrderProvider;

   private JobSiteProvider jobSiteProvider;

   private UserPreferenceProvider userPreferenceProvider;

   private SyncRequestManager syncManager;

   public static WorkOrderCheckInFragment newInstance(long workOrderId) {
      Bundle bundle = new Bundle();
      bundle.putLong(ARG_WORK_ORDER_ID, workOrderId);

      WorkOrderCheckInFragment fragment = new WorkOrderCheckInFragment();
      fragment.setArguments(bundle);

      return fragment;
   }

   /**
    * This fragment is the callback, so every message goes to handleMessage; the shown code only
    * ever sends what = 0.
    */
   private Handler handler = new Handler(this);

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);

      // The dependencies are fetched here so they exist before onCreate and onCreateView use them.
      workOrderCheckInOutManager = getAppComponent().getWorkOrderCheckInOutManager();
      jobSiteProvider = getAppComponent().getJobSiteProvider();
      syncManager = getAppComponent().getSyncRequestManager();
      userPreferenceProvider = getAppComponent().getUserPreferenceProvider();
      workOrderProvider = getAppComponent().getWorkOrderProvider();

      long workOrderId = getArguments().getLong(ARG_WORK_ORDER_ID);

      // Must run before initLoader and onCreateView, because both read workOrder.
      workOrder = (WorkOrder) workOrderProvider.findById(workOrderId);

      // Loader id 0 is the only id onCreateLoader accepts; any other id throws.
      getLoaderManager().initLoader(0, null, this);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A retained instance keeps workOrder, driverSignature and the other fields across
      // configuration changes; the media URI is also restored from the bundle for a full
      // recreation.
      setRetainInstance(true);

      if (savedInstanceState != null) {
         mediaUri = savedInstanceState.getParcelable(ARG_MEDIA_URI);
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      View rootView = inflater.inflate(R.layout.workorder_check_in, container, false);

      workOrderObserver = new DriverDailyChangeHelper<>(getAppContext().getContentResolver(), workOrderProvider, workOrder, this);

      customFieldContainer = (LinearLayout) rootView.findViewById(R.id.customFieldContainer);
      requestedStartTimeText = (TextView) rootView.findViewById(R.id.requestedStartTime);
      jobSiteNameText = (TextView) rootView.findViewById(R.id.workOrderJobSiteName);
      jobSiteNoteText = (TextView) rootView.findViewById(R.id.workOrderJobSiteNote);
      signatureImage = (ImageView) rootView.findViewById(R.id.signatureIV);
      workerSignatureImage = (ImageView) rootView.findViewById(R.id.workerSignatureIV);
      addressText = (TextView) rootView.findViewById(R.id.workOrderAddress);
      workOrderIdText = (TextView) rootView.findViewById(R.id.workOrderId);
      taskDescriptionText = (TextView) rootView.findViewById(R.id.workOrderTaskDescription);

      View changeSignatureButton = rootView.findViewById(R.id.changeSignatureBtn);

      View changeWorkerSignatureButton = rootView.findViewById(R.id.changeWorkerSignatureBtn);

      View addReportLayout = rootView.findViewById(R.id.workOrderAddReportBtn);
      addReportLayout.setOnClickListener(view -> openMediaReport());

      View cameraButton = rootView.findViewById(R.id.btnCamera);

      cameraButton.setOnClickListener(view -> {
         // Camera permission is checked first; if it is missing, it is requested, and the camera
         // opens only from the granted callback.
         if (PermissionHelper.hasPermission(getAppContext(), Permission.Camera)) {
            launchCamera();
         } else {
            new PermissionHelper(getActivity()).requestPermissions(new Permission[] { Permission.Camera }, 0, new PermissionCallback() {
               @Override
               public void onPermissionsGranted(int requestCode, List<? extends Permission> permissionsGranted) {
                  launchCamera();
               }

               @Override
               public void onPermissionsDenied(int requestCode, List<? extends Permission> permissionsDenied) {
                  // permission denied - do nothing
               }
            });
         }
      });

      imageCountText = (TextView) rootView.findViewById(R.id.txtImageCount);

      closeButton = (Button) rootView.findViewById(R.id.workOrderCloseBtn);

      closeButton.setOnClickListener((buttonView) -> {
         // A customer signature is demanded only when the work order requires one. Otherwise the
         // confirmation shows the current time worked, including any open check-in.
         if (workOrder.isSignatureRequired() && workOrder.getSignatureFilename() == null) {
            String message = getString(R.string.error_required_work_order_customer_signature);
            ErrorMessageDialog.newInstance(message).show(requireFragmentManager(), null);
         } else {
            Duration timeWorked = workOrderCheckInOutManager.getTimeWorked(workOrder);
            DialogFragment dialog = CloseConfirmDialog.newInstance(timeWorked);
            // The dialog's OK button calls back with REQUEST_CONFIRM_CLOSE, which closes the work
            // order.
            dialog.setTargetFragment(this, REQUEST_CONFIRM_CLOSE);
            dialog.show(requireFragmentManager(), TAG_CONFIRM_CLOSE_DIALOG);
         }
      });

      // Runs before the status views are looked up; the close button it ends up enabling or
      // disabling was already assigned above.
      populateDetails();

      statusText = (TextView) rootView.findViewById(R.id.workOrderStatus);

      checkInButton = (Button) rootView.findViewById(R.id.checkInButton);
      checkInButton.setOnClickListener(checkInClickListener);

      checkInTimeText = (TextView) rootView.findViewById(R.id.checkInTime);

      checkOutButton = (Button) rootView.findViewById(R.id.checkOutButton);
      checkOutButton.setOnClickListener(checkOutClickListener);

      timeWorkedText = (TextView) rootView.findViewById(R.id.timeWorkedTV);
      // Sets the time once, so the text is filled even when no timer runs, such as when the work
      // order is not checked in.
      timeWorkedText.setText(TimeFormatter.INSTANCE.formatTripTime(workOrderCheckInOutManager.getTimeWorked(workOrder)));

      // Both buttons open the same signature activity; the request code alone decides whether the
      // result becomes the customer signature or the worker signature.
      changeSignatureButton.setOnClickListener(view -> startActivityForResult(new Intent(getActivity(), SignatureActivity.class), REQUEST_SIGNATURE_CUSTOMER));

      changeWorkerSignatureButton.setOnClickListener(view -> startActivityForResult(new Intent(getActivity(), SignatureActivity.class), REQUEST_SIGNATURE_WORKER));

      updateStatus();

      return rootView;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Null is stored when no capture has been started.
      outState.putParcelable(ARG_MEDIA_URI, mediaUri);
   }

   @Override
   public void onResume() {
      super.onResume();

      workOrderObserver.register();

      // A closed work order only disables the close button and starts no timer. Otherwise the
      // check-in state decides whether ticks run and which of the check-in and check-out buttons
      // is enabled.
      if (workOrder.getStatus() != WorkOrder.WorkOrderStatus.CLOSED) {
         if (workOrderCheckInOutManager.isCheckedIn(workOrder)) {
            startTimer();
         } else {
            stopTimer();
         }
      } else {
         closeButton.setEnabled(false);
      }

      // Runs on every resume, which also covers coming back from the camera or the media report
      // after their results added media.
      updateMediaCount();
   }

   @Override
   public void onPause() {
      super.onPause();

      workOrderObserver.unregister();

      // Removes the pending ticks so the display is not refreshed while paused; onResume restarts
      // them if the work order is still checked in.
      handler.removeCallbacksAndMessages(null);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {

      String signatureResultKey = SignatureFragment.Companion.getSignatureResultKey();

      switch (requestCode) {

         case REQUEST_SIGNATURE_CUSTOMER:
            if (resultCode == Activity.RESULT_OK) {
               // The signature arrives as a string and is decoded into a bitmap before it is
               // stored on the work order.
               String signature = data.getExtras().getString(signatureResultKey);

               Bitmap bmp = VbusServiceManager.Companion.decodeSignature(signature);
               workOrder.setSignatureBitmap(bmp);

               // Marking the row DIRTY before update2 is the pattern each edit here follows when
               // it saves the work order.
               workOrder.setRestState(RestState.DIRTY);
               workOrderProvider.update2(workOrder);

               refreshSignatures();
            }
            break;
         case REQUEST_SIGNATURE_WORKER:
            if (resultCode == Activity.RESULT_OK) {
               // The worker signature is stored per user in the preferences, not on the work
               // order, and then an incremental user preference sync is requested.
               driverSignature = data.getExtras().getString(signatureResultKey);

               if (driverSignature != null) {
                  long userId = workOrder.getUserId();
                  String key = getString(R.string.key_prefs_driver_signature);
                  userPreferenceProvider.setStringPreference(userId, key, driverSignature);
                  syncManager.syncUserPreferences(SyncType.INCREMENTAL_SYNC, getUserSession());

                  refreshSignatures();
               }
            }
            break;
         case REQUEST_CHECKOUT:
            if (resultCode == Activity.RESULT_OK) {

               // We support only one active check in at a time, so check out of any existing work order.

               WorkOrder currentWorkOrder = workOrderCheckInOutManager.getCurrentWorkOrder();
               workOrderCheckInOutManager.checkOut(currentWorkOrder);

               // Checks this work order in, with the username as the note, and starts the timer.
               checkIn(getUsername());
            }
            break;
         case REQUEST_CONFIRM_CLOSE:
            // Only CloseConfirmDialog's OK button sends this code, and its Cancel button only
            // dismisses, so reaching this case means the close was confirmed.
            showCloseSuccess();
            break;
         case REQUEST_CONFIRM_CHECK_OUT:
            // CheckOutConfirmDialog always attaches an Intent with the local id under
            // "workOrderId". The work order is reloaded by that id before checking out.
            long workOrderId = data.getLongExtra("workOrderId", 0);
            workOrder = (WorkOrder) workOrderProvider.findById(workOrderId);

            // Checks out the freshly loaded copy; stopTimer then drops the pending ticks and
            // re-enables check-in.
            workOrderCheckInOutManager.checkOut(workOrder);
            stopTimer();
            break;
         case REQUEST_MEDIA_LAUNCH:
            // A null intent is skipped. The media message is read from the extras, but it is
            // applied only on RESULT_OK.
            if (data != null) {
               Bundle extras = data.getExtras();
               MediaMessage mediaMessage = (MediaMessage) extras.get("mediaMessage");

               if (resultCode == Activity.RESULT_OK) {
                  // The media list and the comments from the report screen replace the work
                  // order's own values.
                  workOrder.setMedia(mediaMessage.getMediaList());
                  workOrder.setCloseReport(mediaMessage.getComments());

                  workOrder.setRestState(RestState.DIRTY);
                  workOrderProvider.update2(workOrder);
               }
            }
            break;
         case REQUEST_CLOSE_REPORT:
            if (resultCode == Activity.RESULT_OK) {
               String closeReport = data.getStringExtra(EXTRA_CLOSE_REPORT);
               workOrder.setCloseReport(closeReport);
               workOrderProvider.update2(workOrder);
            }
            break;
         case REQUEST_IMAGE_CAPTURE:
            if (resultCode == Activity.RESULT_OK) {
               // The photo is tied to the work order's local id and to the URI chosen in
               // launchCamera. It is added to the media list and the gallery before the work order
               // is saved.
               Media photo = new Media(workOrder.getLocalId(), mediaUri, Media.VtMediaType.PHOTO);
               workOrder.getMedia().add(photo);

               MediaFileUtils.addToGallery(photo, getAppContext());

               workOrder.setRestState(RestState.DIRTY);
               workOrderProvider.update2(workOrder);
            } else if (resultCode == Activity.RESULT_CANCELED) {
               Toast.makeText(getActivity(), getString(R.string.image_capture_canceled), Toast.LENGTH_LONG).show();
            } else {
               Toast.makeText(getActivity(), getString(R.string.image_capture_failed), Toast.LENGTH_LONG).show();
            }
            break;
      }
   }

   private void populateCustomFields(LinearLayout customFieldContainer) {
      LayoutInflater inflater = LayoutInflater.from(getActivity());
      // Clearing first keeps rows from piling up when populateDetails runs again after a reload.
      customFieldContainer.removeAllViews();

      for (Map.Entry<String, String> entry : workOrder.getFields().entrySet()) {
         // Keys starting with two underscores get no row. For example, a key "Color" with value
         // "Red" shows the name "Color:" and the value "Red".
         if (!entry.getKey().startsWith("__")) {
            LinearLayout customFieldLayout = (LinearLayout) inflater.inflate(R.layout.workorder_field_template, customFieldContainer, false);
            customFieldContainer.addView(customFieldLayout);

            TextView fieldNameTV = (TextView) customFieldLayout.findViewById(R.id.fieldName);
            fieldNameTV.setText(entry.getKey() + ":");
            TextView fieldValueTV = (TextView) customFieldLayout.findViewById(R.id.fieldValue);
            fieldValueTV.setText(entry.getValue());
         }
      }
   }

   private void populateDetails() {
      // The job site is looked up by the work order's job site id and supplies the address, name
      // and notes.
      JobSite jobSite = (JobSite) jobSiteProvider.findById(workOrder.getJobSiteId());

      // The remote id is zero-padded to nine digits, e.g. 42 becomes "WO-000000042".
      workOrderIdText.setText(String.format(Locale.getDefault(), "WO-%09d", workOrder.getRemoteId()));
      addressText.setText(jobSite.getFullAddress());
      jobSiteNameText.setText(jobSite.getSiteName());
      jobSiteNoteText.setText(jobSite.getNotes());
      taskDescriptionText.setText(workOrder.getTaskDescription());

      // The stored requested start time is shown in the device's default time zone.
      DateTime requestedStartTime = workOrder.getRequestedStartTime().toDateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()));

      WorkOrderAddOrEditFragment.setDateText(requestedStartTimeText, requestedStartTime);

      if (!workOrder.getFields().isEmpty()) {
         populateCustomFields(customFieldContainer);
      }

      refreshSignatures();
   }

   private void refreshSignatures() {
      updateCloseButton();

      // The customer image is replaced only when a signature file name exists; otherwise the view
      // keeps what it had.
      if (workOrder.getSignatureFilename() != null) {
         signatureImage.setImageBitmap(workOrder.getSignatureBitmap());
      }

      Bitmap bmp;

      // On the first call, the worker signature is read from the preference of the work order's
      // user and cached. A missing preference gives a null bitmap, which clears the image. Later
      // calls decode the cached string directly.
      if (driverSignature == null) {
         long userId = workOrder.getUserId();
         String key = getString(R.string.key_prefs_driver_signature);
         IUserPreference workerSigPref = userPreferenceProvider.findPreference(userId, key);
         driverSignature = (workerSigPref == null) ? null : workerSigPref.getValue();
         bmp = (driverSignature != null) ? VbusServiceManager.Companion.decodeSignature(driverSignature) : null;
         workerSignatureImage.setImageBitmap(bmp);

      } else {
         bmp = VbusServiceManager.Companion.decodeSignature(driverSignature);
         workerSignatureImage.setImageBitmap(bmp);
      }
   }

   private void updateMediaCount() {
      int imageCount = workOrder.getMedia().size();

      // A count of zero hides the text; three media items, for example, show "3".
      if (imageCount > 0) {
         imageCountText.setVisibility(View.VISIBLE);
         imageCountText.setText(String.valueOf(imageCount));
      } else {
         imageCountText.setVisibility(View.GONE);
         imageCountText.setText("");
      }
   }

   private void launchCamera() {
      // The URI is created and kept before the camera starts, because the capture case builds the
      // photo from this field and not from the returned intent.
      mediaUri = MediaFileUtils.createMediaUri(getAppContext(), MediaFileUtils.MediaType.IMAGE);

      try {
         Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
         cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
         startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
      } catch (ActivityNotFoundException e) {
         String message = getAppContext().getString(R.string.error_no_camera_application_installed);
         ErrorMessageDialog.newInstance(message).show(requireFragmentManager(), "ActivityNotFoundError");
         Log.e(LOG_TAG, message, e);
      }
   }

   private void updateStatus() {
      statusText.setText(workOrder.getStatus().toString());
   }

   private void updateCloseButton() {
      // Close needs both some time worked, including any open check-in, and a non-empty worker
      // signature. With zero time worked, for example, the button stays disabled even when a
      // signature exists.
      boolean hasTime = workOrderCheckInOutManager.getTimeWorked(workOrder).isLongerThan(Duration.ZERO);
      boolean hasDriverSignature = (driverSignature != null && !TextUtils.isEmpty(driverSignature));
      closeButton.setEnabled(hasDriverSignature && hasTime);
   }

   private void startTimer() {
      // Removing any queued tick first means repeated calls, such as onResume after checkIn, still
      // leave only one pending tick.
      handler.removeMessages(0);
      handler.sendEmptyMessageDelayed(0, TICK_INTERVAL.getMillis());
      updateCheckedInState();
      updateCloseButton();
   }

   private void updateCheckedInState() {
      checkInButton.setEnabled(false);
      checkOutButton.setEnabled(true);

      // Expects a check-in row to exist. Both paths into startTimer ensure this: onResume checks
      // isCheckedIn first, and checkIn inserts a row first.
      WorkOrderCheckInOut checkInOut = workOrderCheckInOutManager.getLatestCheckInOut(workOrder);
      DateTime checkInTime = checkInOut.getCheckInTime();

      String formattedCheckInTime = TimeFormatter.INSTANCE.formatTimeWithSeconds(checkInTime, DateFormat.is24HourFormat(getActivity()));

      checkInTimeText.setText(formattedCheckInTime);
      updateStatus();
   }

   private void stopTimer() {
      // Drops every pending message, so no more ticks run until startTimer is called again.
      handler.removeCallbacksAndMessages(null);
      resetCheckInState();
   }

   private void resetCheckInState() {
      checkInButton.setEnabled(true);
      checkOutButton.setEnabled(false);
      updateCloseButton();
      checkInTimeText.setText("");
      updateStatus();
   }

   @Override
   public boolean handleMessage(Message msg) {
      // Each tick recomputes the time from the stored total plus the elapsed time of the open
      // check-in, so late ticks do not build up an error.
      Duration timeWorked = workOrderCheckInOutManager.getTimeWorked(workOrder);
      String timeWorkedStr = TimeFormatter.INSTANCE.formatTripTime(timeWorked);
      timeWorkedText.setText(timeWorkedStr);

      // schedule the next tick of the time worked display
      handler.sendEmptyMessageDelayed(0, TICK_INTERVAL.getMillis());

      // Returning false lets the Handler also run its own handleMessage, which does nothing on a
      // plain Handler.
      return false;
   }

   private void openMediaReport() {
      MediaMessage mediaMessage = new MediaMessage();
      // The report screen gets the title and the current media; its edits come back under the same
      // "mediaMessage" extra in REQUEST_MEDIA_LAUNCH.
      mediaMessage.setItemName(workOrder.getTitle());
      mediaMessage.setMediaList(workOrder.getMedia());

      Intent intent = new Intent(getActivity(), MediaReportActivity.class);
      intent.putExtra("mediaMessage", mediaMessage);
      startActivityForResult(intent, REQUEST_MEDIA_LAUNCH);
   }

   private void showCloseSuccess() {
      // Closing first checks out any open check-in; the success dialog then finishes the activity
      // when it is dismissed.
      workOrderCheckInOutManager.closeWorkOrder(workOrder);
      DialogFragment dialog = new SuccessCloseDialog();
      dialog.show(requireFragmentManager(), TAG_SUCCESS_CLOSE_DIALOG);
   }

   private void checkIn(String note) {
      workOrderCheckInOutManager.checkIn(workOrder, note);
      startTimer();
   }

   @Override
   public void onDataChanged(long workOrderId, long modifyTime) {
      // Reloads by the id the observer reports, tells the user the work order was updated, and
      // draws it again.
      workOrder = (WorkOrder) workOrderProvider.findById(workOrderId);

      String title = getString(R.string.warning_work_order_updated_title);
      String message = getString(R.string.warning_work_order_updated_message);
      String neutralButtonLabel = getString(R.string.ok);

      MessageDialog dialog = MessageDialog.Companion.newInstance(title, message, neutralButtonLabel, null);
      dialog.show(requireFragmentManager(), null);

      populateDetails();
   }

   @Override
   public Loader<Cursor> onCreateLoader(final int loaderId, final Bundle bundle) {
      // The row is selected by matching _id against the work order's local id.
      String[] selectionArgs = new String[] {
            String.valueOf(workOrder.getLocalId())
      };

      switch (loaderId) {
         case 0:
            return new CursorLoader(getActivity(), VtProviderContract.WorkorderTable.HELPER.getContentUri(),
                  null, "_id= ?", selectionArgs, null);
         default:
            throw new IllegalArgumentException("No loader found with Id: " + loaderId);
      }
   }

   public void onWorkOrderLoaded(Loader<Cursor> loader, Cursor data) {
      // A null result from the cursor means the row is gone, so the screen is closed.
      WorkOrder updatedWorkOrder = (WorkOrder) workOrderProvider.readFirst(data);
      if (updatedWorkOrder == null) {
         getActivity().finish();
         return;
      }

      // Only a strictly newer modifiedAt replaces the current copy, so a repeated delivery of the
      // same row does not redraw the screen.
      if (updatedWorkOrder.getModifiedAt().isAfter(workOrder.getModifiedAt())) {
         workOrder = updatedWorkOrder;
         populateDetails();
      }
   }

   @Override
   public void onLoaderReset(Loader loader) {
      // no op
   }

   @Override
   public void onLoadFinished(Loader loader, Object data) {
      // The untyped loader callback casts the data and forwards it.
      onWorkOrderLoaded(loader, ((Cursor) data));
   }

   // Check in setup
   private View.OnClickListener checkInClickListener = (view) -> {
      // An open check-in on any work order counts. The user is asked to confirm, and on OK the
      // REQUEST_CHECKOUT case checks that work order out before checking this one in.
      WorkOrder prevWorkOrderCheckedIn = workOrderCheckInOutManager.getCurrentWorkOrder();

      if (prevWorkOrderCheckedIn != null) {
         String message = getString(R.string.warning_already_checked_in_message);

         ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.already_checked_in), message, null);
         dialog.setTargetFragment(this, REQUEST_CHECKOUT);
         dialog.show(requireFragmentManager(), null);
      } else {
         checkIn(getUsername());
      }
   };

   // Check out setup
   private View.OnClickListener checkOutClickListener = (view) -> {
      Duration timeWorked = workOrderCheckInOutManager.getTimeWorked(workOrder);
      // Passes the local id, which REQUEST_CONFIRM_CHECK_OUT uses to reload the work order.
      DialogFragment dialog = CheckOutConfirmDialog.newInstance(workOrder.getLocalId(), timeWorked);
      dialog.setTargetFragment(this, REQUEST_CONFIRM_CHECK_OUT);
      dialog.show(requireFragmentManager(), TAG_CONFIRM_CHECKOUT_DIALOG);
   };

   /**
    * Confirms closing and shows the time worked inside a string resource. OK reports RESULT_OK to
    * the target with its request code; Cancel only dismisses.
    */
   public static class CloseConfirmDialog extends AppCompatDialogFragment {

      public static CloseConfirmDialog newInstance(Duration timeWorked) {
         Bundle bundle = new Bundle();
         bundle.putSerializable(ARG_TIME_WORKED, timeWorked);

         CloseConfirmDialog dialogFragment = new CloseConfirmDialog();
         dialogFragment.setArguments(bundle);

         return dialogFragment;
      }

      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
         Duration timeWorked = (Duration) getArguments().getSerializable(ARG_TIME_WORKED);
         String timeWorkedStr = TimeFormatter.INSTANCE.formatTripTime(timeWorked);

         // The string resource must hold a format placeholder that receives the formatted time.
         String message = String.format(getString(R.string.confirm_work_order_close), timeWorkedStr);

         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

         builder.setTitle(getString(R.string.close_work_order)) //
               .setMessage(message) //
               .setPositiveButton(getString(R.string.ok), new OkClickListener()) //
               .setNegativeButton(getString(R.string.cancel), new CancelClickListener());

         return builder.create();
      }

      class OkClickListener implements DialogInterface.OnClickListener {

         @Override
         public void onClick(DialogInterface dialog, int which) {
            // No intent is sent; the target's close case does not read one.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            dismiss();
         }
      }

      class CancelClickListener implements DialogInterface.OnClickListener {

         @Override
         public void onClick(DialogInterface dialog, int which) {
            dismiss();
         }
      }

   }

   /**
    * Tells the user that the close succeeded; any dismissal, by OK or otherwise, finishes the
    * hosting activity.
    */
   public static class SuccessCloseDialog extends AppCompatDialogFragment {

      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         builder.setTitle(getString(R.string.close_successful)) //
               .setNegativeButton(getString(R.string.ok), (dialog, id) -> {
                  dialog.dismiss();
               });
         return builder.create();
      }

      @Override
      public void onDismiss(DialogInterface dialog) {
         super.onDismiss(dialog);
         // The dialog can be dismissed after it is detached from its activity, hence the null
         // check.
         if (getActivity() != null) {
            getActivity().finish();
         }
      }
   }
}
