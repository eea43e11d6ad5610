package com.teltalix.list.model;

/**
 * The old item JSON of the single-list preference "items": "a" is the text, "b" the checked flag.
 */
public class ItemDeprecated {

    private String a;
    private boolean b;

    public String getName() {
        return a;
    }

    public boolean isChecked() {
        return b;
    }
}
