package com.solnonia.vtlib.sync

import android.content.Context
import com.solnonia.vtlib.api.ConfigApi
import com.solnonia.vtlib.authentication.account.AccountGeneral
import com.solnonia.vtlib.model.impl.EldMalfunction
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider
import com.solnonia.vtlib.provider.asset.RequestMetricProvider
import com.solnonia.vtlib.sync.model.ObjectType
import com.solnonia.vtlib.util.AccountPropertyReader

/** Syncs the ELD malfunction and diagnostic records. */
class EldMalfunctionSync(
    context: Context,
    accountGeneral: AccountGeneral,
    accountPropertyUtil: AccountPropertyReader,
    apiRequest: ConfigApi,
    dbHelper: EldMalfunctionProvider,
    requestMetricDbHelper: RequestMetricProvider
) : BaseSyncAdapter<EldMalfunction>(context, accountGeneral, accountPropertyUtil, ObjectType.ELD_MALFUNCTION, apiRequest, dbHelper, requestMetricDbHelper)
