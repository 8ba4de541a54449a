package com.elromex.dkoperator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import server.HelpdeskServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server stand-in on a free loopback port, with the app's server preference pointing at it,
 * and the waits that the app's AsyncTasks need.
 */
final class Helpdesk {

    static final String APP = "/contact/index.php/app/";

    final HelpdeskServer server;
    final String url;

    Helpdesk() throws Exception {
        // Port 0 asks for any free port; the url below uses whatever getPort reports once the
        // server has started.
        server = new HelpdeskServer(0, Paths.get("stubs/server/operators.csv"));
        server.start();
        url = "http://127.0.0.1:" + server.getPort();
        // commit rather than apply: the value is written before the constructor returns, so an
        // activity built next already reads this server.
        prefs().edit().putString(string(R.string.preference_server), url).commit();
    }

    /**
     * Signs in as the app does and keeps the session where the app keeps it.
     */
    String signIn(String login, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + APP + "login").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The values go in unencoded, so logins and passwords here must hold no &, = or %.
            out.write(("login=" + login + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // Keeps only the cookie's value: "PHPSESSID=abc; path=/" gives "abc". A reply without
        // Set-Cookie, such as a refused login, throws a NullPointerException here.
        String session = connection.getHeaderField("Set-Cookie").replaceAll("PHPSESSID=([^;]*).*", "$1");
        prefs().edit().putString(string(R.string.phpSessID), session).commit();
        return session;
    }

    /**
     * The start page that the session sees: its operator and its azienda's inbox entries.
     */
    String page(String session) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + APP + "index").openConnection();
        connection.setRequestProperty("Cookie", "PHPSESSID=" + session);
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter makes next() return the whole body; an empty body throws
            // NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(string(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    static String pref(int key) {
        return prefs().getString(string(key), null);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Runs the main looper until the condition holds: background work posts its results there.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of 10 ms give the 10 s in the message. A condition that already holds skips
        // the loop and idles nothing.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("waited 10 s", condition.getAsBoolean());
    }
}
