package com.solnonia.vtlib.sync

import android.content.Context
import com.solnonia.vtlib.api.UserPreferenceApi
import com.solnonia.vtlib.authentication.account.AccountGeneral
import com.solnonia.vtlib.model.IUserPreference
import com.solnonia.vtlib.provider.asset.RequestMetricProvider
import com.solnonia.vtlib.provider.asset.UserPreferenceProvider
import com.solnonia.vtlib.sync.model.ObjectType
import com.solnonia.vtlib.util.AccountPropertyReader

/** Syncs the user's preferences. */
class UserPreferenceSync(
    context: Context,
    accountGeneral: AccountGeneral,
    accountPropertyUtil: AccountPropertyReader,
    apiRequest: UserPreferenceApi,
    dbHelper: UserPreferenceProvider,
    requestMetricDbHelper: RequestMetricProvider
) : BaseSyncAdapter<IUserPreference>(context, accountGeneral, accountPropertyUtil, ObjectType.USER_PREFERENCE, apiRequest, dbHelper, requestMetricDbHelper)
