/*
 * Shows a dialog listing recent past days whose logs still need certifying, with a certify button
 * on each row. loadUncertifiedLogs builds the list when the dialog is created and rebuilds it
 * whenever the driver daily table changes while the fragment is resumed. The dialog closes itself
 * once the list is empty. Certifying goes through a headless CertifyLogFragment kept in the
 * fragment manager under a tag, and each row's button points it at that row's date.
 * Companion.newInstance stores the logout flag in the arguments and marks the instance retained.
 */
package com.solnonia.drivertraq.dialogs;

import android.accounts.Account;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.drivertraq.certify.CertifyLogFragment;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hvat.adapter.ArrayAdapterBase;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.provider.VtProviderContract;
import com.solnonia.vtlib.util.DriverDailyManager;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class UncertifiedLogsDialog extends BaseDialogFragment {

    private static final String KEY_LOGOUT_ON_DISMISS = "LogoutOnDismiss";

    public static final Companion Companion = new Companion();

    private final String TAG_CERTIFY_LOG_HELPER = "CertifyLogFragmentHelper";

    /**
     * This list is shared with the adapter. loadUncertifiedLogs clears and refills it in place, so
     * the adapter shows the new contents after notifyDataSetChanged without being rebuilt.
     */
    private final ArrayList<IDriverDaily> uncertifiedLogs = new ArrayList<>();
    private final ContentObserver observer;

    private LogAdapter adapter;
    private CertifyLogFragment certifyLogFragmentHelper;
    private ContentResolver resolver;
    private LocalDate dateNow;
    private boolean logoutOnDismiss;
    private ArrayList<Account> accountsToLogout;

    public UncertifiedLogsDialog() {
        // The Handler is bound to the looper of the thread running the constructor, and the
        // observer's callbacks are delivered through it. The one-argument callback forwards with a
        // null uri, which matches only when the table's content uri is itself null.
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                Uri contentUri = VtProviderContract.DriverDailyTable.HELPER.getContentUri();
                if (uri == null ? contentUri == null : uri.equals(contentUri)) {
                    loadUncertifiedLogs();
                }
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        // super.onAttach must run first because the base class sets the context that getAppContext
        // returns there.
        super.onAttach(context);
        ContentResolver contentResolver = getAppContext().getContentResolver();
        resolver = contentResolver;
    }

    @Override
    public void onResume() {
        super.onResume();
        ContentResolver contentResolver = resolver;
        // The observer is registered here and unregistered in onPause, so reloads happen only
        // while the dialog is resumed. The false flag means changes to descendant uris are not
        // reported.
        contentResolver.registerContentObserver(VtProviderContract.DriverDailyTable.HELPER.getContentUri(), false, observer);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();
        LayoutInflater inflater = activity.getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_uncerfied_logs, null);
        Bundle arguments = getArguments();
        // Missing arguments and a missing key both fall back to false, which picks the plain OK
        // label below instead of the logout one.
        logoutOnDismiss = arguments != null ? arguments.getBoolean(KEY_LOGOUT_ON_DISMISS, false) : false;

        DateTime dateTime = DateTime.now();
        // This date is fixed when the dialog is built. Both the list's date range and the helper
        // created below are based on it.
        dateNow = getHosAlgorithm().toLocalDate(dateTime);

        ListView logsList = (ListView) view.findViewById(android.R.id.list);

        List<IDriverDaily> items = uncertifiedLogs;
        Context context = requireContext();

        adapter = new LogAdapter(context, items);
        ListAdapter listAdapter = adapter;

        logsList.setAdapter(listAdapter);

        // The list is filled before the dialog exists. On a fresh instance getDialog() is still
        // null at this point, so an empty result does not dismiss yet.
        loadUncertifiedLogs();

        int buttonLabel = logoutOnDismiss
                ? R.string.logout_anyway
                : R.string.ok;

        String strOk = getString(buttonLabel);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AppBaseTheme_Dialog_HosRecap)
                .setTitle((CharSequence) getString(R.string.uncertified_logs_title))
                .setView(view)
                .setPositiveButton((CharSequence) strOk, null);

        FragmentManager fm = requireFragmentManager();

        // Looking the helper up by tag reuses one the fragment manager already holds, for example
        // when the dialog is rebuilt, instead of adding a second copy. It is added without a
        // container, so it has no view of its own.
        certifyLogFragmentHelper = (CertifyLogFragment) fm.findFragmentByTag(TAG_CERTIFY_LOG_HELPER);

        if (certifyLogFragmentHelper == null) {
            CertifyLogFragment.Factory factory = CertifyLogFragment.Factory;
            this.certifyLogFragmentHelper = factory.newInstance(this.dateNow);
            fm.beginTransaction()
                    .add(certifyLogFragmentHelper, TAG_CERTIFY_LOG_HELPER)
                    .commit();
        }

        AlertDialog dialog = builder.create();
        return (Dialog) dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        ContentResolver contentResolver = resolver;
        contentResolver.unregisterContentObserver(observer);
    }

    @Override
    public void onDestroyView() {
        // For a retained instance the dismiss message is cleared, so destroying the view during a
        // configuration change does not dismiss the dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Rebuilds the list from the HOS algorithm. The upper bound is the larger of the country's
     * required certification days and the account's sync days, minus one. For example, 8 and 14
     * give rangeEnd 13, which covers dateNow minus 13 through dateNow minus 1, so today is never
     * listed. If both values are 1 or less, the loop does not run and the list ends up empty.
     */
    private final void loadUncertifiedLogs() {
        uncertifiedLogs.clear();

        DateTime dateTime = DateTime.now();
        IDriverDaily today = getHosAlgorithm().getDailyAt(dateTime);
        int requiredCertDays = DriverDailyManager.Companion.getRequiredDays(today, getUserPreferenceUtil().getCountry());
        int requiredDynamicDays = getAcctPropUtils().getSyncDays();
        int rangeEnd = Math.max(requiredCertDays, requiredDynamicDays) - 1;

        // Walk back over the past days, oldest first, and collect those that still need certifying
        for (int i = rangeEnd; i >= 1; i--) {
            IHosAlgorithm algorithm = getHosAlgorithm();
            LocalDate date = dateNow.minusDays(i);

            IDriverDaily day = algorithm.getDailyForDate(date);

            // Uncertified days are kept if they are in history. Certified days are kept only if they
            // are also certifiable.
            boolean addCondition1 = day.isCertified();

            if (addCondition1) {
                DriverDailyManager.Companion companion = DriverDailyManager.Companion;
                IHosAlgorithm algorithm1 = getHosAlgorithm();
                addCondition1 = !companion.hasEventsInDay(algorithm1, day);
            }

            // A day reaches this check when it is uncertified, or when it is certified and
            // hasEventsInDay is true. A certified day with no events is skipped. Either way, a day
            // is listed only if hasActiveDrivingHistory accepts it against the algorithm's
            // history.
            if (!addCondition1) {
                DriverDailyManager.Companion companion1 = DriverDailyManager.Companion;
                if (companion1.hasActiveDrivingHistory(getHosAlgorithm().getHistory(), day)) {
                    uncertifiedLogs.add(day);
                }
            }
        }

        adapter.notifyDataSetChanged();

        // This also covers the observer path: when a table change leaves no day to list, the
        // reload closes the dialog.
        if (uncertifiedLogs.isEmpty() && getDialog() != null) {
            dismiss();
        }

    }

    private final class LogAdapter extends ArrayAdapterBase<IDriverDaily> {

        private final LayoutInflater inflater;

        public LogAdapter(Context context, List<? extends IDriverDaily> objects) {
            super(context, 0, (List<IDriverDaily>) objects);
            LayoutInflater from = LayoutInflater.from(context);
            this.inflater = from;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = inflater.inflate(R.layout.uncertified_logs_row, parent, false);
            }

            // The holder is cached in the row's tag so that recycled rows reuse their looked-up
            // views instead of calling findViewById again.
            LogRowViewHolder logRowViewHolder = (LogRowViewHolder) view.getTag();

            if (logRowViewHolder == null) {
                logRowViewHolder = new LogRowViewHolder(view);
            }

            view.setTag(logRowViewHolder);
            final IDriverDaily driverDaily = getItem(position);

            // The Joda pattern gives the full weekday, the short month and a two-digit day, for
            // example "Monday Mar 04 ", with the trailing space kept.
            String dateString = driverDaily.getDate().toString("EEEE MMM dd ");

            logRowViewHolder.getDateView().setText(dateString);

            logRowViewHolder.getCertifyButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    CertifyLogFragment helper = UncertifiedLogsDialog.this.certifyLogFragmentHelper;

                    // All rows share one helper, so its edit date is set to this row's date right
                    // before certifyLog runs.
                    helper.setEditDate(driverDaily.getDate());
                    helper = UncertifiedLogsDialog.this.certifyLogFragmentHelper;

                    helper.certifyLog();
                }
            });
            return view;
        }
    }

    private final class LogRowViewHolder {

        private TextView dateView;
        private Button certifyButton;

        public LogRowViewHolder(View row) {
            View found = row.findViewById(R.id.tvUncertifiedLogDate);
            this.dateView = (TextView) found;
            found = row.findViewById(R.id.btCertify);
            this.certifyButton = (Button) found;
        }

        public TextView getDateView() {
            return this.dateView;
        }

        public Button getCertifyButton() {
            return this.certifyButton;
        }
    }

    public static final class Companion {
        /**
         * Fills in defaults chosen by mask. Bit 1 resets logoutOnDismiss to false and bit 2 resets
         * the account list to null, so a mask of 3 yields newInstance(false, null). marker is not
         * read.
         */
        public static UncertifiedLogsDialog newInstance$default(Companion companion, boolean logoutOnDismiss, ArrayList accountsToLogout, int mask, Object marker) {
            if ((mask & 1) != 0) {
                logoutOnDismiss = false;
            }

            if ((mask & 2) != 0) {
                accountsToLogout = (ArrayList) null;
            }

            return companion.newInstance(logoutOnDismiss, accountsToLogout);
        }

        public final UncertifiedLogsDialog newInstance(boolean logoutOnDismiss, ArrayList<Account> accountsToLogout) {
            Bundle args = new Bundle();
            args.putBoolean(UncertifiedLogsDialog.KEY_LOGOUT_ON_DISMISS, logoutOnDismiss);
            UncertifiedLogsDialog dialog = new UncertifiedLogsDialog();
            dialog.setArguments(args);
            // The account list is set on the field rather than put in the arguments, so it lives
            // only as long as this instance does. setRetainInstance keeps that instance across
            // configuration changes.
            dialog.accountsToLogout = accountsToLogout;
            dialog.setRetainInstance(true);
            return dialog;
        }

        private Companion() {
        }
    }
}
