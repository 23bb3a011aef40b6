/*
 * Narrows DvirFormRepository to template forms, which are not scoped to a user: every lookup
 * ignores its userId argument and passes null, so no user filter is added, and sets the template
 * flag to true.
 */
package com.solnonia.vtlib.provider.dvirform;

import android.content.Context;

import com.solnonia.vtlib.model.impl.DvirForm;

import java.util.List;

public final class TemplateDvirFormRepository extends DvirFormRepository {

    public TemplateDvirFormRepository(Context context, DvirAreaDao dvirAreaDao,
                                      DvirFormMediaDbHelper dvirFormMediaDbHelper) {
        super(context, dvirAreaDao, dvirFormMediaDbHelper);
    }

    /**
     * Returns templates that are not DELETING and have no deleted_at value.
     */
    @Override
    public List<DvirForm> findByUserId(long userId) {
        return getTemplateForms();
    }

    @Override
    public List<DvirForm> findDirtyUnlinked(Long userId) {
        return getDirtyForms(null, true);
    }

    @Override
    public List<DvirForm> findDirtyLinked(Long userId) {
        return getPendingForms(null, true);
    }

    @Override
    public List<DvirForm> findDeleting(Long userId) {
        return getDeletingForms(null, true);
    }
}
