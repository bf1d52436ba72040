/*
 * Drives the single-customer reminder screen and the reminder tab of the home screen under
 * Robolectric, against the server that ServerTestBase starts. Each test first seeds customers, and
 * for the reminder screen a category and a due entry, over HTTP. It then waits on the main looper
 * for the app's answers before checking what the views show and what SMS the server recorded.
 */
package com.torlarix.loadtime;

import static com.torlarix.loadtime.CustomerLedgerActivityTest.customerIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The SMS reminder to one customer, and the list of all reminders, on a phone-sized screen. */
@Config(qualifiers = "w360dp-h740dp")
public class ReminderTest extends ServerTestBase {
    /**
     * Eleven digits starting with 01, the only shape the server's customer-add check accepts.
     */
    private static final String PHONE = "01612345678";

    /**
     * Seeds one customer owing 750 in a new category, then opens the reminder screen for them. It
     * returns once the first template row is bound, because the templates arrive asynchronously
     * and setup() alone does not deliver them.
     */
    private ReminderActivity openReminder() throws Exception {
        addCustomer("জামাল", PHONE, "");
        addCategory("মুদি");
        addEntry(PHONE, "baki", "750", "মুদি", "");
        ReminderActivity activity = Robolectric.buildActivity(ReminderActivity.class,
                customerIntent(ReminderActivity.class, "জামাল", PHONE)).setup().get();
        RecyclerView templates = activity.findViewById(R.id.rv_templates);
        waitFor(() -> templates.findViewHolderForAdapterPosition(0) != null);
        return activity;
    }

    /**
     * Throws ClassCastException for a view that is not a TextView; EditText is a subclass, so the
     * message field works here too.
     */
    private static String text(ReminderActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void templateFillsTheMessageAndSendingAddsItToTheHistory() throws Exception {
        ReminderActivity activity = openReminder();
        assertEquals("750", text(activity, R.id.tv_total_due));
        RecyclerView templates = activity.findViewById(R.id.rv_templates);
        // The first template is the due reminder, with the name and the 750 due filled in by the
        // server.
        templates.findViewHolderForAdapterPosition(0).itemView.performClick();

        String message = text(activity, R.id.et_message);
        assertEquals("প্রিয় জামাল, আপনার কাছে ৳750 বাকি আছে। অনুগ্রহ করে দ্রুত পরিশোধ করুন।", message);
        // Shows the length against one SMS, e.g. a 60-character message gives "60 / 160".
        assertEquals(message.length() + " / 160", text(activity, R.id.tv_char_count));
        assertEquals("1টি এসএমএস খরচ হবে", text(activity, R.id.tvSmsCostHint));

        activity.findViewById(R.id.btn_send_sms).performClick();
        RecyclerView history = activity.findViewById(R.id.rv_reminder_history);
        // Sending posts the reminder and the history reloads afterwards, so the row appears only
        // after another round trip.
        waitFor(() -> history.findViewHolderForAdapterPosition(0) != null);
        TextView row = history.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_history_message);
        assertEquals(message, row.getText().toString());
        assertEquals("", text(activity, R.id.et_message));
        // The server clears its recorded SMS on each start, so exactly one means this send alone.
        assertEquals(1, server.smsTo(PHONE).size());
    }

    @Test
    public void countsSmsPartsAndRefusesAnEmptyMessage() throws Exception {
        ReminderActivity activity = openReminder();
        EditText message = activity.findViewById(R.id.et_message);
        // Each repeated letter is one UTF-16 char, so 161 chars exceed one 160-char part: two
        // parts, and the counter turns red.
        message.setText("ক".repeat(161));
        assertEquals("2টি এসএমএস খরচ হবে", text(activity, R.id.tvSmsMainCostHint));
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.tv_char_count)).getCurrentTextColor());

        message.setText("   ");
        activity.findViewById(R.id.btn_send_sms).performClick();
        // Lets any request already sent arrive, so an empty server record proves nothing was sent.
        settle();
        assertEquals("মেসেজ লিখুন", message.getError().toString());
        assertTrue(server.smsTo(PHONE).isEmpty());
    }

    @Test
    public void allRemindersComeTenAPageAndTheSearchNarrowsThem() throws Exception {
        addCustomer("জামাল", PHONE, "");
        addCustomer("কামাল", "01512345678", "");
        // 11 reminders plus 1 makes 12, a full first page of 10 and a second page of 2.
        for (int i = 1; i <= 11; i++) api("send_reminder_sms", "phone", PHONE, "message", "বাকি পরিশোধ করুন " + i);
        api("send_reminder_sms", "phone", "01512345678", "message", "ঈদ মোবারক");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_reminder);
        waitFor(() -> home.findViewById(R.id.rv_reminder_history) != null);
        RecyclerView rv = home.findViewById(R.id.rv_reminder_history);
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        // Scrolling to the last loaded row is what requests page 2.
        rv.scrollToPosition(9);
        waitFor(() -> rv.getAdapter().getItemCount() == 12);

        ((EditText) home.findViewById(R.id.et_search)).setText("ঈদ");
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        rv.scrollToPosition(0);
        waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null);
        assertEquals("ঈদ মোবারক", ((TextView) rv.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tv_history_message)).getText().toString());

        // A new login gives the account a new key on the server, so the key the app stored is
        // refused from here on.
        api("login", "login_phone", SHOP_PHONE, "login_password", SHOP_PASSWORD); // signed in elsewhere
        ((EditText) home.findViewById(R.id.et_search)).setText("");
        // The reload after clearing the search gets an error answer, and the list must end up
        // empty rather than keep old rows.
        waitFor(() -> rv.getChildCount() == 0);
        assertOneRequestQueue();
    }
}
