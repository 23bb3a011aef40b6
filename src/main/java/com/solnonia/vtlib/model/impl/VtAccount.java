/*
 * Holds one signed-in account as a fixed name and primary flag plus a changeable
 * background-service flag. getEmail and getAccountName return the same name, and setBackground and
 * setBackgroundService write the same field, so either name of a pair may be used.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.vtlib.model.IVtAccount;

/**
 * A row of logged_in_user. The account name is the user's e-mail; background is the same flag as
 * backgroundService.
 */
public final class VtAccount extends Model implements IVtAccount {
    private final String name;
    private final boolean primary;
    /**
     * Starts false until one of the two setters sets it.
     */
    private boolean backgroundService;

    public VtAccount(String name, boolean primary) {
        this.name = name;
        this.primary = primary;
    }

    @Override
    public String getEmail() {
        return name;
    }

    @Override
    public String getAccountName() {
        return name;
    }

    @Override
    public boolean isPrimary() {
        return primary;
    }

    @Override
    public boolean isBackgroundService() {
        return backgroundService;
    }

    public void setBackgroundService(boolean backgroundService) {
        this.backgroundService = backgroundService;
    }

    @Override
    public void setBackground(boolean background) {
        this.backgroundService = background;
    }
}
