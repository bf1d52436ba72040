/*
 * Collects a new customer's name, phone and address, checks them, and POSTs them with the stored
 * user id and key to the server's customer-add endpoint. onCreate reads the credentials from the
 * "UserSession" preferences, binds the views and wires the buttons. The save button runs
 * validateAndSave, which hands valid input to saveDataToServer. Its Volley callbacks re-enable the
 * button, then either close the screen on success or show a toast. A text watcher on the address
 * field keeps a character counter against a 40-character mark.
 */
package com.torlarix.loadtime;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNewCustomerActivity extends BaseActivity {

    private EditText etName, etPhone, etAddress;
    private MaterialButton btnSave;
    private ProgressBar progressBar; // ID: progress_bar
    /**
     * Both default to empty strings when no session is stored, and are sent unchanged with every
     * save.
     */
    private String userId, userKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_customer);

        // ১. সেশন থেকে সরাসরি ডাটা লোড করা
        SharedPreferences prefs = getSharedPreferences("UserSession", MODE_PRIVATE);
        userId = prefs.getString("user_id", "");
        userKey = prefs.getString("user_key", "");

        // ২. ভিউগুলো ইনিশিয়ালাইজ করা
        etName = findViewById(R.id.et_cust_name);
        etPhone = findViewById(R.id.et_cust_phone);
        etAddress = findViewById(R.id.et_cust_address);
        btnSave = findViewById(R.id.btn_submit_cust);
        // Every later use of progressBar is null-checked, so the screen still works if the layout
        // has no progress_bar view.
        progressBar = findViewById(R.id.progress_bar);

        // ৩. ফোন নম্বরের জন্য ফিল্টার (সর্বোচ্চ ১১ ডিজিট)
        etPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});

        // ৪. ইন্টারফেস সেটআপ
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        // ৫. ক্লিক লিসেনার
        btnSave.setOnClickListener(v -> validateAndSave());

        findViewById(R.id.btn_back_new_cust).setOnClickListener(v -> finish());

        // Address Text Counter logic
        EditText addressInput = findViewById(R.id.et_cust_address);
        // The watcher is attached to a second lookup of et_cust_address, which is the same view as
        // etAddress.
        TextView tvCount = findViewById(R.id.tv_char_count);

        addressInput.addTextChangedListener(new TextWatcher() {
            // ফ্ল্যাগ, যাতে লিমিটে পৌঁছালে টোস্ট একবারই আসে
            boolean limitReachedToastShown = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();
                tvCount.setText(length + "/40");

                // At 40 or more characters the counter turns red. Typing from 39 to 40 shows the
                // toast once, and typing to 41 or 42 shows nothing more.
                if (length >= 40) {
                    tvCount.setTextColor(Color.RED);

                    if (!limitReachedToastShown) {
                        Toast.makeText(getApplicationContext(),
                                "সর্বোচ্চ ৪০ অক্ষর লিখতে পারবেন",
                                Toast.LENGTH_SHORT).show();
                        limitReachedToastShown = true;
                    }
                } else {
                    tvCount.setTextColor(Color.parseColor("#6d7581"));
                    limitReachedToastShown = false;  // যখন নিচে নেমে যাবে তখন রিসেট হবে। ডিলিট করলে পরেরবার আবার ৪০ এ আসলে আবার মেসেজ দেখাবে
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Checks stop at the first failure, so at most one field shows an error. The address is not
     * checked and may be empty.
     */
    private void validateAndSave() {
        final String name = etName.getText().toString().trim();
        final String phone = etPhone.getText().toString().trim();
        final String address = etAddress.getText().toString().trim();

        if (name.isEmpty()) {
            etName.setError("নাম লিখুন");
            return;
        }

        // The input filter caps raw input at 11 characters, but this check counts the trimmed
        // text. For example, "0171234567 " is 11 characters raw, trims to 10 and is rejected.
        if (phone.length() != 11) {
            etPhone.setError("সঠিক ১১ ডিজিটের নম্বর দিন");
            return;
        }

        saveDataToServer(name, phone, address);
    }

    private void saveDataToServer(String name, String phone, String address) {
        // Disabling the button stops a second submit while one is pending. The success callback
        // and the error callback both turn it back on.
        btnSave.setEnabled(false);
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        // The endpoint is chosen by the page query parameter, while the customer fields travel in
        // the POST body.
        String url = getString(R.string.server_api_url) + "?page=baki_customer_add";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    btnSave.setEnabled(true);
                    if (progressBar != null) progressBar.setVisibility(View.GONE);

                    // The reply must be JSON with both "status" and "message". If either is
                    // missing, a JSONException is thrown, the format-error toast is shown, and the
                    // screen stays open.
                    try {
                        JSONObject json = new JSONObject(response);
                        String status = json.getString("status");
                        String message = json.getString("message");

                        // The comparison ignores case, so "Success" also counts as success.
                        if (status.equalsIgnoreCase("success")) {
                            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                            // The screen closes only on success. On a failure the typed input
                            // stays in place for another try.
                            finish();
                        } else {
                            Toast.makeText(this, "ব্যর্থ হয়েছে: " + message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "রেসপন্স ফরম্যাট ভুল!", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    btnSave.setEnabled(true);
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "নেটওয়ার্ক সমস্যা: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }) {
            // Volley calls getParams when it builds the form-encoded POST body. The values come
            // from this method's arguments and from the session fields read in onCreate.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Parameters
                params.put("cus_name", name);
                params.put("cus_phone", phone);
                params.put("cus_address", address);

                // Authentication
                params.put("user_id", userId);
                params.put("user_key", userKey);

                return params;
            }
        };

        // The request is added to the queue returned by BaseActivity.requestQueue, and the
        // callbacks above handle the reply.
        requestQueue(this).add(request);
    }
}
