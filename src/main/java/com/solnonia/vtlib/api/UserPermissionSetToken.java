package com.solnonia.vtlib.api;

import com.solnonia.hos.model.impl.UserPermission;

import java.util.EnumSet;

/**
 * Keeps the EnumSet<UserPermission> element type for Gson's reflection at runtime.
 */
final class UserPermissionSetToken extends com.google.gson.reflect.TypeToken<EnumSet<UserPermission>> {
    UserPermissionSetToken() {
    }
}
