/*
 * Starts password recovery. The user enters a phone number, which is posted as forget_number to
 * the forget_page endpoint, and a success reply opens VerifyOTPActivity with that number. onCreate
 * builds the URL and wires the button, then checkNumberAndSendOTP checks the input, sends the
 * request and handles the reply.
 */
package com.torlarix.loadtime;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity {

    private EditText etForgetPhone;
    private Button btnSendOTP;
    /**
     * Built once in onCreate from the server base URL string resource.
     */
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        url =
                getString(
                        R.string.server_api_url
                )
                        +
                        "?page=forget_page";

        etForgetPhone = findViewById(R.id.etForgetPhone);
        btnSendOTP = findViewById(R.id.btnSendOTP);

        btnSendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkNumberAndSendOTP();
            }
        });
    }

    private void checkNumberAndSendOTP() {

        final String phone = etForgetPhone.getText().toString().trim();
        // The trimmed input must be at least 11 characters long. Longer input is sent as it is.
        if (TextUtils.isEmpty(phone) || phone.length() < 11) {
            etForgetPhone.setError("Enter a valid phone number");
            return;
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            JSONObject jsonObject = new JSONObject(response);
                            // getString throws when status or message is missing, and that case
                            // falls through to the "Response Error" toast.
                            String status = jsonObject.getString("status");
                            String message = jsonObject.getString("message");

                            if (status.equals("success")) {
                                Toast.makeText(ForgetPasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                                // The number goes on as phone_number so the next screen can verify
                                // it. This screen stays in the back stack.
                                Intent i = new Intent(ForgetPasswordActivity.this, VerifyOTPActivity.class);
                                i.putExtra("phone_number", phone);
                                startActivity(i);
                            } else {
                                // A non-success status shows the server's message for longer and
                                // keeps the user here to correct the number.
                                Toast.makeText(ForgetPasswordActivity.this, message, Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ForgetPasswordActivity.this, "Response Error", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Any transport or HTTP error is reported as a connection error. The
                        // server's body is not shown.
                        Toast.makeText(ForgetPasswordActivity.this, "Connection Error!", Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("forget_number", phone);
                return params;
            }
        };

        requestQueue(this).add(stringRequest);
    }
}
