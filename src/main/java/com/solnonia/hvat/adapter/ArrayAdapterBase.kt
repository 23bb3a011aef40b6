package com.solnonia.hvat.adapter

import android.content.Context
import android.widget.ArrayAdapter

/**
 * An ArrayAdapter whose rows always hold an item, so getItem never gives null.
 */
open class ArrayAdapterBase<T> : ArrayAdapter<T> {

    constructor(context: Context, resource: Int, objects: List<T>) : super(context, resource, objects)

    constructor(context: Context, resource: Int, objects: Array<T>) : super(context, resource, objects)

    override fun getItem(position: Int): T = super.getItem(position)!!
}
