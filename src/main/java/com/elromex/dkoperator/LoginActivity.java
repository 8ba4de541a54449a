/*
 * Reads the two fields, checks them, saves them and hands them to a background task that posts a
 * form to the server's login path; the task's result then picks the next screen on the main
 * thread. mAuthTask is the only state the two share: it is set when a request starts and cleared
 * when its result arrives, so at most one login runs at a time. Stored credentials are filled in
 * and submitted from onCreate, passing the same checks as a tap.
 */
package com.elromex.dkoperator;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start: signs in to the helpdesk server and opens its web app, or the list of
 * identities when the login fits several operators. Stored credentials sign in at once.
 */
public class LoginActivity extends BaseActivity {

    private EditText mLoginView;
    private EditText mPasswordView;
    private View mProgressView;
    /**
     * Set when a request starts and reset when its result arrives; attemptLogin does nothing while
     * it is set.
     */
    private UserLoginTask mAuthTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mLoginView = findViewById(R.id.login);
        mPasswordView = findViewById(R.id.password);
        mProgressView = findViewById(R.id.login_progress);

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        findViewById(R.id.setup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(view.getContext(), SetupActivity.class));
            }
        });

        // The login is shown even when it is stored alone, but an automatic sign-in needs both
        // values; one without the other leaves the form waiting for a tap.
        String login = getAppPreference(getString(R.string.preference_login), null);
        String password = getAppPreference(getString(R.string.preference_password), null);
        mLoginView.setText(login);
        if (login != null && password != null) {
            mPasswordView.setText(password);
            attemptLogin();
        }
    }

    /**
     * An empty field gets an error and nothing is sent; otherwise the credentials are stored and
     * posted with the stored azienda.
     */
    private void attemptLogin() {
        // A tap during a running request, or a tap after the automatic attempt has started, is
        // ignored rather than posting twice.
        if (mAuthTask != null) {
            return;
        }
        String login = mLoginView.getText().toString();
        String password = mPasswordView.getText().toString();
        // Old errors are cleared first so a field that is now filled loses its mark; the login is
        // checked before the password, so only one field is flagged at a time.
        mLoginView.setError(null);
        mPasswordView.setError(null);
        if (TextUtils.isEmpty(login)) {
            mLoginView.setError(getString(R.string.campo_obbligatorio));
            mLoginView.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.campo_obbligatorio));
            mPasswordView.requestFocus();
            return;
        }
        // The pair is saved before the server answers, so rejected credentials are saved too and
        // the next onCreate submits them again.
        setAppPreference(getString(R.string.preference_login), login);
        setAppPreference(getString(R.string.preference_password), password);
        mProgressView.setVisibility(View.VISIBLE);
        // A missing azienda is posted as an empty value, and a missing server preference falls
        // back to the built-in default address.
        mAuthTask = new UserLoginTask(login, password,
                getAppPreference(getString(R.string.preference_azienda), ""),
                getAppPreference(getString(R.string.preference_server), "https://www.appserver.example"));
        mAuthTask.execute();
    }

    /**
     * Posts the login form; the reply's status says what follows: "0" opens the web app with the
     * new session, 1 lists the identities, anything else is shown on the password field.
     */
    private class UserLoginTask extends AsyncTask<Void, Void, String> {

        private final String login;
        private final String password;
        private final String azienda;
        private final String server;
        /**
         * Taken from the reply's PHPSESSID cookie; stays null when the reply sets none.
         */
        private String sessionId;
        /**
         * The text of an IOException, used as the message when no reply was read.
         */
        private String error;

        UserLoginTask(String login, String password, String azienda, String server) {
            this.login = login;
            this.password = password;
            this.azienda = azienda;
            this.server = server;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(server + "/contact/index.php/app/login").openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                Writer writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                // The body is form encoded: each value is URL-encoded in UTF-8, so characters such
                // as & or = in a password cannot split the fields.
                writer.write("login=" + URLEncoder.encode(login, "UTF-8")
                        + "&password=" + URLEncoder.encode(password, "UTF-8")
                        + "&azienda=" + URLEncoder.encode(azienda, "UTF-8"));
                writer.close();

                // Codes below 400 are read from the normal stream and codes 400 and up from the
                // error stream, so a JSON error body still reaches onPostExecute.
                InputStream inStream = connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST
                        ? connection.getInputStream() : connection.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
                StringBuilder reply = new StringBuilder();
                // readLine drops the line breaks, so the lines are joined without them.
                for (String line; (line = reader.readLine()) != null; ) {
                    reply.append(line);
                }
                reader.close();

                // Only the Set-Cookie header returned by this connection is read; if it holds
                // several PHPSESSID cookies, the last one's value is kept.
                String cookie = connection.getHeaderField("Set-Cookie");
                if (cookie != null) {
                    for (HttpCookie httpCookie : HttpCookie.parse(cookie)) {
                        if (httpCookie.getName().equals("PHPSESSID")) {
                            sessionId = httpCookie.getValue();
                        }
                    }
                }
                return reply.toString();
            } catch (IOException e) {
                // Any network or stream failure ends here with a null reply, which onPostExecute
                // turns into status -1000 with this text.
                error = e.toString();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String reply) {
            // Cleared before anything else, so every outcome, failure included, lets the user try
            // again.
            mAuthTask = null;
            // the codes of JsonPostRequest: -1000 no connection, -1001 a reply that is not JSON
            String status = "-1000";
            String statusTxt = error;
            // A reply without a status field throws and is counted as not JSON; a missing
            // statusTxt becomes an empty string.
            if (reply != null) {
                try {
                    JSONObject json = new JSONObject(reply);
                    status = json.getString("status");
                    statusTxt = json.optString("statusTxt");
                } catch (JSONException e) {
                    status = "-1001";
                    statusTxt = e.getMessage();
                }
            }

            // Status is compared as a string; getString converts a numeric 0 in the JSON to "0",
            // so that matches too.
            if (status.equals("0")) {
                // The session is saved for later requests and also passed to the web view,
                // together with the server and the path taken from statusTxt; finish keeps the
                // login screen off the back stack.
                setAppPreference(getString(R.string.phpSessID), sessionId);
                Intent intent = new Intent(LoginActivity.this, WebviewActivity.class);
                intent.putExtra("PHPSESSID", sessionId);
                intent.putExtra("server", server);
                intent.putExtra("path", statusTxt);
                startActivity(intent);
                finish();
            } else if (status.equals("1")) {
                Intent intent = new Intent(LoginActivity.this, SelectIdentityActivity.class);
                // The whole raw reply is passed as the line extra, not a parsed part of it.
                intent.putExtra("line", reply);
                startActivity(intent);
                finish();
            } else {
                // Any other status, -1000 and -1001 included, hides the progress and shows
                // statusTxt on the password field, leaving both fields filled for another try.
                mProgressView.setVisibility(View.GONE);
                mPasswordView.setError(statusTxt);
                mPasswordView.requestFocus();
            }
        }
    }
}
