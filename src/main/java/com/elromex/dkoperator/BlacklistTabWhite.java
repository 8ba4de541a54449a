/*
 * Fragment listing whitelisted numbers. onCreateView loads them through
 * BlackWhiteListTable.loadWhiteList and shows either the list or a "nothing found" text. Tapping a
 * row toggles a check mark kept on its item. The remove button deletes each checked number from
 * the table, then updatedData reloads the list, so no marks remain afterwards.
 */
package com.elromex.dkoperator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class BlacklistTabWhite extends Fragment {

    protected static final String TAG = "BlacklistTabWhite";

    BlacklistTabWhiteAdapter adapter;
    ListView listView;

    /**
     * Saved in onCreateView so the remove handler can look the list view up again.
     */
    ViewGroup container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = container;
        View view = inflater.inflate(R.layout.fragment_whitelist, container, false);
        TextView tv = view.findViewById(R.id.nessunElementoTrovatoWhite);

        listView = view.findViewById(R.id.adapterwhite);
        listView.setOnItemClickListener(onClickListenerSeleziona);
        ArrayList<BlackWhiteListItem> list = new ArrayList<>();
        // The adapter is always created so the handlers and updatedData can use it, but it is
        // attached to the ListView only when the load returned rows.
        adapter = new BlacklistTabWhiteAdapter(container.getContext(), list);

        if (new BlackWhiteListTable(container.getContext()).loadWhiteList(adapter)) {
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
            tv.setVisibility(View.INVISIBLE);
        } else {
            listView.setVisibility(View.INVISIBLE);
            tv.setVisibility(View.VISIBLE);
        }

        Button b = view.findViewById(R.id.remove_whitelist);
        b.setOnClickListener(onClickListenerRemoveWhitelist);

        return view;
    }

    protected View.OnClickListener onClickListenerRemoveWhitelist = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {

                listView = container.findViewById(R.id.adapterwhite);
                String number;
                int i;
                // Check marks are kept in the adapter's items, which cover the rows scrolled out of
                // sight too.
                for (i = 0; i < listView.getCount(); i++) {
                    BlackWhiteListItem item = adapter.getItem(i);
                    if (item.isChecked()) {
                        number = item.getNumber();
                        BlackWhiteListTable bwl = new BlackWhiteListTable(getContext());
                        // delete removes all rows with this number, so duplicates go together,
                        // including one stored under the black type.
                        bwl.delete(number);
                    }
                }
            } catch (Exception e) {
                // Any exception stops the loop with the earlier deletions kept; updatedData below
                // runs regardless.
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            updatedData();
        }
    };
    protected AdapterView.OnItemClickListener onClickListenerSeleziona = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped row's own view, and its item, which keeps the mark while the row is
            // scrolled out of sight.
            CheckBox checkbox = view.findViewById(R.id.list_view_item_checkbox);
            checkbox.setChecked(!checkbox.isChecked());
            adapter.getItem(position).setChecked(checkbox.isChecked());
        }
    };

    /**
     * Clears the adapter, refills it from the table with loadWhiteList, switches visibility
     * between the list and the empty text, then redraws. Reloaded items are unchecked. The empty
     * text is found through the activity rather than the fragment's own view.
     */
    public void updatedData() {
        adapter.clear();
        TextView tv = getActivity().findViewById(R.id.nessunElementoTrovatoWhite);
        BlackWhiteListTable bwl = new BlackWhiteListTable(getContext());
        if (bwl.loadWhiteList(adapter)) {
            listView.setVisibility(View.VISIBLE);
            tv.setVisibility(View.INVISIBLE);
        } else {
            listView.setVisibility(View.INVISIBLE);
            tv.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }
}
