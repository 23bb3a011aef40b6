/*
 * Maps DVIR point rows to DvirPoint models and back, and builds batched operations that write a
 * point followed by the sync of its media. Each read also loads the point's media through
 * DvirPointMediaDbHelper, keyed by the point's local id. Media sync takes the index of the last
 * operation in the list as the point's own operation, so the point's insert or update must be
 * appended just before it. Further queries look up points by area, by name, by remote id, or as
 * the latest earlier reading of the same point on the same equipment.
 */
package com.solnonia.vtlib.provider.dvirform;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.hos.model.IModel;
import com.solnonia.hos.model.impl.RestState;
import com.solnonia.vtlib.form.model.DvirPointType;
import com.solnonia.vtlib.form.view.TriStateValue;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.model.impl.DvirPointSeverity;
import com.solnonia.vtlib.provider.VtProviderContract;
import com.solnonia.vtlib.provider.asset.ModelProvider;
import com.solnonia.vtlib.util.EnumParser;

import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;

import org.joda.time.DateTime;

public final class DvirPointRepository extends ModelProvider<DvirPoint> {

    /**
     * Reads and syncs the media attached to each point.
     */
    private final DvirPointMediaDbHelper mediaDbHelper;

    /**
     * These overrides send the base class's hooks to the point-specific methods below.
     */
    @Override
    public ContentValues toContentValues(DvirPoint iModel) {
        return pointToValues((DvirPoint) iModel);
    }

    @Override
    public void addInsert(List list, DvirPoint iModel) {
        addPointOperations(list, (DvirPoint) iModel);
    }

    @Override
    public void addUpdateWithOptions(List list, DvirPoint iModel, boolean firstOption, boolean secondOption) {
        addPointOperationsWithFlags(list, (DvirPoint) iModel, firstOption, secondOption);
    }

    @Override
    public DvirPoint fromCursor(Cursor cursor) {
        return readPoint(cursor);
    }

    public DvirPointRepository(Context context, DvirPointMediaDbHelper dvirPointMediaDbHelper) {
        super(
                context,
                VtProviderContract.DvirPointTable.HELPER.getContentUri(),
                VtProviderContract.DvirPointTable.HELPER.getColumns()
        );
        this.mediaDbHelper = dvirPointMediaDbHelper;
    }

    /**
     * Fills base columns through readInto, then the point columns. type and severity are parsed
     * with Enum.valueOf, which throws IllegalArgumentException for a stored name that matches no
     * constant. repaired goes through EnumParser.valueOfOrDefault with null as its last argument.
     */
    public DvirPoint readPoint(Cursor cursor) {
        DvirPoint dvirPoint = new DvirPoint();
        readInto(cursor, dvirPoint);
        dvirPoint.setDvirAreaId(cursor.getLong(cursor.getColumnIndex(VtProviderContract.DvirPointTable.HELPER.getAreaIdColumn())));
        dvirPoint.setComment(cursor.getString(cursor.getColumnIndex("comment")));
        if (!cursor.isNull(cursor.getColumnIndex("type"))) {

            dvirPoint.setType(
                    DvirPointType.valueOf(
                            cursor.getString(cursor.getColumnIndex("type")
                            )
                    )
            );
        }
        String name = cursor.getString(cursor.getColumnIndex("name"));
        dvirPoint.setName(name);
        dvirPoint.setOrderIndex(cursor.getInt(cursor.getColumnIndex("order_index")));
        dvirPoint.setRepairComment(cursor.getString(cursor.getColumnIndex("repair_comment")));
        dvirPoint.setRepairOrderNumber(cursor.getString(cursor.getColumnIndex("repair_order_number")));
        if (!cursor.isNull(cursor.getColumnIndex("repaired"))) {
            dvirPoint.setRepaired(
                    EnumParser.valueOfOrDefault(
                            DvirPoint.RepairedStatus.class,
                            cursor.getString(cursor.getColumnIndex("repaired")),
                            null
                    )
            );
        }
        dvirPoint.setValue(cursor.getString(cursor.getColumnIndex("value")));
        if (!cursor.isNull(cursor.getColumnIndex("severity"))) {
            dvirPoint.setSeverity(DvirPointSeverity.valueOf(cursor.getString(cursor.getColumnIndex("severity"))));
        }
        // timestamp holds epoch milliseconds.
        if (!cursor.isNull(cursor.getColumnIndex("timestamp"))) {
            dvirPoint.setTimestamp(new DateTime(cursor.getLong(cursor.getColumnIndex("timestamp"))));
        }
        // Media is looked up by the point's local id and copied into a mutable list.
        dvirPoint.setMedia(CollectionsKt.toMutableList((Collection) this.mediaDbHelper.findByEventId(dvirPoint.getLocalId())));
        return dvirPoint;
    }

    /**
     * Nullable fields go through putValue: type, repaired, severity and timestamp, the same
     * columns readPoint checks with isNull. Media is not in these values and is written by
     * separate operations.
     */
    public ContentValues pointToValues(DvirPoint dvirPoint) {
        ContentValues values = toValues(dvirPoint);
        values.put(VtProviderContract.DvirPointTable.HELPER.getAreaIdColumn(), Long.valueOf(dvirPoint.getDvirAreaId()));
        values.put("comment", dvirPoint.getComment());
        putValue(values, "type", dvirPoint.getType());
        values.put("name", dvirPoint.getName());
        values.put("order_index", Integer.valueOf(dvirPoint.getOrderIndex()));
        values.put("repair_comment", dvirPoint.getRepairComment());
        values.put("repair_order_number", dvirPoint.getRepairOrderNumber());
        putValue(values, "repaired", dvirPoint.getRepaired());
        values.put("value", dvirPoint.getValue());
        putValue(values, "severity", dvirPoint.getSeverity());
        putValue(values, "timestamp", dvirPoint.getTimestamp());
        return values;
    }

    /**
     * Plain insert: the base insert is appended, then media operations that take its index.
     */
    public void addPointOperations(List<ContentProviderOperation> list, DvirPoint dvirPoint) {
        super.addInsert(list, dvirPoint);
        addPointMediaOperations(list, dvirPoint);
    }

    /**
     * Insert for a point whose area is created in the same batch: the area id column is filled
     * from the result of operation i, which replaces the value pointToValues put there when the
     * batch runs. Example: if the area insert sits at index 4, passing i = 4 links the point to
     * that new area row.
     */
    public final void addPointInsert(List<ContentProviderOperation> list, DvirPoint dvirPoint, int i) {
        ContentProviderOperation build = ContentProviderOperation.newInsert(getUri())
                .withValues(pointToValues(dvirPoint))
                .withValueBackReference(VtProviderContract.DvirPointTable.HELPER.getAreaIdColumn(), i)
                .build();
        list.add(build);
        addPointMediaOperations(list, dvirPoint);
    }

    /**
     * Update path: the base update is appended before media, so the media sync gets its index.
     */
    public void addPointOperationsWithFlags(List<ContentProviderOperation> list, DvirPoint dvirPoint, boolean firstOption, boolean secondOption) {
        super.addUpdateWithOptions(list, dvirPoint, firstOption, secondOption);
        addPointMediaOperations(list, dvirPoint);
    }

    /**
     * Treats the point's own operation as the last one in the list and passes list.size() - 1 to
     * syncMedia as its index.
     */
    private final void addPointMediaOperations(List<ContentProviderOperation> list, DvirPoint dvirPoint) {
        int size = list.size() - 1;
        this.mediaDbHelper.syncMedia(list, dvirPoint.getMedia(), dvirPoint.getLocalId(), size);
    }


    /**
     * Marks every point of the area as passed and clears its severity. Points are matched on the
     * area's local id.
     */
    public final void markPointsPassed(DvirArea dvirArea) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("value", TriStateValue.PASSED.getLabel());
        contentValues.putNull("severity");
        resolveAuthority().update(
                VtProviderContract.DvirPointTable.HELPER.getContentUri(),
                contentValues,
                VtProviderContract.DvirPointTable.HELPER.getAreaIdColumn() + " = ?",
                new String[]{String.valueOf(dvirArea.getLocalId())}
        );
    }


    /**
     * Same as markPointsPassed but sets the NEUTRAL label; both match points by the area's local
     * id and run one update.
     */
    public final void markPointsNeutral(DvirArea dvirArea) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("value", TriStateValue.NEUTRAL.getLabel());
        contentValues.putNull("severity");
        resolveAuthority().update(
                VtProviderContract.DvirPointTable.HELPER.getContentUri(),
                contentValues,
                VtProviderContract.DvirPointTable.HELPER.getAreaIdColumn() + " = ?",
                new String[]{String.valueOf(dvirArea.getLocalId())}
        );
    }


    /**
     * Returns the most recent earlier point with the same area name and point name and a non-null
     * value, on a form of the same equipment that is not DELETING. The given point's timestamp
     * must be set because its millis bound the search; rows at the same millisecond are excluded
     * by the strict comparison.
     */
    public final DvirPoint getLastPointForArea(DvirPoint dvirPoint, String dvirAreaName, long equipmentId) {
        String selection = "SELECT dvirPoint.* FROM (dvir_area dvirArea INNER JOIN dvir_form dvirForm ON dvirArea.dvir_form_id=dvirForm._id) INNER JOIN dvir_point dvirPoint ON dvirPoint." + VtProviderContract.DvirPointTable.HELPER.getAreaIdColumn() + "=dvirArea._id WHERE dvirArea.name=? AND dvirPoint.name=? AND dvirPoint.value IS NOT NULL AND dvirPoint.timestamp<? AND dvirForm.equipment_id=? AND dvirForm." + VtProviderContract.CommonColumns.NAMES.getRestState() + "!=? ORDER BY dvirPoint.timestamp DESC";
        // Arguments follow placeholder order: area name, point name, timestamp, equipment id, then
        // DELETING.
        String[] selectionArgs = new String[]{dvirAreaName, dvirPoint.getName(), String.valueOf(dvirPoint.getTimestamp().getMillis()), String.valueOf(equipmentId), RestState.DELETING.name()};
        return (DvirPoint) readFirstAndClose(
                resolveAuthority().query(
                        VtProviderContract.DvirPointTable.HELPER.getPointJoinsUri(),
                        null,
                        selection,
                        selectionArgs,
                        null
                )
        );
    }

    /**
     * Takes an area id, not a dvir id, and returns that area's points sorted by order_index.
     */
    public final List<DvirPoint> getPointsForDvir(long areaId) {
        return readListAndClose(
                resolveAuthority().query(
                        VtProviderContract.DvirPointTable.HELPER.getContentUri(),
                        null,
                        VtProviderContract.DvirPointTable.HELPER.getAreaIdColumn() + " = ?",
                        new String[]{String.valueOf(areaId)},
                        "order_index ASC"
                )
        );
    }

    /**
     * Prefers a stored point with the same remote id when that id is positive; if none is found or
     * there is no remote id, falls back to a name match within the same area.
     */
    public final DvirPoint getPreviousPoint(DvirPoint dvirPoint) {
        DvirPoint dvirPoint2 = dvirPoint.getRemoteId() > 0 ? (DvirPoint) findByRemoteId(dvirPoint.getRemoteId()) : null;
        return dvirPoint2 != null ? dvirPoint2 : getPointByName(dvirPoint.getDvirAreaId(), dvirPoint.getName());
    }

    /**
     * Returns the first point in the area with the given name; no ordering is given, so with
     * duplicate names the provider's row order decides.
     */
    public final DvirPoint getPointByName(long areaId, String pointName) {
        String selection = VtProviderContract.DvirPointTable.HELPER.getAreaIdColumn() + "=? AND name=?";
        String[] selectionArgs = new String[]{String.valueOf(areaId), pointName};
        Cursor query = resolveAuthority().query(
                getUri(),
                null,
                selection,
                selectionArgs,
                null
        );
        return (DvirPoint) readFirstAndClose(query);

    }

}
