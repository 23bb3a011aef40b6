/*
 * Keeps one shared, in-memory index of a single DVIR, built from a Dvir read from the database by
 * id. Loading walks the Dvir's forms, then each form's areas, then each area's points, and files
 * every object by id in sparse arrays while counting each area's completed points. Lookups read
 * those arrays, while getForms and getAreas read the Dvir tree directly. updatePoint swaps a point
 * into its area's list and then rebuilds every index from the tree. The Companion creates the
 * instance on first request and keeps it until clearInstance drops it.
 */
package com.solnonia.vtlib.form.perform;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.exceptions.InvalidOperationException;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DvirCache {

    /**
     * The single shared instance, created by Companion.loadInstance and set back to null by
     * clearInstance.
     */
    private static DvirCache instance = null;

    private Dvir dvir;
    /**
     * Starts false and is set back to false by reload; only setLoaded sets it true, as
     * DvirPointsFragment does when the data changes.
     */
    private boolean loaded;
    /**
     * Forms, areas and points are keyed by their own ids; a later object with the same id replaces
     * the earlier one.
     */
    private final android.support.v4.util.LongSparseArray<DvirForm> forms;
    private final android.support.v4.util.LongSparseArray<DvirArea> areas;
    private final android.support.v4.util.LongSparseArray<DvirPoint> points;
    // points that have no value yet, keyed by point id
    private final android.support.v4.util.LongSparseArray<DvirPoint> blankPoints;

    public final Dvir getDvir() {
        return dvir;
    }

    public final boolean isLoaded() {
        return loaded;
    }

    /**
     * Private, so instances come only from Companion.loadInstance; the arrays must exist before
     * load fills them.
     */
    private DvirCache(Dvir dvir) {
        this.forms = new android.support.v4.util.LongSparseArray<>();
        this.areas = new android.support.v4.util.LongSparseArray<>();
        this.points = new android.support.v4.util.LongSparseArray<>();
        this.blankPoints = new android.support.v4.util.LongSparseArray<>();
        this.load(dvir);
    }

    /**
     * Reads the Dvir tree rather than the forms array, so the order is the Dvir's own list order.
     */
    public final List<DvirForm> getForms() {
        return this.dvir.getDvirForms();
    }

    /**
     * Flattens the areas of every form in form order; for example, forms with 3 and 2 areas give a
     * list of 5, rebuilt on each call.
     */
    public final List<DvirArea> getAreas() {
        ArrayList areas = new ArrayList();
        Iterator formIter = this.dvir.getDvirForms().iterator();

        while(formIter.hasNext()) {
            DvirForm form = (DvirForm)formIter.next();
            areas.addAll(form.getDvirAreas());
        }

        return (List)areas;
    }

    /**
     * Checks each cached point's current value; null or whitespace-only text such as "  " counts
     * as empty, and order follows the sparse array's ascending ids.
     */
    public final List<DvirPoint> getEmptyPoints() {
        ArrayList points = new ArrayList();
        int count = this.points.size();

        for(int i = 0; i < count; ++i) {
            DvirPoint point = this.points.valueAt(i);
            CharSequence value = (CharSequence)point.getValue();
            if (value == null || kotlin.text.StringsKt.isBlank(value)) {
                points.add(point);
            }
        }

        return (List)points;
    }

    /**
     * The Dvir is stored before caching so that refresh can later rebuild from it.
     */
    private final void load(Dvir item) {
        this.dvir = item;
        this.cacheForms(item);
    }

    private final void cacheForms(Dvir item) {
        Iterator formIter = item.getDvirForms().iterator();

        while(formIter.hasNext()) {
            DvirForm form = (DvirForm)formIter.next();
            this.forms.put(form.getId(), form);
            this.cacheAreas(form);
        }

    }

    private final void cacheAreas(DvirForm form) {
        Iterator areaIter = form.getDvirAreas().iterator();

        while(areaIter.hasNext()) {
            DvirArea area = (DvirArea)areaIter.next();
            this.areas.put(area.getId(), area);
            this.cachePoints(area);
        }

    }

    // Caches the area's points and stores how many of them already have a value
    private final void cachePoints(DvirArea area) {
        // For example, an area whose points hold "ok", null and "  " ends with a count of 1.
        int completedPointsCount = 0;
        Iterator pointIter = area.getDvirPoints().iterator();

        while(pointIter.hasNext()) {
            DvirPoint point = (DvirPoint)pointIter.next();
            this.points.put(point.getId(), point);
            CharSequence value = (CharSequence)point.getValue();
            if (value == null || kotlin.text.StringsKt.isBlank(value)) {
                this.blankPoints.put(point.getId(), point);
            } else {
                ++completedPointsCount;
            }
        }

        // Overwrites the area's stored count each time the area is cached, so a reload recounts
        // from scratch.
        area.setCompletedPointsCount(completedPointsCount);
    }

    public final void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Clears the id arrays and rebuilds them from the given Dvir; callers that need isLoaded true
     * must set it again, and the instance is returned for chaining.
     */
    public final com.solnonia.vtlib.form.perform.DvirCache reload(Dvir item) {
        this.loaded = false;
        this.forms.clear();
        this.areas.clear();
        this.points.clear();
        this.load(item);
        return this;
    }

    /**
     * Rebuilds from the current Dvir, which picks up any changes made to its form, area or point
     * lists.
     */
    public final void refresh() {
        this.reload(this.dvir);
    }

    /**
     * Returns null when no form with that id was cached, as do getArea and getPoint.
     */
    public final DvirForm getForm(long formId) {
        return (DvirForm)this.forms.get(formId);
    }

    public final DvirArea getArea(long areaId) {
        return (DvirArea)this.areas.get(areaId);
    }

    public final DvirPoint getPoint(long pointId) {
        return (DvirPoint)this.points.get(pointId);
    }

    /**
     * The matching point in the area's list is replaced by id because refresh rebuilds every array
     * and recounts completed points from the Dvir tree, not from the points array.
     */
    public final void updatePoint(DvirPoint dvirPoint) {
        this.points.put(dvirPoint.getId(), dvirPoint);
        DvirArea area = (DvirArea)this.areas.get(dvirPoint.getDvirAreaId());
        if (area != null) {
            int i = 0;

            for (int size = area.getDvirPoints().size(); i < size; ++i) {
                if (area.getDvirPoints().get(i).getId() == dvirPoint.getId()) {
                    area.getDvirPoints().set(i, dvirPoint);
                    break;
                }
            }

            this.areas.put(area.getId(), area);
        }
        this.refresh();
    }

    public final int getPointCount() {
        return this.points.size();
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * The first call reads the Dvir and throws a RuntimeException tagged with TAG if none
         * exists for the id; later calls return the cached instance whatever id they pass, until
         * clearInstance.
         */
        public final DvirCache loadInstance(long dvirId) {
            if (DvirCache.instance == null) {
                Dvir dvir = VtApplication.Companion.getInstance().getAppComponent().getDvirDbHelper().findById(dvirId);
                if (dvir == null) {
                    throw new RuntimeException(DvirCache.TAG + " getInstance");
                }

                DvirCache.instance = new DvirCache(dvir);
            }

            DvirCache cache = DvirCache.instance;
            if (cache == null) {
                throw sneakyThrow(new InvalidOperationException(DvirCache.TAG + " instance"));
            }

            return cache;
        }

        public final void clearInstance() {
            DvirCache.instance = (DvirCache)null;
        }

        // Rethrows any throwable without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The unchecked cast lets a checked exception escape without a throws clause; the
            // RuntimeException return type lets callers write "throw sneakyThrow(...)".
            throw (T) thrown;
        }
    }

    /**
     * The simple class name, used as the prefix of exception messages.
     */
    private static final String TAG = DvirCache.class.getSimpleName();

    public static final Companion Companion = new Companion();

    /**
     * Static shortcut to the Companion.
     */
    public static DvirCache loadInstance(long dvirId) {
        return Companion.loadInstance(dvirId);
    }
}
