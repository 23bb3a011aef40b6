package com.solnonia.hos.model.impl;

/**
 * An enumeration of the REST state of a model.
 */
public enum RestState {
    /**
     * Declaration order fixes ordinal(): DIRTY 0, DELETING 1, NONE 2.
     */
    DIRTY,

    /**
     * Bound to be removed
     */
    DELETING,

    NONE
}
