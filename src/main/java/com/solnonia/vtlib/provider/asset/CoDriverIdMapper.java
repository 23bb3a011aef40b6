package com.solnonia.vtlib.provider.asset;

import com.solnonia.hos.model.IUser;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Turns a user into its local id text for the comma-joined co_drivers column.
 */
final class CoDriverIdMapper extends Lambda<String> implements Function1<IUser, String> {
   public static final CoDriverIdMapper INSTANCE;

   @Override
   public final String invoke(IUser it) {
      return String.valueOf(it.getLocalId());
   }

   CoDriverIdMapper() {
      super(1);
   }

   static {
      CoDriverIdMapper mapper = new CoDriverIdMapper();
      INSTANCE = mapper;
   }
}
