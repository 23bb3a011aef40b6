package com.solnonia.drivertraq.logreview;

import com.solnonia.hos.model.IUser;

import kotlin.f.b.k;

/**
 * Maps a co-driver to their name for the header list.
 */
final class UserNameFunction extends k implements kotlin.f.a.b_2<IUser, String> {

    public static final UserNameFunction INSTANCE = new UserNameFunction();

    @Override
    public final String a(IUser it) {
        return it.getDriverName();
    }

    UserNameFunction() {
        super(1);
    }
}
