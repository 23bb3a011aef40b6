/*
 * Maps a user to its user name, for the comma-separated co-driver id field that
 * RoadsideInspectionFragment fills from the daily's users.
 */
package com.solnonia.drivertraq.logreview;

import com.solnonia.hos.model.IUser;

import kotlin.jvm.internal.Lambda;

final class UserIdFunction extends Lambda<String> implements kotlin.jvm.functions.Function1<IUser, String> {

    public static final UserIdFunction INSTANCE = new UserIdFunction();

    @Override
    public final String invoke(IUser it) {
        return it.getUserName();
    }

    UserIdFunction() {
        super(1);
    }
}
