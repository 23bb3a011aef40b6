package com.solnonia.vtlib.form.model;

import android.content.Context;

import com.solnonia.vtlib.AppResources;

/**
 * Labels come from string resources on every call, so they follow the given context's locale.
 */
public enum DvirStatus {
    NOT_STARTED(AppResources.StringResources.not_started),
    IN_PROGRESS(AppResources.StringResources.in_progress),
    CERTIFIED(AppResources.StringResources.certified);

    private final int resourceStringId;

    DvirStatus(int resId) {
        this.resourceStringId = resId;
    }

    public final String getLabel(Context context) {
        String string = context.getString(this.resourceStringId);
        return string;
    }
}
