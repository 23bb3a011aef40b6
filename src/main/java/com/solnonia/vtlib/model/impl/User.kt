package com.solnonia.vtlib.model.impl

import android.text.TextUtils
import android.util.Log
import com.google.gson.annotations.SerializedName

import com.solnonia.hos.model.IUser
import com.solnonia.hos.model.impl.UserPermission

import java.io.Serializable
import java.util.EnumSet

class User : Model(), IUser, Serializable {

    // IUser is a Java interface, whose getters a Kotlin property cannot override: the values
    // are kept in private fields behind explicit accessors.
    @SerializedName("firstName") private var first: String = ""
    @SerializedName("lastName") private var last: String = ""
    @SerializedName("email") private lateinit var mail: String
    var suffix: String = ""

    override fun getFirstName(): String = first

    fun setFirstName(firstName: String) {
        first = firstName
    }

    override fun getLastName(): String = last

    fun setLastName(lastName: String) {
        last = lastName
    }

    override fun getEmail(): String = mail

    fun setEmail(email: String) {
        mail = email
    }
    var homeTerminalId: Long = 0
    /** The carrier account the user belongs to. */
    var accountId: Long = 0
    /** The carrier account's UUID, given with its unidentified driver: that user's key derives from it. */
    var uuid: String? = null
    val terminalId get() = homeTerminalId
    /**
     * The suffix is appended only when not blank, e.g. "A B" or "A B C".
     */
    val fullName get() = "$first $last${if (suffix.isNotBlank()) " $suffix" else ""}"
    @SerializedName("permissions") private val permissionSet: EnumSet<UserPermission> = EnumSet.noneOf(UserPermission::class.java)

    override fun getPermissions(): EnumSet<UserPermission> = permissionSet
    private var visibilitySetIds: LongArray? = null

    // Visibility set ids joined by the delimiter, or empty when there are none
    override fun getPhone(): String = visibilitySetIds?.joinToString(VISIBILITY_SET_ID_DELIMITER) ?: ""

    /**
     * Uses the same delimiter that parsePermissions splits on, so the string reads back.
     */
    val permissionsString: String get() = TextUtils.join(PERMISSIONS_DELIMITER, permissionSet)

    // The user name is the e-mail the user signs in with.
    override fun getUserName(): String = mail

    /** Copies of one user, loaded apart, are equal: the transfer's sets of users list each once. */
    override fun equals(other: Any?) = other is User && other.remoteId == remoteId && other.fullName == fullName

    override fun hashCode() = remoteId.hashCode()

    fun addPermission(permission: UserPermission): User {
        permissionSet.add(permission)
        return this
    }

    /**
     * Merges into the current set and never removes existing permissions.
     */
    override fun setPermissions(permissions: EnumSet<UserPermission>) {
        permissionSet.addAll(permissions)
    }

    companion object {
        private val TAG = "User"
        const val PERMISSIONS_DELIMITER = ","
        const val VISIBILITY_SET_ID_DELIMITER = ","

        fun parsePermissions(permissionsString: String): EnumSet<UserPermission> {
            val permissions = EnumSet.noneOf(UserPermission::class.java)

            if (!TextUtils.isEmpty(permissionsString)) {
                // Splits on ",", and trailing empty tokens are dropped, so "A,B," reads as A and
                // B. An empty middle token, as in "A,,B", fails valueOf and is logged.
                val permissionsArray = permissionsString.split(PERMISSIONS_DELIMITER.toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()

                for (permissionString in permissionsArray) {
                    // An unknown name is logged and skipped, so one bad entry never discards the
                    // rest.
                    try {
                        permissions.add(UserPermission.valueOf(permissionString))
                    } catch (e: IllegalArgumentException) {
                        Log.e(TAG, "Invalid UserPermission :$permissionString", e)
                    }
                }
            }

            return permissions
        }
    }
}
