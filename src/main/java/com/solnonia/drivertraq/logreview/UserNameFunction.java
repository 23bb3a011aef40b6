/*
 * Maps a user to first and last name joined by a space, for the comma-separated co-driver name
 * field of RoadsideInspectionFragment.
 */
package com.solnonia.drivertraq.logreview;

import com.solnonia.hos.model.IUser;

import kotlin.jvm.internal.Lambda;

final class UserNameFunction extends Lambda<String> implements kotlin.jvm.functions.Function1<IUser, String> {

    public static final UserNameFunction INSTANCE = new UserNameFunction();

    @Override
    public final String invoke(IUser it) {
        return it.getFirstName() + " " + it.getLastName();
    }

    UserNameFunction() {
        super(1);
    }
}
