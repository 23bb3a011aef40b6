/*
 * Gson type token for the asset-to-form map of selected DVIR forms.
 */
package com.solnonia.drivertraq.dvir

import com.google.gson.reflect.TypeToken

class SelectedFormsTypeToken : TypeToken<HashMap<Long, Long>>()
