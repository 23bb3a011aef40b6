/*
 * Dialog base that shows a time-remaining clock and redraws it on a repeating timer. A Handler
 * posts a delayed message, and handleMessage answers it by calling refreshUi and posting the next
 * one. Redraws therefore repeat at timerIntervalUIUpdate until onPause, cancel or dismiss clear
 * the queue. Subclasses override refreshUi and call updateArcProgress to paint an ArcProgress,
 * whose color comes from percentage or absolute time steps. A country preference change also
 * triggers a redraw while the dialog is resumed.
 */
package com.solnonia.vtlib.util;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.hos.clock.TimeFormatter;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.circularprogressbar.ArcProgress;
import com.solnonia.vtlib.model.OnUserPreferenceChangeListener;

import java.util.Iterator;
import java.util.List;

import org.joda.time.Duration;

public class TimeRemainingDialog extends BaseDialogFragment implements Handler.Callback {

    /**
     * Created with the fragment, so it delivers messages on the looper of the thread that
     * constructed it.
     */
    private final Handler handler = new Handler(this);
    /**
     * Never assigned, so it stays 0; cancelUiUpdates clears every message regardless of id.
     */
    private int TIMER_ID_UI_UPDATE;
    private Duration timerIntervalUIUpdate;
    private final int disabledStateColor;
    private final List<Integer> colorSet;
    private final List<Integer> percentageStepSet;
    private final List<Duration> timeStepSet;

    /**
     * Seconds are cast to int. The arc is colored only when its state is 1; otherwise it keeps the
     * disabled color.
     */
    protected final void updateArcProgress(ArcProgress arcProgressClock, Duration timeMax, Duration timeLeft, String bottomSubText, boolean usePercentage) {
        int maxTimeSeconds = (int) timeMax.getStandardSeconds();
        int timeLeftSeconds = (int) timeLeft.getStandardSeconds();
        int color = this.disabledStateColor;
        if (arcProgressClock.getState() == 1) {
            // The index of the first matching step selects the color
            int level = 0;
            if (usePercentage) {
                float maxSeconds = (float) maxTimeSeconds;
                // This reduces to time left over the maximum as a percent: 9900 of 39600 seconds
                // gives 25, which meets the first step, so red; 20000 gives about 50.5, past 50,
                // so green. Values over 100, or a zero maximum, match no step and keep the
                // disabled color.
                float percentage = 100.0F - (1.0F * maxSeconds - (float) timeLeftSeconds) / maxSeconds * 100.0F;

                Iterator<Integer> percentageSteps = this.percentageStepSet.iterator();

                while (percentageSteps.hasNext()) {
                    int step = percentageSteps.next().intValue();
                    if (percentage <= (float) step) {
                        color = this.colorSet.get(level).intValue();
                        break;
                    }

                    ++level;
                }
            } else {
                Iterator<Duration> timeSteps = this.timeStepSet.iterator();

                while (timeSteps.hasNext()) {
                    Duration step = timeSteps.next();
                    // The comparisons are strict: under one hour is red, under three hours amber
                    // and under 1000 days green, so exactly one hour is amber.
                    if (timeLeft.isShorterThan(step)) {
                        color = this.colorSet.get(level).intValue();
                        break;
                    }

                    ++level;
                }
            }
        }

        int progress;
        // Zero or negative time left fills the whole arc instead of emptying it.
        if (timeLeft.isLongerThan(Duration.ZERO)) {
            progress = timeLeftSeconds;
        } else {
            progress = maxTimeSeconds;
        }

        int strokeColor = ContextCompat.getColor(this.getAppContext(), color);
        arcProgressClock.setMax(maxTimeSeconds);
        arcProgressClock.setProgress(progress);
        arcProgressClock.setFinishedStrokeColor(strokeColor);
        // Leaves the second parameter at its default value
        arcProgressClock.setValueText(TimeFormatter.INSTANCE.formatElapsed(timeLeft, false));
        arcProgressClock.setBottomSubtext(bottomSubText);
        arcProgressClock.setSuffixDisplay(false);
        // State 0 also tints the text with the color chosen above, which in that state is the
        // disabled color.
        if (arcProgressClock.getState() == 0) {
            arcProgressClock.setTextColor(ContextCompat.getColor(this.getAppContext(), color));
        }

        // Under a minute, the text switches to two-digit seconds with an s suffix, so 5 seconds
        // shows 05.
        if (timeLeft.isShorterThan(Duration.standardMinutes(1L)) && timeLeft.isLongerThan(Duration.ZERO)) {
            arcProgressClock.setValueText(new org.joda.time.format.PeriodFormatterBuilder().printZeroAlways().minimumPrintedDigits(2).appendSeconds().toFormatter().print(timeLeft.toPeriod()));
            arcProgressClock.setSuffixDisplay(true);
            arcProgressClock.setSuffixText("s");
        }

    }

    /**
     * Rescheduling drops the pending tick, so the new interval applies from now.
     */
    protected final void setTimerInterval(Duration timerInterval) {
        this.timerIntervalUIUpdate = timerInterval;
        this.scheduleUiUpdate();
    }

    private final void scheduleUiUpdate() {
        // Removing first keeps a single pending tick; onActivityCreated and onResume both
        // schedule, and without this step the timer would run twice as often.
        this.handler.removeMessages(this.TIMER_ID_UI_UPDATE);
        Handler uiHandler = this.handler;
        int timerId = this.TIMER_ID_UI_UPDATE;
        Duration interval = this.timerIntervalUIUpdate;
        uiHandler.sendEmptyMessageDelayed(timerId, interval.getMillis());
    }

    private final void cancelUiUpdates() {
        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.refreshUi();
        this.scheduleUiUpdate();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.getUserPreferenceUtil().addListener(userPrefChangeListener);
        this.scheduleUiUpdate();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.getUserPreferenceUtil().removeListener(userPrefChangeListener);
        this.cancelUiUpdates();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        this.cancelUiUpdates();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        this.cancelUiUpdates();
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what == this.TIMER_ID_UI_UPDATE) {
            this.refreshUi();
            Handler uiHandler = this.handler;
            int timerId = this.TIMER_ID_UI_UPDATE;
            Duration interval = this.timerIntervalUIUpdate;
            uiHandler.sendEmptyMessageDelayed(timerId, interval.getMillis());
        }

        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    public void refreshUi() {
    }

    public TimeRemainingDialog() {
        // Defaults to a one-minute tick. colorSet is indexed by position in the step lists, so
        // each step list must keep three entries in red, amber, green order.
        this.timerIntervalUIUpdate = Duration.standardSeconds(60L);
        this.disabledStateColor = R.color.time_remaining_material_stopped;
        this.colorSet = kotlin.collections.CollectionsKt.listOf(new Integer[]{Integer.valueOf(R.color.time_remaining_red), Integer.valueOf(R.color.time_remaining_amber), Integer.valueOf(R.color.time_remaining_green)});
        this.percentageStepSet = kotlin.collections.CollectionsKt.listOf(new Integer[]{Integer.valueOf(25), Integer.valueOf(50), Integer.valueOf(100)});
        this.timeStepSet = kotlin.collections.CollectionsKt.listOf(new Duration[]{Duration.standardHours(1L), Duration.standardHours(3L), Duration.standardDays(1000L)});
    }

    private final OnUserPreferenceChangeListener userPrefChangeListener = new OnUserPreferenceChangeListener() {
        @Override
        public void onUserPreferenceChanged(String key) {
            // Only the country key triggers a redraw, posted to the handler so refreshUi runs on
            // its thread.
            if (key.equals(TimeRemainingDialog.this.getAppContext().getString(R.string.key_prefs_country))) {
                TimeRemainingDialog.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        TimeRemainingDialog.this.refreshUi();
                    }
                });
            }
        }

        @Override
        public void onUserPreferenceReinitialized() {
        }
    };
}
