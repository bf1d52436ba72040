/*
 * Sign-in screen: login() checks the fields locally, posts them to the login page of
 * server_api_url through the shared queue, and on a success reply stores user_id and user_key. It
 * then opens HomeActivity and finishes. The button is disabled while a request is in flight and is
 * enabled again in both the success and error callbacks.
 */
package com.torlarix.loadtime;

import android.content.Intent;
import android.content.SharedPreferences;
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
 * The launcher: signs in with phone and password, keeps user_id and user_key in UserSession,
 * which every other screen reads, and opens HomeActivity.
 */
public class LoginActivity extends BaseActivity {

    private EditText etLoginPhone, etLoginPass;
    private MaterialButton btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        etLoginPhone = findViewById(R.id.etLoginPhone);
        etLoginPass = findViewById(R.id.etLoginPass);
        btnLogin = findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(v -> login());
        findViewById(R.id.tvForget).setOnClickListener(v ->
                startActivity(new Intent(this, ForgetPasswordActivity.class)));
    }

    private void login() {
        String phone = etLoginPhone.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces are sent as part of it.
        String password = etLoginPass.getText().toString();

        // Only the trimmed length is checked. For example, "01712345678" passes, but the
        // characters are not checked to be digits here.
        if (phone.length() != 11) {
            etLoginPhone.setError("সঠিক ১১ ডিজিটের নম্বর দিন");
            return;
        }
        if (password.isEmpty()) {
            etLoginPass.setError("পাসওয়ার্ড লিখুন");
            return;
        }

        // Blocks a second tap from sending a duplicate request before the reply arrives.
        btnLogin.setEnabled(false);
        String url = getString(R.string.server_api_url) + "?page=login";

        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            btnLogin.setEnabled(true);
            try {
                JSONObject json = new JSONObject(response);
                if (json.getString("status").equals("success")) {
                    // These key names must match the ones DashboardFragment.loadCustomers reads.
                    SharedPreferences.Editor editor = getSharedPreferences("UserSession", MODE_PRIVATE).edit();
                    editor.putString("user_id", json.getString("user_id"));
                    editor.putString("user_key", json.getString("user_key"));
                    // apply writes to disk in the background, but the in-memory values are visible
                    // at once to the next screen.
                    editor.apply();

                    startActivity(new Intent(this, HomeActivity.class));
                    // Finishing removes the sign-in screen, so back from HomeActivity does not
                    // return here.
                    finish();
                } else {
                    // Shows the server's message for any non-success status. A reply missing
                    // "message" throws and lands in the catch as "Response Error".
                    Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, "Response Error", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            btnLogin.setEnabled(true);
            Toast.makeText(this, "Connection Error!", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("login_phone", phone);
                params.put("login_password", password);
                return params;
            }
        };
        requestQueue(this).add(request);
    }
}
