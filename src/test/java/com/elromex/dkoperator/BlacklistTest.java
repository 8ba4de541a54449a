/*
 * Robolectric tests for the black and white list screen. Each test fills BlackWhiteListTable
 * before building BlacklistActivity. It then drives the screen through item clicks on visible rows
 * and the remove buttons, and checks both the rows shown and the types left in the table. The
 * second test runs one scenario on each tab of a long list, so it covers rows recycled by
 * scrolling.
 */
package com.elromex.dkoperator;

import android.support.design.widget.TabLayout;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {

    /**
     * Reads a text view of a laid-out child; the index counts visible rows, so it equals the
     * adapter position only while the list is not scrolled.
     */
    private static String row(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Passes the row as both position and id, which matches the adapter position only for an
     * unscrolled list.
     */
    private static void tap(ListView list, int row) {
        list.performItemClick(list.getChildAt(row), row, row);
    }

    @Test
    public void eachTabListsItsNumbersAndRemovesTheCheckedOnes() {
        BlackWhiteListTable lists = new BlackWhiteListTable(RuntimeEnvironment.getApplication());
        lists.createInsert("0611111", "Molesto", BlackWhiteListTable.TYPE_BLACK);
        lists.createInsert("0622222", "Pubblicità", BlackWhiteListTable.TYPE_BLACK);
        lists.createInsert("0633333", "Cliente", BlackWhiteListTable.TYPE_WHITE);

        // Built after the inserts, so both tabs load the three numbers when the activity is
        // created.
        BlacklistActivity activity = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Blacklist", tabs.getTabAt(0).getText().toString());
        assertEquals("Whitelist", tabs.getTabAt(1).getText().toString());

        ListView black = activity.findViewById(R.id.adapterblack);
        // Only the two black numbers appear here; the white one belongs to the other tab.
        assertEquals(2, black.getCount());
        assertEquals("Molesto", row(black, 0, R.id.blacklistitem_name));
        assertEquals("0622222", row(black, 1, R.id.blacklistitem_number));
        tap(black, 0);
        assertTrue(((CheckBox) black.getChildAt(0).findViewById(R.id.list_view_item_checkbox)).isChecked());
        activity.findViewById(R.id.remove_blacklist).performClick();
        assertEquals(1, black.getCount());
        // The removed number is gone from the table, while the unchecked one keeps its type.
        assertEquals(BlackWhiteListTable.TYPE_NONE, lists.getType("0611111"));
        assertEquals(BlackWhiteListTable.TYPE_BLACK, lists.getType("0622222"));

        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        ListView white = activity.findViewById(R.id.adapterwhite);
        assertEquals("0633333", row(white, 0, R.id.blacklistitem_number));
        tap(white, 0);
        activity.findViewById(R.id.remove_whitelist).performClick();
        // Removing the only white number hides the list and shows the empty message in its place.
        assertEquals(View.INVISIBLE, white.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nessunElementoTrovatoWhite).getVisibility());
        assertEquals(BlackWhiteListTable.TYPE_BLACK, lists.getType("0622222"));

        // Paging back also moves the tab selection, so pager and tabs stay in step both ways.
        pager.setCurrentItem(0);
        assertEquals(0, tabs.getSelectedTabPosition());
        activity.findViewById(R.id.buttoncancel).performClick();
        assertTrue(activity.isFinishing());
    }

    private static boolean checked(View row) {
        return ((CheckBox) row.findViewById(R.id.list_view_item_checkbox)).isChecked();
    }

    /**
     * Checks the first row, scrolls to the last and checks it, then removes both.
     */
    private static void removeFirstAndLast(BlacklistActivity activity, int listId, int removeId, String prefix) {
        ListView list = activity.findViewById(listId);
        tap(list, 0);
        // Position 29 is the last of 30 rows; idling the main looper lets the list lay out the
        // scroll before its children are read.
        list.setSelection(29);
        shadowOf(Looper.getMainLooper()).idle();
        int first = list.getFirstVisiblePosition();
        assertTrue(first > 0);
        // The child index is the position minus the first visible one; for example, a first
        // visible position of 22 gives child 7.
        list.performItemClick(list.getChildAt(29 - first), 29, 29);
        // Only row 29 may show a mark: a recycled view has to draw its own item's state, not the
        // state of row 0 it may once have shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(first + i == 29, checked(list.getChildAt(i)));
        }
        activity.findViewById(removeId).performClick();
        // 30 rows less the two checked ones leaves 28.
        assertEquals(28, list.getCount());
        BlackWhiteListTable lists = new BlackWhiteListTable(activity);
        // With prefix 06100, the first and last numbers are 0610010 and 0610039.
        assertEquals(BlackWhiteListTable.TYPE_NONE, lists.getType(prefix + "10"));
        assertEquals(BlackWhiteListTable.TYPE_NONE, lists.getType(prefix + "39"));
    }

    @Test
    public void aScrolledListChecksTheTappedRowAndRemovesEveryCheckedOne() {
        BlackWhiteListTable lists = new BlackWhiteListTable(RuntimeEnvironment.getApplication());
        // Seeds 30 numbers per list with suffixes 10 to 39, so every number has the same length;
        // the test expects rows in the order of the inserts.
        for (int i = 10; i < 40; i++) {
            lists.createInsert("06100" + i, "Nero " + i, BlackWhiteListTable.TYPE_BLACK);
            lists.createInsert("06200" + i, "Bianco " + i, BlackWhiteListTable.TYPE_WHITE);
        }
        BlacklistActivity activity = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        removeFirstAndLast(activity, R.id.adapterblack, R.id.remove_blacklist, "06100");
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        removeFirstAndLast(activity, R.id.adapterwhite, R.id.remove_whitelist, "06200");
    }
}
