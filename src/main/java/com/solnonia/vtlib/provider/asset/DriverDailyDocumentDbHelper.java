/*
 * Stores driver daily documents, such as fuel receipts, together with their attached media,
 * through the content provider. Reading fills the shared columns and the common document columns.
 * Only FUEL_RECEIPT documents also get the fuel columns, and then media is loaded by the
 * document's local id. Writes go through batches: the overridden addInsert and
 * addUpdateWithOptions hooks let the base class append the document operation, then have
 * DriverDailyDocumentMediaDao.syncMedia append media operations, given that operation's index.
 * toValues mirrors readDocument, writing fuel columns only for fuel receipts.
 */
package com.solnonia.vtlib.provider.asset;

import com.solnonia.vtlib.provider.VtProviderContract;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.hos.model.IModel;
import com.solnonia.hos.model.impl.State;
import com.solnonia.vtlib.model.impl.DocumentType;
import com.solnonia.vtlib.model.impl.DriverDailyDocument;
import com.solnonia.vtlib.model.impl.FuelType;
import com.solnonia.vtlib.provider.VtProviderContract.CommonColumns;
import com.solnonia.vtlib.provider.VtProviderContract.DriverDailyDocumentTable;
import com.solnonia.vtlib.provider.dvirform.DriverDailyDocumentMediaDao;
import com.solnonia.vtlib.util.EnumParser;

import java.util.List;

import org.joda.time.DateTime;

public final class DriverDailyDocumentDbHelper extends ModelProvider<DriverDailyDocument> {

    /**
     * Media DAO used both to load attachments when reading and to add media operations to batches.
     */
    private final DriverDailyDocumentMediaDao mediaDbHelper;

    @Override
    public ContentValues toContentValues(DriverDailyDocument model) {
        return toValues((DriverDailyDocument) model);
    }

    @Override
    public void addInsert(List list, DriverDailyDocument model) {
        addInsertOperations(list, (DriverDailyDocument) model);
    }

    @Override
    public void addUpdateWithOptions(List list, DriverDailyDocument model, boolean initialQuery, boolean isResolveDataConflict) {
        addBatchOperations(list, (DriverDailyDocument) model, initialQuery, isResolveDataConflict);
    }

    @Override
    public DriverDailyDocument fromCursor(Cursor cursor) {
        return readDocument(cursor);
    }

    public DriverDailyDocumentDbHelper(
            final Context context,
            final DriverDailyDocumentMediaDao dailyDocumentMediaDbHelper) {
        super(context, DriverDailyDocumentTable.HELPER.getContentUri(), DriverDailyDocumentTable.HELPER.getColumns());
        mediaDbHelper = dailyDocumentMediaDbHelper;
    }

    public DriverDailyDocument readDocument(final Cursor cursor) {
        DriverDailyDocument child = new DriverDailyDocument();
        readInto(cursor, child);

        child.setUserServerId(cursor.getLong(cursor.getColumnIndex(VtProviderContract.CommonColumns.NAMES.getUserId())));
        child.setDriverDailyId(cursor.getLong(cursor.getColumnIndex("driver_daily_id")));

        String documentTypeStr = cursor.getString(cursor.getColumnIndex("document_type"));
        // Java evaluates the default argument first, so DocumentType.Companion.fromString runs on
        // every read, even for an exact constant name; its result, with OTHER as its own fallback,
        // is what valueOfOrDefault falls back to.
        DocumentType documentType = EnumParser.valueOfOrDefault(
                DocumentType.class,
                documentTypeStr,
                DocumentType.Companion.fromString(documentTypeStr, DocumentType.OTHER)
        );

        child.setDocumentType(documentType);

        child.setReferenceNumber(cursor.getString(cursor.getColumnIndex("reference_number")));
        child.setNote(cursor.getString(cursor.getColumnIndex("note")));
        if (!cursor.isNull(cursor.getColumnIndex("date_time"))) {
            child.setDateTime(new DateTime(cursor.getLong(cursor.getColumnIndex("date_time"))));
        }

        // Must follow setDocumentType, since readFuelReceiptFields decides by the document type
        // already on the model.
        readFuelReceiptFields(cursor, child);

        // Media is looked up by this document's local id, so this must come after readInto.
        child.setMedia(kotlin.collections.CollectionsKt.toMutableList(mediaDbHelper.findByEventId(child.getLocalId())));

        return child;
    }

    private final void readFuelReceiptFields(final Cursor cursor, final DriverDailyDocument child) {
        // Non-fuel documents keep their fuel fields unset even if the row holds values in those
        // columns.
        if (child.getDocumentType() != DocumentType.FUEL_RECEIPT) {
            return;
        }

        if (!cursor.isNull(cursor.getColumnIndex("city"))) {
            child.setCity(cursor.getString(cursor.getColumnIndex("city")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("address"))) {
            child.setAddress(cursor.getString(cursor.getColumnIndex("address")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("state"))) {
            // An unrecognized state or fuel type name gets null as its fallback, the same as a
            // NULL column.
            child.setState(EnumParser.valueOfOrDefault(
                    State.class,
                    cursor.getString(cursor.getColumnIndex("state")),
                    null)
            );
        }
        if (!cursor.isNull(cursor.getColumnIndex("asset_id"))) {
            child.setVehicleAssetId(cursor.getLong(cursor.getColumnIndex("asset_id")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("fuel_type"))) {
            child.setFuelType(EnumParser.valueOfOrDefault(
                    FuelType.class,
                    cursor.getString(cursor.getColumnIndex("fuel_type")),
                    null)
            );
        }
        if (!cursor.isNull(cursor.getColumnIndex("liter"))) {
            child.setLiters(cursor.getDouble(cursor.getColumnIndex("liter")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("cost"))) {
            child.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("odometer_km"))) {
            child.setOdometerKm(cursor.getDouble(cursor.getColumnIndex("odometer_km")));
        }
    }

    public ContentValues toValues(DriverDailyDocument model) {
        ContentValues cv = toValues((IModel) model);
        cv.put(VtProviderContract.CommonColumns.NAMES.getUserId(), model.getUserServerId());
        cv.put("driver_daily_id", model.getDriverDailyId());
        // getDocumentType is dereferenced without a check, so every document must have a type
        // before it is written.
        cv.put("document_type", model.getDocumentType().name());
        cv.put("reference_number", model.getReferenceNumber());
        cv.put("note", model.getNote());
        putValue(cv, "date_time", model.getDateTime());
        putFuelReceiptFields(cv, model);
        return cv;
    }

    private final void putFuelReceiptFields(final ContentValues cv, final DriverDailyDocument child) {
        // For other document types no fuel keys are added, so nothing is written to the fuel
        // columns.
        if (child.getDocumentType() != DocumentType.FUEL_RECEIPT) {
            return;
        }

        putValue(cv, "city", child.getCity());
        putValue(cv, "address", child.getAddress());
        cv.put("liter", child.getLiters());
        cv.put("cost", child.getCost());
        cv.put("odometer_km", child.getOdometerKm());
        cv.put("asset_id", child.getVehicleAssetId());
        // State and fuel type are written as enum names or an explicit NULL, so a cleared value is
        // stored as NULL rather than left out.
        if (child.getState() != null) {
            cv.put("state", child.getState() != null ? child.getState().name() : null);
        } else {
            cv.putNull("state");
        }
        if (child.getFuelType() != null) {
            cv.put("fuel_type", child.getFuelType() != null ? child.getFuelType().name() : null);
        } else {
            cv.putNull("fuel_type");
        }
    }

    public void addInsertOperations(
            final List<ContentProviderOperation> operations,
            final DriverDailyDocument model) {
        super.addInsert(operations, model);
        // operations.size() - 1 is the index of the operation the base addInsert just appended,
        // read before syncMedia adds any media operation, and is passed with the document's local
        // id.
        mediaDbHelper.syncMedia(operations, model.getMedia(), model.getLocalId(), operations.size() - 1);
    }

    public void addBatchOperations(
            final List<ContentProviderOperation> operations,
            final DriverDailyDocument model,
            boolean initialQuery,
            boolean isResolveDataConflict) {
        super.addUpdateWithOptions(operations, model, initialQuery, isResolveDataConflict);
        // Same ordering as the insert path: the index is read right after the base update call and
        // before syncMedia grows the list.
        mediaDbHelper.syncMedia(operations, model.getMedia(), model.getLocalId(), operations.size() - 1);
    }
}
