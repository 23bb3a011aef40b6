package com.solnonia.vtlib.model;

import com.solnonia.hos.model.IModel;

/**
 * A signed-in account: its e-mail (the account name), whether it is the primary (driving) one
 * and whether it runs in the background.
 */
public interface IVtAccount extends IModel {

    String getEmail();

    String getAccountName();

    boolean isPrimary();

    boolean isBackgroundService();

    void setBackground(boolean background);
}
