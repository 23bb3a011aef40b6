package com.solnonia.vtlib.provider.asset;

import com.solnonia.hos.model.IUser;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Turns a user into its local id text for the comma-joined co_driver_history column.
 */
final class CoDriverHistoryIdMapper extends Lambda<String> implements Function1<IUser, String> {
   public static final CoDriverHistoryIdMapper INSTANCE;

   @Override
   public final String invoke(IUser it) {
      return String.valueOf(it.getLocalId());
   }

   CoDriverHistoryIdMapper() {
      super(1);
   }

   static {
      CoDriverHistoryIdMapper mapper = new CoDriverHistoryIdMapper();
      INSTANCE = mapper;
   }
}
