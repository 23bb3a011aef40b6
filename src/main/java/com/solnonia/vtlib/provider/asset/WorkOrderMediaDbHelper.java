package com.solnonia.vtlib.provider.asset;

import android.content.Context;

import com.solnonia.vtlib.provider.VtProviderContract;
import com.solnonia.vtlib.provider.dvirform.MediaProvider;

/**
 * Media provider bound to the work order media table. WorkOrderProvider uses it to read and sync
 * media by work order local id.
 */
public final class WorkOrderMediaDbHelper extends MediaProvider {
    public WorkOrderMediaDbHelper(Context context) {
        super(context, VtProviderContract.MediaWorkorderTable.HELPER.getContentUri(), VtProviderContract.MediaWorkorderTable.HELPER.getColumns());
    }
}
