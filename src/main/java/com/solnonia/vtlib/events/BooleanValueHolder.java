/*
 * Wraps one immutable boolean, set at construction and read through getValue.
 */
package com.solnonia.vtlib.events;

public final class BooleanValueHolder {
   private final boolean value;

   public BooleanValueHolder(boolean value) {
      this.value = value;
   }

   public final boolean getValue() {
      return this.value;
   }
}
