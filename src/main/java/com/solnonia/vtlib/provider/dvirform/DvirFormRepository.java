/*
 * Maps DVIR form rows to DvirForm models and back, and builds batched ContentProvider operations
 * that write a form together with its areas and, for templates, its media. Reads go through
 * readForm, which pulls areas from DvirAreaDao, media from the form media helper, and, for
 * non-template forms, the remote id of the template that has the same name. Writes append the
 * form's own operation first and then use its index in the list, so area and media operations
 * added after it can refer back to it. Template and non-template rows share one table and are told
 * apart by the is_template column, stored as the text "true" or "false".
 */
package com.solnonia.vtlib.provider.dvirform;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.solnonia.hos.model.IModel;
import com.solnonia.hos.model.impl.RestState;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.provider.VtProviderContract;
import com.solnonia.vtlib.provider.asset.ModelProvider;

import java.util.List;

import org.joda.time.DateTime;

public class DvirFormRepository extends ModelProvider<DvirForm> {

    /**
     * Placeholder form named "None", built once in the static initializer below; only its name is
     * set there.
     */
    public static final DvirForm noneForm;
    /**
     * Supplies a form's areas when reading and is the target of the area operations built by
     * addAreaOperations.
     */
    private final DvirAreaDao dvirAreaDbHelper;
    private final DvirFormMediaDbHelper dvirFormMediaDbHelper;

    public static final Companion Companion = new Companion();

    /**
     * Static holder that exposes noneForm through an instance and returns the same object as the
     * static getNoneForm.
     */
    public static final class Companion {
        private Companion() {
        }

        public final DvirForm getNoneForm() {
            return noneForm;
        }
    }

    /**
     * These overrides route the base class's hooks to the form-specific methods of this class.
     */
    @Override
    public ContentValues toContentValues(DvirForm iModel) {
        return formToValues((DvirForm) iModel);
    }

    @Override
    public void addInsert(List list, DvirForm iModel) {
        addFormOperations(list, (DvirForm) iModel);
    }

    @Override
    public void addUpdateWithOptions(List list, DvirForm iModel, boolean firstOption, boolean secondOption) {
        addFormOperationsWithFlags(list, (DvirForm) iModel, firstOption, secondOption);
    }

    @Override
    public DvirForm fromCursor(Cursor cursor) {
        return readForm(cursor);
    }

    static {
        DvirForm dvirForm = new DvirForm();
        dvirForm.setName((String) "None");
        noneForm = dvirForm;
    }

    static public final DvirForm getNoneForm() {
        return DvirFormRepository.noneForm;
    }

    public DvirFormRepository(Context context, DvirAreaDao dvirAreaDao, DvirFormMediaDbHelper dvirFormMediaDbHelper) {
        super(context, VtProviderContract.DvirFormTable.HELPER.getContentUri(), VtProviderContract.DvirFormTable.HELPER.getColumns());
        this.dvirAreaDbHelper = dvirAreaDao;
        this.dvirFormMediaDbHelper = dvirFormMediaDbHelper;
    }

    public final List<DvirForm> getTemplateForms() {
        // Binds DELETING to the rest-state placeholder and "true" to is_template, which matches
        // how formToValues writes the flag.
        String[] selectionArgs = {RestState.DELETING.name(), String.valueOf(true)};
        Cursor query = resolveAuthority().query(
                getUri(),
                null,
                VtProviderContract.CommonColumns.NAMES.getRestState() + "!=? AND is_template=? AND deleted_at IS NULL",
                selectionArgs,
                null
        );
        return readListAndClose(query);
    }


    /**
     * Builds a form from the cursor's current row: base columns come through readInto, then the
     * form columns. Each row costs one more query for its areas, and a non-template row costs
     * another one to find its template by name.
     */
    public DvirForm readForm(Cursor cursor) {
        DvirForm dvirForm = new DvirForm();
        readInto(cursor, dvirForm);
        dvirForm.setAccountId(cursor.getLong(cursor.getColumnIndex("account_id")));
        dvirForm.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        dvirForm.setName(name);
        // is_template is text, so a null or any value other than "true" (case-insensitive, through
        // Boolean.parseBoolean) yields false.
        String templateValue = cursor.getString(cursor.getColumnIndex("is_template"));
        dvirForm.setTemplate(templateValue != null && Boolean.parseBoolean(templateValue));
        dvirForm.setAreas(this.dvirAreaDbHelper.getAreasForForm(dvirForm));

        // Only non-template forms link to a template, by name, and carry user and equipment ids;
        // if no template shares the name, templateId is left as it was.
        if (dvirForm.isTemplate() == false) {
            DvirForm formByName = getFormByName(dvirForm.getName());
            if (formByName != null) {
                dvirForm.setTemplateId(formByName.getRemoteId());
            }
            dvirForm.setUserId(cursor.getLong(cursor.getColumnIndex(VtProviderContract.CommonColumns.NAMES.getUserId())));
            dvirForm.setEquipmentId(Long.valueOf(cursor.getLong(cursor.getColumnIndex("equipment_id"))));
        } else {
            // Templates carry media and may carry a deleted_at time, stored as epoch milliseconds.
            List list = this.dvirFormMediaDbHelper.findByEventId(dvirForm.getLocalId());
            dvirForm.setMedia(list);
            if (!cursor.isNull(cursor.getColumnIndex("deleted_at"))) {
                dvirForm.setDeletedAt(new DateTime(cursor.getLong(cursor.getColumnIndex("deleted_at"))));
            }
        }

        if (dvirForm.isTemplate() == true) {
            List list2 = this.dvirFormMediaDbHelper.findByEventId(dvirForm.getLocalId());
            dvirForm.setMedia(list2);
        }

        return dvirForm;
    }

    /**
     * Inverse of readForm for the form's own columns; areas and media are not part of these values
     * and are written by separate operations.
     */
    public ContentValues formToValues(DvirForm dvirForm) {
        ContentValues values = toValues(dvirForm);
        values.put("account_id", Long.valueOf(dvirForm.getAccountId()));
        values.put("name", dvirForm.getName());
        values.put("description", dvirForm.getDescription());
        values.put("is_template", String.valueOf(dvirForm.isTemplate()));
        putValue(values, "deleted_at", dvirForm.getDeletedAt());
        // User and equipment columns are left out for templates, which matches readForm reading
        // them only for non-templates.
        if (!dvirForm.isTemplate()) {
            values.put(VtProviderContract.CommonColumns.NAMES.getUserId(), Long.valueOf(dvirForm.getUserId()));
            values.put("equipment_id", dvirForm.getEquipmentId());
        }
        return values;
    }

    /**
     * Returns DIRTY forms that have no server id yet, in ascending id order.
     */
    public final List<DvirForm> getDirtyForms(Long userId, boolean template) {
        String selection = VtProviderContract.CommonColumns.NAMES.getServerId() + " is null and " + VtProviderContract.CommonColumns.NAMES.getRestState() + " =? and is_template =?";
        String[] selectionArgs = new String[]{RestState.DIRTY.name(), String.valueOf(template)};
        // The user filter is added only when a user id is given and the table has the user column;
        // for example, userId 42 appends " and <user column>=42".
        if (userId != null && hasColumns(new String[]{VtProviderContract.CommonColumns.NAMES.getUserId()})) {
            selection = selection + " and " + VtProviderContract.CommonColumns.NAMES.getUserId() + "=" + String.valueOf(userId.longValue());
        }
        return readListAndClose(
                resolveAuthority().query(
                        getUri(),
                        null,
                        selection,
                        selectionArgs,
                        VtProviderContract.CommonColumns.NAMES.getIdAsc()
                )
        );
    }

    /**
     * Returns DIRTY forms that already have a server id, ordered by _id, with the same optional
     * user filter as getDirtyForms.
     */
    public final List<DvirForm> getPendingForms(Long userId, boolean template) {
        String selection = VtProviderContract.CommonColumns.NAMES.getServerId() + " is not null  and " + VtProviderContract.CommonColumns.NAMES.getRestState() + " =? and is_template =?";
        String[] selectionArgs = new String[]{RestState.DIRTY.name(), String.valueOf(template)};
        if (userId != null && hasColumns(new String[]{VtProviderContract.CommonColumns.NAMES.getUserId()})) {
            selection = selection + " and " + VtProviderContract.CommonColumns.NAMES.getUserId() + "=" + String.valueOf(userId.longValue());
        }
        return readListAndClose(
                resolveAuthority().query(
                        getUri(),
                        null,
                        selection,
                        selectionArgs,
                        "_id"
                )
        );
    }

    /**
     * Returns forms in the DELETING state whatever their server id, with the same optional user
     * filter.
     */
    public final List<DvirForm> getDeletingForms(Long userId, boolean template) {
        String selection = VtProviderContract.CommonColumns.NAMES.getRestState() + " =? and is_template = ?";
        String[] selectionArgs = new String[]{RestState.DELETING.name(), String.valueOf(template)};
        if (userId != null && hasColumns(new String[]{VtProviderContract.CommonColumns.NAMES.getUserId()})) {
            selection = selection + " and " + VtProviderContract.CommonColumns.NAMES.getUserId() + "=" + String.valueOf(userId.longValue());
        }
        return readListAndClose(
                resolveAuthority().query(
                        getUri(),
                        null,
                        selection,
                        selectionArgs,
                        VtProviderContract.CommonColumns.NAMES.getIdAsc()
                )
        );
    }

    public void addFormOperations(List<ContentProviderOperation> list, DvirForm dvirForm) {
        addNewFormOperations(list, dvirForm);
    }

    /**
     * Update path: the base class appends the form's update first, so list.size() - 1 is taken as
     * its index for the media and area operations that follow. Media is synced only for templates.
     */
    public void addFormOperationsWithFlags(List<ContentProviderOperation> list, DvirForm dvirForm, boolean firstOption, boolean secondOption) {
        super.addUpdateWithOptions(list, dvirForm, firstOption, secondOption);
        int size = list.size() - 1;
        if (dvirForm.isTemplate()) {
            this.dvirFormMediaDbHelper.syncMedia(list, dvirForm.getMedia(), dvirForm.getLocalId(), size);
        }
        addAreaOperations(list, dvirForm, size);
    }

    /**
     * Insert path: appends the form insert, then area operations and, for templates, media
     * operations that can refer back to it, and returns the insert's index. Example: with three
     * operations already queued, the insert lands at index 3 and 3 is returned.
     */
    public final int addNewFormOperations(List<ContentProviderOperation> list, DvirForm dvirForm) {
        super.addInsert(list, dvirForm);
        int size = list.size() - 1;
        addAreaOperations(list, dvirForm, size);
        if (dvirForm.isTemplate()) {
            this.dvirFormMediaDbHelper.syncMedia(list, dvirForm.getMedia(), dvirForm.getLocalId(), size);
        }
        return size;
    }

    /**
     * Reconciles areas. Stored areas are keyed by local id. Each area on the form is updated or
     * inserted and dropped from the map. Whatever remains in the map is deleted. i is the index of
     * the form's operation.
     */
    private final void addAreaOperations(List<ContentProviderOperation> list, DvirForm dvirForm, int i) {
        long findKey;
        // Stored areas come from the database, not from the form, so areas removed from the form
        // in memory are still found here.
        List<DvirArea> areasForForm = this.dvirAreaDbHelper.getAreasForForm(dvirForm);
        LongSparseArray<DvirArea> remainingAreas = new LongSparseArray<>(areasForForm.size());

        for (DvirArea dvirArea : areasForForm) {
            remainingAreas.put(dvirArea.getLocalId(), dvirArea);
        }

        for (DvirArea dvirArea : dvirForm.getAreas()) {
            // For a new form this id is 0, which sends its new areas down the back-reference
            // branch below.
            dvirArea.setDvirFormId(dvirForm.getLocalId());

            // An area with a remote id but no local id may already be stored. resolveArea supplies
            // that local id, so the area is updated rather than inserted a second time.
            if (dvirArea.getLocalId() == 0 && dvirArea.getRemoteId() > 0) {
                DvirArea resolveArea = this.dvirAreaDbHelper.resolveArea(dvirArea);
                if (resolveArea != null) {
                    dvirArea.setLocalId(resolveArea.getLocalId());
                }
            }

            if (dvirArea.getLocalId() > 0) {
                this.dvirAreaDbHelper.addUpdate(list, (IModel) dvirArea);
                // Removing the key keeps a matched area out of the delete pass at the end.
                remainingAreas.remove(dvirArea.getLocalId());
            } else {
                // New areas are marked DIRTY before their insert is built.
                dvirArea.setRestState(RestState.DIRTY);

                // A form local id of 0 means the form has no id yet, so the area insert is given
                // index i of the form's operation.
                if (dvirArea.getDvirFormId() == 0) {
                    this.dvirAreaDbHelper.insertAreaOperation(list, dvirArea, i);
                } else {
                    this.dvirAreaDbHelper.addAreaOperations(list, dvirArea);
                }
            }
        }

        // Only stored areas left unmatched remain. Example: stored ids 5, 6 and 7 with the form
        // holding 5 and 7 leave 6, so one delete for id 6 is added.
        int count = remainingAreas.size();

        // Stored areas that the form no longer contains get deleted.
        for (int i2 = 0; i2 < count; i2++) {
            findKey = remainingAreas.keyAt(i2);
            list.add(ModelProvider.operationFactory.newDeleteOperation(this.dvirAreaDbHelper.getUri(), findKey));
        }

    }

    /**
     * Returns the user's non-template forms whose rest state is not DELETING; equipment takes no
     * part in the filter.
     */
    public final List<DvirForm> getActiveFormsByEquipment(long userId) {
        String[] selectionArgs = new String[]{String.valueOf(userId), RestState.DELETING.name(), String.valueOf(false)};
        Cursor query = resolveAuthority().query(
                getUri(),
                null,
                VtProviderContract.CommonColumns.NAMES.getUserId() + "=? AND " + VtProviderContract.CommonColumns.NAMES.getRestState() + "!=? AND is_template=?",
                selectionArgs,
                null
        );
        return readListAndClose(query);
    }

    /**
     * The full join statement is passed as the selection to the join table's URI, with DELETING
     * and the dvir id bound in that order. Only dvir_form columns are selected, so readForm can
     * map each row.
     */
    public final List<DvirForm> getFormsForDvir(long dvirId) {
        List<DvirForm> list;
        String[] selectionArgs = new String[]{RestState.DELETING.name(), String.valueOf(dvirId)};
        Cursor query = resolveAuthority().query(
                VtProviderContract.DvirToDvirFormTable.HELPER.getContentUri(),
                null,
                "SELECT a.* FROM dvir_form a INNER JOIN dvir_to_dvir_form b WHERE a._id = b.dvir_form_id AND a." + VtProviderContract.CommonColumns.NAMES.getRestState() + " != ? AND b.dvir_id = ?",
                selectionArgs,
                null
        );
        list = readListAndClose(query);
        return list;
    }


    /**
     * Sets the rest state of every form linked to the given dvir through dvir_to_dvir_form, in a
     * single update.
     */
    public final void updateFormsState(long dvirId, RestState restState) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(VtProviderContract.CommonColumns.NAMES.getRestState(), restState.name());
        resolveAuthority().update(
                VtProviderContract.DvirFormTable.HELPER.getContentUri(),
                contentValues,
                "_id IN ( SELECT dvir_form_id FROM dvir_to_dvir_form WHERE dvir_id =?)",
                new String[]{String.valueOf(dvirId)}
        );
    }

    /**
     * Returns the equipment id stored for the form's local _id, or 0 when the query gives no
     * cursor or no row.
     */
    public final long getEquipmentId(long formId) {
        Cursor query = resolveAuthority().query(
                getUri(),
                new String[]{"equipment_id"},
                "_id = ?",
                new String[]{Long.toString(formId)},
                null
        );

        long localId = 0;

        if (query != null) {
            if (query.moveToFirst()) {
                localId = query.getLong(0);
            }
            query.close();
        }

        return localId;
    }


    /**
     * Finds the first template form with the given name; readForm uses it to set a non-template
     * form's templateId.
     */
    public final DvirForm getFormByName(String formName) {
        return (DvirForm) readFirstAndClose(
                resolveAuthority().query(
                        VtProviderContract.DvirFormTable.HELPER.getContentUri(),
                        null,
                        TextUtils.join(" and ", new String[]{"name=?", "is_template=?"}),
                        new String[]{formName, String.valueOf(true)},
                        null
                )
        );
    }

}
