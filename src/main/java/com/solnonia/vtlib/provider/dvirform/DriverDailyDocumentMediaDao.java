/*
 * Binds the shared MediaProvider behavior to the driver daily document media table by passing that
 * table's content URI and column list to the base class; there is no other logic.
 */
package com.solnonia.vtlib.provider.dvirform;

import android.content.Context;

import com.solnonia.vtlib.provider.VtProviderContract;

import org.jetbrains.annotations.NotNull;

public final class DriverDailyDocumentMediaDao extends MediaProvider {

    public DriverDailyDocumentMediaDao(@NotNull Context context) {
        super(context, VtProviderContract.DriverDailyDocumentMediaTable.HELPER.getContentUri(), VtProviderContract.DriverDailyDocumentMediaTable.HELPER.getColumns());
    }
}
