package com.solnonia.vtlib.sync

import android.content.Context
import com.solnonia.vtlib.api.TerminalApi
import com.solnonia.vtlib.authentication.account.AccountGeneral
import com.solnonia.vtlib.model.impl.Terminal
import com.solnonia.vtlib.provider.asset.RequestMetricProvider
import com.solnonia.vtlib.provider.asset.TerminalProvider
import com.solnonia.vtlib.sync.model.ObjectType
import com.solnonia.vtlib.util.AccountPropertyReader

/** Syncs the carrier's home terminals. */
class TerminalSync(
    context: Context,
    accountGeneral: AccountGeneral,
    accountPropertyUtil: AccountPropertyReader,
    apiRequest: TerminalApi,
    dbHelper: TerminalProvider,
    requestMetricDbHelper: RequestMetricProvider
) : BaseSyncAdapter<Terminal>(context, accountGeneral, accountPropertyUtil, ObjectType.TERMINAL, apiRequest, dbHelper, requestMetricDbHelper)
