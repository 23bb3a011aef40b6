/*
 * Sums how much of the window from beginTime to endTime a driver's history spends in five duty
 * buckets: drive, off duty, sleeper, on duty and waiting at a well site. The constructor walks the
 * history once. It splits the window at each counted event's time, truncated to the minute, and
 * charges every slice to the status in force before that split. DriverHistoryIntervals measures
 * how much of each slice the event covers. mapEventType folds types together when
 * treatDrivingAsOnDuty is set, and the getters only expose the finished totals.
 */
package com.solnonia.hos.clock;

import com.solnonia.hos.calculation.DriverHistoryIntervals;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.impl.RecordStatus;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.ReadableDuration;
import org.joda.time.ReadableInstant;

public final class DutyTotals {
    /**
     * Each total is fixed in the constructor. A slice whose status matches none of the five
     * classification branches adds to no total.
     */
    private final Duration driveTime;
    private final Duration offDutyTime;
    private final Duration sleepTime;
    private final Duration onDutyTime;
    private final Duration waitingAtWellSiteTime;
    private final boolean treatDrivingAsOnDuty;

    public final Duration getDriveTime() {
        return this.driveTime;
    }

    public final Duration getOffDutyTime() {
        return this.offDutyTime;
    }

    public final Duration getOnDutyTime() {
        return this.onDutyTime;
    }

    public final Duration getSleepTime() {
        return this.sleepTime;
    }

    public final Duration getWaitingAtWellSiteTime() {
        return this.waitingAtWellSiteTime;
    }

    /**
     * Sum of the five buckets. It can come out shorter than endTime minus beginTime, because
     * slices whose status falls into no branch of the classification are not counted anywhere.
     */
    public final Duration getTotalTime() {
        Duration total = this.driveTime.plus((ReadableDuration) this.offDutyTime)
                .plus((ReadableDuration) this.onDutyTime).plus((ReadableDuration) this.sleepTime)
                .plus((ReadableDuration) this.waitingAtWellSiteTime);
        Intrinsics.checkExpressionValueIsNotNull(total, "driveTime + offDutyTime …e + waitingAtWellSiteTime");
        return total;
    }

    /**
     * Instantiates a new Duty totals.
     *
     * @param historyList List of history
     * @param beginTime   Begin time
     * @param endTime     End time
     * @param treatDrivingAsOnDuty Whether driving counts as on duty and sleeper or waiting time as off duty
     */
    public DutyTotals(List<? extends IDriverHistory> historyList, DateTime beginTime,
                      DateTime endTime, boolean treatDrivingAsOnDuty) {
        Intrinsics.checkParameterIsNotNull(historyList, "historyList");
        Intrinsics.checkParameterIsNotNull(beginTime, "beginTime");
        Intrinsics.checkParameterIsNotNull(endTime, "endTime");
        // Assigned before anything else because mapEventType, called a few lines below, reads it.
        this.treatDrivingAsOnDuty = treatDrivingAsOnDuty;
        Duration calcDriveTime = Duration.ZERO;
        Duration calcOffDutyTime = Duration.ZERO;
        Duration calcOnDutyTime = Duration.ZERO;
        Duration calcSleepTime = Duration.ZERO;
        Duration calcWaitingAtWellSiteTime = Duration.ZERO;
        // With an empty list no slice is ever charged, so every total stays zero.
        if (!((Collection) historyList).isEmpty()) {
            // The first entry's mapped type is used until a qualifying event replaces it.
            IDriverHistory priorEvent = historyList.get(0);
            EventType priorType = this.mapEventType(priorEvent.getEventType());
            // periodStart marks where the next uncharged slice begins. Because of the clamp below,
            // it only ever moves forward.
            DateTime periodStart = beginTime;
            Iterator<? extends IDriverHistory> iterator = historyList.iterator();

            Duration durationInPeriod;
            while (true) {
                if (iterator.hasNext()) {
                    IDriverHistory event = iterator.next();
                    // Inactive records and entries that are not duty statuses neither split the
                    // window nor change the status in force.
                    if (event.getRecordStatus() != RecordStatus.Active || !event.isActiveDutyStatus()) {
                        continue;
                    }

                    DateTime timeEventEnded = event.getEventTime();
                    // Events before the window only decide which status is in force at beginTime.
                    // The last such event wins, and no time is charged for it.
                    if (timeEventEnded.compareTo((ReadableInstant) beginTime) < 0) {
                        priorType = this.mapEventType(event.getEventType());
                        priorEvent = event;
                        continue;
                    }

                    // An event at or after endTime fails this test and ends the walk through the
                    // tail step below, so entries after it are never looked at.
                    if (endTime.compareTo((ReadableInstant) timeEventEnded) > 0) {
                        // Truncating aligns slice edges to whole minutes. For example, an event at
                        // 10:15:40 closes the prior slice at 10:15:00, and the next slice starts
                        // there.
                        DateTime periodEnd = TimeFormatter.INSTANCE.truncateToMinute(timeEventEnded);
                        // Two events in the same minute could otherwise give an end before the
                        // start, and Joda's Interval rejects that.
                        if (periodEnd.isBefore((ReadableInstant) periodStart)) {
                            periodEnd = periodStart;
                        }
                        durationInPeriod = DriverHistoryIntervals.INSTANCE
                                .overlapDuration(priorEvent, new Interval((ReadableInstant) periodStart, (ReadableInstant) periodEnd));
                        // Classification checks the prior event's flags as well as its mapped
                        // type. A yard-moves flag always lands in on duty, personal conveyance
                        // lands in off duty even for a Driving type, and a type matching no branch
                        // adds nothing.
                        if (priorType == EventType.Driving && !priorEvent.isPersonalConveyance() && !priorEvent.isYardMoves()) {
                            calcDriveTime = calcDriveTime.plus((ReadableDuration) durationInPeriod);
                        } else if ((priorType.isOffDutyOrPersonalUse() || priorEvent.isPersonalConveyance()) && !priorEvent.isYardMoves()) {
                            calcOffDutyTime = calcOffDutyTime.plus((ReadableDuration) durationInPeriod);
                        } else if (priorType == EventType.Sleeper && !priorEvent.isYardMoves()) {
                            calcSleepTime = calcSleepTime.plus((ReadableDuration) durationInPeriod);
                        } else if (priorType.isOnDutyOrYardMoves() || priorEvent.isYardMoves()) {
                            calcOnDutyTime = calcOnDutyTime.plus((ReadableDuration) durationInPeriod);
                        } else if (priorType == EventType.WaitingAtSite) {
                            calcWaitingAtWellSiteTime = calcWaitingAtWellSiteTime.plus((ReadableDuration) durationInPeriod);
                        }

                        // A Remark still splits the window at its time but does not replace the
                        // status, so the slice after it is charged to the same prior event.
                        EventType remarkCode = event.getEventType();
                        if (remarkCode != EventType.Remark) {
                            priorType = this.mapEventType(remarkCode);
                            priorEvent = event;
                        }

                        periodStart = periodEnd;
                        continue;
                    }
                }

                // Tail slice from the last split to endTime. It is reached either when the list
                // runs out or when an event at or after endTime is met. If beginTime is after
                // endTime, constructing this Interval throws.
                durationInPeriod = DriverHistoryIntervals.INSTANCE.overlapDuration(priorEvent,
                        new Interval((ReadableInstant) periodStart, (ReadableInstant) endTime));
                // Same classification as inside the loop; a change to one branch set has to be
                // made to both.
                if (priorType == EventType.Driving && !priorEvent.isPersonalConveyance() && !priorEvent.isYardMoves()) {
                    calcDriveTime = calcDriveTime.plus((ReadableDuration) durationInPeriod);
                } else if ((priorType.isOffDutyOrPersonalUse() || priorEvent.isPersonalConveyance()) && !priorEvent.isYardMoves()) {
                    calcOffDutyTime = calcOffDutyTime.plus((ReadableDuration) durationInPeriod);
                } else if (priorType == EventType.Sleeper && !priorEvent.isYardMoves()) {
                    calcSleepTime = calcSleepTime.plus((ReadableDuration) durationInPeriod);
                } else if (priorType.isOnDutyOrYardMoves() || priorEvent.isYardMoves()) {
                    calcOnDutyTime = calcOnDutyTime.plus((ReadableDuration) durationInPeriod);
                } else if (priorType == EventType.WaitingAtSite) {
                    calcWaitingAtWellSiteTime = calcWaitingAtWellSiteTime.plus((ReadableDuration) durationInPeriod);
                }
                break;
            }
        }

        this.driveTime = calcDriveTime;
        this.offDutyTime = calcOffDutyTime;
        this.sleepTime = calcSleepTime;
        this.onDutyTime = calcOnDutyTime;
        this.waitingAtWellSiteTime = calcWaitingAtWellSiteTime;
    }

    /**
     * Types pass through unmapped, as with treatDrivingAsOnDuty false.
     */
    public DutyTotals(List<? extends IDriverHistory> historyList, DateTime beginTime, DateTime endTime) {
        this(historyList, beginTime, endTime, false);
    }

    // Default-argument entry point: bit 8 of mask selects the default for treatDrivingAsOnDuty.
    public DutyTotals(List historyList, DateTime beginTime, DateTime endTime,
                      boolean treatDrivingAsOnDuty, int mask, DefaultConstructorMarker marker) {
        this(historyList, beginTime, endTime, (mask & 8) != 0 ? false : treatDrivingAsOnDuty);
    }

    /**
     * With treatDrivingAsOnDuty, Driving becomes OnDuty, and WaitingAtSite and Sleeper become
     * OffDuty. Every status type in the constructor passes through here, so in that mode the
     * drive, sleep and waiting totals always stay zero. Without the flag, types pass through
     * unchanged.
     */
    private final EventType mapEventType(EventType eventType) {
        if (this.treatDrivingAsOnDuty) {
            if (eventType == EventType.Driving) {
                eventType = EventType.OnDuty;
            } else if (eventType == EventType.WaitingAtSite || eventType == EventType.Sleeper) {
                eventType = EventType.OffDuty;
            }
        }

        return eventType;
    }
}
