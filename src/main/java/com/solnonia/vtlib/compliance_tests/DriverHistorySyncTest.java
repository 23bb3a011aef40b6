/*
 * Records a DiagTransfer event when any record the DAO returns from findDirtyLinked for the user
 * was last modified more than seven days ago. It reuses the base class's evaluate and adds only a
 * duplicate guard and this age check.
 */
package com.solnonia.vtlib.compliance_tests;

import android.os.Handler;

import com.solnonia.hos.model.IModel;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.vtlib.commands.EventFactory;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.DriverHistoryDao;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Data transfer diagnostic: the driver's records have waited too long to reach the backend.
 */
public final class DriverHistorySyncTest extends ComplianceTest {

    /**
     * A record qualifies once its modification time lies more than exactly seven standard days,
     * 168 hours, before now.
     */
    private static final Duration MAX_UNSENT = Duration.standardDays(7);

    private final Handler handler;
    private final DriverHistoryDao driverHistoryDao;
    private final EventFactory eventFactory;
    private final SyncRequestManager syncRequestManager;

    public DriverHistorySyncTest(IUserSession userSession, Handler handler, DriverHistoryDao driverHistoryDao, EldMalfunctionProvider eldMalfunctionDbHelper,
                                 EventFactory eventFactory, VtDevicePreferences devicePrefs, SyncRequestManager syncRequestManager) {
        super(userSession, EventType.DiagTransfer, eldMalfunctionDbHelper, devicePrefs);
        this.handler = handler;
        this.driverHistoryDao = driverHistoryDao;
        this.eventFactory = eventFactory;
        this.syncRequestManager = syncRequestManager;
    }

    @Override
    protected boolean isEligible() {
        // While a DiagTransfer is active for the asset, no new one is recorded. The asset id is
        // non-null here because the base check runs first and && stops on false.
        return super.isEligible() && !getEldMalfunctionDbHelper().hasActiveByType(getSelectedAssetId(), EventType.DiagTransfer);
    }

    @Override
    protected boolean isMalfunctionDetected(VbusData vbusData) {
        // Evaluated at noon on day 10, the limit is noon on day 3. A record modified at exactly
        // that noon is not before it and does not count, while one modified at 11:00 that day is
        // detected.
        DateTime limit = DateTime.now().minus(MAX_UNSENT);
        for (IModel history : driverHistoryDao.findDirtyLinked(getUserSession().getUserPreferenceUtil().getUserServerId())) {
            if (history.getModifiedAt().isBefore(limit)) {
                return true;
            }
        }
        // No records, or only newer ones, means nothing is detected. The vehicle data argument is
        // ignored.
        return false;
    }
}
