/*
 * Maps work order check-in/check-out rows to WorkOrderCheckInOut objects and back, and finds the
 * check-ins still open. Both times are stored as epoch milliseconds, and a check_out of 0 marks a
 * check-in that has not been closed. fromCursor and toContentValues are the hooks ModelProvider
 * calls. They delegate to the typed readCheckInOut and toContentValues methods, which are the only
 * places column names are matched to fields.
 */
package com.solnonia.vtlib.provider.asset;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.hos.model.IModel;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.model.impl.WorkOrderCheckInOut;
import com.solnonia.vtlib.provider.VtProviderContract;

import java.util.List;

import org.joda.time.DateTime;

public final class WorkOrderCheckProvider extends ModelProvider {
    public WorkOrderCheckProvider(Context context) {
        super(context, VtProviderContract.WorkorderCheckTable.HELPER.getContentUri(), VtProviderContract.WorkorderCheckTable.HELPER.getColumns());
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return readCheckInOut(cursor);
    }

    @Override
    public ContentValues toContentValues(IModel model) {
        return toContentValues((WorkOrderCheckInOut) model);
    }

    // Returns the check-in that has not been checked out yet.
    public final WorkOrderCheckInOut getAuthority() {
        // Both bounds are passed as the string "0". No sort order is given, so when several
        // check-ins are open, the provider decides which one comes back first.
        return (WorkOrderCheckInOut) readFirstAndClose(resolveAuthority().query(VtProviderContract.WorkorderCheckTable.HELPER.getContentUri(), null, "check_in > ? AND check_out = ?", new String[] {"0", "0"}, null));
    }

    public WorkOrderCheckInOut readCheckInOut(Cursor cursor) {
        WorkOrderCheckInOut workOrderCheckInOut = new WorkOrderCheckInOut();
        // An open check-out comes back as a DateTime at the epoch (millis 0), not as null. Callers
        // tell open from closed by that zero value.
        workOrderCheckInOut.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        workOrderCheckInOut.setCheckIn(new DateTime(cursor.getLong(cursor.getColumnIndex("check_in"))));
        workOrderCheckInOut.setCheckOut(new DateTime(cursor.getLong(cursor.getColumnIndex("check_out"))));
        workOrderCheckInOut.setUserEmail(cursor.getString(cursor.getColumnIndex("user_email")));
        workOrderCheckInOut.setWorkOrderId(cursor.getLong(cursor.getColumnIndex("workorder_id")));
        return workOrderCheckInOut;
    }

    public ContentValues toContentValues(WorkOrderCheckInOut workOrderCheckInOut) {
        // The _id is not written, so the row id is left to the provider on insert. A null check-in
        // or check-out time throws NullPointerException on getMillis.
        ContentValues contentValues = new ContentValues();
        contentValues.put("check_in", Long.valueOf(workOrderCheckInOut.getCheckIn().getMillis()));
        contentValues.put("check_out", Long.valueOf(workOrderCheckInOut.getCheckOut().getMillis()));
        contentValues.put("user_email", workOrderCheckInOut.getUserEmail());
        contentValues.put("workorder_id", Long.valueOf(workOrderCheckInOut.getWorkOrderId()));
        return contentValues;
    }

    public final List<WorkOrderCheckInOut> findAllForWorkOrder(WorkOrder workOrder) {
        // Matches on the work order's local id, not its server id. Results are sorted oldest
        // check-in first.
        return readListAndClose(resolveAuthority().query(VtProviderContract.WorkorderCheckTable.HELPER.getContentUri(), null, "workorder_id=?", new String[] {String.valueOf(workOrder.getLocalId())}, "check_in ASC"));
    }

    public final WorkOrderCheckInOut findOpenForWorkOrder(WorkOrder workOrder) {
        // Applies the same open rule as getAuthority but limited to one work order's local id. The
        // ascending sort means the oldest open check-in is returned when more than one exists.
        return (WorkOrderCheckInOut) readFirstAndClose(resolveAuthority().query(VtProviderContract.WorkorderCheckTable.HELPER.getContentUri(), null, "workorder_id = ? AND check_in > 0 AND check_out = 0", new String[] {String.valueOf(workOrder.getLocalId())}, "check_in ASC"));
    }
}
