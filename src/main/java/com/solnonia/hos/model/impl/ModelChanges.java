/*
 * Callers add models one at a time to the Builder's create, update and delete lists, then call
 * build. build wraps each list with Collections.unmodifiableList, which makes a read-only view
 * rather than a copy. Models added to the same builder after build therefore also appear in an
 * instance that is already built. hasChanges lets a caller skip work when all three lists are
 * empty.
 */
package com.solnonia.hos.model.impl;

import com.solnonia.hos.model.IModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Encapsulates which models should be created, updated and deleted.
 */
public final class ModelChanges<T extends IModel> {

    /**
     * The lists accept duplicates, and nothing stops one model from appearing in more than one
     * list.
     */
    public static final class Builder<T extends IModel> {
        private final ArrayList<T> createList = new ArrayList<>();
        private final ArrayList<T> deleteList = new ArrayList<>();
        private final ArrayList<T> updateList = new ArrayList<>();

        /**
         * Returns the mutable list itself, so edits through these getters also bypass the add
         * methods.
         */
        public ArrayList<T> getCreateList() {
            return createList;
        }

        public ArrayList<T> getDeleteList() {
            return deleteList;
        }

        public ArrayList<T> getUpdateList() {
            return updateList;
        }

        public Builder<T> addCreate(T model) {
            createList.add(model);
            return this;
        }

        public Builder<T> addDelete(T model) {
            deleteList.add(model);
            return this;
        }

        public Builder<T> addUpdate(T model) {
            updateList.add(model);
            return this;
        }

        public ModelChanges<T> build() {
            return new ModelChanges<>(this);
        }
    }

    private final List<T> createList;
    private final List<T> updateList;
    private final List<T> deleteList;

    private ModelChanges(Builder<T> builder) {
        createList = Collections.unmodifiableList(builder.getCreateList());
        updateList = Collections.unmodifiableList(builder.getUpdateList());
        deleteList = Collections.unmodifiableList(builder.getDeleteList());
    }

    public List<T> getCreateList() {
        return createList;
    }

    public List<T> getUpdateList() {
        return updateList;
    }

    public List<T> getDeleteList() {
        return deleteList;
    }

    /**
     * True if any list has at least one entry; an instance built with nothing added returns false.
     */
    public boolean hasChanges() {
        return !createList.isEmpty() ||
               !updateList.isEmpty() ||
               !deleteList.isEmpty();
    }

}
