package com.solnonia.vtlib.form.model;

import android.content.Context;

import com.solnonia.vtlib.AppResources;

/**
 * Display names come from string resources; getLabel needs a Context and looks the text up each
 * call.
 */
public enum InspectionType {
    PRE_TRIP(AppResources.StringResources.pre_trip),
    POST_TRIP(AppResources.StringResources.post_trip),
    AD_HOC(AppResources.StringResources.ad_hoc);

    private final int resourceStringId;

    InspectionType(int resId) {
        this.resourceStringId = resId;
    }

    public final String getLabel(Context context) {
        String string = context.getString(this.resourceStringId);
        return string;
    }
}
