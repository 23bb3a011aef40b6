package com.solnonia.vtlib.sync

import android.content.Context
import com.solnonia.vtlib.api.DriverDailyDocumentUploader
import com.solnonia.vtlib.authentication.account.AccountGeneral
import com.solnonia.vtlib.model.impl.DriverDailyDocument
import com.solnonia.vtlib.provider.asset.DriverDailyDocumentDbHelper
import com.solnonia.vtlib.provider.asset.RequestMetricProvider
import com.solnonia.vtlib.sync.model.ObjectType
import com.solnonia.vtlib.util.AccountPropertyReader

/** Syncs the driver's daily documents; their photos go up with them. */
class DriverDailyDocumentSync(
    context: Context,
    accountGeneral: AccountGeneral,
    accountPropertyUtil: AccountPropertyReader,
    apiRequest: DriverDailyDocumentUploader,
    dbHelper: DriverDailyDocumentDbHelper,
    requestMetricDbHelper: RequestMetricProvider
) : BaseSyncAdapter<DriverDailyDocument>(context, accountGeneral, accountPropertyUtil, ObjectType.DRIVER_DAILY_DOCUMENT, apiRequest, dbHelper, requestMetricDbHelper)
