/*
 * Image view that shows one of four TriStateValue states and steps to the next state on each
 * click, updating the image and telling the listener. Every instance starts as NEUTRAL.
 */
package com.solnonia.vtlib.form.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.solnonia.vtlib.R;

import kotlin.NoWhenBranchMatchedException;

public final class TriStateCheckBox extends AppCompatImageView implements View.OnClickListener {

    private TriStateValue value;
    private TriStateListener listener;

    public final TriStateValue getValue() {
        return this.value;
    }

    /**
     * Changes the image and stored value without calling the listener, so values set in code are
     * not reported; a null value fails at the switch.
     */
    public final void setValue(TriStateValue value) {
        switch (value) {
            case NA:
                this.setImageResource(R.drawable.insp_na);
                break;
            case PASSED:
                this.setImageResource(R.drawable.insp_check);
                break;
            case DEFECTIVE:
                this.setImageResource(R.drawable.insp_x);
                break;
            case NEUTRAL:
                this.setImageResource(R.drawable.insp_neutral);
        }
        this.value = value;
        invalidate();
    }

    /**
     * Clicks cycle PASSED, DEFECTIVE, NA and back to PASSED; for example, three clicks from
     * NEUTRAL give PASSED, DEFECTIVE, NA. NEUTRAL is reached only at construction or through
     * setValue.
     */
    private final void toggle() {
        TriStateValue toValue;
        switch (value) {
            case NEUTRAL:
            case NA:
                toValue = TriStateValue.PASSED;
                break;
            case PASSED:
                toValue = TriStateValue.DEFECTIVE;
                break;
            case DEFECTIVE:
                toValue = TriStateValue.NA;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        setValue(toValue);
        TriStateListener l = listener;
        if (l != null) {
            // The listener receives the value that setValue has just stored.
            l.onValueChanged(value);
        }

    }

    public final TriStateListener getListener() {
        return this.listener;
    }

    public final void setListener(TriStateListener listener) {
        this.listener = listener;
    }

    public TriStateCheckBox(Context context) {
        super(context);
        // The value is assigned before setValue so that the field is never null and the image
        // matches from the start.
        this.value = TriStateValue.NEUTRAL;
        this.setValue(this.value);
        this.setOnClickListener((View.OnClickListener)this);
    }

    public TriStateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.value = TriStateValue.NEUTRAL;
        this.setValue(this.value);
        this.setOnClickListener((View.OnClickListener)this);
    }

    public void onClick(View view) {
        this.toggle();
    }

    public interface TriStateListener {
        void onValueChanged(TriStateValue value);
    }
}
