/*
 * Supplies the rows of the call list from a List<PhonecallItem> held by reference, so check states
 * set elsewhere show up the next time getView runs. Each row is inflated once, its views are
 * cached in a PhonecallItemHolder stored as the view's tag, and recycled rows are only rebound. A
 * checkbox click writes the new state back into the item at the position tagged on that checkbox.
 */
package com.elromex.dkoperator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

public class PhonecallHistoryAdapter extends BaseAdapter {
    /**
     * With a null list, getCount returns 0 and getItem returns null.
     */
    private List<PhonecallItem> phonecallList = null;
    private Context ctx = null;

    public PhonecallHistoryAdapter(Context context, List<PhonecallItem> phonecallItemList) {
        ctx = context;
        phonecallList = phonecallItemList;
    }

    @Override
    public int getCount() {
        if (phonecallList != null)    {
            return phonecallList.size();
        }
        else {
            return 0;
        }
    }

    @Override
    public Object getItem(int itemIndex) {
        if (this.phonecallList != null) {
            return phonecallList.get(itemIndex);
        }
        else {
            return null;
        }
    }

    @Override
    public long getItemId(int itemIndex) {
        // The row id is just the position.
        return itemIndex;
    }

    @Override
    public View getView(final int itemIndex, View convertView, ViewGroup viewGroup) {


        PhonecallItemHolder listItemHolder = null;

        // A recycled view already carries its holder in the tag; only newly inflated rows get the
        // checkbox listener, so each row has exactly one.
        if(convertView!=null) {
            listItemHolder = (PhonecallItemHolder) convertView.getTag();
        }else {
            convertView = View.inflate(ctx, R.layout.item_phonecallhistory, null);

            final CheckBox listItemCheckbox = convertView.findViewById(R.id.list_view_item_checkbox);

            // Change check box check state when click it.

            listItemCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the checkbox tag holds the position the recycled row currently shows
                    PhonecallItem clickedItem = phonecallList.get((Integer) v.getTag());
                    clickedItem.setChecked(listItemCheckbox.isChecked());
                }
            });

            listItemHolder = new PhonecallItemHolder(convertView);

            listItemHolder.setItemCheckbox(listItemCheckbox);
            listItemHolder.setItemName(convertView.findViewById(R.id.phonecallhistoryitem_name));
            listItemHolder.setItemNumber(convertView.findViewById(R.id.phonecallhistoryitem_number));
            listItemHolder.setItemDate(convertView.findViewById(R.id.phonecallhistoryitem_date));
            listItemHolder.setItemDuration(convertView.findViewById(R.id.phonecallhistoryitem_duration));

            convertView.setTag(listItemHolder);

        }

        PhonecallItem phonecallItem = phonecallList.get(itemIndex);

        CheckBox checkBox = listItemHolder.getItemCheckbox();

        // The tag is set on every bind, so a row inflated for position 0 and reused for position
        // 12 reports 12 when clicked.
        checkBox.setTag(itemIndex);
        // The state is taken from the model so that a reused row does not keep the previous item's
        // check.
        checkBox.setChecked(phonecallItem.isChecked());

        TextView phonecallItemNameTextView = listItemHolder.getItemName();
        phonecallItemNameTextView.setText(phonecallItem.getContactDisplayName());

        TextView phonecallNumberTextView = listItemHolder.getItemNumber();
        phonecallNumberTextView.setText(phonecallItem.getPhoneNumber());

        TextView phonecallItemDateTextView = listItemHolder.getItemDate();

        // Date and duration text are formatted by the item itself, using the adapter's Context.
        phonecallItemDateTextView.setText(phonecallItem.getDatePrintable(ctx));

        TextView phonecallItemDurationTextView = listItemHolder.getItemDuration();

        phonecallItemDurationTextView.setText(phonecallItem.getDurationPrintable(ctx));

        return convertView;
    }



}
