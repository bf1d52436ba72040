/*
 * Records a new due ("baki") entry for one customer, who is picked by the name and phone in the
 * launching intent. onCreate reads the session's user id and key and sets up a live 20-character
 * counter on the note field. It then loads the customer's details and the category list as two
 * parallel requests, and a pull-to-refresh loads both again. Tapping a category stores its name.
 * Save checks the amount and the category, posts the entry with the session credentials, and
 * closes the screen once the server reports success.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerBakiAddActivity extends BaseActivity {

    private ImageView btnBack;
    private TextView tvName, tvPhone, tvAvatar;
    private EditText etAmount,etNote;
    private MaterialButton btnSave,btnCalculator;
    String customerName,customerPhone;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView rvCategory;
    private List<BakiCategoryModel> categoryList;
    private CategorySelectionAdapter categoryAdapter;
    /**
     * An empty string means no category is chosen yet, and validateAndSave refuses to save while
     * it is empty. Reloading the categories does not clear it, so an earlier choice survives a
     * refresh.
     */
    private String selectedCategoryName = "";

    private String userId, userKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_baki_add);

        SharedPreferences sp = getSharedPreferences("UserSession", MODE_PRIVATE);
        userId = sp.getString("user_id", "");
        // If no session is stored, both values default to "", and every request still goes out
        // with those empty credentials.
        userKey = sp.getString("user_key", "");

        Intent intent = getIntent();
        if (intent != null) {
            customerName = intent.getStringExtra("CUSTOMER_NAME");
           customerPhone = intent.getStringExtra("CUSTOMER_PHONE");

        }

        EditText editText =findViewById(R.id.etNote);
        final TextView noteCountTv = findViewById(R.id.tvNoteCount);
        // The counter text below also hard-codes 20, so a change to this limit must be made in
        // both places.
        int maxLength = 20;

        editText.addTextChangedListener(new TextWatcher() {
            // The toast shows once for each time the limit is reached. The flag stays true while
            // the length is 20 or more and resets below 20, so typing to 20 and then 21 shows one
            // toast, but deleting to 19 and typing back to 20 shows a second one.
            boolean isToastShown = false;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int currentLength = s.length();
                noteCountTv.setText(currentLength + "/20");

                // The test uses >=, so the counter turns red on exactly 20 characters, for example
                // "20/20".
                if (currentLength >= maxLength) {
                    noteCountTv.setTextColor(Color.RED);
                    if (!isToastShown) {
                        Toast.makeText(getApplicationContext(), "সর্বোচ্চ ২০ অক্ষর লিখতে পারবেন", Toast.LENGTH_SHORT).show();
                        isToastShown = true;
                    }
                } else {
                    // ২০ এর নিচে থাকলে কাউন্টারের রঙ স্বাভাবিক করে দেওয়া
                    noteCountTv.setTextColor(Color.parseColor("#6d7581"));
                    isToastShown = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // initViews must run first, because the next two calls use rvCategory and swipeRefresh.
        // The loads are asynchronous, so the listeners set afterward are in place before any reply
        // arrives.
        initViews();
        setupCategoryRecyclerView();
        loadAllData(); // প্রথমেই তথ্য ও ক্যাটাগরি লোড
        setupListeners();
    }

    private void initViews() {
        btnBack = findViewById(R.id.btn_back_baki_add);
        tvName = findViewById(R.id.tv_name_baki_add);
        tvPhone = findViewById(R.id.tv_phone_baki_add);
        tvAvatar = findViewById(R.id.tv_avatar_baki_add);
        etAmount = findViewById(R.id.et_amount_baki_add);
        etNote = findViewById(R.id.etNote);
        btnSave = findViewById(R.id.btn_save_baki_add);
        btnCalculator = findViewById(R.id.calculator_btn);
        swipeRefresh = findViewById(R.id.swipeRefresh_baki_add);
        rvCategory = findViewById(R.id.rv_category_list);

        // অ্যাক্টিভিটি টাইটেল হাইড করা
        if (getSupportActionBar() != null) getSupportActionBar().hide();
    }

    private void setupCategoryRecyclerView() {
        // fetchCategories fills this same list object in place because the adapter holds it, so
        // the field must not be replaced with a new list.
        categoryList = new java.util.ArrayList<>();
        // হরিজন্টাল লিস্ট করার জন্য লেআউট ম্যানেজার
        rvCategory.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // The callback only records the name of the tapped category.
        categoryAdapter = new CategorySelectionAdapter(categoryList, model -> {
            // যখন ইউজার কোনো ক্যাটাগরিতে ট্যাপ করবে
            selectedCategoryName = model.getName();
        });
        rvCategory.setAdapter(categoryAdapter);
    }

    private void setupListeners() {
        btnBack.setOnClickListener(v -> finish());
        swipeRefresh.setOnRefreshListener(this::loadAllData);
        btnCalculator.setOnClickListener(v -> showCalculator(etAmount));

        btnSave.setOnClickListener(v -> validateAndSave());
    }

    private void loadAllData() {
        // Only fetchCategories turns the spinner off, on success or on error. The customer-details
        // request never stops it.
        swipeRefresh.setRefreshing(true);
        fetchCustomerDetails();
        fetchCategories();
    }

    private void fetchCustomerDetails() {

        // Only the customer's name and phone are URL-encoded. userId and userKey are appended as
        // they are.
        String url = getString(R.string.server_api_url) + "?page=get_customer_info&user_id=" + userId + "&user_key=" + userKey+"&cus_name=" + Uri.encode(customerName) + "&cus_phone=" + Uri.encode(customerPhone);

        StringRequest request = new StringRequest(Request.Method.GET, url,
                s -> {

                    try {

                        JSONObject object = new JSONObject(s);

                        // If "status" is missing, getString throws, and the catch below only
                        // prints the stack trace.
                        if (object.getString("status").equals("success")) {

                            JSONObject data = object.getJSONObject("data");

                            String name = data.getString("name");

                            tvName.setText(name);
                            tvPhone.setText(data.getString("phone"));

                            // নাম থাকলে অ্যাভাটারে আদ্যক্ষর দেখানো
                            if(!name.isEmpty()) {
                                tvAvatar.setText(data.getString("initial"));
                            }
                        } else {
                            // optString gives a fallback text when the server sends no message.
                            Toast.makeText(this, object.optString("message", "তথ্য পাওয়া যায়নি!"), Toast.LENGTH_SHORT).show();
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
        String url = getString(R.string.server_api_url) + "?page=baki_main_category_list&user_id=" + userId + "&user_key=" + userKey;

        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            // The spinner is stopped before parsing, so a malformed reply cannot leave it
            // spinning.
            swipeRefresh.setRefreshing(false);
            try {
                JSONObject json = new JSONObject(response);
                // If the status is anything other than success, the current list is kept and no
                // message is shown.
                if (json.getString("status").equals("success")) {
                    // Clearing before refilling keeps a refresh from adding the same categories
                    // twice.
                    categoryList.clear();
                    org.json.JSONArray array = json.getJSONArray("categories");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        categoryList.add(new BakiCategoryModel(obj.getString("name"), obj.getString("color")));
                    }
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

    private void validateAndSave() {
        String amount = etAmount.getText().toString().trim();
        String note = etNote.getText().toString().trim();

        // Only emptiness is checked here, and the amount is sent as typed.
        if (amount.isEmpty()) { etAmount.setError("টাকার পরিমাণ লিখুন"); return; }
        if (selectedCategoryName.isEmpty()) { Toast.makeText(this, "দয়া করে ক্যাটাগরি সিলেক্ট করুন", Toast.LENGTH_SHORT).show(); return; }

        // The button is disabled so repeated taps cannot post duplicate entries while the request
        // is running. Both the reply handler and the error handler enable it again.
        btnSave.setEnabled(false);
        // The page name goes in the query string, and the form fields go in the POST body through
        // getParams.
        String url = getString(R.string.server_api_url) + "?page=save_baki_entry";

        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            btnSave.setEnabled(true);
            try {
                JSONObject obj = new JSONObject(response);
                // The server's message is shown for both outcomes. A reply without a "message" key
                // goes to the catch block instead.
                Toast.makeText(this, obj.getString("message"), Toast.LENGTH_SHORT).show();
                // Only a success closes the screen. Otherwise the user stays here with the typed
                // amount and note still in place.
                if (obj.getString("status").equals("success")) {
                    // সফল হলে আগের পেজে ফিরে যাওয়া
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, "রেসপন্স ফরম্যাট ভুল!", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            btnSave.setEnabled(true);
            Toast.makeText(this, "সেভ করতে ব্যর্থ হয়েছে", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                // amount and note were captured when Save was tapped, but selectedCategoryName is
                // read when Volley calls getParams to build the body.
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userId);
                params.put("user_key", userKey);
                params.put("amount", amount);
                params.put("category", selectedCategoryName);
                params.put("note", note);
                // The type is fixed to "baki", which marks the entry as a due rather than some
                // other kind of transaction.
                params.put("type", "baki");
                params.put("cus_phone", customerPhone); // ফোন নম্বর (ফর্ম প্যারামিটার Volley নিজেই এনকোড করে)
                return params;
            }
        };
        requestQueue(this).add(request);
    }

}
