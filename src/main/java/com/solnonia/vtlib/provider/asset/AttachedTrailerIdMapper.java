package com.solnonia.vtlib.provider.asset;

import com.solnonia.hos.model.IAsset;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Turns an asset into its local id text for the comma-joined trailers_attached column.
 */
final class AttachedTrailerIdMapper extends Lambda<String> implements Function1<IAsset, String> {
   public static final AttachedTrailerIdMapper INSTANCE;

   @Override
   public final String invoke(IAsset it) {
      return String.valueOf(it.getLocalId());
   }

   AttachedTrailerIdMapper() {
      super(1);
   }

   static {
      AttachedTrailerIdMapper mapper = new AttachedTrailerIdMapper();
      INSTANCE = mapper;
   }
}
