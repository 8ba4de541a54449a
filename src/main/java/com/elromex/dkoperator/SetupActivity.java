/*
 * Settings screen for the collect switch and the server address. Toggling the collect switch
 * immediately stores "enabled" or "disabled", the values the call receiver checks. The stored
 * server URL is split into a host text field and an https switch; the default URL shows as an
 * empty field with https locked on. Reconnect rebuilds the URL from the field and switch, stores
 * it, then opens LoginActivity and closes this screen.
 */
package com.elromex.dkoperator;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

public class SetupActivity extends BaseActivity {

    private EditText mServerNameView;
    private Switch mCollectSwitch;
    private Switch mHttpsSwitch;


    protected final String TAG = "SetupActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        String collect;

        try {
            // "enabled" is the default, as in the receiver.
            collect=getAppPreference(getString(R.string.preference_collect), "enabled");
            mCollectSwitch = findViewById(R.id.setup_switch_collect);
            mCollectSwitch.setChecked( collect.equals("enabled"));
            mCollectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setAppPreference(getString(R.string.preference_collect),((isChecked)?"enabled":"disabled"));

                }
            });
            Button cancelButton = findViewById(R.id.setup_buttoncancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });


            String server;
            mHttpsSwitch=findViewById(R.id.setup_switch_https);
            mServerNameView=findViewById(R.id.serverNameText);
            server=getAppPreference(getString(R.string.preference_server), "https://www.appserver.example");
            // For the default server the field is left empty and https is forced on and disabled,
            // so the user cannot turn it off.
            if (server.equals("https://www.appserver.example")) {
                mServerNameView.setText("");
                mHttpsSwitch.setChecked(true);
                mHttpsSwitch.setEnabled(false);
            } else {
                if (server.startsWith("https://")) {
                    mHttpsSwitch.setChecked(true);
                    server = server.substring(8);
                }
                if (server.startsWith("http://")) {
                    mHttpsSwitch.setChecked(false);
                    server = server.substring(7);
                }
                mServerNameView.setText(server);
                mHttpsSwitch.setEnabled(true);
            }


            Button buttonReconnect = findViewById(R.id.button_reconnect);

            buttonReconnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String server;
                    mServerNameView = findViewById(R.id.serverNameText);
                    server = mServerNameView.getText().toString();
                    if (server.equals(""))
                        setAppPreference(getString(R.string.preference_server),"https://www.appserver.example");
                    else {
                        if (mHttpsSwitch.isChecked())
                            setAppPreference(getString(R.string.preference_server),"https://" + server);
                        else
                            setAppPreference(getString(R.string.preference_server),"http://" + server);
                    }

                    // LoginActivity is opened and this screen finished, so the login runs against
                    // the newly stored server.
                    Intent intent = new Intent(view.getContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        } catch (Exception e) {
            // A failure partway through setup is only logged, and any views not yet wired are left
            // without listeners.
            Log.e(TAG,"Exception: "+ e.getMessage());
        }
    }
}
