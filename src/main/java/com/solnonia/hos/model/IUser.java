/*
 * A user account with names, email, phone, username and an EnumSet of UserPermission that
 * setPermissions replaces.
 */
package com.solnonia.hos.model;

import com.solnonia.hos.model.impl.UserPermission;

import java.io.Serializable;
import java.util.EnumSet;

public interface IUser extends IModel, Serializable {

    String getFirstName();

    void setPermissions(EnumSet<UserPermission> permissions);

    String getLastName();

    String getEmail();

    String getUserName();

    EnumSet<UserPermission> getPermissions();

    String getPhone();

}
