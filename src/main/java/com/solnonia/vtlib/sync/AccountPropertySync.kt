/*
 * Syncs account properties for an account through the shared BaseSyncAdapter flow and changes only
 * three hooks. Deletes are turned off when the adapter is built. The retention date is fixed at
 * the Unix epoch. Server records are matched to local ones by name or remote id.
 */
package com.solnonia.vtlib.sync

import android.accounts.Account
import android.content.Context
import com.solnonia.vtlib.api.AccountPropertyApi
import com.solnonia.vtlib.authentication.account.AccountGeneral
import com.solnonia.vtlib.model.impl.AccountProperty
import com.solnonia.vtlib.provider.asset.AccountPropertyProvider
import com.solnonia.vtlib.provider.asset.RequestMetricProvider
import com.solnonia.vtlib.sync.model.ObjectType
import com.solnonia.vtlib.util.AccountPropertyReader
import org.joda.time.DateTime

class AccountPropertySync(
        context: Context,
        accountGeneral: AccountGeneral,
        accountPropertyApiRequest: AccountPropertyApi,
        accountPropertyDbHelper: AccountPropertyProvider,
        accountPropertyUtil: AccountPropertyReader,
        requestMetricDbHelper: RequestMetricProvider
) : BaseSyncAdapter<AccountProperty>(context, accountGeneral, accountPropertyUtil,
        ObjectType.ACCOUNT_PROPERTY, accountPropertyApiRequest, accountPropertyDbHelper,
        requestMetricDbHelper) {

    init {
        // Set in init, so the flag is already in place before any sync pass on this adapter.
        deletesEnabled = false
    }

    override fun getDataRetentionDate(account: Account): DateTime {
        // Returns millis 0 (the Unix epoch), not the sync-days window the other adapters compute.
        return DateTime(0L)
    }

    /**
     * The cast holds because the constructor only takes an AccountPropertyProvider as its database
     * helper.
     */
    override fun findExisting(serverModel: AccountProperty): AccountProperty? {
        // Matches on the property name or its remote id.
        return (dbHelper as AccountPropertyProvider).findByNameOrId(serverModel.name, serverModel.remoteId)
    }
}
