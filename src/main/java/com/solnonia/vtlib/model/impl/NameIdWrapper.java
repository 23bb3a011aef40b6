package com.solnonia.vtlib.model.impl;

import java.util.Objects;

/**
 * A name and server id pair, as the daily's co-driver, vehicle and trailer lists carry them in
 * JSON.
 */
public final class NameIdWrapper {
    private final String name;
    private final long id;

    public NameIdWrapper(String name, long id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NameIdWrapper)) {
            return false;
        }
        NameIdWrapper other = (NameIdWrapper) o;
        return id == other.id && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, id);
    }
}
