/*
 * Checks how the app reacts to pushed commands, to token refreshes and to boot, using the
 * com.google.firebase classes as plain Service subclasses. push hands DKFirebaseMessagingService a
 * RemoteMessage with a single data entry and then runs the main looper. After that, the activity
 * in front must have recorded the start of the screen the command names. The app's preferences are
 * shared across the tests, which is why the logoff case seeds the stored credentials itself.
 */
package com.elromex.dkoperator;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Collections;

import static com.elromex.dkoperator.Helpdesk.pref;
import static com.elromex.dkoperator.Helpdesk.prefs;
import static com.elromex.dkoperator.Helpdesk.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * LocalBroadcastManager keeps its first application in a static field, which outlives the
     * application that Robolectric makes for each test.
     */
    @Before
    public void freshLocalBroadcastManager() throws Exception {
        // Reads a private field by name; if the support library names it otherwise, setup throws
        // NoSuchFieldException before any test runs.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The receiver is null because the field is static; the next getInstance then builds a
        // manager on the current application.
        instance.set(null, null);
    }

    private static void push(DKFirebaseMessagingService service, String key, String value) {
        // The sender "helpdesk" and the missing notification part are arbitrary; only the data
        // entry is checked.
        service.onMessageReceived(new RemoteMessage("helpdesk", Collections.singletonMap(key, value), null));
        // Delivery is finished by running the main looper, so the started activity can be checked
        // right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPushedCommandOpensItsScreenOnTheScreenInFront() {
        // This activity plays the screen in front; the starts that the pushes trigger are recorded
        // on it.
        SetupActivity front = Robolectric.buildActivity(SetupActivity.class).setup().get();
        DKFirebaseMessagingService service = Robolectric.setupService(DKFirebaseMessagingService.class);
        Class<?>[] screens = {PhonecallHistoryActivity.class, BlacklistActivity.class, SetupActivity.class};
        String[] commands = {"appCallHistory", "appBlacklist", "appSetup"};
        for (int i = 0; i < commands.length; i++) {
            push(service, "message", commands[i]);
            // appSetup also starts a SetupActivity even though one is already in front.
            assertEquals(screens[i].getName(), shadowOf(front).getNextStartedActivity().getComponent().getClassName());
        }

        // An unknown command, or a known one under a key other than "message", starts nothing. A
        // single check covers both, since neither push adds to the queue.
        push(service, "message", "appUnknown");
        push(service, "other", "appSetup");
        assertNull(shadowOf(front).getNextStartedActivity());

        // Seeded so that the logoff command has credentials to clear, as the web app's logoff link
        // does.
        prefs().edit().putString(string(R.string.preference_login), "mario").putString(string(R.string.preference_password), "mario123")
                .putString(string(R.string.preference_azienda), "ACME").commit();
        push(service, "message", "appLogoff");
        assertEquals(LoginActivity.class.getName(), shadowOf(front).getNextStartedActivity().getComponent().getClassName());
        assertNull(pref(R.string.preference_login));
        assertNull(pref(R.string.preference_password));
        assertNull(pref(R.string.preference_azienda));
    }

    @Test
    public void aRefreshedTokenIsLoggedOnlyAsReceived() {
        // onTokenRefresh is called directly, and its first log line under the service's tag is
        // checked.
        Robolectric.setupService(DKFirebaseInstanceIdService.class).onTokenRefresh();
        String logged = ShadowLog.getLogsForTag("DKFIIdService").get(0).msg;
        assertEquals("Refreshed token: received", logged);
        // The per-process token itself must never reach the log.
        assertFalse(logged.contains(FirebaseInstanceId.getInstance().getToken()));
    }

    @Test
    public void bootStartsTheCallReceiverAndBothFirebaseServices() {
        // Reaches the receivers the manifest registers for boot; running the main looper delivers
        // it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Class<?>[] started = {PhonecallReceiverInterface.class, DKFirebaseInstanceIdService.class, DKFirebaseMessagingService.class};
        // Checked in a fixed order: the call receiver first, then the instance id service, then
        // the messaging service. Each getNextStartedService call takes the next one from the
        // queue.
        for (Class<?> service : started) {
            assertEquals(service.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
    }
}
