package com.solnonia.drivertraq.logreview;

import com.solnonia.hos.model.IUser;

import kotlin.f.b.k;

/**
 * Maps a co-driver to their driver ID for the header list.
 */
final class UserIdFunction extends k implements kotlin.f.a.b_2<IUser, String> {

    public static final UserIdFunction INSTANCE = new UserIdFunction();

    @Override
    public final String a(IUser it) {
        return it.getDriverId();
    }

    UserIdFunction() {
        super(1);
    }
}
