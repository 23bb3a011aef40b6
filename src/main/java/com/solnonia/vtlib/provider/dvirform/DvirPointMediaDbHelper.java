/*
 * Binds MediaProvider to the DVIR point-to-media table; DvirPointRepository uses it to load and
 * sync the media of each point.
 */
package com.solnonia.vtlib.provider.dvirform;

import android.content.Context;

import com.solnonia.vtlib.provider.VtProviderContract;

public final class DvirPointMediaDbHelper extends MediaProvider {

    public DvirPointMediaDbHelper(Context context) {
        super(
                context,
                VtProviderContract.DvirPointToMediaTable.HELPER.getContentUri(),
                VtProviderContract.DvirPointToMediaTable.HELPER.getColumns()
        );
    }
}
