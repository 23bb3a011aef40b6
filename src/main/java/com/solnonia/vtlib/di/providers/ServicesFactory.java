/*
 * Builds a RemoveAccountTask from an AccountGeneral and twelve further dependencies by resolving
 * thirteen providers and handing the values to ServiceProvidersModule.provideRemoveAccountTask.
 * get() passes through getServices and resolveServices to proxyServices, which throws a
 * NullPointerException rather than return null. The only state is the thirteen final providers,
 * set once in the constructor, and nothing is resolved until get() runs. Several field names, such
 * as servicesLocator and providerCache, do not follow their types, so match each value by type
 * when editing the parameter lists.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.provider.asset.DeviceManagerConnectionStatusDbHelper;
import com.solnonia.vtlib.provider.asset.DriverCalcDbHelper;
import com.solnonia.vtlib.provider.asset.DriverDailyAdapter;
import com.solnonia.vtlib.provider.asset.DriverDailyDocumentDbHelper;
import com.solnonia.vtlib.provider.asset.DriverHistoryDao;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;
import com.solnonia.vtlib.provider.asset.RequestMetricProvider;
import com.solnonia.vtlib.provider.asset.UserPreferenceProvider;
import com.solnonia.vtlib.provider.asset.VbusDataProvider;
import com.solnonia.vtlib.provider.asset.WorkOrderProvider;
import com.solnonia.vtlib.provider.dvirform.DvirDao;
import com.solnonia.vtlib.provider.dvirform.DvirFormRepository;
import com.solnonia.vtlib.services.jobs.RemoveAccountTask;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ServicesFactory implements Factory<RemoveAccountTask> {
    /**
     * The thirteen providers are declared in the same order as every parameter list below, and
     * that is the order in which provideRemoveAccountTask receives their values.
     */
    private final Provider<AccountGeneral> authSession;
    private final Provider<DeviceManagerConnectionStatusDbHelper> logDao;
    private final Provider<DriverCalcDbHelper> eventDao;
    private final Provider<DriverDailyAdapter> vehicleDao;
    private final Provider<DriverDailyDocumentDbHelper> driverDao;
    private final Provider<DriverHistoryDao> dutyStatusDao;
    private final Provider<DvirDao> servicesLocator;
    private final Provider<DvirFormRepository> providerCache;
    private final Provider<EldMalfunctionProvider> recordDao;
    private final Provider<RequestMetricProvider> reportDao;
    private final Provider<UserPreferenceProvider> userDao;
    private final Provider<VbusDataProvider> settingsDao;
    private final Provider<WorkOrderProvider> tripDao;

    /**
     * Stores each provider as given with no check, so a null one fails with a NullPointerException
     * at get(), not here.
     */
    public ServicesFactory(Provider<AccountGeneral> authSession, Provider<DeviceManagerConnectionStatusDbHelper> logDao, Provider<DriverCalcDbHelper> eventDao, Provider<DriverDailyAdapter> vehicleDao, Provider<DriverDailyDocumentDbHelper> driverDao, Provider<DriverHistoryDao> dutyStatusDao, Provider<DvirDao> servicesLocator, Provider<DvirFormRepository> providerCache, Provider<EldMalfunctionProvider> recordDao, Provider<RequestMetricProvider> reportDao, Provider<UserPreferenceProvider> userDao, Provider<VbusDataProvider> settingsDao, Provider<WorkOrderProvider> tripDao) {
        this.authSession = authSession;
        this.logDao = logDao;
        this.eventDao = eventDao;
        this.vehicleDao = vehicleDao;
        this.driverDao = driverDao;
        this.dutyStatusDao = dutyStatusDao;
        this.servicesLocator = servicesLocator;
        this.providerCache = providerCache;
        this.recordDao = recordDao;
        this.reportDao = reportDao;
        this.userDao = userDao;
        this.settingsDao = settingsDao;
        this.tripDao = tripDao;
    }

    @Override
    public RemoveAccountTask get() {
        return getServices();
    }

    public RemoveAccountTask getServices() {
        // Passes the fields in declaration order; keep this list aligned with resolveServices so
        // each provider reaches the parameter of its own type.
        return resolveServices(authSession, logDao, eventDao, vehicleDao, driverDao, dutyStatusDao, servicesLocator, providerCache, recordDao, reportDao, userDao, settingsDao, tripDao);
    }

    public static RemoveAccountTask resolveServices(Provider<AccountGeneral> authSession, Provider<DeviceManagerConnectionStatusDbHelper> logDao, Provider<DriverCalcDbHelper> eventDao, Provider<DriverDailyAdapter> vehicleDao, Provider<DriverDailyDocumentDbHelper> driverDao, Provider<DriverHistoryDao> dutyStatusDao, Provider<DvirDao> servicesLocator, Provider<DvirFormRepository> providerCache, Provider<EldMalfunctionProvider> recordDao, Provider<RequestMetricProvider> reportDao, Provider<UserPreferenceProvider> userDao, Provider<VbusDataProvider> settingsDao, Provider<WorkOrderProvider> tripDao) {
        // Calls get() on all thirteen providers once per call, left to right from authSession to
        // tripDao. An exception from one leaves the rest unresolved, and no task is built.
        return proxyServices(authSession.get(), logDao.get(), eventDao.get(), vehicleDao.get(), driverDao.get(), dutyStatusDao.get(), servicesLocator.get(), providerCache.get(), recordDao.get(), reportDao.get(), userDao.get(), settingsDao.get(), tripDao.get());
    }

    /**
     * Static alternative to the constructor, taking the same thirteen providers in the same order.
     */
    public static ServicesFactory create(Provider<AccountGeneral> authSession, Provider<DeviceManagerConnectionStatusDbHelper> logDao, Provider<DriverCalcDbHelper> eventDao, Provider<DriverDailyAdapter> vehicleDao, Provider<DriverDailyDocumentDbHelper> driverDao, Provider<DriverHistoryDao> dutyStatusDao, Provider<DvirDao> servicesLocator, Provider<DvirFormRepository> providerCache, Provider<EldMalfunctionProvider> recordDao, Provider<RequestMetricProvider> reportDao, Provider<UserPreferenceProvider> userDao, Provider<VbusDataProvider> settingsDao, Provider<WorkOrderProvider> tripDao) {
        return new ServicesFactory(authSession, logDao, eventDao, vehicleDao, driverDao, dutyStatusDao, servicesLocator, providerCache, recordDao, reportDao, userDao, settingsDao, tripDao);
    }

    /**
     * Accepts already-resolved values, so a caller holding them can build the task without
     * providers; the result still passes through the null check.
     */
    public static RemoveAccountTask proxyServices(AccountGeneral authSession, DeviceManagerConnectionStatusDbHelper logDao, DriverCalcDbHelper eventDao, DriverDailyAdapter vehicleDao, DriverDailyDocumentDbHelper driverDao, DriverHistoryDao dutyStatusDao, DvirDao servicesLocator, DvirFormRepository providerCache, EldMalfunctionProvider recordDao, RequestMetricProvider reportDao, UserPreferenceProvider userDao, VbusDataProvider settingsDao, WorkOrderProvider tripDao) {
        // checkNotNull throws a NullPointerException with this message if the module returns null,
        // so no null task leaves the factory.
        return Preconditions.checkNotNull(ServiceProvidersModule.provideRemoveAccountTask(authSession, logDao, eventDao, vehicleDao, driverDao, dutyStatusDao, servicesLocator, providerCache, recordDao, reportDao, userDao, settingsDao, tripDao), "Cannot return null from a non-@Nullable @Provides method");
    }
}
