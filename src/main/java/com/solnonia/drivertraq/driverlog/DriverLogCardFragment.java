/*
 * Shows a driver's daily logs as a RecyclerView list, one item per day with today at index 0, and
 * lets the user select logs and e-mail them. onAttach fetches the managers once, because the
 * instance is retained, and builds the list. onCreateView wires the buttons and the
 * DriverLogAdapter. onResume and onHosAlgChanged refresh the dates, violations, dailies and DVIRs,
 * and a Handler message reschedules itself every 60 seconds to roll the list over to a new day.
 * DVIRs load on an RxJava io thread while holding a lock on the adapter's item list, the same lock
 * rollLogsToToday takes; e-mailing first asks a headless PdfDriverTraqFragment for missing PDFs
 * and sends from onPdfReady.
 */
package com.solnonia.drivertraq.driverlog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solnonia.drivertraq.driverlog.DriverLogAdapter.DriverLogCallbacks;
import com.solnonia.drivertraq.driverlog.DriverLogAdapter.DriverLogViewModel;
import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.IDriverViolation;
import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.MessageDialog;
import com.solnonia.vtlib.form.pdf.PdfDriverTraqFragment;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.OnHosAlgChangeListener;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.BaseUserFragment;
import com.solnonia.vtlib.util.DriverDailyManager;
import com.solnonia.vtlib.util.DvirManager;
import com.solnonia.vtlib.util.HistoryUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.ReadableInstant;
import org.joda.time.ReadablePartial;

/**
 * Fragment that lists the driver's daily logs and lets the user select and e-mail them.
 */
public final class DriverLogCardFragment extends BaseUserFragment
        implements Handler.Callback, DriverLogCallbacks, PdfDriverTraqFragment.PdfListener, OnHosAlgChangeListener {

    // region Fields

    public static final Companion Companion = new Companion();
    /**
     * Tag for the error log written when loading DVIRs fails; the anonymous error consumer reaches
     * it through getLogTag.
     */
    private final String logTag = DriverLogCardFragment.class.getSimpleName();
    /**
     * Bundle key under which confirmDvirDelete stores the Dvir; onActivityResult reads the same
     * key back from the result Intent, so the two must match.
     */
    private final String dvirArgKey = "ARG_DVIR_TO_DELETE";
    /**
     * Request code for the delete-DVIR confirmation; it must differ from requestSelectAll so that
     * onActivityResult can tell the two dialogs apart.
     */
    private final int requestDeleteDvir = 1;
    private final int requestSelectAll = 2;
    /**
     * Gap between periodic refreshes; getMillis turns 60 seconds into 60000 ms for
     * sendEmptyMessageDelayed.
     */
    private final Duration refreshDelay = Duration.standardSeconds(60L);
    /**
     * Keeps its default of 0, and is used both for the first message in onResume and for each
     * rescheduled one in handleMessage.
     */
    private int refreshMessageWhat;
    /**
     * Messages sent here are delivered to handleMessage on this fragment, which drives the
     * once-a-minute refresh loop.
     */
    private final Handler refreshHandler =
            new Handler(this);

    /**
     * Day list built in onAttach and replaced by rollLogsToToday; it only feeds adapter
     * construction, while later edits go through the adapter's own items.
     */
    private List<DriverLogViewModel> driverLogList;
    private DriverLogAdapter driverLogAdapter;
    private RecyclerView recyclerView;

    private TextView selectedLogCountView;
    private Button selectedLogClearButton;
    private Button sendMultipleLogEmailButton;

    /**
     * Guards the one-time setup in onAttach, which can run again on the same retained instance
     * after the activity is recreated.
     */
    private boolean prefsLoaded;
    private VtDevicePreferences devicePreferences;
    /**
     * Headless fragment that generates missing log PDFs and calls back onPdfReady; it is found or
     * added by the tag "pdfDriverTraqFragment".
     */
    private PdfDriverTraqFragment pdfFragment;
    private DriverDailyManager driverDailyUtil;
    private DvirManager dvirUtil;
    private AssetManager equipmentUtil;
    /**
     * Latest DVIR load subscription; assignDvirsToLogs disposes it before starting another, so
     * only the newest load is observed.
     */
    private Disposable dvirSaveDisposable;

    // endregion

    // region Methods, Public

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Retaining the instance keeps the fields, including the list and selections, across
        // activity recreation, which is why the setup below is guarded.
        setRetainInstance(true);

        // Only the first attach fetches the managers and builds the day list; later attaches reuse
        // them.
        if (!prefsLoaded) {
            VtDevicePreferences devicePrefs = getAppComponent().getDevicePrefs();
            devicePreferences = devicePrefs;
            DriverDailyManager driverDailyUtil1 = getAppComponent().getDriverDailyUtil();
            driverDailyUtil = driverDailyUtil1;
            DvirManager dvirUtil1 = getAppComponent().getDvirUtil();
            dvirUtil = dvirUtil1;
            AssetManager equipmentUtil1 = getAppComponent().getEquipmentUtil();
            equipmentUtil = equipmentUtil1;
            prefsLoaded = true;

            driverLogList = buildDriverLogList();
            // Expands the newest day (index 0 is today); this needs buildDriverLogList to return
            // at least one day.
            driverLogList.get(0).setExpanded(true);
        }

        FragmentManager fm = requireFragmentManager();
        // Reuses an existing PDF fragment only if it still has a target fragment; otherwise it
        // creates a new MISSING_PDF generator, registers this as its listener and adds it without
        // a view.
        pdfFragment = (PdfDriverTraqFragment) fm.findFragmentByTag("pdfDriverTraqFragment");
        if (pdfFragment == null || pdfFragment.getTargetFragment() == null) {
            pdfFragment = PdfDriverTraqFragment.Companion.newInstance(PdfDriverTraqFragment.GenerationType.MISSING_PDF);
            if (pdfFragment != null) {
                pdfFragment.setListener((PdfDriverTraqFragment.PdfListener) this);
            }
            fm.beginTransaction().add(pdfFragment, "pdfDriverTraqFragment").commit();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.drivertraq_driver_logs_card_fragment, container, false);

        //  region Button click listeners
        Button checkAllCertifiedLogsButton = view.findViewById(R.id.checkAllCertifiedLogsBT);
        // The click listeners go through the static helpers at the end of the class, which call
        // the private handlers.
        checkAllCertifiedLogsButton.setOnClickListener(v -> onSelectAllClicked(DriverLogCardFragment.this));

        selectedLogClearButton = view.findViewById(R.id.selectedLogClearBT);
        selectedLogClearButton.setOnClickListener(v -> onClearSelectedClicked(DriverLogCardFragment.this));

        sendMultipleLogEmailButton = view.findViewById(R.id.multipleLogEmailBTN);
        sendMultipleLogEmailButton.setOnClickListener((v) -> onSendEmailClicked(DriverLogCardFragment.this));
        // endregion

        // region RecyclerView, adapter init
        Context context = getActivity();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        List<DriverLogViewModel> driverLogList1 = this.driverLogList;

        FragmentActivity fragmentActivity = this.requireActivity();
        Activity activity = (Activity) fragmentActivity;

        FragmentManager fragmentManager1 = requireFragmentManager();
        IUserSession userSession = this.getUserSession();
        DvirManager dvirUtil1 = this.dvirUtil;
        AssetManager equipmentUtil1 = this.equipmentUtil;
        boolean isBigTruck = this.getAcctPropUtils().isBigTruck();
        IAsset currentAsset = this.getAppState().getSelectedAsset();
        // The regulation mode comes from the selected asset and falls back to ELD when there is no
        // asset or it has no mode.
        RegulationMode currentRegulationMode = currentAsset != null ? currentAsset.getRegulationMode() : null;
        if (currentRegulationMode == null) {
            currentRegulationMode = RegulationMode.ELD;
        }

        // The fragment passes itself as DriverLogCallbacks, so the adapter reports DVIR delete
        // requests to confirmDvirDelete and selection changes to onLogViewModelChanged.
        driverLogAdapter = new DriverLogAdapter(
                driverLogList1,
                activity,
                fragmentManager1,
                userSession,
                this,
                dvirUtil1,
                equipmentUtil1,
                isBigTruck,
                currentRegulationMode
        );
        View findViewById = view.findViewById(R.id.recyclerView);
        recyclerView = (RecyclerView) findViewById;

        RecyclerView recyclerView1 = this.recyclerView;
        recyclerView1.setLayoutManager((RecyclerView.LayoutManager) layoutManager);
        RecyclerView recyclerView2 = this.recyclerView;
        DriverLogAdapter driverLogAdapter1 = driverLogAdapter;
        recyclerView2.setAdapter((RecyclerView.Adapter) driverLogAdapter1);

        DriverLogAdapter driverLogAdapter2 = this.driverLogAdapter;
        RecyclerView recyclerView3 = this.recyclerView;

        // Called explicitly after setAdapter; rollLogsToToday repeats the same pair of calls when
        // it swaps in a new adapter.
        driverLogAdapter2.onAttachedToRecyclerView(recyclerView3);

        // endregion

        View findViewById3 = view.findViewById(R.id.selectedLogTV);
        selectedLogCountView = (TextView) findViewById3;
        // Must run after the count view and both buttons are assigned, because updateButtons
        // writes to all three.
        updateButtons();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order matters: updateLogDates may replace the adapter's items, so violations, dailies
        // and DVIRs are attached to the current items afterwards.
        updateLogDates();
        attachViolations(getHosAlg().getHistory());
        refreshLogAssets();
        assignDvirsToLogs();
        // Listens for HOS algorithm changes only while resumed; onPause removes the listener.
        getHosAlgUpdateManager().addListener((OnHosAlgChangeListener) this);
        // Sends the first message right away, so handleMessage runs at once and then schedules
        // each later run 60 seconds apart.
        refreshHandler.sendEmptyMessage(refreshMessageWhat);
    }

    @Override
    public void onPause() {
        super.onPause();
        getHosAlgUpdateManager().removeListener((OnHosAlgChangeListener) this);
        // Passing null removes every pending message and callback, which stops the
        // self-rescheduling refresh loop until the next onResume.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == requestSelectAll) {
            // -1 is Activity.RESULT_OK, meaning the user confirmed the dialog.
            if (resultCode == -1) {
                onSelectAllConfirmed();
            }
        } else if (requestCode == requestDeleteDvir) {
            if (resultCode == -1) {
                // Reads back the Dvir that confirmDvirDelete put in the dialog arguments under
                // dvirArgKey.
                Dvir dvir = (Dvir) data.getSerializableExtra(dvirArgKey);
                if (dvir != null) {
                    DvirManager dvirUtil = this.dvirUtil;
                    IUserSession userSession = this.getUserSession();
                    dvirUtil.deleteDvir(dvir, userSession);
                    // Reloads DVIRs so the deleted one disappears from its day's item.
                    assignDvirsToLogs();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    // endregion

    // region Methods, Private

    private void onSelectAllConfirmed() {
        DriverLogAdapter driverLogAdapter1 = driverLogAdapter;
        // Marks the certified logs as selected, then redraws the list and refreshes the counter
        // and buttons to match the new selection.
        driverLogAdapter1.selectAllCertified();
        DriverLogAdapter driverLogAdapter2 = this.driverLogAdapter;
        driverLogAdapter2.notifyDataSetChanged();
        updateButtons();
    }

    /**
     * Counts the items whose daily is certified; the inner do-while skips uncertified ones. For
     * example, items [certified, uncertified, certified] give 2.
     */
    private int countCertifiedLogs() {
        int counter = 0;
        DriverLogAdapter driverLogAdapter1 = this.driverLogAdapter;
        Iterator<DriverLogViewModel> iterator = driverLogAdapter1.getItems().iterator();
        while (true) {
            DriverLogViewModel driverLogViewModel;
            do {
                if (!iterator.hasNext())
                    return counter;
                driverLogViewModel = iterator.next();

            } while (!driverLogViewModel.getDriverDaily().isCertified());
            counter++;

        }
    }

    /**
     * Rebuilds the list only when the required number of days has changed; shifting to a new date
     * is left to rollLogsToToday.
     */
    private void updateLogDates() {
        IHosAlgorithm hosAlg = this.getHosAlg();
        DateTime now = DateTime.now();
        IDriverDaily driverDaily = hosAlg.getDailyAt(now);
        Country userCountry = this.getUserPrefs().getCountry();
        // Shows the larger of the legally required days and the account setting; for example,
        // required 8 and account 14 give 14, so an adapter holding 8 items is rebuilt with 14.
        int daysToShow = Math.max(DriverDailyManager.Companion.getRequiredLogDays(driverDaily, userCountry),
                this.getAcctPropUtils().getLogDaysToShow());
        DriverLogAdapter driverLogAdapter1 = this.driverLogAdapter;

        if (daysToShow != driverLogAdapter1.getItemCount()) {
            DriverLogAdapter driverLogAdapter2 = this.driverLogAdapter;
            driverLogAdapter2.setItems(this.buildDriverLogList());
            DriverLogAdapter driverLogAdapter3 = this.driverLogAdapter;
            driverLogAdapter3.notifyDataSetChanged();
        }
    }

    /**
     * Moves the list forward by one day when the log date has advanced by one,
     * and rebuilds the whole list on any larger change.
     */
    private boolean rollLogsToToday() {
        DriverLogAdapter driverLogAdapter1 = this.driverLogAdapter;

        if (driverLogAdapter1.getItemCount() > 0) {
            DriverLogAdapter driverLogAdapter2 = this.driverLogAdapter;

            // Item 0 holds the newest date, so diff counts the days from the list's newest day to
            // today's HOS date.
            DriverLogViewModel viewModel = (DriverLogViewModel) driverLogAdapter2.getItems().get(0);
            IHosAlgorithm hosAlg = this.getHosAlg();
            DateTime now = DateTime.now();
            LocalDate date = hosAlg.toLocalDate(now);
            Days daysDiff = Days.daysBetween((ReadablePartial) viewModel.getDate(), (ReadablePartial) date);
            int diff = daysDiff.getDays();
            // diff 1 shifts the list by one day, for example items for days D to D-6 become D+1 to
            // D-5. Any other nonzero diff, such as 2 or -1, rebuilds everything, and 0 returns
            // false.
            if (diff == 1) {
                DriverLogAdapter lockAdapter = this.driverLogAdapter;

                // Locks the same item list that the background DVIR loader locks, so items are not
                // removed or inserted while it iterates.
                synchronized (lockAdapter.getItems()) {
                    DriverLogAdapter countAdapter = this.driverLogAdapter;
                    // The last index holds the oldest day; removing it and inserting today keeps
                    // the item count the same.
                    int position = countAdapter.getItemCount() - 1;
                    DriverLogAdapter removeAdapter = this.driverLogAdapter;
                    removeAdapter.getItems().remove(position);
                    DriverLogAdapter notifyRemovedAdapter = this.driverLogAdapter;

                    notifyRemovedAdapter.notifyItemRemoved(position);
                    // The new item gets only its daily; its violations and DVIRs are attached on
                    // the next onResume or HOS change.
                    DriverLogViewModel driverLogViewModel1 = this.createViewModel(date);
                    DriverLogAdapter addAdapter = this.driverLogAdapter;

                    addAdapter.getItems().add(0, driverLogViewModel1);
                    DriverLogAdapter notifyInsertedAdapter = this.driverLogAdapter;

                    notifyInsertedAdapter.notifyItemInserted(0);

                    return true;
                }
            } else if (Math.abs(diff) >= 1) {
                // Selection and expansion state held in the old view models is dropped, because
                // new view models and a new adapter replace them.
                this.driverLogList = buildDriverLogList();
                List<DriverLogViewModel> driverLogList1 = this.driverLogList;

                FragmentActivity fragmentActivity = requireActivity();
                Activity activity = (Activity) fragmentActivity;
                FragmentManager fragmentManager = requireFragmentManager();
                IUserSession userSession = this.getUserSession();
                DvirManager dvirUtil1 = this.dvirUtil;
                AssetManager equipmentUtil1 = this.equipmentUtil;
                boolean isBigTruck = this.getAcctPropUtils().isBigTruck();
                IAsset currentAsset = this.getAppState().getSelectedAsset();
                RegulationMode currentRegulationMode = currentAsset != null ? currentAsset.getRegulationMode() : null;
                if (currentRegulationMode == null) {
                    currentRegulationMode = RegulationMode.ELD;
                }

                this.driverLogAdapter =
                        new DriverLogAdapter(driverLogList1, activity, fragmentManager, userSession, this, dvirUtil1, equipmentUtil1, isBigTruck, currentRegulationMode);
                RecyclerView recyclerView1 = this.recyclerView;
                DriverLogAdapter driverLogAdapter3 = this.driverLogAdapter;
                recyclerView1.setAdapter((RecyclerView.Adapter) driverLogAdapter3);
                DriverLogAdapter driverLogAdapter4 = this.driverLogAdapter;
                RecyclerView recyclerView2 = this.recyclerView;
                driverLogAdapter4.onAttachedToRecyclerView(recyclerView2);
                // Returning true tells handleMessage that the list was already updated, so it
                // skips notifyDataSetChanged.
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one item per day, counting back from today's HOS date; index i is today minus i days,
     * so 8 days give today through today minus 7, newest first.
     */
    private List<DriverLogViewModel> buildDriverLogList() {
        List<DriverLogViewModel> dailyLogList = new ArrayList<>();
        IHosAlgorithm hosAlg = this.getHosAlg();
        DateTime now = DateTime.now();
        LocalDate date = hosAlg.toLocalDate(now);
        IDriverDaily driverDaily = this.getHosAlg().getDailyForDate(date);
        Country userCountry = this.getUserPrefs().getCountry();
        int daysToShow = Math.max(DriverDailyManager.Companion.getRequiredLogDays(driverDaily, userCountry),
                this.getAcctPropUtils().getLogDaysToShow());
        for (int i = 0; i < daysToShow; i++) {
            LocalDate dayDate = date.minusDays(i);
            DriverLogViewModel vm = this.createViewModel(dayDate);
            dailyLogList.add(vm);
        }
        return dailyLogList;
    }

    /**
     * Wraps the daily the HOS algorithm holds for that date.
     */
    private DriverLogViewModel createViewModel(final LocalDate date) {
        IDriverDaily driverDaily = this.getHosAlg().getDailyForDate(date);
        return new DriverLogViewModel(driverDaily);
    }

    private void sendSelectedLogEmails() {
        List<IDriverDaily> selectedLogs = this.getSelectedLogs();
        // With nothing selected, a message dialog is shown instead of sending anything.
        if (!selectedLogs.isEmpty()) {
            sendLogsByEmail(selectedLogs);
        } else {
            MessageDialog msgDialog = MessageDialog.Companion.newInstance(
                    this.getString(R.string.error_no_logs_selected_title),
                    this.getString(R.string.error_no_logs_selected_to_send),
                    this.getString(R.string.ok),
                    null
            );
            msgDialog.show(requireFragmentManager(), "NoSelectedLogs");
        }
    }

    /**
     * Generates the missing PDFs first; only when every log already has one are the logs e-mailed.
     */
    private void sendLogsByEmail(final List<? extends IDriverDaily> dailyList) {
        Iterable<? extends IDriverDaily> dailies = dailyList;
        List<IDriverDaily> logsWithoutPdf = new ArrayList<>();
        Iterator<? extends IDriverDaily> dailyIterator = dailies.iterator();

        while (true) {
            IDriverDaily driverDaily;
            do {
                if (!dailyIterator.hasNext()) {
                    Iterable<IDriverDaily> missingPdfLogs = logsWithoutPdf;
                    // collectionSizeOrDefault uses the size of a Collection as the initial
                    // capacity, or 10 for other iterables.
                    Collection missingPdfDates = new ArrayList(CollectionsKt.collectionSizeOrDefault(missingPdfLogs, 10));
                    Iterator<IDriverDaily> missingIterator = missingPdfLogs.iterator();

                    while (missingIterator.hasNext()) {
                        IDriverDaily missingLog = missingIterator.next();
                        missingPdfDates.add(missingLog.getDate());
                    }
                    List missingPdfList = (List) missingPdfDates;
                    // With no missing PDFs, the logs are e-mailed at once; otherwise only the
                    // missing dates are generated, and onPdfReady sends the logs that are selected
                    // at that time.
                    if (missingPdfList.isEmpty()) {
                        DriverDailyManager dailyManager = driverDailyUtil;
                        dailyManager.emailDailyLogs(this.getUserSession(), (List<IDriverDaily>) dailyList);
                    } else {
                        PdfDriverTraqFragment pdf = pdfFragment;
                        if (pdf != null) {
                            pdf.generatePdfs(missingPdfList);
                        }
                    }

                    return;
                }

                driverDaily = dailyIterator.next();
            } while (DriverDailyManager.Companion.hasPdf(driverDaily));

            logsWithoutPdf.add(driverDaily);
        }
    }

    private void attachViolations(final List<? extends IDriverHistory> history) {
        IHosAlgorithm hosAlg = this.getHosAlg();
        DriverLogAdapter itemAdapter = this.driverLogAdapter;
        DriverLogAdapter countAdapter = this.driverLogAdapter;

        // Requires a non-empty list ordered newest first: the last item gives the oldest daily and
        // item 0 the newest.
        IDriverDaily oldestDaily = hosAlg.getDailyForDate(itemAdapter.getItem(countAdapter.getItemCount() - 1).getDate());
        IHosAlgorithm hosAlg1 = this.getHosAlg();
        DriverLogAdapter firstAdapter = this.driverLogAdapter;

        IDriverDaily newestDaily = hosAlg1.getDailyForDate(firstAdapter.getItem(0).getDate());
        DateTime start = oldestDaily.getStartTime();
        // The window runs from the oldest day's start to one day after the newest day's start, so
        // it covers the newest day in full.
        DateTime end = newestDaily.getStartTime().plusDays(1);

        List<IDriverViolation> violations = HistoryUtils.getViolations(
                history, new Interval((ReadableInstant) start, (ReadableInstant) end));
        HashMap map = new HashMap();

        LocalDate date;
        List dayViolations;
        for (IDriverViolation violation : violations) {
            // Keys each violation by the HOS day start that contains its timestamp, not by its
            // calendar date, so that it matches the item dates.
            date = this.getHosAlg().getDayStart(violation.getTimestamp()).toLocalDate();
            dayViolations = (List) map.get(date);
            if (dayViolations == null) {
                ArrayList newList = new ArrayList();
                map.put(date, newList);
                dayViolations = newList;
            }

            dayViolations.add(violation);
        }

        DriverLogAdapter listAdapter = this.driverLogAdapter;

        Iterator<DriverLogViewModel> iterator = listAdapter.getItems().iterator();

        while (iterator.hasNext()) {
            DriverLogViewModel viewModel = iterator.next();
            dayViolations = (List) map.get(viewModel.getDate());
            if (dayViolations == null) {
                // Days with no violation get an empty list, which clears any violations left over
                // from an earlier call.
                dayViolations = new ArrayList();
            }

            viewModel.setViolations(dayViolations);
        }

        DriverLogAdapter notifyAdapter = this.driverLogAdapter;

        notifyAdapter.notifyDataSetChanged();
    }

    private void assignDvirsToLogs() {
        // Disposes the previous load, so an older result is not delivered after a newer one has
        // started.
        Disposable disposable = this.dvirSaveDisposable;
        if (disposable != null) {
            disposable.dispose();
        }

        // Runs on an io thread; for each day it gathers the truck and trailer local ids and
        // fetches this user's DVIRs for those assets within that day.
        Callable dvirLoader = new Callable() {
            @Override
            public Object call() {
                assignDvirs();
                return Unit.INSTANCE;
            }

            public final void assignDvirs() {
                DriverLogAdapter driverLogAdapter = DriverLogCardFragment.getDriverLogAdapter(DriverLogCardFragment.this);
                List<DriverLogViewModel> driverLogList = driverLogAdapter.getItems();
                // Locks the item list that rollLogsToToday also locks, so the list does not change
                // while the view models are updated here.
                synchronized (driverLogList) {
                    driverLogAdapter = DriverLogCardFragment.getDriverLogAdapter(DriverLogCardFragment.this);
                    Iterable<DriverLogViewModel> viewModels = driverLogAdapter.getItems();
                    Iterator<DriverLogViewModel> viewModelIterator = viewModels.iterator();

                    while (viewModelIterator.hasNext()) {
                        DriverLogViewModel viewModel = viewModelIterator.next();

                        IDriverDaily driverDaily = DriverLogCardFragment.this.getHosAlg().getDailyForDate(viewModel.getDate());
                        IAsset truck = driverDaily.getPrimaryAsset();
                        List<Long> assetIds = new ArrayList<>();
                        if (truck != null) {
                            assetIds.add(Long.valueOf(truck.getLocalId()));
                        }

                        Iterable<IAsset> trailers = driverDaily.getTrailers();
                        Collection<Long> trailerIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(trailers, 10));
                        Iterator<IAsset> trailerIterator = trailers.iterator();

                        while (trailerIterator.hasNext()) {
                            IAsset trailer = trailerIterator.next();
                            trailerIds.add(trailer.getLocalId());
                        }
                        assetIds.addAll(trailerIds);

                        DateTime start = driverDaily.getStartTime();
                        // DVIRs are searched from the daily's start time to the same time one day
                        // later.
                        DateTime end = start.plusDays(1);
                        DvirManager dvirUtil = DriverLogCardFragment.getDvirUtil(DriverLogCardFragment.this);
                        long userId = DriverLogCardFragment.this.getUserServerId();
                        viewModel.setDvirs(dvirUtil.getDvirsByAssets(assetIds, userId, start, end));
                    }
                }
            }
        };
        // The work runs on Schedulers.io(), and the result is delivered on the Android main
        // thread, where the adapter is notified.
        io.reactivex.Single dvirTask = io.reactivex.Single.fromCallable((Callable) dvirLoader)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        this.dvirSaveDisposable = dvirTask.subscribe((Consumer) (new Consumer() {
            @Override
            public void accept(Object result) {
                // On success the list is redrawn to show the DVIRs set in the background.
                onLoaded((Unit) result);
            }

            public final void onLoaded(Unit unit) {
                DriverLogAdapter adapter = DriverLogCardFragment.getDriverLogAdapter(DriverLogCardFragment.this);
                adapter.notifyDataSetChanged();
            }
        }), (Consumer) (new Consumer() {
            @Override
            public void accept(Object error) {
                // On failure the error is logged and the list is still redrawn, so that any DVIRs
                // set before the failure are shown.
                onError((Throwable) error);
            }

            public final void onError(Throwable throwable) {
                Log.e(DriverLogCardFragment.getLogTag(DriverLogCardFragment.this), "Error setting DVIRs to driver logs", throwable);
                DriverLogAdapter adapter = DriverLogCardFragment.getDriverLogAdapter(DriverLogCardFragment.this);
                adapter.notifyDataSetChanged();
            }
        }));
    }

    private void showSelectAllCertifiedDialog() {
        // With no certified logs there is nothing to select, so a message dialog is shown instead
        // of the confirmation.
        if (this.countCertifiedLogs() == 0) {
            MessageDialog msgDialog = MessageDialog.Companion.newInstance(
                    this.getString(R.string.error_no_certified_logs_title),
                    this.getString(R.string.error_no_certified_logs_message),
                    this.getString(R.string.ok),
                    null
            );
            msgDialog.show(requireFragmentManager(), "NoSelectedLogs");
        } else {
            ConfirmDialog confirmDialog = ConfirmDialog.newInstance(
                    this.getString(R.string.confirm_select_certified_logs_title),
                    this.getString(R.string.confirm_select_certified_logs_message),
                    null
            );
            // The target fragment and request code send the dialog result to onActivityResult
            // under requestSelectAll.
            confirmDialog.setTargetFragment((Fragment) this, this.requestSelectAll);
            confirmDialog.show(requireFragmentManager(), "SelectAllCertifiedLogs");
        }
    }

    private void clearSelectedLogs() {

        DriverLogAdapter driverLogAdapter1 = this.driverLogAdapter;

        // Unselects every item, then redraws the list and refreshes the counter and buttons.
        driverLogAdapter1.clearSelection();
        DriverLogAdapter driverLogAdapter2 = this.driverLogAdapter;

        driverLogAdapter2.notifyDataSetChanged();
        updateButtons();
    }

    private void updateButtons() {
        TextView countView = this.selectedLogCountView;
        // Shows the number of selected logs; with none selected, both buttons are disabled and
        // their top icons swap to the blurred versions.
        countView.setText((CharSequence) String.valueOf(this.getSelectedLogs().size()));
        if (!this.getSelectedLogs().isEmpty()) {
            Button clearButton = this.selectedLogClearButton;

            clearButton.setEnabled(true);
            Button emailButton = this.sendMultipleLogEmailButton;

            emailButton.setEnabled(true);
            Button clearIconButton = this.selectedLogClearButton;

            clearIconButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.reset_icon, 0, 0);
            Button emailIconButton = this.sendMultipleLogEmailButton;

            emailIconButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.driver_log_email, 0, 0);
        } else {
            Button clearButton = this.selectedLogClearButton;

            clearButton.setEnabled(false);
            Button emailButton = this.sendMultipleLogEmailButton;

            emailButton.setEnabled(false);
            Button clearIconButton = this.selectedLogClearButton;

            clearIconButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.reset_icon_blur, 0, 0);
            Button emailIconButton = this.sendMultipleLogEmailButton;

            emailIconButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.driver_log_email_blur, 0, 0);
        }
    }

    /**
     * Replaces each view model's daily with the one the HOS algorithm now holds for its date, so
     * the items show current asset data.
     */
    private void refreshLogAssets() {
        DriverLogAdapter adapter = this.driverLogAdapter;

        Iterator<DriverLogViewModel> iterator = adapter.getItems().iterator();

        while (iterator.hasNext()) {
            DriverLogViewModel viewModel = iterator.next();

            IDriverDaily driverDaily = this.getHosAlg().getDailyForDate(viewModel.getDate());
            viewModel.setDriverDaily(driverDaily);
        }
    }

    private List<IDriverDaily> getSelectedLogs() {
        DriverLogAdapter adapter = this.driverLogAdapter;

        Iterable<DriverLogViewModel> viewModels = adapter.getItems();
        // First keeps the selected view models, then maps them to their dailies; the result
        // follows the list order, newest first.
        Collection<DriverLogViewModel> selectedItems1 = new ArrayList<>();
        Iterator<DriverLogViewModel> viewModelIterator = viewModels.iterator();
        while (viewModelIterator.hasNext()) {
            DriverLogViewModel viewModel = viewModelIterator.next();
            if (viewModel.isSelected()) {
                selectedItems1.add(viewModel);
            }
        }

        Iterable<DriverLogViewModel> selectedViewModels = (List<DriverLogViewModel>) selectedItems1;
        Collection<IDriverDaily> selectedDailies = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(selectedViewModels, 10));
        Iterator<DriverLogViewModel> selectedIterator = selectedViewModels.iterator();

        while (selectedIterator.hasNext()) {
            DriverLogViewModel viewModel = selectedIterator.next();
            selectedDailies.add(viewModel.getDriverDaily());
        }

        return (List<IDriverDaily>) selectedDailies;
    }

    // endregion

    @Override
    public void confirmDvirDelete(final Dvir dvir) {
        // The Dvir travels in the dialog arguments and returns in the result Intent under
        // dvirArgKey.
        Bundle args = new Bundle();
        args.putSerializable(dvirArgKey, (Serializable) dvir);

        String title = getResources().getString(R.string.delete_dvir);
        String msg = getResources().getString(R.string.warning_confirm_delete_dvir);

        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(title, msg, args);
        // The result reaches onActivityResult under requestDeleteDvir; a confirmed result deletes
        // the DVIR and reloads them.
        confirmDialog.setTargetFragment((Fragment) this, requestDeleteDvir);
        confirmDialog.show(requireFragmentManager(), "ConfirmDeleteInspectionDialog");
    }


    // region Interface Implementations

    /**
     * Periodic refresh: rolls the logs over to the current day or redraws them, then schedules the next run.
     */
    @Override
    public boolean handleMessage(final Message msg) {
        // The list is redrawn only when rollLogsToToday made no change, since a change already
        // updated it.
        if (!rollLogsToToday()) {
            DriverLogAdapter adapter = driverLogAdapter;

            adapter.notifyDataSetChanged();
        }
        Handler handler = refreshHandler;
        int what = refreshMessageWhat;
        Duration delay = refreshDelay;
        // Schedules the next run 60 seconds later; the loop continues until onPause removes the
        // pending messages.
        handler.sendEmptyMessageDelayed(what, delay.getMillis());
        // Returning true marks the message as handled.
        return true;
    }


    @Override
    public void onHosAlgChanged(final IHosAlgorithm hosAlg) {
        // Follows the same steps as onResume, but takes violations from the history of the HOS
        // algorithm passed in.
        this.updateLogDates();
        this.attachViolations(hosAlg.getHistory());
        this.refreshLogAssets();
        this.assignDvirsToLogs();
        DriverLogAdapter adapter = this.driverLogAdapter;

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLogViewModelChanged(final DriverLogViewModel driverLogVM) {
        this.updateButtons();
    }

    @Override
    public void onPdfReady(int recordId, String pdfToken, LocalDate editDate) {
        // Sends only once the PDF fragment reports that it is done, and then e-mails the logs
        // selected at that time.
        if (pdfFragment != null && pdfFragment.isDone()) {
            DriverDailyManager driverDailyUtil = this.driverDailyUtil;

            driverDailyUtil.emailDailyLogs(this.getUserSession(), this.getSelectedLogs());
        }
    }

    @Override
    public void onPdfError(String errorMessage) {
    }

    // endregion

    // region Inner types

    public static final class Companion {
        private Companion() {
        }

        public final DriverLogCardFragment newInstance() {
            DriverLogCardFragment fragment = new DriverLogCardFragment();
            // Sets the retained flag before attach as well; onAttach sets it again.
            fragment.setRetainInstance(true);
            return fragment;
        }

    }

    // endregion

    public static final void onSelectAllClicked(DriverLogCardFragment instance) {
        instance.showSelectAllCertifiedDialog();
    }

    public static final void onClearSelectedClicked(DriverLogCardFragment instance) {
        instance.clearSelectedLogs();
    }

    public static final void onSendEmailClicked(DriverLogCardFragment instance) {
        instance.sendSelectedLogEmails();
    }

    public static final DriverLogAdapter getDriverLogAdapter(DriverLogCardFragment instance) {
        return instance.driverLogAdapter;
    }

    public static final DvirManager getDvirUtil(DriverLogCardFragment instance) {
        return instance.dvirUtil;
    }

    public static final String getLogTag(DriverLogCardFragment instance) {
        return instance.logTag;
    }


}
