/*
 * Contract that groups listener registration, applying ModelChanges batches of IDriverDaily and
 * IDriverHistory records, clearing a cache, refreshing for one date, and access to the
 * IHosAlgorithm.
 */
package com.solnonia.vtlib.model;

import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.impl.ModelChanges;

import org.joda.time.DateTime;

public interface IHosAlgUpdateManager {

    void addListener(OnHosAlgChangeListener listener);
    void applyDailyChanges(ModelChanges<IDriverDaily> modelChanges);
    void applyHistoryChanges(ModelChanges<IDriverHistory> modelChanges);

    void clearCache();
    IHosAlgorithm getHosAlgorithm();
    void refreshForDate(DateTime date);
    void removeListener(OnHosAlgChangeListener listener);
}
