/*
 * Declares the per-user preference store: getter and setter pairs for identity, company and
 * home-terminal details, hours-of-service cycles, cargo and exceptions, display, sync and security
 * options, and vehicle, ELD and vehicle-bus settings. Many flags have only a getter here. Values
 * use the hos model enums (Cycle, Country, State, Cargo, OdometerUnits, HosException), the
 * LockScreenStyle enum, and Joda types for durations, zones and times of day. Changes can be
 * watched by registering an OnUserPreferenceChangeListener.
 */
package com.solnonia.vtlib.model;

import com.solnonia.hos.model.impl.Cargo;
import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.Cycle;
import com.solnonia.hos.model.impl.HosException;
import com.solnonia.hos.model.impl.OdometerUnits;
import com.solnonia.hos.model.impl.State;
import com.solnonia.vtlib.model.impl.LockScreenStyle;

import java.util.EnumSet;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalTime;

public interface IUserPreferenceUtil {

    /**
     * Listeners take OnUserPreferenceChangeListener, whose callbacks carry either one changed key
     * or a reinitialization notice.
     */
    void addListener(OnUserPreferenceChangeListener listener);
    void removeListener(OnUserPreferenceChangeListener listener);

    /**
     * Boolean settings are read through isX getters; where no setX is declared, as for
     * isOfflineMode and isPersonalUseAllowed, the value can only be read through this interface.
     */
    void setActive(boolean active);
    boolean isActive();

    void setSynced(boolean synced);
    boolean isSynced();

    boolean isOfflineMode();

    boolean isPersonalUseAllowed();

    void setDriverSignature(String signature);
    String getDriverSignature();

    void setCompanyName(String companyName);
    String getCompanyName();

    void setHomeTerminalName(String homeTerminalName);
    String getHomeTerminalName();

    /**
     * Three cycle slots, primary, secondary and tertiary, each hold a Cycle; getUsaCycle and
     * getCanadaCycle further down are declared separately from these.
     */
    void setCycle(Cycle cycle);
    Cycle getCycle();

    State getState();

    void setCountry(Country country);
    Country getCountry();

    void setSecondaryCycle(Cycle secondaryCycle);
    Cycle getSecondaryCycle();

    void setTertiaryCycle(Cycle tertiaryCycle);
    Cycle getTertiaryCycle();

    void setCargo(Cargo cargo);
    Cargo getCargo();

    /**
     * EnumSet is a mutable set, so a caller should not count on the set it passes in or gets back
     * being a copy.
     */
    void setHosExceptions(EnumSet<HosException> hosExceptions);
    EnumSet<HosException> getHosExceptions();

    void setUsername(String username);
    String getUsername();

    long getLastLoginTime();
    void setLastLoginTime(long ts);

    void setDemoMode(boolean enabled);
    boolean isDemoMode();

    void setInSync(boolean inSync);
    boolean isInSync();

    void setPinEnabled(boolean pinEnabled);
    boolean isPinEnabled();

    void setAutoLogout(boolean autoLogout);
    boolean isAutoLogout();

    /**
     * The user's server id, kept under the "session_timeout" preference key.
     */
    void setUserServerId(long userServerId);
    long getUserServerId();

    /** The user's server id, as getUserServerId returns it. */
    long getUserId();

    void setLocked(boolean locked);
    boolean isLocked();

    void setMaxDrivingHours(int maxDrivingHours);
    int getMaxDrivingHours();

    void setDeviceId(String deviceId);
    String getDeviceId();

    String getDateFormat();
    void setDateFormat(String dateFormat);

    void setTimeFormat(String timeFormat);

    void setMetric(boolean metric);
    boolean isMetric();

    boolean isDarkMode();

    void setHosExempt(boolean hosExempt);
    boolean isHosExempt();

    void setNotificationsEnabled(boolean enabled);
    boolean isNotificationsEnabled();

    void setVoiceEnabled(boolean isVoiceEnabled);
    boolean isVoiceEnabled();

    void setBluetoothEnabled(boolean isBluetoothEnabled);
    boolean isBluetoothEnabled();

    /**
     * The form ids are a mutable List<Long>, so the same caution about copies applies.
     */
    void setFormIds(List<Long> formIds);
    List<Long> getFormIds();

    long getRefreshTimestamp();
    void setGpsEnabled(boolean enabled);
    boolean isGpsEnabled();

    boolean isRouteVisible();

    boolean isTrackingPaused();

    void setLockScreenStyle(LockScreenStyle style);
    LockScreenStyle getLockScreenStyle();

    void setLocationTracking(boolean locationTracking);
    boolean isLocationTracking();

    boolean isDefaultEld();

    /**
     * A Joda Duration; getBreakLength and setBreakLength below hold a raw long instead.
     */
    Duration getBreakDuration();
    void setBreakDuration(Duration breakDuration);

    /**
     * The zone is a Joda DateTimeZone, and the day start is a LocalTime, which is a time of day
     * with no date or zone.
     */
    DateTimeZone getTimeZone();
    void setTimeZone(DateTimeZone timeZone);

    LocalTime getDayStartTime();
    void setDayStartTime(LocalTime dayStartTime);

    int getPageSize();

    void setPageSize(int pageSize);

    String getPhoneNumber();

    String getEmailAddress();

    String getSignature();

    String getLicenseNumber();
    void setLanguage(String language);
    String getLanguage();

    void setAutoSync(boolean autoSync);
    boolean isAutoSync();

    void setSyncOnWifi(boolean syncOnWifi);
    boolean isSyncOnWifi();

    OdometerUnits getOdometerUnits();
    void setOdometerUnits(OdometerUnits odometerUnits);

    void setMaxRetries(int maxRetries);

    void setFirstRun(boolean firstRun);
    boolean isFirstRun();

    boolean isPinRequired();

    void setVehicleNumber(String vehicleNumber);

    boolean isEmailReports();

    boolean isShowHelp();

    boolean isUsbConnected();

    void setUsbConnected(boolean usbConnected);

    boolean isRoundingEnabled();

    void setEnabled(boolean enabled);
    boolean isEnabled();

    boolean isAlertOnViolation();

    int getRetryCount();

    boolean isDebugMode();

    void resetPreferences();

    /** Re-reads the preferences after the store changed underneath, e.g. by a sync. */
    void reload();

    /** The local id of the vehicle the user selected, 0 when none. */
    long getVehicleId();
    void setVehicleId(long vehicleId);

    /**
     * Visibility set ids are a primitive long[]; arrays are mutable, so a caller should not assume
     * it holds its own copy.
     */
    long[] getVisibilitySetIds();
    void setVisibilitySetIds(long[] visibilitySetIds);

    boolean isHosEnabled();
    boolean isWorkOrderEnabled();
    boolean isJobSiteEnabled();
    boolean isVbusDataSyncEnabled();

    /** Whether log-in and log-out events are recorded for this user. */
    boolean shouldLogAuthEvents();

    boolean isPersonalConveyance();
    void setPersonalConveyance(boolean personalConveyance);
    boolean isYardMovesActive();
    void setYardMovesActive(boolean yardMovesActive);
    boolean isAuthorizedYardMoves();
    boolean isOffRoad();
    void setOffRoad(boolean offRoad);
    boolean isTollRoad();
    void setTollRoad(boolean tollRoad);
    boolean isPersonalUseViolation();
    void setPersonalUseViolation(boolean personalUseViolation);
    boolean isAssetEventOnBreakEnabled();
    boolean isBreakOverAlertEnabled();
    boolean isVehicleSelectionRequired();
    boolean isLockScreenSuppressed();
    void setLockScreenSuppressed(boolean suppressed);
    boolean isOffDutyOnLogoutEnabled();
    boolean isCommandAlkonEnabled();
    boolean isDriver();
    boolean isEditOnGridEnabled();
    boolean isLogEditingEnabled();
    boolean isShowAllEvents();
    void setShowAllEvents(boolean showAllEvents);
    boolean isDriverEditingEnabled();
    boolean isAutoDrivingEditEnabled();
    boolean isSessionActive();
    boolean isTutorialDone();
    boolean isPerformIntrastate();
    boolean isEditDrivingTimeEnabled();
    void setEditDrivingTimeEnabled(boolean editDrivingTimeEnabled);
    boolean isExpired();
    void setExpired(boolean expired);
    /**
     * This and the home-terminal, deferral, reset, grid-editing and work-order booleans below use
     * get rather than is getters.
     */
    boolean getIncludeEdits();
    void setRouteVisible(boolean routeVisible);
    void setRefreshInterval(int refreshInterval);
    String getTimeFormat();
    long getBreakLength();
    void setBreakLength(long breakLength);
    /** The length of the break the driver started (the break span's limit). */
    Duration getDriveLimit();
    String getManifestNumber();
    void setManifestNumber(String manifestNumber);
    String getShipperCommodity();
    void setShipperCommodity(String shipperCommodity);
    int getLookbackDays();
    long getCarrierId();
    State getLicenseState();
    String getMalfunctionKey();
    boolean isVbusSpeedOverridden();
    int getVbusSpeedOverride();
    boolean hasAobrdSpeedThreshold();
    int getSpeedThresholdAobrd();
    List<Long> getAttachedTrailerIds();
    List<Long> getAttachedAssetIds();
    void saveDriverSignature(String signature);
    void saveMechanicSignature(String signature);
    int getGridViewEditingIncrement();
    void setGridViewEditingIncrement(int increment);
    void setSignature(String signature);
    void setPerformIntrastate(boolean performIntrastate);
    /**
     * The home terminal address is split into four plain Strings; its state is a String here, not
     * the State enum that getState and getLicenseState return.
     */
    String getHomeTerminalStreet();
    void setHomeTerminalStreet(String street);
    String getHomeTerminalCity();
    void setHomeTerminalCity(String city);
    String getHomeTerminalState();
    void setHomeTerminalState(String state);
    String getHomeTerminalZip();
    void setHomeTerminalZip(String zip);
    boolean getUseCanDeferral();
    void setUseCanDeferral(boolean useCanDeferral);
    boolean getUse34HourReset();
    void setUse34HourReset(boolean use34HourReset);
    boolean getUseGridViewEditing();
    void setUseGridViewEditing(boolean useGridViewEditing);
    boolean getWorkOrderDisplayAllUsers();
    void setWorkOrderDisplayAllUsers(boolean displayAllUsers);
    boolean getWorkOrderDisplayClosed();
    void setWorkOrderDisplayClosed(boolean displayClosed);
    /**
     * The USA and Canada cycles are Cycle values kept apart from the primary, secondary and
     * tertiary slots above.
     */
    Cycle getUsaCycle();
    void setUsaCycle(Cycle cycle);
    Cycle getCanadaCycle();
    /** The user id that unidentified-driver records are kept under. */
    long getUnidentifiedDriverId();
}
