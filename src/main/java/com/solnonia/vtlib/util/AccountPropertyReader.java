/*
 * Reads account-level settings kept as name/value AccountProperty records through
 * AccountPropertyProvider and turns them into typed values. Each public getter resolves a property
 * name from string resources, looks the record up by name, and converts its string value, falling
 * back to a default when the record or its value is absent. The conversions cover booleans, ints,
 * Joda durations, enums, pipe- or comma-separated enum lists, Gson-parsed JSON lists and an
 * org.json menu layout. JSON that fails to parse yields an empty list or the default menu config.
 * The single writer, setDisplayStreetAddress, changes an existing record and marks it DIRTY before
 * handing it back to the provider.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnonia.hos.model.IModel;
import com.solnonia.hos.model.impl.HosException;
import com.solnonia.hos.model.impl.RestState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.exceptions.VtReportErrorException;
import com.solnonia.vtlib.model.impl.AccountProperty;
import com.solnonia.vtlib.model.impl.CarrierInformation;
import com.solnonia.vtlib.model.impl.EditReason;
import com.solnonia.vtlib.model.impl.EmailServiceProvider;
import com.solnonia.vtlib.provider.asset.AccountPropertyProvider;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.joda.time.Duration;
import org.json.JSONObject;

/**
 * Reads typed settings out of name-keyed account property records. Many getters near the end are
 * aliases that read the same property as an earlier getter, so they always return the same value.
 */
public class AccountPropertyReader {

    /**
     * Prefix for Log.e calls and for the messages of errors reported to Crashlytics.
     */
    private final String tag = AccountPropertyReader.class.getSimpleName();
    private final AccountPropertyProvider propDbHelper;
    private final Gson gson;
    /**
     * Resolves property names and default values from string and integer resources. Property names
     * are never hard-coded here.
     */
    private final Resources resources;
    private final Context appContext;

    public AccountPropertyReader(Context context, AccountPropertyProvider acctPropDbHelper, Gson gson) {
        this.propDbHelper = acctPropDbHelper;
        this.gson = gson;

        // The application context is kept instead of the given one, so the reader does not keep a
        // shorter-lived context reachable. It is also passed to EldDeviceType when a
        // registration-id label is needed.
        Context applicationContext = context.getApplicationContext();
        this.appContext = applicationContext;
        Resources res = this.appContext.getResources();
        this.resources = res;
    }

    /**
     * Returns the default only when the record or its value is null. Any non-null value goes
     * through Boolean.parseBoolean, which is true only for "true" in any case. So a stored "yes"
     * or "" gives false even when defValue is true.
     */
    private final boolean getBooleanProperty(String propName, boolean defValue) {
        boolean value;
        AccountProperty property = this.propDbHelper.findByName(propName);
        boolean result;
        if (property != null) {
            String str = property.getValue();
            value = defValue;
            if (str != null) {
                value = Boolean.parseBoolean(str);
            }

            result = value;
        } else {
            result = defValue;
        }

        return result;
    }

    /**
     * Only a null record or a null value falls back to defValue. A stored empty string is returned
     * as it is, and callers that parse the result must be ready for it.
     */
    private final String getStringProperty(String propName, String defValue) {
        String result;
        AccountProperty propertyToEdit = this.propDbHelper.findByName(propName);
        String value;
        if (propertyToEdit != null) {
            value = propertyToEdit.getValue();
            if (value != null) {
                result = value;
                return result;
            }
        }

        result = defValue;
        return result;
    }

    /**
     * A missing record, a null value or a value that Integer.parseInt rejects gives defValue. For
     * example, a stored "abc" with default 5 returns 5, while a stored "12" returns 12.
     */
    private final int getIntProperty(String propName, int defValue) {
        int value = defValue;
        AccountProperty property = this.propDbHelper.findByName(propName);
        int result;
        if (property != null) {
            try {
                String str = property.getValue();
                // The NumberFormatException is caught here, so callers of this helper never see
                // one.
                if (str != null) {
                    value = Integer.parseInt(str);
                }

                result = value;
            } catch (NumberFormatException e) {
                result = value;
            }
        } else {
            result = value;
        }

        return result;
    }

    /**
     * Writes only to a record that already exists; a missing property name is silently ignored.
     */
    private final void setStringProperty(String propName, String value) {
        AccountProperty propertyToEdit = this.propDbHelper.findByName(propName);
        // Intrinsics.areEqual is a null-safe equals. An unchanged value is therefore not marked
        // dirty and not written again.
        if (propertyToEdit != null && !Intrinsics.areEqual(propertyToEdit.getValue(), value)) {
            propertyToEdit.setValue(value);
            // The DIRTY rest state goes into the record passed to update2, so that record carries
            // it.
            propertyToEdit.setRestState(RestState.DIRTY);
            this.propDbHelper.update2(propertyToEdit);
        }

    }

    public final boolean isDriverManageEquipmentAllowed() {
        String propName = this.resources.getString(R.string.account_prop_hos_allow_driver_manage_equipment);
        return this.getBooleanProperty(propName, false);
    }

    public final boolean isSpecifyRegulationModeAllowed() {
        String propName = this.resources.getString(R.string.account_prop_hos_allow_specify_regulation_mode);
        return this.getBooleanProperty(propName, false);
    }

    public final boolean isAobrdPerformAutoOnDuty() {
        String propName = this.resources.getString(R.string.account_prop_hos_aobrd_perform_auto_onduty);
        return this.getBooleanProperty(propName, false);
    }

    public final int getVbusSpeedThresholdAobrd() {
        String propName = this.resources.getString(R.string.preference_vbus_speed_threshold_aobrd_key);
        String defValue = this.resources.getString(R.string.preference_vbus_speed_threshold_aobrd_default);
        // Parses the string helper's result directly, so a non-numeric stored value throws
        // NumberFormatException to the caller instead of using the resource default.
        return Integer.parseInt(getStringProperty(propName, defValue));
    }

    public final boolean isStartOfDayEventsEnabled() {
        String propName = this.resources.getString(R.string.account_prop_hos_aobrd_startofdayevents_enabled);
        return this.getBooleanProperty(propName, true);
    }

    public final boolean isCalampBillingActivationEnabled() {
        String propName = this.resources.getString(R.string.account_prop_hos_calamp_billing_activation_enabled);
        return this.getBooleanProperty(propName, false);
    }

    public final List<CarrierInformation> getCarrierInformation() {
        String propName = this.resources.getString(R.string.account_prop_hos_carrier_information);
        AccountPropertyProvider dbHelper = this.propDbHelper;
        // The record is handed to the JSON parser as is, and a missing record gives an empty list
        // there.
        return this.parseCarrierInformation(dbHelper.findByName(propName));
    }

    public final boolean isCarrierInformationEditEnabled() {
        String propName = this.resources.getString(R.string.account_prop_hos_carrier_information_edit);
        return this.getBooleanProperty(propName, false);
    }

    public final boolean isCreateFuelReceiptRemark() {
        String propName = this.resources.getString(R.string.account_prop_create_fuel_receipt_remark);
        return this.getBooleanProperty(propName, true);
    }

    public final int getDriverStatusCacheSize() {
        // The default comes from an integer resource, not from a string resource like most other
        // defaults here.
        int defValue = this.resources.getInteger(R.integer.account_prop_hos_driverstatus_cachesize_default);

        try {
            String propName = this.resources.getString(R.string.account_prop_hos_driverstatus_cachesize);
            // Clamps the stored or default size into 0..300. For example, a stored -5 gives 0, 500
            // gives 300, and 120 stays 120.
            return Math.min(Math.max(getIntProperty(propName, defValue), 0), 300);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public final boolean isDisplayStreetAddress() {
        String prefName = this.resources.getString(R.string.account_prop_hos_display_street_address);
        return this.getBooleanProperty(prefName, false);
    }

    public final void setDisplayStreetAddress(boolean displayStreetAddress) {
        String prefName = this.resources.getString(R.string.account_prop_hos_display_street_address);
        // Stored as "true" or "false" so that getBooleanProperty reads it back with parseBoolean.
        this.setStringProperty(prefName, String.valueOf(displayStreetAddress));
    }

    public final boolean isDriverEditingEnabled() {
        String propName = this.resources.getString(R.string.account_prop_hos_driver_editing_enabled);
        return this.getBooleanProperty(propName, true);
    }

    public final Duration getDriverStatusUpdateFrequency() {
        String defaultSecs = this.resources.getString(R.string.account_prop_hos_driverstatus_updatefrequency_default);
        // The default is kept as a string resource and parsed here, and getIntProperty uses it
        // whenever the stored value is missing or not numeric.
        int secs = Integer.parseInt(defaultSecs);
        String propName = this.resources.getString(R.string.account_prop_hos_driverstatus_updatefrequency);
        secs = this.getIntProperty(propName, secs);
        // Enforces a floor of 60 seconds. A stored "30" gives 60 s, while "120" gives 120 s.
        Duration duration = Duration.standardSeconds((long) Math.max(secs, 60));
        return duration;
    }

    public final boolean isPreTripNotPerformedRemark() {
        String propName = this.resources.getString(R.string.account_prop_hos_dvir_pre_trip_not_performed_remark);
        return this.getBooleanProperty(propName, true);
    }

    public final String getEldIdentifier() {
        String defaultEldIdentifier = this.resources.getString(R.string.account_prop_hos_eld_identifier_default);
        String propName = this.resources.getString(R.string.account_prop_hos_eld_identifier);
        return getStringProperty(propName, defaultEldIdentifier);
    }

    public final String getEldProvider() {
        String defaultEldProvider = this.resources.getString(R.string.account_prop_hos_eld_provider_default);
        String propName = this.resources.getString(R.string.account_prop_hos_eld_provider);
        return getStringProperty(propName, defaultEldProvider);
    }

    public final EmailServiceProvider getEmailServiceProvider() {
        String propName = this.resources.getString(R.string.account_prop_hos_email_service_provider);
        // The default passed to the lookup is SERVER's own name, so a missing property parses to
        // SERVER. SERVER is also passed as the fallback for any other value.
        Enum provider = EnumParser.valueOfOrDefault(EmailServiceProvider.class,
                this.getStringProperty(propName, EmailServiceProvider.SERVER.name()), EmailServiceProvider.SERVER);

        return (EmailServiceProvider) provider;
    }

    public final Duration getEngineSyncDuration() {
        String propName = this.resources.getString(R.string.preference_hos_enginesync_duration_key);
        // Defaults to "20", giving 20 seconds. A stored value is parsed with Long.parseLong, so a
        // non-numeric one throws to the caller.
        Duration duration = Duration.standardSeconds(Long.parseLong(getStringProperty(propName, "20")));
        return duration;
    }

    /**
     * Despite its name, returns the complement of the stored list: every HosException whose name
     * is not listed in the pipe-separated property. With no property, every constant is returned.
     */
    public final EnumSet<HosException> getHiddenExceptions() {
        String propName = this.resources.getString(R.string.account_prop_hos_ui_driver_hidden_exceptions);
        AccountPropertyProvider dbHelper = this.propDbHelper;
        AccountProperty property = dbHelper.findByName(propName);
        String value;
        if (property != null) {
            value = property.getValue();
        } else {
            value = null;
        }

        // Splits on "|" without trimming the pieces. A missing value becomes "", which splits into
        // a single empty entry.
        List<String> names = StringsKt.split((CharSequence) (value != null ? value : ""), new String[]{"|"}, false, 0);
        Collection<HosException> parsed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(names, 10));
        Iterator<String> nameIterator = names.iterator();

        while (nameIterator.hasNext()) {
            String name = nameIterator.next();
            // EnumParser is given null as its fallback, and the next loop drops any null it
            // returns, so entries that give null never reach the result.
            parsed.add((HosException) EnumParser.valueOfOrDefault(HosException.class, name, null));
        }

        Collection<HosException> nonNull = new ArrayList<>();
        Iterator<HosException> parsedIterator = parsed.iterator();

        while (parsedIterator.hasNext()) {
            HosException exception = parsedIterator.next();
            if (exception != null) {
                nonNull.add(exception);
            }
        }

        List<HosException> listed = (List<HosException>) nonNull;

        // Every exception that is not listed in the property
        Collection<HosException> remaining = new ArrayList<>();
        // Walks HosException.values() and keeps each constant that is absent from the parsed list.
        // For example, stored "A|B" leaves every constant except A and B.
        for (HosException exception : HosException.values()) {
            if (!listed.contains(exception)) {
                remaining.add(exception);
            }
        }

        // The result is copied into an EnumSet, so it has no duplicates and iterates in
        // declaration order.
        EnumSet<HosException> result = EnumSet.noneOf(HosException.class);
        result.addAll(remaining);
        return result;
    }

    public final boolean isHideBorderCrossingRemarks() {
        String propName = this.resources.getString(R.string.account_prop_hos_hide_border_crossing_remarks);
        return this.getBooleanProperty(propName, false);
    }

    public final boolean isCertifiedLogDvirShown() {
        String propName = this.resources.getString(R.string.account_prop_hos_certifiedlog_dvir_show);
        return this.getBooleanProperty(propName, true);
    }

    public final boolean isOffRoadEnabled() {
        String propName = this.resources.getString(R.string.account_prop_hos_off_road);
        return this.getBooleanProperty(propName, false);
    }

    public final boolean isTollRoadEnabled() {
        String propName = this.resources.getString(R.string.account_prop_hos_toll_road);
        return this.getBooleanProperty(propName, false);
    }

    public final List<EditReason> getDriverHistoryEditReasons() {
        String propName = this.resources.getString(R.string.account_prop_hos_driverhistory_editreasons);
        AccountPropertyProvider dbHelper = this.propDbHelper;
        // Parsed by Gson as a JSON array of EditReason. A missing, empty or unparseable value
        // gives an empty list.
        return this.parseEditReasons(dbHelper.findByName(propName));
    }

    public final int getSyncDays() {
        String propName = this.resources.getString(R.string.account_prop_hos_sync_days);
        // A missing or non-numeric value parses to null here and then counts as 0.
        Integer days = StringsKt.toIntOrNull(this.getStringProperty(propName, ""));
        // The result is at least 24 and at least the log-day count. For example, stored "7" with
        // 30 log days gives max(max(7, 24), 30) = 30, while stored "40" with 30 log days gives 40.
        return Math.max(Math.max(days != null ? days.intValue() : 0, 24), this.getLogDays());
    }

    public final int getLogDays() {
        String propName = this.resources.getString(R.string.account_prop_hos_log_days);
        Integer days = StringsKt.toIntOrNull(this.getStringProperty(propName, ""));
        // A missing or non-numeric value gives 0; no lower bound is applied, unlike getSyncDays.
        return days != null ? days.intValue() : 0;
    }

    public final boolean isBreakCountupTimerEnabled() {
        String propName = this.resources.getString(R.string.account_prop_hos_break_countup_timer_key);
        return this.getBooleanProperty(propName, false);
    }

    public final Duration getLockScreenDuration() {
        String propName = this.resources.getString(R.string.preference_hos_lockscreen_duration_key);
        Long seconds = StringsKt.toLongOrNull(this.getStringProperty(propName, ""));
        // A missing or non-numeric value falls back to 10 seconds. Any parsed long, including 0 or
        // a negative one, is used as it is.
        Duration duration = Duration.standardSeconds(seconds != null ? seconds.longValue() : 10L);
        return duration;
    }

    public final boolean isShortHaulLoggingDisabled() {
        String propName = this.resources.getString(R.string.account_prop_hos_disable_shorthaul_logging);
        return this.getBooleanProperty(propName, false);
    }

    public final boolean isTeamDrivingEnabled() {
        String propName = this.resources.getString(R.string.account_prop_hos_teamdriving_enable);
        return this.getBooleanProperty(propName, true);
    }

    public final int getRpmPowerThreshold() {
        String propName = this.resources.getString(R.string.account_prop_hos_rpm_power_threshold_key);
        // Defaults to "300" and parses with Integer.parseInt, so a stored non-numeric value throws
        // to the caller.
        return Integer.parseInt(getStringProperty(propName, "300"));
    }

    public final boolean isShippingInfoDailyReset() {
        String propName = this.resources.getString(R.string.account_prop_hos_shippinginfo_dailyreset);
        return this.getBooleanProperty(propName, false);
    }

    public final boolean isDvirUiEnabled() {
        String propName = this.resources.getString(R.string.account_prop_hos_ui_dvir);
        return this.getBooleanProperty(propName, true);
    }

    public final boolean isInspectionCheckAllShown() {
        String propName = this.resources.getString(R.string.account_prop_hos_inspection_checkall_show);
        return this.getBooleanProperty(propName, false);
    }

    public final boolean isPersonalConveyanceShown() {
        String propName = this.resources.getString(R.string.account_prop_hos_personalconveyance_show);
        return this.getBooleanProperty(propName, false);
    }

    public final boolean isDvirCameraShown() {
        String propName = this.resources.getString(R.string.account_prop_hos_show_dvir_camera);
        return this.getBooleanProperty(propName, true);
    }

    public final boolean isTrailerReminderEnabled() {
        String propName = this.resources.getString(R.string.account_prop_hos_trailer_reminder);
        return this.getBooleanProperty(propName, false);
    }

    public final boolean isYardMovesShown() {
        String propName = this.resources.getString(R.string.account_prop_hos_yardmoves_show);
        return this.getBooleanProperty(propName, false);
    }

    public final boolean isDocumentsShown() {
        String propName = this.resources.getString(R.string.account_prop_hos_show_documents);
        return this.getBooleanProperty(propName, true);
    }

    /**
     * Reads a comma-separated list of VbusDeviceType names. Entries that give null are dropped,
     * and the rest keep their stored order, duplicates included.
     */
    public final List<VbusDeviceType> getSupportedVbusDevices() {
        String propName = this.resources.getString(R.string.account_prop_hos_supported_vbus_devices);
        AccountPropertyProvider dbHelper = this.propDbHelper;
        AccountProperty property = dbHelper.findByName(propName);
        String value;
        if (property != null) {
            value = property.getValue();
        } else {
            value = null;
        }

        // Pieces are not trimmed, so each name, including any space after a comma, goes to
        // EnumParser exactly as stored.
        List<String> names = StringsKt.split((CharSequence) (value != null ? value : ""), new String[]{","}, false, 0);
        Collection<VbusDeviceType> parsed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(names, 10));
        Iterator<String> nameIterator = names.iterator();

        while (nameIterator.hasNext()) {
            String name = nameIterator.next();
            parsed.add((VbusDeviceType) EnumParser.valueOfOrDefault(VbusDeviceType.class, name, null));
        }

        Collection<VbusDeviceType> nonNull = new ArrayList<>();
        Iterator<VbusDeviceType> parsedIterator = parsed.iterator();

        while (parsedIterator.hasNext()) {
            VbusDeviceType device = parsedIterator.next();
            if (device != null) {
                nonNull.add(device);
            }
        }

        // The list is returned without being wrapped, so a caller can change it.
        return (List<VbusDeviceType>) nonNull;
    }

    public final boolean isUseGpsToVerifyStationary() {
        String propName = this.resources.getString(R.string.account_prop_use_gps_to_verify_stationary);
        return this.getBooleanProperty(propName, true);
    }

    /**
     * Turns a JSON array into CarrierInformation objects with Gson's TypeToken for the generic
     * list type. A null record or empty value gives an empty list without logging.
     */
    private final List<CarrierInformation> parseCarrierInformation(AccountProperty property) {
        Object result;
        if (property != null && !TextUtils.isEmpty((CharSequence) property.getValue())) {
            try {
                Object parsed = this.gson.fromJson(property.getValue(), new TypeToken<List<CarrierInformation>>() {}.getType());
                result = (List) parsed;
            } catch (Exception e) {
                Log.e(this.tag, "[parseJsonCarrierInformation] Error Parsing JSON", (Throwable) e);
                VtReportErrorException reportError = new VtReportErrorException(this.tag + " :[parseJsonCarrierInformation] Error Parsing JSON", (Throwable) e);
                Crashlytics.logException((Throwable) reportError);
                result = CollectionsKt.emptyList();
            }
        } else {
            result = CollectionsKt.emptyList();
        }

        return (List) result;
    }

    /**
     * Same flow as parseCarrierInformation but for EditReason, with its own log and report
     * messages so the two failures can be told apart.
     */
    private final List<EditReason> parseEditReasons(AccountProperty property) {
        Object result;
        if (property != null && !TextUtils.isEmpty((CharSequence) property.getValue())) {
            try {
                Object parsed = this.gson.fromJson(property.getValue(), new TypeToken<List<EditReason>>() {}.getType());
                result = (List) parsed;
            } catch (Exception e) {
                Log.e(this.tag, "[parseJsonDriverHistoryEditReasons] Error Parsing JSON", (Throwable) e);
                VtReportErrorException reportError = new VtReportErrorException(this.tag + " :[parseJsonDriverHistoryEditReasons] Error Parsing JSON", (Throwable) e);
                Crashlytics.logException((Throwable) reportError);
                result = CollectionsKt.emptyList();
            }
        } else {
            result = CollectionsKt.emptyList();
        }

        return (List) result;
    }

    public final String getEldRegistrationId(EldDeviceType vbusDevice) {
        String defaultEldIdentifier = this.resources.getString(R.string.account_prop_hos_eld_registration_id_default);
        // The property name is supplied by the device type itself, so each EldDeviceType reads its
        // own registration-id property. All of them share one resource default.
        String propName = vbusDevice.getRegistrationIdLabel(this.appContext);
        return this.getStringProperty(propName, defaultEldIdentifier);
    }

    /**
     * Falls back to the default INSTANCE when the stored JSON is missing, blank or fails to parse in
     * any way.
     */
    public final ActionMenuConfig getConfiguredButtons(int buttonLayout) {
        String json;
        // The buttonLayout value selects the portrait or the landscape property.
        String propName = this.getButtonsLayout(this.resources, buttonLayout);
        String emptyString = this.resources.getString(R.string.empty_string);
        json = this.getStringProperty(propName, emptyString);
        CharSequence text = json;

        // Trim whitespace from both ends before checking for an empty value
        int start = 0;
        int end = text.length() - 1;
        boolean startFound = false;
        while (start <= end) {
            // Before startFound is set, the check looks at start; afterwards it looks at end. For
            // "  {}\n", start stops at index 2 and end at index 3, leaving "{}".
            boolean whitespace = text.charAt(startFound ? end : start) <= ' ';
            if (!startFound) {
                if (!whitespace) {
                    startFound = true;
                } else {
                    start++;
                }
            } else {
                if (!whitespace) {
                    break;
                }

                end--;
            }
        }

        // A property that is missing or holds only whitespace gives the default config without
        // trying to parse it.
        if (TextUtils.isEmpty(text.subSequence(start, end + 1).toString())) {
            return ActionMenuConfig.INSTANCE;
        }

        ActionMenuConfig result;
        try {
            // The untrimmed string is parsed, since JSONObject itself skips surrounding
            // whitespace.
            JSONObject jsonObject = new JSONObject(json);
            // Both containers must parse. Any exception from either one, such as a missing section
            // or an unknown action key, is caught below and replaced with the default config.
            ActionMenuConfig.MenuConfig driverOptions = this.parseButtonContainer(jsonObject, "driverOptions");
            ActionMenuConfig.MenuConfig mainDashboard = this.parseButtonContainer(jsonObject, "mainDashboard");
            result = new ActionMenuConfig(driverOptions, mainDashboard);
        } catch (Exception e) {
            Log.e(this.tag, "Error processing JSON", (Throwable) e);
            result = ActionMenuConfig.INSTANCE;
        }

        return result;
    }

    /**
     * Builds one menu container from the object under name. Each child key becomes an item id
     * whose value is an object with optional "key" and "name" strings.
     */
    private final ActionMenuConfig.MenuConfig parseButtonContainer(JSONObject jsonObject, String name) {
        ActionMenuConfig.MenuConfig.MenuConfigBuilder buttonContainerBuilder = new ActionMenuConfig.MenuConfig.MenuConfigBuilder();
        // optJSONObject returns null when the section is missing or is not an object. The keys()
        // call below then throws, and getConfiguredButtons catches that.
        JSONObject dashboardItems = jsonObject.optJSONObject(name);
        Iterator<String> keyIterator = dashboardItems.keys();

        while (keyIterator.hasNext()) {
            String itemKey = keyIterator.next();
            JSONObject itemJson = dashboardItems.optJSONObject(itemKey);
            ActionMenuConfig.MenuAction buttonKey = null;
            // optString returns "" for a missing key, and that leaves buttonKey null for the item.
            CharSequence keyValue = (CharSequence) itemJson.optString("key");
            if (!TextUtils.isEmpty(keyValue)) {
                // Enum.valueOf needs an exact constant name and throws IllegalArgumentException
                // for any other text. That makes the whole layout fall back to the default config.
                buttonKey = Enum.valueOf(ActionMenuConfig.MenuAction.class, itemJson.optString("key"));
            }

            // A missing "name" becomes an empty label, again through optString.
            buttonContainerBuilder.addItem(itemKey, new ActionMenuConfig.MenuItem(buttonKey, itemJson.optString("name")));
        }

        ActionMenuConfig.MenuConfig container = buttonContainerBuilder.build();
        return container;
    }

    /**
     * Only the value 1 selects the portrait property; every other value, including 0 or negative
     * ones, selects the landscape property.
     */
    private final String getButtonsLayout(Resources res, int buttonLayout) {
        String propName;
        if (buttonLayout == 1) {
            propName = res.getString(R.string.account_prop_hos_ui_buttons_layout_portrait);
            return propName;
        } else {
            propName = res.getString(R.string.account_prop_hos_ui_buttons_layout_landscape);
            return propName;
        }
    }


    /**
     * This alias and the next two all call isDriverEditingEnabled, so they read one property and
     * default to true together.
     */
    public final boolean isDriverEditingAllowed() {
        return isDriverEditingEnabled();
    }

    public final boolean isDriverEditingEnabledForGrid() {
        return isDriverEditingEnabled();
    }

    public final boolean isLogEditingAllowed() {
        return isDriverEditingEnabled();
    }

    /**
     * Reads the yard-moves property, default false.
     */
    public final boolean isYardMovesAllowed() {
        return isYardMovesShown();
    }

    /**
     * This alias and isPersonalUseAllowed both read the personal-conveyance property, so they
     * always agree.
     */
    public final boolean isPersonalConveyanceAllowed() {
        return isPersonalConveyanceShown();
    }

    public final boolean isPersonalUseAllowed() {
        return isPersonalConveyanceShown();
    }

    /**
     * Reads the off-road property, default false.
     */
    public final boolean isOffRoadAllowed() {
        return isOffRoadEnabled();
    }

    /**
     * Reads the toll-road property, default false.
     */
    public final boolean isTollRoadAllowed() {
        return isTollRoadEnabled();
    }

    /**
     * Reads the border-crossing-remarks property, default false.
     */
    public final boolean hideBorderCrossingRemarks() {
        return isHideBorderCrossingRemarks();
    }

    /**
     * Reads the fuel-receipt-remark property, default true.
     */
    public final boolean shouldAddFuelReceiptRemark() {
        return isCreateFuelReceiptRemark();
    }

    /**
     * Reads the regulation-mode property, default false.
     */
    public final boolean getCanEditRegulationMode() {
        return isSpecifyRegulationModeAllowed();
    }

    /**
     * Returns the edit-reason list, which is empty when that property is missing or fails to
     * parse.
     */
    public final List<EditReason> getEditReasons() {
        return getDriverHistoryEditReasons();
    }

    /**
     * Returns the complement set from getHiddenExceptions, so constants listed in that property
     * are the ones left out.
     */
    public final EnumSet<HosException> getAllowedHosExceptions() {
        return getHiddenExceptions();
    }

    /**
     * This method and the next two all return getLogDays, so they share its fallback of 0 for a
     * missing or non-numeric value.
     */
    public final int getLogDaysToShow() {
        return getLogDays();
    }

    public final int getLogDaysToSend() {
        return getLogDays();
    }

    public final int getMaxLookbackDays() {
        return getLogDays();
    }

    /**
     * Returns the ELD identifier, falling back to its resource default when the property is
     * missing.
     */
    public final String getEldId() {
        return getEldIdentifier();
    }

    /**
     * Returns the ELD provider, falling back to its resource default when the property is missing.
     */
    public final String getEldManufacturer() {
        return getEldProvider();
    }

    public final boolean isBigTruck() {
        // Reads the big-truck property, default false.
        return getBooleanProperty(resources.getString(R.string.account_prop_hos_big_truck), false);
    }

    /** One account setting turns on address look-ups for AOBRD assets. */
    public final boolean isAobrdSupported() {
        return getBooleanProperty(resources.getString(R.string.account_prop_hos_aobrd_geocode), false);
    }

    /**
     * This method and isAobrdReverseGeocodeEnabled both return isAobrdSupported, so all three read
     * the same property.
     */
    public final boolean isAobrdGeocodeEnabled() {
        return isAobrdSupported();
    }

    public final boolean isAobrdReverseGeocodeEnabled() {
        return isAobrdSupported();
    }
}
