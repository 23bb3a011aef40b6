/*
 * Lazy initializer for the single VbusConnectionDialogChain: invoke builds a new chain through its
 * marker constructor, and INSTANCE is passed to the chain's lazy delegate, which calls it once.
 */
package com.solnonia.vtlib.dialogs.vbus;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

final class InstanceFactory extends Lambda implements Function0 {
   public static final InstanceFactory INSTANCE = new InstanceFactory();

   InstanceFactory() {
      super(0);
   }

   @Override
   public Object invoke() {
      return create();
   }

   public final VbusConnectionDialogChain create() {
      return new VbusConnectionDialogChain((DefaultConstructorMarker) null);
   }
}
