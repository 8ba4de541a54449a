package com.elromex.dkoperator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of a number list: a checkbox, the name and the number. The checkbox is not clickable, so a
 * tap on the row goes to the list, whose tab toggles it and the item's mark, which the box shows.
 */
public class BlacklistTabBlackAdapter extends ArrayAdapter<BlackWhiteListItem> {

    public BlacklistTabBlackAdapter(Context context, ArrayList<BlackWhiteListItem> items) {
        // Resource 0, since getView inflates its own rows; the caller's list is what the adapter
        // shows.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old views, so every field is set again below, or a previous
        // item's text or check mark would stay.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_blacklist, parent, false);
        }
        BlackWhiteListItem item = getItem(position);
        ((TextView) convertView.findViewById(R.id.blacklistitem_name)).setText(item.getName());
        ((TextView) convertView.findViewById(R.id.blacklistitem_number)).setText(item.getNumber());
        ((CheckBox) convertView.findViewById(R.id.list_view_item_checkbox)).setChecked(item.isChecked());
        return convertView;
    }
}
