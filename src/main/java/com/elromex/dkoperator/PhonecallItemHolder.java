/*
 * Holds the five views of a call history row: checkbox, name, number, date and duration. Each view
 * is stored only through its setter and read back through its getter, so every getter returns null
 * until its setter has run.
 */
package com.elromex.dkoperator;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * The views of one call history row, kept as the row's tag so a recycled row is bound without
 * looking them up again.
 */
public class PhonecallItemHolder {

    private CheckBox itemCheckbox;
    private TextView itemName;
    private TextView itemNumber;
    private TextView itemDate;
    private TextView itemDuration;

    public PhonecallItemHolder(View itemView) {
    }

    /**
     * Returns whatever setItemCheckbox last stored, or null before that.
     */
    public CheckBox getItemCheckbox() {
        return itemCheckbox;
    }

    public void setItemCheckbox(CheckBox itemCheckbox) {
        this.itemCheckbox = itemCheckbox;
    }

    public TextView getItemName() {
        return itemName;
    }

    public void setItemName(TextView itemName) {
        this.itemName = itemName;
    }

    public TextView getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(TextView itemNumber) {
        this.itemNumber = itemNumber;
    }

    public TextView getItemDate() {
        return itemDate;
    }

    public void setItemDate(TextView itemDate) {
        this.itemDate = itemDate;
    }

    public TextView getItemDuration() {
        return itemDuration;
    }

    public void setItemDuration(TextView itemDuration) {
        this.itemDuration = itemDuration;
    }
}
