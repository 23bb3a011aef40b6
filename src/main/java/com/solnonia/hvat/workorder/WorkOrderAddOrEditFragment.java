/*
 * A form for creating or editing one work order. onCreate loads the order by id, or builds a
 * defaulted new one, and starts two cursor loaders whose results fill the job site and assignee
 * spinners and reselect the order's current values. The spinner listeners, the date-time dialog
 * and the custom field editors all write into the shared workOrder object. OK checks for a job
 * site and a description, then inserts or updates the order and finishes the activity. While
 * resumed, a change helper reloads the order when it changes elsewhere, and a local broadcast
 * receiver swaps the refresh item for a progress indicator during syncs.
 */
package com.solnonia.hvat.workorder;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solnonia.hos.model.impl.RestState;
import com.solnonia.hvat.jobsite.AddOrEditJobSiteActivity;
import com.solnonia.hvat.helper.DriverDailyChangeHelper;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ErrorMessageDialog;
import com.solnonia.vtlib.dialogs.MessageDialog;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.provider.VtProviderContract;
import com.solnonia.vtlib.provider.asset.JobSiteProvider;
import com.solnonia.vtlib.provider.asset.UserProvider;
import com.solnonia.vtlib.provider.asset.WorkOrderProvider;
import com.solnonia.vtlib.sync.model.ObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncAdapter;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.BaseUserFragment;
import com.solnonia.vtlib.util.RequestDateFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

public class WorkOrderAddOrEditFragment extends BaseUserFragment implements LoaderManager.LoaderCallbacks, DriverDailyChangeHelper.DataChangeCallback {
    /**
     * The order every listener writes into. onDataChanged replaces it with a freshly read copy.
     */
    private WorkOrder workOrder;
    private TextView workOrderIdView;
    private TextView headerView;
    private ArrayAdapter<String> jobSiteAdapter;
    private Spinner jobSiteSpinner;
    /**
     * Kept in the same order as the spinner entries, shifted by one: site i is at spinner position
     * i + 1, because position 0 is the create-new entry.
     */
    private List<JobSite> jobSites = new ArrayList<>();
    /**
     * The backing list of jobSiteAdapter. It is mutated in place and followed by
     * notifyDataSetChanged, never replaced.
     */
    private List<String> jobSiteNames;
    private UserProvider userRepo;
    private ArrayAdapter<String> resourceAdapter;
    private Spinner resourceSpinner;
    /**
     * Parallel to resourceNames minus its leading unassigned entry, so user i is at spinner
     * position i + 1.
     */
    private List<User> users = new ArrayList<>();
    private LinearLayout workOrderIdLayout;
    private LinearLayout customFieldContainer;
    private List<String> resourceNames;
    private SyncRequestManager syncController;
    private WorkOrderProvider workOrderRepo;
    private TextView selectedDateView;
    private Menu optionsMenu;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private Dialog dateTimeDialog;
    /**
     * True when findById found an existing order. It selects the header text, whether the id row
     * shows, and update versus insert on save.
     */
    private boolean isEditing;
    private EditText descriptionField;
    /**
     * Guards OK and Cancel against a second tap while the first one is still being handled.
     */
    private boolean isSaving = false;
    /**
     * Maps each editable custom field name to its EditText. It is rebuilt by populateCustomFields
     * and read by collectCustomFieldValues.
     */
    private Map<String, EditText> customFieldViews = new HashMap<>();
    /**
     * Text typed before a configuration change. It overrides the stored field values when the
     * editors are rebuilt.
     */
    private Map<String, String> unsavedCustomValues = new HashMap<>();
    private EditText requestedStartTimeField;
    private DriverDailyChangeHelper<WorkOrder> workOrderSyncer;
    private JobSiteProvider jobSiteRepo;
    private TextView jobSiteNoteView;
    private TextView jobSiteNameView;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        this.onLoaderDataLoaded(loader, (Cursor) data);
    }

    /**
     * Both ids travel in the arguments bundle and are read back in onCreate.
     */
    public static WorkOrderAddOrEditFragment newInstance(long jobSiteId, long workOrderId) {
        Bundle args = new Bundle();
        args.putLong("jobSiteId", jobSiteId);
        args.putLong("workOrderId", workOrderId);
        WorkOrderAddOrEditFragment fragment = new WorkOrderAddOrEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Any time after the epoch is shown in 12-hour form with an AM/PM marker. An epoch or earlier
     * value shows a dash placeholder instead.
     */
    public static void setDateText(TextView txtView, DateTime dt) {
        if (dt.getMillis() > 0L) {
            txtView.setText((CharSequence) dt.toString("MM/dd/yyyy hh:mm a"));
        } else {
            txtView.setText((CharSequence) "------------------");
        }
    }

    /**
     * Reacts only to broadcasts whose object type extra names work orders, users or all types,
     * compared case-insensitively. A missing extra makes every comparison false, so such
     * broadcasts are ignored.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String syncObjectType = intent.getStringExtra(ObjectType.Companion.getIntentExtraKey());
            if (ObjectType.WORK_ORDER.getValue().equalsIgnoreCase(syncObjectType) || ObjectType.USER.getValue().equalsIgnoreCase(syncObjectType) || ObjectType.ALL.getValue().equalsIgnoreCase(syncObjectType)) {
                String action = intent.getAction();
                // A starting sync shows the progress indicator and returns before the date stamp
                // below. Each of the three end actions hides the indicator and falls through.
                if (SyncAdapter.Companion.getActionSyncRequestStarting().equals(action)) {
                    showSyncProgress();
                    return;
                } else if (SyncAdapter.Companion.getActionSyncRequestCompleted().equals(action) || SyncAdapter.Companion.getActionSyncRequestTimeout().equals(action) || SyncAdapter.Companion.getActionSyncRequestCancelled().equals(action)) {
                    hideSyncProgress();
                }

                // When a sync ends, the current time is written into selectedDateView through
                // RequestDateFormatter, using the user's preferences.
                DateTime now = DateTime.now();
                RequestDateFormatter.showRequestDate(selectedDateView, getUserPrefs(), now);
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Loader ids 1 (job sites) and 2 (assignable users) must match the cases in onCreateLoader
        // and onLoaderDataLoaded.
        this.getLoaderManager().initLoader(1, (Bundle) null, this);
        this.getLoaderManager().initLoader(2, (Bundle) null, this);

        workOrderRepo = getAppComponent().getWorkOrderProvider();
        jobSiteRepo = getAppComponent().getJobSiteProvider();
        userRepo = getAppComponent().getUserProvider();
        syncController = getAppComponent().getSyncRequestManager();

        long workOrderId = getArguments().getLong("workOrderId");
        // A null result makes this a new order. Otherwise the form edits the stored one.
        workOrder = (WorkOrder) workOrderRepo.findById(workOrderId);

        // New order defaults: assigned to the signed-in user's server id, linked to the given job
        // site by its local id if that site exists, and starting now.
        if (workOrder == null) {
            isEditing = false;
            workOrder = new WorkOrder();
            workOrder.setUserId(getUserServerId());

            long jobSiteId = getArguments().getLong("jobSiteId");
            JobSite jobSite = (JobSite) jobSiteRepo.findById(jobSiteId);
            if (jobSite != null) workOrder.setJobSiteId(jobSite.getLocalId());

            workOrder.setRequestedStartTime(DateTime.now());
        } else {
            isEditing = true;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workorder_add_or_edit, container, false);
        // The helper watches the stored order through the content resolver and calls
        // onDataChanged. It is registered in onResume and unregistered in onPause.
        workOrderSyncer = new DriverDailyChangeHelper<>(getAppContext().getContentResolver(), workOrderRepo, workOrder, this);
        workOrderIdLayout = (LinearLayout) view.findViewById(R.id.workOrderIdLL);
        customFieldContainer = (LinearLayout) view.findViewById(R.id.customFieldContainer);
        workOrderIdView = (TextView) view.findViewById(R.id.workOrderIdTV);

        descriptionField = (EditText) view.findViewById(R.id.workOrderTaskDescriptionEt);
        selectedDateView = (TextView) view.findViewById(R.id.tvSelectedDate);
        jobSiteNameView = (TextView) view.findViewById(R.id.workOrderJobSiteName);
        jobSiteNoteView = (TextView) view.findViewById(R.id.workOrderJobSiteNote);

        jobSiteNames = new ArrayList<>();
        // Entry 0 is the create-new-job-site action, which onLoaderDataLoaded puts back each time
        // it rebuilds the list.
        jobSiteNames.add(getString(R.string.create_new_jobsite));
        this.jobSiteAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, this.jobSiteNames);
        this.jobSiteSpinner = (Spinner) view.findViewById(R.id.workOrderJobSiteSp);
        this.jobSiteSpinner.setAdapter(this.jobSiteAdapter);
        this.jobSiteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The spinner reports its initial selection once; only later picks of the first entry open the job site editor.
            boolean isFirstSelection = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing entry 0 after the initial report opens the job site editor. Its result
                // comes back to onActivityResult with request code 1.
                if (!this.isFirstSelection && position == 0) {
                    startAddJobSite();
                } else if (position > 0) {
                    // Position minus one indexes jobSites, which matches the name order built in
                    // onLoaderDataLoaded.
                    JobSite selectedJobSite = jobSites.get(position - 1);
                    workOrder.setJobSiteId(selectedJobSite.getLocalId());
                    jobSiteNameView.setText(selectedJobSite.getSiteName());
                    jobSiteNoteView.setText(selectedJobSite.getNotes());
                }

                this.isFirstSelection = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Position 0 means unassigned and clears the user id, except for the spinner's initial
        // report. User i sits at position i + 1.
        this.resourceNames = new ArrayList<>();
        this.resourceNames.add(getString(R.string.unassigned));
        this.resourceAdapter = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_spinner_dropdown_item, this.resourceNames);
        this.resourceSpinner = (Spinner) view.findViewById(R.id.workOrderResourceSp);
        this.resourceSpinner.setAdapter(this.resourceAdapter);
        this.resourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean isFirstSelection = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                if (position == 0) {
                    // Skipping the first report keeps the user id set in onCreate, or read from
                    // storage, from being cleared before the user list loads.
                    if (!this.isFirstSelection) workOrder.setUserId((Long) null);
                } else {
                    User resource = (User) users.get(position - 1);
                    // Assignment uses the user's remote id, and selectResourceInSpinner matches on
                    // the same id.
                    workOrder.setUserId(resource.getRemoteId());
                }

                this.isFirstSelection = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        this.headerView = (TextView) view.findViewById(R.id.workorder_add_or_edit_header);
        Button cancelButton = (Button) view.findViewById(R.id.workOrderCancelBtn);
        // Passes 0, which is Activity.RESULT_CANCELED. isSaving stays true because the activity is
        // finishing.
        cancelButton.setOnClickListener(v -> {
            if (!isSaving) {
                isSaving = true;
                getActivity().setResult(0);
                getActivity().finish();
            }

        });
        Button okButton = (Button) view.findViewById(R.id.workOrderOkBtn);
        // saveWorkOrder finishes the activity only after a successful save. If a validation dialog
        // was shown instead, the guard is reset so the user can correct the form and tap OK again.
        okButton.setOnClickListener(v -> {
            if (!isSaving) {
                isSaving = true;
                saveWorkOrder();
                if (!getActivity().isFinishing()) isSaving = false;
            }

        });

        this.requestedStartTimeField = (EditText) view.findViewById(R.id.workOrderRequestedStartTime);
        requestedStartTimeField.setOnClickListener(v -> {
            showDateTimePicker();

        });
        // Brings back custom field text that was saved from a previous instance.
        // populateCustomFields applies it when refreshViews rebuilds the editors.
        if (savedInstanceState != null && savedInstanceState.containsKey("unsavedCustomFields")) {
            unsavedCustomValues = (HashMap) savedInstanceState.getSerializable("unsavedCustomFields");
        }
        // This runs before either loader has delivered, so the spinners may hold only their
        // leading entry. They are reselected once the data arrives.
        refreshViews();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the editors' current text by field name, so edits survive recreation even though
        // the order itself is not saved.
        outState.putSerializable("unsavedCustomFields", this.collectCustomFieldValues());
        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds one editable row per field, skipping names that begin with "__".
     */
    private final void populateCustomFields() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        this.customFieldContainer.removeAllViews();
        this.customFieldViews.clear();

        String key;
        String value;
        LinearLayout customFieldLayout;
        TextView customFieldNameView;
        EditText customFieldValueView;

        for (Map.Entry<String, String> entry : this.workOrder.getFields().entrySet()) {
            // Fields whose names start with "__" are internal and not editable.
            if (!entry.getKey().startsWith("__")) {
                customFieldLayout = (LinearLayout) inflater.inflate(R.layout.workorder_editable_custom_field, this.customFieldContainer, false);
                this.customFieldContainer.addView((View) customFieldLayout);
                key = entry.getKey();
                value = entry.getValue();
                customFieldNameView = (TextView) customFieldLayout.findViewById(R.id.fieldName);
                customFieldNameView.setText(key + ":");
                customFieldValueView = (EditText) customFieldLayout.findViewById(R.id.fieldValue);
                // Every inflated row carries the same fieldValue id. A generated id keeps the
                // editors from sharing one id within the view hierarchy.
                customFieldValueView.setId(EditText.generateViewId());
                customFieldValueView.setText(value);
                this.customFieldViews.put(key, customFieldValueView);
                // A value typed before recreation takes precedence over the value stored in the
                // order.
                if (this.unsavedCustomValues != null && this.unsavedCustomValues.containsKey(key)) {
                    customFieldValueView.setText((CharSequence) (this.unsavedCustomValues.get(key)));
                }
            }
        }

    }

    /**
     * Collects the text of every current editor, empty strings included. Fields beginning with
     * "__" never get editors, so they never appear here.
     */
    private final HashMap<String, String> collectCustomFieldValues() {
        HashMap<String, String> valueMap = new HashMap<>();
        for (Map.Entry<String, EditText> entry : this.customFieldViews.entrySet()) {
            valueMap.put(entry.getKey(), entry.getValue().getText().toString());
        }

        return valueMap;
    }

    /**
     * Redraws the form from workOrder. It is called on view creation and again after an external
     * change.
     */
    private final void refreshViews() {
        if (this.isEditing) {
            this.workOrderIdLayout.setVisibility(View.VISIBLE);
            // The remote id is zero-padded to nine digits: 42 becomes "WO-000000042".
            this.workOrderIdView.setText((CharSequence) String.format(Locale.US, "WO-%09d", Long.valueOf(this.workOrder.getRemoteId())));
            this.descriptionField.setText((CharSequence) this.workOrder.getDescription());
            this.headerView.setText((CharSequence) this.getResources().getString(R.string.workorder_add_or_edit_edit_header));
        } else {
            this.workOrderIdLayout.setVisibility(View.GONE);
            this.headerView.setText((CharSequence) this.getResources().getString(R.string.workorder_add_or_edit_add_header));
        }

        setDateText(this.requestedStartTimeField, this.workOrder.getRequestedStartTime());
        this.selectJobSiteInSpinner();
        this.selectResourceInSpinner();
        // Custom field editors are rebuilt only when the order has at least one field.
        if (!this.workOrder.getFields().isEmpty()) {
            this.populateCustomFields();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        this.workOrderSyncer.register();
        // Reselects both spinners, since the order may have changed while the fragment was paused.
        this.selectJobSiteInSpinner();
        this.selectResourceInSpinner();
        // Listens for the four sync lifecycle actions. onPause unregisters the receiver, so
        // broadcasts are handled only while the fragment is resumed.
        IntentFilter syncFilter = new IntentFilter();
        syncFilter.addAction(SyncAdapter.Companion.getActionSyncRequestStarting());
        syncFilter.addAction(SyncAdapter.Companion.getActionSyncRequestCompleted());
        syncFilter.addAction(SyncAdapter.Companion.getActionSyncRequestTimeout());
        syncFilter.addAction(SyncAdapter.Companion.getActionSyncRequestCancelled());
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.syncReceiver, syncFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.workOrderSyncer.unregister();
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.syncReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is kept so showSyncProgress and hideSyncProgress can find the refresh item
        // later.
        this.optionsMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // Requests a full user sync and an incremental work order sync. Their progress comes
            // back through syncReceiver.
            syncController.syncUsers(SyncType.FULL_SYNC, getUserSession());
            syncController.syncWorkOrders(SyncType.INCREMENTAL_SYNC, getUserSession());
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    private final void showSyncProgress() {
        // Does nothing if the menu has not been created yet or has no refresh item.
        MenuItem refreshItem = this.optionsMenu != null ? this.optionsMenu.findItem(R.id.menu_refresh) : null;
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }

    }

    private final void hideSyncProgress() {
        MenuItem refreshItem = this.optionsMenu != null ? this.optionsMenu.findItem(R.id.menu_refresh) : null;
        if (refreshItem != null) {
            refreshItem.setActionView((View) null);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches startAddJobSite, and -1 is Activity.RESULT_OK. The returned id
        // shows in the spinner once selectJobSiteInSpinner runs with a site list that contains it.
        if (requestCode == 1 && resultCode == -1 && data != null) {
            long jobSiteId = data.getLongExtra("jobSiteId", 0L);
            this.workOrder.setJobSiteId(jobSiteId);
        }

    }

    private final void startAddJobSite() {
        startActivityForResult(new Intent(getActivity(), AddOrEditJobSiteActivity.class), 1);
    }

    /**
     * Matches by local id, then selects by address text. With duplicate addresses, getPosition
     * returns the first one. With no match and at least one site, position 1 is chosen, which is
     * the first site by address. Its listener then writes that site's id into the order.
     */
    private final void selectJobSiteInSpinner() {
        JobSite siteToSelect = null;
        for (JobSite site : jobSites) {
            // Compares the order's job site id against local ids, the same kind of id the job site
            // listener stores.
            if (this.workOrder.getJobSiteId() == site.getLocalId()) {
                siteToSelect = site;
                break;
            }
        }

        if (siteToSelect != null) {
            int sitePosition = this.jobSiteAdapter.getPosition(siteToSelect.getFullAddress());
            this.jobSiteSpinner.setSelection(sitePosition);
        } else if (this.jobSites.size() > 0) {
            this.jobSiteSpinner.setSelection(1);
        }

    }

    /**
     * Matches on remote id and then selects by user name, so duplicate names resolve to the first
     * entry. With no match, including a null user id, the current selection is left unchanged.
     */
    private final void selectResourceInSpinner() {
        User userToSelect = null;

        for (User user : this.users) {
            if (this.workOrder.getUserId() != null && this.workOrder.getUserId().longValue() == user.getRemoteId()) {
                userToSelect = user;
                break;
            }
        }

        if (userToSelect != null) {
            int sitePosition = this.resourceAdapter.getPosition(userToSelect.getUserName());
            this.resourceSpinner.setSelection(sitePosition);
        }

    }

    /**
     * Validation runs in a fixed order: first the job site must exist in the provider, then the
     * description must be non-empty. Only one error dialog is shown per attempt. A description of
     * only spaces passes, since it is compared to "" without trimming. Custom field values are
     * copied into the order only when editors exist.
     */
    private final void saveWorkOrder() {
        JobSite jobSiteToAdd = (JobSite) jobSiteRepo.findById(this.workOrder.getJobSiteId());

        if (jobSiteToAdd == null) {
            ErrorMessageDialog jobSiteError = ErrorMessageDialog.Companion.newInstance(this.getString(R.string.error_required_job_site));
            jobSiteError.show(this.requireFragmentManager(), "JobSiteIsRequired");
        } else if (!this.descriptionField.getText().toString().equals("")) {
            this.workOrder.setDescription(this.descriptionField.getText().toString());
            if (!this.customFieldViews.isEmpty()) {
                this.workOrder.setFieldValues(this.collectCustomFieldValues());
            }

            if (this.isEditing) {
                this.updateWorkOrder(this.workOrder);
            } else {
                this.insertWorkOrder(this.workOrder);
            }

            // Finishing happens only on the success path, which lets the OK handler keep isSaving
            // true.
            this.getActivity().finish();
        } else {
            ErrorMessageDialog descriptionError = ErrorMessageDialog.Companion.newInstance(this.getString(R.string.error_required_work_order_description));
            descriptionError.show(this.requireFragmentManager(), "DescriptionIsRequired");
        }
    }

    private final void updateWorkOrder(WorkOrder workOrder) {
        // Both the update and insert paths set RestState.DIRTY before writing, so the stored row
        // always carries that state after a save from this form.
        workOrder.setRestState(RestState.DIRTY);
        workOrderRepo.update2(workOrder);
    }

    private final void insertWorkOrder(WorkOrder workOrder) {
        workOrder.setRestState(RestState.DIRTY);
        workOrderRepo.insert2(workOrder);
    }

    /**
     * Loader 1 returns every job site, sorted by full address. Loader 2 returns users whose
     * permissions column contains PERM_IS_WORK_ORDER_ASSIGNEE anywhere (a LIKE match with
     * wildcards), sorted by email. The spinner therefore lists user names in email order. Any
     * other id throws.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 1:
                return new CursorLoader(this.getActivity(), VtProviderContract.JobsiteTable.HELPER.getContentUri(), null, null, null, VtProviderContract.JobsiteTable.HELPER.getFullAddress() + " ASC");
            case 2:
                String selection = VtProviderContract.UserTable.HELPER.getPermissions() + " like '%PERM_IS_WORK_ORDER_ASSIGNEE%'";
                return new CursorLoader(this.getActivity(), VtProviderContract.UserTable.HELPER.getContentUri(), null, selection, null, VtProviderContract.UserTable.HELPER.getEmail() + " ASC");
            default:
                throw new IllegalArgumentException("No loader found for Id: " + id);
        }
    }

    /**
     * Each load replaces the model list and rebuilds the name list in place, keeping the leading
     * entry, then notifies the adapter and reselects the order's value. Any other loader id is
     * ignored.
     */
    public void onLoaderDataLoaded(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 1:
                jobSites = jobSiteRepo.readList(data);
                jobSiteNames.clear();
                jobSiteNames.add(this.getString(R.string.create_new_jobsite));
                for (JobSite jobSite : jobSites) {
                    jobSiteNames.add(jobSite.getFullAddress());
                }

                jobSiteAdapter.notifyDataSetChanged();
                this.selectJobSiteInSpinner();
                break;
            case 2:
                users = userRepo.readList(data);
                resourceNames.clear();
                resourceNames.add(getString(R.string.unassigned));

                for (User user : users) {
                    resourceNames.add(user.getUserName());
                }

                resourceAdapter.notifyDataSetChanged();
                this.selectResourceInSpinner();
                break;
            default:
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    public void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minuteOfHour) {
        // DatePicker months run from 0 to 11 while Joda months run from 1 to 12, so a picked month
        // of 0 becomes 1 (January). Seconds and milliseconds are zero, and the time is built in
        // the default time zone.
        DateTime newDate = new DateTime(year, monthOfYear + 1, dayOfMonth, hourOfDay, minuteOfHour);
        workOrder.setRequestedStartTime(newDate);
        setDateText(this.requestedStartTimeField, newDate);

    }

    private final void showDateTimePicker() {
        // A new dialog is built on every tap. It starts from the pickers' own defaults, not from
        // the order's current requested start time.
        this.dateTimeDialog = new Dialog(this.getActivity());
        this.dateTimeDialog.setContentView(R.layout.date_time_picker);
        this.dateTimeDialog.setTitle(this.getString(R.string.select_date_and_time));

        this.datePicker = (DatePicker) this.dateTimeDialog.findViewById(R.id.datePicker1);
        this.timePicker = (TimePicker) this.dateTimeDialog.findViewById(R.id.timePicker1);
        Button okButton = (Button) this.dateTimeDialog.findViewById(R.id.requestedDateTimeBtn);
        Button cancelButton = (Button) this.dateTimeDialog.findViewById(R.id.cancelRequestedDateTimeBtn);
        okButton.setOnClickListener(v -> {
            // getCurrentHour returns the hour on a 24-hour clock, 0 to 23, which matches the
            // hourOfDay parameter.
            this.onDateTimeSet(this.datePicker.getYear(), this.datePicker.getMonth(), this.datePicker.getDayOfMonth(), this.timePicker.getCurrentHour().intValue(), this.timePicker.getCurrentMinute().intValue());
            this.dateTimeDialog.dismiss();

        });
        cancelButton.setOnClickListener(v -> this.dateTimeDialog.dismiss());
        this.dateTimeDialog.show();

    }

    @Override
    public void onDataChanged(long workOrderId, long jobSiteId) {
        // Reads the order again, tells the user it changed, and redraws the form, which writes the
        // reloaded values over the fields currently shown.
        this.workOrder = (WorkOrder) this.workOrderRepo.findById(workOrderId);
        String title = this.getString(R.string.warning_work_order_updated_title);
        String message = this.getString(R.string.warning_work_order_updated_message);
        String okText = this.getString(R.string.ok);

        MessageDialog.Companion.newInstance(title, message, okText, (Bundle) null).show(this.requireFragmentManager(), (String) null);
        this.refreshViews();
    }
}
