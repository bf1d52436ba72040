/*
 * Starts an account top-up: the user picks a balance type from two buttons, enters a whole amount
 * from 50 to 5000, and the screen builds a server payment URL and opens it in
 * PaymentWebViewActivity. The chosen button's label is kept in selectedSimType and sent as
 * pay_type. Credentials come from the "UserSession" preferences. It also asks BaseActivity to show
 * a banner ad and a rewarded ad.
 */
package com.torlarix.loadtime;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.button.MaterialButton;

public class AddMoneyActivity extends BaseActivity {

    private EditText etAmount;
    private Button btnAdd;
    private ImageView btnBack;

    private String userId, userKey;
    /**
     * This starting value is replaced during setup, because setupSimTypeButtons clicks the
     * recharge button and stores its label.
     */
    private String selectedSimType = "Recharge balance";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_money);

        SharedPreferences sharedPreferences = getSharedPreferences("UserSession", MODE_PRIVATE);
        userId = sharedPreferences.getString("user_id", null);
        userKey = sharedPreferences.getString("user_key", null);

        initViews();
        setupSimTypeButtons();

        // ActionBar Hide
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Back Button
        btnBack.setOnClickListener(v -> finish());

        // Ad setup
        showBannerAd("add_money_banner", findViewById(R.id.ad_add_money_container));
        showRewardedAd("watch_video");

        btnAdd.setOnClickListener(v -> {
            String amountStr = etAmount.getText().toString().trim();

            if (amountStr.isEmpty()) {
                Toast.makeText(this, "অ্যামাউন্ট লিখুন", Toast.LENGTH_SHORT).show();
                return;
            }

            // 1. Check for Decimal (Dosomik bindu ache kina)
            if (amountStr.contains(".")) {
                Toast.makeText(this, "দশমিক সংখ্যা গ্রহণযাগ্য নয়", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                // Non-digit text or a value beyond int range, such as "99999999999", throws here
                // and reaches the catch below.
                int amount = Integer.parseInt(amountStr);

                // 2. Minimum Check
                if (amount < 50) {
                    Toast.makeText(this, "সর্বনিম্ন ৫০ টাকা যোগ করতে হবে", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 3. Maximum Check
                if (amount > 5000) {
                    Toast.makeText(this, "সর্বোচ্চ ৫০০০ টাকা পর্যন্ত যোগ করা যাবে", Toast.LENGTH_SHORT).show();
                    return;
                }

                String paymentUrl = getString(R.string.server_api_url) +
                        "?page=pay_add" +
                        "&user_id=" + userId +
                        "&user_key=" + userKey +
                        "&pay_amount=" + amount +
                        "&pay_type=" + selectedSimType +
                        "&sms_id=no";

                Intent intent = new Intent(AddMoneyActivity.this, PaymentWebViewActivity.class);
                intent.putExtra("url", paymentUrl);
                startActivity(intent);

            } catch (NumberFormatException e) {
                Toast.makeText(this, "সঠিক সংখ্যা লিখুন", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initViews() {
        etAmount = findViewById(R.id.etAmount);
        btnAdd = findViewById(R.id.btnAdd);
        btnBack = findViewById(R.id.btnBack);
    }

    private void setupSimTypeButtons() {
        MaterialButton btnRecharge = findViewById(R.id.btnRechargeBalance);
        MaterialButton btnDrive = findViewById(R.id.btnDriveBalance);

        // The shared listener first resets both buttons and then highlights the tapped one, so
        // only one button looks selected at a time.
        View.OnClickListener listener = v -> {
            // Reset both to default
            resetButton(btnRecharge);
            resetButton(btnDrive);

            // Highlight selected
            MaterialButton selected = (MaterialButton) v;
            selected.setBackgroundResource(R.drawable.bg_prepaid_button);
            selected.setTextColor(Color.parseColor("#1E7898"));

            // The button's visible label becomes the pay_type value in the payment URL.
            selectedSimType = selected.getText().toString();
        };

        btnRecharge.setOnClickListener(listener);
        btnDrive.setOnClickListener(listener);

        // Default select first button
        btnRecharge.performClick();
    }

    /**
     * Applies the unselected background and grey text.
     */
    private void resetButton(MaterialButton btn) {
        btn.setBackgroundResource(R.drawable.search_bg_rc_aera_border);
        btn.setTextColor(Color.parseColor("#4B5563"));
    }
}
