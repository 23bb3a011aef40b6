package com.solnonia.vtlib.sync

import android.content.Context
import com.solnonia.vtlib.api.ModelRequest
import com.solnonia.vtlib.authentication.account.AccountGeneral
import com.solnonia.vtlib.model.impl.DvirForm
import com.solnonia.vtlib.provider.asset.RequestMetricProvider
import com.solnonia.vtlib.provider.dvirform.DvirFormRepository
import com.solnonia.vtlib.sync.model.ObjectType
import com.solnonia.vtlib.util.AccountPropertyReader

/** Syncs the filled-in DVIR forms. */
class DvirFormRecordSync(
    context: Context,
    accountGeneral: AccountGeneral,
    accountPropertyUtil: AccountPropertyReader,
    apiRequest: ModelRequest<DvirForm>,
    dbHelper: DvirFormRepository,
    requestMetricDbHelper: RequestMetricProvider
) : BaseSyncAdapter<DvirForm>(context, accountGeneral, accountPropertyUtil, ObjectType.DVIR_FORM_RECORD, apiRequest, dbHelper, requestMetricDbHelper)
