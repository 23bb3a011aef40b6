package com.solnonia.vtlib.model;

import android.accounts.Account;

import java.util.Set;

import org.joda.time.DateTime;

/**
 * Sessions are Comparable, so implementations define the order used when sessions are sorted or
 * kept in sorted collections.
 */
public interface IUserSession extends Comparable<IUserSession> {

    void setDirty(boolean dirty);
    void setLastActive(DateTime lastActive);
    void setLoginTime(DateTime loginTime);
    void setSelected(boolean isSelected);
    void setSyncing(boolean syncing);
    void setPaused(boolean isPaused);
    void setOnline(boolean online);
    /**
     * The setter accepts a set of any IUserSession subtype, and the getter returns it as
     * Set<IUserSession>.
     */
    void setLinkedSessions(Set<? extends IUserSession> sessions);
    /** Every signed-in driver's session, this one included. */
    void setLoggedInSessions(Set<? extends IUserSession> sessions);
    void setActive(boolean active);
    /** Marks the session that the screens show. */
    void setForeground(boolean foreground);
    /** Marks the session of the driving (primary) driver, the one the vehicle services run for. */
    void setBackground(boolean background);

    DateTime getLastSyncTime();
    DateTime getExpiryTime();

    boolean isDirty();
    boolean isSyncing();
    boolean isConnected();
    boolean isPaused();
    boolean isForeground();
    boolean isOffline();
    boolean isSubscribed();

    IHosAlgorithm getHosAlgorithm();
    IHosAlgUpdateManager getHosAlgUpdateManager();
    IVtAccount getVtAccount();
    IUserPreferenceUtil getUserPreferenceUtil();
    /** The co-drivers: the other signed-in drivers' sessions. */
    Set<IUserSession> getLinkedSessions();
    Set<IUserSession> getActiveSessions();
    Set<IUserSession> getLoggedInSessions();

    Account getAccount();
    String getAccountName();
    boolean isDemo();
    /**
     * Uses the same long[] shape as Asset.getVisibilitySetIds.
     */
    long[] getVisibilitySetIds();
}
