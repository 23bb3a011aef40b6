/*
 * Holds the data for one inspection report as a read-only snapshot and supplies the builder that
 * assembles it. Callers create an InspectionReportBuilder, chain its setters, which each store one
 * value and return the builder, then call build(). build() hands the builder to the private
 * constructor, which copies every stored value through the builder's getters into final fields.
 * The report then exposes those values through plain getters. Collections are passed by reference
 * at each step, so the report shares list and set instances with whoever supplied them.
 */
package com.solnonia.fmcsa.export;

import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.IUser;

import java.util.List;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

/**
 * Final class with only private final fields and getters; its references cannot be reassigned
 * after construction, though the collections they point to can still be changed by their other
 * holders.
 */
public final class InspectionReport {

   /**
    * Each field is set once by the constructor from the builder's value of the same name; a value
    * the builder never received arrives here as null.
    */
   private final String companyName;
   private final String companyAddress;
   private final String carrierDotNumber;
   private final String driverName;
   /**
    * Joda DateTime is immutable, so sharing the builder's instance carries no later changes into
    * the report.
    */
   private final DateTime reportDate;
   private final String driverId;
   private final String vehicleNumber;
   private final String vehicleVin;
   private final String eldSerial;
   private final String eldIdentifier;
   private final String eldFirmware;
   private final String ownerName;
   private final String rulesetName;
   private final String reportTitle;
   /**
    * Primitive, so it copies the builder's flag and is false when setIncludeEdits was never
    * called.
    */
   private final boolean includeEdits;
   private final String inspectionLocation;
   private final String officerName;
   private final String officerBadge;
   private final String contactEmail;
   /**
    * Joda LocalTime and DateTimeZone are immutable, so these two values cannot change after build.
    */
   private final LocalTime dayStartTime;
   private final DateTimeZone timeZone;
   /**
    * Holds the very list passed to setRemarks, not a copy; changes made to that list afterwards
    * are visible through getRemarks.
    */
   private final List<String> remarks;
   private final List<IDriverHistory> previousHistory;
   /**
    * The sets here and in assets keep whatever iteration order and duplicate handling the supplied
    * implementation has; nothing re-sorts or filters them.
    */
   private final Set<IUser> users;
   private final List<IDriverHistory> driverHistory;
   private final Set<IAsset> assets;

   /**
    * Private, so build() is the only way to obtain a report; the builder is read once here, so
    * later setter calls do not alter this report's non-collection fields.
    */
   private InspectionReport(InspectionReportBuilder builder) {
      companyName = builder.getCompanyName();
      companyAddress = builder.getCompanyAddress();
      carrierDotNumber = builder.getCarrierDotNumber();
      driverName = builder.getDriverName();
      reportDate = builder.getReportDate();
      driverId = builder.getDriverId();
      // getDriverHistory returns the builder's own list instance, so this field points at the same
      // list the caller passed to setDriverHistory.
      driverHistory = builder.getDriverHistory();
      vehicleNumber = builder.getVehicleNumber();
      vehicleVin = builder.getVehicleVin();
      eldIdentifier = builder.getEldIdentifier();
      eldSerial = builder.getEldSerial();
      eldFirmware = builder.getEldFirmware();
      ownerName = builder.getOwnerName();
      rulesetName = builder.getRulesetName();
      reportTitle = builder.getReportTitle();
      assets = builder.getAssets();
      // Receives an unboxed boolean, so no null can arrive in this field.
      includeEdits = builder.getIncludeEdits();
      inspectionLocation = builder.getInspectionLocation();
      officerName = builder.getOfficerName();
      officerBadge = builder.getOfficerBadge();
      contactEmail = builder.getContactEmail();
      dayStartTime = builder.getDayStartTime();
      timeZone = builder.getTimeZone();
      remarks = builder.getRemarks();
      previousHistory = builder.getPreviousHistory();
      users = builder.getUsers();
   }

   public final String getCompanyName() {
      return companyName;
   }

   public final String getCompanyAddress() {
      return companyAddress;
   }

   public final String getCarrierDotNumber() {
      return carrierDotNumber;
   }

   public final String getDriverName() {
      return driverName;
   }

   public final DateTime getReportDate() {
      return reportDate;
   }

   public final String getDriverId() {
      return driverId;
   }

   /**
    * Returns the stored list itself; a caller that modifies it changes what every other holder of
    * that list sees.
    */
   public final List<IDriverHistory> getDriverHistory() {
      return driverHistory;
   }

   public final String getVehicleNumber() {
      return vehicleNumber;
   }

   public final String getVehicleVin() {
      return vehicleVin;
   }

   public final String getEldIdentifier() {
      return eldIdentifier;
   }

   public final String getEldSerial() {
      return eldSerial;
   }

   public final String getEldFirmware() {
      return eldFirmware;
   }

   public final String getOwnerName() {
      return ownerName;
   }

   public final String getRulesetName() {
      return rulesetName;
   }

   public final String getReportTitle() {
      return reportTitle;
   }

   public final Set<IAsset> getAssets() {
      return assets;
   }

   public final boolean getIncludeEdits() {
      return includeEdits;
   }

   public final String getInspectionLocation() {
      return inspectionLocation;
   }

   public final String getOfficerName() {
      return officerName;
   }

   public final String getOfficerBadge() {
      return officerBadge;
   }

   public final String getContactEmail() {
      return contactEmail;
   }

   public final LocalTime getDayStartTime() {
      return dayStartTime;
   }

   public final DateTimeZone getTimeZone() {
      return timeZone;
   }

   public final List<String> getRemarks() {
      return remarks;
   }

   public final List<IDriverHistory> getPreviousHistory() {
      return previousHistory;
   }

   public final Set<IUser> getUsers() {
      return users;
   }

   /**
    * Mutable builder: setters may be called in any order and any number of times, and build() may
    * be called repeatedly, each call producing a new report from the current values.
    */
   public static final class InspectionReportBuilder {

      @NotNull
      private String companyName;
      @NotNull
      private String companyAddress;
      @NotNull
      private String carrierDotNumber;
      @NotNull
      private String driverName;
      @NotNull
      private DateTime reportDate;
      @NotNull
      private String driverId;
      @NotNull
      private List<? extends IDriverHistory> driverHistory;
      @NotNull
      private String vehicleNumber;
      @NotNull
      private String vehicleVin;
      @NotNull
      private String eldSerial;
      @NotNull
      private String eldIdentifier;
      @NotNull
      private String eldFirmware;
      @NotNull
      private String ownerName;
      @NotNull
      private String rulesetName;
      @NotNull
      private String reportTitle;
      @NotNull
      private Set<? extends IAsset> assets;
      /**
       * Starts false by Java default and is the one builder field that cannot hold null.
       */
      private boolean includeEdits;
      @NotNull
      private String inspectionLocation;
      @NotNull
      private String officerName;
      @NotNull
      private String officerBadge;
      @NotNull
      private String contactEmail;
      @NotNull
      private LocalTime dayStartTime;
      @NotNull
      private DateTimeZone timeZone;
      @NotNull
      private List<String> remarks;
      @NotNull
      private List<? extends IDriverHistory> previousHistory;
      @NotNull
      private Set<? extends IUser> users;

      /**
       * These getters are what the report constructor reads from; they return stored values
       * unchanged, so a field that was never set returns null.
       */
      @NotNull
      public final String getCompanyName() {
         return companyName;
      }

      @NotNull
      public final String getCompanyAddress() {
         return companyAddress;
      }

      @NotNull
      public final String getCarrierDotNumber() {
         return carrierDotNumber;
      }

      @NotNull
      public final String getDriverName() {
         return driverName;
      }

      @NotNull
      public final DateTime getReportDate() {
         return reportDate;
      }

      @NotNull
      public final String getDriverId() {
         return driverId;
      }

      @NotNull
      public final List<IDriverHistory> getDriverHistory() {
         // Unchecked cast from the wildcard List<? extends IDriverHistory> to
         // List<IDriverHistory>; it changes only the static type and returns the same instance.
         return (List<IDriverHistory>)driverHistory;
      }

      @NotNull
      public final String getVehicleNumber() {
         return vehicleNumber;
      }

      @NotNull
      public final String getVehicleVin() {
         return vehicleVin;
      }

      @NotNull
      public final String getEldIdentifier() {
         return eldIdentifier;
      }

      @NotNull
      public final String getEldSerial() {
         return eldSerial;
      }

      @NotNull
      public final String getEldFirmware() {
         return eldFirmware;
      }

      @NotNull
      public final String getOwnerName() {
         return ownerName;
      }

      @NotNull
      public final String getRulesetName() {
         return rulesetName;
      }

      @NotNull
      public final String getReportTitle() {
         return reportTitle;
      }

      @NotNull
      public final Set<IAsset> getAssets() {
         // Same unchecked cast pattern as getDriverHistory, applied to the asset set.
         return (Set<IAsset>)assets;
      }

      public final boolean getIncludeEdits() {
         return includeEdits;
      }

      @NotNull
      public final String getInspectionLocation() {
         return inspectionLocation;
      }

      @NotNull
      public final String getOfficerName() {
         return officerName;
      }

      @NotNull
      public final String getOfficerBadge() {
         return officerBadge;
      }

      @NotNull
      public final String getContactEmail() {
         return contactEmail;
      }

      @NotNull
      public final LocalTime getDayStartTime() {
         return dayStartTime;
      }

      @NotNull
      public final DateTimeZone getTimeZone() {
         return timeZone;
      }

      @NotNull
      public final List<String> getRemarks() {
         return remarks;
      }

      @NotNull
      public final List<IDriverHistory> getPreviousHistory() {
         return (List<IDriverHistory>)previousHistory;
      }

      @NotNull
      public final Set<IUser> getUsers() {
         // Same unchecked cast pattern, turning the wildcard user set into Set<IUser> for the
         // report field.
         return (Set<IUser>)users;
      }

      /**
       * Each setter rejects null through checkParameterIsNotNull, which throws before the field is
       * touched, then stores the value and returns this so calls chain; setting the same field
       * twice keeps the last value.
       */
      @NotNull
      public final InspectionReportBuilder setCompanyName(@NotNull String value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         companyName = value;
         return this;
      }

      @NotNull
      public final InspectionReportBuilder setCompanyAddress(@NotNull String value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         companyAddress = value;
         return this;
      }

      @NotNull
      public final InspectionReportBuilder setCarrierDotNumber(@NotNull String value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         carrierDotNumber = value;
         return this;
      }

      @NotNull
      public final InspectionReportBuilder setDriverName(@NotNull String value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         driverName = value;
         return this;
      }

      /**
       * Stores the DateTime as given, with whatever zone it carries; the report's timeZone is a
       * separate value set through setTimeZone.
       */
      @NotNull
      public final InspectionReportBuilder setReportDate(@NotNull DateTime value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         reportDate = value;
         return this;
      }

      @NotNull
      public final InspectionReportBuilder setDriverId(@NotNull String value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         driverId = value;
         return this;
      }

      /**
       * Keeps a reference to the caller's list; the wildcard parameter lets a List of any
       * IDriverHistory subtype be passed.
       */
      @NotNull
      public final InspectionReportBuilder setDriverHistory(@NotNull List<? extends IDriverHistory> value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         driverHistory = value;
         return this;
      }

      @NotNull
      public final InspectionReportBuilder setVehicleNumber(@NotNull String value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         vehicleNumber = value;
         return this;
      }

      @NotNull
      public final InspectionReportBuilder setVehicleVin(@NotNull String value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         vehicleVin = value;
         return this;
      }

      @NotNull
      public final InspectionReportBuilder setEldIdentifier(@NotNull String value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         eldIdentifier = value;
         return this;
      }

      @NotNull
      public final InspectionReportBuilder setEldSerial(@NotNull String value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         eldSerial = value;
         return this;
      }

      @NotNull
      public final InspectionReportBuilder setEldFirmware(@NotNull String value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         eldFirmware = value;
         return this;
      }

      @NotNull
      public final InspectionReportBuilder setOwnerName(@NotNull String value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         ownerName = value;
         return this;
      }

      @NotNull
      public final InspectionReportBuilder setRulesetName(@NotNull String value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         rulesetName = value;
         return this;
      }

      @NotNull
      public final InspectionReportBuilder setReportTitle(@NotNull String value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         reportTitle = value;
         return this;
      }

      /**
       * Accepts a Set of any IAsset subtype and stores that same instance.
       */
      @NotNull
      public final InspectionReportBuilder setAssets(@NotNull Set<? extends IAsset> value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         assets = value;
         return this;
      }

      /**
       * Unlike the other setters it takes a nullable Boolean: a null value makes throwNpe raise a
       * NullPointerException, leaving includeEdits at its earlier value; otherwise the flag is
       * unboxed and stored.
       */
      @NotNull
      public final InspectionReportBuilder setIncludeEdits(@Nullable Boolean value) {
         if (value == null) {
            Intrinsics.throwNpe();
         }
         // Reached only with a non-null value, because the branch above throws for null, so
         // unboxing cannot fail here.
         includeEdits = value.booleanValue();
         return this;
      }

      @NotNull
      public final InspectionReportBuilder setInspectionLocation(@NotNull String value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         inspectionLocation = value;
         return this;
      }

      @NotNull
      public final InspectionReportBuilder setOfficerName(@NotNull String value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         officerName = value;
         return this;
      }

      @NotNull
      public final InspectionReportBuilder setContactEmail(@NotNull String value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         contactEmail = value;
         return this;
      }

      /**
       * Stores the Joda LocalTime as given; no range or consistency check is made against
       * timeZone.
       */
      @NotNull
      public final InspectionReportBuilder setDayStartTime(@NotNull LocalTime value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         dayStartTime = value;
         return this;
      }

      @NotNull
      public final InspectionReportBuilder setTimeZone(@NotNull DateTimeZone value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         timeZone = value;
         return this;
      }

      /**
       * An empty list is accepted and stored as is, which differs from never calling this setter,
       * where getRemarks yields null.
       */
      @NotNull
      public final InspectionReportBuilder setRemarks(@NotNull List<String> value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         remarks = value;
         return this;
      }

      /**
       * Wildcard-typed like setDriverHistory and likewise stored by reference.
       */
      @NotNull
      public final InspectionReportBuilder setPreviousHistory(@NotNull List<? extends IDriverHistory> value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         previousHistory = value;
         return this;
      }

      /**
       * Accepts a Set of any IUser subtype; getUsers later returns it cast to Set<IUser>.
       */
      @NotNull
      public final InspectionReportBuilder setUsers(@NotNull Set<? extends IUser> value) {
         Intrinsics.checkParameterIsNotNull(value, "value");
         users = value;
         return this;
      }

      /**
       * Each call constructs a new report from the values held now; calling it again after more
       * setter calls gives a second report, and both may share the same collection instances.
       */
      @NotNull
      public final InspectionReport build() {
         return new InspectionReport(this);
      }
   }
}
