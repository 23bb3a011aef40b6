/*
 * Defines the on-device SQLite schema as SQL strings, creates it on a new file, and carries older
 * files forward through a chain of numbered migration steps. The table statements are assembled
 * when the class initializes, from column names supplied by the provider contract plus the key,
 * index and unique clauses built by the nested SqlFragments. onUpgrade runs every step whose
 * version range the old and new numbers span, in ascending order, and most statements go through
 * executeOrLog, so a failed statement is logged and the rest still run. At the end of onUpgrade,
 * which onDowngrade also reaches, it looks up the primary logged-in user and, if an account is
 * found, queues an expedited full sync. Opening a writable connection turns on foreign-key
 * enforcement so the cascade clauses in the schema take effect.
 */
package com.solnonia.vtlib.provider;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.impl.EldConfigParam;
import com.solnonia.vtlib.provider.VtProviderContract.CommonColumns;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequest;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kotlin.io.CloseableKt;

/**
 * Three parts of this class must agree: the table strings run by onCreate, the guarded steps in
 * onUpgrade that bring older files to the same shape, and the drop list in dropAllTables that
 * onDowngrade uses before rebuilding. A column added to a table string also needs an upgrade step
 * for existing files, and a new table needs a drop line as well.
 */
public final class VtLibDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Declared before every SQL string field because static initializers run in source order, and
     * the table strings below call its builders while the class initializes; placed after them, it
     * would still be null at that point and class initialization would fail with a
     * NullPointerException. The private constructor of SqlFragments makes this the single
     * instance, and its private builders are reachable here because an outer class may use a
     * nested class's private members.
     */
    public static final SqlFragments fragments = new SqlFragments();
    /**
     * Holds the application context taken in the constructor; insertDefaultUrls reads string
     * resources through it during onCreate and during the version-55 and version-58 migrations.
     */
    private final Context appContext;
    /**
     * Like many tables here, this one declares the server-id column as int unique; SQLite lets any
     * number of rows hold NULL in a unique column, so rows that have no server id yet do not
     * collide with each other.
     */
    private static String deviceManagerConnectionStatusSql = "create table device_manager_connection_status (_id integer primary key autoincrement," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text,connection_status text,begin_timestamp int,end_timestamp int," + CommonColumns.NAMES.getUserId() + " int,asset_id int);";
    /**
     * Asset rows carry the ELD connection settings as plain columns, and migrateAssetEldFields
     * fills those columns for files that predate them. asset_field, asset_to_form,
     * asset_visibility_set, driver_history, eld_malfunction, vbus_data, and dvir_form through
     * equipment_id all reference asset._id with ON DELETE CASCADE, so with foreign keys on,
     * deleting an asset also deletes those rows and, in turn, the rows that reference them. The
     * string continues with a CREATE INDEX statement after the table's closing semicolon.
     */
    private static final String assetSql = "create table asset (_id integer primary key autoincrement," + CommonColumns.NAMES.getVersionNum() + " int default 1," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text,asset_type text,eld_connection_type text,eld_device text,eld_device_description text,eld_device_manufacturer text,eld_device_name text,eld_esn integer,eld_mac_address text,eld_password text,eld_pin text,eld_wifi_ap_password text,eld_wifi_ap_ssid text,eld_wifi_ssid text,deleted_at int,firmware_version text,gps_source text,home_terminal_id int,license_plate text,license_plate_state text,name text,odometer_offset_km real,regulation_mode text,use_gps_odometer int,use_manual_engine_hours int,vin text);" + fragments.createIndex("asset_idx", "asset", CommonColumns.NAMES.getServerId());
    /**
     * Name/value pairs per asset; the composite primary key (asset_id, name) allows one value per
     * name for each asset, which is why readAssetFields can load them into a map without losing
     * entries.
     */
    private static final String assetFieldSql = "create table asset_field (asset_id int," + CommonColumns.NAMES.getName() + " text," + CommonColumns.NAMES.getValue() + " text," + fragments.primaryKey("asset_id", CommonColumns.NAMES.getName()) + "," + fragments.foreignKey("asset_id", "asset", "_id") + ");";
    /**
     * The asset/form pair is the primary key, so linking the same asset and form twice fails, and
     * deleting either side removes the link through the cascade.
     */
    private static final String assetToFormSql = "create table asset_to_form (asset_id int,form_id int," + fragments.primaryKey("asset_id", "form_id") + "," + fragments.foreignKey("asset_id", "asset", "_id") + "," + fragments.foreignKey("form_id", "dvir_form", "_id") + ");";
    /**
     * buildUnique on asset_id limits this table to one status row per asset, so a second insert
     * for the same asset violates the constraint instead of adding a row; asset_id here has no
     * foreign-key clause.
     */
    private static final String assetStatusSql = "create table asset_status (_id integer primary key autoincrement," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text,asset_id int,event_time int,latitude real,longitude real,total_engine_hours int,total_odometer_km real," + CommonColumns.NAMES.getUserId() + " int," + fragments.buildUnique("asset_id") + ");" + fragments.createIndex("asset_status_idx", "asset_status", CommonColumns.NAMES.getServerId());
    /**
     * The appended index is on visibility_set_id alone, the second column of the composite primary
     * key.
     */
    private static final String assetVisibilitySetSql = "create table asset_visibility_set (asset_id int,visibility_set_id int," + fragments.primaryKey("asset_id", "visibility_set_id") + "," + fragments.foreignKey("asset_id", "asset", "_id") + ");" + fragments.createIndex("visibility_set_idx", "asset_visibility_set", "visibility_set_id");
    /**
     * Each calc row references a driver_history row and is deleted with it through the cascade.
     */
    private static final String driverCalcSql = "create table driver_calc (_id integer primary key autoincrement," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text,break_reset_timestamp int,cycle_reset_timestamp int,shift_reset_timestamp int,driver_history_id int,violations text," + CommonColumns.NAMES.getUserId() + " int," + fragments.foreignKey("driver_history_id", "driver_history", "_id") + ");" + fragments.createIndex("driver_calc_idx", "driver_calc", "driver_history_id");
    /**
     * The unique pair of log_date and the user-id column allows one daily record per user per
     * date. The version column defaults to 0 here, while several other tables default it to 1.
     */
    private static final String driverDailySql = "create table driver_daily (_id integer primary key autoincrement," + CommonColumns.NAMES.getVersionNum() + " int default 0," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text,android_os_version text,android_software_version text,can_off_duty_deferral int,cargo text,carrier text,carrier_us_dot_num text,certified int,certify_timestamp int,co_drivers text,co_driver_history text,cycle_usa text,cycle_ca text,driver_name text,exceptions text,exception_remarks text,time_zone text,home_terminal_address text,ios_os_version text,ios_software_version text,log_date text,main_office_address text,manual_log int,pdf_token text,shipping_docs_manifest_no text,shipping_docs_shipper_commodity text,start_time_of_day int,trailers_attached text,trailer_history text,vehicle_selected text,vehicle_history text,total_driving_hours int,total_on_duty_nd_hours int,total_off_duty_hours int,total_sleeper_hours int,total_waiting_well_site int,use_gps_odometer text,username text," + CommonColumns.NAMES.getUserId() + " int," + fragments.buildUnique("log_date", CommonColumns.NAMES.getUserId()) + ");" + fragments.createIndex("driver_daily_date_idx", "driver_daily", "log_date");
    /**
     * Name/value extension rows for a daily record, keyed by (daily_id, name) and deleted with
     * their driver_daily row through the cascade.
     */
    private static final String dailyFieldSql = "create table daily_field (daily_id int," + CommonColumns.NAMES.getName() + " text," + CommonColumns.NAMES.getValue() + " text," + CommonColumns.NAMES.getUserId() + " int," + fragments.primaryKey("daily_id", CommonColumns.NAMES.getName()) + "," + fragments.foreignKey("daily_id", "driver_daily", "_id") + ");";
    /**
     * driver_daily_id and asset_id are plain int columns with no foreign-key clause, so no cascade
     * or reference check applies to them; upgradeTo44 adds most of these columns to older files.
     */
    private static final String driverDailyDocumentSql = "create table driver_daily_document (_id integer primary key autoincrement," + CommonColumns.NAMES.getVersionNum() + " int default 0," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text," + CommonColumns.NAMES.getUserId() + " int,date_time int,driver_daily_id int,document_type text,reference_number text,note text,address text,asset_id int,city text,country text,fuel_type text,odometer_km real,state text,cost real,liter real);" + fragments.createIndex("driver_daily_document_idx", "driver_daily_document", CommonColumns.NAMES.getServerId());
    /**
     * Five media tables share this shape (this one, dvir_signature, dvir_form_media_map,
     * dvir_point_to_media and media_workorder): a file-path column plus a model-reference id that
     * is a cascading foreign key to the parent row.
     */
    private static final String mediaDriverDailyDocumentSql = "create table media_driver_daily_document (_id integer primary key autoincrement," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text," + CommonColumns.NAMES.getAbsolutePath() + " text," + CommonColumns.NAMES.getModelReferenceId() + " int," + fragments.foreignKey(CommonColumns.NAMES.getModelReferenceId(), "driver_daily_document", "_id") + ");";
    /**
     * The string carries two index statements after the table, one on the server-id column and one
     * on uuid. auto_event_end_timestamp, gps_source, regulation_mode, odometer_source, speed_kph,
     * rejected_by_user_server_ids and state are also added by the upgrade steps, so a change to
     * any of them has to be mirrored there.
     */
    private static final String driverHistorySql = "create table driver_history (_id integer primary key autoincrement," + CommonColumns.NAMES.getVersionNum() + " int default 0," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text,auto_event_end_timestamp int,asset_id int,certification_count int,certification_date text,co_driver_user_ids text,co_driver_usernames text,data_check int,diagnostic_indicator int,distance_last_gps_km real,edit_reason_code text,engine_hours int,event_sequence_identifier int,event_time int,event_type text,state text,gps_source text,location text,latitude real,longitude real,malfunction_indicator int,note text,odometer_km real,odometer_source text,record_origin int,record_status text,regulation_mode text,related_uuid text,rejected_by_user_server_ids text,shipping_docs_manifest_no text,speed_kph real,trailer_numbers text," + CommonColumns.NAMES.getUserId() + " int,username text,vin text,use_cycle_reset int,change_requested_by int,change_requested_by_name text,deleted_at int,driver_edit int,uuid text,valid_begin_time int,valid_end_time int," + fragments.foreignKey("asset_id", "asset", "_id") + ");" + fragments.createIndex("driver_history_server_idx", "driver_history", CommonColumns.NAMES.getServerId()) + fragments.createIndex("driver_history_uuid_idx", "driver_history", "uuid");
    /**
     * Status snapshots with no foreign keys; upgradeTo58 creates this table from this same string
     * for older files, and upgradeTo59 runs the same two index statements on their own.
     */
    private static final String driverStatusSql = "create table driver_status (_id integer primary key autoincrement," + CommonColumns.NAMES.getVersionNum() + " int default 0," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text,account_server_id int,asset_id int,available_break int,available_cycle int,available_drive int,available_shift int,event_time int,event_type text,fuel_level int,gain_time_how_much int,gain_time_how_much_next_day int,gain_time_when int,gain_time_which text,gps_source text,heading int,latitude real,location text,longitude real,mobile_os_version text,next_violation text,next_violation_timestamp text,odometer_km real,software_version text,speed_kph real," + CommonColumns.NAMES.getUserId() + " int,vbus_connected int,vehicle_power_on int);" + fragments.createIndex("driver_status_user_server_id_idx", "driver_status", CommonColumns.NAMES.getUserId()) + fragments.createIndex("driver_status_event_time_idx", "driver_status", "event_time");
    /**
     * Signatures and form links depend on this _id through the cascading foreign keys in
     * dvir_signature and dvir_to_dvir_form.
     */
    private static final String dvirSql = "create table dvir (_id integer primary key autoincrement," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getUserId() + " int," + CommonColumns.NAMES.getVersionNum() + " integer default 1,account_id int,general_comments text,condition text,certify_message text,end_time int,inspection_type text,inspector_type text,location text,odometer_km real,signature_filename text,start_time int,status text);" + fragments.createIndex("dvir_idx", "dvir", CommonColumns.NAMES.getServerId());
    private static final String dvirSignatureSql = "create table dvir_signature (_id integer primary key autoincrement," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text," + CommonColumns.NAMES.getAbsolutePath() + " text," + CommonColumns.NAMES.getModelReferenceId() + " int," + fragments.foreignKey(CommonColumns.NAMES.getModelReferenceId(), "dvir", "_id") + ");";
    /**
     * A form points at its image through media_id into dvir_media and at an asset through
     * equipment_id; dvir_area, dvir_to_dvir_form, asset_to_form and dvir_form_media_map all
     * reference the form in turn.
     */
    private static final String dvirFormSql = "create table dvir_form (_id integer primary key autoincrement," + CommonColumns.NAMES.getVersionNum() + " integer default 1," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text," + CommonColumns.NAMES.getUserId() + " int,account_id int,deleted_at int,description text,equipment_id int,is_template text,media_id int,name text," + fragments.foreignKey("media_id", "dvir_media", "_id") + "," + fragments.foreignKey("equipment_id", "asset", "_id") + ");" + fragments.createIndex("dvir_form_idx", "dvir_form", CommonColumns.NAMES.getServerId());
    /**
     * Unlike asset_to_form, this link table has its own _id and no unique constraint on the pair,
     * so the same inspection and form can be linked more than once.
     */
    private static final String dvirToDvirFormSql = "create table dvir_to_dvir_form (_id integer primary key autoincrement," + CommonColumns.NAMES.getVersionNum() + " integer default 1," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text,dvir_id int,dvir_form_id int," + fragments.foreignKey("dvir_id", "dvir", "_id") + "," + fragments.foreignKey("dvir_form_id", "dvir_form", "_id") + ");";
    private static final String dvirFormMediaMapSql = "create table dvir_form_media_map (_id integer primary key autoincrement," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text," + CommonColumns.NAMES.getAbsolutePath() + " text," + CommonColumns.NAMES.getModelReferenceId() + " int," + fragments.foreignKey(CommonColumns.NAMES.getModelReferenceId(), "dvir_form", "_id") + ");";
    /**
     * Areas belong to a form and carry an order_index; dvir_point rows reference the area, so
     * deleting a form cascades through its areas to their points and the points' media rows.
     */
    private static final String dvirAreaSql = "create table dvir_area (_id integer primary key autoincrement," + CommonColumns.NAMES.getVersionNum() + " integer default 1," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text,dvir_form_id int,media_id int,name text,order_index int," + fragments.foreignKey("dvir_form_id", "dvir_form", "_id") + "," + fragments.foreignKey("media_id", "dvir_media", "_id") + ");" + fragments.createIndex("dvir_area_idx", "dvir_area", CommonColumns.NAMES.getServerId());
    /**
     * Referenced by dvir_form.media_id and dvir_area.media_id, so deleting a media row cascades to
     * the forms and areas that use it.
     */
    private static final String dvirMediaSql = "create table dvir_media (_id integer primary key autoincrement," + CommonColumns.NAMES.getVersionNum() + " integer default 1," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text,account_id int,filename text,media text,name text);" + fragments.createIndex("dvir_media_idx", "dvir_media", CommonColumns.NAMES.getServerId());
    /**
     * The area-id column name comes from the point table's contract helper, and the same name is
     * used in the foreign key to dvir_area, so the two always match.
     */
    private static final String dvirPointSql = "create table dvir_point (_id integer primary key autoincrement," + CommonColumns.NAMES.getVersionNum() + " integer default 1," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text," + VtProviderContract.DvirPointTable.HELPER.getAreaIdColumn() + " int,type text,comment text,name text,order_index text,repair_comment text,repair_order_number text,repaired text,severity text,timestamp int,value text," + fragments.foreignKey(VtProviderContract.DvirPointTable.HELPER.getAreaIdColumn(), "dvir_area", "_id") + ");" + fragments.createIndex("dvir_point_idx", "dvir_point", CommonColumns.NAMES.getServerId());
    private static final String dvirPointToMediaSql = "create table dvir_point_to_media (_id integer primary key autoincrement," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text," + CommonColumns.NAMES.getAbsolutePath() + " text," + CommonColumns.NAMES.getModelReferenceId() + " int," + fragments.foreignKey(CommonColumns.NAMES.getModelReferenceId(), "dvir_point", "_id") + ");";
    /**
     * Tied to an asset by a cascading foreign key and to a history event only through
     * driver_history_uuid, a text column with no constraint.
     */
    private static final String eldMalfunctionSql = "create table eld_malfunction (_id integer primary key autoincrement," + CommonColumns.NAMES.getVersionNum() + " int default 0," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text,asset_id int,begin_timestamp int,description text,driver_history_uuid text,end_timestamp int,event_type text," + CommonColumns.NAMES.getUserId() + " int," + fragments.foreignKey("asset_id", "asset", "_id") + ");" + fragments.createIndex("maldiag_idx", "eld_malfunction", CommonColumns.NAMES.getServerId());
    /**
     * The full-address column name comes from the contract helper; latitude and longitude are
     * declared double, which SQLite stores with real affinity.
     */
    private static final String jobsiteSql = "create table jobsite (_id integer primary key autoincrement," + CommonColumns.NAMES.getVersionNum() + " integer default 1," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text," + VtProviderContract.JobsiteTable.HELPER.getFullAddress() + " text,street text,city text,state text,postal_code text,country text,image text,latitude double,longitude double,name text,note text);" + fragments.createIndex("jobsite_server_id_idx", "jobsite", CommonColumns.NAMES.getServerId());
    /**
     * Name/value extension rows per jobsite, one value per name, deleted with their jobsite.
     */
    private static final String jobsiteFieldSql = "create table jobsite_field (jobsite_id int," + CommonColumns.NAMES.getName() + " text," + CommonColumns.NAMES.getValue() + " text," + fragments.primaryKey("jobsite_id", CommonColumns.NAMES.getName()) + "," + fragments.foreignKey("jobsite_id", "jobsite", "_id") + ");";
    /**
     * One row per combination of object type, request method and user, enforced by the
     * three-column unique clause; it has none of the server-id or rest-state columns the synced
     * tables carry.
     */
    private static final String requestMetricSql = "create table request_metric (_id integer primary key autoincrement,object_type int,request_method text,timestamp int," + CommonColumns.NAMES.getUserId() + " int," + fragments.buildUnique("object_type", "request_method", CommonColumns.NAMES.getUserId()) + ");";
    /**
     * upgradeTo54 creates this table from this same string for older files.
     */
    private static final String terminalSql = "create table terminal (_id integer primary key autoincrement," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text,city text,country text,deleted_at text,latitude real,longitude real,main_office text,name text,phone_number text,postal_code text,start_time_of_day text,state text,street text,terminal_code text,time_zone text);" + fragments.createIndex("terminal_idx", "terminal", CommonColumns.NAMES.getServerId());
    /**
     * The email and permissions column names come from the contract helper; upgradeTo54 adds
     * home_terminal_id to older files.
     */
    private static final String userSql = "create table user (_id integer primary key autoincrement," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text," + VtProviderContract.UserTable.HELPER.getEmail() + " text,first_name text,home_terminal_id int,last_name text," + VtProviderContract.UserTable.HELPER.getPermissions() + " text,suffix text);" + fragments.createIndex("user_idx", "user", CommonColumns.NAMES.getServerId());
    /**
     * The unique pair (key, user id) gives each user one value per preference key, and the
     * appended index covers the same two columns in the order user id, key. upgradeTo48 rewrites
     * string_val values in this table for the cycle keys.
     */
    private static final String userPreferenceSql = "create table user_preference (_id integer primary key autoincrement," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text,key text,pref_type text," + CommonColumns.NAMES.getUserId() + " int,string_val text," + fragments.buildUnique("key", CommonColumns.NAMES.getUserId()) + ");" + fragments.createIndex("key_idx", "user_preference", CommonColumns.NAMES.getUserId(), "key");
    /**
     * findPrimaryAccount reads the email of the row whose is_primary is 1 to choose the account
     * for the sync queued after an upgrade.
     */
    private static String loggedInUserSql = "create table logged_in_user (_id integer primary key autoincrement," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text,email text,is_primary int,is_background_service int);";
    /**
     * Bus samples reference both an asset and a history event with cascading keys; the appended
     * index is on timestamp.
     */
    private static final String vbusDataSql = "create table vbus_data (_id integer primary key autoincrement," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text,asset_id int,battery_voltage real,driver_history_id int,engine_oil_pressure real,engine_speed_rpm real,engine_coolant_temp real,fuel_economy real,fuel_rate real,engine_total_hours real,high_res_odometer real,ignition int,latitude real,longitude real,odometer real,parking_brake int,pto_status int,seat_belt int,throttle real," + "timestamp int,fuel_total_used real,trans_current_gear int,trip_odometer real,vehicle_speed real,user_id int,vin text," + fragments.foreignKey("asset_id", "asset", "_id") + "," + fragments.foreignKey("driver_history_id", "driver_history", "_id") + ");" + fragments.createIndex("vbus_idx", "vbus_data", "timestamp");
    /**
     * A work order references its jobsite with a cascade; workorder_field, workorder_check and
     * media_workorder reference the work order in turn.
     */
    private static final String workorderSql = "create table workorder (_id integer primary key autoincrement," + CommonColumns.NAMES.getVersionNum() + " integer default 1," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text,actual_start_time int,actual_stop_time int,comment text," + VtProviderContract.WorkorderTable.HELPER.getCompleteTime() + " int,description text,jobsite_id int," + VtProviderContract.WorkorderTable.HELPER.getRequestedStartTime() + " int,signature_filename text,total_time_worked int," + CommonColumns.NAMES.getUserId() + " int,view_timestamp int," + fragments.foreignKey("jobsite_id", "jobsite", "_id") + ");";
    private static final String workorderFieldSql = "create table workorder_field (workorder_id int," + CommonColumns.NAMES.getName() + " text," + CommonColumns.NAMES.getValue() + " text," + fragments.primaryKey("workorder_id", CommonColumns.NAMES.getName()) + "," + fragments.foreignKey("workorder_id", "workorder", "_id") + ");";
    /**
     * Check rows hold a user email rather than a user id and have none of the sync bookkeeping
     * columns.
     */
    private static final String workorderCheckSql = "create table workorder_check (_id integer primary key autoincrement,check_in int,check_out int,user_email text,workorder_id int," + fragments.foreignKey("workorder_id", "workorder", "_id") + ");";
    private static final String mediaWorkorderSql = "create table media_workorder (_id integer primary key autoincrement," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text," + CommonColumns.NAMES.getAbsolutePath() + " text," + CommonColumns.NAMES.getModelReferenceId() + " int," + fragments.foreignKey(CommonColumns.NAMES.getModelReferenceId(), "workorder", "_id") + ");";
    /**
     * Name/value account properties with the server-id, last-mod and rest-state columns and an
     * index statement on the server id.
     */
    private static final String accountPropertySql = "create table account_property (_id integer primary key autoincrement," + CommonColumns.NAMES.getServerId() + " int unique," + CommonColumns.NAMES.getLastModDate() + " int," + CommonColumns.NAMES.getRestState() + " text,name text,value text);" + fragments.createIndex("account_properties_idx", "account_property", CommonColumns.NAMES.getServerId());

    public VtLibDatabaseHelper(Context context) {
        // SQLiteOpenHelper compares 60 with the version stored in the file when the database is
        // first opened: a new file or stored version 0 leads to onCreate, a lower version to
        // onUpgrade, a higher one to onDowngrade. Raising this number needs a matching guarded
        // step in onUpgrade.
        super(context, "vtlib.db", null, 60);

        // getApplicationContext returns the process-wide context, so this long-lived helper does
        // not keep an activity or service passed in as the argument.
        Context applicationContext = context.getApplicationContext();
        appContext = applicationContext;
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction, so a statement that throws leaves no tables
     * and version 0 behind, and the next open starts over. The order need not follow the foreign
     * keys (asset_to_form names dvir_form before it exists) because SQLite resolves a foreign
     * key's parent table only when rows are written.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.w(VtLibDatabaseHelper.class.getSimpleName(), "Creating database vtlib.db");
        db.execSQL(assetSql);
        db.execSQL(assetFieldSql);
        db.execSQL(assetToFormSql);
        db.execSQL(assetStatusSql);
        db.execSQL(assetVisibilitySetSql);
        db.execSQL(driverCalcSql);
        db.execSQL(driverDailySql);
        db.execSQL(dailyFieldSql);
        db.execSQL(driverDailyDocumentSql);
        db.execSQL(mediaDriverDailyDocumentSql);
        db.execSQL(driverHistorySql);
        db.execSQL(driverStatusSql);
        db.execSQL(eldMalfunctionSql);
        db.execSQL(dvirSql);
        db.execSQL(dvirSignatureSql);
        db.execSQL(dvirFormSql);
        db.execSQL(dvirToDvirFormSql);
        db.execSQL(dvirFormMediaMapSql);
        db.execSQL(dvirAreaSql);
        db.execSQL(dvirPointSql);
        db.execSQL(dvirPointToMediaSql);
        db.execSQL(dvirMediaSql);
        db.execSQL(jobsiteSql);
        db.execSQL(jobsiteFieldSql);
        db.execSQL(requestMetricSql);
        // request_data_metric and web_page_cache come from inline strings rather than fields; the
        // web_page_cache text is repeated verbatim in upgradeTo55 and applyVersion58Changes, so a
        // change to its columns has to be made in all three places.
        db.execSQL("create table request_data_metric (_id integer primary key autoincrement,user text,url text,start_timestamp int,end_timestamp int,compressed_request_length int,request_length int,compressed_response_length int,response_length int);");
        db.execSQL(terminalSql);
        db.execSQL(userSql);
        db.execSQL(userPreferenceSql);
        db.execSQL("create table web_page_cache (_id integer primary key autoincrement,cache_url text unique,cache_timestamp int,cache_expiration_timestamp int);");
        db.execSQL(loggedInUserSql);
        db.execSQL(workorderSql);
        db.execSQL(workorderCheckSql);
        db.execSQL(workorderFieldSql);
        db.execSQL(mediaWorkorderSql);
        db.execSQL(deviceManagerConnectionStatusSql);
        db.execSQL(vbusDataSql);
        db.execSQL(accountPropertySql);

        // Must follow the web_page_cache creation above, because it inserts into that table.
        insertDefaultUrls(db);
    }

    /**
     * Adds three cache rows, one per URL string resource, read through the stored application
     * context; the URLs themselves come from resources, not from this class.
     */
    private final void insertDefaultUrls(SQLiteDatabase database) {
        String onBoardUrl = appContext.getResources().getString(R.string.aobrd_on_board_url);
        insertWebPageCacheUrl(database, onBoardUrl);
        String dataTransferUrl = appContext.getResources().getString(R.string.eld_data_transfer_url);
        insertWebPageCacheUrl(database, dataTransferUrl);
        String uhUrl = appContext.getResources().getString(R.string.uh_url);
        insertWebPageCacheUrl(database, uhUrl);
    }

    /**
     * Adds one row through SQLiteDatabase.insert, which returns -1 instead of throwing when a
     * constraint fails; when both the version-55 and version-58 steps seed the same URLs, the
     * unique cache_url column rejects the second copy and the framework logs it.
     */
    private final void insertWebPageCacheUrl(SQLiteDatabase database, String url) {
        ContentValues values = new ContentValues();
        values.put("cache_url", url);
        values.put("cache_timestamp", 0);
        values.put("cache_expiration_timestamp", 0);
        // The null column hack only matters for an empty ContentValues, and this one always holds
        // three entries.
        database.insert("web_page_cache", (String)null, values);
    }

    /**
     * Each block runs one step when the old version is at or below that step's predecessor and the
     * new version reaches the step, so the steps run in ascending order and each at most once.
     * Upgrading from 50 to 60 runs upgradeTo51 through upgradeTo56, then upgradeTo58, upgradeTo59
     * and upgradeTo60; from 43 or any lower version the chain starts with upgradeTo44. The blocks
     * must stay in this order because later steps use tables and columns that earlier ones create,
     * such as the driver_status indexes in upgradeTo59.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(VtLibDatabaseHelper.class.getSimpleName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        if(oldVersion <= 43 && newVersion >= 44) {
            upgradeTo44(db);
        }

        if(oldVersion <= 44 && newVersion >= 45) {
            upgradeTo45(db);
        }

        if(oldVersion <= 45 && newVersion >= 46) {
            upgradeTo46(db);
        }

        if(oldVersion <= 46 && newVersion >= 47) {
            upgradeTo47(db);
        }

        if(oldVersion <= 47 && newVersion >= 48) {
            upgradeTo48(db);
        }

        if(oldVersion <= 48 && newVersion >= 49) {
            upgradeTo49(db);
        }

        if(oldVersion <= 49 && newVersion >= 50) {
            upgradeTo50(db);
        }

        if(oldVersion <= 50 && newVersion >= 51) {
            upgradeTo51(db);
        }

        if(oldVersion <= 51 && newVersion >= 52) {
            upgradeTo52(db);
        }

        if(oldVersion <= 52 && newVersion >= 53) {
            upgradeTo53(db);
        }

        if(oldVersion <= 53 && newVersion >= 54) {
            upgradeTo54(db);
        }

        if(oldVersion <= 54 && newVersion >= 55) {
            upgradeTo55(db);
        }

        if(oldVersion <= 55 && newVersion >= 56) {
            upgradeTo56(db);
        }

        if(oldVersion <= 57 && newVersion >= 58) {
            upgradeTo58(db);
        }

        if(oldVersion <= 58 && newVersion >= 59) {
            upgradeTo59(db);
        }

        if(oldVersion <= 59 && newVersion >= 60) {
            upgradeTo60(db);
        }

        // The guard compares with 12, which the version 60 passed by the constructor always meets,
        // so this block runs at the end of every upgrade, including the one onDowngrade issues
        // after rebuilding. With no primary row in logged_in_user, or no account for its email,
        // nothing is queued.
        if(newVersion >= 12) {
            Account account = findPrimaryAccount(db);
            if(account != null) {
                // The request targets the found account with expedited priority and a full-sync
                // type, and goes to the SyncRequestManager reached through the application
                // singleton's component.
                SyncRequest syncRequest = (new SyncRequest.Builder()).setAccount(account).setPriority(SyncRequestManager.SyncPriority.SYNC_EXPEDITED).setRequestType(SyncType.FULL_SYNC).build();
                VtApplication.Companion.getInstance().getAppComponent().getSyncRequestManager().enqueueRequest(syncRequest);
            }
        }

    }

    /**
     * Returns null when no row has is_primary = 1 or when the account helper finds no account for
     * the email; with several primary rows, only the first one the query returns is used. The
     * cursor is closed before the account lookup, so it is not held open across that call.
     */
    private final Account findPrimaryAccount(SQLiteDatabase database) {
        Account account = null;
        Cursor cursor = database.query("logged_in_user", new String[]{"email"}, "is_primary = ?", new String[]{"1"}, (String)null, (String)null, (String)null);
        String email = (String)null;
        // On an empty result moveToFirst returns false, email stays null and no account lookup
        // happens.
        if(cursor.moveToFirst()) {
            email = cursor.getString(0);
        }

        cursor.close();
        if(email != null) {
            account = VtApplication.Companion.getInstance().getAppComponent().getAccountHelper().getAccount(email);
        }

        return account;
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper calls this when the stored version is higher than the one given to the
        // constructor. Every table is dropped and the schema recreated before onUpgrade is called
        // with the same version pair.
        dropAllTables(db);
        // Rebuilds the current schema, including the seeded web_page_cache rows; none of the
        // earlier data remains at this point.
        onCreate(db);
        // onDowngrade always has oldVersion above newVersion, so every guarded step in onUpgrade
        // is skipped; from 61 to 60, for example, each oldVersion <= N test fails. Only the sync
        // block at its end runs, and on the freshly created, empty logged_in_user table it finds
        // no primary account and queues nothing.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if(!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }

    }

    /**
     * Drops each of the 38 tables onCreate creates; IF EXISTS lets a table that an older file
     * never had pass without error, and SQLite drops a table's indexes with it. A table added to
     * onCreate needs a line here too, or after a downgrade the next onCreate would fail on its
     * create table statement because the old table is still there.
     */
    private final void dropAllTables(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS asset;");
        database.execSQL("DROP TABLE IF EXISTS asset_field;");
        database.execSQL("DROP TABLE IF EXISTS asset_to_form;");
        database.execSQL("DROP TABLE IF EXISTS asset_status;");
        database.execSQL("DROP TABLE IF EXISTS asset_visibility_set;");
        database.execSQL("DROP TABLE IF EXISTS jobsite;");
        database.execSQL("DROP TABLE IF EXISTS jobsite_field;");
        database.execSQL("DROP TABLE IF EXISTS eld_malfunction;");
        database.execSQL("DROP TABLE IF EXISTS request_metric;");
        database.execSQL("DROP TABLE IF EXISTS request_data_metric;");
        database.execSQL("DROP TABLE IF EXISTS terminal;");
        database.execSQL("DROP TABLE IF EXISTS user;");
        database.execSQL("DROP TABLE IF EXISTS user_preference;");
        database.execSQL("DROP TABLE IF EXISTS logged_in_user");
        database.execSQL("DROP TABLE IF EXISTS web_page_cache;");
        database.execSQL("DROP TABLE IF EXISTS workorder;");
        database.execSQL("DROP TABLE IF EXISTS workorder_check;");
        database.execSQL("DROP TABLE IF EXISTS workorder_field;");
        database.execSQL("DROP TABLE IF EXISTS media_workorder;");
        database.execSQL("DROP TABLE IF EXISTS dvir;");
        database.execSQL("DROP TABLE IF EXISTS dvir_signature;");
        database.execSQL("DROP TABLE IF EXISTS dvir_form;");
        database.execSQL("DROP TABLE IF EXISTS dvir_to_dvir_form;");
        database.execSQL("DROP TABLE IF EXISTS dvir_form_media_map;");
        database.execSQL("DROP TABLE IF EXISTS dvir_area;");
        database.execSQL("DROP TABLE IF EXISTS dvir_point;");
        database.execSQL("DROP TABLE IF EXISTS dvir_point_to_media;");
        database.execSQL("DROP TABLE IF EXISTS dvir_media;");
        database.execSQL("DROP TABLE IF EXISTS driver_calc;");
        database.execSQL("DROP TABLE IF EXISTS driver_daily;");
        database.execSQL("DROP TABLE IF EXISTS daily_field;");
        database.execSQL("DROP TABLE IF EXISTS driver_daily_document;");
        database.execSQL("DROP TABLE IF EXISTS media_driver_daily_document;");
        database.execSQL("DROP TABLE IF EXISTS driver_history;");
        database.execSQL("DROP TABLE IF EXISTS driver_status;");
        database.execSQL("DROP TABLE IF EXISTS device_manager_connection_status;");
        database.execSQL("DROP TABLE IF EXISTS vbus_data;");
        database.execSQL("DROP TABLE IF EXISTS account_property;");
    }

    /**
     * Adds ten columns to driver_daily_document, one ALTER at a time. Each statement goes through
     * executeOrLog, so a column that already exists fails with a logged SQLException and the
     * remaining columns are still added. None of these columns declares a default, so existing
     * rows get NULL in each.
     */
    private final void upgradeTo44(SQLiteDatabase database) {
        Object[] args = new Object[]{"driver_daily_document", "address", "text"};
        // Arrays.copyOf copies the argument array before it is passed as String.format's varargs;
        // the first arguments produce ALTER TABLE driver_daily_document ADD COLUMN address text;.
        String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"address", "driver_daily_document"};
        // The message takes the column first and the table second, the reverse of the SQL, so it
        // reads Error adding column address to table driver_daily_document.
        String errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_daily_document", "asset_id", "int"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"asset_id", "driver_daily_document"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_daily_document", "city", "text"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"city", "driver_daily_document"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_daily_document", "country", "text"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"country", "driver_daily_document"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_daily_document", "date_time", "int"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"date_time", "driver_daily_document"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_daily_document", "fuel_type", "text"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"fuel_type", "driver_daily_document"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_daily_document", "odometer_km", "real"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"odometer_km", "driver_daily_document"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_daily_document", "state", "text"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"state", "driver_daily_document"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_daily_document", "cost", "real"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"cost", "driver_daily_document"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_daily_document", "liter", "real"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"liter", "driver_daily_document"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
    }

    /**
     * Adds trailers_attached to driver_daily and three columns to asset, then creates asset_status
     * from the current schema string.
     */
    private final void upgradeTo45(SQLiteDatabase database) {
        Object[] args = new Object[]{"driver_daily", "trailers_attached", "text"};
        String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"trailers_attached", "driver_daily"};
        String errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"asset", "license_plate_state", "text"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"license_plate_state", "asset"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"asset", "use_gps_odometer", "int"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"use_gps_odometer", "asset"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"asset", "use_manual_engine_hours", "int"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"use_manual_engine_hours", "asset"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        // This create calls execSQL directly rather than executeOrLog, so an exception here is not
        // caught: it ends onUpgrade, SQLiteOpenHelper rolls back every step done in this upgrade,
        // and the stored version stays as it was for the next open.
        database.execSQL(assetStatusSql);
    }

    /**
     * Adds four text columns to driver_daily and auto_event_end_timestamp to driver_history.
     */
    private final void upgradeTo46(SQLiteDatabase database) {
        Object[] args = new Object[]{"driver_daily", "android_os_version", "text"};
        String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"android_os_version", "driver_daily"};
        String errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_daily", "android_software_version", "text"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"android_software_version", "driver_daily"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_daily", "ios_os_version", "text"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"ios_os_version", "driver_daily"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_daily", "ios_software_version", "text"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"ios_software_version", "driver_daily"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_history", "auto_event_end_timestamp", "int"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"auto_event_end_timestamp", "driver_history"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
    }

    /**
     * use_gps_odometer is added to driver_daily as text, while the asset column of the same name
     * from upgradeTo45 is int.
     */
    private final void upgradeTo47(SQLiteDatabase database) {
        Object[] args = new Object[]{"driver_history", "gps_source", "text"};
        String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"gps_source", "driver_history"};
        String errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_daily", "use_gps_odometer", "text"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"use_gps_odometer", "driver_daily"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
    }

    private final void upgradeTo48(SQLiteDatabase database) {
        Object[] args = new Object[]{"asset", "regulation_mode", "text"};
        String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"regulation_mode", "asset"};
        String errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_history", "regulation_mode", "text"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"regulation_mode", "driver_history"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        // The updates use positional format arguments: %1$s is the table and %2$s the column, used
        // in both SET and WHERE, so this one becomes UPDATE driver_daily SET cycle_usa
        // ='Virginia70hr7days' WHERE cycle_usa ='Virgina70hr7days';. Rows holding any other value
        // are not touched.
        args = new Object[]{"driver_daily", "cycle_usa"};
        sql = String.format("UPDATE %1$s SET %2$s ='Virginia70hr7days' WHERE %2$s ='Virgina70hr7days';", Arrays.copyOf(args, args.length));
        args = new Object[]{"cycle_usa", "driver_daily"};
        errorMsg = String.format("Error updating column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_daily", "cycle_usa"};
        sql = String.format("UPDATE %1$s SET %2$s ='Virginia80hr8days' WHERE %2$s ='Virgina80hr8days';", Arrays.copyOf(args, args.length));
        args = new Object[]{"cycle_usa", "driver_daily"};
        errorMsg = String.format("Error updating column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_daily", "cycle_usa"};
        sql = String.format("UPDATE %1$s SET %2$s ='Texas70hr7days' WHERE %2$s ='Texas70Hr7days';", Arrays.copyOf(args, args.length));
        args = new Object[]{"cycle_usa", "driver_daily"};
        errorMsg = String.format("Error updating column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        // Here the third argument is the key column, so only rows whose key is HOS_CYCLE_USA or
        // HOS_CYCLE and whose string_val holds the old value are rewritten; preferences under
        // other keys keep matching values.
        args = new Object[]{"user_preference", "string_val", "key"};
        sql = String.format("UPDATE %1$s SET %2$s ='Virginia70hr7days' WHERE (%3$s ='HOS_CYCLE_USA' OR %3$s ='HOS_CYCLE') AND %2$s ='Virgina70hr7days';", Arrays.copyOf(args, args.length));
        args = new Object[]{"string_val", "user_preference"};
        errorMsg = String.format("Error updating column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"user_preference", "string_val", "key"};
        sql = String.format("UPDATE %1$s SET %2$s ='Virginia80hr8days' WHERE (%3$s ='HOS_CYCLE_USA' OR %3$s ='HOS_CYCLE') AND %2$s ='Virgina80hr8days';", Arrays.copyOf(args, args.length));
        args = new Object[]{"string_val", "user_preference"};
        errorMsg = String.format("Error updating column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"user_preference", "string_val", "key"};
        sql = String.format("UPDATE %1$s SET %2$s ='Texas70hr7days' WHERE (%3$s ='HOS_CYCLE_USA' OR %3$s ='HOS_CYCLE') AND %2$s ='Texas70Hr7days';", Arrays.copyOf(args, args.length));
        args = new Object[]{"string_val", "user_preference"};
        errorMsg = String.format("Error updating column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
    }

    private final void upgradeTo49(SQLiteDatabase database) {
        Object[] args = new Object[]{"asset", "gps_source", "text"};
        String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"gps_source", "asset"};
        String errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
    }

    /**
     * Adds odometer_offset_km to asset as real and odometer_source to driver_history as text.
     */
    private final void upgradeTo50(SQLiteDatabase database) {
        Object[] args = new Object[]{"asset", "odometer_offset_km", "real"};
        String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"odometer_offset_km", "asset"};
        String errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_history", "odometer_source", "text"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"odometer_source", "driver_history"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
    }

    private final void upgradeTo51(SQLiteDatabase database) {
        Object[] args = new Object[]{"dvir_form", "deleted_at", "int"};
        String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"deleted_at", "dvir_form"};
        String errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
    }

    private final void upgradeTo52(SQLiteDatabase database) {
        Object[] args = new Object[]{"asset", "firmware_version", "text"};
        String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"firmware_version", "asset"};
        String errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        // After the new column is added, this UPDATE has no WHERE clause, so the last-mod-date
        // column becomes 0 on every asset row present at this point.
        args = new Object[]{"asset", CommonColumns.NAMES.getLastModDate(), "0"};
        sql = String.format("UPDATE %s SET %s=%s;", Arrays.copyOf(args, args.length));
        args = new Object[]{CommonColumns.NAMES.getLastModDate(), "asset"};
        errorMsg = String.format("Error updating column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
    }

    private final void upgradeTo53(SQLiteDatabase database) {
        Object[] args = new Object[]{"driver_history", "speed_kph", "real"};
        String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"speed_kph", "driver_history"};
        String errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
    }

    /**
     * Creates terminal, adds home_terminal_id to user, sets user's last-mod-date column to 0 on
     * every row in the same way upgradeTo52 does for asset, and adds rejected_by_user_server_ids
     * to driver_history.
     */
    private final void upgradeTo54(SQLiteDatabase database) {
        // A direct execSQL: an exception here is not logged and skipped but ends the upgrade and
        // rolls back the steps before it.
        database.execSQL(terminalSql);
        Object[] args = new Object[]{"user", "home_terminal_id", "int"};
        String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"home_terminal_id", "user"};
        String errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"user", CommonColumns.NAMES.getLastModDate(), "0"};
        sql = String.format("UPDATE %s SET %s=%s;", Arrays.copyOf(args, args.length));
        args = new Object[]{CommonColumns.NAMES.getLastModDate(), "user"};
        errorMsg = String.format("Error updating column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_history", "rejected_by_user_server_ids", "text"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"rejected_by_user_server_ids", "driver_history"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
    }

    /**
     * Adds eld_esn, moves ELD settings from asset_field into asset columns, adds and fills
     * driver_history.state, and creates and seeds web_page_cache. migrateAssetEldFields issues its
     * own ALTERs for the eleven text columns before the per-asset UPDATE that writes them.
     */
    private final void upgradeTo55(SQLiteDatabase database) {
        Object[] args = new Object[]{"asset", "eld_esn", "integer"};
        String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"eld_esn", "asset"};
        String errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        this.migrateAssetEldFields(database);
        args = new Object[]{"driver_history", "state", "text"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"state", "driver_history"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        // The UPDATE has no WHERE clause, so every history row present at this point gets state
        // 'ifta_state'.
        args = new Object[]{"driver_history", "state", "key"};
        sql = String.format("UPDATE %s SET %s='ifta_state';", Arrays.copyOf(args, args.length));
        args = new Object[]{"state", "driver_history"};
        errorMsg = String.format("Error updating column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        // Created through executeOrLog, so if the table already exists the failure is only logged
        // and the seeding below still runs, with the unique cache_url keeping the URLs from
        // doubling.
        this.executeOrLog(database, "create table web_page_cache (_id integer primary key autoincrement,cache_url text unique,cache_timestamp int,cache_expiration_timestamp int);", "Error creating web page cache info table.");
        this.insertDefaultUrls(database);
    }

    /**
     * Adds six text columns to driver_daily. trailers_attached is also added by upgradeTo45, so on
     * a file that went through that step this ALTER fails, executeOrLog logs it, and the other
     * columns are still added.
     */
    private final void upgradeTo56(SQLiteDatabase database) {
        Object[] args = new Object[]{"driver_daily", "co_drivers", "text"};
        String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"co_drivers", "driver_daily"};
        String errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_daily", "co_driver_history", "text"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"co_driver_history", "driver_daily"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_daily", "trailer_history", "text"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"trailer_history", "driver_daily"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_daily", "trailers_attached", "text"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"trailers_attached", "driver_daily"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_daily", "vehicle_history", "text"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"vehicle_history", "driver_daily"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
        args = new Object[]{"driver_daily", "vehicle_selected", "text"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"vehicle_selected", "driver_daily"};
        errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
    }

    /**
     * Creates driver_status, then runs applyVersion58Changes.
     */
    private final void upgradeTo58(SQLiteDatabase database) {
        database.execSQL(driverStatusSql);
        this.applyVersion58Changes(database);
    }

    /**
     * Repeats statements from upgradeTo54 (rejected_by_user_server_ids) and upgradeTo55 (eld_esn,
     * the ELD field migration, driver_history.state and web_page_cache). On a file that already
     * ran those steps, each ALTER and the table create fail and are logged by executeOrLog;
     * migrateAssetEldFields still writes every asset's ELD columns again from asset_field, the
     * UPDATE again sets every history row's state to 'ifta_state', and the unique cache_url
     * rejects the repeated URL inserts.
     */
    private final void applyVersion58Changes(SQLiteDatabase database) {
        Object[] args = new Object[]{"driver_history", "rejected_by_user_server_ids", "text"};
        String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"rejected_by_user_server_ids", "driver_history"};
        String error = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, error);
        args = new Object[]{"asset", "eld_esn", "integer"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"eld_esn", "asset"};
        error = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, error);
        this.migrateAssetEldFields(database);
        args = new Object[]{"driver_history", "state", "text"};
        sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
        args = new Object[]{"state", "driver_history"};
        error = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, error);
        args = new Object[]{"driver_history", "state", "key"};
        sql = String.format("UPDATE %s SET %s='ifta_state';", Arrays.copyOf(args, args.length));
        args = new Object[]{"state", "driver_history"};
        error = String.format("Error updating column %s to table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, error);
        this.executeOrLog(database, "create table web_page_cache (_id integer primary key autoincrement,cache_url text unique,cache_timestamp int,cache_expiration_timestamp int);", "Error creating web page cache info table.");
        this.insertDefaultUrls(database);
    }

    /**
     * Runs the two driver_status index statements on their own, with no table statement before
     * them; they use the same index names as driverStatusSql.
     */
    private final void upgradeTo59(SQLiteDatabase database) {
        database.execSQL(fragments.createIndex("driver_status_user_server_id_idx", "driver_status", CommonColumns.NAMES.getUserId()));
        database.execSQL(fragments.createIndex("driver_status_event_time_idx", "driver_status", "event_time"));
    }

    private final void upgradeTo60(SQLiteDatabase database) {
        Object[] args = new Object[]{"driver_daily", "carrier", "main_office_address"};
        // Deletes every driver_daily row in which carrier or main_office_address is NULL; for
        // example, a row with a carrier but a NULL main office address is removed.
        String sql = String.format("DELETE FROM %s WHERE %s IS NULL OR %s IS NULL;", Arrays.copyOf(args, args.length));
        args = new Object[]{"driver_daily"};
        String errorMsg = String.format("Error deleting row from table %s", Arrays.copyOf(args, args.length));
        this.executeOrLog(database, sql, errorMsg);
    }

    // Adds the ELD columns to the asset table and fills them from each asset's asset_field rows.
    private final void migrateAssetEldFields(SQLiteDatabase database) {
        // Each of the eleven columns is added through executeOrLog, so a column that already
        // exists only logs an error and the UPDATE below can still write to it.
        for (String column : new String[]{"eld_connection_type", "eld_device", "eld_device_description", "eld_device_manufacturer", "eld_device_name", "eld_mac_address", "eld_password", "eld_pin", "eld_wifi_ap_password", "eld_wifi_ap_ssid", "eld_wifi_ssid"}) {
            Object[] args = new Object[]{"asset", column, "text"};
            String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", Arrays.copyOf(args, args.length));
            args = new Object[]{column, "asset"};
            String errorMsg = String.format("Error adding column %s to table %s", Arrays.copyOf(args, args.length));
            this.executeOrLog(database, sql, errorMsg);
        }

        // Only _id is read here; each asset's fields are fetched separately by readAssetFields
        // inside the loop.
        Cursor cursor = database.query("asset", new String[]{"_id"}, (String)null, (String[])null, (String)null, (String)null, (String)null);
        Throwable error = null;

        try {
            // On an empty result moveToFirst leaves the cursor after the last row, so the
            // isAfterLast check ends the loop at once and no UPDATE is issued.
            cursor.moveToFirst();

            while(true) {
                if(cursor.isAfterLast()) {
                    break;
                }

                long assetId = cursor.getLong(0);
                // The id is taken before the cursor advances, so assetId still refers to this row
                // while the per-asset query and UPDATE below run.
                cursor.moveToNext();
                Map<String, String> fields = this.readAssetFields(assetId, database);
                // Each value is chosen by firstMatchingValue from an ordered key list and quoted
                // with DatabaseUtils.sqlEscapeString, which wraps it in single quotes and doubles
                // any quote inside, so a'b becomes 'a''b' and cannot end the literal early. For
                // eld_device_name the contract key is tried first, then
                // __eld_bluetooth_device_name, then __eld_wifi_device_name, and the first key
                // present wins.
                Object[] args = new Object[]{"asset",
                        "eld_connection_type", DatabaseUtils.sqlEscapeString(this.firstMatchingValue(fields, EldConfigParam.Companion.getEldConnectionType())),
                        "eld_device", DatabaseUtils.sqlEscapeString(this.firstMatchingValue(fields, EldConfigParam.Companion.getEldDevice())),
                        "eld_device_description", DatabaseUtils.sqlEscapeString(this.firstMatchingValue(fields, EldConfigParam.Companion.getEldDeviceDescription())),
                        "eld_device_manufacturer", DatabaseUtils.sqlEscapeString(this.firstMatchingValue(fields, EldConfigParam.Companion.getEldDeviceManufacturer())),
                        "eld_device_name", DatabaseUtils.sqlEscapeString(this.firstMatchingValue(fields, EldConfigParam.Companion.getEldDeviceName(), "__eld_bluetooth_device_name", "__eld_wifi_device_name")),
                        "eld_mac_address", DatabaseUtils.sqlEscapeString(this.firstMatchingValue(fields, EldConfigParam.Companion.getEldMacAddress(), "__eld_bluetooth_mac_address", "__eld_wifi_direct_mac_address")),
                        "eld_password", DatabaseUtils.sqlEscapeString(this.firstMatchingValue(fields, EldConfigParam.Companion.getEldPassword(), "__eld_admin_password")),
                        "eld_pin", DatabaseUtils.sqlEscapeString(this.firstMatchingValue(fields, EldConfigParam.Companion.getEldPin(), "__eld_bluetooth_pin")),
                        "eld_wifi_ap_password", DatabaseUtils.sqlEscapeString(this.firstMatchingValue(fields, EldConfigParam.Companion.getEldWifiApPassword())),
                        "eld_wifi_ap_ssid", DatabaseUtils.sqlEscapeString(this.firstMatchingValue(fields, EldConfigParam.Companion.getEldWifiApSsid())),
                        "eld_wifi_ssid", DatabaseUtils.sqlEscapeString(this.firstMatchingValue(fields, EldConfigParam.Companion.getEldWifiSsid())),
                        "_id", String.valueOf(assetId)};
                // Eleven column/value pairs plus the WHERE pair give 25 placeholders, matching the
                // 25 arguments: the table, 22 for the SET list, then _id and the id. For asset 7
                // the statement ends WHERE _id = 7.
                String sql = String.format("UPDATE %s SET %s=%s, %s=%s, %s=%s, %s=%s, %s=%s, %s=%s, %s=%s, %s=%s, %s=%s, %s=%s, %s=%s WHERE %s = %s", Arrays.copyOf(args, args.length));
                // A failing UPDATE is logged with the asset id, and the loop goes on to the next
                // asset.
                this.executeOrLog(database, sql, "Error moving asset's ELD fields to columns for asset Id: " + assetId);
            }
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            // closeFinally closes the cursor on both paths; when the loop threw, a failure while
            // closing is attached to the original exception as suppressed instead of replacing it.
            CloseableKt.closeFinally(cursor, error);
        }
    }

    /**
     * Loads every name/value pair for one asset into a new map, turning a NULL value into an empty
     * string; an asset with no rows gives an empty map.
     */
    private final Map<String, String> readAssetFields(long assetId, SQLiteDatabase database) {
        HashMap<String, String> fields = new HashMap<>();
        Cursor cursor = database.query("asset_field", new String[]{CommonColumns.NAMES.getName(), CommonColumns.NAMES.getValue()}, "asset_id = ?", new String[]{String.valueOf(assetId)}, (String)null, (String)null, (String)null);
        Throwable error = null;

        try {
            cursor.moveToFirst();

            while(true) {
                if(cursor.isAfterLast()) {
                    break;
                }

                String name = cursor.getString(0);
                String value = cursor.isNull(1) ? "" : cursor.getString(1);
                fields.put(name, value);
                cursor.moveToNext();
            }
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            CloseableKt.closeFinally(cursor, error);
        }

        return fields;
    }

    /**
     * Walks the keys in order and returns the value of the first key present in the map, even if
     * that value is empty, without looking at later keys. For keys (A, B) and fields {A: "", B:
     * "x"} the result is the empty string; with A absent it is "x". When no key is present it also
     * returns the empty string, so the caller always writes a quoted literal rather than NULL.
     */
    private final String firstMatchingValue(Map<String, String> fields, String... keys) {
        for (String key : keys) {
            if(fields.containsKey(key)) {
                String value = fields.get(key);
                return value == null ? "" : value;
            }
        }

        return "";
    }

    /**
     * Runs one statement and turns an android.database.SQLException into an error log under the
     * VtLibDb tag, with the caller's message and the stack trace; any other exception type still
     * propagates. The migrations rely on this to carry on after a statement fails, for example an
     * ALTER for a column that already exists.
     */
    private final void executeOrLog(SQLiteDatabase db, String sql, String errorMsg) {
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            Log.e("VtLibDb", errorMsg, (Throwable)e);
        }

    }

    /**
     * Each builder returns text that starts with a space, so it can be appended directly after a
     * comma or a semicolon in the schema strings.
     */
    public static final class SqlFragments {
        private SqlFragments() {
        }

        /**
         * Joins the columns with " ,", so primaryKey("asset_id", "form_id") gives " PRIMARY KEY
         * (asset_id ,form_id)"; SQLite ignores the uneven spacing.
         */
        private final String primaryKey(String... columns) {
            return " PRIMARY KEY (" + TextUtils.join((CharSequence)" ,", (Object[])columns) + ")";
        }

        /**
         * foreignKey("asset_id", "asset", "_id") gives " FOREIGN KEY(asset_id) REFERENCES
         * asset(_id) ON DELETE CASCADE", so deleting the parent row deletes the child rows
         * whenever foreign keys are on for the connection, as onOpen turns them on.
         */
        private final String foreignKey(String field, String table, String reference) {
            return " FOREIGN KEY(" + field + ") REFERENCES " + table + "(" + reference + ") ON DELETE CASCADE";
        }

        /**
         * Returns a whole statement ending in a semicolon, not a clause: createIndex("key_idx",
         * "user_preference", "a", "b") gives " CREATE INDEX key_idx ON user_preference(a, b);".
         * With no IF NOT EXISTS, running it when the index name already exists fails.
         */
        private final String createIndex(String index, String table, String... columns) {
            return " CREATE INDEX " + index + " ON " + table + "(" + TextUtils.join((CharSequence)", ", (Object[])columns) + ");";
        }

        /**
         * buildUnique("object_type", "request_method") gives " UNIQUE(object_type,
         * request_method)"; as a table constraint, SQLite treats rows with a NULL in any listed
         * column as distinct.
         */
        private final String buildUnique(String... columns) {
            return " UNIQUE(" + TextUtils.join((CharSequence)", ", (Object[])columns) + ")";
        }

        /**
         * Context.deleteDatabase removes the vtlib.db file together with its journal files, and
         * returns false when nothing could be deleted, for example when the file does not exist.
         */
        public final boolean deleteDatabase(Context context) {
            return context.deleteDatabase("vtlib.db");
        }
    }
}
