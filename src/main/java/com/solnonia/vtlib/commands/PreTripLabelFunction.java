/*
 * Formats an asset as its type's enum name, a space and its name, for the pre-trip remark text
 * joined in DriverHistoryFactory.
 */
package com.solnonia.vtlib.commands;

import com.solnonia.hos.model.IAsset;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class PreTripLabelFunction extends Lambda<String> implements Function1<IAsset, String> {
    public static final PreTripLabelFunction INSTANCE = new PreTripLabelFunction();

    @Override
    public final String invoke(IAsset equipment) {
        return equipment.getAssetType().name() + " " + equipment.getName();
    }

    PreTripLabelFunction() {
        super(1);
    }
}
