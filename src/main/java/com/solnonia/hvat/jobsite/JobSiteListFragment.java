/*
 * Shows the job sites from the content provider as a list sorted by full address, with per-row
 * buttons to create a work order, edit or delete a site, visible only to account or user admins. A
 * cursor loader feeds rows to the nested cursor adapter, and the loader callbacks swap its cursor
 * in and out. Sync is requested when the view is created and from the refresh menu item. Local
 * sync broadcasts switch the empty text and a menu spinner, while a content observer on the user
 * table recomputes the edit permission. A delete goes through a confirmation dialog whose OK
 * result marks the row DELETING and asks for an incremental sync.
 */
package com.solnonia.hvat.jobsite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solnonia.hos.model.impl.RestState;
import com.solnonia.hvat.workorder.AddOrEditWorkOrderActivity;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.JobSiteProvider;
import com.solnonia.vtlib.provider.VtProviderContract;
import com.solnonia.vtlib.sync.model.ObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncAdapter;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.RequestDateFormatter;
import com.solnonia.vtlib.util.UserPermissionChecker;
import com.solnonia.vtlib.util.BaseFragment;

import java.util.Arrays;

import kotlin.text.StringsKt;

import org.joda.time.DateTime;

/**
 * The raw LoaderCallbacks type is why onLoadFinished and onLoaderReset take untyped parameters and
 * cast the data to Cursor.
 */
public final class JobSiteListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {

    /**
     * These collaborators are filled from the app component in onCreate, and every later callback
     * dereferences them without null checks, so they must not be used before onCreate.
     */
    private VtDevicePreferences devicePrefs;
    private JobSiteProvider jobSiteDbHelper;
    private JobSiteCursorAdapter jobSiteCursorAdapter;
    private SyncRequestManager syncHelper;
    private UserPermissionChecker userUtils;

    /**
     * Set by onCreateOptionsMenu and null until then, which is why the loading and no-site states
     * look up the refresh item only behind a null check.
     */
    private Menu menu;
    private Button addNewJobSiteButton;
    private TextView selectedDate;
    /**
     * Assigned in onCreateView; onResume and onPause use it to register and unregister the
     * observer, so those calls depend on the view having been created.
     */
    private ContentResolver resolver;
    /**
     * This is the view with Android's empty id, and its text is switched between the loading and
     * no-job-sites messages.
     */
    private TextView emptyTextView;
    /**
     * Never assigned, so it keeps the default 0; onCreateLoader throws for any other id.
     */
    private int loaderId;
    /**
     * Computed in onCreateView and again by the observer; bindView reads it per row, so rows
     * already bound keep their old button visibility until they are bound again.
     */
    private boolean userCanEdit;
    /**
     * Tags the confirmation dialog's result so onActivityResult can tell it apart from other
     * results.
     */
    private final int requestCode = 1;

    private final class JobSiteCursorAdapter extends CursorAdapter {

        private final LayoutInflater inflater;
        /**
         * Indexed by position parity: row 0 gets the even drawable, row 3 the odd one.
         */
        private final int[] rowBackgrounds = new int[]{
                R.drawable.list_view_even_row,
                R.drawable.list_view_odd_row};

        public JobSiteCursorAdapter(final Context context, final Cursor c) {
            // Flags 0 turn off automatic requery and the adapter's own content observer, so new
            // data arrives only through changeCursor from the loader.
            super(context, c, 0);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            // When the row has no tag, the holder looks the child views up again from the row.
            JobSiteViewHolder h = (JobSiteViewHolder) view.getTag();
            if (h == null) {
                h = new JobSiteViewHolder(view);
            }

            view.setBackgroundResource(this.rowBackgrounds[cursor.getPosition() % 2]);
            // The site is built once per bind and captured by the three listeners below, which are
            // replaced on every bind so a recycled row always acts on its current site.
            final JobSite site = jobSiteDbHelper.toJobSite(cursor);
            h.getJobSiteAddressView().setText(site.getFullAddress());
            h.getNameView().setText(site.getName());
            // All three row actions follow the single edit permission.
            h.getCreateWorkOrderButton().setVisibility(userCanEdit ? View.VISIBLE : View.GONE);
            h.getDeleteButton().setVisibility(userCanEdit ? View.VISIBLE : View.GONE);
            h.getEditButton().setVisibility(userCanEdit ? View.VISIBLE : View.GONE);
            h.getCreateWorkOrderButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startWorkOrderActivity(site);
                }
            });

            h.getDeleteButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    confirmDeleteJobSite(site);
                }
            });

            h.getEditButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startEditJobSiteActivity(site);
                }
            });
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            // Inflated with attachToRoot false so the list itself adds the row.
            final View row = this.inflater.inflate(R.layout.jobsite_list_row, parent, false);
            return row;
        }

        /**
         * Caches the five child views of a row so bindView does not look them up one by one.
         */
        private final class JobSiteViewHolder {
            private TextView name;
            private TextView address;
            private ImageButton createWO;
            private ImageButton delete;
            private ImageButton edit;

            public JobSiteViewHolder(final View row) {
                address = (TextView) row.findViewById(R.id.jobsiteFullAddress);
                name = (TextView) row.findViewById(R.id.jobsiteName);
                createWO = (ImageButton) row.findViewById(R.id.jobsiteCreateWorkOrderBtn);
                delete = (ImageButton) row.findViewById(R.id.jobsiteDeleteBtn);
                edit = (ImageButton) row.findViewById(R.id.jobsiteEditJobSiteBtn);
            }

            public TextView getJobSiteAddressView() {
                return address;
            }

            public TextView getNameView() {
                return name;
            }

            public ImageButton getCreateWorkOrderButton() {
                return createWO;
            }

            public ImageButton getDeleteButton() {
                return delete;
            }

            public ImageButton getEditButton() { return edit; }
        }
    }

    /**
     * Reacts to sync broadcasts for job sites or for all object types. A start shows the loading
     * state and returns without touching the date. Completed or cancelled shows the no-sites state
     * and then refreshes the date. A progress action matches neither branch and only refreshes the
     * date.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String syncObjectTypeStr = intent.getStringExtra(ObjectType.Companion.getIntentExtraKey());
            // The type name is compared without regard to case; a missing extra matches neither
            // type, so the broadcast is ignored.
            if (!StringsKt.equals(ObjectType.JOB_SITE.getTypeName(), syncObjectTypeStr, true) &&
                !StringsKt.equals(ObjectType.ALL.getTypeName(), syncObjectTypeStr, true)) return;

            final String action = intent.getAction();

            if (TextUtils.equals(action, SyncAdapter.Companion.getActionSyncRequestStarting())) {
                JobSiteListFragment.this.showLoadingState();
                return;
            }
            if (TextUtils.equals(action, SyncAdapter.Companion.getActionSyncRequestCompleted()) ||
                    TextUtils.equals(action, SyncAdapter.Companion.getActionSyncRequestCancelled())) {
                JobSiteListFragment.this.showNoJobSites();
            }

            // Shows the request date against the current time after every non-start broadcast that
            // passed the type filter.
            RequestDateFormatter.showRequestDate(
                    JobSiteListFragment.this.selectedDate,
                    JobSiteListFragment.this.getUserPreferences(),
                    DateTime.now());
        }
    };

    // Re-evaluates whether the current user may edit job sites when the observed data changes
    private final ContentObserver jobSiteObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(final boolean selfChange) {
            // Older callers of the one-argument form are routed to the two-argument form with no
            // URI.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(final boolean selfChange, final Uri uri) {
            UserPermissionChecker userUtils = JobSiteListFragment.this.userUtils;
            // Registered only between onResume and onPause, after onCreateView, so the add button
            // already exists here.
            JobSiteListFragment.this.userCanEdit = userUtils.isAccountOrUserAdmin(getUserId());
            addNewJobSiteButton.setVisibility(userCanEdit ? View.VISIBLE : View.GONE);
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps these fields across configuration changes.
        setRetainInstance(true);
        final VtDevicePreferences devicePreferences = this.getAppComponent().getDevicePrefs();
        this.devicePrefs = devicePreferences;
        final JobSiteProvider jobSiteProvider = this.getAppComponent().getJobSiteDbHelper();
        this.jobSiteDbHelper = jobSiteProvider;
        final SyncRequestManager syncRequestManager = this.getAppComponent().getSyncHelper();
        this.syncHelper = syncRequestManager;
        final UserPermissionChecker userUtils = this.getAppComponent().getUserUtils();
        this.userUtils = userUtils;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.jobsite_list, container, false);
        final ContentResolver contentResolver = this.getAppContext().getContentResolver();
        this.resolver = contentResolver;
        UserPermissionChecker userUtils = this.userUtils;
        // The same admin check decides the add button here and the row buttons in bindView.
        this.userCanEdit = userUtils.isAccountOrUserAdmin(this.getUserId());
        View findViewById = view.findViewById(R.id.add_jobsite_btn);
        this.addNewJobSiteButton = (Button) findViewById;
        this.addNewJobSiteButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(final View it) {
                JobSiteListFragment.this.startAddJobSiteActivity();
            }
        });
        this.addNewJobSiteButton.setVisibility(userCanEdit ? View.VISIBLE : View.GONE);
        View findViewById2 = view.findViewById(android.R.id.empty);
        this.emptyTextView = (TextView) findViewById2;
        View findViewById3 = view.findViewById(R.id.tvSelectedDate);
        this.selectedDate = (TextView) findViewById3;
        final Context requireContext = this.requireContext();
        // Starts with no cursor; rows appear once the loader delivers one.
        this.jobSiteCursorAdapter = new JobSiteCursorAdapter(requireContext, null);
        final JobSiteCursorAdapter jobSiteCursorAdapter = this.jobSiteCursorAdapter;
        this.setListAdapter((ListAdapter) jobSiteCursorAdapter);
        this.setHasOptionsMenu(true);

        SyncRequestManager syncHelper = this.syncHelper;
        // A full sync and then an incremental sync are requested every time the view is created.
        syncHelper.syncJobSites(SyncType.FULL_SYNC, this.getUserSession());
        syncHelper = this.syncHelper;
        syncHelper.syncJobSites(SyncType.INCREMENTAL_SYNC, this.getUserSession());
        // A loader that exists but was reset is restarted to query again; otherwise initLoader
        // reuses a live loader's data or creates one.
        final Loader<Cursor> loader = this.getLoaderManager().getLoader(loaderId);
        if (loader != null && loader.isReset()) {
            this.getLoaderManager().restartLoader(loaderId, null, this);
        } else {
            this.getLoaderManager().initLoader(loaderId, null, this);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        final ContentResolver resolver = this.resolver;
        // The second argument false limits notifications to this exact URI, not its descendants.
        resolver.registerContentObserver(VtProviderContract.UserTable.HELPER.getContentUri(), false, this.jobSiteObserver);
        // Broadcasts missed while paused are made up for by reading whether a job site sync is
        // still pending.
        this.updateRefreshState();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(SyncAdapter.Companion.getActionSyncRequestStarting());
        // Progress is registered too, but the receiver only refreshes the date for it.
        filter.addAction(SyncAdapter.Companion.getActionSyncRequestProgress());
        filter.addAction(SyncAdapter.Companion.getActionSyncRequestCompleted());
        filter.addAction(SyncAdapter.Companion.getActionSyncRequestCancelled());
        LocalBroadcastManager.getInstance(this.requireContext()).registerReceiver(this.syncReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        final ContentResolver resolver = this.resolver;
        resolver.unregisterContentObserver(this.jobSiteObserver);
        LocalBroadcastManager.getInstance(this.requireContext()).unregisterReceiver(this.syncReceiver);
    }

    /**
     * Only keeps the menu reference and inflates nothing itself.
     */
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            this.showLoadingState();
            SyncRequestManager syncHelper = this.syncHelper;
            // The same full-then-incremental pair as in onCreateView, after switching to the
            // loading state right away.
            syncHelper.syncJobSites(SyncType.FULL_SYNC, this.getUserSession());
            syncHelper = this.syncHelper;
            syncHelper.syncJobSites(SyncType.INCREMENTAL_SYNC, this.getUserSession());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private final void showLoadingState() {
        final TextView emptyTextView = this.emptyTextView;
        emptyTextView.setText(R.string.jobsite_loading);
        final MenuItem item = this.menu!= null ? this.menu.findItem(R.id.menu_refresh) : null;
        if (item != null) {
            // The action view replaces the refresh icon with an indeterminate progress indicator.
            item.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

    private final void showNoJobSites() {
        final TextView emptyTextView = this.emptyTextView;
        emptyTextView.setText(R.string.jobsite_no_jobsites);
        final MenuItem item = this.menu!= null ? this.menu.findItem(R.id.menu_refresh) : null;
        if (item != null) {
            // Clearing the action view brings back the plain refresh icon.
            item.setActionView(null);
        }
    }

    private final void updateRefreshState() {
        final SyncRequestManager syncHelper = this.syncHelper;
        // A pending sync for this session shows the loading state; otherwise the no-sites state.
        if (syncHelper.hasPendingJobSiteSync(this.getUserSession())) {
            this.showLoadingState();
        } else {
            this.showNoJobSites();
        }
    }

    private final void startAddJobSiteActivity() {
        this.startActivity(new Intent((Context) this.getActivity(), AddOrEditJobSiteActivity.class));
    }

    /**
     * The row is only marked DELETING locally; outside debug mode the loader's where clause hides
     * such rows, and the incremental sync is asked to carry the change.
     */
    private final void deleteJobSite(long siteId) {
        JobSiteProvider jobSiteProvider = this.jobSiteDbHelper;
        jobSiteProvider.setRestState(siteId, RestState.DELETING);
        SyncRequestManager syncRequestManager = this.syncHelper;
        syncRequestManager.syncJobSites(SyncType.INCREMENTAL_SYNC, this.getUserSession());
    }

    private final void startWorkOrderActivity(final JobSite jobSite) {
        final Intent intent = new Intent((Context) this.getActivity(), AddOrEditWorkOrderActivity.class);
        // The work order screen receives the local id under the same "jobSiteId" key used for
        // editing.
        intent.putExtra("jobSiteId", jobSite.getLocalId());
        this.startActivity(intent);
    }

    private final void startEditJobSiteActivity(final JobSite jobSite) {
        Intent intent = new Intent((Context) this.getActivity(), AddOrEditJobSiteActivity.class);
        intent.putExtra("jobSiteId", jobSite.getLocalId());
        this.startActivity(intent);
    }

    /**
     * Outside debug mode the query is "<rest state column> != ?" with the argument "DELETING", so
     * rows being deleted are skipped.
     */
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        String[] selectionArgs;
        String where;
        // In debug mode job sites marked for deletion are listed as well
        if (this.devicePrefs.isDebugMode()) {
            where = null;
            selectionArgs = null;
        } else {
            where = VtProviderContract.CommonColumns.NAMES.getRestState() + " != ?";
            selectionArgs = new String[] { RestState.DELETING.name() };
        }
        // Only the single loader id of this fragment is served.
        if(id != loaderId) {
            throw new IllegalArgumentException("No loader found for Id: " + this.getId());
        }
        // Rows are sorted by full address ascending, the same text each row shows.
        final String order = VtProviderContract.JobsiteTable.HELPER.getFullAddress() + " ASC";
        return new CursorLoader(this.requireContext(), VtProviderContract.JobsiteTable.HELPER.getContentUri(), null, where, selectionArgs, order);
    }

    public void onLoadFinished(final Loader loader, final Object data) {
        // Delegates so the cursor swap also has a typed entry point.
        this.swapJobSiteCursor(loader, (Cursor)data);
    }

    public void swapJobSiteCursor(Loader<Cursor> loader, Cursor cursor) {
        final JobSiteCursorAdapter jobSiteCursorAdapter = this.jobSiteCursorAdapter;
        // changeCursor also closes the previous cursor.
        jobSiteCursorAdapter.changeCursor(cursor);
    }

    public void onLoaderReset(Loader loader) {
        final JobSiteCursorAdapter jobSiteCursorAdapter = this.jobSiteCursorAdapter;
        // Dropping the cursor here stops the adapter from reading one the loader is about to
        // close.
        jobSiteCursorAdapter.changeCursor(null);
    }

    /**
     * Asks for confirmation before deleting; the dialog's result comes back through
     * onActivityResult.
     */
    public final void confirmDeleteJobSite(final JobSite jobSite) {
        final Bundle args = new Bundle();
        // The local id is stored, not the server id, under the key that onActivityResult reads
        // back.
        args.putLong("jobSiteId", jobSite.getLocalId());
        final String message = getString(R.string.delete_jobsite);
        final String format = this.getString(R.string.delete_jobsite_message);
        final Object[] formatArgs = new Object[]{jobSite.getFullAddress()};
        // The full address is put into the message's placeholder; the copied array has the same
        // single element.
        final String confirm = String.format(format, Arrays.copyOf(formatArgs, formatArgs.length));
        final ConfirmDialog func = ConfirmDialog.newInstance(message, confirm, this.getString(R.string.ok),
                this.getString(android.R.string.cancel), args);
        final Fragment targetFragment = this;
        // Targeting this fragment with requestCode is what routes the dialog's answer to
        // onActivityResult.
        func.setTargetFragment(targetFragment, requestCode);
        func.show(this.requireFragmentManager(), null);
    }

    // Receives the answer of the delete confirmation dialog
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any other request code or a non-OK result, such as cancel, leaves the site untouched.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            // A missing extra yields 0, which is passed on to deleteJobSite unchanged.
            final long siteId = data.getLongExtra("jobSiteId", 0L);
            deleteJobSite(siteId);
        }
    }

    /**
     * The framework recreates fragments through this public no-argument constructor.
     */
    public JobSiteListFragment() {
    }

    public static final class Companion {

        /**
         * Creates the fragment with an empty argument bundle; nothing in this class reads
         * arguments.
         */
        public final JobSiteListFragment newInstance() {
            final Bundle args = new Bundle();
            final JobSiteListFragment fragment = new JobSiteListFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Built once in the static initializer and gives callers access to newInstance.
     */
    public static final JobSiteListFragment.Companion companion;

    static {
        companion = new JobSiteListFragment.Companion();
    }
}
