/*
 * Drives the login screens end to end against a HelpdeskServer that each test starts on its own
 * loopback port, with the server preference pointing at it. A test builds an activity, acts on its
 * views, then checks three things: the Intent that the activity asked to start, the shared
 * preferences, and what the server reports for the stored session through Helpdesk.page.
 * Robolectric only records the activities that another one starts, so a test builds the next
 * screen itself from the recorded intent. Sign-in results arrive later on the main looper, so
 * every check that follows a request waits through Helpdesk.waitFor.
 */
package com.elromex.dkoperator;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.elromex.dkoperator.Helpdesk.APP;
import static com.elromex.dkoperator.Helpdesk.pref;
import static com.elromex.dkoperator.Helpdesk.prefs;
import static com.elromex.dkoperator.Helpdesk.string;
import static com.elromex.dkoperator.Helpdesk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Made anew for each test, so every test gets a fresh port and a freshly written server
     * preference.
     */
    private Helpdesk helpdesk;

    @Before
    public void startServer() throws Exception {
        helpdesk = new Helpdesk();
    }

    @After
    public void stopServer() {
        helpdesk.server.stop();
    }

    /**
     * Returns right after the click without waiting; callers wait through started or waitFor,
     * because the request's outcome arrives later.
     */
    private static LoginActivity signIn(String login, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        return activity;
    }

    /**
     * Waits up to 1000 rounds of 10 ms for a recorded start. getNextStartedActivity removes that
     * start from the queue, so a later call sees the next one.
     */
    private static Intent started(Activity activity, Class<?> expected) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void signInOpensTheWebAppWithTheNewSession() throws Exception {
        // mario belongs to a single azienda, so the sign-in goes straight to the web app with no
        // identity choice.
        LoginActivity login = signIn("mario", "mario123");

        Intent web = started(login, WebviewActivity.class);
        // The session is read back from where the app stored it. The web app must receive that
        // same session, and the server must know it: the server shows this session's operator as
        // "Mario Rossi - ACME".
        String session = pref(R.string.phpSessID);
        assertEquals(session, web.getStringExtra("PHPSESSID"));
        assertEquals(helpdesk.url, web.getStringExtra("server"));
        assertEquals(APP + "index", web.getStringExtra("path"));
        assertTrue(login.isFinishing());
        assertTrue(helpdesk.page(session).contains("Mario Rossi - ACME"));
    }

    @Test
    public void aLoginOfTwoAziendeChoosesTheIdentityAndLogsInAsIt() throws Exception {
        // luisa has two aziende, so the sign-in stops at the identity choice instead of opening
        // the web app.
        Intent choose = started(signIn("luisa", "luisa123"), SelectIdentityActivity.class);
        SelectIdentityActivity select = Robolectric.buildActivity(SelectIdentityActivity.class, choose).setup().get();
        ListView users = select.findViewById(R.id.lvUsers);
        assertEquals(2, users.getCount());
        // Row index 1 is the second identity; both rows exist as children because setup() laid the
        // list out.
        View beta = users.getChildAt(1);
        assertEquals("Luisa Bianchi", ((TextView) beta.findViewById(R.id.tvName)).getText().toString());
        assertEquals("luisa / BETA Supporto tecnico", ((TextView) beta.findViewById(R.id.tvCompany)).getText().toString());

        // Picking a row stores its azienda and returns to LoginActivity, which, built from that
        // returned intent, signs in again as the chosen identity.
        beta.performClick();
        assertEquals("BETA", pref(R.string.preference_azienda));
        Intent back = started(select, LoginActivity.class);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        started(again, WebviewActivity.class);
        assertTrue(helpdesk.page(pref(R.string.phpSessID)).contains("Luisa Bianchi - BETA"));

        // The same recorded intent builds a second selection screen. Here the parent's second
        // child is clicked instead of a row, and that too must lead back to LoginActivity.
        SelectIdentityActivity cancelled = Robolectric.buildActivity(SelectIdentityActivity.class, choose).setup().get();
        ((ViewGroup) cancelled.findViewById(R.id.lvUsers).getParent()).getChildAt(1).performClick();
        started(cancelled, LoginActivity.class);
    }

    @Test
    public void setupStoresTheServerAndTheCollectSwitch() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.setup_button).performClick();
        started(login, SetupActivity.class);

        // Built without an intent, so it can only show what the preferences hold.
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        EditText server = setup.findViewById(R.id.serverNameText);
        Switch https = setup.findViewById(R.id.setup_switch_https);
        assertEquals(helpdesk.url.substring("http://".length()), server.getText().toString());
        assertFalse(https.isChecked());
        server.setText("helpdesk.test:8443");
        https.setChecked(true);
        ((Switch) setup.findViewById(R.id.setup_switch_collect)).setChecked(false);
        setup.findViewById(R.id.button_reconnect).performClick();
        assertEquals("https://helpdesk.test:8443", pref(R.string.preference_server));
        // A collect switch that is turned off is stored as the string "disabled".
        assertEquals("disabled", pref(R.string.preference_collect));
        started(setup, LoginActivity.class);
        assertTrue(setup.isFinishing());

        SetupActivity emptied = Robolectric.buildActivity(SetupActivity.class).setup().get();
        ((EditText) emptied.findViewById(R.id.serverNameText)).setText("");
        emptied.findViewById(R.id.button_reconnect).performClick();
        // An emptied field is not stored as it is; the preference takes a fixed default address
        // instead.
        assertEquals("https://www.appserver.example", pref(R.string.preference_server));

        SetupActivity cancelled = Robolectric.buildActivity(SetupActivity.class).setup().get();
        cancelled.findViewById(R.id.setup_buttoncancel).performClick();
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void theWebAppLoadsWithTheSessionAndItsLinksOpenTheScreens() throws Exception {
        // Granted before the activity is built, so any checks for these permissions during setup
        // see them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_CALL_LOG);
        // The same three extras that LoginActivity passed in the first test.
        Intent intent = new Intent().putExtra("PHPSESSID", "s1").putExtra("server", helpdesk.url).putExtra("path", APP + "index");
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        WebView view = web.findViewById(R.id.webview);
        assertEquals(helpdesk.url + APP + "index", shadowOf(view).getLastLoadedUrl());
        // The session reaches the page as a cookie set for the server's address, not only as an
        // extra.
        assertEquals("PHPSESSID=s1", CookieManager.getInstance().getCookie(helpdesk.url));

        // Calling the client directly stands for the user tapping a link in the page.
        WebViewClient client = shadowOf(view).getWebViewClient();
        Class<?>[] screens = {BlacklistActivity.class, PhonecallHistoryActivity.class, SetupActivity.class};
        String[] links = {"appBlacklist", "appCallHistory", "appSetup"};
        // Each app link is taken over (true) and opens its native screen in place of a page load.
        for (int i = 0; i < links.length; i++) {
            assertTrue(client.shouldOverrideUrlLoading(view, helpdesk.url + APP + links[i]));
            started(web, screens[i]);
        }
        // Any other link is also taken over, but it is loaded in the same WebView and starts no
        // screen.
        assertTrue(client.shouldOverrideUrlLoading(view, helpdesk.url + "/contact/index.php/ticket/view?id=3"));
        assertEquals(helpdesk.url + "/contact/index.php/ticket/view?id=3", shadowOf(view).getLastLoadedUrl());
        assertNull(shadowOf(web).getNextStartedActivity());

        // Stored credentials that the logoff link must clear.
        prefs().edit().putString(string(R.string.preference_login), "mario").putString(string(R.string.preference_password), "mario123")
                .putString(string(R.string.preference_azienda), "ACME").commit();
        client.shouldOverrideUrlLoading(view, helpdesk.url + APP + "appLogoff");
        started(web, LoginActivity.class);
        assertTrue(web.isFinishing());
        assertNull(pref(R.string.preference_login));
        assertNull(pref(R.string.preference_password));
        assertNull(pref(R.string.preference_azienda));

        // Without a PHPSESSID extra, the web app sends the user back to LoginActivity and closes
        // itself.
        WebviewActivity noSession = Robolectric.buildActivity(WebviewActivity.class, new Intent().putExtra("server", helpdesk.url)).setup().get();
        started(noSession, LoginActivity.class);
        assertTrue(noSession.isFinishing());
    }

    @Test
    public void signInErrorsShowOnTheFieldAndStartNothing() throws Exception {
        // An empty password is rejected before any request, so the error can be checked at once
        // without a wait.
        LoginActivity empty = signIn("mario", "");
        assertEquals(string(R.string.campo_obbligatorio), ((EditText) empty.findViewById(R.id.password)).getError().toString());
        assertEquals(View.GONE, empty.findViewById(R.id.login_progress).getVisibility());
        assertNull(pref(R.string.preference_login));

        LoginActivity wrong = signIn("mario", "sbagliata");
        EditText password = wrong.findViewById(R.id.password);
        // A wrong password needs the server's answer, so the error is waited for.
        waitFor(() -> password.getError() != null);
        assertEquals("Login o password errati", password.getError().toString());
        assertEquals(View.GONE, wrong.findViewById(R.id.login_progress).getVisibility());
        assertNull(pref(R.string.phpSessID));
        assertNull(shadowOf(wrong).getNextStartedActivity());

        // With the server stopped, the connection failure itself shows on the password field; on a
        // mismatch, the assertion message prints the actual text.
        helpdesk.server.stop();
        LoginActivity down = signIn("mario", "mario123");
        EditText downPassword = down.findViewById(R.id.password);
        waitFor(() -> downPassword.getError() != null);
        assertTrue(downPassword.getError().toString(), downPassword.getError().toString().contains("Connect"));
        assertNull(shadowOf(down).getNextStartedActivity());
    }
}
