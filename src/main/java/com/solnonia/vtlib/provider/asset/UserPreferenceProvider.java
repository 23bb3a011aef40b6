/*
 * Stores per-user preferences as rows holding a key, a user id, a PrefType name and the value as
 * text. The typed setters turn their value into a string and call savePreference, which looks up
 * the current row with findPreference and writes only when the type or text differs. Each such
 * write marks the row DIRTY in the rest-state column and tries an update before an insert.
 * toContentValues and toUserPreference convert whole models; the IModel overrides delegate to them
 * for the ModelProvider base, and findByUserId lists every row of one user.
 */
package com.solnonia.vtlib.provider.asset;

import com.solnonia.vtlib.provider.VtProviderContract;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;

import com.solnonia.hos.model.IModel;
import com.solnonia.hos.model.impl.RestState;
import com.solnonia.vtlib.exceptions.VtSqlException;
import com.solnonia.vtlib.model.IUserPreference;
import com.solnonia.vtlib.model.impl.PrefType;
import com.solnonia.vtlib.model.impl.UserPreference;
import com.solnonia.vtlib.provider.VtProviderContract.CommonColumns;
import com.solnonia.vtlib.provider.VtProviderContract.UserPreferenceTable;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class UserPreferenceProvider extends ModelProvider {
    private final String tag = UserPreferenceProvider.class.getSimpleName();

    public UserPreferenceProvider(Context context) {
        super(context, UserPreferenceTable.HELPER.getContentUri(), UserPreferenceTable.HELPER.getColumns());
    }

    /**
     * getPrefType must be non-null; its name() is stored so that toUserPreference can restore it
     * with PrefType.valueOf.
     */
    public ContentValues toContentValues(IUserPreference model) {
        ContentValues values = toValues((IModel) model);
        values.put("key", model.getKey());
        values.put(VtProviderContract.CommonColumns.NAMES.getUserId(), Long.valueOf(model.getUserId()));
        values.put("pref_type", model.getPrefType().name());
        values.put("string_val", model.getStringValue());
        return values;
    }

    public IUserPreference toUserPreference(Cursor cursor) {
        UserPreference userPreference = new UserPreference();
        readInto(cursor, userPreference);
        String key = cursor.getString(cursor.getColumnIndex("key"));
        userPreference.setKey(key);
        userPreference.setUserId(cursor.getLong(cursor.getColumnIndex(VtProviderContract.CommonColumns.NAMES.getUserId())));
        String prefTypeName = cursor.getString(cursor.getColumnIndex("pref_type"));
        // pref_type must hold a PrefType constant name, or valueOf throws.
        userPreference.setPrefType(PrefType.valueOf(prefTypeName));
        String str = cursor.getString(cursor.getColumnIndex("string_val"));
        // A NULL string_val is returned as the empty string, so callers of this method never get a
        // null value.
        if (str == null) {
            str = "";
        }
        userPreference.setStringValue(str);
        return userPreference;
    }

    /**
     * Key and user id are bound as selection arguments, not concatenated into SQL; savePreference
     * treats a null result as no row.
     */
    public final IUserPreference findPreference(long userId, String key) {
        return (IUserPreference) readFirstAndClose(resolveAuthority().query(UserPreferenceTable.HELPER.getContentUri(), null, "key=? and " + VtProviderContract.CommonColumns.NAMES.getUserId() + "=?", new String[]{key, String.valueOf(userId)}, null));
    }

    /**
     * Returns true after a write and false when the stored type and text already match. For
     * example, setIntPreference(7, "speed", 55) against a row holding INT_PREF "55" returns false
     * without writing, while a row holding "50" is updated and marked DIRTY.
     */
    private final boolean savePreference(long userId, String key, PrefType prefType, String value) {
        IUserPreference existing = findPreference(userId, key);
        // Intrinsics.areEqual is a null-safe equals, so a null value compared with a stored value
        // does not throw.
        if (existing == null || existing.getPrefType() != prefType || !Intrinsics.areEqual(existing.getStringValue(), value)) {
            ContentValues values = new ContentValues();
            values.put(VtProviderContract.CommonColumns.NAMES.getUserId(), Long.valueOf(userId));
            values.put("key", key);
            values.put("pref_type", prefType.name());
            values.put("string_val", value);
            values.put(VtProviderContract.CommonColumns.NAMES.getRestState(), RestState.DIRTY.name());
            int rowsUpdated = resolveAuthority().update(UserPreferenceTable.HELPER.getContentUri(), values, "key=? and " + VtProviderContract.CommonColumns.NAMES.getUserId() + "=?", new String[]{key, String.valueOf(userId)});
            // No existing row matched the key and user, so a new row is inserted.
            if (rowsUpdated == 0) {
                try {
                    resolveAuthority().insert(UserPreferenceTable.HELPER.getContentUri(), values);
                } catch (VtSqlException e) {
                    // Only a constraint violation is taken as a lost race; any other
                    // VtSqlException is rethrown to the caller.
                    if (!(e.getCause() instanceof SQLiteConstraintException)) {
                        throw e;
                    }
                    // Another writer inserted the row first; update it instead
                    Log.e(this.tag, "Race condition reached for UserPreference.", e);
                    // The result comes from the retried update, so this returns false if that
                    // update also matched no row.
                    return resolveAuthority().update(UserPreferenceTable.HELPER.getContentUri(), values, "key=? and " + VtProviderContract.CommonColumns.NAMES.getUserId() + "=?", new String[]{key, String.valueOf(userId)}) > 0;
                }
            }
            return true;
        }
        return false;
    }

    public final boolean setStringPreference(long userId, String key, String value) {
        return savePreference(userId, key, PrefType.STRING_PREF, value);
    }

    public final boolean setBoolPreference(long userId, String key, boolean value) {
        // Booleans are stored as "true" or "false" and numbers in decimal, such as "42".
        return savePreference(userId, key, PrefType.BOOL_PREF, String.valueOf(value));
    }

    public final boolean setIntPreference(long userId, String key, int value) {
        return savePreference(userId, key, PrefType.INT_PREF, String.valueOf(value));
    }

    public final boolean setLongPreference(long userId, String key, long value) {
        return savePreference(userId, key, PrefType.LONG_PREF, String.valueOf(value));
    }

    /**
     * All rows of one user, in the provider's default order because no sort order is passed.
     */
    @Override
    public List<IUserPreference> findByUserId(long userId) {
        return readListAndClose(resolveAuthority().query(UserPreferenceTable.HELPER.getContentUri(), null, VtProviderContract.CommonColumns.NAMES.getUserId() + "=?", new String[]{String.valueOf(userId)}, null));
    }

    @Override
    public ContentValues toContentValues(IModel iModel) {
        return toContentValues((IUserPreference) iModel);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return (IModel) toUserPreference(cursor);
    }
}
