/*
 * Wraps one VbusData reference, set once in the constructor and returned unchanged by getVbusData.
 */
package com.solnonia.vtlib.events;

import com.solnonia.vtlib.model.impl.VbusData;

public final class VbusDataHolder {
   private final VbusData vbusData;

   public VbusDataHolder(VbusData vbusData) {
      this.vbusData = vbusData;
   }

   public final VbusData getVbusData() {
      return this.vbusData;
   }
}
