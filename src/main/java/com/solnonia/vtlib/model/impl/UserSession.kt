/*
 * Holds the in-memory state of one session: its account, preferences, visibility set ids, HOS
 * update manager and the other sessions logged in alongside it. Flags such as dirty, syncing,
 * paused and online live only in this object. The background flag is read and written on the
 * IVtAccount, so every session built on the same account object sees it. Sessions sort by account
 * name, ignoring case.
 */
package com.solnonia.vtlib.model.impl

import android.accounts.Account
import com.solnonia.vtlib.model.IHosAlgUpdateManager
import com.solnonia.vtlib.model.IHosAlgorithm
import com.solnonia.vtlib.model.IUserPreferenceUtil
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.IVtAccount
import org.joda.time.DateTime

/**
 * A logged-in driver, or the device session of the primary account (isDemo) while no driver is
 * logged in. isForeground is true for the session the screens
 * show (foreground); isSubscribed for the driving (primary) driver of a team, the background session.
 * isOffline is true when HOS is kept for the session.
 */
class UserSession(
    private val account: Account,
    private val vtAccount: IVtAccount,
    private val userPreferenceUtil: IUserPreferenceUtil,
    private val visibilitySetIds: LongArray,
    private val deviceSession: Boolean
) : IUserSession {

    /**
     * Must be set with setHosAlgUpdateManager before getHosAlgUpdateManager or getHosAlgorithm is
     * called. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var updateManager: IHosAlgUpdateManager

    private var loggedInSessions: Set<IUserSession> = emptySet()
    private var foreground = false
    private var dirty = false
    private var syncing = false
    private var paused = false
    private var online = false
    private var active = false
    private var selected = false
    private var lastActive: DateTime? = null
    private var loginTime: DateTime? = null

    override fun setDirty(dirty: Boolean) { this.dirty = dirty }
    override fun isDirty() = dirty
    override fun setSyncing(syncing: Boolean) { this.syncing = syncing }
    override fun isSyncing() = syncing
    override fun setPaused(isPaused: Boolean) { paused = isPaused }
    override fun isPaused() = paused
    override fun setOnline(online: Boolean) { this.online = online }
    override fun isConnected() = online
    override fun setActive(active: Boolean) { this.active = active }
    override fun setSelected(isSelected: Boolean) { selected = isSelected }
    override fun setLastActive(lastActive: DateTime?) { this.lastActive = lastActive }
    override fun setLoginTime(loginTime: DateTime?) { this.loginTime = loginTime }
    override fun getLastSyncTime(): DateTime? = null
    override fun getExpiryTime(): DateTime? = null

    override fun setForeground(foreground: Boolean) { this.foreground = foreground }
    override fun isForeground() = foreground
    override fun setBackground(background: Boolean) = vtAccount.setBackground(background)
    override fun isSubscribed() = vtAccount.isBackgroundService

    override fun setLinkedSessions(sessions: Set<out IUserSession>) = setLoggedInSessions(sessions)
    /**
     * Keeps the given set itself, not a copy, so later changes to a mutable set passed in show up
     * here.
     */
    override fun setLoggedInSessions(sessions: Set<out IUserSession>) { loggedInSessions = sessions }
    override fun getLoggedInSessions(): Set<IUserSession> = loggedInSessions
    /**
     * Builds a new LinkedHashSet of the logged-in sessions except this one, keeping their order.
     * From session A with {A, B} logged in, the result is {B}. getActiveSessions returns the same
     * result.
     */
    override fun getLinkedSessions(): Set<IUserSession> = loggedInSessions.filterTo(LinkedHashSet()) { it != this }
    override fun getActiveSessions(): Set<IUserSession> = linkedSessions

    /**
     * True only when this is not the device session and the preferences report HOS enabled.
     */
    override fun isOffline() = !deviceSession && userPreferenceUtil.isHosEnabled
    override fun isDemo() = deviceSession
    fun setHosAlgUpdateManager(manager: IHosAlgUpdateManager) { updateManager = manager }
    override fun getHosAlgUpdateManager() = updateManager
    override fun getHosAlgorithm(): IHosAlgorithm = updateManager.hosAlgorithm
    override fun getVtAccount() = vtAccount
    override fun getUserPreferenceUtil() = userPreferenceUtil
    override fun getAccount() = account
    override fun getAccountName(): String = account.name
    override fun getVisibilitySetIds() = visibilitySetIds

    /**
     * Compares account names ignoring case, so "Smith" and "smith" rank equal. A sorted set keeps
     * only one of two such sessions.
     */
    override fun compareTo(other: IUserSession) = accountName.compareTo(other.accountName, ignoreCase = true)
}
