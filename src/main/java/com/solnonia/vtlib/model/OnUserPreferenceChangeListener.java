/*
 * Callback for one changed preference key or for a full reinitialization.
 */
package com.solnonia.vtlib.model;

public interface OnUserPreferenceChangeListener {

    void onUserPreferenceChanged(String key);

    void onUserPreferenceReinitialized();
}
