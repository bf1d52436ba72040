/*
 * Tests of DriveActivity, the offer list that reads a page_type extra. With no extra the title is
 * Drive Offer; with "Regular" it is Regular Offer and operator buttons filter the list. open
 * builds the screen and waits for the first row, and row scrolls to a position and waits for its
 * holder so its views can be read. The list grows page by page as its end is scrolled to, and
 * buying goes through a popup that validates the number and ignores confirms within two seconds of
 * the last.
 */
package com.torlarix.loadtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The offers list and buying an offer from its popup. */
public class DriveActivityTest extends ServerTestBase {

    private DriveActivity open(String pageType) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DriveActivity.class);
        // A null pageType sends no extra, so the screen's default applies.
        if (pageType != null) intent.putExtra("page_type", pageType);
        DriveActivity activity = Robolectric.buildActivity(DriveActivity.class, intent).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rvDrivePacks);
        waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null);
        return activity;
    }

    private static View row(DriveActivity activity, int position) throws InterruptedException {
        RecyclerView rv = activity.findViewById(R.id.rvDrivePacks);
        // RecyclerView binds a holder only for a position near the screen, so the scroll has to
        // come before the wait.
        rv.scrollToPosition(position);
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void driveOffersPageByPageWithCommissionNoteAndAListAd() throws Exception {
        DriveActivity activity = open(null);
        assertEquals("Drive Offer", text(activity.getWindow().getDecorView(), R.id.tvToolbarTitle));
        View first = row(activity, 0);
        assertEquals("GP 1GB ড্রাইভ প্যাক", text(first, R.id.tvName));
        // Drive rows show tvcomm; row 0 carries commission 2 and a note, while row 2 shows the
        // note view can be hidden.
        assertEquals(View.VISIBLE, first.findViewById(R.id.tvcomm).getVisibility());
        assertEquals("2", text(first, R.id.tvOfferCommission));
        assertEquals("7 দিন মেয়াদ", text(first, R.id.tvOffernote));
        assertEquals(View.GONE, row(activity, 2).findViewById(R.id.tvOffernote).getVisibility());

        RecyclerView rv = activity.findViewById(R.id.rvDrivePacks);
        rv.scrollToPosition(9);
        // Scrolling to position 9 of the first 10 rows loads the next page, taking the count to
        // 20; the last page brings it to 24.
        waitFor(() -> rv.getAdapter().getItemCount() == 20);
        // Row 14 holds the visible list ad and row 13 does not, so the ad slot is set per row.
        FrameLayout ad = row(activity, 14).findViewById(R.id.native_ad_container);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("বিজ্ঞাপন (list ad): drive_native_ad", ((TextView) ad.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, row(activity, 13).findViewById(R.id.native_ad_container).getVisibility());
        rv.scrollToPosition(19);
        waitFor(() -> rv.getAdapter().getItemCount() == 24);
        assertOneRequestQueue();
    }

    @Test
    public void regularOffersFilteredByOperator() throws Exception {
        DriveActivity activity = open("Regular");
        assertEquals("Regular Offer", text(activity.getWindow().getDecorView(), R.id.tvToolbarTitle));
        RecyclerView rv = activity.findViewById(R.id.rvDrivePacks);
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        // Regular offers hide the commission label.
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.tvcomm).getVisibility());

        activity.findViewById(R.id.btnRobi).performClick();
        // The Robi button narrows the list to its two offers.
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("Robi 50 মিনিট", text(row(activity, 0), R.id.tvName));
        assertEquals("Robi 100 মিনিট", text(row(activity, 1), R.id.tvName));
    }

    @Test
    public void buyingAnOfferChecksTheNumberThenSendsTheRequestAndFinishes() throws Exception {
        DriveActivity activity = open("Drive");
        row(activity, 0).findViewById(R.id.btnBuy).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        // The popup shows the price with two decimals; the success toast later shows the same
        // amount as ৳66.
        assertEquals("66.00", ((TextView) popup.findViewById(R.id.orPrice)).getText().toString());
        EditText mobile = popup.findViewById(R.id.etPopMobile);
        // a phone that has been on for a while: the popup ignores a confirm within 2 s of the last one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // A 10-digit number gets the general error. An 11-digit number with a prefix other than
        // the offer's operator gets the operator-specific error.
        mobile.setText("0171234567");
        popup.findViewById(R.id.btnPopConfirm).performClick();
        assertEquals("সঠিক মোবাইল নম্বর দিন", ShadowToast.getTextOfLatestToast());
        mobile.setText("01812345678");
        popup.findViewById(R.id.btnPopConfirm).performClick();
        assertEquals("সঠিক Grameenphone মোবাইল নম্বর দিন", ShadowToast.getTextOfLatestToast());
        assertTrue(popup.isShowing());

        // A number with a space fails the general check. This refused confirm still counts as the
        // last one, so the valid confirm right after it is ignored.
        mobile.setText("01712 45678");
        popup.findViewById(R.id.btnPopConfirm).performClick();
        waitFor(() -> "সঠিক মোবাইল নম্বর দিন".equals(ShadowToast.getTextOfLatestToast()));
        // at once again: a confirm within 2 s of the last is ignored, and the button stays usable
        mobile.setText("01712345678");
        popup.findViewById(R.id.btnPopConfirm).performClick();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.btnPopConfirm).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.popProgress).getVisibility());

        // Advancing the main looper clock by 3 s passes the 2 s window, so the next confirm sends
        // the request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        popup.findViewById(R.id.btnPopConfirm).performClick();
        waitFor(activity::isFinishing);
        assertEquals("রিচার্জ অনুরোধ গ্রহণ করা হয়েছে: 01712345678, ৳66", ShadowToast.getTextOfLatestToast());
        assertFalse(popup.isShowing());
        // The last AdStandIn log line shows that the success interstitial was shown and closed.
        assertEquals("interstitial shown and closed: success_interstitial",
                ShadowLog.getLogsForTag("AdStandIn").get(ShadowLog.getLogsForTag("AdStandIn").size() - 1).msg);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void aPhoneSetToACommaDecimalLanguageSendsTheAmountWithADot() throws Exception {
        DriveActivity activity = open("Drive");
        row(activity, 0).findViewById(R.id.btnBuy).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ((EditText) popup.findViewById(R.id.etPopMobile)).setText("01712345678");
        popup.findViewById(R.id.btnPopConfirm).performClick();
        waitFor(activity::isFinishing);
    }
}
