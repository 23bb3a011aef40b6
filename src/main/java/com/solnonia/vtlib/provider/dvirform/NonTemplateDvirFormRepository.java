/*
 * Narrows DvirFormRepository to non-template forms: each lookup passes false for the template flag
 * and forwards the caller's user id, so the user filter applies whenever that id is non-null.
 */
package com.solnonia.vtlib.provider.dvirform;

import android.content.Context;

import com.solnonia.vtlib.model.impl.DvirForm;

import java.util.List;

public final class NonTemplateDvirFormRepository extends DvirFormRepository {

    public NonTemplateDvirFormRepository(Context context, DvirAreaDao dvirAreaDao,
                                         DvirFormMediaDbHelper dvirFormMediaDbHelper) {
        super(context, dvirAreaDao, dvirFormMediaDbHelper);
    }

    /**
     * Returns the user's non-template forms that are not in the DELETING state.
     */
    @Override
    public List<DvirForm> findByUserId(long userId) {
        return getActiveFormsByEquipment(userId);
    }

    @Override
    public List<DvirForm> findDirtyUnlinked(Long userId) {
        return getDirtyForms(userId, false);
    }

    @Override
    public List<DvirForm> findDirtyLinked(Long userId) {
        return getPendingForms(userId, false);
    }

    @Override
    public List<DvirForm> findDeleting(Long userId) {
        return getDeletingForms(userId, false);
    }
}
