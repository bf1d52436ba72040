/*
 * Tests of recording entries for one customer, on the due screen CustomerBakiAddActivity and the
 * deposit screen AddDepositActivity, both opened with customerIntent. Each test starts from the
 * customer PHONE and two categories, মুদি then মোবাইল, which list positions 0 and 1 pick in that
 * order. Saved entries are checked by reading the customer's first ledger page from the server.
 * The calculator tests press dialog buttons by id and read the result and expression views.
 */
package com.torlarix.loadtime;

import static com.torlarix.loadtime.CustomerLedgerActivityTest.customerIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Recording a due, a deposit, and the calculator on the amount field. */
public class CustomerEntryTest extends ServerTestBase {
    /**
     * This one phone ties together the seeded customer, the intent extras and the ledger query.
     */
    private static final String PHONE = "01912345678";

    @Before
    public void customerWithCategories() throws Exception {
        addCustomer("সুমন", PHONE, "");
        addCategory("মুদি");
        addCategory("মোবাইল");
    }

    private JSONObject ledger() throws Exception {
        // Page 1 of the ledger carries current_due and the history list, which are the parts the
        // tests read.
        return api("baki_customer_ledger", "customer_phone", PHONE, "page_no", "1");
    }

    private static void pickCategory(Activity activity, int position) throws InterruptedException {
        RecyclerView rv = activity.findViewById(R.id.rv_category_list);
        // Category rows load after a request, so the holder at the position is waited for before
        // the click.
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static void press(Dialog dialog, int... ids) {
        for (int id : ids) dialog.findViewById(id).performClick();
    }

    @Test
    public void dueWithCategoryAndNoteRaisesTheDueAndNeedsACategory() throws Exception {
        CustomerBakiAddActivity activity = Robolectric.buildActivity(CustomerBakiAddActivity.class,
                customerIntent(CustomerBakiAddActivity.class, "সুমন", PHONE)).setup().get();
        TextView name = activity.findViewById(R.id.tv_name_baki_add);
        // The name is filled after the screen loads the customer, so the test waits for it. The
        // avatar shows the name's first letter.
        waitFor(() -> name.getText().toString().equals("সুমন"));
        assertEquals(PHONE, ((TextView) activity.findViewById(R.id.tv_phone_baki_add)).getText().toString());
        assertEquals("স", ((TextView) activity.findViewById(R.id.tv_avatar_baki_add)).getText().toString());

        ((EditText) activity.findViewById(R.id.et_amount_baki_add)).setText("250");
        activity.findViewById(R.id.btn_save_baki_add).performClick();
        // Saving without a category shows this toast, and the screen stays open, as the later wait
        // for finishing shows.
        assertEquals("দয়া করে ক্যাটাগরি সিলেক্ট করুন", ShadowToast.getTextOfLatestToast());

        // Position 1 is মোবাইল, the second category added, and it becomes the entry's title.
        pickCategory(activity, 1);
        ((EditText) activity.findViewById(R.id.etNote)).setText("রিচার্জ");
        activity.findViewById(R.id.btn_save_baki_add).performClick();
        waitFor(activity::isFinishing);

        JSONObject ledger = ledger();
        assertEquals("250", ledger.getString("current_due"));
        JSONObject entry = ledger.getJSONArray("history").getJSONObject(0);
        assertEquals("মোবাইল", entry.getString("title"));
        assertEquals("রিচার্জ", entry.getString("note"));
        assertEquals("due", entry.getString("type"));
    }

    @Test
    public void depositLowersTheDue() throws Exception {
        // A due of 300 is seeded first, so a deposit of 120 leaves current_due at 300 - 120 = 180,
        // and history entry 0 is that deposit.
        addEntry(PHONE, "baki", "300", "মুদি", "");
        AddDepositActivity activity = Robolectric.buildActivity(AddDepositActivity.class,
                customerIntent(AddDepositActivity.class, "সুমন", PHONE)).setup().get();
        pickCategory(activity, 0);
        ((EditText) activity.findViewById(R.id.etAmount)).setText("120");
        activity.findViewById(R.id.btnSave).performClick();
        waitFor(activity::isFinishing);

        assertEquals("180", ledger().getString("current_due"));
        assertEquals("deposit", ledger().getJSONArray("history").getJSONObject(0).getString("type"));
    }

    @Test
    public void calculatorPutsTheResultIntoTheAmountField() throws Exception {
        CustomerBakiAddActivity activity = Robolectric.buildActivity(CustomerBakiAddActivity.class,
                customerIntent(CustomerBakiAddActivity.class, "সুমন", PHONE)).setup().get();
        activity.findViewById(R.id.calculator_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The presses form 120 + 30 × 2. Because × is worked before +, the result is 120 + 60 =
        // 180, not 300, and add-now writes it into the amount field and closes the dialog.
        press(dialog, R.id.btn_1, R.id.btn_2, R.id.btn_0, R.id.btn_plus, R.id.btn_3, R.id.btn_0,
                R.id.btn_mul, R.id.btn_2, R.id.btn_add_now);

        assertEquals("180", ((EditText) activity.findViewById(R.id.et_amount_baki_add)).getText().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void calculatorRules() throws Exception {
        AddDepositActivity activity = Robolectric.buildActivity(AddDepositActivity.class,
                customerIntent(AddDepositActivity.class, "সুমন", PHONE)).setup().get();
        EditText amount = activity.findViewById(R.id.etAmount);
        amount.setText("40");
        activity.findViewById(R.id.calculator_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView result = dialog.findViewById(R.id.tv_result);

        // the field's amount is the start; a second operator replaces the first; × before -
        press(dialog, R.id.btn_sub, R.id.btn_plus, R.id.btn_mul, R.id.btn_5, R.id.btn_0, R.id.btn_percent);
        assertEquals("20", result.getText().toString());
        // Appending - 9.5, with the second dot ignored, gives 20 - 9.5 = 10.5.
        press(dialog, R.id.btn_sub, R.id.btn_9, R.id.btn_dot, R.id.btn_dot, R.id.btn_5);
        assertEquals("10.5", result.getText().toString());
        // The two backspaces remove "5" and ".", leaving - 9, so = gives 20 - 9 = 11 in
        // tv_expression.
        press(dialog, R.id.btn_backspace, R.id.btn_backspace, R.id.btn_equal);
        assertEquals("11", ((TextView) dialog.findViewById(R.id.tv_expression)).getText().toString());

        // dividing by zero gives no result and leaves the field as it was
        press(dialog, R.id.btn_ac, R.id.btn_7, R.id.btn_div, R.id.btn_0, R.id.btn_add_now);
        assertEquals("ভুল হিসাব", result.getText().toString());
        assertTrue(dialog.isShowing());
        assertEquals("40", amount.getText().toString());
    }
}
