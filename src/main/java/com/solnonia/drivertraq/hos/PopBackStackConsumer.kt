/*
 * RxJava Consumer that pops the given FragmentManager's back stack once for each item it accepts;
 * the item's value does not choose the entry popped.
 */
package com.solnonia.drivertraq.hos

import android.support.v4.app.FragmentManager
import io.reactivex.functions.Consumer

class PopBackStackConsumer<T>(private val fragmentManager: FragmentManager) : Consumer<T> {

    override fun accept(t: T) {
        popBackStack(t as Long?)
    }

    fun popBackStack(long: Long?) {
        fragmentManager.popBackStack()
    }
}
