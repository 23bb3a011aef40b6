package com.solnonia.vtlib.sync

import android.content.Context
import com.solnonia.vtlib.api.JobSiteApi
import com.solnonia.vtlib.authentication.account.AccountGeneral
import com.solnonia.vtlib.model.impl.JobSite
import com.solnonia.vtlib.provider.asset.JobSiteProvider
import com.solnonia.vtlib.provider.asset.RequestMetricProvider
import com.solnonia.vtlib.sync.model.ObjectType
import com.solnonia.vtlib.util.AccountPropertyReader

/** Syncs the job sites. */
class JobSiteSync(
    context: Context,
    accountGeneral: AccountGeneral,
    accountPropertyUtil: AccountPropertyReader,
    apiRequest: JobSiteApi,
    dbHelper: JobSiteProvider,
    requestMetricDbHelper: RequestMetricProvider
) : BaseSyncAdapter<JobSite>(context, accountGeneral, accountPropertyUtil, ObjectType.JOB_SITE, apiRequest, dbHelper, requestMetricDbHelper)
