/*
 * Defines the content URIs, column-name sets, and a few single-column and MIME-type strings that
 * callers use to address the tables of a content provider. When the outer class initializes, it
 * builds its singleton and then resolves the authority once. It prefers a CONTENT_AUTHORITY field
 * found by reflection and otherwise falls back to a built-in default. Each nested table class
 * implements CommonColumns, builds its URIs from that authority, gathers its column names into an
 * unmodifiable set in its static initializer, and hands these out through one helper instance
 * named HELPER. Initializing any table class therefore forces the authority lookup to happen
 * first.
 */
package com.solnonia.vtlib.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The contract between ContentProviders and applications. Contains definitions
 * for the supported URIs and columns.
 */
public final class VtProviderContract {

    /**
     * This field must stay above the static block that resolves AUTHORITY. Static initializers run
     * in textual order, so that block sees a fully constructed INSTANCE here. If this line were
     * moved below the block, the block would call resolveAuthority on null and class
     * initialization would fail with a NullPointerException.
     */
    public static final VtProviderContract INSTANCE = new VtProviderContract();

    /**
     * Key used to stop the content provider from notifying.
     */
    private static final String DO_NOT_NOTIFY_KEY = "doNotNotify";

    /**
     * This is a blank final assigned only by the static block below, so it holds one value for the
     * life of the loaded class. Every table's CONTENT_URI and extra URIs copy it when their own
     * class initializes. A change to the reflected field after that point is therefore never seen
     * by any URI built here.
     */
    private static final String AUTHORITY;

    /**
     * The constructor is private, so INSTANCE is the only object of this class. The instance
     * methods getAuthority and getDoNotNotifyKey are reached through it.
     */
    private VtProviderContract() {
    }

    public final String getAuthority() {
        return AUTHORITY;
    }

    /**
     * This returns the constant string "doNotNotify" unchanged, so callers and the provider can
     * agree on one spelling of the key.
     */
    public final String getDoNotNotifyKey() {
        return DO_NOT_NOTIFY_KEY;
    }

    /**
     * Reads CONTENT_AUTHORITY from VtProviderAuthority when that class is present,
     * otherwise falls back to the default authority.
     */
    private final String resolveAuthority() {
        // This value is used whenever the reflective lookup below does not complete, so it is the
        // authority every URI gets in that case.
        String defaultAuthority = "com.solnonia.vtlib.provider.v1";
        // loadClass matches this fully qualified name exactly, so a class of the same simple name
        // in another package is not found, and the default stays in effect.
        String targetClass = "com.solnonia.vtlib.provider.VtProviderAuthority";
        // getDeclaredField finds only a field declared on the target class itself. A
        // CONTENT_AUTHORITY inherited from a superclass is not found, which raises
        // NoSuchFieldException and keeps the default.
        String field = "CONTENT_AUTHORITY";

        // The result starts as the default, so any of the caught exceptions below simply leaves it
        // untouched. The reflected value replaces it only after the read at the end of the try
        // block succeeds.
        String authority = defaultAuthority;

        // Four exception types are caught and ignored: a missing class, a missing field, an
        // IllegalArgumentException, and an IllegalAccessException. Any of them makes the method
        // return the default authority with no log or signal. A mistyped class or field name
        // therefore fails silently, and the only sign is the default authority in the URIs.
        try {
            // The class is looked up through the class loader that loaded this contract (the
            // app's, as for VtProvider). loadClass does not run the target's static initializer.
            // That happens when the static field is read below.
            Class className = VtProviderContract.class.getClassLoader().loadClass(targetClass);
            // getDeclaredField also returns non-public fields. Reading one from here without extra
            // access setup throws IllegalAccessException in the next step, which is caught and
            // gives the default. The target field must therefore be readable from this class, for
            // example by being public.
            Field classField = className.getDeclaredField(field);
            // The null receiver is what reading a static field requires, because Field.get ignores
            // the argument for static fields. Calling toString lets the field be of any object
            // type, and its string form becomes the authority.
            authority = classField.get(null).toString();
        } catch (NoSuchFieldException ignore) {
        } catch (ClassNotFoundException ignore) {
        } catch (IllegalArgumentException ignore) {
        } catch (IllegalAccessException ignore) {
        }

        // This returns either the reflected value or the default. The result is never null while a
        // CONTENT_AUTHORITY field is found and holds a non-null object.
        return authority;
    }

    static {
        // This runs after INSTANCE has been assigned, because it comes later in the source.
        // resolveAuthority is an instance method, so it has to be called through the singleton.
        VtProviderContract contract = VtProviderContract.INSTANCE;
        // This is the only assignment to AUTHORITY. Every URI built later in the nested table
        // classes depends on it having run, and it has, because those URIs reach the authority
        // through VtProviderContract.INSTANCE, which first initializes this class.
        AUTHORITY = contract.resolveAuthority();
    }

    /**
     * Column names shared across tables.
     */
    public interface CommonColumns extends BaseColumns {

        /**
         * Fields of an interface are implicitly public, static and final. Because every table
         * class implements CommonColumns, each table's static block can refer to these shared
         * names simply as NAMES. BaseColumns, which this interface extends, contributes _ID, the
         * "_id" column that every table's set includes.
         */
        public static final CommonColumnNames NAMES = CommonColumnNames.INSTANCE;

        /**
         * This class is declared inside an interface, so it is implicitly public and static. Its
         * constructor is private, so the static block below creates the only instance. Each getter
         * returns a compile-time constant, so the same string comes back on every call.
         */
        public final class CommonColumnNames {
            /**
             * This is a blank final filled by the static block at the end of this class. The
             * constants above are compile-time values, so they are already set by then.
             */
            static final CommonColumnNames INSTANCE;
            /**
             * This shared name and the rest_state and server_id names below appear together in
             * most of the tables' column sets. The tables that carry none of the three are the
             * device connection status, logged-in user, request metric, request data metric,
             * workorder check and web page cache tables.
             */
            private static final String LAST_MOD_DATE = "last_mod_date";
            private static final String REST_STATE = "rest_state";
            private static final String SERVER_ID = "server_id";
            private static final String USER_ID = "user_id";
            private static final String VERSION_NUM = "version_num";
            private static final String NAME = "name";
            private static final String VALUE = "value";
            private static final String ABSOLUTE_PATH = "absolute_path";
            private static final String MODEL_REFERENCE_ID = "model_reference_id";
            /**
             * This is not a column but a complete ORDER BY fragment: rows sorted ascending by the
             * _id column from BaseColumns. Pass it where a sort order is expected, not where a
             * column name is expected.
             */
            private static final String ID_ASC = "_id ASC";
            /**
             * This is an SQL aggregate with an alias, not a plain column. Several tables include
             * this exact string in their column sets, so a membership test on it succeeds for
             * those tables and fails for the others.
             */
            private static final String COUNT = "count(*) as count";

            private CommonColumnNames() {
            }

            public final String getLastModDate() {
                return LAST_MOD_DATE;
            }

            public final String getRestState() {
                return REST_STATE;
            }

            public final String getServerId() {
                return SERVER_ID;
            }

            public final String getUserId() {
                return USER_ID;
            }

            public final String getVersionNum() {
                return VERSION_NUM;
            }

            public final String getName() {
                return NAME;
            }

            public final String getValue() {
                return VALUE;
            }

            public final String getAbsolutePath() {
                return ABSOLUTE_PATH;
            }

            public final String getModelReferenceId() {
                return MODEL_REFERENCE_ID;
            }

            /**
             * This returns the sort fragment "_id ASC" instead of a column name. The same caution
             * applies to getCount below, which returns a whole SQL expression.
             */
            public final String getIdAsc() {
                return ID_ASC;
            }

            public final String getCount() {
                return COUNT;
            }

            static {
                // This creates the single CommonColumnNames object that NAMES refers to. Table
                // static blocks that call NAMES getters trigger this initialization first, if it
                // has not already run.
                CommonColumnNames contract = new CommonColumnNames();
                INSTANCE = contract;
            }
        }
    }

    /**
     * The class is abstract but declares no abstract methods, so it is never instantiated and is
     * used only through its static HELPER. The same layout repeats in each table class below: a
     * HELPER, one or more URIs, and a COLUMNS set built in a static block.
     */
    public static abstract class AccountPropertyTable implements VtProviderContract.CommonColumns {

        /**
         * HELPER is created before CONTENT_URI and COLUMNS are assigned. This is harmless, because
         * the helper's getters read those static fields when they are called rather than copying
         * them at construction time.
         */
        public static final VtProviderContract.AccountPropertyTable.AccountPropertyTableHelper HELPER = new AccountPropertyTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/account_property");

        /**
         * This is a blank final assigned once by the static block below and shared by every caller
         * through getColumns.
         */
        private final static Set<String> COLUMNS;

        static {
            // These locals hold the same strings that NAMES.getName() and NAMES.getValue() return.
            // The set stores only the string values, so it makes no difference which source
            // supplies them.
            String property = "name";
            String value = "value";

            // The order of this array has no effect on the result, because the names are copied
            // into a HashSet. Keep each entry identical to the column name the provider uses,
            // since callers receive exactly these strings.
            java.lang.String[] columnNames = new java.lang.String[]{BaseColumns._ID,
                    NAMES.getLastModDate(),
                    NAMES.getRestState(),
                    NAMES.getServerId(),
                    property,
                    value
            };

            // Arrays.asList gives a fixed-size list view over the array. It is used here only as
            // the source that the HashSet below copies.
            List elements = Arrays.asList(columnNames);

            // The HashSet copy drops any duplicate names and loses the array order. The
            // unmodifiable wrapper makes add, remove and clear throw UnsupportedOperationException
            // for every caller. The raw types and cast compile with unchecked warnings, and every
            // element is a String.
            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        /**
         * The constructor is private, so the enclosing table's HELPER is the only instance. The
         * getters return the enclosing class's static URI and set, so the same objects come back
         * on every call.
         */
        public static final class AccountPropertyTableHelper {
            private AccountPropertyTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            /**
             * This returns the shared unmodifiable set itself, not a copy. A caller that needs to
             * change the column names must make its own collection first.
             */
            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * Besides its main URI, this table exposes five more. Two of them are nested under the
     * "/asset/" path, for joins with fields and with visibility sets, and three sit at top-level
     * paths of their own.
     */
    public static abstract class AssetTable implements VtProviderContract.CommonColumns {

        public static final VtProviderContract.AssetTable.AssetTableHelper HELPER = new AssetTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/asset");
        private final static Uri ASSET_FIELD_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/asset_field");
        private final static Uri ASSET_JOIN_FIELDS_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/asset/asset_join_fields");
        /**
         * This URI and the visibility set URI on the next line are top-level paths under the
         * authority, not sub-paths of "/asset".
         */
        private final static Uri ASSET_TO_FORM_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/asset_to_form");
        private final static Uri ASSET_VISIBILITY_SET_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/asset_visibility_set");
        private final static Uri ASSET_JOIN_VISIBILITY_SETS_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/asset/asset_join_visibility_sets");
        private final static Set<String> COLUMNS;

        static {
            String assetType = "asset_type";
            String eldConnectionType = "eld_connection_type";
            String eldDevice = "eld_device";
            String eldDeviceDescription = "eld_device_description";
            String eldDeviceManufacturer = "eld_device_manufacturer";
            String eldDeviceName = "eld_device_name";
            String eldMacAddress = "eld_mac_address";
            String eldPassword = "eld_password";
            String eldPin = "eld_pin";
            String eldWifiApPassword = "eld_wifi_ap_password";
            String eldWifiApSsid = "eld_wifi_ap_ssid";
            String eldWifiSsid = "eld_wifi_ssid";
            // The local variable's capitalisation has no effect on the result. The column it
            // contributes is the lowercase string "deleted_at".
            String DELETED_AT = "deleted_at";
            String firmwareVersion = "firmware_version";
            String gpsSource = "gps_source";
            String homeTerminalId = "home_terminal_id";
            String licensePlate = "license_plate";
            String licensePlateState = "license_plate_state";
            String name = "name";
            // The local is named odometerOffset, but the column name placed in the set is
            // "odometer_offset_km", with the unit suffix.
            String odometerOffset = "odometer_offset_km";
            String regulationMode = "regulation_mode";
            String useGpsOdometer = "use_gps_odometer";
            String useManualEngineHours = "use_manual_engine_hours";
            String vin = "vin";

            // This array mixes shared names from NAMES with the asset-specific locals above, and
            // ends with the count(*) expression. Because of that last entry, the count expression
            // is a member of this table's set even though it is not a stored column.
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getVersionNum(),
                    NAMES.getServerId(),
                    NAMES.getLastModDate(),
                    NAMES.getRestState(),
                    assetType,
                    eldConnectionType,
                    eldDevice,
                    eldDeviceDescription,
                    eldDeviceManufacturer,
                    eldDeviceName,
                    eldMacAddress,
                    eldPassword,
                    eldPin,
                    eldWifiApPassword,
                    eldWifiApSsid,
                    eldWifiSsid,
                    DELETED_AT,
                    firmwareVersion,
                    gpsSource,
                    homeTerminalId,
                    licensePlate,
                    licensePlateState,
                    name,
                    odometerOffset,
                    regulationMode,
                    useGpsOdometer,
                    useManualEngineHours,
                    vin,
                    NAMES.getCount()
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        /**
         * This helper exposes all six asset URIs alongside the column set. Each getter returns a
         * value fixed when AssetTable initialized.
         */
        public static final class AssetTableHelper {
            private AssetTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Uri getAssetFieldUri() {
                return ASSET_FIELD_URI;
            }

            public final Uri getAssetJoinFieldsUri() {
                return ASSET_JOIN_FIELDS_URI;
            }

            public final Uri getAssetToFormUri() {
                return ASSET_TO_FORM_URI;
            }

            public final Uri getAssetVisibilitySetUri() {
                return ASSET_VISIBILITY_SET_URI;
            }

            public final Uri getAssetJoinVisibilitySetsUri() {
                return ASSET_JOIN_VISIBILITY_SETS_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * The status rows carry both version and user information differently from the asset table:
     * the set includes user_id but not version_num.
     */
    public abstract static class AssetStatusTable implements VtProviderContract.CommonColumns {

        public static final VtProviderContract.AssetStatusTable.AssetStatusTableHelper HELPER = new AssetStatusTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/asset_status");
        private final static Set<String> COLUMNS;

        static {
            String assetId = "asset_id";
            String eventTime = "event_time";
            String latitude = "latitude";
            String longitude = "longitude";
            String totalEngineHours = "total_engine_hours";
            String totalOdometerKm = "total_odometer_km";

            // The array contributes eleven distinct names. Besides the four shared ones and
            // user_id, it holds the asset id, event time, coordinates, and engine-hour and
            // odometer totals.
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getRestState(),
                    NAMES.getServerId(),
                    NAMES.getLastModDate(),
                    assetId,
                    eventTime,
                    latitude,
                    longitude,
                    totalEngineHours,
                    totalOdometerKm,
                    NAMES.getUserId()
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class AssetStatusTableHelper {
            private AssetStatusTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * The URI path segment is "device_manager_connection_status", which differs from this class's
     * name. Callers must use getContentUri rather than building the path from the class name.
     */
    public abstract static class DeviceConnectionStatusTable implements VtProviderContract.CommonColumns {

        public static final VtProviderContract.DeviceConnectionStatusTable.DeviceConnectionStatusTableHelper HELPER = new DeviceConnectionStatusTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/device_manager_connection_status");
        private final static Set<String> COLUMNS;

        static {
            String beginTimestamp = "begin_timestamp";
            String endTimestamp = "end_timestamp";
            String connectionStatus = "connection_status";

            // This set holds only _id, user_id and three status fields. None of last_mod_date,
            // rest_state or server_id is present, so checks against those names fail for this
            // table.
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getUserId(),
                    beginTimestamp,
                    endTimestamp,
                    connectionStatus
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class DeviceConnectionStatusTableHelper {
            private DeviceConnectionStatusTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * This table exposes a second URI for daily fields alongside its main one. The column set is
     * the longest set of plain strings in this contract.
     */
    public abstract static class DriverDailyTable implements VtProviderContract.CommonColumns {

        public static final VtProviderContract.DriverDailyTable.DriverDailyTableHelper HELPER = new DriverDailyTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/driver_daily");
        private final static Uri DAILY_FIELD_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/daily_field");
        private final static Set<String> COLUMNS;

        static {
            String androidOsVersion = "android_os_version";
            String androidSoftwareVersion = "android_software_version";
            String cargo = "cargo";
            String carrier = "carrier";
            String carrierUsDotNum = "carrier_us_dot_num";
            String certified = "certified";
            String coDrivers = "co_drivers";
            String coDriverHistory = "co_driver_history";
            String cycleCa = "cycle_ca";
            String cycleUsa = "cycle_usa";

            String driverName = "driver_name";
            String exceptions = "exceptions";
            String exceptionRemarks = "exception_remarks";

            String homeTerminalAddress = "home_terminal_address";
            String iosOsVersion = "ios_os_version";
            String iosSoftwareVersion = "ios_software_version";
            String logDate = "log_date";
            String mainOfficeAddress = "main_office_address";
            String pdfToken = "pdf_token";
            String shippingDocsManifestNo = "shipping_docs_manifest_no";
            String shippingDocsShipperCommodity = "shipping_docs_shipper_commodity";
            // The local is singular, but the column name is plural: "trailers_attached".
            String trailerAttached = "trailers_attached";
            String trailerHistory = "trailer_history";
            String vehicleSelected = "vehicle_selected";
            String vehicleHistory = "vehicle_history";
            String TIME_ZONE = "time_zone";

            String totalDrivingHrs = "total_driving_hours";
            // The local variable's name does not match its value. The column contributed is
            // "total_on_duty_nd_hours".
            String totalNothingHrs = "total_on_duty_nd_hours";
            String totalOffDutyHrs = "total_off_duty_hours";
            String totalSleeperHrs = "total_sleeper_hours";
            // Unlike the four totals above it, this column name has no "_hours" suffix:
            // "total_waiting_well_site".
            String totalWaitingHrs = "total_waiting_well_site";

            // The array includes the literal "username" alongside NAMES.getUserId(), so both
            // "username" and "user_id" are members. The position of TIME_ZONE in the array has no
            // effect, because the names end up in a HashSet.
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getRestState(),
                    NAMES.getServerId(),
                    NAMES.getUserId(),
                    NAMES.getVersionNum(),
                    NAMES.getLastModDate(),
                    androidOsVersion,
                    androidSoftwareVersion,
                    cargo,
                    carrier,
                    carrierUsDotNum,
                    certified,
                    coDrivers,
                    coDriverHistory,
                    cycleCa,
                    cycleUsa,

                    driverName,
                    exceptions,
                    exceptionRemarks,

                    TIME_ZONE,
                    homeTerminalAddress,
                    iosOsVersion,
                    iosSoftwareVersion,
                    logDate,
                    mainOfficeAddress,
                    pdfToken,
                    shippingDocsManifestNo,
                    shippingDocsShipperCommodity,
                    trailerAttached,
                    trailerHistory,
                    vehicleSelected,
                    vehicleHistory,

                    "username",
                    totalDrivingHrs,
                    totalNothingHrs,
                    totalOffDutyHrs,
                    totalSleeperHrs,
                    totalWaitingHrs
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class DriverDailyTableHelper {
            private DriverDailyTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Uri getDailyFieldUri() {
                return DAILY_FIELD_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * This class is final rather than abstract. It declares no constructor, so it gets an implicit
     * public one, although all of its members are static and it is used through HELPER like the
     * others.
     */
    public static final class DriverCalcTable implements VtProviderContract.CommonColumns {

        public static final VtProviderContract.DriverCalcTable.DriverCalcTableHelper HELPER = new DriverCalcTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/driver_calc");
        private final static Set<String> COLUMNS;

        static {
            // The local is spelled breakRestTs, but the column name is "break_reset_timestamp".
            String breakRestTs = "break_reset_timestamp";
            String cycleResetTs = "cycle_reset_timestamp";
            String shiftResetTs = "shift_reset_timestamp";
            String driverHistoryId = "driver_history_id";

            // "violations" is written as a literal here, not as a named local. It is a member of
            // the set like any other entry.
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    breakRestTs,
                    cycleResetTs,
                    shiftResetTs,
                    NAMES.getLastModDate(),
                    NAMES.getRestState(),
                    driverHistoryId,
                    NAMES.getServerId(),
                    NAMES.getUserId(),
                    "violations"
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class DriverCalcTableHelper {
            private DriverCalcTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * The set combines document metadata with address and fuel-related fields in one table, listed
     * after version_num.
     */
    public static abstract class DriverDailyDocumentTable implements VtProviderContract.CommonColumns {

        public static final VtProviderContract.DriverDailyDocumentTable.DriverDailyDocumentTableHelper HELPER = new DriverDailyDocumentTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/driver_daily_document");
        private final static Set<String> COLUMNS;

        static {
            String date = "date_time";
            String driverDailyId = "driver_daily_id";
            String documentType = "document_type";
            String note = "note";
            String referenceNumber = "reference_number";

            // The local is named location, but the column contributed is "address".
            String location = "address";
            String assetId = "asset_id";
            String city = "city";
            String country = "country";
            String cost = "cost";
            String fuelType = "fuel_type";
            String liter = "liter";
            String odometerKm = "odometer_km";
            String state = "state";

            // Both user_id and version_num come from NAMES here. The nine location and fuel names
            // at the end are plain strings from the locals above.
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getLastModDate(),
                    NAMES.getRestState(),
                    NAMES.getServerId(),
                    NAMES.getUserId(),
                    date,
                    driverDailyId,
                    documentType,
                    note,
                    referenceNumber,
                    NAMES.getVersionNum(),

                    location,
                    assetId,
                    city,
                    country,
                    cost,
                    fuelType,
                    liter,
                    odometerKm,
                    state
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class DriverDailyDocumentTableHelper {
            private DriverDailyDocumentTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * Alongside its URI and columns, this helper also exposes a pair of MIME type strings for a
     * list of rows and for a single row.
     */
    public static abstract class DriverDailyDocumentMediaTable implements VtProviderContract.CommonColumns {
        public static final VtProviderContract.DriverDailyDocumentMediaTable.DriverDailyDocumentMediaTableHelper HELPER = new DriverDailyDocumentMediaTableHelper();

        /**
         * The path segment starts with "media_", so it reads "media_driver_daily_document" rather
         * than following the class name's word order.
         */
        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/media_driver_daily_document");
        private final static Set<String> COLUMNS;
        /**
         * By Android's content-provider convention, "vnd.android.cursor.dir/" marks a type
         * describing several rows. The item type below uses "vnd.android.cursor.item/" for a
         * single row. The dir subtype here is plural, and the item subtype is singular.
         */
        private final static String MIME_TYPE_DIR = "vnd.android.cursor.dir/driver_daily_document_medias";
        private final static String MIME_TYPE_ITEM = "vnd.android.cursor.item/driver_daily_document_media";

        static {
            // These seven names are exactly the same as in the DVIR signature, DVIR form media
            // map, DVIR point-to-media and media workorder tables. A change meant for all media
            // tables has to be made in each of those five places.
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getLastModDate(),
                    NAMES.getRestState(),
                    NAMES.getServerId(),
                    NAMES.getAbsolutePath(),
                    NAMES.getModelReferenceId(),
                    NAMES.getCount()
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class DriverDailyDocumentMediaTableHelper {
            private DriverDailyDocumentMediaTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final String getMimeTypeDir() {
                return MIME_TYPE_DIR;
            }

            public final String getMimeTypeItem() {
                return MIME_TYPE_ITEM;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * This class is final and not abstract, so it has an implicit public constructor, although it
     * is used only through its static HELPER.
     */
    public static final class DriverHistoryTable implements VtProviderContract.CommonColumns {

        public static final VtProviderContract.DriverHistoryTable.DriverHistoryTableHelper HELPER = new DriverHistoryTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/driver_history");
        private final static Set<String> COLUMNS;

        static {
            String autoEventEndTs = "auto_event_end_timestamp";
            String assetId = "asset_id";
            String certificationCount = "certification_count";
            String certificationDate = "certification_date";
            String dataCheck = "data_check";
            String diagnosisIndicator = "diagnostic_indicator";
            String distLastGpsKm = "distance_last_gps_km";
            String editReasonCode = "edit_reason_code";
            String engineHours = "engine_hours";
            String eventSeqId = "event_sequence_identifier";
            String eventTime = "event_time";
            String eventType = "event_type";
            String location = "location";
            String malfunctionIndicator = "malfunction_indicator";
            String note = "note";
            String odometerKm = "odometer_km";
            String recordOrigin = "record_origin";
            String recordStatus = "record_status";
            String regMode = "regulation_mode";
            String relatedUuid = "related_uuid";
            String shippingDocsManifestNo = "shipping_docs_manifest_no";
            String trailerNumbers = "trailer_numbers";
            String vin = "vin";
            String uuid = "uuid";
            // The local variable's name does not match its value. The column contributed is
            // "driver_edit".
            String driverp = "driver_edit";
            String changeRequestedById = "change_requested_by";
            String changeRequestedByName = "change_requested_by_name";
            String deletedAt = "deleted_at";

            String speed = "speed_kph";
            String cycleReset = "use_cycle_reset";
            String latitude = "latitude";
            String longitude = "longitude";
            String validBegin = "valid_begin_time";
            String valid_end_time = "valid_end_time";
            // The local is named geoLocation, but the column contributed is "odometer_source". The
            // set holds only that string.
            String geoLocation = "odometer_source";

            // "state" and "username" are written as literals among the named locals. The set ends
            // with the count(*) expression, so a membership test on that string succeeds for this
            // table.
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getLastModDate(),
                    NAMES.getRestState(),
                    NAMES.getServerId(),
                    NAMES.getVersionNum(),
                    autoEventEndTs,
                    assetId,
                    certificationCount,
                    certificationDate,
                    dataCheck,
                    diagnosisIndicator,
                    distLastGpsKm,
                    editReasonCode,
                    engineHours,
                    eventSeqId,
                    eventTime,
                    eventType,

                    "state",
                    location,
                    latitude,
                    longitude,
                    malfunctionIndicator,
                    note,
                    odometerKm,
                    geoLocation,
                    recordOrigin,
                    recordStatus,
                    regMode,
                    relatedUuid,
                    shippingDocsManifestNo,
                    speed,
                    trailerNumbers,
                    NAMES.getUserId(),
                    "username",
                    vin,
                    cycleReset,
                    changeRequestedById,
                    changeRequestedByName,
                    deletedAt,
                    driverp,
                    uuid,
                    validBegin,
                    valid_end_time,

                    NAMES.getCount()
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class DriverHistoryTableHelper {
            private DriverHistoryTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * This is final with an implicit public constructor. It carries count(*) and two user-related
     * names, but none of last_mod_date, rest_state or server_id.
     */
    public static final class DriverStatusTable implements VtProviderContract.CommonColumns {

        public static final VtProviderContract.DriverStatusTable.DriverStatusTableHelper HELPER = new DriverStatusTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/driver_status");
        private final static Set<String> COLUMNS;

        static {
            String assetId = "asset_id";
            String avlblBreak = "available_break";
            String avlblCycle = "available_cycle";
            String avlblDrive = "available_drive";
            String avlblShift = "available_shift";
            String eventTime = "event_time";
            String eventType = "event_type";
            String fuelLevel = "fuel_level";
            String gainTimeAmount = "gain_time_how_much";
            String gainTimeAmountNextDay = "gain_time_how_much_next_day";
            String gainTimeWhen = "gain_time_when";
            String gainTimeWhich = "gain_time_which";
            String gpsSource = "gps_source";
            String heading = "heading";
            String latitude = "latitude";
            String longitude = "longitude";
            String mobileOsVersion = "mobile_os_version";
            String nextViolation = "next_violation";
            String nextViolationTs = "next_violation_timestamp";
            String odometerKm = "odometer_km";
            String softwareVersion = "software_version";
            String speed = "speed_kph";
            String vbusConnected = "vbus_connected";
            String vehiclePowerOn = "vehicle_power_on";
            // Despite the local's name, this contributes "account_server_id", a column distinct
            // from NAMES.getUserId()'s "user_id". Both end up in the set.
            String userId = "account_server_id";

            // The count(*) expression sits second in this array. As elsewhere, its position has no
            // effect once the names are in the HashSet. "location" is supplied as a literal.
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getCount(),
                    NAMES.getUserId(),
                    userId,
                    assetId,
                    avlblBreak,
                    avlblCycle,
                    avlblDrive,
                    avlblShift,
                    eventTime,
                    eventType,

                    "location",
                    fuelLevel,
                    gainTimeAmount,
                    gainTimeAmountNextDay,
                    gainTimeWhen,
                    gainTimeWhich,
                    gpsSource,
                    heading,
                    latitude,
                    longitude,
                    mobileOsVersion,
                    nextViolation,
                    nextViolationTs,
                    odometerKm,
                    softwareVersion,
                    speed,
                    vbusConnected,
                    vehiclePowerOn
            };

            List columns = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(columns)));
        }

        public static final class DriverStatusTableHelper {

            private DriverStatusTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    public static abstract class DvirTable implements VtProviderContract.CommonColumns {

        public static final VtProviderContract.DvirTable.DvirTableHelper HELPER = new DvirTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/dvir");
        private final static Uri DVIR_FORM_JOIN_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/dvir/dvir_join_dvir_forms");
        private final static Set<String> COLUMNS;

        static {
            // "account_id" here is a separate column from the shared user_id. Both are added to
            // the set below.
            String accountId = "account_id";

            String generalComments = "general_comments";
            String condition = "condition";
            String certifyMessage = "certify_message";
            String endTime = "end_time";
            String inspectionType = "inspection_type";
            String inspectorType = "inspector_type";
            String location = "location";
            String odometerKm = "odometer_km";
            String signatureFilename = "signature_filename";
            String startTime = "start_time";
            String status = "status";

            // The array combines the six shared names, account_id, and eleven inspection-related
            // names, giving eighteen distinct entries.
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getLastModDate(),
                    NAMES.getRestState(),
                    NAMES.getServerId(),
                    NAMES.getUserId(),
                    NAMES.getVersionNum(),
                    accountId,

                    generalComments,
                    condition,
                    certifyMessage,
                    endTime,
                    inspectionType,
                    inspectorType,
                    location,
                    odometerKm,
                    signatureFilename,
                    startTime,
                    status
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class DvirTableHelper {

            private DvirTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Uri getDvirFormJoinUri() {
                return DVIR_FORM_JOIN_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * This helper exposes only a dir MIME type. Unlike the driver daily document media table, it
     * offers no item type.
     */
    public static abstract class DvirSignatureTable implements VtProviderContract.CommonColumns {
        public static final VtProviderContract.DvirSignatureTable.DvirSignatureTableHelper HELPER = new DvirSignatureTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/dvir_signature");
        private final static Set<String> COLUMNS;
        /**
         * This uses the "vnd.android.cursor.dir/" prefix for several rows, with the plural subtype
         * "dvir_signatures".
         */
        private final static String MIME_TYPE_DIR = "vnd.android.cursor.dir/dvir_signatures";

        static {
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getLastModDate(),
                    NAMES.getRestState(),
                    NAMES.getServerId(),
                    NAMES.getAbsolutePath(),
                    NAMES.getModelReferenceId(),
                    NAMES.getCount()
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class DvirSignatureTableHelper {
            private DvirSignatureTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final String getMimeTypeDir() {
                return MIME_TYPE_DIR;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * Form rows carry the full shared set, including user_id and version_num, plus five
     * form-specific names.
     */
    public static abstract class DvirFormTable implements VtProviderContract.CommonColumns {

        public static final VtProviderContract.DvirFormTable.DvirFormTableHelper HELPER = new DvirFormTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/dvir_form");
        private final static Set<String> COLUMNS;

        static {
            // The local is named assetId, but the column contributed is "equipment_id", not the
            // "asset_id" used by other tables.
            String assetId = "equipment_id";
            String deletedAt = "deleted_at";
            String description = "description";
            String isTemplate = "is_template";
            String name = "name";

            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getLastModDate(),
                    NAMES.getRestState(),
                    NAMES.getServerId(),
                    NAMES.getUserId(),
                    NAMES.getVersionNum(),

                    assetId,
                    deletedAt,
                    description,
                    isTemplate,
                    name
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class DvirFormTableHelper {
            private DvirFormTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * Its helper exposes only the URI and a dir MIME type. The column set built below therefore
     * stays private to this class, with no getter.
     */
    public static abstract class DvirToDvirFormTable implements VtProviderContract.CommonColumns {
        public static final VtProviderContract.DvirToDvirFormTable.DvirToDvirFormTableHelper HELPER = new DvirToDvirFormTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/dvir_to_dvir_form");
        /**
         * This uses the "vnd.android.cursor.dir/" prefix for a multi-row type, with the subtype
         * "dvir_to_dvir_forms".
         */
        private final static String MIME_TYPE_DIR = "vnd.android.cursor.dir/dvir_to_dvir_forms";
        private final static Set<String> COLUMNS;

        static {
            String dvirID = "dvir_id";
            String dvirFormID = "dvir_form_id";

            // Besides _id and four shared names, the rows carry the two foreign key names
            // "dvir_id" and "dvir_form_id".
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getLastModDate(),
                    NAMES.getRestState(),
                    NAMES.getServerId(),
                    NAMES.getVersionNum(),

                    dvirID,
                    dvirFormID
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        /**
         * Unlike most helpers in this contract, this one has no getColumns method. Callers can
         * reach only the URI and the MIME type through it.
         */
        public static final class DvirToDvirFormTableHelper {
            private DvirToDvirFormTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final String getMimeTypeDir() {
                return MIME_TYPE_DIR;
            }
        }
    }

    /**
     * The table keeps the same seven-name media layout as the other media tables, under the path
     * "dvir_form_media_map".
     */
    public static abstract class DvirFormMediaMapTable implements VtProviderContract.CommonColumns {

        public static final VtProviderContract.DvirFormMediaMapTable.DvirFormMediaMapTableHelper HELPER = new DvirFormMediaMapTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/dvir_form_media_map");
        private final static Set<String> COLUMNS;

        static {
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getLastModDate(),
                    NAMES.getRestState(),
                    NAMES.getServerId(),
                    NAMES.getAbsolutePath(),
                    NAMES.getModelReferenceId(),
                    NAMES.getCount()
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class DvirFormMediaMapTableHelper {
            private DvirFormMediaMapTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * This helper exposes both dir and item MIME types next to the URI and column set.
     */
    public static abstract class DvirAreaTable implements VtProviderContract.CommonColumns {
        public static final VtProviderContract.DvirAreaTable.DvirAreaTableHelper HELPER = new DvirAreaTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/dvir_area");
        /**
         * The dir type uses the plural subtype "dvir_areas", and the item type on the next line
         * uses the singular "dvir_area".
         */
        private final static String MIME_TYPE_DIR = "vnd.android.cursor.dir/dvir_areas";
        private final static String MIME_TYPE_ITEM = "vnd.android.cursor.item/dvir_area";
        private final static Set<String> COLUMNS;

        static {
            String dvirFormID = "dvir_form_id";
            String orderIdx = "order_index";
            String mediaId = "media_id";

            // The shared NAMES.getName() supplies the "name" column. The three locals add the form
            // reference, an ordering index and a media reference.
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getVersionNum(),
                    NAMES.getServerId(),
                    NAMES.getLastModDate(),
                    NAMES.getRestState(),

                    dvirFormID,
                    orderIdx,
                    mediaId,
                    NAMES.getName()
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class DvirAreaTableHelper {
            private DvirAreaTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final String getMimeTypeDir() {
                return MIME_TYPE_DIR;
            }

            public final String getMimeTypeItem() {
                return MIME_TYPE_ITEM;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * This helper is the only one here that exposes a single column name, area_id, alongside the
     * table's URIs and set. Callers can therefore name that column without repeating the literal.
     */
    public static abstract class DvirPointTable implements VtProviderContract.CommonColumns {

        public static final VtProviderContract.DvirPointTable.DvirPointTableHelper HELPER = new DvirPointTableHelper();

        /**
         * This is a compile-time constant, so the static block below can read it regardless of
         * order. The set entry and getAreaIdColumn share this one definition, so the two cannot
         * drift apart.
         */
        private final static String AREA_ID_COLUMN = "area_id";
        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/dvir_point");
        private final static Uri POINT_JOINS_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/dvir_point/dvir_point_joins");
        private final static Set<String> COLUMNS;

        static {
            String areaIdCol = AREA_ID_COLUMN;
            String comment = "comment";
            String type = "type";

            String orderIdx = "order_index";
            String repairComment = "repair_comment";
            String repairOrderNumber = "repair_order_number";
            String repaired = "repaired";
            String severity = "severity";
            String timestamp = "timestamp";

            // The trailing literal "value" is the same string NAMES.getValue() returns. "name"
            // comes from NAMES.getName(), so both shared names are members of this set.
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getVersionNum(),
                    NAMES.getServerId(),
                    NAMES.getLastModDate(),
                    NAMES.getRestState(),

                    areaIdCol,
                    comment,
                    type,
                    NAMES.getName(),
                    orderIdx,
                    repairComment,
                    repairOrderNumber,
                    repaired,
                    severity,
                    timestamp,
                    "value"
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class DvirPointTableHelper {
            private DvirPointTableHelper() {
            }

            public final String getAreaIdColumn() {
                return AREA_ID_COLUMN;
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Uri getPointJoinsUri() {
                return POINT_JOINS_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * This is another media table with the shared seven-name layout, under the path
     * "dvir_point_to_media".
     */
    public static abstract class DvirPointToMediaTable implements VtProviderContract.CommonColumns {

        public static final VtProviderContract.DvirPointToMediaTable.DvirPointToMediaTableHelper HELPER = new DvirPointToMediaTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/dvir_point_to_media");
        private final static Set<String> COLUMNS;

        static {
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getLastModDate(),
                    NAMES.getRestState(),
                    NAMES.getServerId(),
                    NAMES.getAbsolutePath(),
                    NAMES.getModelReferenceId(),
                    NAMES.getCount()
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class DvirPointToMediaTableHelper {
            private DvirPointToMediaTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * Unlike the other media tables, this one does not use the absolute_path and
     * model_reference_id layout. Its columns describe the media record itself.
     */
    public static abstract class DvirMediaTable implements VtProviderContract.CommonColumns {

        public static final VtProviderContract.DvirMediaTable.DvirMediaTableHelper HELPER = new DvirMediaTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/dvir_media");
        private final static Set<String> COLUMNS;

        static {
            // "account_id", "filename" and "media" are supplied as literals. NAMES.getName() adds
            // "name", and there is no count(*) entry in this set.
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getVersionNum(),
                    NAMES.getServerId(),
                    NAMES.getLastModDate(),
                    NAMES.getRestState(),
                    "account_id",
                    "filename",
                    "media",
                    NAMES.getName()
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class DvirMediaTableHelper {
            private DvirMediaTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * This helper exposes an item MIME type in addition to the URI and column set.
     */
    public static abstract class EldMalfunctionTable implements VtProviderContract.CommonColumns {

        public static final VtProviderContract.EldMalfunctionTable.EldMalfunctionTableHelper HELPER = new EldMalfunctionTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/eld_malfunction");
        private final static Set<String> COLUMNS;
        /**
         * The item type uses the "vnd.android.cursor.item/" prefix for a single row, but its
         * subtype is "monitor", not a name derived from the table.
         */
        private final static String MIME_TYPE_ITEM = "vnd.android.cursor.item/monitor";

        static {
            String assetId = "asset_id";
            String beginTime = "begin_timestamp";
            String description = "description";
            // The local is named driverHistoryId, but the column contributed is
            // "driver_history_uuid". Other tables use "driver_history_id" for a similar reference.
            String driverHistoryId = "driver_history_uuid";
            String endTime = "end_timestamp";
            String eventType = "event_type";

            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getLastModDate(),
                    NAMES.getRestState(),
                    NAMES.getServerId(),

                    NAMES.getVersionNum(),
                    assetId,
                    beginTime,
                    description,
                    driverHistoryId,
                    endTime,
                    eventType,

                    NAMES.getUserId()
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class EldMalfunctionTableHelper {
            private EldMalfunctionTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final String getMimeTypeItem() {
                return MIME_TYPE_ITEM;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * This helper exposes one named column, full_address, alongside two URIs and the column set.
     */
    public static abstract class JobsiteTable implements VtProviderContract.CommonColumns {

        /**
         * This is declared before HELPER and is a compile-time constant. The static block and
         * getFullAddress both use it, so the set entry and the getter return the same string.
         */
        private static final String FULL_ADDRESS = "full_address";
        public static final JobsiteTableHelper HELPER = new JobsiteTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/jobsite");
        private final static Uri JOBSITE_FIELD_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/jobsite_field");
        private final static Set<String> COLUMNS;

        static {
            String image = "image";
            String latitude = "latitude";
            String longitude = "longitude";
            String postalCode = "postal_code";

            // "city", "country", "note", "state" and "street" are inline literals. The set also
            // includes version_num from NAMES, giving sixteen distinct names.
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getLastModDate(),
                    NAMES.getRestState(),
                    NAMES.getServerId(),
                    "city",
                    "country",
                    FULL_ADDRESS,
                    image,
                    latitude,
                    longitude,
                    NAMES.getName(),
                    "note",
                    postalCode,
                    "state",
                    "street",
                    NAMES.getVersionNum()
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class JobsiteTableHelper {
            private JobsiteTableHelper() {
            }

            public final String getFullAddress() {
                return FULL_ADDRESS;
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Uri getJobsiteFieldUri() {
                return JOBSITE_FIELD_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * The metric rows carry only _id, a timestamp, an object type, user_id and a request method.
     * None of last_mod_date, rest_state or server_id is present.
     */
    public abstract static class RequestMetricTable implements VtProviderContract.CommonColumns {
        public static final VtProviderContract.RequestMetricTable.RequestMetricTableHelper HELPER = new RequestMetricTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/request_metric");
        private final static Set<String> COLUMNS;

        static {

            String objectType = "object_type";
            String timestamp = "timestamp";
            String requestMethod = "request_method";

            // Five distinct names go into this set. Their order in the array does not matter.
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    timestamp,
                    objectType,
                    NAMES.getUserId(),
                    requestMethod
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class RequestMetricTableHelper {
            private RequestMetricTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * This table records request and response sizes with start and end times. Its set uses a
     * column named "user", which is distinct from the shared "user_id".
     */
    public abstract static class RequestDataMetricTable implements VtProviderContract.CommonColumns {
        public static final VtProviderContract.RequestDataMetricTable.RequestDataMetricTableHelper HELPER = new RequestDataMetricTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/request_data_metric");
        private final static Set<String> COLUMNS;

        static {
            // Each compressed length has a plain counterpart below, and all four names are
            // separate members of the set.
            String cRequestLength = "compressed_request_length";
            String cResponseLength = "compressed_response_length";
            String endTimestamp = "end_timestamp";
            String requestLength = "request_length";
            String responseLength = "response_length";
            String startTimestamp = "start_timestamp";
            String user = "user";
            String url = "url";

            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    user,
                    startTimestamp,
                    endTimestamp,
                    requestLength,
                    cRequestLength,
                    responseLength,
                    cResponseLength,
                    url
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class RequestDataMetricTableHelper {
            private RequestDataMetricTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * Terminal rows carry the four shared names plus address, location, time and code fields.
     */
    public static abstract class TerminalTable implements VtProviderContract.CommonColumns {

        public static final VtProviderContract.TerminalTable.TerminalTableHelper HELPER = new TerminalTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/terminal");
        private final static Set<String> COLUMNS;

        static {
            String city = "city";
            String country = "country";
            String deletedAt = "deleted_at";
            String latitude = "latitude";
            String longitude = "longitude";
            String mainOffice = "main_office";
            String name = "name";
            String phoneNumber = "phone_number";
            String postalCode = "postal_code";
            String startTimeOfDay = "start_time_of_day";
            String state = "state";
            String street = "street";
            String terminalCode = "terminal_code";

            String timeZone = "time_zone";

            // The array lists _id, three shared names, and fourteen terminal names, for eighteen
            // distinct entries. "name" comes from a local here rather than NAMES.getName(), but it
            // is the same string.
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getLastModDate(),
                    NAMES.getRestState(),
                    NAMES.getServerId(),
                    city,
                    country,
                    deletedAt,
                    latitude,
                    longitude,
                    mainOffice,
                    name,
                    phoneNumber,
                    postalCode,
                    startTimeOfDay,
                    state,
                    street,
                    terminalCode,
                    timeZone
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class TerminalTableHelper {
            private TerminalTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * This helper exposes two named columns, email and permissions, alongside the URI and column
     * set.
     */
    public static abstract class UserTable implements VtProviderContract.CommonColumns {

        /**
         * EMAIL and PERMISSIONS are compile-time constants. The column set and the helper getters
         * use them, so the set entries match what getEmail and getPermissions return.
         */
        private static final String EMAIL = "email";
        private static final String PERMISSIONS = "permissions";
        public static final UserTableHelper HELPER = new UserTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/user");
        private final static Set<String> COLUMNS;

        static {
            String firstName = "first_name";
            String homeTerminalId = "home_terminal_id";
            String lastName = "last_name";
            String suffix = "suffix";

            // The set contains _id, the three shared sync names, the two constants above, and four
            // name and terminal fields.
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getLastModDate(),
                    NAMES.getRestState(),
                    NAMES.getServerId(),
                    EMAIL,
                    firstName,
                    homeTerminalId,
                    lastName,
                    PERMISSIONS,
                    suffix
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class UserTableHelper {
            private UserTableHelper() {
            }

            public final String getEmail() {
                return EMAIL;
            }

            public final String getPermissions() {
                return PERMISSIONS;
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * Preference rows are stored as key, type and string value. The helper adds an item MIME type.
     */
    public static abstract class UserPreferenceTable implements VtProviderContract.CommonColumns {

        public static final VtProviderContract.UserPreferenceTable.UserPreferenceTableHelper HELPER = new UserPreferenceTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/user_preference");
        private final static Set<String> COLUMNS;
        /**
         * This uses the "vnd.android.cursor.item/" prefix for a single row, with the subtype
         * "user_preference".
         */
        private final static String MIME_TYPE_ITEM = "vnd.android.cursor.item/user_preference";

        static {
            String key = "key";
            String prefType = "pref_type";
            // The local is named stringValue, but the column contributed is "string_val".
            String stringValue = "string_val";

            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getLastModDate(),
                    NAMES.getRestState(),
                    NAMES.getServerId(),
                    key,
                    prefType,
                    NAMES.getUserId(),
                    stringValue
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class UserPreferenceTableHelper {
            private UserPreferenceTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final String getMimeTypeItem() {
                return MIME_TYPE_ITEM;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * This table's rows carry none of the shared sync names. The set consists only of _id, three
     * user fields and the count(*) expression.
     */
    public static abstract class LoggedInUserTable implements VtProviderContract.CommonColumns {

        public static final VtProviderContract.LoggedInUserTable.LoggedInUserTableHelper HELPER = new LoggedInUserTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/logged_in_user");
        private final static Set<String> COLUMNS;

        static {
            String email = "email";
            String isPrimary = "is_primary";
            String isBackgroundService = "is_background_service";

            // Because the count(*) expression is included, a membership test on that string
            // succeeds for this table as well as the others that list it.
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    email,
                    isPrimary,
                    isBackgroundService,
                    NAMES.getCount()
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class LoggedInUserTableHelper {
            private LoggedInUserTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * This is final and not abstract, so it has an implicit public constructor. Like the others,
     * it is used only through its static HELPER.
     */
    public static final class VbusDataTable implements VtProviderContract.CommonColumns {

        public static final VtProviderContract.VbusDataTable.VbusDataTableHelper HELPER = new VbusDataTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/vbus_data");
        private final static Set<String> COLUMNS;

        static {
            String assetId = "asset_id";
            String coolantTemp = "engine_coolant_temp";
            String oilPressure = "engine_oil_pressure";
            String engineSpeed = "engine_speed_rpm";
            String engineHours = "engine_total_hours";
            String fuelRate = "fuel_rate";
            String fuelEconomy = "fuel_economy";
            String fuelTotalUsed = "fuel_total_used";

            // "high_res_odometer", "trip_odometer" and the literal "odometer" in the array below
            // are three separate members of the set.
            String highResOdom = "high_res_odometer";
            String ignition = "ignition";
            String latitude = "latitude";
            String longitude = "longitude";

            String parkingBrake = "parking_brake";
            String ptoStatus = "pto_status";
            String seatBelt = "seat_belt";

            String throttle = "throttle";
            String timestamp = "timestamp";
            String tripOdom = "trip_odometer";
            String transGear = "trans_current_gear";
            String vehicleSpeed = "vehicle_speed";
            String vin = "vin";

            // "driver_history_id" and "odometer" are inline literals. The shared sync names and
            // user_id are placed among the readings, which has no effect once the names are in the
            // HashSet.
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    assetId,
                    "driver_history_id",
                    coolantTemp,
                    oilPressure,
                    engineSpeed,
                    engineHours,
                    fuelRate,
                    fuelEconomy,
                    fuelTotalUsed,
                    NAMES.getLastModDate(),
                    highResOdom,
                    ignition,
                    latitude,
                    longitude,
                    NAMES.getRestState(),
                    "odometer",
                    parkingBrake,
                    ptoStatus,
                    seatBelt,
                    NAMES.getServerId(),
                    throttle,
                    timestamp,
                    tripOdom,
                    transGear,
                    NAMES.getUserId(),
                    vehicleSpeed,
                    vin
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class VbusDataTableHelper {

            private VbusDataTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * This helper exposes two named time columns alongside two URIs and the column set.
     */
    public static abstract class WorkorderTable implements VtProviderContract.CommonColumns {

        /**
         * These compile-time constants feed both the static block and the helper getters, so
         * complete_time and requested_start_time are spelled once.
         */
        private static final String COMPLETE_TIME = "complete_time";
        private static final String REQUESTED_START_TIME = "requested_start_time";
        public static final WorkorderTableHelper HELPER = new WorkorderTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/workorder");
        private final static Uri WORKORDER_FIELD_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/workorder_field");
        private final static Set<String> COLUMNS;

        static {
            String actualStartTime = "actual_start_time";
            String actualStopTime = "actual_stop_time";
            // The constant is assigned to a local only for the array below. The set holds the same
            // string that getCompleteTime returns.
            String completeTime = COMPLETE_TIME;

            String jobsiteId = "jobsite_id";
            String requestedStartTime = REQUESTED_START_TIME;

            String signatureFilename = "signature_filename";
            String totalTimeWorked = "total_time_worked";

            // "comment", "description" and "view_timestamp" are inline literals. user_id and
            // version_num come from NAMES at the end of the array.
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getLastModDate(),
                    NAMES.getRestState(),
                    NAMES.getServerId(),

                    actualStartTime,
                    actualStopTime,
                    completeTime,
                    "comment",
                    "description",
                    jobsiteId,
                    requestedStartTime,
                    signatureFilename,
                    totalTimeWorked,

                    NAMES.getUserId(),
                    NAMES.getVersionNum(),
                    "view_timestamp"
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class WorkorderTableHelper {
            private WorkorderTableHelper() {
            }

            public final String getCompleteTime() {
                return COMPLETE_TIME;
            }

            public final String getRequestedStartTime() {
                return REQUESTED_START_TIME;
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Uri getWorkorderFieldUri() {
                return WORKORDER_FIELD_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * Check-in rows carry none of the shared names. Their user is identified by an email column,
     * not by user_id.
     */
    public static abstract class WorkorderCheckTable implements VtProviderContract.CommonColumns {

        public static final VtProviderContract.WorkorderCheckTable.WorkorderCheckTableHelper HELPER = new WorkorderCheckTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/workorder_check");
        private final static Set<String> COLUMNS;

        static {
            String checkIn = "check_in";
            String checkOut = "check_out";
            String userEmail = "user_email";
            String workorderId = "workorder_id";

            // Five distinct names go into this set: _id, the check-in and check-out times, the
            // user email, and the workorder reference.
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    checkIn,
                    checkOut,
                    userEmail,
                    workorderId
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class WorkorderCheckTableHelper {
            private WorkorderCheckTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * This is the fifth table with the shared seven-name media layout, here under the path
     * "media_workorder".
     */
    public static abstract class MediaWorkorderTable implements VtProviderContract.CommonColumns {

        public static final VtProviderContract.MediaWorkorderTable.MediaWorkorderTableHelper HELPER = new MediaWorkorderTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/media_workorder");
        private final static Set<String> COLUMNS;

        static {
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    NAMES.getLastModDate(),
                    NAMES.getRestState(),
                    NAMES.getServerId(),
                    NAMES.getAbsolutePath(),
                    NAMES.getModelReferenceId(),
                    NAMES.getCount()
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class MediaWorkorderTableHelper {
            private MediaWorkorderTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }

    /**
     * Cache rows carry only _id and three cache fields, and none of the shared sync names.
     */
    public static abstract class WebPageCacheTable implements VtProviderContract.CommonColumns {

        public static final VtProviderContract.WebPageCacheTable.WebPageCacheTableHelper HELPER = new WebPageCacheTableHelper();

        private final static Uri CONTENT_URI = Uri.parse("content://" + VtProviderContract.INSTANCE.getAuthority() + "/web_page_cache");
        private final static Set<String> COLUMNS;

        static {
            String cacheUrl = "cache_url";
            String cacheTimestamp = "cache_timestamp";
            String cacheExpirationTimestamp = "cache_expiration_timestamp";

            // The set holds four names: the cached URL, when it was stored, and when it expires.
            // Any other column name is absent from this set.
            java.lang.String[] columnNames = new java.lang.String[]{
                    BaseColumns._ID,
                    cacheUrl,
                    cacheTimestamp,
                    cacheExpirationTimestamp
            };

            List elements = Arrays.asList(columnNames);

            COLUMNS = (Set) Collections.unmodifiableSet((new HashSet(elements)));
        }

        public static final class WebPageCacheTableHelper {
            private WebPageCacheTableHelper() {
            }

            public final Uri getContentUri() {
                return CONTENT_URI;
            }

            public final Set<String> getColumns() {
                return COLUMNS;
            }
        }
    }
}
