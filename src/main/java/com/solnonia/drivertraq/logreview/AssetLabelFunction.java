/*
 * Maps an asset to "name (plate)", so an asset named T12 with plate ABC123 gives "T12 (ABC123)",
 * for the one-per-line asset list outside the USA.
 */
package com.solnonia.drivertraq.logreview;

import com.solnonia.hos.model.IAsset;

import kotlin.jvm.internal.Lambda;

final class AssetLabelFunction extends Lambda<String> implements kotlin.jvm.functions.Function1<IAsset, String> {

    public static final AssetLabelFunction INSTANCE = new AssetLabelFunction();

    @Override
    public final String invoke(IAsset asset) {
        return asset.getName() + " (" + asset.getLicensePlate() + ")";
    }

    AssetLabelFunction() {
        super(1);
    }
}
