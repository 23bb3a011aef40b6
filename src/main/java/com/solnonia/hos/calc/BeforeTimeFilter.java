/*
 * Kotlin one-argument predicate that is true for a history row whose event time is strictly before
 * the fixed time; invoke casts its argument and delegates to isBeforeTime.
 */
package com.solnonia.hos.calc;

import com.solnonia.hos.model.IDriverHistory;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.joda.time.DateTime;
import org.joda.time.ReadableInstant;

final class BeforeTimeFilter extends Lambda implements Function1 {
   final DateTime time;

   @Override
   public Object invoke(Object item) {
      return this.isBeforeTime((IDriverHistory)item);
   }

   public final boolean isBeforeTime(IDriverHistory it) {
      return it.getEventTime().compareTo((ReadableInstant)this.time) < 0;
   }

   BeforeTimeFilter(DateTime time) {
      super(1);
      this.time = time;
   }
}
