package com.elromex.dkoperator;

import android.content.Context;

import java.util.Locale;

/**
 * A stored call as a row of the call history, with its checkbox state.
 */
public class PhonecallItem extends Phonecall {

    private boolean checked;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getDatePrintable(Context context) {
        return BaseActivity.getDatePrintable(context, getCallStartTime());
    }

    /**
     * The duration, in milliseconds, as minutes:seconds.
     */
    public String getDurationPrintable(Context context) {
        // Whole seconds, rounded down: 65000 ms gives 65 and "1:05". Minutes never roll into
        // hours, so 3725000 ms gives "62:05"; Locale.ROOT keeps ASCII digits.
        long seconds = getDuration() / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
