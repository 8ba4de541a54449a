/*
 * Robolectric tests that play phone calls through PHONE_STATE and NEW_OUTGOING_CALL broadcasts and
 * through the call history screen, against a Helpdesk test server that each test signs in to first
 * and stops afterwards. Each broadcast is followed by idling the main looper, so the receivers
 * have run before the test reads PhonecallTable, the posted notifications or the activity the
 * receiver started. The intents carried by notification actions or started by the receiver are fed
 * to PhonecallHistoryActivity, and Helpdesk.page with the session shows which inbox entries
 * reached the server. Work that ends off the main thread is awaited with waitFor.
 */
package com.elromex.dkoperator;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static com.elromex.dkoperator.Helpdesk.prefs;
import static com.elromex.dkoperator.Helpdesk.string;
import static com.elromex.dkoperator.Helpdesk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A fixed screen size gives the lists a known width for the swipes and room to lay out the rows
 * the tests read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class CallsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Helpdesk helpdesk;
    private String session;

    @Before
    public void signIn() throws Exception {
        helpdesk = new Helpdesk();
        // The returned session is what page needs to read the server's inbox entries.
        session = helpdesk.signIn("mario", "mario123");
    }

    @After
    public void stopServer() {
        helpdesk.server.stop();
    }

    /**
     * The number travels as the incoming number extra in every state, outgoing calls included.
     */
    private void phoneState(String state, String number) {
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls are timed by the wall clock.
     */
    private static void talk(long millis) throws InterruptedException {
        // Sleeps in real time, so a call that lasted millis stores a duration of at least that
        // much.
        Thread.sleep(millis);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * A receiver has no task of its own, so what it starts must ask for a new one.
     */
    private Intent startedByReceiver() {
        // Null means the receiver started nothing, which the missed and blacklisted calls expect.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue(intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return intent;
    }

    private static Intent intentOf(Notification.Action action) {
        // Reads the intent saved in the action's PendingIntent, whose command and id extras tell
        // the history screen what to do.
        return shadowOf(action.actionIntent).getSavedIntent();
    }

    private PhonecallHistoryActivity history(Intent intent) {
        // Reuses the given intent with its extras and only sets the target class, as a
        // notification action or the receiver would open it.
        return Robolectric.buildActivity(PhonecallHistoryActivity.class, intent.setClass(app, PhonecallHistoryActivity.class)).setup().get();
    }

    private Phonecall call(int id) {
        // Reads a fresh table each time; null means the call row is gone.
        return new PhonecallTable(app).getCallFromId(id);
    }

    @Test
    public void anAnsweredCallIsRecordedNotifiedAndItsInboxEntryGetsTheDuration() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0612345");
        // A ringing call is stored at once, before anyone answers, with the unknown-number name
        // for this number.
        Phonecall ringing = new PhonecallTable(app).loadList().get(0);
        assertEquals("0612345", ringing.getPhoneNumber());
        assertEquals(string(R.string.numero_non_riconosciuto), ringing.getContactDisplayName());
        assertTrue(ringing.isIncoming());

        // The first action creates an inbox entry for the stored call id, the second ignores the
        // call, and tapping the body opens the list.
        Notification notification = notifications().get(0);
        assertEquals("Chiamata da: Numero non riconosciuto", shadowOf(notification).getContentTitle());
        assertEquals("Crea inbox", notification.actions[0].title);
        assertEquals("crea", intentOf(notification.actions[0]).getStringExtra("command"));
        assertEquals(ringing.getId(), intentOf(notification.actions[0]).getIntExtra("id", 0));
        assertEquals("Ignora", notification.actions[1].title);
        assertEquals("ignora", intentOf(notification.actions[1]).getStringExtra("command"));
        assertEquals("lista", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("command"));

        history(intentOf(notification.actions[0]));
        // Creation is asynchronous: the stored idInbox turns positive once the server has
        // answered, and the server's entry starts with duration 0.
        waitFor(() -> call(ringing.getId()).getIdInbox() > 0);
        assertTrue(helpdesk.page(session).contains("<td>0612345</td><td>Numero non riconosciuto</td><td>0</td>"));

        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "0612345");
        talk(200);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "0612345");
        // Hanging up after answering starts the history screen with the updateDuration command.
        Intent update = startedByReceiver();
        assertEquals("updateDuration", update.getStringExtra("command"));
        long duration = call(ringing.getId()).getDuration();
        assertTrue(duration >= 200);

        history(update);
        // After the duration is sent the local call row is deleted, and the server row holds the
        // same duration.
        waitFor(() -> call(ringing.getId()) == null);
        assertTrue(helpdesk.page(session).contains("<td>0612345</td><td>Numero non riconosciuto</td><td>" + duration + "</td>"));
    }

    @Test
    public void aMissedCallKeepsNoDurationAndAnOutgoingOneIsTimedFromItsStart() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0611111");
        talk(100);
        // Ringing straight to idle is a missed call: nothing is started and the stored duration
        // stays 0.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "0611111");
        assertNull(startedByReceiver());
        assertEquals(0, new PhonecallTable(app).loadList().get(0).getDuration());

        // The number is broadcast before OFFHOOK, so the call is stored as outgoing to that
        // number.
        app.sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL").putExtra(Intent.EXTRA_PHONE_NUMBER, "0622222"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "0622222");
        assertTrue(notifications().stream().anyMatch(n -> "Chiamata a: Numero non riconosciuto".equals(shadowOf(n).getContentTitle())));
        talk(200);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "0622222");
        Intent update = startedByReceiver();
        assertEquals("updateDuration", update.getStringExtra("command"));
        // The id extra points at the outgoing call, which was timed from its start, so it lasted
        // at least 200 ms.
        Phonecall outgoing = call(update.getIntExtra("id", 0));
        assertEquals("0622222", outgoing.getPhoneNumber());
        assertFalse(outgoing.isIncoming());
        assertTrue(outgoing.getDuration() >= 200);
    }

    @Test
    public void listedNumbersSkipTheNotificationAndCollectOffRecordsNothing() throws Exception {
        BlackWhiteListTable lists = new BlackWhiteListTable(app);
        lists.createInsert("0633333", "Cliente", BlackWhiteListTable.TYPE_WHITE);
        lists.createInsert("0644444", "Molesto", BlackWhiteListTable.TYPE_BLACK);

        // A whitelisted number skips the notification: the receiver opens the history screen with
        // crea right away.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0633333");
        Intent create = startedByReceiver();
        assertEquals("crea", create.getStringExtra("command"));
        assertEquals("0633333", call(create.getIntExtra("id", 0)).getPhoneNumber());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "0633333");
        app.sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL").putExtra(Intent.EXTRA_PHONE_NUMBER, "0633333"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "0633333");
        // An outgoing call to the same number does the same, and its end brings updateDuration.
        assertEquals("crea", startedByReceiver().getStringExtra("command"));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "0633333");
        assertEquals("updateDuration", startedByReceiver().getStringExtra("command"));

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0644444");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "0644444");
        talk(100);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "0644444");
        // A blacklisted number is neither notified nor handed on, even when answered; the empty
        // notification list also shows that the white calls posted none.
        assertNull(startedByReceiver());
        assertTrue(notifications().isEmpty());

        // With collection disabled, a new call is not stored at all.
        prefs().edit().putString(string(R.string.preference_collect), "disabled").commit();
        int stored = new PhonecallTable(app).loadList().size();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0655555");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "0655555");
        assertEquals(stored, new PhonecallTable(app).loadList().size());
        assertTrue(notifications().isEmpty());
    }

    /**
     * Three ended calls, stored as the receiver stores them, the newest last.
     */
    private PhonecallHistoryActivity historyOf(String... numbers) throws Exception {
        PhonecallTable table = new PhonecallTable(app);
        for (int i = 0; i < numbers.length; i++) {
            // Start times one second apart, 1000000, 1001000 and 1002000 ms, each then given a
            // duration of 65000 ms.
            int id = table.createInsert(app, numbers[i], "Cliente " + i, 1000000 + i * 1000L, true, 0);
            table.updateDuration(id, 65000);
        }
        PhonecallHistoryActivity activity = Robolectric.buildActivity(PhonecallHistoryActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view_with_checkbox);
        // The list fills off the main thread, so the test waits for the adapter and one laid-out
        // row per call.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == numbers.length);
        return activity;
    }

    private static void check(PhonecallHistoryActivity activity, int row) {
        ListView list = activity.findViewById(R.id.list_view_with_checkbox);
        // An item click toggles the row's mark.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    private static String text(PhonecallHistoryActivity activity, int row, int id) {
        ListView list = activity.findViewById(R.id.list_view_with_checkbox);
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void theHistoryListsCallsNewestFirstAndCreatesInboxEntriesForTheCheckedOnes() throws Exception {
        PhonecallHistoryActivity activity = historyOf("0611111", "0622222", "0633333");
        assertEquals("0633333", text(activity, 0, R.id.phonecallhistoryitem_number));
        assertEquals("Cliente 2", text(activity, 0, R.id.phonecallhistoryitem_name));
        // Row 0 is the newest call, started at 1002000; 65000 ms is 65 s, shown as 1 minute and 05
        // seconds.
        assertEquals("1:05", text(activity, 0, R.id.phonecallhistoryitem_duration));
        assertEquals(BaseActivity.getDatePrintable(activity, 1002000), text(activity, 0, R.id.phonecallhistoryitem_date));

        ListView list = activity.findViewById(R.id.list_view_with_checkbox);
        // Select all and select none act on every row; waitFor covers a redraw that may come after
        // the click.
        activity.findViewById(R.id.checkBoxAll).performClick();
        waitFor(() -> ((CheckBox) list.getChildAt(2).findViewById(R.id.list_view_item_checkbox)).isChecked());
        activity.findViewById(R.id.checkBoxNone).performClick();
        waitFor(() -> !((CheckBox) list.getChildAt(0).findViewById(R.id.list_view_item_checkbox)).isChecked());

        check(activity, 0);
        // Creating removes the checked call from the list; the server numbers entries from 1, so
        // 0633333 becomes entry 1.
        activity.findViewById(R.id.crea_inbox).performClick();
        waitFor(() -> list.getChildCount() == 2);
        // Row 1 of the remaining 0622222 and 0611111 is 0611111; crea_sempre makes it entry 2 and
        // whitelists the number, which crea_inbox did not do for 0633333.
        check(activity, 1);
        activity.findViewById(R.id.crea_sempre).performClick();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(BlackWhiteListTable.TYPE_WHITE, new BlackWhiteListTable(app).getType("0611111"));
        assertEquals(BlackWhiteListTable.TYPE_NONE, new BlackWhiteListTable(app).getType("0633333"));
        String page = helpdesk.page(session);
        assertTrue(page.contains("<td>1</td><td>0633333</td><td>Cliente 2</td><td>65000</td>"));
        assertTrue(page.contains("<td>2</td><td>0611111</td><td>Cliente 0</td><td>65000</td>"));

        activity.findViewById(R.id.buttoncancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ignoringDeletesTheCheckedCallsAndIgnoringAlwaysBlacklistsTheirNumbers() throws Exception {
        PhonecallHistoryActivity activity = historyOf("0611111", "0622222", "0611111", "0633333");
        ListView list = activity.findViewById(R.id.list_view_with_checkbox);
        check(activity, 0);
        // Ignoring removes only the checked call, the newest 0633333, and sends nothing; row 0 is
        // then the later 0611111.
        activity.findViewById(R.id.ignora).performClick();
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("0611111", text(activity, 0, R.id.phonecallhistoryitem_number));

        check(activity, 0);
        // Ignoring always drops both stored calls of 0611111, not only the checked one, leaves
        // 0622222 and blacklists the number.
        activity.findViewById(R.id.ignora_sempre).performClick();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("0622222", text(activity, 0, R.id.phonecallhistoryitem_number));
        assertEquals(BlackWhiteListTable.TYPE_BLACK, new BlackWhiteListTable(app).getType("0611111"));
        // No table cell starting with 06 means no call of this test reached the server.
        assertTrue(helpdesk.page(session).indexOf("<td>06") < 0);
    }

    private static void swipe(ListView list, int row, float fromX, float toX) {
        // Touches the vertical centre of the row and moves through a midpoint to toX within 110
        // ms.
        float y = list.getChildAt(row).getTop() + list.getChildAt(row).getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 110, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void aFarRightSwipeCreatesAndAFarLeftSwipeIgnores() throws Exception {
        PhonecallHistoryActivity activity = historyOf("0611111", "0622222", "0633333");
        ListView list = activity.findViewById(R.id.list_view_with_checkbox);
        int width = list.getWidth();

        // Row 0, the newest 0633333, swiped from 30% to 90% of the width creates its entry.
        swipe(list, 0, width * 0.3f, width * 0.9f);
        waitFor(() -> list.getChildCount() == 2);
        assertTrue(helpdesk.page(session).contains("<td>0633333</td>"));

        // Row 1 is now 0611111; a swipe from 90% back to 30% ignores it, so it never reaches the
        // server.
        swipe(list, 1, width * 0.9f, width * 0.3f);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("0622222", text(activity, 0, R.id.phonecallhistoryitem_number));
        assertFalse(helpdesk.page(session).contains("<td>0611111</td>"));
    }

    @Test
    public void aServerErrorShowsInADialogAndKeepsTheCall() throws Exception {
        // Removing the stored session makes the create request fail with status -2.
        prefs().edit().remove(string(R.string.phpSessID)).commit();
        PhonecallHistoryActivity activity = historyOf("0611111");
        check(activity, 0);
        activity.findViewById(R.id.crea_inbox).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.title_dialog_error), shadowOf(dialog).getTitle().toString());
        // The dialog shows the status and statusTxt joined by a space, and the call stays stored
        // for another try.
        assertEquals("-2 Sessione non valida", shadowOf(dialog).getMessage().toString());
        assertEquals(1, new PhonecallTable(app).loadList().size());
    }
}
