/*
 * Shows operator identities parsed from the JSON string in the "line" extra, using
 * SelectIdentityAdapter, which handles row taps. Cancel returns to LoginActivity.
 */
package com.elromex.dkoperator;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectIdentityActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_identity);

        Bundle extras = getIntent().getExtras();
        // With no extras the string stays empty, and parsing it throws JSONException, so the list
        // gets no adapter.
        String datiStr="";
        if (extras != null) {
            datiStr = extras.getString("line");

        }
        try {

            ArrayList<ElromexOperator> deskooperators = new ArrayList<ElromexOperator>();
            // The adapter wraps this list, and adapter.add appends to it.
            SelectIdentityAdapter adapter = new SelectIdentityAdapter(this, deskooperators);

            JSONObject datiJObj = new JSONObject(datiStr);

            // The labeled block lets a status other than 1 skip the loop while still attaching the
            // empty adapter below.
            contactibind:
            {
                // statusTxt is read before status is checked, so it must be present even when
                // status is not 1.
                JSONArray statusJsArr = (JSONArray) datiJObj.get("statusTxt");
                int status = datiJObj.getInt("status");
                if (status != 1) {
                    break contactibind;
                }
                // Each entry needs all five string keys; a missing one throws, ends the loop and
                // skips setAdapter, so nothing is shown.
                for (int i = 0; i < statusJsArr.length(); i++) {
                    JSONObject jsObj = (JSONObject) statusJsArr.get(i);
                    String login = jsObj.getString("login");
                    String azienda = jsObj.getString("azienda");
                    String firstname = jsObj.getString("firstname");
                    String lastname = jsObj.getString("lastname");
                    String desc=jsObj.getString("desc");
                    ElromexOperator deskooperator = new ElromexOperator(login, firstname, lastname, azienda, desc);
                    adapter.add(deskooperator);
                    Log.e("Login", "trovato: " + login+" - "+azienda+" - "+desc);
                }
            }
            ListView listView = findViewById(R.id.lvUsers);
            listView.setAdapter(adapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Opens LoginActivity and finishes this screen, so Back does not return to the list.
     */
    public void onClickCancel(View view){

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();

    }
}
