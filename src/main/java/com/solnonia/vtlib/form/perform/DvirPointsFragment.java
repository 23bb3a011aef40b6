/*
 * Shows the points of one DVIR area as a list, loaded from the content provider by a CursorLoader
 * that filters on the area id. Setup in onCreateView reads the arguments from newInstance,
 * resolves the form's asset id and equipment id, and creates a change watcher that is active only
 * between onResume and onPause. When the watcher reports a change, the fragment marks the shared
 * DvirCache as loaded and warns the user unless a PDF task is running. It then restarts the
 * loader, as refreshDvir also does. Each row is turned into a DvirPoint and bound by the inherited
 * bindPointView.
 */
package com.solnonia.vtlib.form.perform;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.hvat.helper.DriverDailyChangeHelper;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.MessageDialog;
import com.solnonia.vtlib.form.pdf.DvirPdfDialogFragment;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.provider.VtProviderContract;
import com.solnonia.vtlib.provider.dvirform.DvirPointRepository;

public class DvirPointsFragment extends DvirBaseFragment implements LoaderManager.LoaderCallbacks, DriverDailyChangeHelper.DataChangeCallback {
    private ListView listView;
    TextView emptyView;
    private DvirPointAdapter adapter;

    /**
     * dvirId and isMultiPane are not read in this class; isMultiPane is always true here.
     */
    public static DvirPointsFragment newInstance(long dvirId, long dvirAreaId, String dvirAreaName, long dvirFormId) {
        Bundle args = new Bundle();
        args.putLong("dvirId", dvirId);
        args.putLong("dvirAreaId", dvirAreaId);
        args.putString("dvirAreaName", dvirAreaName);
        args.putLong("dvirFormId", dvirFormId);
        args.putBoolean("isMultiPane", true);

        DvirPointsFragment fragment = new DvirPointsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private long areaId;
    private long formId;
    private String areaName;
    /**
     * Starts as the form's equipment id and is replaced by the id that onDataChanged receives.
     */
    private Long selectedId;
    private DriverDailyChangeHelper<DvirForm> updateWatcher;

    /**
     * Loader results are handled in updateCursor.
     */
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        this.updateCursor(loader, (Cursor)data);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dvir_points_fragment, group, false);
        this.listView = (ListView)view.findViewById(R.id.itemsList);
        this.emptyView = (TextView)view.findViewById(16908292);
        // Missing keys fall back to 0 or an empty name; getArguments must be non-null, as it is
        // when the fragment comes from newInstance.
        this.areaId = this.getArguments().getLong("dvirAreaId", 0);
        this.areaName = this.getArguments().getString("dvirAreaName", "");
        long formId = this.getArguments().getLong("dvirFormId", 0);
        // Earlier point states are looked up on the form's equipment, as DvirAreaFragment does.
        this.formId = this.getDvirCache().getForm(formId).getAssetId();
        // The adapter starts with no cursor until the loader delivers one.
        this.adapter = new DvirPointAdapter(this.getActivity(), (Cursor)null);
        this.listView.setAdapter(this.adapter);
        this.selectedId = this.getDvirUtil().getDvirFormDbHelper().getEquipmentId(formId);
        // The watcher is built from the raw form id and the equipment id, or 0 when none is found,
        // and reports back to this fragment.
        DriverDailyChangeHelper helper = new DriverDailyChangeHelper(this.getActivity().getContentResolver(), this.getDvirUtil().getDvirFormDbHelper(), formId, this.selectedId != null ? ((Long)this.selectedId).longValue() : 0L, (DriverDailyChangeHelper.DataChangeCallback) this);
        this.updateWatcher = helper;
        // Id 1 is the only id that onCreateLoader and updateCursor handle.
        this.getLoaderManager().initLoader(1, (Bundle)null, (LoaderManager.LoaderCallbacks) this);
        return view;
    }

    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits change callbacks to the time the
        // fragment is resumed.
        this.updateWatcher.register();
    }

    public void onPause() {
        super.onPause();
        this.updateWatcher.unregister();
    }

    public android.support.v4.content.Loader onCreateLoader(int id, Bundle args) {
        // Selects only rows whose area-id column equals this fragment's area id, bound through the
        // placeholder.
        String selection = VtProviderContract.DvirPointTable.HELPER.getAreaIdColumn() + " =?";
        String selectionArgs[] = new String[] {String.valueOf(this.areaId)};
        switch (id) {
            case 1: {
                return new android.support.v4.content.CursorLoader(this.getAppContext(), VtProviderContract.DvirPointTable.HELPER.getContentUri(), (String[])null, selection, selectionArgs, (String)null);
            }
            default: {
                // Any id other than 1 is rejected.
                throw new IllegalArgumentException("No loader found for Id: " + id);
            }
        }
    }

    public void updateCursor(android.support.v4.content.Loader loader, Cursor cursor) {
        switch (loader.getId()) {
            case 1: {
                // changeCursor closes the previous cursor before the new one is shown.
                this.adapter.changeCursor(cursor);
                this.emptyView.setText("No DVIR Points");
                // A cursor with no rows shows the empty text and hides the list; otherwise the two
                // views swap visibility.
                if (cursor.getCount() == 0) {
                    this.emptyView.setVisibility(0);
                    this.listView.setVisibility(8);
                } else {
                    this.emptyView.setVisibility(8);
                    this.listView.setVisibility(0);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // Detaches the cursor so the adapter stops reading from it.
        this.adapter.changeCursor((Cursor)null);
    }

    @Override
    public void onDataChanged(long dvirId, long newSelectedId) {
        this.selectedId = Long.valueOf(newSelectedId);
        this.getDvirCache().setLoaded(true);
        // The warning dialog is skipped while the PDF fragment under this tag reports a running
        // task; the list is reloaded either way.
        DvirPdfDialogFragment pdfFragment = (DvirPdfDialogFragment) this.requireFragmentManager().findFragmentByTag("pdfDvirFragment");
        boolean isPdfTaskRunning = pdfFragment != null && pdfFragment.isTaskRunning();
        if (!isPdfTaskRunning) {
            MessageDialog.Companion.newInstance(this.getString(R.string.warning_dvir_updated_title), this.getString(R.string.warning_dvir_updated_message), this.getString(R.string.ok), (Bundle)null).show(this.requireFragmentManager(), (String)null);
        }

        // The restart happens only while the fragment is attached, so the area's points are loaded
        // again.
        if (this.isAdded()) {
            this.getLoaderManager().restartLoader(1, (Bundle)null, (LoaderManager.LoaderCallbacks) this);
        }

    }

    @Override
    public void refreshDvir() {
        // Runs the base refresh first, then reloads the point list.
        super.refreshDvir();
        if (this.isAdded()) {
            this.getLoaderManager().restartLoader(1, (Bundle)null, (LoaderManager.LoaderCallbacks) this);
        }

    }

    private class DvirPointAdapter extends CursorAdapter {
        private LayoutInflater inflater;
        /**
         * Turns cursor rows into DvirPoint objects.
         */
        private DvirPointRepository pointReader;

        DvirPointAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
            this.inflater = LayoutInflater.from(context);
            this.pointReader = DvirPointsFragment.this.getDvirUtil().getDvirPointDbHelper();
        }

        public void bindView(View view, Context context, Cursor cursor) {
            // fromCursor reads the cursor's current row, which is the row being bound.
            DvirPoint point = this.pointReader.fromCursor(cursor);
            // The row position and area name label the row; the area name and equipment id find
            // the point's earlier state.
            DvirPointsFragment.this.bindPointView(view, point, cursor.getPosition(), DvirPointsFragment.this.areaName, DvirPointsFragment.this.formId);
        }

        public View newView(Context context, Cursor cursor, ViewGroup group) {
            // Inflates an empty row layout; bindView fills it for each row, including recycled
            // rows.
            return this.inflater.inflate(R.layout.dvir_point_row, group, false);
        }
    }
}
