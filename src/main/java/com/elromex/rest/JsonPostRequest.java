/*
 * Sends the fields of a JSON object as a URL-encoded form POST to a path on the configured server,
 * off the main thread, and reports a status code and text to a listener. doInBackground adds the
 * stored login and azienda and sends the stored session id as a cookie. It reads the response body
 * from the error stream when the code is 400 or above, and parses it as JSON. Exceptions become
 * local status codes. onPostExecute, on the main thread, passes either those codes or the server's
 * own status and statusTxt to the listener, together with the caller's object.
 */
package com.elromex.rest;

import android.os.AsyncTask;

import com.elromex.dkoperator.BaseActivity;
import com.elromex.dkoperator.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPostRequest extends AsyncTask<Void, Void, String> {

    protected BaseActivity ctx;

    protected JSONObject json;
    protected String path;
    /**
     * Handed back unchanged to the listener with the result.
     */
    Object object;
    JsonPostRequestResultListener listener;

    JSONObject jsonResult;
    /**
     * Written on the background thread and read in onPostExecute. "0" means the round trip and
     * JSON parse succeeded; -1000 is an I/O error, -1001 a JSON error and -1002 any other failure.
     */
    String status;
    String statusTxt;

    public JsonPostRequest(BaseActivity ctx,
                           String path,
                           JSONObject json,
                           Object object,
                           JsonPostRequestResultListener listener) {
        this.ctx = ctx;
        this.path = path;
        this.json = json;
        this.listener = listener;
        this.object = object;
    }

    @Override
    protected String doInBackground(Void... param) {
        try {
            BufferedReader bufferedReader;
            String result = "";
            status = "0";

            // This adds keys to the caller's own JSONObject. org.json removes a key when it is put
            // with a null value, so a missing preference means that field is not sent.
            json.put("__login", ctx.getAppPreference(ctx.getString(R.string.preference_login), null));
            json.put("__azienda", ctx.getAppPreference(ctx.getString(R.string.preference_azienda), null));

            String apiServer = ctx.getAppPreference(ctx.getString(R.string.preference_server), "https://www.helpdesk.example");

            String phpsessid = ctx.getAppPreference(ctx.getString(R.string.phpSessID), null);

            // Joins URL-encoded key=value pairs with &, so {"a":"x y","b":"1"} becomes a=x+y&b=1.
            // Every value must be a String, because any other type throws ClassCastException,
            // reported as -1002.
            StringBuilder postData = new StringBuilder();
            Iterator<String> iter = json.keys();
            boolean first = true;
            while (iter.hasNext()) {
                if (first) {
                    first = false;
                } else {
                    postData.append("&");
                }
                String key = iter.next();
                postData.append(URLEncoder.encode(key, "UTF-8"));
                postData.append("=");
                postData.append(URLEncoder.encode((String) json.get(key), "UTF-8"));
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(apiServer + this.path).openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Cookie", "PHPSESSID=" + phpsessid);
            connection.setRequestMethod("POST");

            OutputStream out = new BufferedOutputStream(connection.getOutputStream());

            BufferedWriter writer = new BufferedWriter (
                    new OutputStreamWriter(out, "utf-8"));
            // Closing the writer in finally closes the connection's output stream even if the
            // write fails.
            try {
                writer.write(postData.toString());
                writer.flush();
            } finally {
                writer.close();
            }
            out.close();
            InputStream inStream;

            // Bodies of responses with codes of 400 and above are still read and parsed, so a
            // server error can come back with its own status.
            if (connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                inStream = connection.getInputStream();
            } else {
                inStream = connection.getErrorStream();
            }

            bufferedReader = new BufferedReader(new InputStreamReader(inStream));
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                // Line breaks are dropped, which JSON tolerates because raw newlines can only
                // appear as whitespace between tokens.
                result += line;
            }
            bufferedReader.close();
            connection.disconnect();

            // A body that is not a JSON object throws JSONException, giving -1001, and jsonResult
            // stays null.
            jsonResult = new JSONObject(result);

            return result;
        } catch (IOException e) {
            status="-1000";
            statusTxt = e.getMessage();
            // onPostExecute ignores this return value; the outcome reaches the listener only
            // through status and statusTxt.
            return e.toString();
        } catch (JSONException e) {
            status="-1001";
            statusTxt = e.getMessage();
            return e.toString();
        } catch (Exception e) {
            status="-1002";
            statusTxt = e.getMessage();
            return e.toString();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (!"0".equals(status)) {
            listener.onJsonPostRequestResult(ctx,object, status, statusTxt);
            return;
        }
        String localStatus;
        String localStatusTxt;
        // getString coerces values, so {"status":0,"statusTxt":"OK"} yields "0" and "OK". A
        // missing key throws and is reported as -1001 "Invalid return".
        try {
            localStatus = jsonResult.getString("status");
            localStatusTxt = jsonResult.getString("statusTxt");
        } catch (Exception e) {
            listener.onJsonPostRequestResult(ctx,object, "-1001", "Invalid return");
            return;
        }

        listener.onJsonPostRequestResult(ctx,object, localStatus, localStatusTxt);    }
}
