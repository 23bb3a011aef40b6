package com.solnonia.drivertraq.viewlog

import com.solnonia.hos.model.IUser
import com.solnonia.hos.model.impl.EventType
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ViewLogFragment {

    // Forwards every change of the edit event type to the grid view.
    class EditEventTypeDelegate<T>(initialValue: T?, private val fragment: ViewLogFragment) :
        ObservableProperty<T?>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: T?, newValue: T?) {
            // Only EventType values work here; any other T makes this cast throw.
            fragment.gridView.setEditEventType(newValue as EventType?)
        }
    }

    /**
     * Users map to their last name alone.
     */
    object UserNameMapper : (IUser) -> String {
        override fun invoke(it: IUser) = it.lastName
    }
}
