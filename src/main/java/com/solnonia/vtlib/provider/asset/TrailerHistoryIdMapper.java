package com.solnonia.vtlib.provider.asset;

import com.solnonia.hos.model.IAsset;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Turns an asset into its local id text for the comma-joined trailer_history column.
 */
final class TrailerHistoryIdMapper extends Lambda<String> implements Function1<IAsset, String> {
   public static final TrailerHistoryIdMapper INSTANCE;

   @Override
   public final String invoke(IAsset it) {
      return String.valueOf(it.getLocalId());
   }

   TrailerHistoryIdMapper() {
      super(1);
   }

   static {
      TrailerHistoryIdMapper mapper = new TrailerHistoryIdMapper();
      INSTANCE = mapper;
   }
}
