/*
 * Records a deposit entry for one customer, whose name and phone arrive as intent extras, using
 * session credentials read from SharedPreferences. Setup has a fixed order: the views are bound,
 * then the category list and adapter are created, then two independent GET requests run, and only
 * then are the listeners attached, because the category reply fills the list that the adapter
 * already holds. A category tap stores its name in selectedCategoryName, which validateAndSave
 * reads before it posts the entry. Pull-to-refresh repeats both fetches.
 */
package com.torlarix.loadtime;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDepositActivity extends BaseActivity {
    String customerName, customerPhone;
    private ImageView btnBack;
    private TextView tvName, tvPhone, tvAvatar;
    private EditText etAmount, etNote;
    private MaterialButton btnSave, btnCalculator;
    private String userId, userKey;

    private RecyclerView rvCategory;
    private SwipeRefreshLayout swipeRefresh;
    private CategorySelectionAdapter categoryAdapter;
    private List<BakiCategoryModel> categoryList;
    private String selectedCategoryName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_deposit);

        SharedPreferences prefs = getSharedPreferences("UserSession", MODE_PRIVATE);
        userId = prefs.getString("user_id", "");
        userKey = prefs.getString("user_key", "");

        Intent intent = getIntent();
        if (intent != null) {
            customerName = intent.getStringExtra("CUSTOMER_NAME");
            customerPhone = intent.getStringExtra("CUSTOMER_PHONE");
        }

        // This local view drives the counter watcher; initViews later looks up the same id into
        // the field, which getParams reads when saving.
        EditText etNote = findViewById(R.id.etNote);
        TextView tvNoteCount = findViewById(R.id.tvNoteCount);

        etNote.addTextChangedListener(new TextWatcher() {
            boolean isToastShown = false; // Duplicate message thekanor jonno

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int currentLength = s.length();
                // Shows the live length against 20, for example "7/20".
                tvNoteCount.setText(currentLength + "/20");

                // At 20 or more characters the counter turns red and the toast fires once per
                // crossing: typing the 20th character shows it, the 21st does not, and dropping
                // back to 19 clears the flag so reaching 20 again shows it again.
                if (currentLength >= 20) {
                    // Counter laal hoye jabe
                    tvNoteCount.setTextColor(Color.RED);

                    if (!isToastShown) {
                        Toast.makeText(getApplicationContext(),
                                "সর্বোচ্চ ২০ অক্ষর লিখতে পারবেন",
                                Toast.LENGTH_SHORT).show();
                        isToastShown = true;
                    }
                } else {
                    // 20 er niche ashle abar grey hoye jabe
                    tvNoteCount.setTextColor(Color.parseColor("#6d7581"));
                    isToastShown = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });


        // initViews must run before setupCategoryRV and setupListeners, which use the bound views,
        // and setupCategoryRV must run before loadAllData so the fetched categories have a list
        // and adapter to land in.
        initViews();
        setupCategoryRV();
        loadAllData();
        setupListeners();
    }

    private void initViews() {
        btnBack = findViewById(R.id.btnBack);
        tvName = findViewById(R.id.tv_customer_name);
        tvPhone = findViewById(R.id.tv_customer_phone);
        tvAvatar = findViewById(R.id.userIcon);
        etAmount = findViewById(R.id.etAmount);
        etNote = findViewById(R.id.etNote);
        btnSave = findViewById(R.id.btnSave);
        btnCalculator = findViewById(R.id.calculator_btn);
        rvCategory = findViewById(R.id.rv_category_list);
        swipeRefresh = findViewById(R.id.swipeRefresh_deposit);

        if (getSupportActionBar() != null) getSupportActionBar().hide();
    }

    private void setupCategoryRV() {
        categoryList = new ArrayList<>();
        rvCategory.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // The click callback is the only writer of selectedCategoryName, so it stays empty until
        // the user taps a category.
        categoryAdapter = new CategorySelectionAdapter(categoryList,
                category -> selectedCategoryName = category.getName());
        rvCategory.setAdapter(categoryAdapter);
    }

    private void setupListeners() {
        btnBack.setOnClickListener(v -> finish());
        btnCalculator.setOnClickListener(v -> showCalculator(etAmount));
        // A pull repeats both requests through the same path as the first load.
        swipeRefresh.setOnRefreshListener(this::loadAllData);
        btnSave.setOnClickListener(v -> validateAndSave());
    }

    private void loadAllData() {
        // Only the category request's callbacks turn the spinner off; the customer-details request
        // never touches it.
        swipeRefresh.setRefreshing(true);
        fetchCategories();
        fetchCustomerDetails();
    }

    private void fetchCustomerDetails() {
        // Name and phone are URI-encoded because they are free text, while the id and key are
        // appended as read.
        String url = getString(R.string.server_api_url) + "?page=get_customer_info" +
                "&user_id=" + userId + "&user_key=" + userKey +
                "&cus_name=" + Uri.encode(customerName) +
                "&cus_phone=" + Uri.encode(customerPhone);

        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            try {
                JSONObject json = new JSONObject(response);
                // A reply without "status" or "data" throws JSONException, which is only printed,
                // so the header keeps its layout text without a toast.
                if (json.getString("status").equals("success")) {
                    JSONObject data = json.getJSONObject("data");

                    // Database theke asha sathik nama bobohar korche
                    String correctName = data.getString("name");
                    // The header shows the server's name and phone rather than the values passed
                    // in the intent.
                    tvName.setText(correctName);

                    // Database theke asha phone bobohar korche
                    tvPhone.setText(data.getString("phone"));

                    // The avatar initial is replaced only when the returned name is non-empty.
                    if (!correctName.isEmpty()) {
                        tvAvatar.setText(data.getString("initial"));
                    }

                } else {
                    Toast.makeText(this, json.optString("message", "তথ্য পাওয়া যায়নি!"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            Toast.makeText(this, "নেটওয়ার্ক এরর!", Toast.LENGTH_SHORT).show();
        });

        requestQueue(this).add(request);
    }

    private void fetchCategories() {
        String url = getString(R.string.server_api_url) + "?page=baki_main_category_list&user_id=" +
                userId + "&user_key=" + userKey;

        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            // The spinner is stopped before parsing so it also stops when the reply cannot be
            // parsed.
            swipeRefresh.setRefreshing(false);
            try {
                JSONObject json = new JSONObject(response);
                if (json.getString("status").equals("success")) {
                    // The list is cleared only on a success status, so a failed or non-success
                    // refresh leaves the previous categories on screen.
                    categoryList.clear();
                    JSONArray array = json.getJSONArray("categories");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        // Each entry needs both "name" and "color"; a missing key jumps to the
                        // catch below and shows the format error.
                        categoryList.add(new BakiCategoryModel(
                                obj.getString("name"),
                                obj.getString("color")
                        ));
                    }
                    // A full rebind is used because the whole list has been replaced.
                    categoryAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "রেসপন্স ফরম্যাট ভুল!", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            swipeRefresh.setRefreshing(false);
            Toast.makeText(this, "সার্ভার এরর!", Toast.LENGTH_SHORT).show();
        });

        requestQueue(this).add(request);
    }

    /**
     * Checks run in order, amount first and then category, so only the first problem is reported.
     * The amount is only checked for emptiness here, not parsed.
     */
    private void validateAndSave() {
        String amount = etAmount.getText().toString().trim();
        if (amount.isEmpty()) {
            etAmount.setError("টাকার পরিমাণ লিখুন");
            return;
        }
        if (selectedCategoryName.isEmpty()) {
            Toast.makeText(this, "ক্যাটাগরি সিলেক্ট করুন", Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays disabled while the request is in flight to block a second submit; both
        // the success and error callbacks enable it again.
        btnSave.setEnabled(false);
        String url = getString(R.string.server_api_url) + "?page=save_baki_entry";

        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            btnSave.setEnabled(true);
            try {
                JSONObject res = new JSONObject(response);
                // The server message is shown for any status, but only "success" closes the
                // screen. A missing key lands in the catch, which says the reply was unreadable.
                Toast.makeText(this, res.getString("message"), Toast.LENGTH_SHORT).show();
                if (res.getString("status").equals("success")) {
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "রেসপন্স ফরম্যাট ভুল!", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            btnSave.setEnabled(true);
            Toast.makeText(this, "সেভ করতে ব্যর্থ হয়েছে", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the body, so the note is read at send
                // time, while amount was captured when the button was tapped.
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userId);
                params.put("user_key", userKey);
                params.put("amount", amount);
                params.put("category", selectedCategoryName);
                params.put("note", etNote.getText().toString());
                // Every entry from this screen is posted with the fixed type "joma".
                params.put("type", "joma");
                // The customer is identified by the phone from the intent, not by the phone the
                // server returned.
                params.put("cus_phone", customerPhone);
                return params;
            }
        };
        requestQueue(this).add(request);
    }
}
