package com.solnonia.vtlib.sync

import android.accounts.Account
import com.solnonia.hos.model.IModel
import com.solnonia.hos.model.impl.ModelChanges

/** Fetches the given server ids and stores them, returning what the server sent. */
interface DataSync<T : IModel> {
    fun sync(account: Account, modelIds: List<Long>, updateBuilder: ModelChanges.Builder<T>): List<T>
}
