/*
 * Holds one list in a form that both Java serialisation and Gson can carry between phone and
 * watch: an id set once in the constructor with no setter, a name, the live list of Item rows, and
 * two flags.
 */
package com.teltalix.list.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A named list of items. A new list has a random id, no name and one blank row to type in.
 */
public class ItemList implements Serializable {

    /**
     * Declared so that the stream version does not follow the class's shape; changing it makes
     * lists serialised earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private List<Item> items;
    private boolean geofenceActive;
    private boolean toBeDeleted;

    public ItemList() {
        id = UUID.randomUUID().toString();
        items = new ArrayList<>();
        items.add(new Item(""));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the field itself, so callers edit, clear and add rows in place.
     */
    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public boolean isGeofenceActive() {
        return geofenceActive;
    }

    public void setGeofenceActive(boolean geofenceActive) {
        this.geofenceActive = geofenceActive;
    }

    public boolean isToBeDeleted() {
        return toBeDeleted;
    }

    public void setToBeDeleted(boolean toBeDeleted) {
        this.toBeDeleted = toBeDeleted;
    }
}
