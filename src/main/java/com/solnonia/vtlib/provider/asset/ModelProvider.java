/*
 * Generic base for models stored through a content provider: subclasses supply fromCursor and
 * toContentValues, and the base builds queries, batch inserts and updates, deletes and sync-state
 * lookups against one content URI. readInto reads the shared columns (local _id, server id,
 * last-modified date, rest state, version) and toValues writes them; subclasses call these before
 * handling their own columns. Optional columns are checked with hasColumns against the set passed
 * at construction, so clauses on user id, rest state or version are added only when the table
 * declares them. Reads funnel through readList and readFirst and their closing variants. Writes go
 * through applyBatch on the contract authority, and insert2 stores the new local id back into the
 * model.
 */
package com.solnonia.vtlib.provider.asset;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.solnonia.hos.model.IModel;
import com.solnonia.hos.model.impl.RestState;
import com.solnonia.vtlib.provider.VtProviderContract;
import com.solnonia.vtlib.provider.VtProviderContract.CommonColumns;
import com.solnonia.vtlib.util.EnumParser;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public abstract class ModelProvider<T extends IModel> {
    /**
     * Shared instance; OperationFactory's constructor is private, so instances are created only
     * inside this class.
     */
    public static final OperationFactory operationFactory = new OperationFactory();
    private final ContentResolver resolver;
    private final Uri uri;
    /**
     * Column names the table declares; hasColumns decides which optional clauses and values are
     * used from this set.
     */
    private final Set<String> availableColumns;
    /**
     * Simple name of the concrete subclass, so log lines show which provider failed.
     */
    private final String logTag;

    public abstract T fromCursor(Cursor cursor);

    public abstract ContentValues toContentValues(T model);

    public ModelProvider(Context context, Uri uri, Set<String> availableColumns) {
        this.uri = uri;
        this.availableColumns = availableColumns;
        this.logTag = this.getClass().getSimpleName();
        ContentResolver contentResolver = context.getContentResolver();
        this.resolver = contentResolver;
    }

    public final Uri getUri() {
        return this.uri;
    }

    public final ContentResolver resolveAuthority() {
        return this.resolver;
    }

    /**
     * Returns every row, leaving out rows marked DELETING when the table has a rest state column;
     * a null cursor gives an empty list.
     */
    public final List<T> queryAll() {
        String selection = (String)null;
        String[] selectionArgs = (String[])null;
        if(this.hasColumns(new String[]{CommonColumns.NAMES.getRestState()})) {
            selection = CommonColumns.NAMES.getRestState() + "!=?";
            selectionArgs = new String[]{RestState.DELETING.name()};
        }

        return this.readListAndClose(this.resolver.query(this.uri, (String[])null, selection, selectionArgs, (String)null));
    }

    /**
     * A null array yields true, and so does an empty array, because a set always contains the
     * empty set; duplicate names collapse in the set.
     */
    public final boolean hasColumns(String[] columns) {
        if(columns == null) {
            return true;
        } else {
            HashSet columnsSet = new HashSet((Collection)Arrays.asList((Object[])Arrays.copyOf(columns, columns.length)));
            return this.availableColumns.containsAll((Collection)columnsSet);
        }
    }

    /**
     * A null id returns null without querying.
     */
    public final T findById(Long localId) {
        if(localId == null) {
            return null;
        } else {
            Cursor cursor = this.resolver.query(this.uri, (String[])null, "_id=?", new String[]{String.valueOf(localId.longValue())}, (String)null);
            return this.readFirstAndClose(cursor);
        }
    }

    /**
     * Builds one insert operation and applies it as a batch. The new row id is parsed from the
     * last path segment of the returned URI and set on the model. On RemoteException or
     * OperationApplicationException the error is logged, null is returned and the local id is left
     * unchanged.
     */
    public Uri insert2(T model) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        this.addInsert(operations, model);

        try {
            ContentProviderResult[] results = this.resolver.applyBatch(VtProviderContract.INSTANCE.getAuthority(), operations);
            // results[0] belongs to the insert because the batch holds only that one operation.
            Uri insertedUri = results[0].uri;
            model.setLocalId(Long.parseLong(insertedUri.getLastPathSegment()));
            return insertedUri;
        } catch (RemoteException e) {
            Log.e(this.logTag, "Error inserting record", (Throwable)e);
        } catch (OperationApplicationException e) {
            Log.e(this.logTag, "Error inserting record", (Throwable)e);
        }

        return (Uri)null;
    }

    public int deleteById(long localId) {
        return this.resolver.delete(this.uri, "_id=?", new String[]{String.valueOf(localId)});
    }

    public int deleteByRemoteId(long remoteId) {
        // Deletes every row carrying this server id and returns how many were removed.
        return this.resolver.delete(this.uri, CommonColumns.NAMES.getServerId() + " = ?", new String[]{String.valueOf(remoteId)});
    }

    /**
     * When the table has no user id column, nothing is deleted and 0 is returned.
     */
    public final int deleteByUserId(long userId) {
        return this.hasColumns(new String[]{CommonColumns.NAMES.getUserId()}) ? this.resolver.delete(this.uri, CommonColumns.NAMES.getUserId() + " = ?", new String[]{Long.toString(userId)}) : 0;
    }

    /**
     * addUpdate also matches the stored version when the table has one. A result of 0 therefore
     * means no row had that id and version, or a batch error was logged.
     */
    public final int update2(T model) {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        this.addUpdate(operations, model);

        try {
            ContentProviderResult[] results = this.resolver.applyBatch(VtProviderContract.INSTANCE.getAuthority(), operations);
            int count = results[0].count;
            return count;
        } catch (RemoteException e) {
            Log.e(this.logTag, "Error updating record", (Throwable)e);
        } catch (OperationApplicationException e) {
            Log.e(this.logTag, "Error updating record", (Throwable)e);
        }

        return 0;
    }

    /**
     * A positive local id means the row exists, so it is updated; otherwise it is inserted, and
     * success is judged by whether insert2 set a positive id. For example, localId 0 followed by
     * an insert returning .../17 sets localId to 17 and returns true.
     */
    public final boolean save(T model) {
        boolean saved = false;
        if(model.getLocalId() > 0L) {
            if(this.update2(model) > 0) {
                saved = true;
            }
        }else{
            this.insert2(model);
            if(model.getLocalId() > 0) {
                saved = true;
            }
        }

        return saved;
    }

    /**
     * Walks from the first row until after the last, building one model per row with fromCursor;
     * the cursor is not closed. An empty cursor gives an empty list because moveToFirst fails and
     * isAfterLast is already true.
     */
    public final List<T> readList(Cursor cursor) {
        if(cursor == null) {
            return CollectionsKt.emptyList();
        } else {
            ArrayList<T> modelList = new ArrayList<>();

            T model;
            for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                model = this.fromCursor(cursor);
                modelList.add(model);
            }

            return modelList;
        }
    }

    // Reads all rows and closes the cursor
    public final List<T> readListAndClose(Cursor cursor) {
        if(cursor != null) {
            Closeable closeable = (Closeable)cursor;
            Throwable cause = (Throwable)null;
            List<T> list;

            try {
                list = this.readList(cursor);
            } catch (Throwable e) {
                cause = e;
                throw e;
            } finally {
                // Closes the cursor whether readList returned or threw, and a pending exception
                // from reading keeps propagating.
                CloseableKt.closeFinally(closeable, cause);
            }

            if(list != null) {
                return list;
            }
        }

        return CollectionsKt.emptyList();
    }

    /**
     * Reads only the first row, or returns null when there is none; the cursor stays open.
     */
    public final T readFirst(Cursor cursor) {
        if(cursor == null) {
            return null;
        } else {
            T result = null;
            if(cursor.moveToFirst()) {
                result = this.fromCursor(cursor);
            }

            return result;
        }
    }

    // Reads the first row, if any, and closes the cursor
    public final T readFirstAndClose(Cursor cursor) {
        T result;
        if(cursor != null) {
            Closeable closeable = (Closeable)cursor;
            Throwable cause = (Throwable)null;

            try {
                result = this.readFirst(cursor);
            } catch (Throwable e) {
                cause = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(closeable, cause);
            }
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Filters by user and leaves out DELETING rows only when both user id and rest state columns
     * exist. For user 5 the arguments are ["5", "DELETING"]. Otherwise it falls back to queryAll,
     * which is not filtered by user.
     */
    public List<T> findByUserId(long userId) {
        if(this.hasColumns(new String[]{CommonColumns.NAMES.getUserId(), CommonColumns.NAMES.getRestState()})) {
            StringBuilder sb = new StringBuilder();
            sb.append(CommonColumns.NAMES.getUserId()).append("=?").append(" and ");
            sb.append(CommonColumns.NAMES.getRestState()).append("!=?");
            String selection = sb.toString();
            String[] selectionArgs = new String[]{String.valueOf(userId), RestState.DELETING.name()};
            Cursor cursor = this.resolver.query(this.uri, (String[])null, selection, selectionArgs, (String)null);
            return this.readListAndClose(cursor);
        } else {
            return this.queryAll();
        }
    }

    /**
     * When several rows share the server id, only the first is returned.
     */
    public final T findByRemoteId(long remoteId) {
        Cursor cursor = this.resolver.query(this.uri, (String[])null, CommonColumns.NAMES.getServerId() + "=?", new String[]{String.valueOf(remoteId)}, (String)null);
        return this.readFirstAndClose(cursor);
    }

    /**
     * Writes only the rest state column for the model's local id; the version is neither matched
     * nor changed.
     */
    public final int updateRestState(T model) {
        return this.setRestState(model.getLocalId(), model.getRestState());
    }

    public final int setRestState(long localId, RestState restState) {
        ContentValues values = new ContentValues();
        String column = CommonColumns.NAMES.getRestState();
        String state = restState.name();
        values.put(column, state);
        String[] selectionArgs = new String[]{String.valueOf(localId)};
        // Returns the number of rows changed, which is 0 when no row has that local id.
        return this.resolver.update(this.uri, values, "_id=?", selectionArgs);
    }

    /**
     * Returns DIRTY rows that have a server id, limited to one user when a user id is given and
     * the table has that column.
     */
    public List<T> findDirtyLinked(Long userId) {
        StringBuilder sb = new StringBuilder();
        sb.append(CommonColumns.NAMES.getServerId()).append(" is not null ");
        sb.append(" and ");
        sb.append(CommonColumns.NAMES.getRestState()).append("=?");
        String selection = sb.toString();
        String[] selectionArgs = new String[]{RestState.DIRTY.name()};
        if(userId != null && this.hasColumns(new String[]{CommonColumns.NAMES.getUserId()})) {
            // The user id is appended as a numeric literal rather than a placeholder, so
            // selectionArgs keeps its single DIRTY entry.
            selection = selection + " and " + CommonColumns.NAMES.getUserId() + "=" + String.valueOf(userId.longValue());
        }

        Cursor cursor = this.resolver.query(this.uri, (String[])null, selection, selectionArgs, "");
        return this.readListAndClose(cursor);
    }

    /**
     * Returns rows marked DELETING, optionally limited to one user, in ascending id order.
     */
    public List<T> findDeleting(Long userId) {
        StringBuilder sb = new StringBuilder();
        String selection = sb.append(CommonColumns.NAMES.getRestState()).append(" = ?").toString();
        String[] selectionArgs = new String[]{RestState.DELETING.name()};
        if(userId != null && this.hasColumns(new String[]{CommonColumns.NAMES.getUserId()})) {
            selection = selection + " and " + CommonColumns.NAMES.getUserId() + "=" + String.valueOf(userId.longValue());
        }

        Cursor cursor = this.resolver.query(this.uri, (String[])null, selection, selectionArgs, CommonColumns.NAMES.getIdAsc());
        return this.readListAndClose(cursor);
    }

    /**
     * Returns DIRTY rows with no server id, optionally limited to one user, in ascending id order.
     */
    public List<T> findDirtyUnlinked(Long userId) {
        StringBuilder sb = new StringBuilder();
        sb.append(CommonColumns.NAMES.getServerId()).append(" is null ");
        sb.append("and ");
        String selection = sb.append(CommonColumns.NAMES.getRestState()).append("=?").toString();
        String[] selectionArgs = new String[]{RestState.DIRTY.name()};
        if(userId != null && this.hasColumns(new String[]{CommonColumns.NAMES.getUserId()})) {
            selection = selection + " and " + CommonColumns.NAMES.getUserId() + "=" + String.valueOf(userId.longValue());
        }

        Cursor cursor = this.resolver.query(this.uri, (String[])null, selection, selectionArgs, CommonColumns.NAMES.getIdAsc());
        return this.readListAndClose(cursor);
    }

    /**
     * Only appends the operation; the caller applies the batch.
     */
    public void addInsert(List<ContentProviderOperation> operations, T model) {
        ContentProviderOperation op = ContentProviderOperation.newInsert(this.uri).withValues(this.toContentValues(model)).build();
        operations.add(op);
    }

    /**
     * The projection holds only the version column, so index 0 reads it. Null is returned when the
     * cursor is null or the row is missing.
     */
    public final Long findVersionById(long id) {
        String[] projection = new String[]{CommonColumns.NAMES.getVersionNum()};
        String[] selectionArgs = new String[]{Long.toString(id)};
        Cursor cursor = this.resolver.query(this.uri, projection, "_id=?", selectionArgs, (String)null);
        Long version = (Long)null;
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                version = Long.valueOf(cursor.getLong(0));
            }

            cursor.close();
        }

        return version;
    }

    /**
     * Returns the stored version only if it is newer than the given one: stored 7 and given 5
     * returns 7, while given 7 returns null.
     */
    public final Long findVersionAfter(long id, long version) {
        Long currentVersion = this.findVersionById(id);
        return currentVersion != null && currentVersion > version?currentVersion:(Long)null;
    }

    /**
     * Defaults to matching the stored version and leaving the version number unchanged.
     */
    public void addUpdate(List<ContentProviderOperation> operations, T model) {
        this.addUpdateWithOptions(operations, model, true, false);
    }

    /**
     * The version clause is added only when the table has a version column and matchVersion is
     * set. The selection arguments are built from the version before any increment, so the row
     * must still hold the old number and receives the new one. For example, version 3 with both
     * flags set selects version 3 and writes 4.
     */
    public void addUpdateWithOptions(List<ContentProviderOperation> operations, T model, boolean matchVersion, boolean incrementVersion) {
        String selection = "_id = ?";
        String[] selectionArgs;
        if(this.hasColumns(new String[]{CommonColumns.NAMES.getVersionNum()}) && matchVersion) {
            StringBuilder sb = new StringBuilder();
            selection = sb.append("_id = ? AND ").append(CommonColumns.NAMES.getVersionNum()).append(" = ?").toString();
            selectionArgs = new String[]{Long.toString(model.getLocalId()), Long.toString(model.getVersion())};
        } else {
            selectionArgs = new String[]{Long.toString(model.getLocalId())};
        }

        // Must come after the selection arguments are built and before toContentValues, so the
        // match uses the old version and the written values carry the new one.
        if(incrementVersion) {
            model.setVersion(model.getVersion() + 1L);
        }

        ContentProviderOperation op = ContentProviderOperation.newUpdate(this.uri).withValues(this.toContentValues(model)).withSelection(selection, selectionArgs).build();
        operations.add(op);
    }

    /**
     * Fills the shared fields from the current row. A null server id becomes 0, which toValues
     * treats as having no server id. The rest state text goes through EnumParser with NONE as the
     * default. The version is read only when the cursor has that column, because getColumnIndex
     * returns -1 otherwise.
     */
    public final T readInto(Cursor cursor, final T model) {
        model.setLocalId(cursor.getLong(cursor.getColumnIndex("_id")));
        if(cursor.isNull(cursor.getColumnIndex(CommonColumns.NAMES.getServerId()))) {
            model.setRemoteId(0L);
        } else {
            model.setRemoteId(cursor.getLong(cursor.getColumnIndex(CommonColumns.NAMES.getServerId())));
        }

        // The last-modified date is stored as epoch milliseconds.
        model.setModifiedAt(new DateTime(cursor.getLong(cursor.getColumnIndex(CommonColumns.NAMES.getLastModDate()))));
        String rest = cursor.getString(cursor.getColumnIndex(CommonColumns.NAMES.getRestState()));
        RestState restState = (RestState) EnumParser.valueOfOrDefault(RestState.class, rest, RestState.NONE);
        model.setRestState(restState);
        final int versionIndex = cursor.getColumnIndex(CommonColumns.NAMES.getVersionNum());
        if(versionIndex >= 0) {
            model.setVersion(cursor.getLong(versionIndex));
        }

        return model;
    }

    /**
     * The server id is written only when positive, so a model with remote id 0 leaves that column
     * out of the values. The version is written only when the table declares the column.
     */
    public final ContentValues toValues(IModel model) {
        ContentValues values = new ContentValues();
        values.put(CommonColumns.NAMES.getLastModDate(), model.getModifiedAt().getMillis());
        if(model.getRemoteId() > 0L) {
            values.put(CommonColumns.NAMES.getServerId(), model.getRemoteId());
        }

        values.put(CommonColumns.NAMES.getRestState(), model.getRestState().name());
        if(this.hasColumns(new String[]{CommonColumns.NAMES.getVersionNum()})) {
            values.put(CommonColumns.NAMES.getVersionNum(), model.getVersion());
        }

        return values;
    }

    /**
     * Maps Java values to column values: null becomes an explicit NULL, Boolean becomes 1 or 0,
     * DateTime and Duration become milliseconds, and any other type is stored as its toString
     * text.
     */
    protected final void putValue(ContentValues values, String fieldName, Object value) {
        if(value == null) {
            values.putNull(fieldName);
        } else if(value instanceof Boolean) {
            values.put(fieldName, (Boolean)value?Integer.valueOf(1):Integer.valueOf(0));
        } else if(value instanceof Integer) {
            values.put(fieldName, (Integer)value);
        } else if(value instanceof Double) {
            values.put(fieldName, (Double)value);
        } else if(value instanceof Long) {
            values.put(fieldName, (Long)value);
        } else if(value instanceof String) {
            values.put(fieldName, (String)value);
        } else if(value instanceof DateTime) {
            values.put(fieldName, Long.valueOf(((DateTime)value).getMillis()));
        } else if(value instanceof Duration) {
            values.put(fieldName, Long.valueOf(((Duration)value).getMillis()));
        } else {
            values.put(fieldName, value.toString());
        }

    }

    /**
     * Builds delete operations that select a row by local _id, for use inside batches.
     */
    public static final class OperationFactory {
        private OperationFactory() {
        }

        public final ContentProviderOperation newDeleteOperation(Uri uri, long id) {
            ContentProviderOperation op = ContentProviderOperation.newDelete(uri).withSelection("_id=?", new String[]{Long.toString(id)}).build();
            return op;
        }
    }
}
