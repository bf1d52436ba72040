/*
 * One test of the new-customer form. A 10-digit phone must be refused with an error on the field,
 * the screen must stay open, and the server's customer list must stay empty. The same form with an
 * 11-digit phone must close the screen and leave exactly one customer with the typed name and
 * phone on the server.
 */
package com.torlarix.loadtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AddNewCustomerActivityTest extends ServerTestBase {

    @Test
    public void savedCustomerShowsInTheListAndAShortPhoneIsRefused() throws Exception {
        AddNewCustomerActivity activity = Robolectric.buildActivity(AddNewCustomerActivity.class).setup().get();
        EditText phone = activity.findViewById(R.id.et_cust_phone);
        ((EditText) activity.findViewById(R.id.et_cust_name)).setText("রহিম");
        ((EditText) activity.findViewById(R.id.et_cust_address)).setText("মিরপুর");

        phone.setText("0171234567");
        activity.findViewById(R.id.btn_submit_cust).performClick();
        // settle lets any request the click may have started finish before the server's list is
        // read, so the empty count is not a race.
        settle();
        assertEquals("সঠিক ১১ ডিজিটের নম্বর দিন", phone.getError().toString());
        assertFalse(activity.isFinishing());
        assertEquals(0, api("baki_customer_list").getJSONArray("customers").length());

        phone.setText("01712345678");
        activity.findViewById(R.id.btn_submit_cust).performClick();
        // The save runs asynchronously, so the activity finishing is the sign that the server has
        // answered.
        waitFor(activity::isFinishing);
        JSONArray customers = api("baki_customer_list").getJSONArray("customers");
        assertEquals(1, customers.length());
        assertEquals("রহিম", customers.getJSONObject(0).getString("name"));
        assertEquals("01712345678", customers.getJSONObject(0).getString("phone"));
    }
}
