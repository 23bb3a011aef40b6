/*
 * Function object mapping an IAsset to its name.
 */
package com.solnonia.drivertraq.hos

import com.solnonia.hos.model.IAsset

object AssetNameExtractor : (IAsset) -> String {

    override operator fun invoke(it: IAsset): String = it.name
}
