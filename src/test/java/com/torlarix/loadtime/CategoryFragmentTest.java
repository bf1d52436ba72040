/*
 * Tests of the category tab inside HomeActivity, run against the test server. The tab is reached
 * by selecting nav_category and waiting for rv_categories to appear. Data is seeded through the
 * base class helpers, and the UI is driven through row buttons, the add sheet and the confirm
 * dialog. Results are checked on screen and by reading baki_main_category_list back from the
 * server. Two tests hold the server object's monitor to keep a request unanswered while a refresh
 * or a tab switch happens.
 */
package com.torlarix.loadtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

public class CategoryFragmentTest extends ServerTestBase {

    /**
     * The fragment is added after the tab change, so its list exists only once that transaction
     * has run; waitFor polls until rv_categories can be found.
     */
    private HomeActivity openCategories() throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_category);
        waitFor(() -> home.findViewById(R.id.rv_categories) != null);
        return home;
    }

    private static RecyclerView rows(HomeActivity home) {
        return home.findViewById(R.id.rv_categories);
    }

    /** Pulls the list down as a user does: runs the layout's refresh listener. */
    private static void pullToRefresh(HomeActivity home) throws Exception {
        // SwipeRefreshLayout has no public call that fires its listener, so the private mListener
        // field is read by reflection. If that field were renamed, getDeclaredField would throw
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.swipeRefresh_category))).onRefresh();
    }

    private JSONArray serverCategories() throws Exception {
        return api("baki_main_category_list").getJSONArray("categories");
    }

    @Test
    public void listsCategoriesWithTotalsAndLoadsTheNextPageOnScroll() throws Exception {
        // Eleven categories are one more than the 10 rows of the first load, so loading the next
        // page can be checked.
        for (int i = 1; i <= 11; i++) addCategory("ক্যাটাগরি " + i);
        addCustomer("রহিম", "01712345678", "");
        // A baki of 500 and a joma of 200 in ক্যাটাগরি 1 give a total due of 500 - 200 = 300,
        // while the row shows each side on its own.
        addEntry("01712345678", "baki", "500", "ক্যাটাগরি 1", "");
        addEntry("01712345678", "joma", "200", "ক্যাটাগরি 1", "");

        HomeActivity home = openCategories();
        TextView totalDue = home.findViewById(R.id.tv_total_due);
        // The totals arrive after a request, so the test waits for non-empty text before
        // comparing.
        waitFor(() -> totalDue.getText().length() > 0);
        assertEquals("300", totalDue.getText().toString());
        assertEquals("11টি ক্যাটাগরি, 1 জন কাস্টমারের কাছে বাকি",
                ((TextView) home.findViewById(R.id.tvShortInfo)).getText().toString());

        RecyclerView rv = rows(home);
        waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null);
        View first = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("ক্যাটাগরি 1", ((TextView) first.findViewById(R.id.tv_cat_name)).getText().toString());
        assertEquals("1 জন কাস্টমার", ((TextView) first.findViewById(R.id.tv_customer_count)).getText().toString());
        assertEquals("বাকি ৳500", ((TextView) first.findViewById(R.id.tv_cat_amount)).getText().toString());
        assertEquals("জমা ৳200", ((TextView) first.findViewById(R.id.tv_cat_amount_joma)).getText().toString());

        // Only 10 rows are loaded at first; scrolling to the last of them, position 9, asks for
        // the next page, which brings the eleventh.
        assertEquals(10, rv.getAdapter().getItemCount());
        rv.scrollToPosition(9);
        waitFor(() -> rv.getAdapter().getItemCount() == 11);
    }

    @Test
    public void addsACategoryWithThePickedColourAndRefusesAnEmptyName() throws Exception {
        HomeActivity home = openCategories();
        TextView noData = home.findViewById(R.id.tvNoData);
        // No categories are seeded, so the empty-state text turning visible shows that the first
        // load has returned.
        waitFor(() -> noData.getVisibility() == View.VISIBLE);

        home.findViewById(R.id.fab_ceta_add_trigger).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Saving with an empty name must set an error on the name field and keep the sheet open.
        sheet.findViewById(R.id.btn_save_category).performClick();
        assertEquals("নাম লিখুন", ((EditText) sheet.findViewById(R.id.et_category_name)).getError().toString());
        assertTrue(sheet.isShowing());

        // Picking blue shows its check mark and hides red's. The saved colour is then read back
        // from the server as #2196F3.
        sheet.findViewById(R.id.btn_blue).performClick();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.check_blue).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.check_red).getVisibility());
        ((EditText) sheet.findViewById(R.id.et_category_name)).setText("ফ্লেক্সিলোড");
        sheet.findViewById(R.id.btn_save_category).performClick();
        waitFor(() -> !sheet.isShowing());

        assertEquals("#2196F3", serverCategories().getJSONObject(0).getString("color"));
        RecyclerView rv = rows(home);
        waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null);
        assertEquals("ফ্লেক্সিলোড",
                ((TextView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_cat_name)).getText().toString());
    }

    @Test
    public void deletesACategoryOnlyAfterTheConfirm() throws Exception {
        addCategory("পুরনো");
        HomeActivity home = openCategories();
        RecyclerView rv = rows(home);
        waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null);

        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_delete_category).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("আপনি কি নিশ্চিতভাবে 'পুরনো' ক্যাটাগরি মুছে ফেলতে চান?",
                ((TextView) confirm.findViewById(R.id.tv_dialog_message)).getText().toString());
        // Cancel must not delete anything: after settle, the server still holds the one category.
        confirm.findViewById(R.id.btn_cancel).performClick();
        settle();
        assertEquals(1, serverCategories().length());

        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_delete_category).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_delete).performClick();
        // The empty-state text comes back once the list reloads with no rows, and the test waits
        // for it before reading the server.
        waitFor(() -> home.findViewById(R.id.tvNoData).getVisibility() == View.VISIBLE);
        assertEquals(0, serverCategories().length());
    }

    @Test
    public void aRefreshWhileAPageIsLoadingStartsAgainFromPageOne() throws Exception {
        // With 21 categories the list has more pages beyond the first 10 rows.
        for (int i = 1; i <= 21; i++) addCategory("ক্যাটাগরি " + i);
        HomeActivity home = openCategories();
        RecyclerView rv = rows(home);
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        synchronized (server) { // the server answers nothing while the test holds it
            // Scrolling to position 9 asks for page 2, and idleFor lets the main looper send that
            // request. The refresh then fires before any answer can arrive.
            rv.scrollToPosition(9);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // page 2 is asked for
            pullToRefresh(home);
        }
        settle();
        // After both answers land, only the first 10 rows remain, so a page-2 answer arriving
        // after the refresh is not appended.
        assertEquals(10, rv.getAdapter().getItemCount());
    }

    @Test
    public void leavingTheTabWhileADeleteIsOnItsWayDoesNotCrash() throws Exception {
        addCategory("পুরনো");
        HomeActivity home = openCategories();
        RecyclerView rv = rows(home);
        waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_delete_category).performClick();
        // The monitor is held so the delete's answer comes back only after the tab has switched
        // away. The test passes if nothing throws and the server shows the delete applied.
        synchronized (server) {
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_delete).performClick();
            Thread.sleep(100); // the delete reaches the server
            ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_reminder);
            // idle runs the reminder-tab transaction while the delete is still unanswered.
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
        assertEquals(0, serverCategories().length());
    }
}
