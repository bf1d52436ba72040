/*
 * One test of the customer ledger screen, plus customerIntent, which other tests in the package
 * reuse to open customer screens with the name and phone extras. The test seeds eleven dues of 10
 * to 110 and a deposit of 50. It then checks the header totals, the address and the avatar letter,
 * pages through the history newest first, and ends with the base class's single-request-queue
 * check.
 */
package com.torlarix.loadtime;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CustomerLedgerActivityTest extends ServerTestBase {

    /**
     * The extras are keyed CUSTOMER_NAME and CUSTOMER_PHONE; the screens under test show what they
     * carry.
     */
    static Intent customerIntent(Class<?> screen, String name, String phone) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("CUSTOMER_NAME", name).putExtra("CUSTOMER_PHONE", phone);
    }

    private static String text(RecyclerView rv, int position, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void showsDuesAddressAndHistoryNewestFirstPageByPage() throws Exception {
        addCustomer("করিম", "01812345678", "বাড্ডা, ঢাকা");
        addCategory("মুদি");
        // Dues of 10, 20, …, 110 sum to 660, the total baki. Less the deposit of 50, the current
        // due is 610.
        for (int i = 1; i <= 11; i++) addEntry("01812345678", "baki", String.valueOf(i * 10), "মুদি", "");
        addEntry("01812345678", "joma", "50", "মুদি", "নগদ");

        CustomerLedgerActivity activity = Robolectric.buildActivity(CustomerLedgerActivity.class,
                customerIntent(CustomerLedgerActivity.class, "করিম", "01812345678")).setup().get();
        TextView due = activity.findViewById(R.id.tv_current_due);
        waitFor(() -> due.getText().length() > 0);

        assertEquals("610", due.getText().toString());
        assertEquals("660", ((TextView) activity.findViewById(R.id.tv_total_baki)).getText().toString());
        assertEquals("বাড্ডা, ঢাকা", ((TextView) activity.findViewById(R.id.tv_ledger_note)).getText().toString());
        assertEquals("ক", ((TextView) activity.findViewById(R.id.tv_ledger_avatar)).getText().toString());

        RecyclerView rv = activity.findViewById(R.id.rv_transaction_history);
        // Newest first: row 0 is the deposit of 50 added last, and row 1 is the due of 110.
        waitFor(() -> rv.findViewHolderForAdapterPosition(1) != null);
        assertEquals("৳50", text(rv, 0, R.id.tv_amount));
        assertEquals("জমা", text(rv, 0, R.id.tv_tag));
        assertEquals("নগদ", text(rv, 0, R.id.tv_note));
        assertEquals("৳110", text(rv, 1, R.id.tv_amount));
        assertEquals("বাকি", text(rv, 1, R.id.tv_tag));

        // Scrolling to the last loaded row asks for more until all 12 entries are present. Row 11,
        // the oldest, is the due of 10.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        waitFor(() -> rv.getAdapter().getItemCount() == 12);
        rv.scrollToPosition(11);
        waitFor(() -> rv.findViewHolderForAdapterPosition(11) != null);
        assertEquals("৳10", text(rv, 11, R.id.tv_amount));
        assertOneRequestQueue();
    }
}
