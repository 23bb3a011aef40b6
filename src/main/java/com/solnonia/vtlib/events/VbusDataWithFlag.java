/*
 * Pairs one VbusData with a boolean flag; both are set once by the constructor, read back through
 * their getters and never changed afterwards.
 */
package com.solnonia.vtlib.events;

import com.solnonia.vtlib.model.impl.VbusData;

public final class VbusDataWithFlag {
   private final VbusData vbusData;
   private final boolean flag;

   public VbusDataWithFlag(VbusData vbusData, boolean flag) {
      this.vbusData = vbusData;
      this.flag = flag;
   }

   public final VbusData getVbusData() {
      return this.vbusData;
   }

   public final boolean getFlag() {
      return this.flag;
   }
}
