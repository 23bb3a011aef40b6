/*
 * Converts work orders to and from provider rows, and for each work order also loads and writes
 * its field rows and media rows keyed by the work order's local id. On insert and update, the work
 * order's own operation is appended to the batch first. Its position is then handed to the field
 * and media helpers so their operations can point back to it. Deletes first look up the stored
 * signature path and remove that file, then delete the row. Reads run extra queries per work
 * order, one for media and one for fields, on top of the main cursor.
 */
package com.solnonia.vtlib.provider.asset;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.solnonia.hos.model.IModel;
import com.solnonia.hos.model.impl.RestState;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.provider.VtProviderContract;

import java.io.File;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Reads and writes work orders together with their field rows and media rows, both keyed by the
 * work order's local id. It also removes the signature file when a row is deleted.
 */
public final class WorkOrderProvider extends ModelProvider {
    private final WorkOrderMediaDbHelper mediaDbHelper;

    public WorkOrderProvider(Context context, WorkOrderMediaDbHelper workOrderMediaDbHelper) {
        super(context, VtProviderContract.WorkorderTable.HELPER.getContentUri(), VtProviderContract.WorkorderTable.HELPER.getColumns());
        this.mediaDbHelper = workOrderMediaDbHelper;
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return readWorkOrder(cursor);
    }

    @Override
    public ContentValues toContentValues(IModel model) {
        return toContentValues((WorkOrder) model);
    }

    @Override
    public void addInsert(List list, IModel model) {
        addOperations(list, (WorkOrder) model);
    }

    @Override
    public void addUpdateWithOptions(List list, IModel model, boolean firstFlag, boolean secondFlag) {
        addOperationsWithFlags(list, (WorkOrder) model, firstFlag, secondFlag);
    }

    public WorkOrder readWorkOrder(Cursor cursor) {
        WorkOrder workOrder = new WorkOrder();
        // The inherited reader fills the common columns first. Local id must be set before the
        // media and field lookups below use it.
        readInto(cursor, workOrder);
        workOrder.setActualStartTime(new DateTime(cursor.getLong(cursor.getColumnIndex("actual_start_time"))));
        workOrder.setActualStopTime(new DateTime(cursor.getLong(cursor.getColumnIndex("actual_stop_time"))));
        String comment = cursor.getString(cursor.getColumnIndex("comment"));
        workOrder.setComment(comment);
        workOrder.setCompleteTime(new DateTime(cursor.getLong(cursor.getColumnIndex(VtProviderContract.WorkorderTable.HELPER.getCompleteTime()))));
        String description = cursor.getString(cursor.getColumnIndex("description"));
        workOrder.setDescription(description);
        workOrder.setJobsiteId(cursor.getLong(cursor.getColumnIndex("jobsite_id")));
        workOrder.setRequestedStartTime(new DateTime(cursor.getLong(cursor.getColumnIndex(VtProviderContract.WorkorderTable.HELPER.getRequestedStartTime()))));
        String signatureFilename = cursor.getString(cursor.getColumnIndex("signature_filename"));
        // An empty or null filename leaves the model's own default untouched rather than storing
        // an empty string.
        if (!TextUtils.isEmpty(signatureFilename)) {
            workOrder.setSignatureFilename(signatureFilename);
        }
        workOrder.setTotalTimeWorked(new Duration(cursor.getLong(cursor.getColumnIndex("total_time_worked"))));
        // A NULL user column leaves the user server id unset instead of reading it as 0.
        if (!cursor.isNull(cursor.getColumnIndex(VtProviderContract.CommonColumns.NAMES.getUserId()))) {
            workOrder.setUserServerId(Long.valueOf(cursor.getLong(cursor.getColumnIndex(VtProviderContract.CommonColumns.NAMES.getUserId()))));
        }
        workOrder.setViewTimestamp(new DateTime(cursor.getLong(cursor.getColumnIndex("view_timestamp"))));
        // Each row read here runs further queries. Reading a list of N work orders therefore costs
        // N media queries and N field queries.
        workOrder.setMedia(this.mediaDbHelper.findByEventId(workOrder.getLocalId()));
        FieldRowMapper fieldRowMapper = FieldRowMapper.INSTANCE;
        ContentResolver resolver = resolveAuthority();
        Uri workorderFieldUri = VtProviderContract.WorkorderTable.HELPER.getWorkorderFieldUri();
        workOrder.setFields(fieldRowMapper.queryFieldMap(resolver, workorderFieldUri, "workorder_id", workOrder.getLocalId()));
        return workOrder;
    }

    public ContentValues toContentValues(WorkOrder workOrder) {
        ContentValues values = toValues(workOrder);
        values.put("actual_start_time", Long.valueOf(workOrder.getActualStartTime().getMillis()));
        values.put("actual_stop_time", Long.valueOf(workOrder.getActualStopTime().getMillis()));
        values.put("comment", workOrder.getComment());
        values.put(VtProviderContract.WorkorderTable.HELPER.getCompleteTime(), Long.valueOf(workOrder.getCompleteTime().getMillis()));
        values.put("description", workOrder.getDescription());
        values.put("jobsite_id", Long.valueOf(workOrder.getJobsiteId()));
        values.put(VtProviderContract.WorkorderTable.HELPER.getRequestedStartTime(), Long.valueOf(workOrder.getRequestedStartTime().getMillis()));
        // NULL is written explicitly so that clearing the signature on an update overwrites the
        // old filename instead of leaving it in place.
        if (workOrder.getSignatureFilename() == null) {
            values.putNull("signature_filename");
        } else {
            values.put("signature_filename", workOrder.getSignatureFilename());
        }
        Duration totalTimeWorked = workOrder.getTotalTimeWorked();
        values.put("total_time_worked", Long.valueOf(totalTimeWorked.getMillis()));
        if (workOrder.getUserServerId() == null) {
            values.putNull(VtProviderContract.CommonColumns.NAMES.getUserId());
        } else {
            values.put(VtProviderContract.CommonColumns.NAMES.getUserId(), workOrder.getUserServerId());
        }
        values.put("view_timestamp", Long.valueOf(workOrder.getViewTimestamp().getMillis()));
        return values;
    }

    public final List<WorkOrder> findCompleted(long userServerId) {
        // A complete time above 0 means completed. Rows in the DELETING rest state are skipped.
        // Together with findPending, this splits a user's non-deleting rows by complete time: >0
        // here, =0 there.
        String selection = VtProviderContract.CommonColumns.NAMES.getUserId() + "=? and " + VtProviderContract.CommonColumns.NAMES.getRestState() + "!=? and " + VtProviderContract.WorkorderTable.HELPER.getCompleteTime() + ">0";
        String[] selectionArgs = new String[]{String.valueOf(userServerId), RestState.DELETING.name()};
        return readListAndClose(resolveAuthority().query(VtProviderContract.WorkorderTable.HELPER.getContentUri(), null, selection, selectionArgs, null));
    }

    public final List<WorkOrder> findPending(long userServerId) {
        // Pending is the complement of findCompleted: same user and rest-state filter, but
        // complete time exactly 0.
        String selection = VtProviderContract.CommonColumns.NAMES.getUserId() + "=? and " + VtProviderContract.CommonColumns.NAMES.getRestState() + "!=? and " + VtProviderContract.WorkorderTable.HELPER.getCompleteTime() + "=0";
        String[] selectionArgs = new String[]{String.valueOf(userServerId), RestState.DELETING.name()};
        return readListAndClose(resolveAuthority().query(VtProviderContract.WorkorderTable.HELPER.getContentUri(), null, selection, selectionArgs, null));
    }

    public void addOperationsWithFlags(List<ContentProviderOperation> list, WorkOrder workOrder, boolean firstFlag, boolean secondFlag) {
        // Both flags pass straight through to the base update. The index below must be read before
        // any field or media operations are appended, or it would point at the wrong operation.
        super.addUpdateWithOptions(list, workOrder, firstFlag, secondFlag);
        // Index of the operation just added for the work order itself.
        int size = list.size() - 1;
        FieldRowMapper fieldRowMapper = FieldRowMapper.INSTANCE;
        ContentResolver resolver = resolveAuthority();
        Uri workorderFieldUri = VtProviderContract.WorkorderTable.HELPER.getWorkorderFieldUri();
        // On update, the field helper gets no back-reference index, because the work order's local
        // id is already known. Only the media sync receives the position.
        fieldRowMapper.replaceFieldInserts(list, resolver, workorderFieldUri, "workorder_id", workOrder);
        this.mediaDbHelper.syncMedia(list, workOrder.getMedia(), workOrder.getLocalId(), size);
    }

    public void addOperations(List<ContentProviderOperation> list, WorkOrder workOrder) {
        // On insert, the row id is unknown until the batch runs. So both field and media
        // operations receive the position of the work order's insert, for example 3 when three
        // operations were already in the list.
        super.addInsert(list, workOrder);
        // Index of the operation just added for the work order itself.
        int size = list.size() - 1;
        FieldRowMapper fieldRowMapper = FieldRowMapper.INSTANCE;
        ContentResolver resolver = resolveAuthority();
        Uri workorderFieldUri = VtProviderContract.WorkorderTable.HELPER.getWorkorderFieldUri();
        fieldRowMapper.addFieldInserts(list, resolver, workorderFieldUri, "workorder_id", workOrder, size);
        this.mediaDbHelper.syncMedia(list, workOrder.getMedia(), workOrder.getLocalId(), size);
    }

    // Removes the signature file before the row is deleted.
    @Override
    public int deleteById(long id) {
        deleteFile(getSignatureFilenameById(id));
        return super.deleteById(id);
    }

    @Override
    public int deleteByRemoteId(long remoteId) {
        // The filename is looked up by server id before the row is deleted, since afterwards
        // nothing is left to query.
        deleteFile(getSignatureFilenameByRemoteId(remoteId));
        return super.deleteByRemoteId(remoteId);
    }

    private final boolean deleteFile(String path) {
        // Returns false for a null path or a file that does not exist. Both delete methods ignore
        // the result and delete the row anyway.
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                return file.delete();
            }
        }
        return false;
    }

    public final String getSignatureFilenameById(long id) {
        return getSignatureFilename(id, "_id");
    }

    public final String getSignatureFilenameByRemoteId(long remoteId) {
        return getSignatureFilename(remoteId, VtProviderContract.CommonColumns.NAMES.getServerId());
    }

    public final String getSignatureFilename(long id, String idSelection) {
        // idSelection is a column name concatenated into the selection, either _id or the
        // server-id column. The id itself is bound as an argument.
        Cursor cursor = resolveAuthority().query(VtProviderContract.WorkorderTable.HELPER.getContentUri(), new String[] {"signature_filename"}, idSelection + "=?", new String[] {String.valueOf(id)}, null);
        // Column 0 is signature_filename, the only column projected. With no matching row, or a
        // NULL stored value, the result is null and deleteFile does nothing.
        String signatureFilename = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return signatureFilename;
    }
}
