package com.solnonia.vtlib.sync

import android.content.Context
import com.solnonia.vtlib.api.UserApi
import com.solnonia.vtlib.authentication.account.AccountGeneral
import com.solnonia.vtlib.model.impl.User
import com.solnonia.vtlib.provider.asset.RequestMetricProvider
import com.solnonia.vtlib.provider.asset.UserProvider
import com.solnonia.vtlib.sync.model.ObjectType
import com.solnonia.vtlib.util.AccountPropertyReader

/** Syncs the users the account can see. */
class UserSync(
    context: Context,
    accountGeneral: AccountGeneral,
    accountPropertyUtil: AccountPropertyReader,
    apiRequest: UserApi,
    dbHelper: UserProvider,
    requestMetricDbHelper: RequestMetricProvider
) : BaseSyncAdapter<User>(context, accountGeneral, accountPropertyUtil, ObjectType.USER, apiRequest, dbHelper, requestMetricDbHelper)
