/*
 * Maps an asset to its name, for the comma-separated list of truck and trailer ids that
 * RoadsideInspectionFragment shows for US users.
 */
package com.solnonia.drivertraq.logreview;

import com.solnonia.hos.model.IAsset;

import kotlin.jvm.internal.Lambda;

final class AssetIdFunction extends Lambda<String> implements kotlin.jvm.functions.Function1<IAsset, String> {

    public static final AssetIdFunction INSTANCE = new AssetIdFunction();

    @Override
    public final String invoke(IAsset it) {
        return it.getName();
    }

    AssetIdFunction() {
        super(1);
    }
}
