/*
 * Maps job-site rows to JobSite models and back, and queues the batch operations that write them.
 * Reading a row fills the base model fields through readInto, rebuilds the location point from the
 * longitude and latitude columns, then runs a separate query on the job-site field table keyed by
 * jobsite_id and the row's local id. Writing goes through toContentValues. Each addOperations
 * overload first lets the base class queue the row's insert or update, then appends the operations
 * that write the model's field map to the same list.
 */
package com.solnonia.vtlib.provider.asset;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.solnonia.hos.model.IFields;
import com.solnonia.hos.model.IModel;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.provider.VtProviderContract;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.util.HashMap;
import java.util.List;

public final class JobSiteProvider extends ModelProvider {

    public JobSiteProvider(Context context) {
        super(context, VtProviderContract.JobsiteTable.HELPER.getContentUri(), VtProviderContract.JobsiteTable.HELPER.getColumns());
    }

    @Override
    public ContentValues toContentValues(IModel model) {
        return toContentValues((JobSite) model);
    }

    @Override
    public void addInsert(List list, IModel model) {
        addOperations(list, (JobSite) model);
    }

    @Override
    public void addUpdateWithOptions(List list, IModel model, boolean doReplace, boolean onlyIfNewer) {
        addOperations(list, (JobSite) model, doReplace, onlyIfNewer);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return (IModel) toJobSite(cursor);
    }

    /**
     * Builds a JobSite from the cursor's current row, and also issues a second resolver query for
     * the field map, so each call costs one extra query.
     */
    public JobSite toJobSite(Cursor cursor) {
        JobSite model = new JobSite();
        // Must run before the field query below, which looks fields up by the local id this fills
        // in.
        readInto(cursor, model);

        double longitude       = cursor.getDouble(cursor.getColumnIndex("longitude"));
        double latitude        = cursor.getDouble(cursor.getColumnIndex("latitude"));
        String fullAddress     = cursor.getString(cursor.getColumnIndex(VtProviderContract.JobsiteTable.HELPER.getFullAddress()));
        model.setFullAddress(fullAddress);
        // JTS takes x before y, so longitude goes first: a row with longitude -122.4 and latitude
        // 37.8 gives a point at x=-122.4, y=37.8.
        Point location = new GeometryFactory().createPoint(new Coordinate(longitude, latitude));
        model.setLocation((Geometry) location);

        // Name and note are read as they are and stay null when the column is null, unlike the
        // address parts below, which fall back to an empty string.
        String name   = cursor.getString(cursor.getColumnIndex("name"));
        model.setName(name);
        String note   = cursor.getString(cursor.getColumnIndex("note"));
        model.setNote(note);

        model.setCity(readStringOrDefault(cursor, "city", ""));
        model.setCountry(readStringOrDefault(cursor, "country", ""));
        model.setPostalCode(readStringOrDefault(cursor, "postal_code", ""));
        model.setState(readStringOrDefault(cursor, "state", ""));
        model.setStreet(readStringOrDefault(cursor, "street", ""));

        HashMap<String, String> fields = model.getMutableFields();
        FieldRowMapper instance = FieldRowMapper.INSTANCE;
        ContentResolver resolver = resolveAuthority();
        Uri fieldContentUri = VtProviderContract.JobsiteTable.HELPER.getJobsiteFieldUri();
        // The query result is merged into the model's own mutable map, so any key already there
        // with the same name is overwritten by the field table's value.
        fields.putAll(instance.queryFieldMap(resolver, fieldContentUri, "jobsite_id", model.getLocalId()));
        return model;
    }

    /**
     * Starts from the base columns that toValues writes, then adds the job-site columns under the
     * same names that toJobSite reads back.
     */
    public ContentValues toContentValues(JobSite model) {
        ContentValues values = toValues(model);
        values.put(VtProviderContract.JobsiteTable.HELPER.getFullAddress(), model.getFullAddress());
        values.put("latitude", model.getLatitude());
        values.put("longitude", model.getLongitude());
        values.put("name", model.getName());
        values.put("note", model.getNote());
        values.put("city", model.getCity());
        values.put("country", model.getCountry());
        values.put("postal_code", model.getPostalCode());
        values.put("state", model.getState());
        values.put("street", model.getStreet());
        return values;
    }

    public void addOperations(List<ContentProviderOperation> operations, JobSite model, boolean doReplace, boolean onlyIfNewer) {
        super.addUpdateWithOptions(operations, model, doReplace, onlyIfNewer);
        FieldRowMapper instance = FieldRowMapper.INSTANCE;
        ContentResolver resolver = resolveAuthority();
        Uri fieldContentUri = VtProviderContract.JobsiteTable.HELPER.getJobsiteFieldUri();
        // The field operations are appended after the row update is already queued, so within the
        // batch they run after it.
        instance.replaceFieldInserts(operations, resolver, fieldContentUri, "jobsite_id", (IFields) model);
    }

    public void addOperations(List<ContentProviderOperation> operations, JobSite model) {
        super.addInsert(operations, model);
        // This is the index of the last operation that super.addInsert appended, captured before
        // any field operation is added; addFieldInserts receives it together with the model's
        // fields.
        int fieldUpdateIndex = operations.size() - 1;
        FieldRowMapper instance = FieldRowMapper.INSTANCE;
        ContentResolver resolver = resolveAuthority();
        Uri fieldContentUri = VtProviderContract.JobsiteTable.HELPER.getJobsiteFieldUri();
        instance.addFieldInserts(operations, resolver, fieldContentUri, "jobsite_id", (IFields) model, fieldUpdateIndex);
    }

    /**
     * Returns defaultString only when the column holds SQL NULL; a stored empty string comes back
     * as it is.
     */
    private final String readStringOrDefault(Cursor cursor, String column, String defaultString) {
        return !cursor.isNull(cursor.getColumnIndex(column))
                ? cursor.getString(cursor.getColumnIndex(column))
                : defaultString;
    }
}
