/*
 * Callback receiving a request's outcome: the activity, the caller's object, and a status code and
 * text as strings.
 */
package com.elromex.rest;

import com.elromex.dkoperator.BaseActivity;

public interface JsonPostRequestResultListener {
    void onJsonPostRequestResult(BaseActivity ctx,
                                 Object object,
                                 String status,
                                 String statusTxt);
}
