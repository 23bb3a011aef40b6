package com.solnonia.vtlib.model;

import com.solnonia.hos.model.IModel;

/**
 * A home terminal of the carrier.
 */
public interface ITerminal extends IModel {
}
