package com.solnonia.vtlib.sync

import android.accounts.Account
import com.solnonia.vtlib.sync.model.ObjectType
import com.solnonia.vtlib.sync.model.SyncRequest

/** One object type's step of a sync pass, as SyncAdapter runs it. */
interface IDataSync {
    val objectType: ObjectType

    fun sync(account: Account, request: SyncRequest)
}
