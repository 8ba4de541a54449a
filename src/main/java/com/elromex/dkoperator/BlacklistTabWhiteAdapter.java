package com.elromex.dkoperator;

import android.content.Context;

import java.util.ArrayList;

/**
 * The white list's rows, drawn as the black list's.
 */
public class BlacklistTabWhiteAdapter extends BlacklistTabBlackAdapter {

    /**
     * Adds nothing to the black list's rows.
     */
    public BlacklistTabWhiteAdapter(Context context, ArrayList<BlackWhiteListItem> items) {
        super(context, items);
    }
}
