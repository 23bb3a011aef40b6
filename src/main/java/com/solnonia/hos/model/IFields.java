/*
 * A model carrying a string-to-string field map; withField returns an IFields with one named
 * value.
 */
package com.solnonia.hos.model;

import java.util.Map;

public interface IFields extends IModel {

    Map<String, String> getFields();

    IFields withField(String name, String value);

}
