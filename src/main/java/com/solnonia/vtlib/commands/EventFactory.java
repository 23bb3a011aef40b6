/*
 * Builds the library's event and command objects from a user session, vehicle bus data and, for
 * nearly every kind, an event time. Most instance methods check their object arguments for null
 * and then pass them, in the order received, to a single constructor. The class holds no fields,
 * so any instance serves any caller and the calls need no particular order. Four static helpers
 * take a bit mask that marks an omitted note or location. They put empty strings in place of the
 * marked arguments and forward to the matching instance method, but throw instead when their last
 * argument is non-null.
 */
package com.solnonia.vtlib.commands;

import com.solnonia.geo.StateBoundaries;
import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.impl.HosException;
import com.solnonia.hos.model.impl.OdometerSource;
import com.solnonia.hos.model.impl.RecordOrigin;
import com.solnonia.vtlib.commands.vehicle.AssetEvent;
import com.solnonia.vtlib.commands.vehicle.AssetMoveEvent;
import com.solnonia.vtlib.commands.vehicle.DriveEvent;
import com.solnonia.vtlib.commands.vehicle.OnDutyEvent;
import com.solnonia.vtlib.commands.vehicle.YardMoveEvent;
import com.solnonia.vtlib.commands.driver.DriverBreakEvent;
import com.solnonia.vtlib.commands.driver.DriverClearYardMovesEvent;
import com.solnonia.vtlib.commands.driver.DriverLocationEvent;
import com.solnonia.vtlib.commands.driver.DriverLoginEvent;
import com.solnonia.vtlib.commands.driver.DriverOffDutyEvent;
import com.solnonia.vtlib.commands.driver.DriverOnDutyEvent;
import com.solnonia.vtlib.commands.driver.DriverPersonalUseEvent;
import com.solnonia.vtlib.commands.driver.DriverRestEvent;
import com.solnonia.vtlib.commands.driver.DriverSleeperEvent;
import com.solnonia.vtlib.commands.driver.DriverWaitingEvent;
import com.solnonia.vtlib.commands.driver.DriverYardMoveEvent;
import com.solnonia.vtlib.commands.driver.NoteEvent;
import com.solnonia.vtlib.commands.malfunction.AddMalfunctionEvent;
import com.solnonia.vtlib.commands.malfunction.ClearMalfunctionCommand;
import com.solnonia.vtlib.commands.log.AddExceptionsEvent;
import com.solnonia.vtlib.commands.log.CountryChangeEvent;
import com.solnonia.vtlib.commands.log.DailyLogEvent;
import com.solnonia.vtlib.commands.log.DailyRemarkSubmitter;
import com.solnonia.vtlib.commands.log.DriverAnnotationEvent;
import com.solnonia.vtlib.commands.log.DriverCertifyEvent;
import com.solnonia.vtlib.commands.log.DriverLogEvent;
import com.solnonia.vtlib.commands.log.DriverSubmitEvent;
import com.solnonia.vtlib.commands.log.EngineEvent;
import com.solnonia.vtlib.commands.log.RemoveExceptionsEvent;
import com.solnonia.vtlib.commands.log.StateChangeEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.asset.AssetTable;
import com.solnonia.vtlib.provider.asset.DriverHistoryDao;
import com.solnonia.vtlib.util.DriverDailyManager;

import java.util.EnumSet;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public class EventFactory {
   /**
    * The null checks run in parameter order and throw at the first failure, so when several
    * arguments are null the error names userSession first. No event is constructed unless all
    * three checks pass.
    */
   public final DriveEvent createDriveEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      return new DriveEvent(userSession, vbusData, eventTime);
   }

   /**
    * Each call returns a new object and nothing is cached, so two calls with equal arguments give
    * two distinct OnDutyEvent instances.
    */
   @NotNull
   public final OnDutyEvent createOnDutyEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      return new OnDutyEvent(userSession, vbusData, eventTime);
   }

   /**
    * Takes the same three arguments as createDriveEvent and createOnDutyEvent. The method name
    * alone decides which event type comes back.
    */
   @NotNull
   public final YardMoveEvent createYardMoveEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      return new YardMoveEvent(userSession, vbusData, eventTime);
   }

   /**
    * The asset table is passed to the event as the reference the caller gave. The factory has no
    * fields, so it neither keeps the table nor manages its lifetime.
    */
   @NotNull
   public final AssetEvent createAssetEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull AssetTable assetDbHelper, @NotNull DateTime eventTime) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(assetDbHelper, "assetDbHelper");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      return new AssetEvent(userSession, vbusData, assetDbHelper, eventTime);
   }

   /**
    * Takes the same four arguments, in the same order, as createAssetEvent. Callers choose between
    * an AssetEvent and an AssetMoveEvent by method, not by arguments.
    */
   @NotNull
   public final AssetMoveEvent createAssetMoveEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull AssetTable assetDbHelper, @NotNull DateTime eventTime) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(assetDbHelper, "assetDbHelper");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      return new AssetMoveEvent(userSession, vbusData, assetDbHelper, eventTime);
   }

   /**
    * The note must be supplied here, because no defaulting helper exists for this method. A null
    * note throws, while an empty note passes the check.
    */
   @NotNull
   public final NoteEvent createNoteEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime, @NotNull String note) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      Intrinsics.checkParameterIsNotNull(note, "note");
      return new NoteEvent(userSession, vbusData, eventTime, note);
   }

   // $FF: synthetic method
   public static DriverClearYardMovesEvent createDriverClearYardMovesEvent$default(EventFactory factory, IUserSession userSession, VbusData vbusData, DateTime eventTime, String note, int defaultsMask, Object marker) {
      // A non-null marker makes the helper throw at once, before the mask is read, so callers pass
      // null to get the defaulting behaviour.
      if(marker != null) {
         throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: createDriverClearYardMovesEvent");
      } else {
         // The mask bit worth 8 stands for note, the fourth argument after the factory. For
         // example, a mask of 8 swaps whatever note was passed for an empty string, while a mask
         // of 0 or 7 leaves the note as given.
         if((defaultsMask & 8) != 0) {
            note = "";
         }

         // The forwarded call still runs its null checks, so a null note with bit 8 clear fails
         // there rather than here.
         return factory.createDriverClearYardMovesEvent(userSession, vbusData, eventTime, note);
      }
   }

   /**
    * Receives either the caller's own note or the empty one filled in by
    * createDriverClearYardMovesEvent$default. Both routes end in this one constructor call.
    */
   @NotNull
   public final DriverClearYardMovesEvent createDriverClearYardMovesEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime, @NotNull String note) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      Intrinsics.checkParameterIsNotNull(note, "note");
      return new DriverClearYardMovesEvent(userSession, vbusData, eventTime, note);
   }

   /**
    * Break and rest events are built from the session, bus data and time only, with no note or
    * location.
    */
   @NotNull
   public final DriverBreakEvent createDriverBreakEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      return new DriverBreakEvent(userSession, vbusData, eventTime);
   }

   @NotNull
   public final DriverRestEvent createDriverRestEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      return new DriverRestEvent(userSession, vbusData, eventTime);
   }

   /**
    * Eleven parameters include lat, lon and accuracy as doubles, and location and note as strings.
    * The checks guard only object arguments, so swapped doubles, or a swapped location and note,
    * still compile and pass. odoSource has no check, so a null odometer source reaches the
    * constructor as given.
    */
   @NotNull
   public final DriverLocationEvent createDriverLocationEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, boolean wasOnline, @NotNull EventType eventType, double lat, double lon, @NotNull String location, @NotNull String note, double accuracy, OdometerSource odoSource, @NotNull DateTime eventTime) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(eventType, "eventType");
      Intrinsics.checkParameterIsNotNull(location, "location");
      Intrinsics.checkParameterIsNotNull(note, "note");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      // The constructor receives a fixed empty string between eventType and lat, which no caller
      // of this method can set. wasOnline, the three doubles and odoSource are forwarded
      // unchecked.
      return new DriverLocationEvent(userSession, vbusData, wasOnline, eventType, "", lat, lon, location, note, accuracy, odoSource, eventTime);
   }

   // $FF: synthetic method
   public static DriverOffDutyEvent createDriverOffDutyEvent$default(EventFactory factory, IUserSession userSession, VbusData vbusData, String note, DateTime eventTime, int defaultsMask, Object marker) {
      // As in the other helpers, a non-null marker throws before any argument is touched.
      if(marker != null) {
         throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: createDriverOffDutyEvent");
      } else {
         // Here note is the third argument after the factory, so its bit is worth 4, not 8 as in
         // the clear-yard-moves helper. A mask of 4 yields an empty note, and eventTime, which
         // follows note, has no default.
         if((defaultsMask & 4) != 0) {
            note = "";
         }

         return factory.createDriverOffDutyEvent(userSession, vbusData, note, eventTime);
      }
   }

   /**
    * Note comes before eventTime here, the reverse of createNoteEvent and
    * createDriverClearYardMovesEvent, where the time comes first.
    */
   @NotNull
   public final DriverOffDutyEvent createDriverOffDutyEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull String note, @NotNull DateTime eventTime) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(note, "note");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      return new DriverOffDutyEvent(userSession, vbusData, note, eventTime);
   }

   /**
    * Has the same parameters in the same order as createDriverOffDutyEvent but no defaulting
    * helper, so callers must always pass a note.
    */
   @NotNull
   public final DriverSleeperEvent createDriverSleeperEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull String note, @NotNull DateTime eventTime) {
      return new DriverSleeperEvent(userSession, vbusData, note, eventTime);
   }

   /**
    * Builds a DriverOnDutyEvent, whereas createOnDutyEvent builds an OnDutyEvent from the same
    * three arguments, so the two are not interchangeable.
    */
   @NotNull
   public final DriverOnDutyEvent createDriverOnDutyEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      return new DriverOnDutyEvent(userSession, vbusData, eventTime);
   }

   /**
    * Follows the note-then-time order of the off-duty and sleeper builders. A null note throws,
    * while an empty one is accepted.
    */
   @NotNull
   public final DriverPersonalUseEvent createDriverPersonalUseEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull String note, @NotNull DateTime eventTime) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(note, "note");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      return new DriverPersonalUseEvent(userSession, vbusData, note, eventTime);
   }

   /**
    * location comes before note here and in createStartYardMovesEvent, but createRemarkEvent takes
    * note before location. Both are Strings, so a swapped call still compiles.
    */
   @NotNull
   public final DriverYardMoveEvent createStartPersonalUseEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime, @NotNull String location, @NotNull String note) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      Intrinsics.checkParameterIsNotNull(location, "location");
      Intrinsics.checkParameterIsNotNull(note, "note");
      // The object returned is a DriverYardMoveEvent, built from location and note in the order
      // received.
      return new DriverYardMoveEvent(userSession, vbusData, eventTime, location, note);
   }

   /**
    * Uses the same note-then-time order as the off-duty, sleeper and personal-use builders, so all
    * four share one argument layout.
    */
   @NotNull
   public final DriverWaitingEvent createDriverWaitingEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull String note, @NotNull DateTime eventTime) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(note, "note");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      return new DriverWaitingEvent(userSession, vbusData, note, eventTime);
   }

   /**
    * Same location-then-note order as createStartPersonalUseEvent. Only null is refused, so empty
    * strings pass.
    */
   @NotNull
   public final DriverLoginEvent createStartYardMovesEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime, @NotNull String location, @NotNull String note) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      Intrinsics.checkParameterIsNotNull(location, "location");
      Intrinsics.checkParameterIsNotNull(note, "note");
      // The returned type is DriverLoginEvent, built from the same five arguments, in the same
      // order, that createStartPersonalUseEvent passes to its own constructor.
      return new DriverLoginEvent(userSession, vbusData, eventTime, location, note);
   }

   // $FF: synthetic method
   public static AddMalfunctionEvent createAddMalfunctionEvent$default(EventFactory factory, IUserSession userSession, VbusData vbusData, EventType eventType, String note, DateTime eventTime, int defaultsMask, Object marker) {
      // A non-null marker throws here before the mask is examined.
      if(marker != null) {
         throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: createAddMalfunctionEvent");
      } else {
         // eventType sits third after the factory, which pushes note to bit 8. A mask of 4 would
         // mark eventType, but this helper has no default for it, so eventType always stays as
         // passed.
         if((defaultsMask & 8) != 0) {
            note = "";
         }

         return factory.createAddMalfunctionEvent(userSession, vbusData, eventType, note, eventTime);
      }
   }

   /**
    * Beyond requiring a non-null eventType, the factory places no limit on which event type is
    * paired with the malfunction.
    */
   @NotNull
   public final AddMalfunctionEvent createAddMalfunctionEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull EventType eventType, @NotNull String note, @NotNull DateTime eventTime) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(eventType, "eventType");
      Intrinsics.checkParameterIsNotNull(note, "note");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      return new AddMalfunctionEvent(userSession, vbusData, eventType, note, eventTime);
   }

   /**
    * Builds a ClearMalfunctionCommand and fixes its record origin to RecordOrigin.Auto. None of
    * the parameters lets a caller choose another origin.
    */
   @NotNull
   public final ClearMalfunctionCommand createMalfunctionEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull EldMalfunction eldMalfunction, @NotNull DateTime eventTime) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(eldMalfunction, "eldMalfunction");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      return new ClearMalfunctionCommand(userSession, vbusData, eldMalfunction, eventTime, RecordOrigin.Auto);
   }

   /**
    * Engine events need only the session, bus data and time, with no note or location.
    */
   @NotNull
   public final EngineEvent createEngineEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      return new EngineEvent(userSession, vbusData, eventTime);
   }

   /**
    * Same three-argument shape as createEngineEvent, but it returns a DriverLogEvent.
    */
   @NotNull
   public final DriverLogEvent createDriverLogEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      return new DriverLogEvent(userSession, vbusData, eventTime);
   }

   /**
    * The EnumSet reference is passed on without any copy made by this method. An empty set passes
    * the null check and is forwarded like any other.
    */
   @NotNull
   public final AddExceptionsEvent createAddExceptionsEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime, @NotNull EnumSet<HosException> addedExceptions) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      Intrinsics.checkParameterIsNotNull(addedExceptions, "addedExceptions");
      return new AddExceptionsEvent(userSession, vbusData, eventTime, addedExceptions);
   }

   /**
    * Mirrors createAddExceptionsEvent with the removed set. An empty set is accepted here as well.
    */
   @NotNull
   public final RemoveExceptionsEvent createRemoveExceptionsEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime, @NotNull EnumSet<HosException> removedExceptions) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      Intrinsics.checkParameterIsNotNull(removedExceptions, "removedExceptions");
      return new RemoveExceptionsEvent(userSession, vbusData, eventTime, removedExceptions);
   }

   /**
    * The new location comes before the previous one, and both are StateBoundaries, so swapped
    * arguments compile and pass the checks. Each of the two is checked for null separately.
    */
   @NotNull
   public final StateChangeEvent createStateChangeEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime, @NotNull StateBoundaries newStateCounty, @NotNull StateBoundaries previousStateCountry) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      Intrinsics.checkParameterIsNotNull(newStateCounty, "newStateCounty");
      Intrinsics.checkParameterIsNotNull(previousStateCountry, "previousStateCountry");
      return new StateChangeEvent(userSession, vbusData, eventTime, newStateCounty, previousStateCountry);
   }

   /**
    * Only the new country is taken; unlike createStateChangeEvent, there is no previous value to
    * pass.
    */
   @NotNull
   public final CountryChangeEvent createCountryChangeEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime, @NotNull Country country) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      Intrinsics.checkParameterIsNotNull(country, "country");
      return new CountryChangeEvent(userSession, vbusData, eventTime, country);
   }

   /**
    * This is the only builder without an event time. wasOnline is a primitive and is not checked.
    * The daily manager and history DAO are forwarded with action, whose type is nested in
    * DailyLogEvent.
    */
   @NotNull
   public final DailyLogEvent createDailyLogEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DailyLogEvent.DailyLogAction action, boolean wasOnline, @NotNull DriverDailyManager driverDailyUtil, @NotNull DriverHistoryDao driverHistoryDbHelper) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(action, "action");
      Intrinsics.checkParameterIsNotNull(driverDailyUtil, "driverDailyUtil");
      Intrinsics.checkParameterIsNotNull(driverHistoryDbHelper, "driverHistoryDbHelper");
      return new DailyLogEvent(userSession, vbusData, action, wasOnline, driverDailyUtil, driverHistoryDbHelper);
   }

   /**
    * Submit and certify events share the plain session, bus data and time shape, and differ only
    * in the type returned.
    */
   @NotNull
   public final DriverSubmitEvent createDriverSubmitEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      return new DriverSubmitEvent(userSession, vbusData, eventTime);
   }

   @NotNull
   public final DriverCertifyEvent createDriverCertifyEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      return new DriverCertifyEvent(userSession, vbusData, eventTime);
   }

   // $FF: synthetic method
   public static DailyRemarkSubmitter createRemarkEvent$default(EventFactory factory, IUserSession userSession, VbusData vbusData, String note, String location, DateTime eventTime, int defaultsMask, Object marker) {
      // A non-null marker stops the helper before either string is defaulted.
      if(marker != null) {
         throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: createRemarkEvent");
      } else {
         // Bit 4 marks note and bit 8 marks location. A mask of 12 empties both, 4 empties only
         // the note, and 8 empties only the location. No bit is tested for eventTime, so the time
         // must always be supplied.
         if((defaultsMask & 4) != 0) {
            note = "";
         }

         if((defaultsMask & 8) != 0) {
            location = "";
         }

         return factory.createRemarkEvent(userSession, vbusData, note, location, eventTime);
      }
   }

   /**
    * An empty note and an empty location from the helper both pass the checks, so a remark can be
    * built with neither filled in.
    */
   @NotNull
   public final DailyRemarkSubmitter createRemarkEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull String note, @NotNull String location, @NotNull DateTime eventTime) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(note, "note");
      Intrinsics.checkParameterIsNotNull(location, "location");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      return new DailyRemarkSubmitter(userSession, vbusData, note, location, eventTime);
   }

   /**
    * Annotation events take the session, bus data and time only, with any further data left to the
    * event type itself.
    */
   @NotNull
   public final DriverAnnotationEvent createDriverAnnotationEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
      Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
      return new DriverAnnotationEvent(userSession, vbusData, eventTime);
   }
}
