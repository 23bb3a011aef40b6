package com.solnonia.vtlib.model;

/**
 * Told on the main thread each time the hours-of-service calculation has been redone.
 */
public interface OnHosAlgChangeListener {

    void onHosAlgChanged(IHosAlgorithm hosAlg);
}
