/*
 * Static setters that each place one sync helper, resource or reader into the matching field of a
 * SyncAdapter, one field per method. Each call only overwrites its field, so the calls may come in
 * any order and a later call replaces an earlier value. Nothing here checks for null. The methods
 * write the fields directly, so those fields must be visible from this package.
 */
package com.solnonia.vtlib.sync.syncadapter;

import android.content.res.Resources;

import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.provider.asset.UserPreferenceProvider;
import com.solnonia.vtlib.sync.AccountPropertySync;
import com.solnonia.vtlib.sync.AssetSync;
import com.solnonia.vtlib.sync.DriverCalcSync;
import com.solnonia.vtlib.sync.DriverDailyDocumentSync;
import com.solnonia.vtlib.sync.DriverDailySync;
import com.solnonia.vtlib.sync.DriverHistorySync;
import com.solnonia.vtlib.sync.DvirFormRecordSync;
import com.solnonia.vtlib.sync.DvirFormTemplateSync;
import com.solnonia.vtlib.sync.DvirSync;
import com.solnonia.vtlib.sync.EldMalfunctionSync;
import com.solnonia.vtlib.sync.JobSiteSync;
import com.solnonia.vtlib.sync.TerminalSync;
import com.solnonia.vtlib.sync.UserPreferenceSync;
import com.solnonia.vtlib.sync.UserSync;
import com.solnonia.vtlib.sync.VbusDataSync;
import com.solnonia.vtlib.sync.WorkOrderSync;
import com.solnonia.vtlib.util.AccountPropertyReader;

public final class SyncAdapterMembersInjector
{

    /**
     * Holds no state; every method is static, so an instance is never needed.
     */
    public SyncAdapterMembersInjector()
    {
    }

    /**
     * Each inject method is a single assignment; a null SyncAdapter argument makes the assignment
     * throw a NullPointerException.
     */
    public static void injectAccountPropertySync(SyncAdapter syncadapter, AccountPropertySync accountpropertysync)
    {
        syncadapter.accountPropertySync = accountpropertysync;
    }

    public static void injectEldMalfunctionSync(SyncAdapter syncadapter, EldMalfunctionSync eldmalfunctionsync)
    {
        syncadapter.eldMalfunctionSync = eldmalfunctionsync;
    }

    public static void injectJobSiteSync(SyncAdapter syncadapter, JobSiteSync jobsitesync)
    {
        syncadapter.jobSiteSync = jobsitesync;
    }

    public static void injectTerminalSync(SyncAdapter syncadapter, TerminalSync terminalsync)
    {
        syncadapter.terminalSync = terminalsync;
    }

    public static void injectUserPreferenceSync(SyncAdapter syncadapter, UserPreferenceSync userpreferencesync)
    {
        syncadapter.userPreferenceSync = userpreferencesync;
    }

    public static void injectUserSync(SyncAdapter syncadapter, UserSync usersync)
    {
        syncadapter.userSync = usersync;
    }

    public static void injectWorkOrderSync(SyncAdapter syncadapter, WorkOrderSync workordersync)
    {
        syncadapter.workOrderSync = workordersync;
    }

    public static void injectAssetSync(SyncAdapter syncadapter, AssetSync assetsync)
    {
        syncadapter.assetSync = assetsync;
    }

    public static void injectDriverCalcSync(SyncAdapter syncadapter, DriverCalcSync drivercalcsync)
    {
        syncadapter.driverCalcSync = drivercalcsync;
    }

    public static void injectDriverDailyDocumentSync(SyncAdapter syncadapter, DriverDailyDocumentSync driverdailydocumentsync)
    {
        syncadapter.driverDailyDocumentSync = driverdailydocumentsync;
    }

    public static void injectDriverDailySync(SyncAdapter syncadapter, DriverDailySync driverdailysync)
    {
        syncadapter.driverDailySync = driverdailysync;
    }

    public static void injectDriverHistorySync(SyncAdapter syncadapter, DriverHistorySync driverhistorysync)
    {
        syncadapter.driverHistorySync = driverhistorysync;
    }

    public static void injectDvirFormRecordSync(SyncAdapter syncadapter, DvirFormRecordSync dvirformrecordsync)
    {
        syncadapter.dvirFormRecordSync = dvirformrecordsync;
    }

    public static void injectDvirFormTemplateSync(SyncAdapter syncadapter, DvirFormTemplateSync dvirformtemplatesync)
    {
        syncadapter.dvirFormTemplateSync = dvirformtemplatesync;
    }

    public static void injectDvirSync(SyncAdapter syncadapter, DvirSync dvirsync)
    {
        syncadapter.dvirSync = dvirsync;
    }

    /**
     * Sets vbusDataSync; the method name does not match the field it writes.
     */
    public static void injectProviderComponent(SyncAdapter syncadapter, VbusDataSync vbusdatasync)
    {
        syncadapter.vbusDataSync = vbusdatasync;
    }

    /**
     * Sets accountGeneral to the AccountGeneral instance, not to a component object.
     */
    public static void injectAuthenticationComponent(SyncAdapter syncadapter, AccountGeneral accountgeneral)
    {
        syncadapter.accountGeneral = accountgeneral;
    }

    /**
     * Resources is stored as given; the caller decides which context's resources SyncAdapter uses.
     */
    public static void injectResources(SyncAdapter syncadapter, Resources resources)
    {
        syncadapter.resources = resources;
    }

    /**
     * The UserPreferenceProvider goes into the field named userPrefsDbHelper.
     */
    public static void injectUserPreferenceProvider(SyncAdapter syncadapter, UserPreferenceProvider userpreferenceprovider)
    {
        syncadapter.userPrefsDbHelper = userpreferenceprovider;
    }

    /**
     * The AccountPropertyReader goes into acctPropUtils.
     */
    public static void injectUtilities(SyncAdapter syncadapter, AccountPropertyReader accountpropertyreader)
    {
        syncadapter.acctPropUtils = accountpropertyreader;
    }
}
