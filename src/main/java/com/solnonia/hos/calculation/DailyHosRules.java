/*
 * Answers yes/no questions about which hours-of-service rules apply to one driver's day. It reads
 * the day's exception set, cargo, current and previous cycle, and off-duty deferral from the
 * IDriverDaily, and branches on the Country given at construction. Many checks return a fixed
 * answer outside one country and then test whether the exception set holds one or more
 * HosException values. Some build on others here: isShortHaul and isNotCmv feed
 * hasEmergencyConditions, isLocalExempt and hasRemainingCycleHours. Nothing is cached, so each
 * answer reflects the daily at the moment of the call, and toUsCycle works on its argument alone.
 */
package com.solnonia.hos.calculation;

import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.impl.Cargo;
import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.Cycle;
import com.solnonia.hos.model.impl.HosException;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.util.AccountPropertyReader;

import java.util.EnumSet;

import kotlin.jvm.internal.Intrinsics;

import org.joda.time.Duration;
import org.joda.time.ReadableDuration;

public final class DailyHosRules {
   /**
    * Both references are fixed at construction, and every check calls the daily's getters again
    * rather than keeping a copy of what they returned.
    */
   private final IDriverDaily daily;
   private final Country country;

   public DailyHosRules(IDriverDaily daily, Country country) {
      // Kotlin's parameter checks make construction fail at once on a null daily or country, so no
      // check below needs to guard against null.
      Intrinsics.checkParameterIsNotNull(daily, "daily");
      Intrinsics.checkParameterIsNotNull(country, "country");
      this.daily = daily;
      this.country = country;
   }

   /**
    * Read from the application instance, which must be set up by the time a check needs it.
    */
   private AccountPropertyReader accountPropertyUtil() {
      AccountPropertyReader propertyReader = VtApplication.Companion.getInstance().getAppComponent().getAccountPropertyUtil();
      // Fails at this point if the component hands back a null reader, rather than later inside
      // isLocalExempt.
      Intrinsics.checkExpressionValueIsNotNull(propertyReader, "appComponent.accountPropertyUtil");
      return propertyReader;
   }

   public final boolean isPropertyDriving16HourWindow() {
      if (this.country != Country.USA) {
         return false;
      } else {
         EnumSet<HosException> exceptions = this.daily.getExceptions();
         // Both conditions are required, so a passenger day that carries the 16-hour window
         // exception still gives false.
         return this.daily.getCargo() == Cargo.PROPERTY && exceptions.contains(HosException.DrivingWindow16Hour);
      }
   }

   public final boolean hasAdverseDrivingConditions() {
      EnumSet<HosException> exceptions = this.daily.getExceptions();
      boolean result;
      // Canada and the US have separate exception values for this condition, and only the one for
      // the daily's country counts; e.g. a Canadian day holding only AdverseDrivingConditions
      // gives false.
      if (this.country == Country.Canada) {
         result = exceptions.contains(HosException.CanAdverseDrivingConditions);
      } else {
         result = exceptions.contains(HosException.AdverseDrivingConditions);
      }

      return result;
   }

   public final boolean hasEmergencyConditions() {
      EnumSet<HosException> exceptions = this.daily.getExceptions();
      boolean result;
      if (this.country == Country.Canada) {
         // In Canada, the local no-log exception also counts as an emergency condition.
         if (!exceptions.contains(HosException.CanEmergencyConditions) && !exceptions.contains(HosException.CanLocalNoLog)) {
            result = false;
         } else {
            result = true;
         }
      } else if (!exceptions.contains(HosException.Agricultural) && !exceptions.contains(HosException.DriverSalesPerson) && !exceptions.contains(HosException.EmergencyConditions) && !this.isNotCmv() && !this.isShortHaul() && !exceptions.contains(HosException.StateOfEmergencies) && !exceptions.contains(HosException.UtilityServiceVehicle)) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   public final boolean hasAsphaltBreakException() {
      if (this.country != Country.USA) {
         return false;
      } else {
         return this.daily.getExceptions().contains(HosException.Asphalt30MinOnDutyBreak);
      }
   }

   public final boolean hasHazMatAttendanceBreak() {
      if (this.country != Country.USA) {
         return false;
      } else {
         return this.daily.getExceptions().contains(HosException.HazMatInAttendanceBreak);
      }
   }

   public final boolean isHiRail() {
      if (this.country != Country.USA) {
         return false;
      } else {
         return this.daily.getExceptions().contains(HosException.HiRail);
      }
   }

   public final boolean isLocalExempt() {
      EnumSet<HosException> exceptions = this.daily.getExceptions();
      boolean shortHaulExempt;
      // Because && short-circuits, the account setting is read only when isShortHaul is true, so
      // non-US days never reach the application instance. Short haul exempts the driver only when
      // the account has not disabled short-haul logging.
      if (this.isShortHaul() && !this.accountPropertyUtil().isShortHaulLoggingDisabled()) {
         shortHaulExempt = true;
      } else {
         shortHaulExempt = false;
      }

      boolean result;
      // Canada ignores the short-haul result and depends solely on CanLocalNoLog. Elsewhere,
      // either the short-haul exemption or a not-CMV day is enough.
      if (this.country == Country.Canada) {
         result = exceptions.contains(HosException.CanLocalNoLog);
      } else if (!shortHaulExempt && !this.isNotCmv()) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   /**
    * Private helper shared by hasEmergencyConditions, isLocalExempt and hasRemainingCycleHours.
    */
   private final boolean isNotCmv() {
      if (this.country != Country.USA) {
         return false;
      } else {
         return this.daily.getExceptions().contains(HosException.NotCmv);
      }
   }

   public final boolean isShortHaul() {
      if (this.country != Country.USA) {
         return false;
      } else {
         EnumSet<HosException> exceptions = this.daily.getExceptions();
         // Either short-haul variant counts here, whereas isShortHaulNoLog accepts only the plain
         // no-log exception.
         return exceptions.contains(HosException.ShortHaulNoLog) || exceptions.contains(HosException.ShortHaulReadyMixed);
      }
   }

   public final boolean isShortHaulNoLog() {
      if (this.country != Country.USA) {
         return false;
      } else {
         EnumSet<HosException> exceptions = this.daily.getExceptions();
         // A day carrying both short-haul exceptions is therefore short haul but not short-haul
         // no-log.
         return exceptions.contains(HosException.ShortHaulNoLog) && !exceptions.contains(HosException.ShortHaulReadyMixed);
      }
   }

   public final boolean isOilFieldOperations() {
      if (this.country != Country.USA) {
         return false;
      } else {
         // The exception counts only when the previous cycle was US70hr8days; with any other
         // previous cycle the result is false.
         return this.daily.getExceptions().contains(HosException.OilFieldOperations) && this.daily.getPreviousCycle() == Cycle.US70hr8days;
      }
   }

   public final boolean hasTwentyFourHourRestart() {
      if (this.country != Country.USA) {
         return false;
      } else {
         return this.daily.getExceptions().contains(HosException.TwentyFourHourRestart);
      }
   }

   /**
    * False in Canada, for passenger cargo and under any listed exception. Otherwise the US driving
    * allowed before the rest break must be longer than zero.
    */
   public final boolean hasRemainingCycleHours() {
      boolean result;
      if (this.country != Country.Canada && this.daily.getCargo() != Cargo.PASSENGER) {
         EnumSet<HosException> exceptions = this.daily.getExceptions();
         if (!exceptions.contains(HosException.Agricultural) && !exceptions.contains(HosException.EmergencyConditions) && !exceptions.contains(HosException.OversizeLoads) && !exceptions.contains(HosException.PetroleumNoBreak) && !exceptions.contains(HosException.ShortHaulNoBreak) && !this.isShortHaul() && !this.isNotCmv() && !exceptions.contains(HosException.StateOfEmergencies) && !exceptions.contains(HosException.TransportOfBeesOrLivestock) && !exceptions.contains(HosException.UtilityServiceVehicle)) {
            // The US drive limits are asked for explicitly, whatever the daily's country. A break
            // limit of exactly zero gives false, because isLongerThan is strict.
            result = this.daily.getDriveLimitsFor(Country.USA).getShiftBreakLimit().isLongerThan((ReadableDuration)Duration.ZERO);
         } else {
            result = false;
         }
      } else {
         result = false;
      }

      return result;
   }

   public final boolean hasCycleResetRestPeriods() {
      // This check has no country condition, so it can be true for a day in any country.
      return this.daily.getExceptions().contains(HosException.CycleReset2RestPeriods1amTo5am);
   }

   public final boolean isCaliforniaTankDriver() {
      if (this.country != Country.USA) {
         return false;
      } else {
         EnumSet<HosException> exceptions = this.daily.getExceptions();
         // Needs both the exception and a previous cycle of California80hr8days.
         return exceptions.contains(HosException.CaliforniaTankDriver) && this.daily.getPreviousCycle() == Cycle.California80hr8days;
      }
   }

   public final boolean isMichiganSeasonalConstruction() {
      if (this.country != Country.USA) {
         return false;
      } else {
         EnumSet<HosException> exceptions = this.daily.getExceptions();
         // Either Michigan cycle satisfies the previous-cycle condition, as long as the exception
         // is also present.
         return exceptions.contains(HosException.MichiganSeasonalConstruction) && (this.daily.getPreviousCycle() == Cycle.Michigan60hr7days || this.daily.getPreviousCycle() == Cycle.Michigan70hr8days);
      }
   }

   /**
    * Maps each listed state 7-day cycle to US60hr7days and each listed state 8-day cycle to
    * US70hr8days, whatever the state's hour count. For example, California80hr8days becomes
    * US70hr8days and Texas70hr7days becomes US60hr7days. Any other cycle, including the US and
    * Canadian ones, is returned unchanged.
    */
   public final Cycle toUsCycle(Cycle currentCycle) {
      Intrinsics.checkParameterIsNotNull(currentCycle, "currentCycle");
      Cycle usCycle;
      switch(currentCycle) {
      case Alabama60hr7days:
      case Florida70hr7days:
      case Illinois60hr7days:
      case Maryland70hr7days:
      case Massachusetts60hr7days:
      case Michigan60hr7days:
      case NewHampshire60hr7days:
      case NewYork60hr7days:
      case NorthCarolina70hr7days:
      case NorthDakota70hr7days:
      case Pennsylvania60hr7days:
      case SouthCarolina70hr7days:
      case Tennessee60hr7days:
      case Texas70hr7days:
      case Vermont60hr7days:
      case Virginia70hr7days:
      case Wisconsin70hr7days:
         usCycle = Cycle.US60hr7days;
         break;
      case Alabama70hr8days:
      case California80hr8days:
      case Florida80hr8days:
      case Illinois70hr8days:
      case Maryland80hr8days:
      case Massachusetts70hr8days:
      case Michigan70hr8days:
      case NewHampshire70hr8days:
      case NewYork70hr8days:
      case NorthCarolina80hr8days:
      case Pennsylvania70hr8days:
      case SouthCarolina80hr8days:
      case Tennessee70hr8days:
      case Vermont70hr8days:
      case Virginia80hr8days:
      case Wisconsin80hr8days:
         usCycle = Cycle.US70hr8days;
         break;
      default:
         usCycle = currentCycle;
      }

      return usCycle;
   }

   public final boolean isCanada7DayCycle() {
      boolean result;
      // Reads the current cycle, not the previous one, and ignores the country field.
      if (this.daily.getCycle() != Cycle.Can70hr7daysSouth && this.daily.getCycle() != Cycle.Can80hr7daysNorth) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   public final boolean isCanada14DayCycle() {
      boolean result;
      // As with the 7-day check, only the current cycle is compared and the country is not
      // consulted.
      if (this.daily.getCycle() != Cycle.Can120hr14daysSouth && this.daily.getCycle() != Cycle.Can120hr14daysNorth) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   public final boolean hasCanOilWellPermit() {
      if (this.country != Country.Canada) {
         return false;
      } else {
         return this.daily.getExceptions().contains(HosException.CanOilWellServicePermit);
      }
   }

   public final boolean hasCanSpecialPermit() {
      if (this.country != Country.Canada) {
         return false;
      } else {
         return this.daily.getExceptions().contains(HosException.CanSpecialPermit);
      }
   }

   /**
    * In Canada an assignment is taken to exist whenever the daily has an off-duty deferral.
    */
   public final boolean hasCanadaAssignment() {
      if (this.country != Country.Canada) {
         return false;
      } else {
         boolean result;
         if (this.daily.getOffDutyDeferral() != null) {
            result = true;
         } else {
            result = false;
         }

         return result;
      }
   }

   public final boolean hasCanAdverseDrivingConditions() {
      if (this.country != Country.Canada) {
         return false;
      } else {
         return this.daily.getExceptions().contains(HosException.CanAdverseDrivingConditions);
      }
   }

   /**
    * False outside Canada: the daily holds a Canadian cycle for every driver.
    */
   public final boolean isCanadaSouthCycle() {
      boolean result;
      // && binds tighter than ||, so this reads as: not Canada, or a cycle that is neither
      // southern one. For example, Canada with Can120hr14daysNorth gives false.
      if (this.country != Country.Canada || this.daily.getCycle() != Cycle.Can70hr7daysSouth && this.daily.getCycle() != Cycle.Can120hr14daysSouth) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   public final boolean isNotAlbertaCycle() {
      boolean result;
      // Returns true outside Canada whatever the cycle; only a Canadian day on the Alberta cycle
      // gives false.
      if (Country.Canada == this.country && this.daily.getCycle() == Cycle.Alberta) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }
}
