/*
 * One walk through HomeActivity. The first fragment is DashboardFragment, and its buttons start
 * DriveActivity with page_type Drive or Regular, AddMoneyActivity and AddNewCustomerActivity. A
 * click on a customer row starts CustomerLedgerActivity with that customer's phone. A pause and
 * resume reloads the customer list, and the bottom navigation swaps in CategoryFragment and
 * ReminderFragment. shown waits for a fragment in fragment_container and returns its class, and
 * opened clicks a button and returns the intent it started.
 */
package com.torlarix.loadtime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HomeActivityTest extends ServerTestBase {

    /**
     * The fragment is attached by a transaction, so findFragmentById is polled until it returns
     * non-null.
     */
    private static Class<?> shown(HomeActivity home) throws InterruptedException {
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment.getClass();
    }

    private static Intent opened(HomeActivity home, int buttonId) {
        home.findViewById(buttonId).performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only what the
        // latest click started.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void tabsButtonsAndCustomerListJoinEveryScreen() throws Exception {
        addCustomer("রহিম", "01712345678", "");
        // The controller is kept so the same activity can be paused and resumed later.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        assertEquals(DashboardFragment.class, shown(home));

        Intent drive = opened(home, R.id.btDrive);
        assertEquals(DriveActivity.class.getName(), drive.getComponent().getClassName());
        assertEquals("Drive", drive.getStringExtra("page_type"));
        assertEquals("Regular", opened(home, R.id.btRegular).getStringExtra("page_type"));
        assertEquals(AddMoneyActivity.class.getName(), opened(home, R.id.btnAddMoney).getComponent().getClassName());
        assertEquals(AddNewCustomerActivity.class.getName(),
                opened(home, R.id.btnAddNewCustomer).getComponent().getClassName());

        RecyclerView customers = home.findViewById(R.id.customerRV);
        waitFor(() -> customers.findViewHolderForAdapterPosition(0) != null);
        customers.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent ledger = shadowOf(home).getNextStartedActivity();
        assertEquals(CustomerLedgerActivity.class.getName(), ledger.getComponent().getClassName());
        assertEquals("01712345678", ledger.getStringExtra("CUSTOMER_PHONE"));

        // back from another screen, the list is loaded again
        addCustomer("করিম", "01812345678", "");
        // The second customer is added on the server before the resume. The list reaching 2 rows
        // shows onResume reloads it, and the later-added করিম sits at row 0.
        controller.pause().resume();
        waitFor(() -> customers.getAdapter().getItemCount() == 2);
        waitFor(() -> customers.findViewHolderForAdapterPosition(0) != null);
        assertEquals("করিম", ((TextView) customers.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.txtName)).getText().toString());

        BottomNavigationView nav = home.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.nav_category);
        waitFor(() -> home.findViewById(R.id.rv_categories) != null);
        assertEquals(CategoryFragment.class, shown(home));
        nav.setSelectedItemId(R.id.nav_reminder);
        // et_search is the view waited for as the sign that the reminder tab has its layout.
        waitFor(() -> home.findViewById(R.id.et_search) != null);
        assertEquals(ReminderFragment.class, shown(home));
    }
}
