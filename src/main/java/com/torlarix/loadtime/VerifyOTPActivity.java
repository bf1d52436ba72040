/*
 * Second step of a password reset. The phone number arrives in the phone_number extra, and
 * validateAndVerify checks the code and both password fields before posting forget_number, otp and
 * new_password to verify_otp. The server's message is shown for every parsed reply, but only a
 * success status returns to LoginActivity. The button stays disabled while a request is in flight.
 */
package com.torlarix.loadtime;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the reset code sent to phone_number and a new password, and sends both to the server.
 * On success the sign-in screen opens again.
 */
public class VerifyOTPActivity extends BaseActivity {

    private EditText etOTP, etNewPass, etConfirmNewPass;
    private MaterialButton btnVerifyOTP;
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_otp);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        // Read once here and sent as forget_number; this screen neither shows nor edits it.
        phone = getIntent().getStringExtra("phone_number");

        etOTP = findViewById(R.id.etOTP);
        etNewPass = findViewById(R.id.etNewPass);
        etConfirmNewPass = findViewById(R.id.etConfirmNewPass);
        btnVerifyOTP = findViewById(R.id.btnVerifyOTP);

        btnVerifyOTP.setOnClickListener(v -> validateAndVerify());
    }

    private void validateAndVerify() {
        String otp = etOTP.getText().toString().trim();
        String newPass = etNewPass.getText().toString();

        // Only the trimmed length is checked: exactly six characters.
        if (otp.length() != 6) {
            etOTP.setError("৬ ডিজিটের কোড দিন");
            return;
        }
        if (newPass.isEmpty()) {
            etNewPass.setError("নতুন পাসওয়ার্ড লিখুন");
            return;
        }
        // The passwords are compared exactly with no trimming, so a trailing space in one makes
        // them differ.
        if (!newPass.equals(etConfirmNewPass.getText().toString())) {
            etConfirmNewPass.setError("পাসওয়ার্ড মিলছে না");
            return;
        }

        // Blocks duplicate submissions until a callback re-enables the button.
        btnVerifyOTP.setEnabled(false);
        String url = getString(R.string.server_api_url) + "?page=verify_otp";

        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            btnVerifyOTP.setEnabled(true);
            try {
                JSONObject json = new JSONObject(response);
                // message is read before status, so a reply without "message" goes to the catch
                // even when its status is success.
                Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show();
                if (json.getString("status").equals("success")) {
                    // লগইন স্ক্রিনে ফেরা, মাঝের স্ক্রিনগুলো বন্ধ
                    Intent intent = new Intent(this, LoginActivity.class);
                    // CLEAR_TOP finishes every screen above an existing LoginActivity in the task,
                    // so back from sign-in does not return to the reset screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // Finishing here also removes this screen when no LoginActivity was below it.
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, "Response Error", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            btnVerifyOTP.setEnabled(true);
            Toast.makeText(this, "Connection Error!", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("forget_number", phone);
                params.put("otp", otp);
                params.put("new_password", newPass);
                return params;
            }
        };
        requestQueue(this).add(request);
    }
}
