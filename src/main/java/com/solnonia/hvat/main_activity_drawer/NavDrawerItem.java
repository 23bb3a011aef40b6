/*
 * Describes one navigation drawer entry: its id, title, icon and an optional fragment class to
 * open. createFragment makes a new fragment by reflection each time it is called, and returns null
 * when no class is set or the class cannot be instantiated. isAvailable decides whether the entry
 * is shown. It matches drawerItemId against the item ids published by MainActivityDrawer's
 * companion, then checks the account properties held by the item, the user preferences passed in,
 * and the co-regulation flag.
 */
package com.solnonia.hvat.main_activity_drawer;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.util.AccountPropertyReader;

import kotlin.jvm.internal.Intrinsics;

public final class NavDrawerItem {
    private final Class<? extends Fragment> fragmentClass;
    /**
     * The tag used for log lines. The constructor sets it to the simple class name,
     * "NavDrawerItem".
     */
    private final String TAG;

    private final int drawerItemId;

    private final String title;
    private final int iconRes;
    private final AccountPropertyReader acctPropUtils;

    public NavDrawerItem(AccountPropertyReader acctPropUtils, int drawerItemId, String title, int iconRes, Class<? extends Fragment> fragmentClass) {
        Intrinsics.checkParameterIsNotNull(acctPropUtils, "acctPropUtils");
        Intrinsics.checkParameterIsNotNull(title, "title");
        this.acctPropUtils = acctPropUtils;
        this.drawerItemId = drawerItemId;
        this.title = title;
        this.iconRes = iconRes;
        this.fragmentClass = fragmentClass;
        this.TAG = NavDrawerItem.class.getSimpleName();
    }

    public final int getDrawerItemId() {
        return drawerItemId;
    }

    public final String getTitle() {
        return title;
    }

    public final int getIconRes() {
        return iconRes;
    }

    /**
     * newInstance needs an accessible no-argument constructor. When it fails, the
     * InstantiationException or IllegalAccessException is logged and null is returned, so callers
     * must handle null both for a missing class and for a failed one.
     */
    public final Fragment createFragment() {
        try {
            Fragment fragment;
            Class<? extends Fragment> fragmentClass = this.fragmentClass;
            if (fragmentClass != null) {
                fragment = fragmentClass.newInstance();
            } else {
                fragment = null;
            }

            return fragment;
        } catch (InstantiationException e) {
            Log.e(this.TAG, "Error creating fragment for drawerItem.", (Throwable) e);
        } catch (IllegalAccessException e) {
            Log.e(this.TAG, "Error creating fragment for drawerItem.", (Throwable) e);
        }

        return null;
    }

    /**
     * The first matching id wins, and any id not listed falls through to true. For example, the
     * documents item needs both isAcrossCoRegulation and isDocumentsShown. With
     * isAcrossCoRegulation false, the documents, DVIR, switch truck and log review items are
     * hidden. Jobsite and work order items depend only on user preferences. An id that matches
     * none of the branches is always available.
     */
    public final boolean isAvailable(IUserPreferenceUtil userPrefs, boolean isAcrossCoRegulation) {
        Intrinsics.checkParameterIsNotNull(userPrefs, "userPrefs");

        if (drawerItemId == MainActivityDrawer.Companion.getItemIdDocuments()) {
            return isAcrossCoRegulation && this.acctPropUtils.isDocumentsShown();
        }
        if (drawerItemId == MainActivityDrawer.Companion.getItemIdDvir()) {
            return this.acctPropUtils.isDvirUiEnabled() && isAcrossCoRegulation;
        }
        if (drawerItemId == MainActivityDrawer.Companion.getItemIdJobsite()) {
            return userPrefs.isBluetoothEnabled();
        }
        if (drawerItemId == MainActivityDrawer.Companion.getItemIdSwitchTruck() || drawerItemId == MainActivityDrawer.Companion.getItemIdLogReview()) {
            return isAcrossCoRegulation;
        }
        if (drawerItemId == MainActivityDrawer.Companion.getItemIdWorkorder()) {
            return userPrefs.isWorkOrderEnabled();
        }
        return true;
    }
}
