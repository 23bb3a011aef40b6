/*
 * Drives the country-and-cycle dialog from the stored user preferences and writes the user's
 * choice back. attach stores the view, shows the spinner for the saved country, and preselects the
 * tertiary cycle in the USA list and the secondary cycle in the Canadian list. Every other method
 * needs attach to have run first, since the view field throws while null. On save, a changed
 * country is stored and sent as a country-change event, a changed cycle is stored, and either
 * change updates today's daily log through DriverDailyManager.
 */
package com.solnonia.drivertraq.dialogs.countrycycle;

import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.Cycle;
import com.solnonia.vtlib.commands.EventFactory;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.util.DriverDailyManager;

import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class CountryCycleSelectorPresenterImpl implements CountryCycleSelectorContract.CountryCycleSelectorPresenter {
    private final DriverDailyManager driverDailyUtil;
    private final EventBus eventBus;
    private final EventFactory eventFactory;
    private final IUserPreferenceUtil userPreferenceUtil;
    private final IUserSession userSession;
    public CountryCycleSelectorContract.CountryCycleSelectorView view;

    public CountryCycleSelectorPresenterImpl(IUserSession iUserSession, DriverDailyManager driverDailyManager, EventBus eventBus, EventFactory eventFactory) {
        Intrinsics.checkParameterIsNotNull(iUserSession, "userSession");
        Intrinsics.checkParameterIsNotNull(driverDailyManager, "driverDailyUtil");
        Intrinsics.checkParameterIsNotNull(eventBus, "eventBus");
        Intrinsics.checkParameterIsNotNull(eventFactory, "eventFactory");
        this.userSession = iUserSession;
        this.driverDailyUtil = driverDailyManager;
        this.eventBus = eventBus;
        this.eventFactory = eventFactory;
        // The preference object is fetched once here and reused for every later read and write.
        this.userPreferenceUtil = this.userSession.getUserPreferenceUtil();
    }

    @Override
    public void attach(CountryCycleSelectorContract.CountryCycleSelectorView countryCycleSelectorView) {
        Intrinsics.checkParameterIsNotNull(countryCycleSelectorView, "view");
        this.view = countryCycleSelectorView;
        // view must already be set here, because onCountryChanged calls back into it.
        onCountryChanged(this.userPreferenceUtil.getCountry());
        CountryCycleSelectorContract.CountryCycleSelectorView selectorView = this.view;
        if (selectorView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("countryCycleSelectorView");
        }
        selectorView.setCycles(this.userPreferenceUtil.getTertiaryCycle(), this.userPreferenceUtil.getSecondaryCycle());
    }

    @Override
    public void onCancel() {
        CountryCycleSelectorContract.CountryCycleSelectorView countryCycleSelectorView = this.view;
        if (countryCycleSelectorView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("countryCycleSelectorView");
        }
        countryCycleSelectorView.close();
    }

    @Override
    public void onCountryChanged(Country country) {
        Intrinsics.checkParameterIsNotNull(country, "country");
        CountryCycleSelectorContract.CountryCycleSelectorView countryCycleSelectorView;
        // Any country other than USA shows the Canadian list.
        if (country == Country.USA) {
            countryCycleSelectorView = this.view;
            if (countryCycleSelectorView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("countryCycleSelectorView");
            }
            countryCycleSelectorView.showUsaCycles();
            return;
        }
        countryCycleSelectorView = this.view;
        if (countryCycleSelectorView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("countryCycleSelectorView");
        }
        countryCycleSelectorView.showCanadaCycles();
    }

    /**
     * Compares against the stored values so that an unchanged selection writes nothing. Example:
     * the same country with a new cycle gives setCycle only, no country event, and one daily
     * update. With both unchanged, preferences, events and the daily stay untouched.
     */
    @Override
    public void onSaveSelection(Country country, Cycle cycle) {
        Intrinsics.checkParameterIsNotNull(country, "country");
        Intrinsics.checkParameterIsNotNull(cycle, "cycle");
        boolean changed = false;
        if (this.userPreferenceUtil.getCountry() != country) {
            this.userPreferenceUtil.setCountry(country);
            // The event carries the data of the sticky VbusDataHolder on the bus and the current
            // time, and it is executed here.
            this.eventFactory.createCountryChangeEvent(this.userSession, ((VbusDataHolder) this.eventBus.getStickyEvent(VbusDataHolder.class)).getVbusData(), DateTime.now(), country).execute();
            changed = true;
        }
        // The cycle is compared with getCycle, not with the tertiary or secondary cycles that
        // attach preselected.
        if (this.userPreferenceUtil.getCycle() != cycle) {
            this.userPreferenceUtil.setCycle(cycle);
            changed = true;
        }
        if (changed) {
            DriverDailyManager driverDailyManager = this.driverDailyUtil;
            IUserSession iUserSession = this.userSession;
            IHosAlgorithm hosAlgorithm = this.userSession.getHosAlgorithm();
            // One timestamp serves both getDailyAt calls, so both address the same daily.
            DateTime now = DateTime.now();
            Intrinsics.checkExpressionValueIsNotNull(now, "DateTime.now()");
            // Today's log takes the chosen cycle at once, in its country's slot.
            hosAlgorithm.getDailyAt(now).setPreviousCycle(cycle);
            // mask 4: the third argument takes its declared default
            driverDailyManager.updateDaily(iUserSession, hosAlgorithm.getDailyAt(now), true);
        }
    }
}
