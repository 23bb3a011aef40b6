package com.solnonia.drivertraq.hos

import android.support.v4.app.ad
import io.reactivex.functions.Consumer

class PopBackStackConsumer<T>(private val fragmentManager: ad) : Consumer<T> {

    override fun accept(t: T) {
        // Any item that is neither a Long nor null throws ClassCastException here.
        popBackStack(t as Long?)
    }

    fun popBackStack(long: Long?) {
        fragmentManager.a(0)
    }
}
