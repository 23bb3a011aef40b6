/*
 * Binds MediaProvider to the DVIR signature table by passing that table's content URI and columns
 * to the base constructor.
 */
package com.solnonia.vtlib.provider.dvirform;

import android.content.Context;

import com.solnonia.vtlib.provider.VtProviderContract;

public final class DvirSignatureDbHelper extends MediaProvider {

    public DvirSignatureDbHelper(Context context) {
        super(
                context,
                VtProviderContract.DvirSignatureTable.HELPER.getContentUri(),
                VtProviderContract.DvirSignatureTable.HELPER.getColumns()
        );
    }
}
