package com.solnonia.vtlib.sync

import android.content.Context
import com.solnonia.vtlib.api.VbusDataApi
import com.solnonia.vtlib.authentication.account.AccountGeneral
import com.solnonia.vtlib.model.impl.VbusData
import com.solnonia.vtlib.provider.asset.RequestMetricProvider
import com.solnonia.vtlib.provider.asset.VbusDataProvider
import com.solnonia.vtlib.sync.model.ObjectType
import com.solnonia.vtlib.util.AccountPropertyReader

/** Syncs the vehicle bus readings. */
class VbusDataSync(
    context: Context,
    accountGeneral: AccountGeneral,
    accountPropertyUtil: AccountPropertyReader,
    apiRequest: VbusDataApi,
    dbHelper: VbusDataProvider,
    requestMetricDbHelper: RequestMetricProvider
) : BaseSyncAdapter<VbusData>(context, accountGeneral, accountPropertyUtil, ObjectType.VBUS_DATA, apiRequest, dbHelper, requestMetricDbHelper)
