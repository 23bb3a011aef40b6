package com.solnonia.vtlib.provider.dvirform;

import com.solnonia.vtlib.model.impl.DvirPoint;

import java.util.Comparator;

/**
 * Orders an area's points by their numeric order index. The order_index column is text, so the
 * SQL sort alone would put "10" before "2".
 */
final class PointComparator implements Comparator<DvirPoint> {

    @Override
    public int compare(DvirPoint first, DvirPoint second) {
        return Integer.compare(first.getOrderIndex(), second.getOrderIndex());
    }
}
