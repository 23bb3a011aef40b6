/*
 * Holds one named, indexed area of a DVIR form together with its inspection points, plus a counter
 * of completed points that callers keep up to date themselves. isComplete compares the size of the
 * point list with that counter.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public final class DvirArea extends Model {
    private long dvirFormId;
    /**
     * Serialized under the key points.
     */
    @SerializedName("points")
    private List<DvirPoint> dvirPoints = new ArrayList<>();
    private int index;
    public String name;
    @Expose(serialize = false, deserialize = false)
    private int completedPointsCount;

    public final long getDvirFormId() {
        return dvirFormId;
    }

    public final void setDvirFormId(long dvirFormId) {
        this.dvirFormId = dvirFormId;
    }

    public final void setDvirPoints(List<DvirPoint> dvirPoints) {
        this.dvirPoints = dvirPoints;
    }

    public final List<DvirPoint> getDvirPoints() {
        return dvirPoints;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final int getIndex() {
        return index;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final void setCompletedPointsCount(int completedPointsCount) {
        this.completedPointsCount = completedPointsCount;
    }

    public final int getCompletedPointsCount() {
        return completedPointsCount;
    }

    /**
     * Complete means the two counts are equal. For example, 3 points with a count of 3 gives true,
     * a count of 2 gives false, and an empty list with the default count of 0 gives true;
     * replacing the list does not reset the count.
     */
    public final boolean isComplete() {
        return dvirPoints.size() == completedPointsCount;
    }
}
