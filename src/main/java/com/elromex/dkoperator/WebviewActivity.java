/*
 * Shows a server web page in a WebView, signed in with a session id passed in the starting
 * intent's extras. onCreate reads the PHPSESSID, server and path extras. If the session id is
 * missing it sends the user to LoginActivity; otherwise it sets the session cookie and loads
 * server plus path. The inner client shows the progress view until a page finishes loading. It
 * also intercepts URLs containing specific app paths: some open native screens, and one logs off
 * by removing stored credentials and returning to login. Any other URL is loaded in the same
 * WebView.
 */
package com.elromex.dkoperator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebviewActivity extends BaseActivity {
    protected final String TAG = "WebActivity";
    /**
     * The progress indicator shared with the inner client, whose constructor animates this field
     * directly, so it must be assigned before the client is built.
     */
    private View mProgressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        requestPermissions();
        // Get the Intent that started this activity and extract the string
        WebView myWebView = null;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // With no extras at all, the activity keeps the bare layout with no page loaded and no
        // redirect to login.
        if (extras == null) {
            return;
        }

        // Get the message from the intent
        String phpsessid = extras.getString("PHPSESSID");
        String server = extras.getString("server");
        String path = extras.getString("path");
        // finish() removes this activity so that Back from the login screen does not return to an
        // empty page.
        if (phpsessid == null) {
            intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        mProgressView = findViewById(R.id.webview_progress);
        myWebView = findViewById(R.id.webview);
        // path=/ makes the cookie apply to every path on the server, including the page loaded
        // below; a session id of abc gives "PHPSESSID=abc; path=/".
        String cookieString = "PHPSESSID="+phpsessid+"; path=/";
        CookieManager.getInstance().setCookie(server, cookieString);
        // Syncing pushes the just-set session cookie into the cookie store before the page request
        // is made.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();
        Log.e(TAG,server+path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            myWebView.getSettings().setSafeBrowsingEnabled(false);
        }
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        // The extras are joined as they are, with no separator added, so a server without a
        // trailing slash needs a path that starts with one.
        myWebView.loadUrl(server+path);
        // loadUrl only starts loading, so a client set right after it on the same thread still
        // receives the first page's callbacks.
        myWebView.setWebViewClient(new MyWebViewClient(mProgressView));
    }
    /**
     * The class is non-static so it can use the activity's resources, startActivity, finish and
     * mProgressView.
     */
    private class MyWebViewClient extends WebViewClient {
        private View progressBar;

        public MyWebViewClient(View progressBar) {
            this.progressBar = progressBar;
            // progressBar and mProgressView are the same view here. It is made visible and faded
            // to full opacity over the system short animation time.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            progressBar.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                mProgressView.animate().setDuration(shortAnimTime).alpha(
                        1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        /**
         * The checks are substring matches tried in order, so a marker path anywhere in the URL
         * triggers its screen and the first match wins. Returning true keeps the WebView from
         * navigating on its own.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("/contact/index.php/app/appBlacklist")) {
                Intent intent = new Intent(view.getContext(), BlacklistActivity.class);
                // The new screen goes on top of this one, so Back returns to the web page.
                startActivity(intent);
                return true;
            }
            if (url.contains("/contact/index.php/app/appLogoff")) {
                // Logging off drops the stored login, password and azienda, then replaces this
                // activity with the login screen.
                SharedPreferences appPreferences = view.getContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = appPreferences.edit();
                editor.remove(getString(R.string.preference_login));
                editor.remove(getString(R.string.preference_password));
                editor.remove(getString(R.string.preference_azienda));
                editor.apply();
                Intent intent = new Intent(view.getContext(), LoginActivity.class);
                startActivity(intent);
                finish();
                return true;
            }
            if (url.contains("/contact/index.php/app/appCallHistory")) {
                Intent intent = new Intent(view.getContext(), PhonecallHistoryActivity.class);
                startActivity(intent);
                return true;
            }
            if (url.contains("/contact/index.php/app/appSetup")) {
                Intent intent = new Intent(view.getContext(), SetupActivity.class);
                startActivity(intent);
                return true;
            }
            // Any other URL is loaded explicitly in the same view. After each such load, form-data
            // and password saving is turned off and saved form data is cleared.
            view.loadUrl(url);
            view.getSettings().setSaveFormData(false);
            view.getSettings().setSavePassword(false);
            view.clearFormData();


            return true;
        }



        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            this.progressBar.setVisibility(View.GONE);
        }

    }
}
