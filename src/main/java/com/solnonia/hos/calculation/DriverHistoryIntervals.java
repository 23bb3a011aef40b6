/*
 * Derives time spans from a driver's history records and measures how much of a given interval
 * falls outside a history's agriculture spans. remarkIntervals walks the list in its given order
 * and pairs an active remark whose note reports the Agricultural exception added with the next one
 * reporting it removed. overlapDuration takes one history record's own agriculture spans and
 * subtracts their overlap from an interval. The two private helpers classify a remark only by
 * searching its note text, and the class is a stateless singleton reached through INSTANCE.
 */
package com.solnonia.hos.calculation;

import com.solnonia.hos.clock.TimeFormatter;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.impl.HosException;
import com.solnonia.hos.model.impl.RecordStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.ReadableDuration;
import org.joda.time.ReadableInstant;
import org.joda.time.ReadableInterval;

public final class DriverHistoryIntervals {
   public static final DriverHistoryIntervals INSTANCE = new DriverHistoryIntervals();

   private DriverHistoryIntervals() {
   }

   public final List<Interval> remarkIntervals(List<? extends IDriverHistory> hosList) {
      Intrinsics.checkParameterIsNotNull(hosList, "hosList");
      ArrayList<Interval> intervals = new ArrayList<>();
      // null means no span is currently open; a non-null value is the start of the open span.
      DateTime start = (DateTime)null;
      Iterator<? extends IDriverHistory> iterator = hosList.iterator();

      while (iterator.hasNext()) {
         IDriverHistory history = iterator.next();
         // Inactive records and non-remark events are skipped entirely.
         if (history.getRecordStatus() == RecordStatus.Active && history.getEventType() == EventType.Remark) {
            // A second Added remark while a span is open is ignored, so the span keeps its
            // earliest start.
            if (this.isAddedRemark(history) && start == null) {
               start = history.getEventTime();
            }

            // This runs after the start step, so a note containing both words opens and closes a
            // zero-length span at its own time. A Removed remark with no open span is ignored. The
            // list is not sorted here, and Joda's Interval constructor throws if the end comes
            // before the start.
            if (start != null && this.isRemovedRemark(history)) {
               DateTime end = history.getEventTime();
               intervals.add(new Interval((ReadableInstant)start, (ReadableInstant)end));
               start = (DateTime)null;
            }
         }
      }

      // An interval that was never closed runs until the maximum date
      if (start != null) {
         TimeFormatter timeFormatter = TimeFormatter.INSTANCE;
         DateTime maxDate = timeFormatter.getMaxDate();
         intervals.add(new Interval((ReadableInstant)start, (ReadableInstant)maxDate));
      }

      return intervals;
   }

   /**
    * Without the agriculture exception, the whole interval length is returned. Otherwise the
    * result is zero when one span fully contains the interval, and else the interval length minus
    * the summed overlaps. Example: an interval from 10:00 to 14:00 with spans 9:00–11:00 and
    * 13:00–13:30 overlaps 1h plus 30m, giving 2h30m.
    */
   public final Duration overlapDuration(IDriverHistory history, Interval intervalToShorten) {
      Intrinsics.checkParameterIsNotNull(history, "history");
      Intrinsics.checkParameterIsNotNull(intervalToShorten, "intervalToShorten");
      Duration result;
      if (!history.isAgricultureException()) {
         result = intervalToShorten.toDuration();
         Intrinsics.checkExpressionValueIsNotNull(result, "intervalToShorten.toDuration()");
      } else {
         Iterable<Interval> historyIntervals = (Iterable<Interval>)history.getAgricultureSpans();
         boolean fullyContained;
         // An empty span collection cannot contain the interval, and the overlap loop below then
         // adds nothing, so the full length is returned.
         if (historyIntervals instanceof Collection && ((Collection)historyIntervals).isEmpty()) {
            fullyContained = false;
         } else {
            Iterator<Interval> containIterator = historyIntervals.iterator();
            fullyContained = false;

            while (containIterator.hasNext()) {
               if (containIterator.next().contains((ReadableInterval)intervalToShorten)) {
                  fullyContained = true;
                  break;
               }
            }
         }

         if (fullyContained) {
            result = Duration.ZERO;
            Intrinsics.checkExpressionValueIsNotNull(result, "Duration.ZERO");
         } else {
            result = Duration.ZERO;
            Iterator<Interval> overlapIterator = historyIntervals.iterator();

            while(overlapIterator.hasNext()) {
               Interval historyInterval = overlapIterator.next();
               Duration overlapLength;
               // Joda returns null when the intervals do not overlap, which includes intervals
               // that merely abut.
               Interval overlap = historyInterval.overlap((ReadableInterval)intervalToShorten);
               if (overlap != null) {
                  overlapLength = overlap.toDuration();
                  if (overlapLength != null) {
                     result = result.plus((ReadableDuration)overlapLength);
                     continue;
                  }
               }

               // A span with no overlap adds zero to the sum.
               overlapLength = Duration.ZERO;
               result = result.plus((ReadableDuration)overlapLength);
            }

            Duration fullDuration = intervalToShorten.toDuration();
            Duration sumOverlappedDuration = result;
            result = fullDuration.minus((ReadableDuration)sumOverlappedDuration);
            Intrinsics.checkExpressionValueIsNotNull(result, "intervalToShorten.toDura\u2026us(sumOverlappedDuration)");
         }
      }

      return result;
   }

   private final boolean isAddedRemark(IDriverHistory history) {
      String comment = history.getNote();
      boolean added;
      // Case-sensitive substring search: the note must contain both the word Added and the
      // Agricultural enum's toString text, anywhere and in any order.
      if (history.getEventType() == EventType.Remark && StringsKt.contains((CharSequence)comment, (CharSequence)"Added", false) && StringsKt.contains((CharSequence)comment, (CharSequence)HosException.Agricultural.toString(), false)) {
         added = true;
      } else {
         added = false;
      }

      return added;
   }

   private final boolean isRemovedRemark(IDriverHistory history) {
      String comment = history.getNote();
      boolean removed;
      // Mirrors isAddedRemark with the word Removed; a note containing both words matches both
      // helpers.
      if (history.getEventType() == EventType.Remark && StringsKt.contains((CharSequence)comment, (CharSequence)"Removed", false) && StringsKt.contains((CharSequence)comment, (CharSequence)HosException.Agricultural.toString(), false)) {
         removed = true;
      } else {
         removed = false;
      }

      return removed;
   }
}
