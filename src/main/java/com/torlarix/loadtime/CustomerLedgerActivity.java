package com.torlarix.loadtime;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerLedgerActivity extends BaseActivity {

    private TextView tvName, tvPhone, tvAvatar, tvTitleName, tvCurrentDue, tvTotalBaki, tvLedgerNote,tvEmptyHistory;

    private RecyclerView rvHistory;
    private SwipeRefreshLayout swipeRefresh;
    private LedgerCustomerAdapter adapter;
    private List<LedgerCustomerModel> historyList;

    private String userId,userKey;
    private String name, phone;
    // ১. একটি ভেরিয়েবল যা আমাদের স্ক্রোল লিসেনারের সাথে যোগাযোগ রাখবে
    private int currentPage = 1;
    private boolean isLoading = false; // ডাটা ফেচ করার সময় ডাবল কলিং আটকাতে
    private boolean isLastPage = false; // ডাটা শেষ হয়ে গেলে আর কল করবে না
    // The last page request sent. A refresh cancels it, so a late reply cannot add its rows to the
    // new list.
    private StringRequest pageRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_ledger_profile);

        // ১. ভিউগুলো খোঁজা
        tvName = findViewById(R.id.tv_ledger_name);
        tvPhone = findViewById(R.id.tv_ledger_phone);
        tvAvatar = findViewById(R.id.tv_ledger_avatar);
        tvTitleName = findViewById(R.id.tv_ledger_title_name);
        tvCurrentDue = findViewById(R.id.tv_current_due);
        tvTotalBaki = findViewById(R.id.tv_total_baki);
        tvLedgerNote = findViewById(R.id.tv_ledger_note);
        tvEmptyHistory = findViewById(R.id.tvEmptyHistory);
        rvHistory = findViewById(R.id.rv_transaction_history);

        swipeRefresh = findViewById(R.id.swipeRefresh_ledger);

        SharedPreferences sp = getSharedPreferences("UserSession", MODE_PRIVATE);
        userId = sp.getString("user_id", null);
        userKey = sp.getString("user_key", null);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // ২. ইন্টেন্ট থেকে ডাটা নেওয়া
         name = getIntent().getStringExtra("CUSTOMER_NAME");
         phone = getIntent().getStringExtra("CUSTOMER_PHONE");

        // Name and phone are passed on under the same extra keys this screen reads, so the next
        // screen can look up the same customer.
        findViewById(R.id.btn_ledger_add_due).setOnClickListener(v -> {
            Intent intent = new Intent(this, CustomerBakiAddActivity.class);
            intent.putExtra("CUSTOMER_NAME", name);
            intent.putExtra("CUSTOMER_PHONE", phone);
            startActivity(intent);
        });

        findViewById(R.id.btn_ledger_add_deposit).setOnClickListener(v -> {
            Intent intent = new Intent(this, AddDepositActivity.class);
            intent.putExtra("CUSTOMER_NAME", name);
            intent.putExtra("CUSTOMER_PHONE", phone);
            startActivity(intent);
        });

        findViewById(R.id.fn_sms_remainder).setOnClickListener(v -> {
            Intent intent = new Intent(this, ReminderActivity.class);
            intent.putExtra("CUSTOMER_NAME", name);
            intent.putExtra("CUSTOMER_PHONE", phone);
            startActivity(intent);
        });

        if (name != null) {
            tvName.setText(name);
            tvPhone.setText(phone);
            // Empty names are skipped because charAt(0) would throw on them.
            if (!name.isEmpty()) {
                tvAvatar.setText(String.valueOf(name.charAt(0)).toUpperCase());
            }
        }

        // ৩. RecyclerView সেটআপ
        setupRecyclerView();

        swipeRefresh.setOnRefreshListener(() -> {
            // Paging restarts from page 1, and isLastPage is reset so scrolling can load more
            // pages again.
            currentPage = 1;
            isLastPage = false;
            fetchLedgerData(true); // রি-ফ্রেশ করলে ডাটা আবার লোড হবে
        });

        // ব্যাক বাটন হ্যান্ডেল
        findViewById(R.id.btn_ledger_back).setOnClickListener(v -> finish());

        // ডাটা ফেচ করা শুরু (কারণ আমাদের তো phone নম্বর আছেই)
        fetchLedgerData(true);
    }

    private void setupRecyclerView() {
        historyList = new java.util.ArrayList<>();
        adapter = new LedgerCustomerAdapter(this, historyList);

        androidx.recyclerview.widget.LinearLayoutManager layoutManager = new androidx.recyclerview.widget.LinearLayoutManager(this);
        rvHistory.setLayoutManager(layoutManager);
        rvHistory.setAdapter(adapter);

        // স্ক্রোল লিসেনার যোগ করা
        rvHistory.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // চেক করা হচ্ছে লেআউট ম্যানেজার থেকে লাস্ট ভিজিবল আইটেমটি কোনটি
                int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();

                // যদি ডাটা আগে থেকেই লোড না হয় এবং এটি শেষ পেজ না হয়
                if (!isLoading && !isLastPage) {

                    // যদি লাস্ট ভিজিবল আইটেমটি লিস্টের শেষ আইটেম হয়
                    if (lastVisibleItem == historyList.size() - 1) {
                        // Incremented before the request, so the URL asks for the next page. A
                        // failed page takes it back, so the next scroll asks for the same page.
                        currentPage++;
                        // পরের পেজ লোড করা
                        fetchLedgerData(false);
                    }
                }
            }
        });
    }

    private void fetchLedgerData(boolean isRefresh) {
        if (isRefresh && pageRequest != null) pageRequest.cancel();
        // Set here and cleared in both callbacks. While it is true, the scroll listener requests
        // no further pages.
        isLoading = true;
        if (isRefresh) swipeRefresh.setRefreshing(true);

        String url = getString(R.string.server_api_url) + "?page=baki_customer_ledger&user_id=" + userId + "&user_key=" + userKey + "&customer_phone=" + Uri.encode(this.phone) + "&page_no=" + currentPage;

        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            isLoading = false;
            swipeRefresh.setRefreshing(false);
            try {
                JSONObject json = new JSONObject(response);

                // The list is cleared only when the reply arrives, so old rows stay visible during
                // a refresh. The summary fields are read only on refresh, never from later pages.
                if (isRefresh) {
                    historyList.clear(); // রি-ফ্রেশ হলে পুরনো লিস্ট মুছে নতুন ডাটা আবার শুরু করবে
                    tvCurrentDue.setText(json.getString("current_due"));
                    tvTotalBaki.setText(json.getString("total_baki"));
                    tvLedgerNote.setText(json.getString("user_note"));
                }

                JSONArray array = json.getJSONArray("history");

                // The empty label shows only when nothing has been loaded at all. An empty later
                // page keeps the existing rows visible.
                if (array.length() == 0 && historyList.isEmpty()) {
                    tvEmptyHistory.setVisibility(View.VISIBLE);
                } else {
                    tvEmptyHistory.setVisibility(View.GONE);
                }

                // Pages are assumed to hold 10 rows, and a shorter page ends paging. For example,
                // 25 rows come as 10, 10 and 5, and the third page sets isLastPage. With exactly
                // 20 rows, a third, empty page is fetched before paging stops.
                if (array.length() < 10) isLastPage = true; // যদি ১০টির কম আসে তবে বুঝবে এটিই শেষ পেজ

                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    historyList.add(new LedgerCustomerModel(
                            obj.getString("title"),
                            obj.getString("date"),
                            obj.getString("amount"),
                            obj.getString("type").equals("due"),
                            obj.getString("note")
                    ));
                }
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                // If the reply can't be parsed, the empty label appears only when no rows are
                // shown.
                if (historyList.isEmpty()) tvEmptyHistory.setVisibility(View.VISIBLE);
                if (!isRefresh) currentPage--;
            }
        }, error -> {
            isLoading = false;
            swipeRefresh.setRefreshing(false);
            if (!isRefresh) currentPage--;
            Toast.makeText(this, "নেটওয়ার্ক সমস্যা", Toast.LENGTH_SHORT).show();
        });

        pageRequest = request;
        requestQueue(this).add(request);
    }

}
