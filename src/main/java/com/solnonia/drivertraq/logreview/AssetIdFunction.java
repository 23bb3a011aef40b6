package com.solnonia.drivertraq.logreview;

import com.solnonia.hos.model.IAsset;

import kotlin.f.b.k;

/**
 * Maps an asset to its asset ID for the US equipment header.
 */
final class AssetIdFunction extends k implements kotlin.f.a.b_2<IAsset, String> {

    public static final AssetIdFunction INSTANCE = new AssetIdFunction();

    @Override
    public final String a(IAsset it) {
        return it.getAssetId();
    }

    AssetIdFunction() {
        super(1);
    }
}
