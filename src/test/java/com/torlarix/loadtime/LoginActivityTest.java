/*
 * Tests of signing in and of resetting a password. LoginActivity is started from the package's
 * launch intent after the UserSession preferences are cleared. signIn fills the phone and password
 * and clicks login, and next asserts which screen was started and returns its intent so the test
 * can build that screen. The reset flow goes from LoginActivity to ForgetPasswordActivity, then
 * VerifyOTPActivity and back, taking the code from the text message the test server recorded.
 */
package com.torlarix.loadtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start: sign in from the launcher, and the forgotten password. */
public class LoginActivityTest extends ServerTestBase {
    /**
     * The app's session store, cleared before each test so the app starts signed out.
     */
    private SharedPreferences prefs;

    @Before
    public void signedOut() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserSession", Context.MODE_PRIVATE);
        // commit writes synchronously, so the clear is done before any activity is launched.
        prefs.edit().clear().commit();
    }

    private static LoginActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        // The activity is built with the intent the package manager returns for launching the
        // package, as a tap on its launcher icon would send.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return (LoginActivity) Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private static void signIn(LoginActivity activity, String phone, String password) {
        ((EditText) activity.findViewById(R.id.etLoginPhone)).setText(phone);
        ((EditText) activity.findViewById(R.id.etLoginPass)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndTheRightOneOpensHome() throws Exception {
        LoginActivity activity = launch();
        signIn(activity, SHOP_PHONE, "wrong");
        // The toast appears only after the request returns, so the test waits for any toast before
        // comparing its text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("মোবাইল নম্বর বা পাসওয়ার্ড ভুল", ShadowToast.getTextOfLatestToast());
        // A failed sign-in saves no user_key and starts no screen.
        assertFalse(prefs.contains("user_key"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        signIn(activity, SHOP_PHONE, SHOP_PASSWORD);
        waitFor(activity::isFinishing);
        next(activity, HomeActivity.class);
        // A successful sign-in saves user_id, here 1 for the shop user, together with a user_key.
        assertEquals("1", prefs.getString("user_id", null));
        // the saved session is the one the server now accepts
        session = "user_id=1&user_key=" + prefs.getString("user_key", null);
        assertEquals("success", api("baki_customer_list").getString("status"));
    }

    @Test
    public void forgottenPasswordIsResetWithTheTextedCode() throws Exception {
        LoginActivity login = launch();
        login.findViewById(R.id.tvForget).performClick();
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class,
                next(login, ForgetPasswordActivity.class)).setup().get();
        EditText phone = forget.findViewById(R.id.etForgetPhone);

        // A 10-digit number is refused on the field itself.
        phone.setText("0171100000");
        forget.findViewById(R.id.btnSendOTP).performClick();
        assertEquals("Enter a valid phone number", phone.getError().toString());

        phone.setText(SHOP_PHONE);
        forget.findViewById(R.id.btnSendOTP).performClick();
        waitFor(() -> shadowOf(forget).peekNextStartedActivity() != null);
        Intent verifyIntent = next(forget, VerifyOTPActivity.class);
        assertEquals(SHOP_PHONE, verifyIntent.getStringExtra("phone_number"));
        String sms = server.smsTo(SHOP_PHONE).get(0);
        // The code is taken as the message's last six characters.
        String code = sms.substring(sms.length() - 6);

        VerifyOTPActivity verify = Robolectric.buildActivity(VerifyOTPActivity.class, verifyIntent).setup().get();
        ((EditText) verify.findViewById(R.id.etOTP)).setText(code);
        ((EditText) verify.findViewById(R.id.etNewPass)).setText("notun-pass");
        ((EditText) verify.findViewById(R.id.etConfirmNewPass)).setText("notun-pass");
        verify.findViewById(R.id.btnVerifyOTP).performClick();
        waitFor(verify::isFinishing);
        next(verify, LoginActivity.class);

        LoginActivity again = launch();
        signIn(again, SHOP_PHONE, "notun-pass");
        waitFor(again::isFinishing);
        next(again, HomeActivity.class);
    }

    @Test
    public void resetRefusesAMismatchedPasswordAndAWrongCode() throws Exception {
        api("forget_page", "forget_number", SHOP_PHONE);
        String sms = server.smsTo(SHOP_PHONE).get(0);
        // The wrong code only has to differ from the real one: 000000, unless the real code ends
        // with that, in which case 111111.
        String wrongCode = sms.endsWith("000000") ? "111111" : "000000";
        VerifyOTPActivity verify = Robolectric.buildActivity(VerifyOTPActivity.class,
                new Intent().putExtra("phone_number", SHOP_PHONE)).setup().get();
        EditText confirm = verify.findViewById(R.id.etConfirmNewPass);
        ((EditText) verify.findViewById(R.id.etOTP)).setText(wrongCode);
        ((EditText) verify.findViewById(R.id.etNewPass)).setText("abc123");

        // The mismatch is caught on the field before the code is sent.
        confirm.setText("abc124");
        verify.findViewById(R.id.btnVerifyOTP).performClick();
        assertEquals("পাসওয়ার্ড মিলছে না", confirm.getError().toString());

        confirm.setText("abc123");
        verify.findViewById(R.id.btnVerifyOTP).performClick();
        // With matching passwords the wrong code reaches the server, and its refusal shows as a
        // toast while the screen stays open. The old password still signing in shows nothing was
        // changed.
        waitFor(() -> "কোড সঠিক নয়".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(verify.isFinishing());
        assertEquals("success", api("login", "login_phone", SHOP_PHONE, "login_password", SHOP_PASSWORD).getString("status"));
    }
}
