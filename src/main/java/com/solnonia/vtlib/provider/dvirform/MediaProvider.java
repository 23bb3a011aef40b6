/*
 * Stores media records, each holding a file path and the id of the model it belongs to, and keeps
 * them in step with that model. Reading and writing extend ModelProvider's shared columns with
 * these two fields. deleteById also removes the file named by the stored path. syncMedia and
 * addMediaOperation only append ContentProviderOperations; the caller applies them as one batch.
 * In that batch, insertBackRef is the index of an earlier operation whose result supplies the
 * reference id when the model id is 0.
 */
package com.solnonia.vtlib.provider.dvirform;

import com.solnonia.vtlib.provider.VtProviderContract;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;

import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.media.MediaFileUtils;
import com.solnonia.vtlib.provider.VtProviderContract.CommonColumns;
import com.solnonia.vtlib.provider.asset.ModelProvider;

import java.util.List;
import java.util.Set;

public class MediaProvider extends ModelProvider<Media> {

    /**
     * The URI and column set come from the caller rather than from a fixed table.
     */
    public MediaProvider(Context context, Uri uri, Set availableColumns) {
        super(context, uri, availableColumns);
    }

    @Override
    public ContentValues toContentValues(Media model) {
        return mediaToValues(model);
    }

    @Override
    public Media fromCursor(Cursor cursor) {
        return cursorToMedia(cursor);
    }

    public Media cursorToMedia(Cursor cursor) {
        Media media = new Media();
        this.readInto(cursor, media);
        String path = cursor.getString(cursor.getColumnIndex(CommonColumns.NAMES.getAbsolutePath()));
        media.setAbsolutePath(path);
        media.setModelReferenceId(cursor.getLong(cursor.getColumnIndex(CommonColumns.NAMES.getModelReferenceId())));
        return media;
    }

    public ContentValues mediaToValues(Media model) {
        ContentValues values = this.toValues(model);
        values.put(CommonColumns.NAMES.getAbsolutePath(), model.getAbsolutePath());
        values.put(CommonColumns.NAMES.getModelReferenceId(), model.getModelReferenceId());
        return values;
    }

    /**
     * Loads the record first to learn its path, deletes that file, then deletes the row. The row
     * delete runs even when no record was found, and then returns 0.
     */
    @Override
    public int deleteById(long localId) {
        Media media = findById(localId);
        if (media != null) {
            MediaFileUtils.deleteFile(media.getAbsolutePath());
        }

        return super.deleteById(localId);
    }

    /**
     * Returns every media row whose reference id equals the given id, with the cursor closed
     * afterwards.
     */
    public final List<Media> findByEventId(long roadEventId) {
        ContentResolver resolver = resolveAuthority();
        Uri uri = this.getUri();
        return this.readListAndClose(resolver.query(uri, (String[]) null, CommonColumns.NAMES.getModelReferenceId() + " = ?", new String[]{String.valueOf(roadEventId)}, (String) null));
    }

    /**
     * Returns only the first matching row, or null when there is none.
     */
    public final Media findFirstByEventId(long roadEventId) {
        ContentResolver resolver = this.resolveAuthority();
        Uri uri = this.getUri();
        Cursor mediaCursor = resolver.query(uri, (String[]) null, CommonColumns.NAMES.getModelReferenceId() + " = ?", new String[]{String.valueOf(roadEventId)}, (String) null);
        return this.readFirstAndClose(mediaCursor);
    }

    /**
     * Reconciles the stored media of one model with the given list. Stored media go into idMap by
     * local id. Incoming items with a local id are updated and removed from the map, and items
     * without one are inserted. Whatever remains in the map is deleted. For example, stored {1, 2}
     * and incoming [local 1, new] gives update 1, insert new, delete 2. A null list deletes all
     * stored media for the model.
     */
    public final void syncMedia(List<ContentProviderOperation> operations, List<Media> models, final long modelId, final int insertBackRef) {
        List<Media> mediaToUpdate = this.findByEventId(modelId);
        // Stored media that is not matched by the given models gets deleted
        LongSparseArray<Media> idMap = new LongSparseArray<>(mediaToUpdate.size());

        for (Media media : mediaToUpdate) {
            idMap.put(media.getLocalId(), media);
        }

        if (models != null) {
            for (Media model : models) {
                model.setModelReferenceId(modelId);
                // An item with no local id but a remote id reuses an existing row found by remote
                // id. That lookup does not check the reference id, and the later update writes
                // this modelId into the row.
                Media currentModel = model.getLocalId() == 0L && model.getRemoteId() > 0L ? this.findByRemoteId(model.getRemoteId()) : null;
                if (currentModel != null) {
                    model.setLocalId(currentModel.getLocalId());
                }

                if (model.getLocalId() > 0L) {
                    this.addUpdate(operations, model);
                    // Removing the id keeps the row out of the final delete loop.
                    idMap.remove(model.getLocalId());
                } else {
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(this.getUri()).withValues(this.mediaToValues(model));
                    // The reference id is 0 only when modelId was 0. The value is then taken from
                    // the id produced by the batch operation at index insertBackRef.
                    if (model.getModelReferenceId() == 0L) {
                        builder.withValueBackReference(CommonColumns.NAMES.getModelReferenceId(), insertBackRef);
                    }

                    ContentProviderOperation operation = builder.build();
                    operations.add(operation);
                }
            }
        }

        // Deletes are appended after all updates and inserts, in the map's key order.
        for (int i = 0; i < idMap.size(); ++i) {
            long id = idMap.keyAt(i);
            operations.add(ModelProvider.operationFactory.newDeleteOperation(this.getUri(), id));
        }

    }

    /**
     * Handles a single media item without looking it up by remote id and without deleting
     * anything. A positive local id gives an update; otherwise an insert is added,
     * back-referencing insertBackRef when modelId is 0.
     */
    public final void addMediaOperation(List<ContentProviderOperation> operations, Media media, long modelId, int insertBackRef) {
        media.setModelReferenceId(modelId);
        if (media.getLocalId() > 0L) {
            this.addUpdate(operations, media);
        } else {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(this.getUri()).withValues(this.mediaToValues(media));
            if (media.getModelReferenceId() == 0L) {
                builder.withValueBackReference(CommonColumns.NAMES.getModelReferenceId(), insertBackRef);
            }

            ContentProviderOperation operation = builder.build();
            operations.add(operation);
        }

    }
}
