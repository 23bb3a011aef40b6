/*
 * Maps an asset to its VIN, so that RoadsideInspectionFragment can join the day's vehicle VINs
 * into one comma-separated header field.
 */
package com.solnonia.drivertraq.logreview;

import com.solnonia.hos.model.IAsset;

import kotlin.jvm.internal.Lambda;

final class AssetVinFunction extends Lambda<String> implements kotlin.jvm.functions.Function1<IAsset, String> {

    public static final AssetVinFunction INSTANCE = new AssetVinFunction();

    @Override
    public final String invoke(IAsset it) {
        return it.getVin();
    }

    AssetVinFunction() {
        super(1);
    }
}
