package com.teltalix.list.model;

import java.io.Serializable;

/**
 * One row of a list: its text and whether it is checked.
 */
public class Item implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private boolean checked;

    public Item(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
