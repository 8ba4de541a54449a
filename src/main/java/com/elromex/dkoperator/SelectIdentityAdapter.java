/*
 * Renders each ElromexOperator as an item_identity row showing the full name, login, company and
 * description. Tapping a row writes that operator's login and company into the same preference
 * file the call receiver reads. It then opens LoginActivity and finishes the hosting activity.
 */
package com.elromex.dkoperator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectIdentityAdapter extends ArrayAdapter<ElromexOperator> {

    /**
     * Set from the parent view on each getView and used by the click listener; it must be an
     * Activity for the finish cast.
     */
    Context context;
    public SelectIdentityAdapter(Context context, ArrayList<ElromexOperator> users) {
        // Resource 0 is passed because getView inflates item_identity itself.
        super(context, 0, users);

    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        context=parent.getContext();


        // A recycled row is reused and only rebound.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_identity, parent, false);
        }
        // The position is kept in the tag so the listener reads it from the view that was tapped.
        convertView.setTag(position);


        ElromexOperator elromexOperator = getItem(position);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                ElromexOperator user = getItem(position);

                SharedPreferences.Editor ed;
                String preferenceFile= context.getString(R.string.preference_file_key);
                SharedPreferences sharedPref = context.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE);
                ed = sharedPref.edit();
                ed.putString(context.getString(R.string.preference_login), user.getLogin());
                ed.putString(context.getString(R.string.preference_azienda),user.getCompany());
                // commit writes synchronously, so LoginActivity, started next, sees the new login
                // and company.
                ed.commit();

                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                ((Activity) context).finish();

            }
        });


        TextView tvName = convertView.findViewById(R.id.tvName);
        TextView tvCompany = convertView.findViewById(R.id.tvCompany);

        tvName.setText(elromexOperator.getFirstname()+" "+elromexOperator.getLastname());

        // Shown as "login / company description".
        tvCompany.setText(elromexOperator.getLogin() + " / " +elromexOperator.getCompany()+" "+elromexOperator.getDescCompany());

        return convertView;
    }



}
