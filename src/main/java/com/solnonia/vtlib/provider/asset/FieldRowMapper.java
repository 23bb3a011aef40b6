/*
 * Reads and writes name/value field rows that belong to a parent row through a foreign-key column,
 * using content resolver queries and batched ContentProviderOperations. queryFieldMap loads one
 * parent's fields into a map. The two add methods append operations to a caller-owned batch that
 * the caller applies afterwards. addFieldInserts links to a parent inserted earlier in the same
 * batch through a back reference, whereas replaceFieldInserts uses the parent's existing local id.
 */
package com.solnonia.vtlib.provider.asset;

import com.solnonia.vtlib.provider.VtProviderContract;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.solnonia.hos.model.IFields;
import com.solnonia.vtlib.provider.VtProviderContract.CommonColumns;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FieldRowMapper {
    public static final FieldRowMapper INSTANCE = new FieldRowMapper();

    private FieldRowMapper() {
    }

    /**
     * The projection fixes name at index 0 and value at index 1, which the loop reads by position.
     * A null cursor gives an empty map. Rows with a NULL value are skipped, so their names are
     * absent from the map, and when a name repeats the later row wins.
     */
    public final Map<String, String> queryFieldMap(ContentResolver resolver, Uri uri, String fieldForeignId, long foreignId) {
        String foreignIdString = String.valueOf(foreignId);
        Cursor cursor = resolver.query(uri, new String[]{CommonColumns.NAMES.getName(), CommonColumns.NAMES.getValue()}, fieldForeignId + "=?", new String[]{foreignIdString}, null);
        Map<String, String> hashMap = new HashMap<>();
        if (cursor == null) {
            return hashMap;
        }
        // On an empty cursor, moveToFirst leaves it after the last row, so the loop exits at once.
        cursor.moveToFirst();

        while (true) {
            if (cursor.isAfterLast()) {
                break;
            }

            String name = cursor.getString(0);
            if (!cursor.isNull(1)) {
                String value = cursor.getString(1);
                hashMap.put(name, value);
            }

            cursor.moveToNext();
        }

        cursor.close();
        return hashMap;
    }

    /**
     * backRefId must be the index, within the same operations list, of the operation that inserts
     * the parent. Its resulting id fills foreignKeyId when the batch is applied. Null field values
     * are stored as explicit NULLs.
     */
    public final void addFieldInserts(List<ContentProviderOperation> operations, ContentResolver resolver, Uri fieldUri, String foreignKeyId, IFields iFields, int backRefId) {
        for (Map.Entry<String, String> it : iFields.getFields().entrySet()) {
            String name = it.getKey();
            String value = it.getValue();
            ContentValues values = new ContentValues();
            values.put(CommonColumns.NAMES.getName(), name);
            if (value == null) {
                values.putNull(CommonColumns.NAMES.getValue());
            } else {
                values.put(CommonColumns.NAMES.getValue(), value);
            }

            // The foreign key is taken from the result of an earlier operation in the same batch
            ContentProviderOperation operation = ContentProviderOperation.newInsert(fieldUri).withValues(values).withValueBackReference(foreignKeyId, backRefId).build();
            operations.add(operation);
        }
    }

    /**
     * Replaces the stored set: every row for the local id is deleted, then each field is
     * inserted. The delete is queued first so it cannot remove the new rows.
     */
    public final void replaceFieldInserts(List<ContentProviderOperation> operations, ContentResolver resolver, Uri fieldUri, String foreignKeyId, IFields iFields) {
        ContentProviderOperation operation = ContentProviderOperation.newDelete(fieldUri).withSelection(foreignKeyId + "=?", new String[]{Long.toString(iFields.getLocalId())}).build();
        operations.add(operation);

        for (Map.Entry<String, String> it : iFields.getFields().entrySet()) {
            String name = it.getKey();
            String value = it.getValue();
            // The foreign key is the model's current local id, not a back reference, so the parent
            // row must already exist before this batch runs.
            operation = ContentProviderOperation.newInsert(fieldUri).withValue(CommonColumns.NAMES.getName(), name).withValue(CommonColumns.NAMES.getValue(), value).withValue(foreignKeyId, iFields.getLocalId()).build();
            operations.add(operation);
        }
    }
}
