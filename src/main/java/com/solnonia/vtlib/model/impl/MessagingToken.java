package com.solnonia.vtlib.model.impl;

/**
 * A push messaging token of a user, as registered with the backend.
 */
public final class MessagingToken extends Model {
    private final String token;
    private final String type;
    private final long userId;

    public MessagingToken(String token, String type, long userId) {
        this.token = token;
        this.type = type;
        this.userId = userId;
    }
}
