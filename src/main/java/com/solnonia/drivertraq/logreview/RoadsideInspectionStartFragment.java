/*
 * Start screen of roadside inspection mode: it turns that mode on in device preferences, lets the
 * driver switch screen language, open the inspection activity, start a vehicle data transfer, or
 * email certified logs. On each resume, updateViews sets reviewDays from the country and shows
 * either the email section (AOBRD) or the data transfer section (ELD otherwise). Emailing runs
 * click, then ConfirmDialog targeted at this fragment, then onActivityResult, then submitDailies.
 * That either emails immediately or asks the headless PdfDriverTraqFragment for PDFs, whose
 * onPdfReady callback sends the email. getCertifiedDailies depends on reviewDays, so its result
 * changes after each updateViews.
 */
package com.solnonia.drivertraq.logreview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.drivertraq.user_help.UserHelpActivity;
import com.solnonia.drivertraq.user_help.UserHelpExtras;
import com.solnonia.fmcsa.transfer.TransferVehicleDialog;
import com.solnonia.hos.calculation.DailyHosRules;
import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.MessageDialog;
import com.solnonia.vtlib.form.pdf.PdfDriverTraqFragment;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.impl.VtLanguage;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.util.BaseUserFragment;
import com.solnonia.vtlib.util.DriverDailyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public final class RoadsideInspectionStartFragment extends BaseUserFragment implements PdfDriverTraqFragment.PdfListener {

    public static final Companion Companion = new Companion();

    private TextView reviewLogsLabel;
    private TextView emailLogsLabel;

    /**
     * Headless helper fragment kept under the tag "pdfDriverTraqFragment"; it reports back through
     * the PdfListener methods below.
     */
    private PdfDriverTraqFragment pdfFragment;
    private DriverDailyManager driverDailyUtil;
    /**
     * Review window in days, set only in updateViews; before the first resume it is 0, which
     * covers today alone.
     */
    private int reviewDays;
    private TextView regulationModeAobrdTv;
    private TextView regulationModeEldTv;
    private LinearLayout emailLogsWrapper;
    private LinearLayout dataTransferWrapper;

    // Certified dailies from today back to reviewDays days ago (inclusive).
    private final List<IDriverDaily> getCertifiedDailies() {
        IHosAlgorithm hosAlg = getHosAlg();
        // Today's date, as the HOS algorithm converts the current instant.
        LocalDate localDate = hosAlg.toLocalDate(DateTime.now());
        // IntRange is inclusive at both ends, so reviewDays 7 yields offsets 0 to 7, which is
        // eight dates from today back to seven days ago, newest first.
        Iterable<Integer> iterable = new IntRange(0, this.reviewDays);
        Collection arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            arrayList.add(localDate.minusDays(((IntIterator) it).nextInt()));
        }
        List list = (List) arrayList;
        Iterable $receiver$iterable$iv = (Iterable) list;
        Collection destination$iterable$iv = new ArrayList(CollectionsKt.collectionSizeOrDefault($receiver$iterable$iv, 10));
        Iterator iterator = $receiver$iterable$iv.iterator();
        while (iterator.hasNext()) {
            LocalDate it2 = (LocalDate) iterator.next();
            // Each date is mapped to its daily through the HOS algorithm, one lookup per date.
            destination$iterable$iv.add(getHosAlg().getDailyForDate(it2));
        }
        Collection destination$iterable$iv2 = new ArrayList();
        Iterator iterator2 = ((Collection) ((List) destination$iterable$iv)).iterator();
        while (iterator2.hasNext()) {
            Object element$iv = iterator2.next();
            // Only certified dailies are kept, in the same newest-first order; an empty result
            // means nothing can be emailed.
            if (((IDriverDaily) element$iv).isCertified()) {
                destination$iterable$iv2.add(element$iv);
            }
        }
        return (List) destination$iterable$iv2;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The PDF fragment is reused from the fragment manager by tag, so a retained instance is
        // found again.
        this.pdfFragment = (PdfDriverTraqFragment) requireFragmentManager().findFragmentByTag("pdfDriverTraqFragment");
        // A new MISSING_PDF instance is created when no tagged fragment exists or the found one
        // reports no target fragment. It gets this fragment as listener and is added without a
        // view under the same tag.
        if (this.pdfFragment == null || this.pdfFragment.getTargetFragment() == null) {
            this.pdfFragment = PdfDriverTraqFragment.Companion.newInstance(PdfDriverTraqFragment.GenerationType.MISSING_PDF);
            PdfDriverTraqFragment pdfDriverTraqFragment = this.pdfFragment;
            if (pdfDriverTraqFragment != null) {
                pdfDriverTraqFragment.setListener(this);
            }
            requireFragmentManager()
                    .beginTransaction()
                    .add(this.pdfFragment, "pdfDriverTraqFragment").commit();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Retaining the instance keeps fields such as reviewDays and pdfFragment across activity
        // recreation, including the recreate() triggered by the language buttons.
        setRetainInstance(true);

        DriverDailyManager driverDailyUtil = getAppComponent().getDriverDailyUtil();
        this.driverDailyUtil = driverDailyUtil;
        // Opening this screen turns roadside inspection mode on; in these files only
        // RoadsideInspectionStartActivity.onAuthenticated turns it off again.
        getAppComponent().getDevicePreferences().setRoadsideInspectionMode(true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.roadside_inspection_start_fragment, viewGroup, false);
        // The language buttons are wired and highlighted before the rest of the view is set up.
        setupLanguageButtons(view);
        Button startInspectionBtn = (Button) view.findViewById(R.id.startInspectionBtn);
        Button button = (Button) view.findViewById(R.id.dataTransferBtn);
        Button button2 = (Button) view.findViewById(R.id.emailLogsBtn);
        View findViewById = view.findViewById(R.id.emailLogsWrapper);
        this.emailLogsWrapper = (LinearLayout) findViewById;
        View findViewById2 = view.findViewById(R.id.dataTransferWrapper);
        this.dataTransferWrapper = (LinearLayout) findViewById2;
        View findViewById3 = view.findViewById(R.id.regulationModeAobrdTv);
        this.regulationModeAobrdTv = (TextView) findViewById3;
        View findViewById4 = view.findViewById(R.id.regulationModeEldTv);
        this.regulationModeEldTv = (TextView) findViewById4;

        startInspectionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // The inspection activity is started without an editDate extra.
                startActivity(new Intent(getActivity(), RoadsideInspectionActivity.class));
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                TransferVehicleDialog.Companion.newInstance()
                        .show(requireFragmentManager(), "SelectVehicleToTransferDialog");
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // The certified list is rebuilt here and again for the count; for example, 3
                // certified dailies put 3 into the warning message.
                if (!getCertifiedDailies().isEmpty()) {
                    String string = getString(R.string.warning_email_driver_logs_message);
                    Object[] objArr = new Object[1];
                    objArr[0] = Integer.valueOf(getCertifiedDailies().size());
                    String format = String.format(string, Arrays.copyOf(objArr, objArr.length));
                    ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.warning_email_driver_logs_title), format,
                            getString(R.string.proceed),
                            getString(R.string.cancel), null);
                    // Request code 0 on the target matches the check in onActivityResult, where a
                    // positive answer starts submitDailies.
                    confirmDialog.setTargetFragment(RoadsideInspectionStartFragment.this, 0);
                    confirmDialog.show(requireFragmentManager(), getTag());
                } else {
                    // With no certified dailies in the window, only an informational dialog
                    // appears and nothing is sent.
                    MessageDialog.Companion.newInstance(getString(R.string.error_no_certified_logs_title),
                            getString(R.string.error_no_certified_logs_message), null, null)
                            .show(getFragmentManager(), getTag());
                }
            }
        });

        view.findViewById(R.id.viewEmailInstructionsTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // The help page address comes from a string resource and opens in
                // UserHelpActivity.
                String string = getString(R.string.aobrd_on_board_url);
                openUserHelp(string);
            }
        });

        view.findViewById(R.id.viewDataTransferInstructionsTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                String string = getString(R.string.eld_data_transfer_url);
                openUserHelp(string);
            }
        });

        // The labels are captured here so that updateViews, which runs from onResume after the
        // view exists, can fill in the day count.
        View findViewById5 = view.findViewById(R.id.reviewLogsLabel);
        this.reviewLogsLabel = (TextView) findViewById5;
        View findViewById6 = view.findViewById(R.id.emailLogsLabel);
        this.emailLogsLabel = (TextView) findViewById6;
        return view;
    }

    private final void openUserHelp(String helpUrl) {
        Intent intent = new Intent(getAppContext(), UserHelpActivity.class);
        // The help URL travels under the key that UserHelpExtras supplies, and the intent is built
        // from the application context.
        intent.putExtra(UserHelpExtras.getUrlKey(), helpUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private final void updateViews() {
        IDriverDaily driverDaily = getHosAlg().getDailyAt(DateTime.now());
        // The USA uses a 7-day window. Every other country uses the Canadian rules for today's
        // daily: 24 days with an oil well permit, otherwise 14. For example, a Canadian driver
        // without a permit gets 14, so the labels say 14 and getCertifiedDailies checks 15 dates.
        if (getUserPrefs().getCountry() == Country.USA) {
            this.reviewDays = 7;
        } else {
            this.reviewDays = new DailyHosRules(driverDaily, Country.Canada).hasCanOilWellPermit() ? 24 : 14;
        }
        TextView textView = this.reviewLogsLabel;
        String string = getString(R.string.ri_review_logs_description);
        Object[] objArr = new Object[1];
        objArr[0] = Integer.valueOf(this.reviewDays);
        // Both labels are format strings that take the single review day count.
        String format = String.format(string, Arrays.copyOf(objArr, objArr.length));
        textView.setText(format);
        TextView textView2 = this.emailLogsLabel;
        String string2 = getString(R.string.ri_email_logs_description);
        Object[] objArr2 = new Object[1];
        objArr2[0] = Integer.valueOf(this.reviewDays);
        String format2 = String.format(string2, Arrays.copyOf(objArr2, objArr2.length));
        textView2.setText(format2);
        IAsset iAsset = getAppState().getSelectedAsset();
        RegulationMode mode;
        // When no asset is selected, or the asset has no regulation mode, the screen falls back to
        // ELD.
        if (iAsset == null || (mode = iAsset.getRegulationMode()) == null) {
            mode = RegulationMode.ELD;
        }
        // AOBRD shows the email section and its mode label, and removes the data transfer section
        // and the ELD label; 0 is VISIBLE and 8 is GONE.
        if (mode == RegulationMode.AOBRD) {
            LinearLayout linearLayout = this.emailLogsWrapper;
            linearLayout.setVisibility(0);
            LinearLayout linearLayout2 = this.dataTransferWrapper;
            linearLayout2.setVisibility(8);
            TextView textView3 = this.regulationModeAobrdTv;
            textView3.setVisibility(0);
            TextView textView4 = this.regulationModeEldTv;
            textView4.setVisibility(8);
            return;
        }
        // Every mode other than AOBRD gets the opposite arrangement: data transfer is shown and
        // email is removed.
        LinearLayout linearLayout3 = this.emailLogsWrapper;
        linearLayout3.setVisibility(8);
        LinearLayout linearLayout4 = this.dataTransferWrapper;
        linearLayout4.setVisibility(0);
        TextView textView5 = this.regulationModeAobrdTv;
        textView5.setVisibility(8);
        TextView textView6 = this.regulationModeEldTv;
        textView6.setVisibility(0);
    }

    private final void setupLanguageButtons(View view) {
        View languageEnView = view.findViewById(R.id.langEnLL);
        View languageEsView = view.findViewById(R.id.langEsLL);
        View languageFrView = view.findViewById(R.id.langFrLL);
        // The preferences object is captured for the three click handlers below.
        final VtDevicePreferences prefs = getAppComponent().getDevicePreferences();
        languageEnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                prefs.setRoadsideScreenVtLanguage(VtLanguage.ENGLISH);
                // Recreating the activity rebuilds the screen, so the newly stored language
                // preference takes effect; the retained fragment survives this.
                requireActivity().recreate();
            }
        });
        languageFrView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                prefs.setRoadsideScreenVtLanguage(VtLanguage.CANADA_FRENCH);
                requireActivity().recreate();
            }
        });
        languageEsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                prefs.setRoadsideScreenVtLanguage(VtLanguage.MEXICO_SPANISH);
                requireActivity().recreate();
            }
        });
        // Dim all language buttons, then highlight the current one.
        languageEnView.setAlpha(0.6f);
        languageEsView.setAlpha(0.6f);
        languageFrView.setAlpha(0.6f);
        VtLanguage.Companion companion = VtLanguage.Companion;
        Locale locale = Locale.getDefault();
        // The highlighted button follows the default Locale as fromLocale maps it; every language
        // other than Canadian French or Mexican Spanish highlights English.
        switch (companion.fromLocale(locale)) {
            case CANADA_FRENCH:
                languageFrView.setAlpha(1.0f);
                break;
            case MEXICO_SPANISH:
                languageEsView.setAlpha(1.0f);
                break;
            default:
                languageEnView.setAlpha(1.0f);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The review window, labels and mode sections are refreshed on every resume, so changes in
        // country or selected asset show up when the screen returns.
        updateViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is RESULT_OK; the certified dailies are recomputed at the moment of confirmation
        // rather than reused from the click.
        if (requestCode == 0 && resultCode == -1) {
            submitDailies(getCertifiedDailies());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPdfReady(int index, String pdfToken, LocalDate editDate) {
        PdfDriverTraqFragment pdfDriverTraqFragment = this.pdfFragment;
        // PDF callbacks do nothing until the PDF fragment reports isDone; the email then uses a
        // freshly rebuilt certified list.
        if (pdfDriverTraqFragment != null && pdfDriverTraqFragment.isDone()) {
            DriverDailyManager driverDailyManager = this.driverDailyUtil;
            driverDailyManager.emailDailyLogs(getUserSession(), getCertifiedDailies());
        }
    }

    // Emails the logs right away, or first generates the PDFs still missing for some dailies.
    private final void submitDailies(List<? extends IDriverDaily> list) {
        Iterable $receiver$iterable$iv = (Iterable) list;
        Collection destination$iterable$iv = (Collection) new ArrayList();
        Iterator iterator = $receiver$iterable$iv.iterator();
        while (iterator.hasNext()) {
            Object element$iv = iterator.next();
            IDriverDaily it = (IDriverDaily) element$iv;
            // Dailies with unidentified events are skipped. The dates of all other dailies become
            // pendingDates; for example, 3 dailies with one lacking unidentified events give one
            // pending date.
            if (!DriverDailyManager.Companion.hasUnidentifiedEvents(it)) {
                destination$iterable$iv.add(element$iv);
            }
        }

        Iterable $receiver$iterable$iv2 = (Iterable) destination$iterable$iv;
        Collection destination$iterable$iv2 = (Collection) new ArrayList(CollectionsKt.collectionSizeOrDefault($receiver$iterable$iv2, 10));
        Iterator iterator2 = $receiver$iterable$iv2.iterator();
        while (iterator2.hasNext()) {
            IDriverDaily it2 = (IDriverDaily) iterator2.next();
            destination$iterable$iv2.add(it2.getDate());
        }
        List pendingDates = (List) destination$iterable$iv2;
        // With no pending dates, including an empty input list, the full input list is emailed at
        // once.
        if (pendingDates.isEmpty()) {
            DriverDailyManager driverDailyManager = this.driverDailyUtil;
            driverDailyManager.emailDailyLogs(getUserSession(), list);
            return;
        }
        PdfDriverTraqFragment pdfDriverTraqFragment = this.pdfFragment;
        if (pdfDriverTraqFragment != null) {
            // Otherwise PDFs are requested for the pending dates, and emailing waits for
            // onPdfReady.
            pdfDriverTraqFragment.generatePdfs(pendingDates);
        }
    }

    /**
     * PDF errors get no response on this screen.
     */
    @Override
    public void onPdfError(String errorMessage) {
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Takes no arguments and attaches no bundle, because this screen needs no launch data.
         */
        public final RoadsideInspectionStartFragment newInstance() {
            return new RoadsideInspectionStartFragment();
        }
    }
}
