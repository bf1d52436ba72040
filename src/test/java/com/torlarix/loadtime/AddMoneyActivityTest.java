/*
 * Robolectric tests for the add-money screen. Each test types an amount into etAmount and clicks
 * btnAdd through the add helper, then checks the latest toast or the next started activity. The
 * refusal test tries a fraction, 49 and 5001 in turn, which brackets the allowed range at 50 and
 * 5000, and then checks that no screen was started. The drive-balance test follows the started
 * intent into PaymentWebViewActivity and checks the URL its WebView loaded. A third test checks
 * the single view placed in the banner container.
 */
package com.torlarix.loadtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AddMoneyActivityTest extends ServerTestBase {

    /**
     * setup() takes the activity through create, start and resume, so its views and click
     * listeners exist before the first click.
     */
    private AddMoneyActivity open() {
        return Robolectric.buildActivity(AddMoneyActivity.class).setup().get();
    }

    private void add(AddMoneyActivity activity, String amount) {
        ((EditText) activity.findViewById(R.id.etAmount)).setText(amount);
        activity.findViewById(R.id.btnAdd).performClick();
    }

    @Test
    public void refusesFractionsAndAmountsOutsideTheRange() {
        AddMoneyActivity activity = open();
        // All three adds use the same activity, and only the latest toast is read, so each
        // assertion has to follow its own add.
        add(activity, "12.5");
        assertEquals("দশমিক সংখ্যা গ্রহণযাগ্য নয়", ShadowToast.getTextOfLatestToast());
        add(activity, "49");
        assertEquals("সর্বনিম্ন ৫০ টাকা যোগ করতে হবে", ShadowToast.getTextOfLatestToast());
        add(activity, "5001");
        assertEquals("সর্বোচ্চ ৫০০০ টাকা পর্যন্ত যোগ করা যাবে", ShadowToast.getTextOfLatestToast());
        // A null here means none of the three refused amounts started the payment screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void driveBalanceOpensThePaymentPage() throws Exception {
        AddMoneyActivity activity = open();
        // The drive-balance button is clicked before the amount is added, so the pay_type carried
        // into the URL is "Drive balance".
        activity.findViewById(R.id.btnDriveBalance).performClick();
        add(activity, "500");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentWebViewActivity.class.getName(), intent.getComponent().getClassName());
        PaymentWebViewActivity payment = Robolectric.buildActivity(PaymentWebViewActivity.class, intent).setup().get();
        String url = shadowOf((WebView) payment.findViewById(R.id.webView)).getLastLoadedUrl();
        // The check uses a prefix: API, the page, the session query from the base class, then
        // amount 500 and the chosen type. Anything after that prefix may vary.
        assertTrue(url, url.startsWith(API + "?page=pay_add&" + session + "&pay_amount=500&pay_type=Drive balance"));
    }

    @Test
    public void bannerPlaceholderShowsInTheAdContainer() {
        FrameLayout container = open().findViewById(R.id.ad_add_money_container);
        assertEquals(1, container.getChildCount());
        assertEquals("বিজ্ঞাপন (banner ad): add_money_banner", ((TextView) container.getChildAt(0)).getText().toString());
    }
}
