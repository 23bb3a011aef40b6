package com.solnonia.vtlib.provider.asset;

import com.solnonia.hos.model.IAsset;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Turns an asset into its local id text for the comma-joined vehicle_history column.
 */
final class VehicleHistoryIdMapper extends Lambda<String> implements Function1<IAsset, String> {
   public static final VehicleHistoryIdMapper INSTANCE;

   @Override
   public final String invoke(IAsset it) {
      return String.valueOf(it.getLocalId());
   }

   VehicleHistoryIdMapper() {
      super(1);
   }

   static {
      VehicleHistoryIdMapper mapper = new VehicleHistoryIdMapper();
      INSTANCE = mapper;
   }
}
