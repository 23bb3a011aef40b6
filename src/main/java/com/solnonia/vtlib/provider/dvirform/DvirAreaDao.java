/*
 * Maps DVIR area rows to and from DvirArea models, and builds batched ContentProviderOperation
 * lists that save an area together with its points. Reading goes through fromCursor, which fills
 * the base model fields, then the area columns, then loads the area's points from
 * DvirPointRepository and sorts them with PointComparator. Writing goes through the overridden
 * addInsert and addUpdateWithOptions. Each appends the area operation through the base class and
 * then calls saveChildPoints with that operation's list index. Point inserts can then
 * back-reference the area id, so the order of the shared operations list matters.
 * insertAreaOperation covers an area whose form is being inserted in the same batch.
 */
package com.solnonia.vtlib.provider.dvirform;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.LongSparseArray;

import com.solnonia.hos.model.IModel;
import com.solnonia.hos.model.impl.RestState;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.provider.VtProviderContract;
import com.solnonia.vtlib.provider.asset.ModelProvider;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DvirAreaDao extends ModelProvider {
    /**
     * Point repository used both to load an area's points and to append point operations to the
     * same batch.
     */
    private final DvirPointRepository dvirPointDbHelper;

    public DvirAreaDao(@NotNull Context context, @NotNull DvirPointRepository dvirPointDbHelper) {
        super(context, VtProviderContract.DvirAreaTable.HELPER.getContentUri(), VtProviderContract.DvirAreaTable.HELPER.getColumns());
        this.dvirPointDbHelper = dvirPointDbHelper;
    }

    /**
     * The cast means any model that is not a DvirArea fails here with a ClassCastException.
     */
    @Override
    public ContentValues toContentValues(IModel model) {
        return toValues((DvirArea) model);
    }

    /**
     * Routed through addAreaOperations so that every base insert is followed by the area's point
     * operations.
     */
    @Override
    public void addInsert(List operations, IModel model) {
        addAreaOperations((List) operations, (DvirArea) model);
    }

    @Override
    public void addUpdateWithOptions(List operations, IModel model, boolean doNotResetRestState, boolean updateIfDirty) {
        addAreaOperationsWithFlags((List) operations, (DvirArea) model, doNotResetRestState, updateIfDirty);
    }

    /**
     * Points are looked up by the area's local id, the same value saveChildPoints stamps into
     * each point's area id.
     */
    public DvirArea fromCursor(@NotNull Cursor cursor) {
        DvirArea model = new DvirArea();
        readInto(cursor, (IModel) model);
        String string = cursor.getString(cursor.getColumnIndex("name"));
        model.setName(string);
        model.setDvirFormId(cursor.getLong(cursor.getColumnIndex("dvir_form_id")));
        model.setIndex(cursor.getInt(cursor.getColumnIndex("order_index")));
        // Points are sorted on a copy before being attached to the area
        List<DvirPoint> points = new ArrayList<>(this.dvirPointDbHelper.getPointsForDvir(model.getLocalId()));
        // Lists of zero or one point need no ordering, so the comparator is skipped.
        if (points.size() > 1) {
            CollectionsKt.sortWith(points, new PointComparator());
        }
        model.getDvirPoints().addAll(points);
        return model;
    }

    @NotNull
    public ContentValues toValues(@NotNull DvirArea model) {
        // Base model columns are filled first, and the area-specific columns are added on top of
        // the same ContentValues.
        ContentValues values = toValues((IModel) model);
        values.put("name", model.getName());
        values.put("dvir_form_id", Long.valueOf(model.getDvirFormId()));
        values.put("order_index", Integer.valueOf(model.getIndex()));
        return values;
    }

    @NotNull
    public final List<DvirArea> getAreasForForm(@NotNull DvirForm dvirForm) {
        // The form's local id is matched against dvir_form_id, and sorting on order_index returns
        // the areas in their stored order.
        Cursor query = resolveAuthority().query(VtProviderContract.DvirAreaTable.HELPER.getContentUri(), null, "dvir_form_id =?", new String[]{String.valueOf(dvirForm.getLocalId())}, "order_index ASC");
        return readListAndClose(query);
    }

    @Nullable
    public final DvirArea resolveArea(@NotNull DvirArea dvirArea) {
        DvirArea resolvedArea = null;
        if (dvirArea.getRemoteId() > 0) {
            resolvedArea = (DvirArea) findByRemoteId(dvirArea.getRemoteId());
        }
        if (resolvedArea == null) {
            return findArea(dvirArea.getDvirFormId(), dvirArea.getName());
        }
        return resolvedArea;
    }

    @Nullable
    public final DvirArea findArea(long dvirFormId, @NotNull String dvirAreaName) {
        String[] selectionArgs = new String[]{String.valueOf(dvirFormId), dvirAreaName};
        String selection = "dvir_form_id=? AND name=?";
        return (DvirArea) readFirstAndClose(resolveAuthority().query(getUri(), null, selection, selectionArgs, null));
    }

    /**
     * After the base insert, the last index in the list is handed to saveChildPoints as the
     * back-reference target for points of a not-yet-stored area.
     */
    public void addAreaOperations(@NotNull List<ContentProviderOperation> operations, @NotNull DvirArea model) {
        super.addInsert(operations, (IModel) model);
        saveChildPoints(operations, model, operations.size() - 1);
    }

    /**
     * The update path passes the same last index, so new points can still reference the area
     * operation when the area has no local id.
     */
    public void addAreaOperationsWithFlags(@NotNull List<ContentProviderOperation> operations, @NotNull DvirArea model, boolean doNotResetRestState, boolean updateIfDirty) {
        super.addUpdateWithOptions(operations, (IModel) model, doNotResetRestState, updateIfDirty);
        saveChildPoints(operations, model, operations.size() - 1);
    }

    // Stored points that are no longer part of the area get a delete operation
    private final void saveChildPoints(List<ContentProviderOperation> operations, DvirArea area, int dvirUpdateIndex) {
        // Existing points are keyed by local id, so a duplicate id keeps only the last point
        // read.
        List<DvirPoint> existingPointList = this.dvirPointDbHelper.getPointsForDvir(area.getLocalId());
        // Every stored point that an incoming point matches is removed from this map. The entries
        // left over are the stale points.
        LongSparseArray<DvirPoint> existingPointMap = new LongSparseArray<>(existingPointList.size());
        Iterable<DvirPoint> collection = existingPointList;
        for (DvirPoint point : collection) {
            existingPointMap.put(point.getLocalId(), point);
        }
        for (DvirPoint point2 : area.getDvirPoints()) {
            // Every incoming point is stamped with the area's local id. When that id is 0, new
            // points rely on the back reference instead.
            point2.setDvirAreaId(area.getLocalId());
            // A point without a local id may take over the id of a matching stored point, so it
            // is updated rather than inserted again.
            if (point2.getLocalId() == 0) {
                DvirPoint existingPoint = this.dvirPointDbHelper.getPreviousPoint(point2);
                if (existingPoint != null) {
                    point2.setLocalId(existingPoint.getLocalId());
                }
            }
            // A positive id, whether the point already had it or took it from a stored point,
            // means an update. The id is also dropped from the map so that the point is not
            // deleted below.
            if (point2.getLocalId() > 0) {
                this.dvirPointDbHelper.addUpdate(operations, point2);
                existingPointMap.remove(point2.getLocalId());
            } else {
                // New points are marked DIRTY before their insert operation is built.
                point2.setRestState(RestState.DIRTY);
                // While the area has no id yet, a point is inserted with a back reference to the
                // area operation; otherwise it goes through addPointOperations.
                if (area.getLocalId() == 0) {
                    this.dvirPointDbHelper.addPointInsert(operations, point2, dvirUpdateIndex);
                } else {
                    this.dvirPointDbHelper.addPointOperations(operations, point2);
                }
            }
        }
        // Each remaining key gets a delete operation. For example, if stored ids are 5, 6 and 7
        // and the area now holds points 5 and 7, only id 6 is deleted.
        int size = existingPointMap.size();
        for (int i = 0; i < size; i++) {
            long key = existingPointMap.keyAt(i);
            operations.add(ModelProvider.operationFactory.newDeleteOperation(this.dvirPointDbHelper.getUri(), key));
        }
    }

    /**
     * The area's dvir_form_id is taken at apply time from the result of the form insert at
     * dvirInsertIndexInList. All of the area's points are inserted with a back reference to the
     * area insert. Unlike saveChildPoints, no stored points are looked up or deleted.
     */
    public final void insertAreaOperation(@NotNull List<ContentProviderOperation> operations, @NotNull DvirArea model, int dvirInsertIndexInList) {
        ContentProviderOperation operation = ContentProviderOperation.newInsert(getUri()).withValues(toValues(model)).withValueBackReference("dvir_form_id", dvirInsertIndexInList).build();
        operations.add(operation);
        // The area insert was just appended, so its position is the last index. Each point's back
        // reference uses that position.
        int areaInsertIndexInList = operations.size() - 1;
        for (DvirPoint point : model.getDvirPoints()) {
            this.dvirPointDbHelper.addPointInsert(operations, point, areaInsertIndexInList);
        }
    }
}
