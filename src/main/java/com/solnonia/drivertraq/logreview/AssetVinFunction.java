package com.solnonia.drivertraq.logreview;

import com.solnonia.hos.model.IAsset;

import kotlin.f.b.k;

/**
 * Maps an asset to its VIN for the truck VIN header field.
 */
final class AssetVinFunction extends k implements kotlin.f.a.b_2<IAsset, String> {

    public static final AssetVinFunction INSTANCE = new AssetVinFunction();

    @Override
    public final String a(IAsset it) {
        return it.getVin();
    }

    AssetVinFunction() {
        super(1);
    }
}
