/*
 * Exposes the app's SQLite tables through one content provider, routing each content URI to a
 * table by an integer code from a static UriMatcher. A collection path acts on a whole table under
 * the caller's selection, while a path ending in a number also restricts the work to the row whose
 * _ID equals that number. query checks projections against the contract's column sets and fills in
 * default sort orders, but a few paths instead run the caller's selection string as a complete SQL
 * statement. insert, update and delete share getTableName for the code-to-table mapping and notify
 * observers of the URI unless its query string equals the contract's do-not-notify key. applyBatch
 * runs a list of operations inside one database transaction.
 */
package com.solnonia.vtlib.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.vtlib.exceptions.VtSqlException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Master content provider. Handles all app data tables.
 */
public final class VtProvider extends ContentProvider {
    /**
     * Log tag used when applyBatch logs a failed batch.
     */
    private static final String TAG = VtProvider.class.getSimpleName();
    /**
     * Shared instance of the empty nested Companion class; its private constructor makes this the
     * only instance.
     */
    public static final Companion Companion = new Companion();
    /**
     * Read once when the class loads; every path below is registered under this authority, so a
     * URI with any other authority gets NO_MATCH from the matcher.
     */
    private static final String AUTHORITY = VtProviderContract.INSTANCE.getAuthority();
    /**
     * The root code NO_MATCH (-1) is what match returns for any unregistered URI, and every switch
     * in this class sends it to its default branch, which throws.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Replaced by resetDatabase; query, insert, update and delete read this field at the start of
     * each call, so calls made after a reset use the new helper.
     */
    private VtLibDatabaseHelper dbHelper;

    static {
        // Codes come in pairs per table: the collection path takes one code and its "#" form the
        // next one up, so .../asset gives 11 and .../asset/7 gives 12. Since "#" matches only a
        // numeric segment, text paths such as asset/asset_join_fields (15) never land on asset/#
        // (12).
        URI_MATCHER.addURI(AUTHORITY, "asset", 11);
        URI_MATCHER.addURI(AUTHORITY, "asset/#", 12);
        URI_MATCHER.addURI(AUTHORITY, "asset_field", 13);
        URI_MATCHER.addURI(AUTHORITY, "asset_to_form", 14);
        // Codes 15, 17, 73, 74, 82, 103 and 124 name no table: query answers them with rawQuery,
        // and insert, update and delete send them to their default branch and throw.
        URI_MATCHER.addURI(AUTHORITY, "asset/asset_join_fields", 15);
        URI_MATCHER.addURI(AUTHORITY, "asset_visibility_set", 16);
        URI_MATCHER.addURI(AUTHORITY, "asset/asset_join_visibility_sets", 17);
        URI_MATCHER.addURI(AUTHORITY, "asset_status", 25);
        URI_MATCHER.addURI(AUTHORITY, "asset_status/#", 26);
        URI_MATCHER.addURI(AUTHORITY, "device_manager_connection_status", 31);
        URI_MATCHER.addURI(AUTHORITY, "device_manager_connection_status/#", 32);
        URI_MATCHER.addURI(AUTHORITY, "driver_calc", 41);
        URI_MATCHER.addURI(AUTHORITY, "driver_calc/#", 42);
        URI_MATCHER.addURI(AUTHORITY, "driver_daily", 51);
        URI_MATCHER.addURI(AUTHORITY, "driver_daily/#", 52);
        URI_MATCHER.addURI(AUTHORITY, "daily_field", 53);
        URI_MATCHER.addURI(AUTHORITY, "driver_daily_document", 61);
        URI_MATCHER.addURI(AUTHORITY, "driver_daily_document/#", 62);
        URI_MATCHER.addURI(AUTHORITY, "media_driver_daily_document", 63);
        URI_MATCHER.addURI(AUTHORITY, "media_driver_daily_document/#", 64);
        URI_MATCHER.addURI(AUTHORITY, "driver_history", 71);
        URI_MATCHER.addURI(AUTHORITY, "driver_history/#", 72);
        // The trailing number this path accepts is not read anywhere; query answers code 74 with
        // the caller's SQL alone.
        URI_MATCHER.addURI(AUTHORITY, "driver_history_JOIN_driver_history/#", 74);
        URI_MATCHER.addURI(AUTHORITY, "driver_history_JOIN_driver_history", 73);
        URI_MATCHER.addURI(AUTHORITY, "driver_status", 75);
        URI_MATCHER.addURI(AUTHORITY, "driver_status/#", 76);
        URI_MATCHER.addURI(AUTHORITY, "dvir", 81);
        URI_MATCHER.addURI(AUTHORITY, "dvir/#", 83);
        URI_MATCHER.addURI(AUTHORITY, "dvir/dvir_join_dvir_forms", 82);
        URI_MATCHER.addURI(AUTHORITY, "dvir_signature", 84);
        URI_MATCHER.addURI(AUTHORITY, "dvir_signature/#", 85);
        URI_MATCHER.addURI(AUTHORITY, "dvir_form", 91);
        URI_MATCHER.addURI(AUTHORITY, "dvir_form/#", 92);
        // dvir_to_dvir_form is a real table for insert, update and delete, yet query puts code 86
        // in the rawQuery group, so reads on it take a full SQL statement in the selection
        // argument.
        URI_MATCHER.addURI(AUTHORITY, "dvir_to_dvir_form", 86);
        URI_MATCHER.addURI(AUTHORITY, "dvir_form_media_map", 93);
        URI_MATCHER.addURI(AUTHORITY, "dvir_form_media_map/#", 94);
        URI_MATCHER.addURI(AUTHORITY, "dvir_area", 101);
        URI_MATCHER.addURI(AUTHORITY, "dvir_area/#", 102);
        URI_MATCHER.addURI(AUTHORITY, "dvir_area/dvir_area_joins", 103);
        URI_MATCHER.addURI(AUTHORITY, "dvir_media", 111);
        URI_MATCHER.addURI(AUTHORITY, "dvir_media/#", 112);
        URI_MATCHER.addURI(AUTHORITY, "dvir_point", 121);
        URI_MATCHER.addURI(AUTHORITY, "dvir_point/#", 122);
        URI_MATCHER.addURI(AUTHORITY, "dvir_point_to_media", 123);
        URI_MATCHER.addURI(AUTHORITY, "dvir_point/dvir_point_joins", 124);
        URI_MATCHER.addURI(AUTHORITY, "eld_malfunction", 131);
        URI_MATCHER.addURI(AUTHORITY, "eld_malfunction/#", 132);
        URI_MATCHER.addURI(AUTHORITY, "jobsite", 151);
        URI_MATCHER.addURI(AUTHORITY, "jobsite/#", 152);
        URI_MATCHER.addURI(AUTHORITY, "jobsite_field", 153);
        URI_MATCHER.addURI(AUTHORITY, "logged_in_user", 161);
        URI_MATCHER.addURI(AUTHORITY, "request_metric", 181);
        URI_MATCHER.addURI(AUTHORITY, "request_metric/#", 182);
        URI_MATCHER.addURI(AUTHORITY, "request_data_metric", 185);
        URI_MATCHER.addURI(AUTHORITY, "request_data_metric/#", 186);
        URI_MATCHER.addURI(AUTHORITY, "terminal", 191);
        URI_MATCHER.addURI(AUTHORITY, "terminal/#", 192);
        URI_MATCHER.addURI(AUTHORITY, "user", 195);
        URI_MATCHER.addURI(AUTHORITY, "user/#", 196);
        URI_MATCHER.addURI(AUTHORITY, "user_preference", 201);
        URI_MATCHER.addURI(AUTHORITY, "user_preference/#", 202);
        URI_MATCHER.addURI(AUTHORITY, "vbus_data", 211);
        URI_MATCHER.addURI(AUTHORITY, "vbus_data/#", 212);
        URI_MATCHER.addURI(AUTHORITY, "web_page_cache", 215);
        URI_MATCHER.addURI(AUTHORITY, "web_page_cache/#", 216);
        URI_MATCHER.addURI(AUTHORITY, "workorder", 221);
        URI_MATCHER.addURI(AUTHORITY, "workorder/#", 222);
        URI_MATCHER.addURI(AUTHORITY, "workorder_field", 223);
        URI_MATCHER.addURI(AUTHORITY, "workorder_check", 224);
        URI_MATCHER.addURI(AUTHORITY, "workorder_check/#", 225);
        URI_MATCHER.addURI(AUTHORITY, "media_workorder", 226);
        URI_MATCHER.addURI(AUTHORITY, "media_workorder/#", 227);
        // Account properties take codes 1 and 2, below the other tables, but they follow the same
        // collection and "#" pairing.
        URI_MATCHER.addURI(AUTHORITY, "account_property", 1);
        URI_MATCHER.addURI(AUTHORITY, "account_property/#", 2);
    }

    /**
     * Returns a MIME type per code: a "vnd.android.cursor.dir/" type for collection paths and a
     * "vnd.android.cursor.item/" type for single-row paths, some taken from the contract's table
     * helpers. Registered codes without a case here, such as 13, 16, 53, 211, 212 and the rawQuery
     * paths, reach the default and throw UnsupportedOperationException instead of returning null.
     */
    @Override
    public String getType(Uri uri) {
        // An unregistered URI yields -1 here, which falls to the default branch.
        final int match = URI_MATCHER.match(uri);

        switch (match) {
            case 11:
                return "vnd.android.cursor.dir/assets";
            case 12:
                return "vnd.android.cursor.item/asset";
            case 14:
                return "vnd.android.cursor.dir/asset_forms";
            case 25:
                return "vnd.android.cursor.dir/asset_statuses";
            case 26:
                return "vnd.android.cursor.item/asset_status";
            case 1:
                return "vnd.android.cursor.dir/account_properties";
            case 2:
                return "vnd.android.cursor.item/account_property";
            case 31:
                return "vnd.android.cursor.dir/device_manager_connection_statuses";
            case 32:
                return "vnd.android.cursor.item/device_manager_connection_status";
            case 41:
                return "vnd.android.cursor.dir/driver_calcs";
            case 42:
                return "vnd.android.cursor.item/driver_calc";
            case 51:
                return "vnd.android.cursor.dir/driver_dailys";
            case 52:
                return "vnd.android.cursor.item/driver_daily";
            case 61:
                return "vnd.android.cursor.dir/driver_daily_documents";
            case 62:
                return "vnd.android.cursor.item/driver_daily_document";
            case 63:
                // These cases take the type strings from the contract's per-table helper rather
                // than a literal in this method.
                return VtProviderContract.DriverDailyDocumentMediaTable.HELPER.getMimeTypeDir();
            case 64:
                return VtProviderContract.DriverDailyDocumentMediaTable.HELPER.getMimeTypeItem();
            case 71:
                return "vnd.android.cursor.dir/driver_histories";
            case 72:
                return "vnd.android.cursor.item/driver_history";
            case 75:
                return "vnd.android.cursor.dir/driver_statuses";
            case 76:
                return "vnd.android.cursor.item/driver_status";
            case 81:
                return "vnd.android.cursor.dir/dvirs";
            case 83:
                return "vnd.android.cursor.item/dvir";
            case 84:
                return VtProviderContract.DvirSignatureTable.HELPER.getMimeTypeDir();
            case 85:
                return "vnd.android.cursor.item/dvir_signature";
            case 86:
                return VtProviderContract.DvirToDvirFormTable.HELPER.getMimeTypeDir();
            case 91:
                return "vnd.android.cursor.dir/dvir_forms";
            case 92:
                return "vnd.android.cursor.item/dvir_form";
            case 93:
                return "vnd.android.cursor.dir/dvir_form_medias";
            case 94:
                return "vnd.android.cursor.item/dvir_form_media";
            case 101:
                return VtProviderContract.DvirAreaTable.HELPER.getMimeTypeDir();
            case 102:
                return VtProviderContract.DvirAreaTable.HELPER.getMimeTypeItem();
            case 111:
                return "vnd.android.cursor.dir/dvir_medias";
            case 112:
                return "vnd.android.cursor.item/dvir_media";
            case 121:
                return "vnd.android.cursor.dir/dvir_points";
            case 122:
                return "vnd.android.cursor.item/dvir_point";
            case 123:
                return "vnd.android.cursor.dir/dvir_point_to_medias";
            case 131:
                return "vnd.android.cursor.dir/monitors";
            case 132:
                return VtProviderContract.EldMalfunctionTable.HELPER.getMimeTypeItem();
            case 151:
                return "vnd.android.cursor.dir/jobsites";
            case 152:
                return "vnd.android.cursor.item/jobsite";
            case 161:
                return "vnd.android.cursor.dir/logged_in_users";
            case 181:
                return "vnd.android.cursor.dir/request_metrics";
            case 182:
                return "vnd.android.cursor.item/request_metric";
            case 185:
                return "vnd.android.cursor.dir/request_data_metrics";
            case 186:
                return "vnd.android.cursor.item/request_data_metric";
            case 191:
                return "vnd.android.cursor.dir/terminals";
            case 192:
                return "vnd.android.cursor.item/terminal";
            case 195:
                return "vnd.android.cursor.dir/users";
            case 196:
                return "vnd.android.cursor.item/user";
            case 201:
                return "vnd.android.cursor.dir/user_preferences";
            case 202:
                return VtProviderContract.UserPreferenceTable.HELPER.getMimeTypeItem();
            case 215:
                return "vnd.android.cursor.dir/web_page_cache";
            case 216:
                return "vnd.android.cursor.item/web_page_cache";
            case 221:
                return "vnd.android.cursor.dir/workorders";
            case 222:
                return "vnd.android.cursor.item/workorder";
            case 224:
                return "vnd.android.cursor.dir/workorder_checks";
            case 225:
                return "vnd.android.cursor.item/workorder_check";
            case 226:
                return "vnd.android.cursor.dir/workorder_medias";
            case 227:
                return "vnd.android.cursor.item/workorder_media";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Creates only the helper and reports a successful start by returning true; the database
     * itself is obtained later, on each call, through getReadableDatabase or getWritableDatabase.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new VtLibDatabaseHelper(getContext());

        return true;
    }

    /**
     * Closes the current helper before the database is deleted, so this provider holds no open
     * handle to it during the delete, then builds a fresh helper so later calls do not go through
     * the closed one. The order matters: creating the new helper before deleting would leave it
     * pointing at a database that is about to be removed.
     */
    public final void resetDatabase() {
        dbHelper.close();
        // The delete goes through VtLibDatabaseHelper.fragments with this provider's context.
        VtLibDatabaseHelper.fragments.deleteDatabase(getContext());
        dbHelper = new VtLibDatabaseHelper(getContext());
    }

    /**
     * Builds a cursor in one of two ways. For table codes the switch checks the projection, sets
     * the table, adds an _ID filter for single-row codes and may pick a default sort, then a
     * single SQLiteQueryBuilder call at the end runs the query. For codes 15, 17, 73, 74, 82, 86,
     * 103 and 124 the where argument is itself a full SQL statement passed to rawQuery, and the
     * method returns early. Either way the cursor is registered for change notifications on the
     * requested URI.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        // Used only by the table branches; the rawQuery branches return before it is touched.
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        final int match = URI_MATCHER.match(uri);
        // Opened before the switch, so even an unknown URI gets a readable database before the
        // default branch throws.
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor;

        switch (match) {
            // Single-row pattern, repeated for every "#" code: the last path segment is digits,
            // because "#" only matches numbers, and it is appended as "_ID =" plus that number.
            // SQLiteQueryBuilder ANDs this clause with the caller's selection, so .../jobsite/9
            // with where "name = ?" reads only row 9, and only if its name matches.
            case 152:
                checkProjection(
                        VtProviderContract.JobsiteTable.HELPER.getContentUri(),
                        VtProviderContract.JobsiteTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            // Collection pattern: projection check, table, and the contract's id-ascending order
            // when the caller gives no sort.
            case 151:
                checkProjection(
                        VtProviderContract.JobsiteTable.HELPER.getContentUri(),
                        VtProviderContract.JobsiteTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                // TextUtils.isEmpty treats both null and "" as missing, so any non-empty caller
                // sort replaces this default.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = VtProviderContract.CommonColumns.NAMES.getIdAsc();
                }
                break;
            // Field tables for asset, jobsite, daily and workorder skip checkProjection, so any
            // projection goes straight to SQLite and an unknown column fails there instead of
            // here.
            case 13:
            case 153:
            case 53:
            case 223:
                builder.setTables(getTableName(match));
                break;
            // No default sort is set for users, so without a caller sort the row order is whatever
            // SQLite returns.
            case 195:
                checkProjection(
                        VtProviderContract.UserTable.HELPER.getContentUri(),
                        VtProviderContract.UserTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                break;
            case 196:
                checkProjection(
                        VtProviderContract.UserTable.HELPER.getContentUri(),
                        VtProviderContract.UserTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 191:
                checkProjection(
                        VtProviderContract.TerminalTable.HELPER.getContentUri(),
                        VtProviderContract.TerminalTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                break;
            case 192:
                checkProjection(
                        VtProviderContract.TerminalTable.HELPER.getContentUri(),
                        VtProviderContract.TerminalTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 131:
                checkProjection(
                        VtProviderContract.EldMalfunctionTable.HELPER.getContentUri(),
                        VtProviderContract.EldMalfunctionTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = VtProviderContract.CommonColumns.NAMES.getIdAsc();
                }
                break;
            case 132:
                checkProjection(
                        VtProviderContract.EldMalfunctionTable.HELPER.getContentUri(),
                        VtProviderContract.EldMalfunctionTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 81:
                checkProjection(
                        VtProviderContract.DvirTable.HELPER.getContentUri(),
                        VtProviderContract.DvirTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = VtProviderContract.CommonColumns.NAMES.getIdAsc();
                }
                break;
            case 83:
                checkProjection(
                        VtProviderContract.DvirTable.HELPER.getContentUri(),
                        VtProviderContract.DvirTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 91:
                checkProjection(
                        VtProviderContract.DvirFormTable.HELPER.getContentUri(),
                        VtProviderContract.DvirFormTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = VtProviderContract.CommonColumns.NAMES.getIdAsc();
                }
                break;
            case 92:
                checkProjection(
                        VtProviderContract.DvirFormTable.HELPER.getContentUri(),
                        VtProviderContract.DvirFormTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 101:
                checkProjection(
                        VtProviderContract.DvirAreaTable.HELPER.getContentUri(),
                        VtProviderContract.DvirAreaTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = VtProviderContract.CommonColumns.NAMES.getIdAsc();
                }
                break;
            case 102:
                checkProjection(
                        VtProviderContract.DvirAreaTable.HELPER.getContentUri(),
                        VtProviderContract.DvirAreaTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 121:
                checkProjection(
                        VtProviderContract.DvirPointTable.HELPER.getContentUri(),
                        VtProviderContract.DvirPointTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = VtProviderContract.CommonColumns.NAMES.getIdAsc();
                }
                break;
            case 111:
                checkProjection(
                        VtProviderContract.DvirMediaTable.HELPER.getContentUri(),
                        VtProviderContract.DvirMediaTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = VtProviderContract.CommonColumns.NAMES.getIdAsc();
                }
                break;
            case 123:
                checkProjection(
                        VtProviderContract.DvirPointToMediaTable.HELPER.getContentUri(),
                        VtProviderContract.DvirPointToMediaTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = VtProviderContract.CommonColumns.NAMES.getIdAsc();
                }
                break;
            case 93:
                checkProjection(
                        VtProviderContract.DvirFormMediaMapTable.HELPER.getContentUri(),
                        VtProviderContract.DvirFormMediaMapTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = VtProviderContract.CommonColumns.NAMES.getIdAsc();
                }
                break;
            case 122:
                checkProjection(
                        VtProviderContract.DvirPointTable.HELPER.getContentUri(),
                        VtProviderContract.DvirPointTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            // The rawQuery branch ignores projection and sortOrder; whereArgs bind the "?"
            // placeholders in the caller's statement.
            case 103:
            case 124:
            case 86:
            case 82:
            case 15:
                // Join queries run the caller's SQL as given
                cursor = db.rawQuery(where, whereArgs);
                // Registered on the path as requested. For paths under asset, dvir, dvir_area or
                // dvir_point, a change reported on that table's collection URI also reaches this
                // cursor, because observers hear changes to ancestor URIs.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            case 112:
                checkProjection(
                        VtProviderContract.DvirMediaTable.HELPER.getContentUri(),
                        VtProviderContract.DvirMediaTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 94:
                checkProjection(
                        VtProviderContract.DvirFormMediaMapTable.HELPER.getContentUri(),
                        VtProviderContract.DvirFormMediaMapTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            // Signatures share one branch for both codes; only code 85 adds the _ID filter, and
            // both get the default id order, which for a single row changes nothing.
            case 84:
            case 85:
                checkProjection(
                        VtProviderContract.DvirSignatureTable.HELPER.getContentUri(),
                        VtProviderContract.DvirSignatureTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                if (match == 85) {
                    builder.appendWhere("_ID =" + uri.getLastPathSegment());
                }

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = VtProviderContract.CommonColumns.NAMES.getIdAsc();
                }
                break;
            case 161:
                checkProjection(
                        VtProviderContract.LoggedInUserTable.HELPER.getContentUri(),
                        VtProviderContract.LoggedInUserTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    // Logged-in users default to ordering by email rather than by id.
                    sortOrder = "email ASC";
                }
                break;
            case 215:
                checkProjection(
                        VtProviderContract.WebPageCacheTable.HELPER.getContentUri(),
                        VtProviderContract.WebPageCacheTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = VtProviderContract.CommonColumns.NAMES.getIdAsc();
                }
                break;
            case 216:
                checkProjection(
                        VtProviderContract.WebPageCacheTable.HELPER.getContentUri(),
                        VtProviderContract.WebPageCacheTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());

                break;

            // The single-row driver history case comes before its collection case; order in the
            // switch has no effect on matching.
            case 72:
                checkProjection(
                        VtProviderContract.DriverHistoryTable.HELPER.getContentUri(),
                        VtProviderContract.DriverHistoryTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 71:
                checkProjection(
                        VtProviderContract.DriverHistoryTable.HELPER.getContentUri(),
                        VtProviderContract.DriverHistoryTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    // Sorts by event time, then valid begin time. "valid_end_time is null" is 0
                    // for rows with an end time and 1 for rows without one, so rows with an end
                    // time come first and are ordered by it, and open-ended rows come last.
                    sortOrder = "event_time ASC, valid_begin_time ASC, valid_end_time is null ASC, valid_end_time ASC";
                }
                break;
            // Same rawQuery handling as the join branch above. This path is not under
            // driver_history, so notifications on driver_history URIs do not reach cursors opened
            // here.
            case 73:
                cursor = db.rawQuery(where, whereArgs);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            // The id in the URI plays no part; the rows come only from the caller's SQL.
            case 74:
                cursor = db.rawQuery(where, whereArgs);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);

                return cursor;
            case 75:
                checkProjection(
                        VtProviderContract.DriverStatusTable.HELPER.getContentUri(),
                        VtProviderContract.DriverStatusTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    // The extra space inside the order string does not change how SQLite parses
                    // it.
                    sortOrder = "event_time  ASC";
                }
                break;
            case 76:
                checkProjection(
                        VtProviderContract.DriverStatusTable.HELPER.getContentUri(),
                        VtProviderContract.DriverStatusTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 25:
                checkProjection(
                        VtProviderContract.AssetStatusTable.HELPER.getContentUri(),
                        VtProviderContract.AssetStatusTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = VtProviderContract.CommonColumns.NAMES.getIdAsc();
                }
                break;
            case 26:
                checkProjection(
                        VtProviderContract.AssetStatusTable.HELPER.getContentUri(),
                        VtProviderContract.AssetStatusTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 181:
                checkProjection(
                        VtProviderContract.RequestMetricTable.HELPER.getContentUri(),
                        VtProviderContract.RequestMetricTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                break;
            case 182:
                checkProjection(
                        VtProviderContract.RequestMetricTable.HELPER.getContentUri(),
                        VtProviderContract.RequestMetricTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 185:
                checkProjection(
                        VtProviderContract.RequestDataMetricTable.HELPER.getContentUri(),
                        VtProviderContract.RequestDataMetricTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                break;
            case 186:
                checkProjection(
                        VtProviderContract.RequestDataMetricTable.HELPER.getContentUri(),
                        VtProviderContract.RequestDataMetricTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 211:
                checkProjection(
                        VtProviderContract.VbusDataTable.HELPER.getContentUri(),
                        VtProviderContract.VbusDataTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    // Vehicle-bus rows default to timestamp order.
                    sortOrder = "timestamp ASC";
                }
                break;
            case 212:
                checkProjection(
                        VtProviderContract.VbusDataTable.HELPER.getContentUri(),
                        VtProviderContract.VbusDataTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 41:
                checkProjection(
                        VtProviderContract.DriverCalcTable.HELPER.getContentUri(),
                        VtProviderContract.DriverCalcTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = VtProviderContract.CommonColumns.NAMES.getIdAsc();
                }
                break;
            case 42:
                checkProjection(
                        VtProviderContract.DriverCalcTable.HELPER.getContentUri(),
                        VtProviderContract.DriverCalcTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 51:
                checkProjection(
                        VtProviderContract.DriverDailyTable.HELPER.getContentUri(),
                        VtProviderContract.DriverDailyTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    // Driver daily rows default to log_date order.
                    sortOrder = "log_date ASC";
                }
                break;
            case 52:
                checkProjection(
                        VtProviderContract.DriverDailyTable.HELPER.getContentUri(),
                        VtProviderContract.DriverDailyTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            // Visibility sets skip both the projection check and the default sort.
            case 16:
                builder.setTables(getTableName(match));
                break;
            // asset_to_form skips the projection check but still defaults to a case-insensitive
            // name order.
            case 14:
                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "name COLLATE NOCASE ASC";
                }
                break;
            case 11:
                checkProjection(
                        VtProviderContract.AssetTable.HELPER.getContentUri(),
                        VtProviderContract.AssetTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                // Assets default to case-insensitive name order, so "alpha" and "Beta" sort a, B
                // rather than B, a.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "name COLLATE NOCASE ASC";
                }
                break;
            case 12:
                checkProjection(
                        VtProviderContract.AssetTable.HELPER.getContentUri(),
                        VtProviderContract.AssetTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            // The caller's statement has the ORDER BY clause added after it, so it must end where
            // one can follow, without its own ORDER BY or a semicolon. With where "SELECT ... FROM
            // asset JOIN ..." and no sortOrder, SQLite runs "SELECT ... FROM asset JOIN ... ORDER
            // BY name COLLATE NOCASE ASC".
            case 17:
                // Visibility-set join, ordered by name unless the caller gives an order
                cursor = db.rawQuery(where + " ORDER BY "
                        + (TextUtils.isEmpty(sortOrder) ? "name COLLATE NOCASE ASC" : sortOrder), whereArgs);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            // Driver daily document media skips the projection check for both its collection and
            // single-row codes.
            case 63:
                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = VtProviderContract.CommonColumns.NAMES.getIdAsc();
                }
                break;
            case 64:
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 61:
                checkProjection(
                        VtProviderContract.DriverDailyDocumentTable.HELPER.getContentUri(),
                        VtProviderContract.DriverDailyDocumentTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    // Documents default to newest first, the only descending default in this
                    // method.
                    sortOrder = "date_time DESC";
                }
                break;
            case 62:
                checkProjection(
                        VtProviderContract.DriverDailyDocumentTable.HELPER.getContentUri(),
                        VtProviderContract.DriverDailyDocumentTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 31:
                checkProjection(
                        VtProviderContract.DeviceConnectionStatusTable.HELPER.getContentUri(),
                        VtProviderContract.DeviceConnectionStatusTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = VtProviderContract.CommonColumns.NAMES.getIdAsc();
                }
                break;
            case 32:
                checkProjection(
                        VtProviderContract.DeviceConnectionStatusTable.HELPER.getContentUri(),
                        VtProviderContract.DeviceConnectionStatusTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 201:
                checkProjection(
                        VtProviderContract.UserPreferenceTable.HELPER.getContentUri(),
                        VtProviderContract.UserPreferenceTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = VtProviderContract.CommonColumns.NAMES.getIdAsc();
                }
                break;
            case 202:
                checkProjection(
                        VtProviderContract.UserPreferenceTable.HELPER.getContentUri(),
                        VtProviderContract.UserPreferenceTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 2:
                checkProjection(
                        VtProviderContract.AccountPropertyTable.HELPER.getContentUri(),
                        VtProviderContract.AccountPropertyTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 1:
                checkProjection(
                        VtProviderContract.AccountPropertyTable.HELPER.getContentUri(),
                        VtProviderContract.AccountPropertyTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                break;
            case 224:
                checkProjection(
                        VtProviderContract.WorkorderCheckTable.HELPER.getContentUri(),
                        VtProviderContract.WorkorderCheckTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = VtProviderContract.CommonColumns.NAMES.getIdAsc();
                }
                break;
            case 225:
                checkProjection(
                        VtProviderContract.WorkorderCheckTable.HELPER.getContentUri(),
                        VtProviderContract.WorkorderCheckTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 221:
                checkProjection(
                        VtProviderContract.WorkorderTable.HELPER.getContentUri(),
                        VtProviderContract.WorkorderTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = VtProviderContract.CommonColumns.NAMES.getIdAsc();
                }
                break;
            case 222:
                checkProjection(
                        VtProviderContract.WorkorderTable.HELPER.getContentUri(),
                        VtProviderContract.WorkorderTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 226:
                checkProjection(
                        VtProviderContract.MediaWorkorderTable.HELPER.getContentUri(),
                        VtProviderContract.MediaWorkorderTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = VtProviderContract.CommonColumns.NAMES.getIdAsc();
                }
                break;
            case 227:
                checkProjection(
                        VtProviderContract.MediaWorkorderTable.HELPER.getContentUri(),
                        VtProviderContract.MediaWorkorderTable.HELPER.getColumns(),
                        projection
                );

                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            // NO_MATCH and registered codes with no case here, such as 211 and 212 never reach it
            // since both have cases, end up throwing IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // groupBy and having are always null here; sortOrder is either the caller's or the default
        // picked above, and may still be null for branches with no default.
        cursor = builder.query(db, projection, where, whereArgs, null, null, sortOrder);

        // Lets observers of this URI, or of its ancestors, mark the cursor's data as changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Deletes rows for table codes and returns how many went. Collection codes pass the caller's
     * selection through unchanged; single-row codes build an _ID filter from the last path segment
     * and AND it with any selection. rawQuery-only codes and unknown URIs are rejected.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        final int match = URI_MATCHER.match(uri);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        String idStr;

        switch (match) {
            case 11:
            case 13:
            case 14:
            case 31:
            case 121:
            case 111:
            case 123:
            case 93:
            case 86:
            case 84:
            case 91:
            case 101:
            case 81:
            case 53:
            case 61:
            case 63:
            case 51:
            case 41:
            case 75:
            case 71:
            case 25:
            case 16:
            case 181:
            case 185:
            case 211:
            case 131:
            case 215:
            case 151:
            case 153:
            case 195:
            case 191:
            case 161:
            case 201:
            case 1:
            case 224:
            case 221:
            case 223:
            case 226:
                // A null or empty where deletes every row of the table and the count reports how
                // many were removed.
                count = db.delete(getTableName(match), where, whereArgs);
                break;
            case 186:
            case 182:
            case 12:
            case 132:
            case 26:
            case 112:
            case 94:
            case 122:
            case 85:
            case 92:
            case 102:
            case 83:
            case 76:
            case 72:
            case 42:
            case 52:
            case 62:
            case 64:
            case 32:
            case 212:
            case 152:
            case 192:
            case 216:
            case 196:
            case 202:
            case 2:
            case 225:
            case 222:
            case 227:
                // Numeric because "#" matched it.
                idStr = uri.getLastPathSegment();
                if (TextUtils.isEmpty(where)) {
                    // With no caller selection, whereArgs are dropped as well, since the built
                    // clause has no placeholders.
                    count = db.delete(getTableName(match), "_ID = " + idStr, null);
                } else {
                    // The parentheses keep an OR in the caller's clause inside the id filter:
                    // where "a = 1 OR b = 2" on .../asset/5 becomes "_ID =5 and (a = 1 OR b = 2)",
                    // so rows other than 5 are never touched.
                    count = db.delete(getTableName(match), "_ID =" + idStr + " and (" + where + ")", whereArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Notifies only when rows actually changed. getQuery returns the whole query string, so it
        // must equal the key exactly; a URI carrying the key plus any other parameter still
        // notifies. Cursors registered on the collection URI also hear a change to one of its item
        // URIs.
        if (count > 0 && !VtProviderContract.INSTANCE.getDoNotNotifyKey().equals(uri.getQuery())) {
            // The false third argument asks for no network sync on this change.
            getContext().getContentResolver().notifyChange(uri, null, false);
        }

        return count;
    }

    /**
     * Inserts only through collection codes and returns the new row's URI. A database error or a
     * row id of zero or less is reported as VtSqlException carrying the values, so callers see one
     * exception type for both failures.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertedUri;
        final int match = URI_MATCHER.match(uri);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id;

        switch (match) {
            case 11:
            case 13:
            case 14:
            case 31:
            case 121:
            case 111:
            case 123:
            case 93:
            case 86:
            case 84:
            case 91:
            case 101:
            case 81:
            case 53:
            case 61:
            case 63:
            case 51:
            case 41:
            case 75:
            case 71:
            case 25:
            case 16:
            case 181:
            case 185:
            case 211:
            case 131:
            case 215:
            case 151:
            case 153:
            case 161:
            case 195:
            case 191:
            case 201:
            case 1:
            case 224:
            case 221:
            case 223:
            case 226:
                try {
                    // With a null nullColumnHack, empty values produce invalid SQL, and
                    // insertOrThrow raises SQLException, which the catch below wraps.
                    id = db.insertOrThrow(getTableName(match), null, values);
                } catch (SQLException e) {
                    // Wraps the failure with the values and the target URI, keeping the SQLite
                    // exception as the cause.
                    throw new VtSqlException(values, String.format("Problem while inserting into uri: %s ", uri), e);
                }

                // Treats any id that is not positive as a failed insert.
                if (id > 0) {
                    // The new id is appended to the request URI, so inserting into .../workorder
                    // with new row id 15 returns .../workorder/15.
                    insertedUri = ContentUris.withAppendedId(uri, id);

                    // The collection URI is notified, so cursors on it and on its item URIs such
                    // as .../workorder/15 are told of the change.
                    if (!VtProviderContract.INSTANCE.getDoNotNotifyKey().equals(uri.getQuery())) {
                        getContext().getContentResolver().notifyChange(uri, null, false);
                    }

                    return insertedUri;
                } else {
                    throw new VtSqlException(values, String.format("Problem while inserting into uri: %s ", uri), null);
                }
            // Single-row codes are listed here only to fall into the default: inserting through an
            // item URI always throws IllegalArgumentException.
            case 182:
            case 186:
            case 132:
            case 12:
            case 26:
            case 83:
            case 112:
            case 94:
            case 122:
            case 85:
            case 92:
            case 102:
            case 202:
            case 76:
            case 72:
            case 42:
            case 52:
            case 62:
            case 64:
            case 32:
            case 212:
            case 216:
            case 152:
            case 196:
            case 192:
            case 2:
            case 225:
            case 222:
            case 227:
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Updates rows for table codes and returns the count changed. Collection codes use the
     * caller's selection as given; single-row codes AND an _ID filter with it, as delete does.
     * Notification follows the same rule as delete.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count;
        final int match = URI_MATCHER.match(uri);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        String idStr;

        // workorder_field (223) has no case in this list, so an update through its URI reaches the
        // default and throws, unlike insert and delete.
        switch (match) {
            case 11:
            case 13:
            case 14:
            case 31:
            case 121:
            case 111:
            case 123:
            case 93:
            case 86:
            case 84:
            case 91:
            case 101:
            case 81:
            case 53:
            case 61:
            case 63:
            case 51:
            case 41:
            case 75:
            case 71:
            case 25:
            case 16:
            case 181:
            case 185:
            case 211:
            case 131:
            case 215:
            case 151:
            case 153:
            case 195:
            case 191:
            case 161:
            case 201:
            case 1:
            case 224:
            case 221:
            case 226:
                // A null where updates every row in the table.
                count = db.update(getTableName(match), values, where, whereArgs);
                break;
            case 186:
            case 182:
            case 132:
            case 12:
            case 26:
            case 83:
            case 112:
            case 94:
            case 122:
            case 85:
            case 92:
            case 102:
            case 76:
            case 72:
            case 42:
            case 52:
            case 62:
            case 64:
            case 32:
            case 212:
            case 152:
            case 192:
            case 216:
            case 196:
            case 202:
            case 2:
            case 225:
            case 222:
            case 227:
                idStr = uri.getLastPathSegment();
                if (TextUtils.isEmpty(where)) {
                    // Without a caller selection, whereArgs are not passed, since "_ID = n" has no
                    // placeholders.
                    count = db.update(getTableName(match), values, "_ID = " + idStr, null);
                } else {
                    // Same parenthesised AND as delete: where "x = ? OR y = ?" on .../user/3 only
                    // changes row 3.
                    count = db.update(getTableName(match), values, "_ID =" + idStr + " and (" + where + ")", whereArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // No notification when nothing changed or when the query string equals the do-not-notify
        // key.
        if (count > 0 && !VtProviderContract.INSTANCE.getDoNotNotifyKey().equals(uri.getQuery())) {
            getContext().getContentResolver().notifyChange(uri, null, false);
        }

        return count;
    }

    /**
     * Applies each operation in list order inside one transaction; the batch either commits in
     * full or rolls back in full. Each operation calls back into this provider's insert, update or
     * delete, so their notifications are sent as each call returns, before the transaction
     * commits.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final int numOperations = operations.size();
        // Filled slot by slot; earlier entries are what later operations' back-references read.
        final ContentProviderResult[] results = new ContentProviderResult[numOperations];
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Started before the try so that the finally block always has a transaction to end.
        db.beginTransaction();

        try {
            for (int i = 0; i < numOperations; i++) {
                ContentProviderOperation op = operations.get(i);
                // Receives the results so far and its own index, so an operation can use the id
                // returned by an earlier insert in the same batch.
                results[i] = op.apply(this, results, i);
            }

            // Reached only when every operation applied without throwing; otherwise endTransaction
            // rolls the whole batch back.
            db.setTransactionSuccessful();
        } catch (OperationApplicationException oae) {
            // Only OperationApplicationException is logged before being rethrown; other exceptions
            // skip the log but still roll back through the finally block.
            Log.e(TAG, "An error occurred while performing a batch update.", oae);
            throw oae;
        } finally {
            db.endTransaction();
        }

        return results;
    }

    /**
     * Accepts a null projection, meaning all columns, and otherwise throws
     * IllegalArgumentException naming every requested column that is not in the table's column
     * set. An empty projection array has no leftovers and passes. For example, projection {"_id",
     * "foo"} against columns {"_id", "name"} leaves {"foo"} and fails with a message listing foo.
     */
    private void checkProjection(Uri uri, Set<String> availableColumns, String[] projection) {
        if (projection == null) {
            return;
        }

        // A HashSet drops repeated names, so a duplicated unknown column is reported once;
        // matching is exact and case-sensitive.
        HashSet<String> requestedColumns = new HashSet<>(Arrays.asList(projection));
        // What remains after removing the table's columns is the set of unknown names.
        requestedColumns.removeAll(availableColumns);

        if (!requestedColumns.isEmpty()) {
            throw new IllegalArgumentException(
                    String.format("Unknown columns in projection for Uri %s: %s", uri, TextUtils.join(", ", requestedColumns)));
        }
    }

    /**
     * Maps a match code to its table name, giving the collection and "#" codes of a table the same
     * name. Each code that query, insert, update or delete route here has a case; the rawQuery
     * paths and NO_MATCH would return null.
     */
    private String getTableName(int match) {
        String tableName;

        switch (match) {
            case 11:
            case 12:
                tableName = "asset";
                break;
            case 2:
            case 1:
                tableName = "account_property";
                break;
            case 13:
                tableName = "asset_field";
                break;
            case 14:
                tableName = "asset_to_form";
                break;
            case 16:
                tableName = "asset_visibility_set";
                break;
            case 101:
            case 102:
                tableName = "dvir_area";
                break;
            case 111:
            case 112:
                tableName = "dvir_media";
                break;
            case 121:
            case 122:
                tableName = "dvir_point";
                break;
            case 123:
                tableName = "dvir_point_to_media";
                break;
            case 84:
            case 85:
                tableName = "dvir_signature";
                break;
            case 93:
            case 94:
                tableName = "dvir_form_media_map";
                break;
            case 86:
                tableName = "dvir_to_dvir_form";
                break;
            case 91:
            case 92:
                tableName = "dvir_form";
                break;
            case 81:
            case 83:
                tableName = "dvir";
                break;
            case 53:
                tableName = "daily_field";
                break;
            case 61:
            case 62:
                tableName = "driver_daily_document";
                break;
            case 63:
            case 64:
                tableName = "media_driver_daily_document";
                break;
            case 41:
            case 42:
                tableName = "driver_calc";
                break;
            case 51:
            case 52:
                tableName = "driver_daily";
                break;
            case 72:
            case 71:
                tableName = "driver_history";
                break;
            case 76:
            case 75:
                tableName = "driver_status";
                break;
            case 25:
            case 26:
                tableName = "asset_status";
                break;
            case 31:
            case 32:
                tableName = "device_manager_connection_status";
                break;
            case 181:
            case 182:
                tableName = "request_metric";
                break;
            case 185:
            case 186:
                tableName = "request_data_metric";
                break;
            case 211:
            case 212:
                tableName = "vbus_data";
                break;
            case 131:
            case 132:
                tableName = "eld_malfunction";
                break;
            case 215:
            case 216:
                tableName = "web_page_cache";
                break;
            case 151:
            case 152:
                tableName = "jobsite";
                break;
            case 153:
                tableName = "jobsite_field";
                break;
            case 191:
            case 192:
                tableName = "terminal";
                break;
            case 161:
                tableName = "logged_in_user";
                break;
            case 195:
            case 196:
                tableName = "user";
                break;
            case 201:
            case 202:
                tableName = "user_preference";
                break;
            case 224:
            case 225:
                tableName = "workorder_check";
                break;
            case 221:
            case 222:
                tableName = "workorder";
                break;
            case 223:
                tableName = "workorder_field";
                break;
            case 226:
            case 227:
                tableName = "media_workorder";
                break;
            default:
                // Null is only reached for codes without a table, such as the rawQuery paths or
                // -1.
                tableName = null;
        }

        return tableName;
    }

    /**
     * Empty holder: the private constructor keeps other code from creating instances, leaving the
     * static field as the only one.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
