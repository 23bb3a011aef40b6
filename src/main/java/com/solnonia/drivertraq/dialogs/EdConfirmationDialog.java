/*
 * Asks the driver a yes/no question and records the answer as the ShortHaulNoLog HOS exception,
 * both on the daily record for the current time and in the exception set kept in user preferences.
 * onCreate takes the daily manager and the sync manager from the app component, and onClick needs
 * both of them. After either answer the daily is saved, the preference set is written back and an
 * incremental sync of user preferences is requested, and then the dialog is dismissed.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.HosException;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.util.DriverDailyManager;

import java.util.EnumSet;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;

public final class EdConfirmationDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public static final Companion Companion = new Companion(null);
    /**
     * Set in onCreate, which runs before any button can be pressed; the null checks in onClick
     * throw if that order is broken.
     */
    private DriverDailyManager driverDailyUtil;
    private SyncRequestManager syncHelper;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        DriverDailyManager driverDailyUtil = getAppComponent().getDriverDailyUtil();
        Intrinsics.checkExpressionValueIsNotNull(driverDailyUtil, "appComponent.driverDailyUtil");
        this.driverDailyUtil = driverDailyUtil;
        SyncRequestManager syncHelper = getAppComponent().getSyncHelper();
        Intrinsics.checkExpressionValueIsNotNull(syncHelper, "appComponent.syncHelper");
        this.syncHelper = syncHelper;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog alertDialog = new AlertDialog.Builder(requireContext()).setTitle((CharSequence) getString(R.string.ed_confirmation_dialog_title)).setMessage((CharSequence) getString(R.string.ed_confirmation_dialog_message)).setPositiveButton((CharSequence) getResources().getString(R.string.yes), (DialogInterface.OnClickListener) this).setNegativeButton((CharSequence) getResources().getString(R.string.no), (DialogInterface.OnClickListener) this).create();
        Intrinsics.checkExpressionValueIsNotNull(alertDialog, "AlertDialog.Builder(requ\u2026                .create()");
        return alertDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        Intrinsics.checkParameterIsNotNull(dialogInterface, "dialog");
        IHosAlgorithm hosAlgorithm = getHosAlgorithm();
        DateTime now = DateTime.now();
        Intrinsics.checkExpressionValueIsNotNull(now, "DateTime.now()");
        // Daily record covering the current moment; its exception set is changed in place and then
        // passed to updateDaily.
        IDriverDaily cycleFor = hosAlgorithm.getDailyAt(now);
        EnumSet<HosException> hosExceptions = getUserPreferenceUtil().getHosExceptions();
        switch (which) {
            // -2 is BUTTON_NEGATIVE: No removes the exception from both sets whatever the country.
            case -2:
                cycleFor.getExceptions().remove(HosException.ShortHaulNoLog);
                hosExceptions.remove(HosException.ShortHaulNoLog);
                break;
            // -1 is BUTTON_POSITIVE: Yes adds the exception only when the country is the USA. In
            // any other country nothing changes, but the save and sync below still run.
            case -1:
                if (getUserPreferenceUtil().getCountry() == Country.USA) {
                    cycleFor.getExceptions().add(HosException.ShortHaulNoLog);
                    hosExceptions.add(HosException.ShortHaulNoLog);
                    break;
                }
                break;
        }
        DriverDailyManager driverDailyManager = this.driverDailyUtil;
        if (driverDailyManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("driverDailyUtil");
        }
        // Runs after either button, so a Yes outside the USA still writes back the unchanged
        // daily.
        driverDailyManager.updateDaily(getUserSession(), cycleFor, true);
        // The modified set is stored back before the sync request below, so the sync sends the new
        // exception state.
        getUserPreferenceUtil().setHosExceptions(hosExceptions);
        SyncRequestManager syncRequestManager = this.syncHelper;
        if (syncRequestManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("syncHelper");
        }
        syncRequestManager.syncUserPreferences(SyncType.INCREMENTAL_SYNC, getUserSession());
        dialogInterface.dismiss();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final EdConfirmationDialog newInstance() {
            return new EdConfirmationDialog();
        }
    }
}
