package com.solnonia.drivertraq.logreview;

import com.solnonia.hos.model.IAsset;

import kotlin.f.b.k;

/**
 * Labels an asset as "ID (plate)"; used for non-US equipment, one per line.
 */
final class AssetLabelFunction extends k implements kotlin.f.a.b_2<IAsset, String> {

    public static final AssetLabelFunction INSTANCE = new AssetLabelFunction();

    @Override
    public final String a(IAsset asset) {
        return asset.getAssetId() + " (" + asset.getLicensePlate() + ")";
    }

    AssetLabelFunction() {
        super(1);
    }
}
