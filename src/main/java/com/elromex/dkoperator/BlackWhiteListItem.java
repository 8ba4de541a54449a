/*
 * Holds one list entry: the constructor fixes its name, number and type, and the checked mark
 * starts false and is the only value that changes afterwards.
 */
package com.elromex.dkoperator;

/**
 * One number of the black or white list, as BlackWhiteListTable reads it.
 */
public class BlackWhiteListItem {

    private String name;
    private String number;
    private int type;
    /**
     * Starts false, so a newly read item is shown unchecked.
     */
    private boolean checked;

    public BlackWhiteListItem(String name, String number, int type) {
        this.name = name;
        this.number = number;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
