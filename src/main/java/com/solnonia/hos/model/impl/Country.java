/*
 * Country tags for Cycle and DrivingRuleType, which use only USA and Canada.
 */
package com.solnonia.hos.model.impl;

public enum Country {

    USA,

    Canada,

    Mexico;

}
