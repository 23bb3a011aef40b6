package com.solnonia.vtlib.sync

import android.content.Context
import com.solnonia.vtlib.api.RecordsApi
import com.solnonia.vtlib.authentication.account.AccountGeneral
import com.solnonia.vtlib.model.impl.WorkOrder
import com.solnonia.vtlib.provider.asset.RequestMetricProvider
import com.solnonia.vtlib.provider.asset.WorkOrderProvider
import com.solnonia.vtlib.sync.model.ObjectType
import com.solnonia.vtlib.util.AccountPropertyReader

/** Syncs the work orders with their check-ins and media. */
class WorkOrderSync(
    context: Context,
    accountGeneral: AccountGeneral,
    accountPropertyUtil: AccountPropertyReader,
    apiRequest: RecordsApi,
    dbHelper: WorkOrderProvider,
    requestMetricDbHelper: RequestMetricProvider
) : BaseSyncAdapter<WorkOrder>(context, accountGeneral, accountPropertyUtil, ObjectType.WORK_ORDER, apiRequest, dbHelper, requestMetricDbHelper)
