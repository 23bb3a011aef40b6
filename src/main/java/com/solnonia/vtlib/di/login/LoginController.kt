package com.solnonia.vtlib.di.login

import android.accounts.Account
import android.content.res.Resources
import com.solnonia.vtlib.authentication.account.AccountGeneral
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.IVtAccount
import com.solnonia.vtlib.model.impl.UserPreferenceUtil
import com.solnonia.vtlib.model.impl.UserSession
import com.solnonia.vtlib.model.impl.VtAccount
import com.solnonia.vtlib.preferences.UserPreferenceDataStore
import com.solnonia.vtlib.provider.asset.UserPreferenceProvider
import com.solnonia.vtlib.util.AccountPropertyReader

/**
 * Builds the session of a logged-in driver, or the device session of the primary account, with
 * its preferences and HOS update manager.
 */
class LoginController(
    private val accountGeneral: AccountGeneral,
    private val userPreferenceProvider: UserPreferenceProvider,
    private val accountPropertyReader: AccountPropertyReader,
    private val resources: Resources,
    private val loginState: LoginState
) {
    /** The session of a driver whose system account exists under vtAccount's name. */
    fun createSession(vtAccount: IVtAccount): IUserSession =
        create(accountGeneral.getAccount(vtAccount.accountName), vtAccount, false)

    /** The device session of the primary account; it stands for the device while no driver is logged in. */
    fun createPrimarySession(account: Account): IUserSession = create(account, VtAccount(account.name, false), true)

    private fun create(account: Account, vtAccount: IVtAccount, deviceSession: Boolean): IUserSession {
        val userId = accountGeneral.getUserId(account)
        val prefs = UserPreferenceUtil(resources, accountPropertyReader, UserPreferenceDataStore(userId, userPreferenceProvider))
        val session = UserSession(account, vtAccount, prefs, accountGeneral.getVisibilitySetIds(account), deviceSession)
        session.setHosAlgUpdateManager(loginState.createHosAlgUpdateManager(session))
        return session
    }
}
