/*
 * Converts users between the user content table and User objects, and looks them up by user id or
 * by full name. toUser first lets the base provider fill its common fields through readInto, then
 * reads the table's own columns and trims the text fields. userToValues writes the same columns
 * back. Both lookups skip rows whose rest state is DELETING.
 */
package com.solnonia.vtlib.provider.asset

import com.solnonia.vtlib.provider.VtProviderContract

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.util.Log
import com.solnonia.hos.model.IModel
import com.solnonia.hos.model.impl.RestState
import com.solnonia.vtlib.model.impl.User
import com.solnonia.vtlib.provider.VtProviderContract.CommonColumns

class UserProvider constructor(ctx: Context) : ModelProvider<User>(
    ctx,
    VtProviderContract.UserTable.HELPER.contentUri,
    VtProviderContract.UserTable.HELPER.columns
) {
    private val tag = UserProvider::class.java.getSimpleName()

    override fun toContentValues(model: User): ContentValues  = userToValues(model)

    override fun fromCursor(c: Cursor): User  = toUser(c)

    /**
     * email, first_name and last_name are trimmed with no null check, so those columns must hold
     * values. suffix is trimmed only when present.
     */
    fun toUser(c: Cursor): User {
        val m = User()
        readInto(c, m)

        m.setEmail(c.getString(c.getColumnIndex(VtProviderContract.UserTable.HELPER.email)).trim())
        m.setFirstName(c.getString(c.getColumnIndex("first_name")).trim())
        m.setLastName(c.getString(c.getColumnIndex("last_name")).trim())
        // Read with getLong, which returns a primitive long, so home_terminal_id is never left
        // null.
        m.homeTerminalId = c.getLong(c.getColumnIndex("home_terminal_id"))

        if (!c.isNull(c.getColumnIndex("suffix"))) m.suffix =
            c.getString(c.getColumnIndex("suffix")).trim()

        val permissions = c.getString(c.getColumnIndex(VtProviderContract.UserTable.HELPER.permissions))
        // If the permissions text cannot be parsed, the error is logged and the user is still
        // returned, with permissions not set from the row.
        try {
            m.setPermissions(User.parsePermissions(permissions))
        } catch (e: Exception) {
            Log.e(tag, "Error parsing permissions", e)
        }

        return m
    }

    fun userToValues(m: User): ContentValues {
        val v = toValues(m)
        // The email column is filled from getUserName and read back through setEmail.
        v.put(VtProviderContract.UserTable.HELPER.email, m.getUserName())
        v.put("first_name", m.getFirstName())
        v.put("home_terminal_id", m.homeTerminalId)
        v.put("last_name", m.getLastName())
        putValue(v, "suffix", m.suffix)
        v.put(VtProviderContract.UserTable.HELPER.permissions, m.permissionsString)

        return v
    }

    /**
     * Returns every row for the user id except those marked DELETING.
     */
    override fun findByUserId(userId: Long): MutableList<User> {
        val where = CommonColumns.NAMES.getUserId() + "=? and " +
                CommonColumns.NAMES.getRestState() + "!=?"
        val whereArgs = arrayOf<String?>(userId.toString(), RestState.DELETING.name)
        val resolver = resolveAuthority()
        val c = resolver.query(uri, null, where, whereArgs, null)
        return readListAndClose(c)
    }

    /**
     * Compares against first_name, a single space and last_name as stored, so "A B" matches
     * first_name "A" with last_name "B". Suffix plays no part, and only the first match is
     * returned.
     */
    fun findByFullName(fullName: String): User? {
        val where = CommonColumns.NAMES.getRestState() +
                "!=? AND first_name || ' ' || last_name==?"
        val whereArgs = arrayOf<String?>(RestState.DELETING.name, fullName)

        val resolver = resolveAuthority()
        val c = resolver.query(uri, null, where, whereArgs, null)
        return readFirstAndClose(c) as User?
    }
}
