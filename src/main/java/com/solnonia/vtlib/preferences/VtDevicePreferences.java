/*
 * Typed getters and setters over one SharedPreferences store. Each key, and most defaults, is read
 * from app resources on every call rather than cached. Public methods look up a key string and
 * pick a default, which is a resource value or a literal. They then call a few private helpers
 * that read the store, or write one entry and commit it at once. Ints are kept as strings and
 * longs and booleans natively, while enums and style choices are kept by name; getters turn those
 * names back into enum constants or style resource ids, with fallbacks. Some keys are built per
 * account or per vehicle by appending to a resource prefix, and the debug-build flag is fixed at
 * construction from the package name.
 */
package com.solnonia.vtlib.preferences;

import com.solnonia.vtlib.R;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VtLanguage;
import com.solnonia.vtlib.util.EnumParser;
import com.solnonia.vtlib.vbus.device.VbusRequiredVar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;


import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.joda.time.Duration;

/**
 * Holds no preference values of its own; everything lives in sharedPrefs, so instances built over
 * the same store see each other's committed writes.
 */
public class VtDevicePreferences {

    /**
     * Source of every key and most defaults. Keys are resource strings, so changing a key string's
     * value leaves data stored under the old key unread.
     */
    private final Resources res;
    private final String packageName;
    private final SharedPreferences sharedPrefs;
    private final boolean isDebugBuild;

    /**
     * res and sharedPrefs must be non-null or the checks throw at once; packageName may be null,
     * which only makes isDebugBuild false and is passed through to getIdentifier.
     */
    public VtDevicePreferences(Resources res, String packageName, SharedPreferences sharedPrefs) {
        Intrinsics.checkParameterIsNotNull(res, "res");
        Intrinsics.checkParameterIsNotNull(sharedPrefs, "sharedPrefs");
        this.res = res;
        this.packageName = packageName;
        this.sharedPrefs = sharedPrefs;
        // Case-sensitive suffix test: "x.debug" gives true, while "x.Debug" or a null package name
        // gives false.
        isDebugBuild = this.packageName != null && StringsKt.endsWith(this.packageName, ".debug", false);
    }

    /**
     * As with the other boolean getters, a stored value wins, and the resource bool is used only
     * while the key has never been written.
     */
    public final boolean isDayNightModeAutoEnabled() {
        String key = this.res.getString(R.string.preference_day_night_mode_auto_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…_day_night_mode_auto_key)");
        boolean value = this.res.getBoolean(R.bool.preference_day_night_mode_auto_default);
        return this.getBoolean(key, value);
    }

    public final boolean isDebugMode() {
        String key = this.res.getString(R.string.preference_is_debug_mode_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…erence_is_debug_mode_key)");
        boolean value = this.res.getBoolean(R.bool.preference_is_debug_mode);
        return this.getBoolean(key, value);
    }

    /**
     * Goes through setBoolean, which commits before returning, so an isDebugMode call right after
     * sees the new value.
     */
    public final void setDebugMode(boolean isDebugMode) {
        String key = this.res.getString(R.string.preference_is_debug_mode_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…erence_is_debug_mode_key)");
        this.setBoolean(key, isDebugMode);
    }

    public final boolean isDisableNotificationSound() {
        String key = this.res.getString(R.string.preference_disable_notification_sound_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…e_notification_sound_key)");
        boolean value = this.res.getBoolean(R.bool.preference_disable_notification_sound);
        return this.getBoolean(key, value);
    }

    public final boolean isLogDataUsage() {
        String key = this.res.getString(R.string.preference_debug_log_data_usage_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…debug_log_data_usage_key)");
        boolean value = this.res.getBoolean(R.bool.preference_debug_log_data_usage);
        return this.getBoolean(key, value);
    }

    public final void setLogDataUsage(boolean isLogDataUsage) {
        String key = this.res.getString(R.string.preference_debug_log_data_usage_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…debug_log_data_usage_key)");
        this.setBoolean(key, isLogDataUsage);
    }

    public final boolean isRoadsideInspectionMode() {
        String key = this.res.getString(R.string.preference_is_roadside_inspection_mode_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…side_inspection_mode_key)");
        boolean value = this.res.getBoolean(R.bool.preference_is_roadside_inspection_mode);
        return this.getBoolean(key, value);
    }

    public final void setRoadsideInspectionMode(boolean isRoadsideInspectionMode) {
        String key = this.res.getString(R.string.preference_is_roadside_inspection_mode_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…side_inspection_mode_key)");
        this.setBoolean(key, isRoadsideInspectionMode);
    }

    // Debug builds always show the debugging preference.
    public final boolean isShowDebuggingPreference() {
        // The || short-circuits, so in a debug build the stored flag is not even read and
        // setShowDebuggingPreference(false) has no visible effect there.
        return this.isDebugBuild || this.getBoolean(
                res.getString(R.string.preference_show_debugging_preference_key),
                res.getBoolean(R.bool.preference_show_debugging_preference)
        );
    }

    public final void setShowDebuggingPreference(boolean isShowDebuggingPreference) {
        String key = res.getString(R.string.preference_show_debugging_preference_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…debugging_preference_key)");
        this.setBoolean(key, isShowDebuggingPreference);
    }

    public final boolean isUseHttpsProtocol() {
        String key = res.getString(R.string.preference_use_https_protocol_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…e_use_https_protocol_key)");
        boolean value = res.getBoolean(R.bool.preference_use_https_protocol);
        return this.getBoolean(key, value);
    }

    public final void setUseHttpsProtocol(boolean isUseHttpsProtocol) {
        String key = res.getString(R.string.preference_use_https_protocol_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…e_use_https_protocol_key)");
        this.setBoolean(key, isUseHttpsProtocol);
    }

    public final boolean isHistoryFilterEnabled() {
        // The default is a literal false rather than a resource value, and this class has no
        // matching setter.
        return this.getBoolean(res.getString(R.string.preference_history_filter_key), false);
    }

    /**
     * Defaults to false, so the store reads false until setVbusPreviouslyStarted(true) has been
     * called.
     */
    public final boolean isVbusPreviouslyStarted() {
        String key = res.getString(R.string.preference_vbus_previously_started_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…s_previously_started_key)");
        return this.getBoolean(key, false);
    }

    public final void setVbusPreviouslyStarted(boolean value) {
        String key = res.getString(R.string.preference_vbus_previously_started_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…s_previously_started_key)");
        this.setBoolean(key, value);
    }

    /**
     * Resolves the style named by a resource string to a style id in packageName. getIdentifier
     * returns 0 for a name with no such style, and that case falls back to
     * R.style.DefaultColorScheme.
     */
    public final int getDefaultSelectedTheme() {
        String defaultSelectedColorSchemeStr = res.getString(R.string.defaultSelectedColorScheme);
        int colorSchemeResId = res.getIdentifier(defaultSelectedColorSchemeStr, "style", packageName);
        return colorSchemeResId == 0 ? R.style.DefaultColorScheme : colorSchemeResId;
    }

    /**
     * The language is stored by enum name. ENGLISH's name is the value used when the key is
     * absent, and ENGLISH is also passed to the parser as its fallback.
     */
    public final VtLanguage getAppVtLanguage() {
        String key = res.getString(R.string.preference_application_language);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…nce_application_language)");
        VtLanguage language = (VtLanguage) EnumParser.valueOfOrDefault(
                VtLanguage.class,
                this.getString(
                        key,
                        VtLanguage.ENGLISH.name()
                ),
                VtLanguage.ENGLISH
        );
        Intrinsics.checkExpressionValueIsNotNull(language, "EnumUtils.getEnum(VtLang…      VtLanguage.ENGLISH)");
        return language;
    }

    /**
     * Stores name(), the form the getter parses, so renaming a VtLanguage constant would leave
     * stored values that no longer match it.
     */
    public final void setAppVtLanguage(VtLanguage vtLanguage) {
        Intrinsics.checkParameterIsNotNull(vtLanguage, "vtLanguage");
        String key = res.getString(R.string.preference_application_language);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…nce_application_language)");
        this.setString(key, vtLanguage.name());
    }

    /**
     * Uses its own key, so the roadside screen language is independent of the app language set by
     * setAppVtLanguage.
     */
    public final VtLanguage getRoadsideScreenVtLanguage() {
        String key = res.getString(R.string.preference_roadside_screen_language);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…roadside_screen_language)");
        VtLanguage language = (VtLanguage) EnumParser.valueOfOrDefault(
                VtLanguage.class,
                this.getString(
                        key,
                        VtLanguage.ENGLISH.name()
                ),
                VtLanguage.ENGLISH
        );
        Intrinsics.checkExpressionValueIsNotNull(language, "EnumUtils.getEnum(VtLang…      VtLanguage.ENGLISH)");
        return language;
    }

    public final void setRoadsideScreenVtLanguage(VtLanguage vtLanguage) {
        Intrinsics.checkParameterIsNotNull(vtLanguage, "vtLanguage");
        String key = res.getString(R.string.preference_roadside_screen_language);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…roadside_screen_language)");
        this.setString(key, vtLanguage.name());
    }

    public final boolean getEulaAccepted() {
        String key = res.getString(R.string.preference_eula_accepted_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…erence_eula_accepted_key)");
        boolean value = res.getBoolean(R.bool.preference_eula_accepted);
        return this.getBoolean(key, value);
    }

    public final void setEulaAccepted(boolean eulaAccepted) {
        String key = res.getString(R.string.preference_eula_accepted_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…erence_eula_accepted_key)");
        this.setBoolean(key, eulaAccepted);
    }

    /**
     * Stores a style entry name rather than a numeric id. With nothing stored, FontStyleNormal's
     * own entry name is the default, which resolves back to that style; a stored name that
     * resolves to 0 also returns FontStyleNormal.
     */
    public final int getFontStyleResId() {
        int fontStyleResId = R.style.FontStyleNormal;
        String key = res.getString(R.string.preference_font_style_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.preference_font_style_key)");
        String fontStyleStr = this.getString(
                key,
                res.getResourceEntryName(fontStyleResId)
        );
        fontStyleResId = res.getIdentifier(fontStyleStr, "style", packageName);
        return fontStyleResId == 0 ? R.style.FontStyleNormal : fontStyleResId;
    }

    /**
     * Expects the style's entry name as read back by getFontStyleResId; any string is accepted,
     * and an unknown one shows up only as the FontStyleNormal fallback.
     */
    public final void setFontStyleName(String fontStyleName) {
        Intrinsics.checkParameterIsNotNull(fontStyleName, "fontStyleName");
        String key = res.getString(R.string.preference_font_style_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.preference_font_style_key)");
        this.setString(key, fontStyleName);
    }

    /**
     * Returns an empty string when nothing is stored, so callers can test isEmpty to see whether
     * an id was saved.
     */
    public final String getGcmRegistrationId() {
        String key = res.getString(R.string.preference_gcm_registration_id_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…_gcm_registration_id_key)");
        return this.getString(key, "");
    }

    public final void setGcmRegistrationId(String registrationId) {
        Intrinsics.checkParameterIsNotNull(registrationId, "registrationId");
        String key = res.getString(R.string.preference_gcm_registration_id_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…_gcm_registration_id_key)");
        this.setString(key, registrationId);
    }

    /**
     * A native long, 0 when never set.
     */
    public final long getHelpPageExpiration() {
        String key = res.getString(R.string.preference_help_page_last_cache_date);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…elp_page_last_cache_date)");
        return this.getLong(key, 0L);
    }

    public final void setHelpPageExpiration(long helpPageExpiration) {
        String key = res.getString(R.string.preference_help_page_last_cache_date);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…elp_page_last_cache_date)");
        this.setLong(key, helpPageExpiration);
    }

    /**
     * Minutes are kept as an int string through getInt. The resource default is parsed by
     * Integer.parseInt outside getInt's try, so a non-numeric resource throws here. Example: a
     * stored "15" gives a 15-minute Duration.
     */
    public final Duration getIntermediateEventFrequency() {
        String key = res.getString(R.string.preference_debug_intermediate_event_frequency_min_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…_event_frequency_min_key)");
        int value = Integer.parseInt(res.getString(R.string.preference_debug_intermediate_event_frequency_min));
        int minutes = this.getInt(key, value);
        Duration frequency = Duration.standardMinutes((long) minutes);
        Intrinsics.checkExpressionValueIsNotNull(frequency, "Duration.standardMinutes(i.toLong())");
        return frequency;
    }

    /**
     * getStandardMinutes truncates, so 90 seconds is stored as 1 and any Duration under a minute
     * as 0; the long is cast to int before being saved as a string.
     */
    public final void setIntermediateEventFrequency(Duration vehicleStationaryTimeout) {
        Intrinsics.checkParameterIsNotNull(vehicleStationaryTimeout, "vehicleStationaryTimeout");
        String key = res.getString(R.string.preference_debug_intermediate_event_frequency_min_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…_event_frequency_min_key)");
        int value = (int) vehicleStationaryTimeout.getStandardMinutes();
        this.setInt(key, value);
    }

    /**
     * Returns a stored override if there is one, else the resource string; this class has no
     * setter for this key.
     */
    public final String getLytxSv2ServerIp() {
        String key = res.getString(R.string.preference_lytx_sv2_server_ip_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…e_lytx_sv2_server_ip_key)");
        String defaultSv2Ip = res.getString(R.string.preference_lytx_sv2_server_ip);
        Intrinsics.checkExpressionValueIsNotNull((Object) defaultSv2Ip, "res.getString(R.string.p…rence_lytx_sv2_server_ip)");
        return this.getString(key, defaultSv2Ip);
    }

    /**
     * Read straight from resources, so the port cannot be changed through the preference store.
     */
    public final int getPort() {
        return res.getInteger(R.integer.preference_server_port);
    }

    /**
     * Like getPort, this comes only from resources and has no stored override.
     */
    public final String getServer() {
        String server = res.getString(R.string.preference_server);
        Intrinsics.checkExpressionValueIsNotNull((Object) server, "res.getString(R.string.preference_server)");
        return server;
    }

    public final boolean getSupportFreeRegistration() {
        String key = res.getString(R.string.preference_support_free_registration_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…rt_free_registration_key)");
        boolean value = res.getBoolean(R.bool.preference_support_free_registration);
        return this.getBoolean(key, value);
    }

    public final void setSupportFreeRegistration(boolean supportFreeRegistration) {
        String key = res.getString(R.string.preference_support_free_registration_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…rt_free_registration_key)");
        this.setBoolean(key, supportFreeRegistration);
    }

    /**
     * Uses two levels of fallback: the stored name is resolved first, then the id from
     * getDefaultSelectedTheme, which itself falls back to DefaultColorScheme. A stored name with
     * no matching style gives 0, and so the default id.
     */
    public final int getThemeResId() {
        int defaultThemeResId = getDefaultSelectedTheme();
        String key = res.getString(R.string.preference_theme_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.preference_theme_key)");
        String themeNameStr = this.getString(
                key,
                res.getResourceEntryName(defaultThemeResId)
        );
        int themeResId = res.getIdentifier(themeNameStr, "style", packageName);
        return themeResId == 0 ? defaultThemeResId : themeResId;
    }

    /**
     * Stores the style entry name that getThemeResId resolves; whether that style exists is only
     * found out when it is read.
     */
    public final void setThemeName(String themeName) {
        Intrinsics.checkParameterIsNotNull(themeName, "themeName");
        String key = res.getString(R.string.preference_theme_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.preference_theme_key)");
        this.setString(key, themeName);
    }

    public final void setShowPersonalUseWarningDialog(IUserSession userSession, boolean showPersonalUseWarningDialog) {
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        String keyPrefix = res.getString(R.string.preference_show_personal_use_warning_dialog);
        // The key is the prefix plus the account name, so each session has its own flag. Entries
        // for old accounts are left in place.
        this.setBoolean(keyPrefix + userSession.getAccountName(), showPersonalUseWarningDialog);
    }

    /**
     * Defaults to true, so the dialog shows for any account with no entry yet. Java string
     * concatenation turns a null account name into the suffix "null", so all such sessions share
     * one key.
     */
    public final boolean showPersonalUseWarningDialog(IUserSession userSession) {
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        String keyPrefix = res.getString(R.string.preference_show_personal_use_warning_dialog);
        return this.getBoolean(keyPrefix + userSession.getAccountName(), true);
    }

    /**
     * The key is the prefix followed by the decimal vehicle id, e.g. prefix + "42" for vehicle 42.
     * A vehicle with no entry reads false.
     */
    public final boolean isVehicleNoneSelected(long vehicleId) {
        String keyPrefix = res.getString(R.string.preference_vehicle_none_selected);
        return this.getBoolean(keyPrefix + vehicleId, false);
    }

    public final void setVehicleNoneSelected(long vehicleId, boolean value) {
        String keyPrefix = res.getString(R.string.preference_vehicle_none_selected);
        this.setBoolean(keyPrefix + vehicleId, value);
    }

    /**
     * Parsed the same way as getIntermediateEventFrequency but in seconds: a stored "300" yields a
     * 5-minute Duration.
     */
    public final Duration getVehicleStationaryTimeoutSeconds() {
        String key = res.getString(R.string.preference_debug_vehicle_stationary_timeout_secs_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…tionary_timeout_secs_key)");
        int value = Integer.parseInt(res.getString(R.string.preference_debug_vehicle_stationary_timeout_secs));
        int seconds = this.getInt(key, value);
        Duration timeout = Duration.standardSeconds((long) seconds);
        Intrinsics.checkExpressionValueIsNotNull(timeout, "Duration.standardSeconds(i.toLong())");
        return timeout;
    }

    /**
     * getStandardSeconds truncates, so 1500 ms is stored as 1.
     */
    public final void setVehicleStationaryTimeoutSeconds(Duration vehicleStationaryTimeout) {
        Intrinsics.checkParameterIsNotNull(vehicleStationaryTimeout, "vehicleStationaryTimeout");
        String key = res.getString(R.string.preference_debug_vehicle_stationary_timeout_secs_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…tionary_timeout_secs_key)");
        int value = (int) vehicleStationaryTimeout.getStandardSeconds();
        this.setInt(key, value);
    }

    // A stored value of 0 means no vehicle is selected.
    public final Long getAssetIdFromSelectedVehicle() {
        String key = res.getString(R.string.key_prefs_vehicle_asset_id);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.key_prefs_vehicle_asset_id)");
        long value = this.getLong(key, 0L);
        // Any stored value that is not positive, not only 0, reads as no selection and returns
        // null.
        return value > 0 ? Long.valueOf(value) : null;
    }

    /**
     * null is written as 0, which the getter maps back to null.
     */
    public final void setAssetIdFromSelectedVehicle(Long assetId) {
        String key = res.getString(R.string.key_prefs_vehicle_asset_id);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.key_prefs_vehicle_asset_id)");
        long value = assetId != null ? assetId.longValue() : 0L;
        this.setLong(key, value);
    }

    /**
     * Returns -1 when no id is stored; unlike getAssetIdFromSelectedVehicle, a stored 0 comes back
     * as 0.
     */
    public final long getSolnoniaAccountId() {
        String key = res.getString(R.string.preference_solnonia_account_id_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…solnonia_account_id_key)");
        return this.getLong(key, -1L);
    }

    public final void setSolnoniaAccountId(long solnoniaAccountId) {
        String key = res.getString(R.string.preference_solnonia_account_id_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…solnonia_account_id_key)");
        this.setLong(key, solnoniaAccountId);
    }

    // Stored names that no longer match a VbusRequiredVar are dropped.
    public final Set<VbusRequiredVar> getVbusRequiredVars() {
        String key = res.getString(R.string.preference_required_vars_key);
        // The defaults come from a string array resource and are used only when the key is absent;
        // a stored empty set gives an empty result, not the defaults.
        String[] varsDef = res.getStringArray(R.array.vbus_required_vars_default);
        Set<String> selections = sharedPrefs.getStringSet(
                key,
                new HashSet<>(
                        Arrays.asList(
                                Arrays.copyOf(
                                        varsDef,
                                        varsDef.length)
                        )
                )
        );
        Intrinsics.checkExpressionValueIsNotNull(selections, "selections");
        Iterable<String> selectionIterable = selections;
        // Sizes the list from the set, so it does not have to grow during the loop.
        Collection<VbusRequiredVar> parsedVars = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(selectionIterable, 10));
        // The set returned by getStringSet is only read here, never modified, which the platform
        // requires.
        Iterator<String> iterator = selectionIterable.iterator();

        while (iterator.hasNext()) {
            String varName = iterator.next();
            // null is passed as the default, so any name the parser cannot match yields null here
            // and is removed by the filter below.
            VbusRequiredVar requiredVar = (VbusRequiredVar) EnumParser.valueOfOrDefault(VbusRequiredVar.class, varName, null);
            parsedVars.add(requiredVar);
        }

        Collection<VbusRequiredVar> knownVars = new ArrayList<>();
        for (VbusRequiredVar requiredVar : parsedVars) {
            if (java8.util.Objects.nonNull(requiredVar)) {
                knownVars.add(requiredVar);
            }
        }

        return CollectionsKt.toSet(knownVars);
    }

    /**
     * Starts at 0. Reading and the following write are separate calls, each with its own commit,
     * so a caller that increments the value must get then set in that order.
     */
    public final long getEventSequenceIdentifier() {
        String key = res.getString(R.string.preference_event_sequence_identifier_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…_sequence_identifier_key)");
        return this.getLong(key, 0L);
    }

    public final void setEventSequenceIdentifier(long eventSequenceIdentifier) {
        String key = res.getString(R.string.preference_event_sequence_identifier_key);
        Intrinsics.checkExpressionValueIsNotNull((Object) key, "res.getString(R.string.p…_sequence_identifier_key)");
        this.setLong(key, eventSequenceIdentifier);
    }

    /**
     * The platform getBoolean throws ClassCastException if the key holds a value of another type;
     * nothing here catches it.
     */
    private final boolean getBoolean(String key, boolean defaultValue) {
        return sharedPrefs.getBoolean(key, defaultValue);
    }

    @SuppressLint("ApplySharedPref")
    private final void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    // Int values are stored as strings; an unparsable value yields the default.
    private final int getInt(String key, int defaultValue) {
        // With the key absent, the default's own text is parsed back. A non-numeric or
        // out-of-range string such as "9999999999", or a non-string value (getString throws
        // ClassCastException), lands in the catch and returns the original default.
        try {
            defaultValue = Integer.parseInt(
                    sharedPrefs.getString(key, String.valueOf(defaultValue))
            );
        } catch (Exception e) {
        }

        return defaultValue;
    }

    @SuppressLint("ApplySharedPref")
    private final void setInt(String key, int value) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, String.valueOf(value));
        editor.commit();
    }

    /**
     * Longs are stored natively, unlike ints; a string under the same key makes the platform
     * getLong throw ClassCastException.
     */
    private final long getLong(String key, long defaultValue) {
        return sharedPrefs.getLong(key, defaultValue);
    }

    @SuppressLint("ApplySharedPref")
    private final void setLong(String key, long value) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    private final String getString(String key, String defaultValue) {
        // Returns defaultValue when the key is absent; the check after it throws
        // IllegalStateException if the store hands back null.
        String value = sharedPrefs.getString(key, defaultValue);
        Intrinsics.checkExpressionValueIsNotNull((Object) value, "sharedPrefs.getString(key, defaultValue)");
        return value;
    }

    @SuppressLint("ApplySharedPref")
    private final void setString(String key, String value) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
