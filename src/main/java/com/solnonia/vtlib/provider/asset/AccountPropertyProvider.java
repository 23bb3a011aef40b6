/*
 * Maps account property rows (a name and an optional value) to and from AccountProperty models and
 * adds lookups that ignore the case of the name. Reading fills the shared columns through readInto
 * and then the two own columns. Writing starts from toValues and adds the same two columns. Both
 * lookups build a selection, query the account property content URI and return only the first row
 * through readFirstAndClose, which also closes the cursor.
 */
package com.solnonia.vtlib.provider.asset;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.solnonia.vtlib.model.impl.AccountProperty;
import com.solnonia.vtlib.provider.VtProviderContract;
import com.solnonia.vtlib.provider.VtProviderContract.CommonColumns;

import java.util.Arrays;

public final class AccountPropertyProvider extends ModelProvider<AccountProperty> {

    public AccountPropertyProvider(Context context) {
        // Passes this table's content URI and column set, so the inherited queries and hasColumns
        // checks run against the account property table.
        super(context, VtProviderContract.AccountPropertyTable.HELPER.getContentUri(), VtProviderContract.AccountPropertyTable.HELPER.getColumns());
    }

    @Override
    public AccountProperty fromCursor(Cursor cursor) {
        return cursorToAccountProperty(cursor);
    }

    public AccountProperty cursorToAccountProperty(Cursor cursor) {
        AccountProperty property = new AccountProperty();
        // The shared columns are read first: local id, server id, modified date, rest state and,
        // when present, version.
        this.readInto(cursor, property);
        String name = cursor.getString(cursor.getColumnIndex("name"));
        property.setName(name);
        // A null value column is skipped, so the model keeps whatever value it was constructed
        // with.
        if(!cursor.isNull(cursor.getColumnIndex("value"))) {
            String value = cursor.getString(cursor.getColumnIndex("value"));
            property.setValue(value);
        }

        return property;
    }

    @Override
    public ContentValues toContentValues(AccountProperty model) {
        ContentValues values = this.toValues(model);
        values.put("name", model.getName());
        // A null value is stored as SQL NULL, which cursorToAccountProperty then leaves unread.
        values.put("value", model.getValue());
        return values;
    }

    public final AccountProperty findByName(String accountPropertiesName) {
        String format = "lower(%s) = ?";
        Object[] formatArgs = new Object[]{"name"};
        // The column name fills %s, giving "lower(name) = ?", and the argument is lower-cased in
        // Java so both sides are compared in lower case.
        String selection = String.format(format, Arrays.copyOf(formatArgs, formatArgs.length));
        ContentResolver resolver = this.resolveAuthority();
        Uri uri = VtProviderContract.AccountPropertyTable.HELPER.getContentUri();
        String[] selectionArgs = new String[]{accountPropertiesName.toLowerCase()};
        // The null projection returns all columns; if several rows match, only the first is
        // returned.
        Cursor cursor = resolver.query(uri, (String[])null, selection, selectionArgs, (String)null);
        return (AccountProperty) this.readFirstAndClose(cursor);
    }

    public final AccountProperty findByNameOrId(String accountPropName, long id) {
        // Matches either the lower-cased name or the server id; for example ("Fleet", 42) gives
        // the arguments ["fleet", "42"], and whichever matching row comes first is returned.
        String format = "lower(%s) == ? OR %s == ?";
        Object[] formatArgs = new Object[]{"name", CommonColumns.NAMES.getServerId()};
        String selection = String.format(format, Arrays.copyOf(formatArgs, formatArgs.length));
        ContentResolver resolver = this.resolveAuthority();
        Uri uri = VtProviderContract.AccountPropertyTable.HELPER.getContentUri();
        String[] selectionArgs = new String[]{accountPropName.toLowerCase(), String.valueOf(id)};
        Cursor cursor = resolver.query(uri, (String[])null, selection, selectionArgs, (String)null);
        return (AccountProperty) this.readFirstAndClose(cursor);
    }
}
