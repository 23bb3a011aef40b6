/*
 * Binds the shared MediaProvider behaviour to the DVIR form media map table by passing that
 * table's content URI and column set to the base constructor.
 */
package com.solnonia.vtlib.provider.dvirform;

import android.content.Context;

import com.solnonia.vtlib.provider.VtProviderContract;

public final class DvirFormMediaDbHelper extends MediaProvider {

    public DvirFormMediaDbHelper(Context context) {
        super(
                context,
                VtProviderContract.DvirFormMediaMapTable.HELPER.getContentUri(),
                VtProviderContract.DvirFormMediaMapTable.HELPER.getColumns()
        );
    }
}
