/*
 * Shows one HOS day of the driver's log on the roadside inspection screen: header details, the
 * duty status grid and one row for each history event. The day shown is held in logDate. bindData
 * loads that day's daily, works out the time range it covers and the events in that range, then
 * updates the arrows, the details, the grid and the rows, which all read that shared state.
 * bindData runs on resume, after an arrow click, when the HOS algorithm reports a change, and
 * every sixty seconds through the handler. onPause stops the timer and the change listener.
 * newInstance passes the starting day to onCreate as an ISO date string in the arguments.
 */
package com.solnonia.drivertraq.logreview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.GridLayout;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.drivertraq.certify.DebouncedClickListener;
import com.solnonia.drivertraq.grid.GridView;
import com.solnonia.hos.calculation.DailyHosRules;
import com.solnonia.hos.calculation.FormatUtils;
import com.solnonia.hos.clock.TimeFormatter;
import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.impl.OdometerUnits;
import com.solnonia.hos.model.impl.RecordStatus;
import com.solnonia.hos.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.OnHosAlgChangeListener;
import com.solnonia.vtlib.model.impl.Terminal;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.BaseUserFragment;
import com.solnonia.vtlib.util.DriverDailyManager;
import com.solnonia.vtlib.util.HistoryUtils;
import com.solnonia.vtlib.util.OdometerCalculator;
import com.solnonia.vtlib.util.VbusServiceManager;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * The fragment is the Handler.Callback for refreshHandler, so the delayed refresh messages arrive
 * in handleMessage. As the HOS change listener it rebinds whenever the HOS data changes.
 */
public final class RoadsideInspectionFragment extends BaseUserFragment implements Handler.Callback, OnHosAlgChangeListener {

    public static final Companion Companion = new Companion(null);
    /**
     * Country from the user preferences. It selects the AOBRD header and distance rules and the
     * range the left arrow allows, while isCanada below comes from the terminal instead.
     */
    private Country country;
    private OdometerUnits odometerUnit;
    private LocalDate logDate;
    private IDriverDaily daily;
    /**
     * Events between beginTime and endTime, rebuilt by each bindData. bindDetails and
     * populateStatusRows read it, and bindDetails needs at least one entry.
     */
    private List<? extends IDriverHistory> drawHistoryList;
    /**
     * Wait between automatic rebinds, sixty seconds, handed to the handler in milliseconds through
     * getMillis.
     */
    private final Duration REFRESH_DELAY_MS = Duration.standardSeconds(60L);
    /**
     * Created with the fragment as its callback, so it uses the Looper of the thread that
     * constructs the fragment.
     */
    private final Handler refreshHandler = new Handler(this);
    /**
     * Message code of the refresh messages; nothing assigns it, so it stays 0.
     */
    private int refreshWhat;
    private ImageButton ibLeftArrowIB;
    private ImageButton ibRightArrowIB;
    private TextView editLogDateTv;
    private ViewGroup statusListVg;
    private VbusServiceManager appUtils;
    private GridView statusGrid;
    private TextView trailerIdTv;
    private TextView truckTractorIdTv;
    private TextView truckTractorVinTv;
    private TextView periodStartingTimeTv;
    private TextView timeZoneTv;
    private TextView timeZoneOffsetTv;
    private TextView startEndEngineHoursTv;
    private TextView startEndOdometerTv;
    private TextView carrierTv;
    private TextView milesTodayTv;
    private TextView recordDateTv;
    private TextView dataDiagnosticIndicatorsTv;
    private TextView eldMalfunctionIndicatorsTv;
    private TextView puYmLegendTv;
    private TextView coDriverNameTv;
    private TextView coDriverIdTv;
    private TextView usDotTv;
    private TextView shipperAndCommodityTv;
    private TextView shippingIdTv;
    private TextView cycleTv;
    private TextView exemptDriverStatusTv;
    private TextView eldIdTv;
    private TextView unidentifiedDriverRecordsTv;
    private TextView driverLicenseNumberTv;
    private TextView driverLicenseStateTv;
    private TextView driverIdTv;
    private TextView driverNameTv;
    private TextView eldManufacturerTv;
    private RegulationMode regulationMode;
    private VtDevicePreferences devicePrefs;
    /**
     * Start and end of the time range of the shown day, set by bindData and used to clip each
     * row's start time and duration.
     */
    private DateTime beginTime;
    private DateTime endTime;
    /**
     * True only when the signed-in user's terminal is in Canada. It decides whether the cycle cell
     * stays in the header.
     */
    private boolean isCanada;
    private DriverDailyManager driverDailyUtil;
    private AssetManager equipmentUtil;
    /**
     * Prints hours and minutes with at least two digits each, so a period of two hours thirty
     * minutes prints as "02h 30m".
     */
    private final PeriodFormatter periodFormatter = new PeriodFormatterBuilder().minimumPrintedDigits(2).appendHours().appendSuffix("h ").printZeroAlways().minimumPrintedDigits(2).appendMinutes().appendSuffix("m").toFormatter();
    private boolean debugMode;
    /**
     * One debounced listener serves both arrows. The left arrow moves back a day, and the right
     * arrow moves forward but is clamped to the current HOS day; the day is then reloaded. Whether
     * the arrows are enabled is decided separately, in updateArrowButtons.
     */
    private DebouncedClickListener arrowClickListener = new DebouncedClickListener(0L, 1, null) {
        @Override
        protected void onSingleClick(View v) {
            if (v.getId() == R.id.viewLogLeftArrowIB) {
                LocalDate previousDay = RoadsideInspectionFragment.getLogDate(RoadsideInspectionFragment.this).minusDays(1);
                RoadsideInspectionFragment.setLogDate(RoadsideInspectionFragment.this, previousDay);
            } else if (v.getId() == R.id.viewLogRightArrowIB) {
                LocalDate nextDay = RoadsideInspectionFragment.getLogDate(RoadsideInspectionFragment.this).plusDays(1);
                RoadsideInspectionFragment.setLogDate(RoadsideInspectionFragment.this, nextDay);
                // The date is read back after the step so that the clamp below compares the new
                // value.
                LocalDate currentDate = RoadsideInspectionFragment.getLogDate(RoadsideInspectionFragment.this);
                IHosAlgorithm hosAlg = RoadsideInspectionFragment.this.getHosAlg();
                // Never move past the current HOS day
                if (currentDate.compareTo(hosAlg.toLocalDate(DateTime.now())) > 0) {
                    IHosAlgorithm currentHosAlg = RoadsideInspectionFragment.this.getHosAlg();
                    RoadsideInspectionFragment.setLogDate(RoadsideInspectionFragment.this, currentHosAlg.toLocalDate(DateTime.now()));
                }
            }

            // Runs after either branch, so the newly chosen day is loaded from scratch.
            RoadsideInspectionFragment.refreshData(RoadsideInspectionFragment.this);
        }
    };

    /**
     * These static accessors let the anonymous click listener read and set logDate and call
     * bindData.
     */
    public static final LocalDate getLogDate(RoadsideInspectionFragment fragment) {
        return fragment.logDate;
    }

    public static final void setLogDate(RoadsideInspectionFragment fragment, LocalDate date) {
        fragment.logDate = date;
    }

    public static final void refreshData(RoadsideInspectionFragment fragment) {
        fragment.bindData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance, with its logDate and loaded state, across configuration
        // changes of the activity.
        setRetainInstance(true);
        this.country = getUserPrefs().getCountry();
        this.odometerUnit = getUserPrefs().getOdometerUnits();
        // Starts on the date passed to newInstance, or else on the HOS day that contains the
        // current instant.
        Bundle args = getArguments();
        // newInstance stores an empty string for a null date. So a missing bundle, a missing key
        // and an empty value all fall to the current HOS day; any other value must be an ISO date
        // that LocalDate.parse accepts.
        Serializable editDate = args != null ? args.getSerializable("editDate") : null;
        if (editDate instanceof String && !((String) editDate).isEmpty()) {
            this.logDate = LocalDate.parse((String) editDate);
        } else {
            this.logDate = getHosAlg().toLocalDate(DateTime.now());
        }
        this.appUtils = getAppComponent().getAppUtils();
        this.devicePrefs = getAppComponent().getDevicePrefs();
        this.driverDailyUtil = getAppComponent().getDriverDailyUtil();
        this.equipmentUtil = getAppComponent().getEquipmentUtil();
        // With no selected asset, or a selected asset without a mode, the screen uses ELD rules.
        IAsset asset = getAppState().getSelectedAsset();
        RegulationMode mode = asset != null ? asset.getRegulationMode() : null;
        if (mode == null) {
            mode = RegulationMode.ELD;
        }
        this.regulationMode = mode;
        User user = getAppComponent().getUserDao().findByRemoteId(getUserPrefs().getUserServerId());
        // The user, the terminal id and the terminal's country must all be found for isCanada to
        // be true; any failed lookup gives false.
        Terminal terminal = (Terminal) getAppComponent().getTerminalDao().findById(user != null ? Long.valueOf(user.getTerminalId()) : null);
        this.isCanada = (terminal != null ? terminal.getCountry() : null) == Country.Canada;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.roadside_inspection_fragment, container, false);
        // Header cells used only for ELD logs; AOBRD mode removes them from the header grid below.
        int[] headerIds = {R.id.eldManufacturerWrapper, R.id.eldIdWrapper,
                R.id.dataDiagnosticIndicatorsWrapper,
                R.id.eldMalfunctionIndicatorsWrapper, R.id.engineHrsWrapper,
                R.id.startEndOdometerWrapper,
                R.id.unidentifiedDriverRecordsWrapper};
        this.editLogDateTv = (TextView) view.findViewById(R.id.viewLogDateTV);
        this.ibLeftArrowIB = (ImageButton) view.findViewById(R.id.viewLogLeftArrowIB);
        this.ibRightArrowIB = (ImageButton) view.findViewById(R.id.viewLogRightArrowIB);
        this.carrierTv = (TextView) view.findViewById(R.id.carrier);
        this.coDriverIdTv = (TextView) view.findViewById(R.id.coDriverId);
        this.coDriverNameTv = (TextView) view.findViewById(R.id.coDriverName);
        this.cycleTv = (TextView) view.findViewById(R.id.cycleTv);
        this.dataDiagnosticIndicatorsTv = (TextView) view.findViewById(R.id.dataDiagnosticIndicators);
        this.driverIdTv = (TextView) view.findViewById(R.id.driverId);
        this.driverLicenseNumberTv = (TextView) view.findViewById(R.id.driverLicenseNumber);
        this.driverLicenseStateTv = (TextView) view.findViewById(R.id.driverLicenseState);
        this.driverNameTv = (TextView) view.findViewById(R.id.driverName);
        this.eldIdTv = (TextView) view.findViewById(R.id.eldId);
        this.eldMalfunctionIndicatorsTv = (TextView) view.findViewById(R.id.eldMalfunctionIndicators);
        this.eldManufacturerTv = (TextView) view.findViewById(R.id.eldManufacturer);
        this.exemptDriverStatusTv = (TextView) view.findViewById(R.id.exemptDriverStatus);
        this.milesTodayTv = (TextView) view.findViewById(R.id.milesToday);
        this.periodStartingTimeTv = (TextView) view.findViewById(R.id.periodStartingTime);
        this.recordDateTv = (TextView) view.findViewById(R.id.recordDate);
        this.shipperAndCommodityTv = (TextView) view.findViewById(R.id.shipperCommodity);
        this.shippingIdTv = (TextView) view.findViewById(R.id.shippingId);
        this.startEndEngineHoursTv = (TextView) view.findViewById(R.id.startEndEngineHours);
        this.startEndOdometerTv = (TextView) view.findViewById(R.id.startEndOdometer);
        this.timeZoneTv = (TextView) view.findViewById(R.id.timeZone);
        this.timeZoneOffsetTv = (TextView) view.findViewById(R.id.timeZoneOffset);
        this.trailerIdTv = (TextView) view.findViewById(R.id.trailerId);
        this.truckTractorIdTv = (TextView) view.findViewById(R.id.truckTractorId);
        this.truckTractorVinTv = (TextView) view.findViewById(R.id.truckTractorVin);
        this.unidentifiedDriverRecordsTv = (TextView) view.findViewById(R.id.unidentifiedDriverRecords);
        this.usDotTv = (TextView) view.findViewById(R.id.usDot);
        this.statusGrid = (GridView) view.findViewById(R.id.statusGrid);
        this.statusListVg = (ViewGroup) view.findViewById(R.id.linear_statusListView);
        TextView statusOdometerLabelTv = (TextView) view.findViewById(R.id.statusOdometerLabelTv);
        this.puYmLegendTv = (TextView) view.findViewById(R.id.puYmLegendTv);
        GridLayout headerGrid = (GridLayout) view.findViewById(R.id.roadSideInspectionHeaderGrid);

        if (this.regulationMode == RegulationMode.AOBRD) {
            // 0 and 8 are View.VISIBLE and View.GONE.
            view.findViewById(R.id.historyNoteHeaderTv).setVisibility(0);
            // AOBRD logs do not show the ELD-only header fields; Canada keeps the odometer range
            for (int headerId : headerIds) {
                if (this.country != Country.Canada || headerId != R.id.startEndOdometerWrapper) {
                    headerGrid.removeView(view.findViewById(headerId));
                }
            }
            view.findViewById(R.id.historyEditLegendsLL).setVisibility(8);
            view.findViewById(R.id.historyEngineHrsHeaderTv).setVisibility(8);
            view.findViewById(R.id.historyOriginHeaderTv).setVisibility(8);
            // US AOBRD rows show the distance driven by each event, so the odometer column label
            // becomes the miles-driven text with the unit label filled in.
            if (this.country != Country.Canada) {
                String milesDrivenFormat = getAppContext().getString(R.string.ri_miles_driven);
                String label = String.format(Locale.getDefault(), milesDrivenFormat, this.odometerUnit.getLabel());
                statusOdometerLabelTv.setText(label);
            }
        }

        // This uses the terminal's country in isCanada, not the preference country, so the two can
        // differ.
        if (!this.isCanada) {
            LinearLayout cycleWrapper = (LinearLayout) view.findViewById(R.id.cycleWrapper);
            headerGrid.removeView(cycleWrapper);
        }

        // Both arrows share the one listener, which tells them apart by view id.
        this.ibLeftArrowIB.setOnClickListener(this.arrowClickListener);
        this.ibRightArrowIB.setOnClickListener(this.arrowClickListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is bound before the timer starts, so it is current at once and then rebinds
        // sixty seconds later.
        this.bindData();
        this.scheduleRefresh();
        this.getHosAlgUpdateManager().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping both here keeps bindData from updating views while the fragment is paused;
        // onResume starts them again.
        this.cancelRefresh();
        this.getHosAlgUpdateManager().removeListener(this);
    }

    private final void bindData() {
        // Debug mode is read again on every bind, so the debug rows follow changes to the
        // preference.
        this.debugMode = this.devicePrefs.isDebugMode();
        this.editLogDateTv.setText(TimeFormatter.INSTANCE.formatDayOfWeekMmDdYy(this.logDate));
        // The daily for logDate gives beginTime, which with endTime bounds the history query and
        // the row clipping.
        this.daily = getHosAlg().getDailyForDate(this.logDate);
        this.beginTime = this.daily.getStartTime();

        // An unsigned log of the current day ends now, any other log covers a full day
        if (!this.daily.isCertified() && this.daily.isToday()) {
            this.endTime = DateTime.now();
        } else {
            // plusDays keeps the clock time, so on a daylight saving change day the range is 23 or
            // 25 hours long.
            this.endTime = this.beginTime.plusDays(1);
        }

        this.drawHistoryList = HistoryUtils.getHistoryInRange(getHosAlg().getHistory(), this.beginTime, this.endTime, true, true);
        // The legend is hidden first, so a legend from a day shown earlier does not stay when the
        // new day has none.
        this.puYmLegendTv.setVisibility(8);
        Spanned legend = this.appUtils.buildDrawHistoryLegend(this.drawHistoryList);
        if (legend != null) {
            this.puYmLegendTv.setVisibility(0);
            this.puYmLegendTv.setText(legend);
        }

        // These four calls read daily, drawHistoryList, beginTime and endTime as set above, so
        // they must run after those assignments.
        this.updateArrowButtons();
        this.bindDetails();
        this.updateStatusGrid();
        this.populateStatusRows();
    }

    /**
     * Fills the header fields from the daily, the user preferences, the account properties and the
     * last event in range. Equipment fields depend on whether the day has on-duty time.
     */
    private final void bindDetails() {
        String dateTime = this.getString(R.string.ri_date_format);
        DateTimeZone zone = this.getUserPrefs().getTimeZone();
        DateTime lastSigned;
        // The offset is taken from the signing time in the user's zone for a certified day, or
        // from now for an unsigned one. It prints with the "ZZ" pattern, for example "-06:00".
        if (this.daily.isCertified()) {
            DateTime signedTime = this.daily.getCreatedAt();
            if (signedTime != null) {
                lastSigned = signedTime.toDateTime(zone);
            } else {
                lastSigned = null;
            }
        } else {
            lastSigned = DateTime.now();
        }

        List engineHourRanges = OdometerCalculator.getEngineHoursRanges(this.getUserSession(), this.daily);
        StringBuilder s = new StringBuilder();
        // Each entry holds start and end engine hours as durations. For example, 45,000 s and
        // 50,400 s become 12.5 and 14.0 and print as "12.5 - 14.0", with one range per line.
        for (Duration[] hour : (List<Duration[]>) engineHourRanges) {
            double start = hour[0].getStandardSeconds() / 3600.0D;
            double end = hour[1].getStandardSeconds() / 3600.0D;
            if (s.length() > 0) {
                s.append("\n");
            }

            String fmtHour = String.format(Locale.getDefault(), "%,.1f - %,.1f", start, end);
            s.append(fmtHour);
        }

        List odometerByVehicle = OdometerCalculator.buildVehicleOdometers(this.daily, this.getUserSession().getHosAlgorithm().getHistory(), this.regulationMode);
        String odometerRange = OdometerCalculator.formatOdometerRanges(odometerByVehicle, this.odometerUnit);
        long odometerMileCount;
        // US AOBRD days measure distance from the history. Every other case sums the per-vehicle
        // odometer ranges that also produced odometerRange.
        if (this.regulationMode == RegulationMode.AOBRD && this.country != Country.Canada) {
            odometerMileCount = OdometerCalculator.calculateDailyDistance(this.daily, this.getUserSession().getHosAlgorithm().getHistory(), this.odometerUnit);
        } else {
            odometerMileCount = OdometerCalculator.totalDistance(odometerByVehicle, this.odometerUnit);
        }

        // The diagnostic and malfunction flags come from the last event in range. The list must
        // not be empty here, or get throws.
        IDriverHistory lastEvent = this.drawHistoryList.get(this.drawHistoryList.size() - 1);
        String eldId = this.getAcctPropUtils().getEldId();
        String eldManufacturer = this.getAcctPropUtils().getEldManufacturer();
        boolean hasUnidentified = this.driverDailyUtil.hasUnidentifiedEvents(this.daily);
        String yesString = this.getString(R.string.yes);
        String noString = this.getString(R.string.no);

        this.carrierTv.setText(this.daily.getTimeZoneId());
        // A limit of -1 joins every user with ", " and never truncates, so the "..." marker is not
        // used.
        this.coDriverIdTv.setText(kotlin.collections.CollectionsKt.joinToString(this.daily.getUsers(), ", ", "", "", -1, "...", UserIdFunction.INSTANCE));
        this.coDriverNameTv.setText(kotlin.collections.CollectionsKt.joinToString(this.daily.getUsers(), ", ", "", "", -1, "...", UserNameFunction.INSTANCE));
        this.cycleTv.setText(this.daily.getCycleFor(this.country).name());
        this.dataDiagnosticIndicatorsTv.setText(lastEvent.isDiagnosticIndicator() ? yesString : noString);
        this.driverIdTv.setText(this.daily.getNotes());
        this.driverLicenseNumberTv.setText(this.getUserPrefs().getLicenseNumber());
        this.driverLicenseStateTv.setText(this.getUserPrefs().getLicenseState().name());
        this.driverNameTv.setText(this.daily.getHomeTerminal());
        this.eldIdTv.setText(eldId);
        this.eldMalfunctionIndicatorsTv.setText(lastEvent.isMalfunctionIndicator() ? yesString : noString);
        this.eldManufacturerTv.setText(eldManufacturer);
        this.exemptDriverStatusTv.setText(this.getUserPrefs().isHosExempt() ? yesString : noString);
        // A distance of 1234 prints as "1,234" followed by the unit label, grouped per the default
        // locale.
        String milesToday = String.format(Locale.getDefault(), "%,d %s", odometerMileCount, this.odometerUnit.getLabel());
        this.milesTodayTv.setText(milesToday);
        this.periodStartingTimeTv.setText(this.daily.getStartClock().toString(FormatUtils.INSTANCE.getTimeFormat()));
        this.recordDateTv.setText(this.daily.getDate().toString(dateTime));
        this.shipperAndCommodityTv.setText(this.daily.getShipperCommodity());
        this.shippingIdTv.setText(this.daily.getManifestNumber());
        this.startEndEngineHoursTv.setText(s.toString());
        this.startEndOdometerTv.setText(odometerRange);
        this.timeZoneTv.setText(zone.toString());
        // This is null when a certified daily has no created time, which leaves the field empty.
        this.timeZoneOffsetTv.setText(lastSigned != null ? lastSigned.toString("ZZ") : null);
        this.unidentifiedDriverRecordsTv.setText(hasUnidentified ? yesString : noString);
        this.usDotTv.setText(this.daily.getUsDot());

        // Equipment is only listed when the day has a duty status event other than off duty
        boolean hasOnDutyEvent = false;
        // The scan stops at the first duty status event that is not off duty.
        for (IDriverHistory history : this.drawHistoryList) {
            if (history.getEventType().isDutyStatus() && !history.getEventType().isOffDuty()) {
                hasOnDutyEvent = true;
                break;
            }
        }

        if (hasOnDutyEvent) {
            this.trailerIdTv.setText(this.formatAssetIds(this.daily.getTrailers()));
            this.truckTractorIdTv.setText(this.formatAssetIds(this.daily.getVehicleHistory()));
            this.truckTractorVinTv.setText(this.formatVins(this.daily.getVehicleHistory()));
        } else {
            // These fields are cleared so equipment from a day shown earlier does not remain.
            this.trailerIdTv.setText(null);
            this.truckTractorIdTv.setText(null);
            this.truckTractorVinTv.setText(null);
        }
    }

    /**
     * For the USA this gives comma-separated asset names; otherwise it gives one "name (plate)"
     * per line. The country is read from the preferences at call time, not from the cached country
     * field.
     */
    private final String formatAssetIds(List<? extends IAsset> assetList) {
        return this.getUserPrefs().getCountry() == Country.USA
                ? kotlin.collections.CollectionsKt.joinToString(assetList, ", ", "", "", -1, "...", AssetIdFunction.INSTANCE)
                : kotlin.collections.CollectionsKt.joinToString(assetList, "\n", "", "", -1, "...", AssetLabelFunction.INSTANCE);
    }

    private final String formatVins(List<? extends IAsset> assetList) {
        return kotlin.collections.CollectionsKt.joinToString(assetList, ", ", "", "", -1, "...", AssetVinFunction.INSTANCE);
    }

    private final void updateStatusGrid() {
        // Hands the new daily to the grid, then calls invalidate so the grid is redrawn with it.
        this.statusGrid.setDaily(this.daily).setOneViolationColor().invalidate();
    }

    private final void populateStatusRows() {
        LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        // Existing rows are removed first, so each bind replaces the list instead of adding to it.
        this.statusListVg.removeAllViews();
        int size = this.drawHistoryList.size();

        for (int rowNum = 0; rowNum < size; ++rowNum) {
            IDriverHistory statusEvent = this.drawHistoryList.get(rowNum);
            // AOBRD events are listed only when Active; events of any other mode are listed
            // whatever their record status.
            if (statusEvent.getRegulationMode() != RegulationMode.AOBRD || statusEvent.getRecordStatus() == RecordStatus.Active) {
                // Skip a driving event from the previous day that is followed by an intermediate log
                if (statusEvent.getEventTime().compareTo(this.beginTime) < 0 && statusEvent.getEventType() == EventType.Driving) {
                    // The next event is checked only when there is one, so a previous-day driving
                    // event at the end of the list is still shown.
                    int nextRow = rowNum + 1;
                    if (nextRow < this.drawHistoryList.size()) {
                        if (this.drawHistoryList.get(nextRow).getEventType() == EventType.Inter) {
                            continue;
                        }

                        if (this.drawHistoryList.get(nextRow).getEventType() == EventType.InterRP) {
                            continue;
                        }
                    }
                }

                View statusListRow = inflater.inflate(R.layout.roadside_inspection_row, this.statusListVg, false);
                // The holder looks up the row's views once and is also stored as the row's tag.
                StatusRowHolder holder = new StatusRowHolder(statusListRow);
                statusListRow.setTag(holder);
                this.statusListVg.addView(statusListRow);
                // Events are clipped to the shown day. An event that starts at 23:00 the day
                // before and whose valid begin time is 02:30 shows as starting at 00:00, with a
                // duration of "02h 30m".
                DateTime start = TimeFormatter.INSTANCE.laterOf(this.beginTime, statusEvent.getEventTime());
                DateTime end = TimeFormatter.INSTANCE.earlierOf(this.endTime, statusEvent.getValidBeginTime());
                // Personal conveyance counts only when the event type's code is not 6.
                boolean personalConveyance = statusEvent.isPersonalConveyance() && statusEvent.getEventType().getCode() != 6;

                double odometer;
                if (this.regulationMode == RegulationMode.AOBRD && this.country != Country.Canada) {
                    if (statusEvent.getEventType() == EventType.Driving) {
                        // For US AOBRD logs the column shows the distance of driving events, and 0
                        // for any other event.
                        odometer = OdometerCalculator.calculateHistoryDistance(statusEvent, this.daily, this.getHosAlg().getHistory(), this.odometerUnit);
                    } else {
                        odometer = 0.0D;
                    }
                } else {
                    VbusServiceManager.Companion companion = VbusServiceManager.Companion;
                    // Otherwise the event's odometer is converted from kilometres to the user's
                    // unit.
                    odometer = companion.convertOdometer(statusEvent.getOdometerKm(), OdometerUnits.KILOMETERS, this.odometerUnit);
                }

                // Engine hours are seconds divided by 3600 and printed with no decimals, so 46,800
                // s shows as "13".
                double hour = statusEvent.getEngineHours().getStandardSeconds() / 3600.0D;
                String durationString;
                // Only duty status events get a duration; others show an empty cell.
                if (!statusEvent.getEventType().isDutyStatus()) {
                    durationString = "";
                } else {
                    Duration duration = new Duration(start, end);
                    durationString = this.periodFormatter.print(duration.toPeriod());
                }

                String eventLabel = VbusServiceManager.Companion.getStringResource(this.getAppContext(), statusEvent.getEventType().getLabelKey(), statusEvent.getEventType().getLabel());
                if (RegulationMode.ELD == this.regulationMode) {
                    // An edited but active ELD record gets the star before its label and nothing
                    // after it. A record that is not active also gets "/" and its status label.
                    boolean active = statusEvent.getRecordStatus() == RecordStatus.Active;
                    // Edited or inactive ELD records get a blue star; inactive ones also show their status
                    eventLabel = (statusEvent.getRegulationMode() == RegulationMode.ELD && (statusEvent.isEdited() || !active)
                            ? "<font color='#0000EE'>*</font>" : "") + eventLabel + (active ? "" : "/" + statusEvent.getRecordStatus().getLabel());
                }

                boolean is24format = DateFormat.is24HourFormat(this.getAppContext());
                boolean hideReadings;
                // Readings are hidden for personal conveyance rows, and in ELD mode for events
                // that began before the shown day.
                if (!personalConveyance) {
                    hideReadings = this.regulationMode == RegulationMode.ELD && statusEvent.getEventTime().compareTo(this.beginTime) < 0;
                } else {
                    hideReadings = true;
                }

                holder.getDurationTv().setText(durationString);
                holder.getEngineHoursTv().setText(hideReadings ? "" : String.format(Locale.getDefault(), "%.0f", hour));
                // Engine hours and origin show only outside AOBRD mode, while the note shows only
                // in AOBRD mode.
                holder.getEngineHoursTv().setVisibility(this.regulationMode == RegulationMode.AOBRD ? 8 : 0);
                holder.getEventTypeTv().setText(Html.fromHtml(eventLabel));
                holder.getLocationTv().setText(statusEvent.getLocation());
                holder.getNoteTv().setText(statusEvent.getNote());
                holder.getNoteTv().setVisibility(this.regulationMode == RegulationMode.AOBRD ? 0 : 8);
                holder.getOdometerTv().setText(hideReadings ? "" : String.format(Locale.getDefault(), "%.0f", odometer));
                holder.getOriginTv().setText(statusEvent.getRecordOrigin().name());
                holder.getOriginTv().setVisibility(this.regulationMode == RegulationMode.AOBRD ? 8 : 0);
                holder.getTimeTv().setText(TimeFormatter.INSTANCE.formatTime(start, is24format));
                // The distance since the last GPS fix is converted from kilometres and printed
                // with one decimal and the unit label in the debug row.
                double distSinceGpsFix = VbusServiceManager.Companion.convertOdometer(statusEvent.getDistanceLastGpsKm(), OdometerUnits.KILOMETERS, this.odometerUnit);
                holder.getDebugLayout().setVisibility(this.debugMode ? 0 : 8);
                holder.getLatitudeTv().setText(FormatUtils.INSTANCE.formatDoubleWithCodes(statusEvent.getAccumulatedOdometerKm(), statusEvent.isPersonalConveyance()));
                holder.getLongitudeTv().setText(FormatUtils.INSTANCE.formatDoubleWithCodes(statusEvent.getLongitude(), statusEvent.isPersonalConveyance()));
                String distText = String.format(Locale.getDefault(), "%.1f%s", distSinceGpsFix, this.odometerUnit.getLabel());
                holder.getDistSinceGpsFixTv().setText(distText);
            }
        }
    }

    /**
     * Sets whether the arrows can be clicked, relative to the current HOS day. The rules object is
     * built from the current daily and is used only for the oil well permit check.
     */
    private final void updateArrowButtons() {
        DateTime instant = DateTime.now();
        IHosAlgorithm hosAlg = this.getHosAlg();
        IDriverDaily currentDaily = hosAlg.getDailyAt(instant);
        DailyHosRules hosRules = new DailyHosRules(currentDaily, this.country);
        // The right arrow is disabled only when the shown day is the current HOS day.
        this.ibRightArrowIB.setEnabled(!this.logDate.isEqual(this.getHosAlg().toLocalDate(instant)));

        LocalDate earliest;
        // With current HOS day D, the earliest day is D-6 for the USA. Otherwise it is D-13, or
        // D-23 with an oil well permit, from cycle lengths of 14 or 24 days.
        if (this.country == Country.USA) {
            earliest = this.getHosAlg().toLocalDate(instant).minusDays(6);
        } else {
            int cycleLen = hosRules.hasCanOilWellPermit() ? 24 : 14;
            earliest = this.getHosAlg().toLocalDate(instant).minusDays(cycleLen - 1);
        }

        // The left arrow stays enabled while logDate is on or after the earliest day.
        this.ibLeftArrowIB.setEnabled(this.logDate.compareTo(earliest) >= 0);
    }

    private final void scheduleRefresh() {
        // Any pending message is removed first, so calling this twice does not start two refresh
        // chains.
        this.refreshHandler.removeMessages(this.refreshWhat);
        this.refreshHandler.sendEmptyMessageDelayed(this.refreshWhat, REFRESH_DELAY_MS.getMillis());
    }

    private final void cancelRefresh() {
        // Removes every callback and message on this handler, whatever its code.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean handleMessage(Message message) {
        this.bindData();
        this.refreshHandler.sendEmptyMessageDelayed(this.refreshWhat, REFRESH_DELAY_MS.getMillis());
        return false;
    }

    @Override
    public void onHosAlgChanged(IHosAlgorithm hosAlg) {
        this.bindData();
    }

    /**
     * Holds the views of one status row, looked up once when the row is inflated.
     */
    private final class StatusRowHolder {
        private TextView durationTv;
        private TextView engineHoursTv;
        private TextView eventTypeTv;
        private TextView locationTv;
        private TextView noteTv;
        private TextView odometerTv;
        private TextView originTv;
        private TextView timeTv;
        private LinearLayout debugLayout;
        private TextView latitudeTv;
        private TextView longitudeTv;
        private TextView distSinceGpsFixTv;

        public StatusRowHolder(View row) {
            this.durationTv = (TextView) row.findViewById(R.id.lrDuration);
            this.engineHoursTv = (TextView) row.findViewById(R.id.lrLogEngineHours);
            this.eventTypeTv = (TextView) row.findViewById(R.id.lrLogEventType);
            this.locationTv = (TextView) row.findViewById(R.id.lrLogLocation);
            this.noteTv = (TextView) row.findViewById(R.id.lrLogNote);
            this.odometerTv = (TextView) row.findViewById(R.id.lrLogOdometer);
            this.originTv = (TextView) row.findViewById(R.id.lrLogOrigin);
            this.timeTv = (TextView) row.findViewById(R.id.lrLogTime);
            this.debugLayout = (LinearLayout) row.findViewById(R.id.lrDebugginRowLL);
            this.latitudeTv = (TextView) row.findViewById(R.id.lrLatitude);
            this.longitudeTv = (TextView) row.findViewById(R.id.lrLongitude);
            this.distSinceGpsFixTv = (TextView) row.findViewById(R.id.lrDistSinceGpsFix);
        }

        public final TextView getDurationTv() {
            return durationTv;
        }

        public final TextView getEngineHoursTv() {
            return engineHoursTv;
        }

        public final TextView getEventTypeTv() {
            return eventTypeTv;
        }

        public final TextView getLocationTv() {
            return locationTv;
        }

        public final TextView getNoteTv() {
            return noteTv;
        }

        public final TextView getOdometerTv() {
            return odometerTv;
        }

        public final TextView getOriginTv() {
            return originTv;
        }

        public final TextView getTimeTv() {
            return timeTv;
        }

        public final LinearLayout getDebugLayout() {
            return debugLayout;
        }

        public final TextView getLatitudeTv() {
            return latitudeTv;
        }

        public final TextView getLongitudeTv() {
            return longitudeTv;
        }

        public final TextView getDistSinceGpsFixTv() {
            return distSinceGpsFixTv;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        /**
         * Stores the date as an ISO string, or an empty string for null, which onCreate reads back
         * as the current HOS day.
         */
        public final RoadsideInspectionFragment newInstance(LocalDate date) {
            RoadsideInspectionFragment fragment = new RoadsideInspectionFragment();
            Bundle args = new Bundle();
            String dateString;
            if (date != null) {
                dateString = date.toString();
            } else {
                dateString = null;
            }

            args.putSerializable("editDate", (Serializable) (dateString == null ? "" : dateString));
            fragment.setArguments(args);
            return fragment;
        }
    }
}
