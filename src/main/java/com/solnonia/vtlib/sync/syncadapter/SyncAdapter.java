/*
 * Runs one account sync pass. The constructor reads request options from an extras bundle, loads
 * the user's feature flags and role, and fixes an ordered list of data sync tasks; performSync
 * then fetches an auth token and runs those tasks in list order. Progress goes out as local
 * broadcasts: one request-starting broadcast with a total count, one progress broadcast before and
 * one after each task, and one completed broadcast. The caller's SyncResult is updated in place
 * with error counts, is read again to decide on early stopping, and travels in the broadcasts. The
 * nested Companion exposes the keys and actions to receivers.
 */
package com.solnonia.vtlib.sync.syncadapter;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.solnonia.hos.model.impl.UserPermission;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.crashreports.AppLogger;
import com.solnonia.vtlib.exceptions.DataAccessException;
import com.solnonia.vtlib.exceptions.TransactionException;
import com.solnonia.vtlib.exceptions.TransactionTimeoutException;
import com.solnonia.vtlib.exceptions.VtErrorCode;
import com.solnonia.vtlib.exceptions.VtInterruptedException;
import com.solnonia.vtlib.exceptions.VtIoException;
import com.solnonia.vtlib.exceptions.VtReportErrorException;
import com.solnonia.vtlib.exceptions.VtTimeoutException;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.impl.UserPreferenceUtil;
import com.solnonia.vtlib.preferences.UserPreferenceDataStore;
import com.solnonia.vtlib.provider.asset.UserPreferenceProvider;
import com.solnonia.vtlib.sync.AccountPropertySync;
import com.solnonia.vtlib.sync.AssetSync;
import com.solnonia.vtlib.sync.DriverCalcSync;
import com.solnonia.vtlib.sync.DriverDailyDocumentSync;
import com.solnonia.vtlib.sync.DriverDailySync;
import com.solnonia.vtlib.sync.DriverHistorySync;
import com.solnonia.vtlib.sync.DvirFormRecordSync;
import com.solnonia.vtlib.sync.DvirFormTemplateSync;
import com.solnonia.vtlib.sync.DvirSync;
import com.solnonia.vtlib.sync.EldMalfunctionSync;
import com.solnonia.vtlib.sync.IDataSync;
import com.solnonia.vtlib.sync.JobSiteSync;
import com.solnonia.vtlib.sync.TerminalSync;
import com.solnonia.vtlib.sync.UserPreferenceSync;
import com.solnonia.vtlib.sync.UserSync;
import com.solnonia.vtlib.sync.VbusDataSync;
import com.solnonia.vtlib.sync.WorkOrderSync;
import com.solnonia.vtlib.sync.model.ObjectType;
import com.solnonia.vtlib.sync.model.SyncRequest;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.util.AccountPropertyReader;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

public final class SyncAdapter {
   @NotNull
   private static final String STATUS_FINISHING = "FINISHING";
   @NotNull
   private static final String STATUS_STARTING = "STARTING";
   /**
    * Equal to the -1L the constructor uses as the request id when the extras carry none.
    */
   private static final int UNSET_VALUE = -1;
   @NotNull
   private static final String EXTRA_SYNC_REQUEST_ID = "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID";
   @NotNull
   private static final String EXTRA_SYNC_REQUEST_TYPE = "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TYPE";
   @NotNull
   private static final String EXTRA_SYNC_CANCEL_ON_ERROR = "com.solnonia.vtlib.EXTRA_SYNC_CANCEL_ON_ERROR";
   @NotNull
   private static final String EXTRA_SYNC_OBJECT_TYPE = "com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE";
   @NotNull
   private static final String EXTRA_SYNC_COUNT_SERVER_TYPE = "com.solnonia.vtlib.EXTRA_SYNC_COUNT_SERVER_TYPE";
   @NotNull
   private static final String EXTRA_SYNC_TIMESTAMP = "com.solnonia.vtlib.EXTRA_SYNC_TIMESTAMP";
   @NotNull
   private static final String EXTRA_SYNC_PAYLOAD = "com.solnonia.vtlib.EXTRA_SYNC_PAYLOAD";
   @NotNull
   private static final String EXTRA_SYNC_REQUEST_PROGRESS_TYPE = "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_PROGRESS_TYPE";
   @NotNull
   private static final String EXTRA_SYNC_RESULTS = "com.solnonia.vtlib.EXTRA_SYNC_RESULTS";
   @NotNull
   private static final String ACTION_SYNC_REQUEST_TIMEOUT = "com.solnonia.vtlib.ACTION_SYNC_REQUEST_TIMEOUT";
   @NotNull
   private static final String ACTION_SYNC_REQUEST_CANCELLED = "com.solnonia.vtlib.ACTION_SYNC_REQUEST_CANCELLED";
   @NotNull
   private static final String ACTION_SYNC_REQUEST_COMPLETED = "com.solnonia.vtlib.ACTION_SYNC_REQUEST_COMPLETED";
   @NotNull
   private static final String ACTION_SYNC_REQUEST_PROGRESS = "com.solnonia.vtlib.ACTION_SYNC_REQUEST_PROGRESS";
   @NotNull
   private static final String ACTION_SYNC_REQUEST_STARTING = "com.solnonia.vtlib.ACTION_SYNC_REQUEST_STARTING";
   @NotNull
   private static final String EXTRA_SYNC_PROGRESS_OBJECT_TYPE = "com.solnonia.vtlib.EXTRA_SYNC_PROGRESS_OBJECT_TYPE";
   @NotNull
   private static final String EXTRA_SYNC_PROGRESS_MESSAGE = "com.solnonia.vtlib.EXTRA_SYNC_PROGRESS_MESSAGE";
   @NotNull
   private static final String EXTRA_SYNC_COUNT_COMPLETE = "com.solnonia.vtlib.EXTRA_SYNC_COUNT_COMPLETE";
   @NotNull
   private static final String EXTRA_SYNC_COUNT_TOTAL = "com.solnonia.vtlib.EXTRA_SYNC_COUNT_TOTAL";
   @NotNull
   private static final String EXTRA_SYNC_LAST_ERROR_CODE = "com.solnonia.vtlib.EXTRA_SYNC_LAST_ERROR_CODE";
   @NotNull
   public static final SyncAdapter.Companion Companion = new SyncAdapter.Companion();

   /**
    * The raw server-name string from the extras, echoed unchanged in every broadcast; parseRequest
    * converts its own copy to an ObjectType.
    */
   @NotNull
   private final String objectType;
   private final long requestId;
   private final Bundle extras;
   private final boolean cancelOnError;
   private final Account account;
   private final Context appContext;
   /**
    * Volatile so that a setCancelled call from another thread is seen by the task loop, which
    * reads it only between tasks; a task already running is not interrupted.
    */
   private volatile boolean cancelled;
   /**
    * Owned by the caller and mutated in place; the same object is attached to every progress and
    * completed broadcast, so receivers see running totals.
    */
   private final SyncResult syncResult;
   private final IUserPreferenceUtil userPrefs;
   private final boolean isAccountOwner;
   private final boolean isDriver;
   /**
    * Fixed at construction; list order is both run order and the index used for progress counts.
    */
   private final List<IDataSync> syncTasks;
   private final String logTag;
   /**
    * This field and the injected ones below stay unset until the inject call in the constructor
    * fills them.
    */
   @Inject
   @NotNull
   public UserPreferenceProvider userPrefsDbHelper;
   @Inject
   @NotNull
   public Resources resources;
   @Inject
   @NotNull
   public AccountPropertyReader acctPropUtils;
   @Inject
   @NotNull
   public AccountGeneral accountGeneral;
   @Inject
   @NotNull
   public UserSync userSync;
   @Inject
   @NotNull
   public TerminalSync terminalSync;
   @Inject
   @NotNull
   public AssetSync assetSync;
   @Inject
   @NotNull
   public DriverDailySync driverDailySync;
   @Inject
   @NotNull
   public DriverDailyDocumentSync driverDailyDocumentSync;
   @Inject
   @NotNull
   public DriverHistorySync driverHistorySync;
   @Inject
   @NotNull
   public DriverCalcSync driverCalcSync;
   @Inject
   @NotNull
   public DvirFormTemplateSync dvirFormTemplateSync;
   @Inject
   public AccountPropertySync accountPropertySync;
   @Inject
   @NotNull
   public DvirFormRecordSync dvirFormRecordSync;
   @Inject
   @NotNull
   public UserPreferenceSync userPreferenceSync;
   @Inject
   @NotNull
   public DvirSync dvirSync;
   @Inject
   @NotNull
   public JobSiteSync jobSiteSync;
   @Inject
   @NotNull
   public EldMalfunctionSync eldMalfunctionSync;
   @Inject
   @NotNull
   public VbusDataSync vbusDataSync;
   @Inject
   @NotNull
   public WorkOrderSync workOrderSync;

   public SyncAdapter(@NotNull Context context, @NotNull Account account, long userId, @Nullable Bundle extras, @NotNull SyncResult syncResult) {
       super();
       this.account = account;
       this.syncResult = syncResult;
       this.logTag = SyncAdapter.class.getSimpleName();
       // A missing bundle becomes an empty one, so the later getLong, getString and containsKey
       // calls never need a null check and fall back to their defaults.
       if (extras == null) {
           extras = new Bundle();
       }

       this.extras = extras;
       // Holding the application context rather than the one passed in avoids keeping a
       // shorter-lived context, such as an Activity, reachable from this object.
       this.appContext = context.getApplicationContext();
       // Must run before the next lines, which read userPrefsDbHelper, resources, acctPropUtils
       // and accountGeneral.
       VtApplication.Companion.getInstance().getAppComponent().inject(this);
       UserPreferenceDataStore prefsDataStore = new UserPreferenceDataStore(userId, this.userPrefsDbHelper);
       this.userPrefs = new UserPreferenceUtil(this.resources, this.acctPropUtils, prefsDataStore);
       this.isAccountOwner = this.accountGeneral.isAccountOwner(this.account);
       this.isDriver = this.accountGeneral.getPermissions(this.account).contains(UserPermission.PERM_IS_DRIVER);
       this.requestId = this.extras.getLong(EXTRA_SYNC_REQUEST_ID, -1L);
       String objectType = extras.getString(EXTRA_SYNC_OBJECT_TYPE, ObjectType.ALL.getServName());
       this.objectType = objectType;
       this.cancelOnError = extras.getBoolean(EXTRA_SYNC_CANCEL_ON_ERROR, false);
       // Built last because it reads userPrefs, isDriver and isAccountOwner; flags are read once,
       // so a preference change after construction does not alter this run.
       this.syncTasks = this.buildSyncTasks();
   }

   /**
    * Takes effect at the next loop check in performSync; passing false can also clear a stop that
    * cancelOnError set, if it lands before that check.
    */
   public final void setCancelled(boolean cancelled) {
       this.cancelled = cancelled;
   }

   /**
    * Chooses tasks from feature flags and role. With no features enabled the list is
    * accountPropertySync, userSync, userPreferenceSync (3 tasks). With HOS on, a driver who is not
    * the account owner, and vbus, job sites and work orders off, it holds 13: accountProperty,
    * terminal, user, asset, driverDaily, driverDailyDocument, driverHistory, driverCalc,
    * eldMalfunction, dvirFormTemplate, dvirFormRecord, userPreference, dvir.
    */
   private final List<IDataSync> buildSyncTasks() {
       List<IDataSync> syncTasks = new ArrayList<>();
       syncTasks.add(this.accountPropertySync);
       if (this.userPrefs.isHosEnabled() || this.userPrefs.isWorkOrderEnabled()) {
           syncTasks.add(this.terminalSync);
       }

       syncTasks.add(this.userSync);
       // Driver log tasks need both HOS and the driver permission; the account owner skips only
       // the asset sync.
       if (this.userPrefs.isHosEnabled() && this.isDriver) {
           if (!this.isAccountOwner) {
               syncTasks.add(this.assetSync);
           }

           syncTasks.add(this.driverDailySync);
           syncTasks.add(this.driverDailyDocumentSync);
           syncTasks.add(this.driverHistorySync);
           syncTasks.add(this.driverCalcSync);
           syncTasks.add(this.eldMalfunctionSync);
           if (this.userPrefs.isVbusDataSyncEnabled()) {
               syncTasks.add(this.vbusDataSync);
           }
       }

       if (this.userPrefs.isHosEnabled()) {
           // These two run before userPreferenceSync, while dvirSync below runs after it, so the
           // two HOS checks cannot be merged without reordering tasks.
           syncTasks.add(this.dvirFormTemplateSync);
           syncTasks.add(this.dvirFormRecordSync);
       }

       syncTasks.add(this.userPreferenceSync);
       if (this.userPrefs.isHosEnabled()) {
           syncTasks.add(this.dvirSync);
       }

       // Enabling work orders adds both jobSiteSync and, just after it, workOrderSync.
       if (this.userPrefs.isJobSiteEnabled() || this.userPrefs.isWorkOrderEnabled()) {
           syncTasks.add(this.jobSiteSync);
       }

       if (this.userPrefs.isWorkOrderEnabled()) {
           syncTasks.add(this.workOrderSync);
       }

       return syncTasks;
   }

   /**
    * Sends the starting broadcast, parses the request, gets a token, runs each task and always
    * ends with the completed broadcast unless parsing throws. A failing task does not stop later
    * ones unless cancelOnError is set.
    */
   public final void performSync() {
       Log.d(this.logTag, "Beginning onPerformSync");
       // Computed before the request is parsed, so the starting broadcast goes out even when
       // parsing later fails.
       int startIndex = this.findStartIndex(this.syncTasks);
       this.sendRequestStarting(startIndex);
       // Called outside any try; an unparsable timestamp or unknown object type throws out of
       // performSync after the starting broadcast and with no completed broadcast.
       SyncRequest request = this.parseRequest(this.extras);
       Log.d(this.logTag, "Begin Sync object: " + request.getObjectType().getServName() + " type: " + request.getSyncType());
       // Holds only the latest error code: each later failure overwrites it, so the completed
       // broadcast reports the last failure.
       Integer error = null;
       String authToken = null;

       try {
           // AccountManager's blocking call must not run on the main thread; with
           // notifyAuthFailure true, a failed authentication shows a notification and returns
           // null.
           authToken = this.accountGeneral.getAccountManager().blockingGetAuthToken(this.account, "Full access", true);
       } catch (AuthenticatorException e) {
           // Both authenticator failure and cancellation map to AuthenticationError;
           // numIoExceptions is a soft error for SyncResult.
           error = VtErrorCode.AuthenticationError.getCode();
           this.syncResult.stats.numIoExceptions += 1L;
           Log.e(this.logTag, "AuthenticatorException", e);
           AppLogger.INSTANCE.logError(this.logTag, "Error renewing authentication token during sync", e);
       } catch (OperationCanceledException e) {
           error = VtErrorCode.AuthenticationError.getCode();
           this.syncResult.stats.numIoExceptions += 1L;
           Log.e(this.logTag, "OperationCanceledException", e);
           AppLogger.INSTANCE.logError(this.logTag, "Error renewing authentication token during sync", e);
       } catch (IOException e) {
           error = VtErrorCode.IoError.getCode();
           Log.e(this.logTag, "IOException", e);
           this.syncResult.stats.numIoExceptions += 1L;
           AppLogger.INSTANCE.logError(this.logTag, "Error renewing authentication token during sync", e);
       }

       // Reached after a caught exception too, which adds a second count, so one failed token
       // fetch leaves numIoExceptions at 2. A plain null token leaves error null, so the completed
       // broadcast then has no error code. No task runs in either case.
       if (authToken == null) {
           Log.e(this.logTag, "Authentication Token is null");
           this.syncResult.stats.numIoExceptions += 1L;
       } else {
           // The cancelled check sits in the loop condition, so a stop takes effect before the
           // next task starts.
           for (int position = 0; position < this.syncTasks.size() && !this.cancelled; ++position) {
               IDataSync syncTask = this.syncTasks.get(position);
               String start = String.format("starting sync: Account = %s, RequestType = %s, RequestId = %s, IDataSync = %s, ObjectType = %s",
                       this.account.name, request.getSyncType().getServName(), this.requestId, syncTask.getClass().getSimpleName(), request.getObjectType().getServName());
               Log.d(this.logTag, start);
               // At start, countComplete is the number of tasks already done; for the third task
               // (position 2) with a total of 13 it reports 2 of 13.
               this.sendProgress(syncTask.getObjectType(), position, startIndex, "Syncing " + syncTask.getObjectType().getServName() + "...", STATUS_STARTING, this.syncResult);

               try {
                   // Each task gets the same parsed request; any exception it throws is caught
                   // below, so the loop moves on to the next task.
                   syncTask.sync(this.account, request);
               } catch (VtTimeoutException e) {
                   error = e.getErrorCode().getCode();
                   this.syncResult.stats.numIoExceptions += 1L;
                   Log.e(this.logTag, "Sync VtTimeoutException occurred", e);
                   AppLogger.INSTANCE.logError(this.logTag, "Sync VtTimeoutException occurred", e);
               } catch (VtInterruptedException e) {
                   error = e.getErrorCode().getCode();
                   this.syncResult.stats.numIoExceptions += 1L;
                   Log.e(this.logTag, "Sync VtInterruptedException occurred", e);
                   AppLogger.INSTANCE.logError(this.logTag, "Sync VtInterruptedException occurred", e);
               } catch (VtIoException e) {
                   error = e.getErrorCode().getCode();
                   this.syncResult.stats.numIoExceptions += 1L;
                   Log.e(this.logTag, "Sync VtIoException occurred", e);
                   AppLogger.INSTANCE.logError(this.logTag, "Sync VtIoException occurred", e);
               } catch (TransactionTimeoutException e) {
                   error = e.getErrorCode().getCode();
                   this.syncResult.stats.numIoExceptions += 1L;
                   Log.e(this.logTag, "Sync TransactionTimeoutException occurred", e);
                   AppLogger.INSTANCE.logError(this.logTag, "Sync TransactionTimeoutException occurred", e);
               } catch (TransactionException e) {
                   error = e.getErrorCode().getCode();
                   this.syncResult.stats.numIoExceptions += 1L;
                   Log.e(this.logTag, "Sync TransactionException occurred", e);
                   AppLogger.INSTANCE.logError(this.logTag, "Sync TransactionException occurred", e);
               } catch (DataAccessException e) {
                   error = e.getErrorCode().getCode();
                   this.syncResult.stats.numIoExceptions += 1L;
                   Log.e(this.logTag, "Sync DataAccessException occurred", e);
                   AppLogger.INSTANCE.logError(this.logTag, "Sync DataAccessException occurred", e);
               } catch (Exception e) {
                   error = VtErrorCode.UnknownError.getCode();
                   String exceptionMessage = String.format("An error occurred while syncing %s data for account %s.",
                           syncTask.getObjectType(), this.account.name);
                   Throwable reportErrorException = new VtReportErrorException(exceptionMessage, e);
                   Crashlytics.logException(reportErrorException);
                   this.syncResult.stats.numParseExceptions += 1L;
                   Log.e(this.logTag, "Sync Unknown Exception occurred", e);
                   AppLogger.INSTANCE.logError(this.logTag, "Sync Unknown Exception occurred", reportErrorException);
               }

               String finish = String.format("finishing sync: Account = %s, RequestType = %s, RequestId = %s, IDataSync = %s, ObjectType = %s",
                       this.account.name, request.getSyncType().getServName(), this.requestId, syncTask.getClass().getSimpleName(), request.getObjectType().getServName());
               Log.d(this.logTag, finish);
               // Finishing reports position + 1, so the third task reports 3 of 13 once it
               // returns.
               this.sendProgress(syncTask.getObjectType(), position + 1, startIndex, "Finished Syncing " + syncTask.getObjectType().getServName(), STATUS_FINISHING, this.syncResult);
               // hasError is true once any IO or parse exception is counted, from any earlier task
               // too; the stop comes after this task's finishing broadcast, so receivers still see
               // it.
               if (this.syncResult.hasError() && this.cancelOnError) {
                   this.cancelled = true;
               }
           }
       }

       Log.d(this.logTag, "End Sync object: " + request.getObjectType().getServName() + " type: " + request.getSyncType());
       // Sent after all tasks, after a stop, or after a token failure alike.
       this.sendCompleted(this.syncResult, error);
       Log.d(this.logTag, "Ending onPerformSync");
   }

   // Number of syncs up to and including the one for the requested server type; all of them if none matches.
   private final int findStartIndex(List<? extends IDataSync> syncTasks) {
       // Example: if the third task's object type matches this server name, the result is 3 and
       // the starting broadcast reports a total of 3; the loop still runs over the whole list.
       String serverType = this.extras.getString(EXTRA_SYNC_COUNT_SERVER_TYPE);
       if (serverType != null) {
           // A missing key or a name fromServName does not recognize falls through to the full
           // list size.
           ObjectType objType = ObjectType.Companion.fromServName(serverType);
           if (objType != null) {
               for (int index = 0; index < syncTasks.size(); index++) {
                   if (syncTasks.get(index).getObjectType() == objType) {
                       return index + 1;
                   }
               }
           }
       }

       return syncTasks.size();
   }

   /**
    * Starts from defaults (incremental sync, ALL, empty payload, epoch-millis 0 timestamp) and
    * replaces each one only when its key is present in the bundle.
    */
   private final SyncRequest parseRequest(Bundle extras) {
       SyncType type = SyncType.INCREMENTAL_SYNC;
       ObjectType objectType = ObjectType.ALL;
       String payload = "";
       DateTime timestamp = new DateTime(0L);
       if(extras.containsKey(EXTRA_SYNC_REQUEST_TYPE)) {
           // Only the object type is null-checked below; this result is passed on unchecked.
           type = SyncType.Companion.fromServName(extras.getString(EXTRA_SYNC_REQUEST_TYPE));
       }

       if(extras.containsKey(EXTRA_SYNC_OBJECT_TYPE)) {
           objectType = ObjectType.Companion.fromServName(extras.getString(EXTRA_SYNC_OBJECT_TYPE));
       }

       if(extras.containsKey(EXTRA_SYNC_PAYLOAD)) {
           payload = extras.getString(EXTRA_SYNC_PAYLOAD);
       }

       if(extras.containsKey(EXTRA_SYNC_TIMESTAMP)) {
           String timestampString = extras.getString(EXTRA_SYNC_TIMESTAMP);
           // Joda reads an ISO-8601 string here; a string it cannot parse throws
           // IllegalArgumentException.
           timestamp = new DateTime(timestampString);
       }

      // An object type name that fromServName does not recognize ends the sync here with a
      // NullPointerException.
      if (objectType == null) {
         throw new NullPointerException();
      }

      return new SyncRequest(type, objectType, payload, timestamp);
   }

   /**
    * The total sent here comes from findStartIndex, not always the full task count.
    */
   private final void sendRequestStarting(int countTotal) {
       Intent intent = (new Intent()).setAction(ACTION_SYNC_REQUEST_STARTING).putExtra(EXTRA_SYNC_REQUEST_ID, this.requestId).putExtra(EXTRA_SYNC_OBJECT_TYPE, this.objectType).putExtra(EXTRA_SYNC_COUNT_TOTAL, countTotal);
       LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
   }

   /**
    * Carries both the request's object type string and the object type of the task now running,
    * plus the shared SyncResult as a Parcelable.
    */
   private final void sendProgress(ObjectType progressObjectType, int countComplete, int countTotal, String message, String progressType, SyncResult result) {
       Intent intent = (new Intent()).setAction(ACTION_SYNC_REQUEST_PROGRESS).putExtra(EXTRA_SYNC_REQUEST_ID, this.requestId).putExtra(EXTRA_SYNC_OBJECT_TYPE, this.objectType).putExtra(EXTRA_SYNC_PROGRESS_OBJECT_TYPE, (Serializable)progressObjectType).putExtra(EXTRA_SYNC_PROGRESS_MESSAGE, message).putExtra(EXTRA_SYNC_REQUEST_PROGRESS_TYPE, progressType).putExtra(EXTRA_SYNC_COUNT_COMPLETE, countComplete).putExtra(EXTRA_SYNC_COUNT_TOTAL, countTotal).putExtra(EXTRA_SYNC_RESULTS, (Parcelable)result);
       LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
   }

   /**
    * Receivers must check for the error code key, since it is put only when errorCode is non-null.
    */
   private final void sendCompleted(SyncResult result, Integer errorCode) {
       Intent intent = (new Intent()).setAction(ACTION_SYNC_REQUEST_COMPLETED).putExtra(EXTRA_SYNC_REQUEST_ID, this.requestId).putExtra(EXTRA_SYNC_OBJECT_TYPE, this.objectType).putExtra(EXTRA_SYNC_RESULTS, (Parcelable)result);
       if(errorCode != null) {
           int code = errorCode.intValue();
           intent.putExtra(EXTRA_SYNC_LAST_ERROR_CODE, code);
       }

       LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
   }

   /**
    * Static getters hand out the private keys and action names so receivers build matching filters
    * and read extras by the same strings.
    */
   public static final class Companion {
       private Companion() {
       }

       @NotNull
       public static String getExtraSyncCountServerType() {
           return SyncAdapter.EXTRA_SYNC_COUNT_SERVER_TYPE;
       }

       @NotNull
       public static String getExtraSyncObjectType() {
           return SyncAdapter.EXTRA_SYNC_OBJECT_TYPE;
       }

       @NotNull
       public static String getExtraSyncCancelOnError() {
           return SyncAdapter.EXTRA_SYNC_CANCEL_ON_ERROR;
       }

       @NotNull
       public static String getExtraSyncLastErrorCode() {
           return SyncAdapter.EXTRA_SYNC_LAST_ERROR_CODE;
       }

       public static int getUnsetValue() {
           return SyncAdapter.UNSET_VALUE;
       }

       @NotNull
       public static String getExtraSyncResults() {
           return SyncAdapter.EXTRA_SYNC_RESULTS;
       }

       @NotNull
       public static String getExtraSyncCountTotal() {
           return SyncAdapter.EXTRA_SYNC_COUNT_TOTAL;
       }

       @NotNull
       public static String getExtraSyncCountComplete() {
           return SyncAdapter.EXTRA_SYNC_COUNT_COMPLETE;
       }

       @NotNull
       public static String getExtraSyncProgressMessage() {
           return SyncAdapter.EXTRA_SYNC_PROGRESS_MESSAGE;
       }

       @NotNull
       public static String getExtraSyncProgressObjectType() {
           return SyncAdapter.EXTRA_SYNC_PROGRESS_OBJECT_TYPE;
       }

       @NotNull
       public static String getExtraSyncRequestType() {
           return SyncAdapter.EXTRA_SYNC_REQUEST_TYPE;
       }

       @NotNull
       public static String getExtraSyncRequestId() {
           return SyncAdapter.EXTRA_SYNC_REQUEST_ID;
       }

       @NotNull
       public static String getExtraSyncRequestProgressType() {
           return SyncAdapter.EXTRA_SYNC_REQUEST_PROGRESS_TYPE;
       }

       @NotNull
       public static String getActionSyncRequestStarting() {
           return SyncAdapter.ACTION_SYNC_REQUEST_STARTING;
       }

       @NotNull
       public static String getActionSyncRequestProgress() {
           return SyncAdapter.ACTION_SYNC_REQUEST_PROGRESS;
       }

       @NotNull
       public static String getActionSyncRequestCompleted() {
           return SyncAdapter.ACTION_SYNC_REQUEST_COMPLETED;
       }

       @NotNull
       public static String getActionSyncRequestCancelled() {
           return SyncAdapter.ACTION_SYNC_REQUEST_CANCELLED;
       }

       @NotNull
       public static String getActionSyncRequestTimeout() {
           return SyncAdapter.ACTION_SYNC_REQUEST_TIMEOUT;
       }

       @NotNull
       public static String getStatusFinishing() {
           return SyncAdapter.STATUS_FINISHING;
       }
   }
}
