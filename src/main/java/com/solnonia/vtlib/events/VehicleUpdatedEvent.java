/*
 * Wraps one IAsset vehicle with value semantics: two events are equal exactly when their vehicles
 * are equal, so they behave consistently as map keys or set entries.
 */
package com.solnonia.vtlib.events;

import com.solnonia.hos.model.IAsset;

public final class VehicleUpdatedEvent {
   private final IAsset vehicle;

   public VehicleUpdatedEvent(IAsset vehicle) {
      this.vehicle = vehicle;
   }

   public final IAsset getVehicle() {
      return this.vehicle;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof VehicleUpdatedEvent) {
            VehicleUpdatedEvent otherEvent = (VehicleUpdatedEvent)other;
            // Two null vehicles count as equal to each other; otherwise IAsset.equals decides.
            if (this.vehicle == null ? otherEvent.vehicle == null : this.vehicle.equals(otherEvent.vehicle)) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   @Override
   public int hashCode() {
      IAsset currentVehicle = this.vehicle;
      // A null vehicle maps to 0, matching equals, which treats two null vehicles as equal.
      return currentVehicle != null ? currentVehicle.hashCode() : 0;
   }

   @Override
   public String toString() {
      return "VehicleUpdatedEvent(vehicle=" + this.vehicle + ")";
   }
}
