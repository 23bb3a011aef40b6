/*
 * Shared stateless Kotlin predicate that accepts history rows with an active duty status that are
 * not personal conveyance; invoke casts its argument and delegates to matches.
 */
package com.solnonia.hos.calc;

import com.solnonia.hos.model.IDriverHistory;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class DutyFilter extends Lambda implements Function1 {
   public static final DutyFilter INSTANCE = new DutyFilter();

   @Override
   public Object invoke(Object item) {
      return this.matches((IDriverHistory)item);
   }

   public final boolean matches(IDriverHistory it) {
      return it.isActiveDutyStatus() && !it.isPersonalConveyance();
   }

   DutyFilter() {
      super(1);
   }
}
