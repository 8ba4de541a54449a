package com.elromex.dkoperator;

import com.elromex.rest.JsonPostRequest;
import com.elromex.rest.JsonPostRequestResultListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inbox entries on the helpdesk server, made from stored calls. The call travels with the request
 * and is handed back to the listener; every value is sent as a String, as JsonPostRequest needs.
 */
public class Inbox {

    /**
     * On success the reply's statusTxt is the new entry's id.
     */
    public void createInbox(BaseActivity ctx, Phonecall phonecall, JsonPostRequestResultListener listener) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("number", phonecall.getPhoneNumber());
        json.put("name", phonecall.getContactDisplayName());
        // Times go as decimal strings; a duration of 65000 ms is sent as "65000".
        json.put("start", String.valueOf(phonecall.getCallStartTime()));
        json.put("duration", String.valueOf(phonecall.getDuration()));
        // A "1" or "0" string, not a JSON boolean.
        json.put("incoming", phonecall.isIncoming() ? "1" : "0");
        // The phonecall goes with the request so the listener knows which stored call the reply is
        // for.
        new JsonPostRequest(ctx, "/contact/index.php/app/createInbox", json, phonecall, listener).execute();
    }

    public void updateInboxDuration(BaseActivity ctx, Phonecall phonecall, JsonPostRequestResultListener listener) throws JSONException {
        JSONObject json = new JSONObject();
        // Only meaningful after createInbox's reply has given the call its inbox id.
        json.put("idInbox", String.valueOf(phonecall.getIdInbox()));
        json.put("duration", String.valueOf(phonecall.getDuration()));
        new JsonPostRequest(ctx, "/contact/index.php/app/updateInboxDuration", json, phonecall, listener).execute();
    }
}
