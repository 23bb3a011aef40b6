/*
 * Maps DVIR rows to Dvir models and back, and assembles batched operations that save a DVIR with
 * its signature media, its forms and the dvir_to_dvir_form link rows. fromCursor reads the DVIR
 * columns and pulls forms and the signature from their helper repositories by the DVIR's local id.
 * Saves go through the overridden addInsert and addUpdateWithOptions. Each appends the DVIR
 * operation and then adds child operations, and link inserts back-reference that DVIR operation's
 * index. Deletes by local or remote id first look the DVIR up, remove its link rows and its stored
 * file directly, and then delete the row. Two queries return a user's DVIRs within a half-open
 * time window.
 */
package com.solnonia.vtlib.provider.dvirform;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.solnonia.hos.model.IModel;
import com.solnonia.hos.model.impl.RestState;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.form.model.DvirStatus;
import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.form.model.InspectorType;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirCondition;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.provider.VtProviderContract;
import com.solnonia.vtlib.provider.asset.ModelProvider;
import com.solnonia.vtlib.util.EnumParser;
import com.solnonia.vtlib.util.VtFileUtils;

import java.io.File;
import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public final class DvirDao extends ModelProvider<Dvir> {
    /**
     * Needed only to resolve the storage directory when a DVIR's file is removed.
     */
    private final Context context;
    private final DvirFormRepository dvirFormDbHelper;
    private final DvirSignatureDbHelper dvirSignatureMediaDbHelper;
    /**
     * Maps a DVIR's user server id to an Account, which is needed to build the DVIR's file name.
     */
    private final AccountGeneral accountGeneral;

    @Override
    public ContentValues toContentValues(Dvir model) {
        return toValues(model);
    }

    /**
     * Routed through addDvirOperations so that every base insert is followed by the signature,
     * form and link operations.
     */
    @Override
    public void addInsert(List operations, Dvir model) {
        addDvirOperations((List) operations, (Dvir) model);
    }

    @Override
    public void addUpdateWithOptions(List operations, Dvir model, boolean doNotResetRestState, boolean updateIfDirty) {
        addDvirOperationsWithFlags((List) operations, (Dvir) model, doNotResetRestState, updateIfDirty);
    }

    public DvirDao(@NotNull Context context, @NotNull DvirFormRepository dvirFormDbHelper, @NotNull DvirSignatureDbHelper dvirSignatureMediaDbHelper, @NotNull AccountGeneral accountGeneral) {
        super(context, VtProviderContract.DvirTable.HELPER.getContentUri(), VtProviderContract.DvirTable.HELPER.getColumns());
        this.context = context;
        this.dvirFormDbHelper = dvirFormDbHelper;
        this.dvirSignatureMediaDbHelper = dvirSignatureMediaDbHelper;
        this.accountGeneral = accountGeneral;
    }

    public Dvir fromCursor(@NotNull Cursor cursor) {
        Dvir model = new Dvir();
        readInto(cursor, model);
        model.setUserServerId(cursor.getLong(cursor.getColumnIndex(VtProviderContract.CommonColumns.NAMES.getUserId())));
        model.setAccountServerId(cursor.getLong(cursor.getColumnIndex("account_id")));
        // The comments and condition columns are read only when they are not NULL, so a NULL value
        // leaves the model's own default in place.
        if (!cursor.isNull(cursor.getColumnIndex("general_comments"))) {
            model.setGeneralComments(cursor.getString(cursor.getColumnIndex("general_comments")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("condition"))) {
            model.setCondition((DvirCondition) EnumParser.valueOfOrDefault(DvirCondition.class, cursor.getString(cursor.getColumnIndex("condition")), null));
        }
        // Forms and the signature are looked up by the DVIR's local id, not its remote id.
        model.setDvirForms(CollectionsKt.toMutableList(this.dvirFormDbHelper.getFormsForDvir(model.getLocalId())));
        model.setSignature(this.dvirSignatureMediaDbHelper.findFirstByEventId(model.getLocalId()));
        String string = cursor.getString(cursor.getColumnIndex("certify_message"));
        model.setCertifyMessage(string);
        string = cursor.getString(cursor.getColumnIndex("location"));
        model.setLocation(string);
        model.setOdometerKm(cursor.getDouble(cursor.getColumnIndex("odometer_km")));
        // A missing or unrecognized inspection type falls back to PRE_TRIP.
        InspectionType inspectionType = (InspectionType) EnumParser.valueOfOrDefault(InspectionType.class, cursor.getString(cursor.getColumnIndex("inspection_type")), InspectionType.PRE_TRIP);
        model.setInspectionType(inspectionType);
        String inspectorTypeName = cursor.getString(cursor.getColumnIndex("inspector_type"));
        // A null or unknown inspector type is set on the model as null.
        model.setInspectorType((InspectorType) EnumParser.valueOfOrDefault(InspectorType.class, inspectorTypeName, null));
        model.setStartTime(new DateTime(cursor.getLong(cursor.getColumnIndex("start_time"))));
        // A missing or unrecognized status falls back to NOT_STARTED.
        DvirStatus status = (DvirStatus) EnumParser.valueOfOrDefault(DvirStatus.class, cursor.getString(cursor.getColumnIndex("status")), DvirStatus.NOT_STARTED);
        model.setStatus(status);
        // The end time is optional and is set only when the column holds a value.
        if (!cursor.isNull(cursor.getColumnIndex("end_time"))) {
            model.setEndTime(new DateTime(cursor.getLong(cursor.getColumnIndex("end_time"))));
        }
        return model;
    }

    @NotNull
    public ContentValues toValues(@NotNull Dvir model) {
        ContentValues values = toValues((IModel) model);
        values.put("certify_message", model.getCertifyMessage());
        putValue(values, "end_time", model.getEndTime());
        putValue(values, "general_comments", model.getGeneralComments());
        putValue(values, "inspection_type", model.getInspectionType());
        putValue(values, "inspector_type", model.getInspectorType());
        values.put("location", model.getLocation());
        values.put("odometer_km", Double.valueOf(model.getOdometerKm()));
        putValue(values, "signature_filename", model.getSignature());
        // The start time is dereferenced with no null check, so a DVIR must have a start time
        // before it is saved.
        values.put("start_time", Long.valueOf(model.getStartTime().getMillis()));
        putValue(values, "status", model.getStatus());
        values.put(VtProviderContract.CommonColumns.NAMES.getUserId(), Long.valueOf(model.getUserServerId()));
        values.put("account_id", Long.valueOf(model.getAccountServerId()));
        // The condition is stored by enum name or as an explicit NULL, which matches the NULL
        // check in fromCursor.
        DvirCondition condition = model.getCondition();
        if (condition != null) {
            values.put("condition", condition.name());
        } else {
            values.putNull("condition");
        }
        return values;
    }

    /**
     * The DVIR operation's index becomes the back-reference target for the signature and link
     * inserts.
     */
    public void addDvirOperations(@NotNull List<ContentProviderOperation> operations, @NotNull Dvir dvir) {
        super.addInsert(operations, dvir);
        addChildOperations(operations, dvir, operations.size() - 1);
    }

    public void addDvirOperationsWithFlags(@NotNull List<ContentProviderOperation> operations, @NotNull Dvir dvir, boolean doNotResetRestState, boolean updateIfDirty) {
        super.addUpdateWithOptions(operations, dvir, doNotResetRestState, updateIfDirty);
        addChildOperations(operations, dvir, operations.size() - 1);
    }

    /**
     * Children are cleared before the row is deleted because the lookup needs the row to still
     * exist. These deletes run immediately, outside any batch.
     */
    @Override
    public int deleteById(long localId) {
        deleteChildren((Dvir) findById(Long.valueOf(localId)));
        return super.deleteById(localId);
    }

    @Override
    public int deleteByRemoteId(long remoteId) {
        deleteChildren((Dvir) findByRemoteId(remoteId));
        return super.deleteByRemoteId(remoteId);
    }

    /**
     * When no DVIR was found, child cleanup is skipped but the base delete still runs.
     */
    private final void deleteChildren(Dvir dvir) {
        if (dvir != null) {
            deleteFormLinks(dvir);
            deleteAttachedFile(dvir);
        }
    }

    private final void deleteFormLinks(Dvir dvir) {
        if (dvir != null) {
            String[] selectionArgs = new String[]{String.valueOf(dvir.getLocalId())};
            // Every link row for this DVIR's local id is removed, while the form rows themselves
            // stay.
            resolveAuthority().delete(VtProviderContract.DvirToDvirFormTable.HELPER.getContentUri(), "dvir_id =?", selectionArgs);
        }
    }

    private final void addChildOperations(List<ContentProviderOperation> operations, Dvir dvir, int insertIndex) {
        Media signature = dvir.getSignature();
        // A signature operation is added only when the DVIR has a signature, and it is appended
        // before any form operation.
        if (signature != null) {
            this.dvirSignatureMediaDbHelper.addMediaOperation(operations, signature, dvir.getLocalId(), insertIndex);
        }
        addFormOperations(operations, dvir, insertIndex);
    }

    // Stored forms that are no longer part of the DVIR are deleted together with their links
    private final void addFormOperations(List<ContentProviderOperation> operations, Dvir dvir, int dvirUpdateIndex) {
        List<DvirForm> existingFormList = this.dvirFormDbHelper.getFormsForDvir(dvir.getLocalId());
        LongSparseArray<DvirForm> formMap = new LongSparseArray<>(existingFormList.size());
        for (DvirForm existingForm : existingFormList) {
            formMap.put(existingForm.getLocalId(), existingForm);
        }
        for (DvirForm newForm : dvir.getDvirForms()) {
            // A form with no local id but with a remote id takes the local id of the stored form
            // that has that remote id. It is then treated as existing instead of being inserted
            // again.
            if (newForm.getLocalId() == 0 && newForm.getRemoteId() > 0) {
                DvirForm matching = (DvirForm) this.dvirFormDbHelper.findByRemoteId(newForm.getRemoteId());
                if (matching != null) {
                    newForm.setLocalId(matching.getLocalId());
                }
            }
            if (newForm.getLocalId() == 0) {
                newForm.setRestState(RestState.DIRTY);
                // addNewFormOperations returns the index of the form's insert. The link then
                // back-references both the DVIR operation and that form operation.
                addFormLinkInsertRef(operations, dvirUpdateIndex, this.dvirFormDbHelper.addNewFormOperations(operations, newForm));
            } else {
                // Matching a stored form removes it from the map, so it survives the delete pass
                // below.
                formMap.remove(newForm.getLocalId());
                // A link for an already-stored form is only added when the DVIR itself has no
                // local id yet.
                if (dvir.getLocalId() == 0) {
                    addFormLinkInsert(operations, dvirUpdateIndex, newForm.getLocalId());
                }
            }
        }
        // Leftover forms get a form delete followed by a link delete. For example, if stored forms
        // are 3 and 4 and the DVIR now lists only form 3, form 4 and its link to this DVIR are
        // deleted.
        int count = formMap.size();
        for (int i = 0; i < count; i++) {
            long resolvedId = formMap.keyAt(i);
            operations.add(ModelProvider.operationFactory.newDeleteOperation(this.dvirFormDbHelper.getUri(), resolvedId));
            // The link delete selects by DVIR local id and form id, so links from the same form
            // to other DVIRs stay.
            addFormLinkDelete(operations, dvir.getLocalId(), resolvedId);
        }
    }

    /**
     * Both ids are plain values, not back references, so this can only target rows that are
     * already stored.
     */
    private final void addFormLinkDelete(List<ContentProviderOperation> operations, long dvirId, long dvirFormId) {
        String[] selectionArgs = new String[]{String.valueOf(dvirId), String.valueOf(dvirFormId)};
        ContentProviderOperation operation = ContentProviderOperation.newDelete(VtProviderContract.DvirToDvirFormTable.HELPER.getContentUri()).withSelection("dvir_id = ? AND dvir_form_id = ?", selectionArgs).build();
        operations.add(operation);
    }

    /**
     * The DVIR id comes from the operation at dvirUpdateIndex, and the form id is given directly
     * because the form is already stored.
     */
    private final void addFormLinkInsert(List<ContentProviderOperation> operations, int dvirUpdateIndex, long dvirFormId) {
        ContentProviderOperation operation = ContentProviderOperation.newInsert(VtProviderContract.DvirToDvirFormTable.HELPER.getContentUri()).withValueBackReference("dvir_id", dvirUpdateIndex).withValue("dvir_form_id", Long.valueOf(dvirFormId)).build();
        operations.add(operation);
    }

    /**
     * Both ids are back references, used when the DVIR and the form are created in the same batch.
     */
    private final void addFormLinkInsertRef(List<ContentProviderOperation> operations, int dvirUpdateIndex, int dvirFormUpdateIndex) {
        ContentProviderOperation operation = ContentProviderOperation.newInsert(VtProviderContract.DvirToDvirFormTable.HELPER.getContentUri()).withValueBackReference("dvir_id", dvirUpdateIndex).withValueBackReference("dvir_form_id", dvirFormUpdateIndex).build();
        operations.add(operation);
    }

    @NotNull
    public final List<Dvir> findByAssetsInRange(@NotNull List<Long> assetIds, long userServerId, @NotNull DateTime start, @NotNull DateTime end) {
        // Full join query; the asset ids are numeric and joined into the IN clause
        String selection = "SELECT DISTINCT dvir.* FROM dvir dvir INNER JOIN dvir_to_dvir_form dvirToDvirForm ON dvirToDvirForm.dvir_id == dvir._id INNER JOIN dvir_form dvirForm ON dvirForm._id == dvirToDvirForm.dvir_form_id WHERE dvir."
                + VtProviderContract.CommonColumns.NAMES.getRestState()
                + " !=? AND dvir.start_time >=? AND dvir.start_time <? AND dvir."
                + VtProviderContract.CommonColumns.NAMES.getUserId() + " ==? AND dvirForm.equipment_id in ("
                + TextUtils.join(",", assetIds) + ")";
        // The argument order must match the placeholders: excluded rest state, window start,
        // window end, user id. Rows flagged DELETING are left out, and start_time must fall in the
        // range [start, end).
        String[] selectionArgs = new String[]{RestState.DELETING.name(), String.valueOf(start.getMillis()), String.valueOf(end.getMillis()), String.valueOf(userServerId)};
        // The full statement is sent as the selection to the join URI, and the results come back
        // newest first.
        Cursor cursor = resolveAuthority().query(VtProviderContract.DvirTable.HELPER.getDvirFormJoinUri(), null, selection, selectionArgs, "start_time DESC");
        return readListAndClose(cursor);
    }

    @NotNull
    public final List<Dvir> findByAccountInRange(long userServerId, @NotNull DateTime start, @NotNull DateTime end) {
        // Only CERTIFIED, non-DELETING DVIRs of the user are returned, oldest first. For example,
        // start 1000 and end 2000 include start_time 1000 but not 2000.
        String selection = VtProviderContract.CommonColumns.NAMES.getUserId() + " =? AND " + VtProviderContract.CommonColumns.NAMES.getRestState() + " !=? AND start_time >=? AND start_time <? AND status=?";
        String[] strArr = new String[]{String.valueOf(userServerId), RestState.DELETING.name(), String.valueOf(start.getMillis()), String.valueOf(end.getMillis()), DvirStatus.CERTIFIED.name()};
        Cursor cursor = resolveAuthority().query(VtProviderContract.DvirTable.HELPER.getContentUri(), null, selection, strArr, "start_time ASC");
        return readListAndClose(cursor);
    }

    /**
     * The file path is the storage directory joined with a name built from the account and the
     * DVIR. Nothing happens when the user has no account or when the file does not exist.
     */
    private final void deleteAttachedFile(Dvir dvir) {
        Account account = this.accountGeneral.getAccount(dvir.getUserServerId());
        if (account != null) {
            File imageFile = new File(VtFileUtils.getStorageDir(this.context), VtFileUtils.getDvirFileName(account, dvir));
            if (imageFile.exists()) {
                imageFile.delete();
            }
        }
    }
}
