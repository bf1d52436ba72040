/*
 * Shows one customer's reminder screen: the total due, a horizontal row of SMS templates, a paged
 * list of past reminders and an editor that sends a new SMS. onCreate wires the views, reads the
 * session, takes the customer name and phone from the intent extras and calls
 * loadReminderData(true). Later history pages come from the scroll listener through
 * loadReminderData(false). currentPage, isLoading, isLastPage and selectedTemplatePos are shared
 * by the refresh, scroll, send and template-click handlers, and each reset sets page 1 before
 * reloading. A successful send clears the editor and reloads from page 1, and the text watcher
 * keeps the character and SMS-count hints current.
 */
package com.torlarix.loadtime;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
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

public class ReminderActivity extends BaseActivity {

    private EditText etMessage;
    private RecyclerView rvHistory, rvTemplates;
    private TextView tvTotalDue, tvCustomerName, tvCharCount, tvSmsCostHint, tvSmsMainCostHint;
    private TextView tvNoHistory, tvNoTemplate;
    private MaterialButton btnSendSms;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * userId and userKey come from the UserSession preferences, with empty strings when absent;
     * customerName and customerPhone come from the intent and go into every history request.
     */
    private String userId, userKey, customerName, customerPhone;
    private TemplateAdapter templateAdapter;
    private List<Map<String, String>> templateList;
    private List<ReminderHistoryModel> historyList;
    private ReminderHistoryAdapter historyAdapter;

    /**
     * 1-based page number sent as page_no; every reload from the top sets it back to 1 first.
     */
    private int currentPage = 1;
    /**
     * True from the moment a request is queued until its response or error callback runs; while
     * set, the scroll listener queues nothing.
     */
    private boolean isLoading = false;
    /**
     * Set once a page returns fewer than 10 rows; cleared by refresh and after a successful send.
     */
    private boolean isLastPage = false;
    /**
     * Index into templateList of the highlighted chip; -1 means none is highlighted.
     */
    private int selectedTemplatePos = -1;
    /**
     * The last history request sent. A reload from page 1 cancels it, so a late reply cannot add
     * its rows to the new list.
     */
    private StringRequest pageRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder);

        initViews();
        // Must run before loadReminderData, since the request URL embeds userId and userKey.
        loadUserSession();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        customerName = getIntent().getStringExtra("CUSTOMER_NAME");
        customerPhone = getIntent().getStringExtra("CUSTOMER_PHONE");
        tvCustomerName.setText("গ্রাহক: " + customerName);

        // Must run before the first load, because the response handler fills the templateList and
        // historyList created here.
        setupRecyclerViews();

        // Resetting selectedTemplatePos matters because page 1 rebuilds the template list, and an
        // old index would otherwise highlight a chip in the new list.
        swipeRefresh.setOnRefreshListener(() -> {
            currentPage = 1;
            isLastPage = false;
            selectedTemplatePos = -1;
            loadReminderData(true);
        });

        setupTextWatcher();

        // The trimmed text is what gets posted; blank input shows an inline error on the field
        // instead.
        btnSendSms.setOnClickListener(v -> {
            String msg = etMessage.getText().toString().trim();
            if (!msg.isEmpty()) sendSmsApi(msg);
            else etMessage.setError("মেসেজ লিখুন");
        });

        loadReminderData(true);
    }

    private void initViews() {
        etMessage = findViewById(R.id.et_message);
        rvHistory = findViewById(R.id.rv_reminder_history);
        rvTemplates = findViewById(R.id.rv_templates);
        tvTotalDue = findViewById(R.id.tv_total_due);
        tvCustomerName = findViewById(R.id.tv_customer_name);
        tvCharCount = findViewById(R.id.tv_char_count);
        tvSmsCostHint = findViewById(R.id.tvSmsCostHint);
        tvSmsMainCostHint = findViewById(R.id.tvSmsMainCostHint);
        btnSendSms = findViewById(R.id.btn_send_sms);
        swipeRefresh = findViewById(R.id.swipeRefresh_reminder);

        tvNoTemplate = findViewById(R.id.tvNoTemplate);
        tvNoHistory = findViewById(R.id.tvNoHistory);
        Drawable warningIcon = getResources().getDrawable(R.drawable.ic_error_custom);
        // 18dp converted to pixels with the screen density, e.g. 18 × 2.0 = 36 px;
        // setCompoundDrawables uses the drawable's bounds as they are, so setBounds has to come
        // first.
        int iconSize = (int) (18 * getResources().getDisplayMetrics().density);
        warningIcon.setBounds(0, 0, iconSize, iconSize);

        // ড্রয়েবল সেট করার পর টেক্সট সেন্টারে রাখা
        tvSmsMainCostHint.setCompoundDrawables(warningIcon, null, null, null);
        tvSmsMainCostHint.setGravity(android.view.Gravity.CENTER);
    }
    private void setupRecyclerViews() {
        templateList = new ArrayList<>();
        templateAdapter = new TemplateAdapter();
        rvTemplates.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvTemplates.setAdapter(templateAdapter);

        historyList = new ArrayList<>();
        // The adapter holds this same list instance, so the load code changes the list in place
        // and then calls notifyDataSetChanged.
        historyAdapter = new ReminderHistoryAdapter(this, historyList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvHistory.setLayoutManager(layoutManager);
        rvHistory.setAdapter(historyAdapter);

        rvHistory.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger a page load.
                if (dy > 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    if (!isLoading && !isLastPage) {
                        // The end is reached when the first visible index plus the visible count
                        // covers all rows: with 10 rows, first visible 4 and 6 on screen, 4 + 6 >=
                        // 10, so page 2 is requested.
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount) {
                            // The page is advanced before the request, and taken back if it
                            // fails. loadReminderData sets isLoading at once, so further scroll
                            // events are ignored until a response or error arrives.
                            currentPage++;
                            loadReminderData(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * isInitial true loads page 1, showing the spinner and on success replacing history, templates
     * and the total due; false appends one more history page. The phone and name are URI-encoded
     * into the query.
     */
    private void loadReminderData(boolean isInitial) {
        if (isInitial && pageRequest != null) pageRequest.cancel();
        isLoading = true;
        if (isInitial) swipeRefresh.setRefreshing(true);

        String url = getString(R.string.server_api_url) + "?page=reminder_data&user_id=" + userId + "&user_key=" + userKey +
                "&customer_phone=" + Uri.encode(customerPhone) + "&customer_name=" + Uri.encode(customerName) + "&page_no=" + currentPage;

        // Both callbacks clear isLoading and the spinner first, so paging is unblocked even when
        // the reply fails to parse.
        StringRequest req = new StringRequest(Request.Method.GET, url, response -> {
            isLoading = false;
            swipeRefresh.setRefreshing(false);
            try {
                JSONObject json = new JSONObject(response);
                // Templates and the total due are read only on the first page; appended pages read
                // history alone.
                if (isInitial) {
                    historyList.clear();
                    templateList.clear();
                    // Falls back to "0" when the reply has no total_due.
                    tvTotalDue.setText(json.optString("total_due", "0"));

                    // টেমপ্লেট হ্যান্ডলিং
                    JSONArray templates = json.getJSONArray("templates");
                    if (templates.length() == 0) {
                        tvNoTemplate.setVisibility(View.VISIBLE);
                        tvNoTemplate.setText("কোনো SMS টেমপ্লেট নেই");
                    } else {
                        tvNoTemplate.setVisibility(View.GONE);
                        for (int i = 0; i < templates.length(); i++) {
                            JSONObject t = templates.getJSONObject(i);
                            Map<String, String> temp = new HashMap<>();
                            temp.put("name", t.getString("name"));
                            temp.put("message", t.getString("message"));
                            templateList.add(temp);
                        }
                    }
                    templateAdapter.notifyDataSetChanged();
                }

                // হিস্ট্রি হ্যান্ডলিং এবং নো-হিস্ট্রি চেক
                JSONArray history = json.getJSONArray("history");
                // A page of fewer than 10 rows, including an empty one, is taken as the end, so
                // the scroll listener stops asking.
                if (history.length() < 10) isLastPage = true;

                // The empty message appears only when the reply has no rows and nothing is already
                // listed; an empty later page leaves earlier rows in place.
                if (history.length() == 0 && historyList.isEmpty()) {
                    tvNoHistory.setVisibility(View.VISIBLE);
                    tvNoHistory.setText("\u0995\u09cb\u09a8\u09cb \u09b0\u09bf\u09ae\u09be\u0987\u09a8\u09cd\u09a1\u09be\u09b0 \u0987\u09a4\u09bf\u09b9\u09be\u09b8 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf");
                } else {
                    tvNoHistory.setVisibility(View.GONE);
                    for (int i = 0; i < history.length(); i++) {
                        JSONObject h = history.getJSONObject(i);
                        // getString throws for a row missing any of the four fields, ending this
                        // pass in the catch.
                        historyList.add(new ReminderHistoryModel(h.getString("date"), h.getString("time"), h.getString("status"), h.getString("message")));
                    }
                }
                historyAdapter.notifyDataSetChanged();

            } catch (JSONException e) {
                Log.e("API_ERROR", e.getMessage());
                // Rolling back an appended page lets the next scroll ask for the same page again.
                if (!isInitial) currentPage--;
            }
        }, error -> {
            isLoading = false;
            swipeRefresh.setRefreshing(false);
            // Same rollback on a network error: if page 3 fails, currentPage returns to 2 and the
            // next scroll asks for 3 again.
            if (!isInitial) currentPage--;
            Toast.makeText(ReminderActivity.this, "\u09a8\u09c7\u099f\u0993\u09af\u09bc\u09be\u09b0\u09cd\u0995 \u09b8\u09ae\u09b8\u09cd\u09af\u09be!", Toast.LENGTH_SHORT).show();
        });
        // Kept so the next page-1 load can cancel it.
        pageRequest = req;
        requestQueue(this).add(req);
    }

    private void loadUserSession() {
        SharedPreferences prefs = getSharedPreferences("UserSession", MODE_PRIVATE);
        userId = prefs.getString("user_id", "");
        userKey = prefs.getString("user_key", "");
    }

    /**
     * Posts the message with the session and customer phone as form fields. The button is disabled
     * and relabelled while the request runs and restored in both callbacks, so it cannot be tapped
     * again until a reply or error arrives.
     */
    private void sendSmsApi(String finalMsg) {
        btnSendSms.setEnabled(false);
        btnSendSms.setText("পাঠানো হচ্ছে...");
        String url = getString(R.string.server_api_url) + "?page=send_reminder_sms";
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            btnSendSms.setEnabled(true);
            btnSendSms.setText("এসএমএস পাঠান");
            try {
                JSONObject res = new JSONObject(response);
                // Only a "success" status clears the editor and reloads; any other status leaves
                // the text in place and shows nothing.
                if (res.getString("status").equals("success")) {
                    Toast.makeText(this, "\u09b8\u09ab\u09b2\u09ad\u09be\u09ac\u09c7 \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09b9\u09af\u09bc\u09c7\u099b\u09c7", Toast.LENGTH_SHORT).show();
                    // Clearing the text fires the watcher, which resets the character and
                    // SMS-count hints.
                    etMessage.setText(""); selectedTemplatePos = -1; currentPage = 1; isLastPage = false;
                    loadReminderData(true);
                }
            } catch (JSONException e) { e.printStackTrace(); }
        }, error -> { btnSendSms.setEnabled(true); btnSendSms.setText("এসএমএস পাঠান"); }) {
            // Volley calls this to build the POST body; finalMsg is the trimmed text captured at
            // click time.
            @Override protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("user_id", userId); p.put("user_key", userKey); p.put("phone", customerPhone); p.put("message", finalMsg);
                return p;
            }
        };
        requestQueue(this).add(request);
    }

    private void setupTextWatcher() {
        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();
                tvCharCount.setText(length + " / 160");

                // এসএমএস এর সংখ্যা হিসাব করা
                int smsCount = (length > 0) ? (int) Math.ceil(length / 160.0) : 1;

                // উভয় লোকেশনের ইউআই আপডেট
                tvSmsCostHint.setText(smsCount + "টি এসএমএস খরচ হবে");
                tvSmsMainCostHint.setText(smsCount + "টি এসএমএস খরচ হবে");

                // The counter turns red once the text passes 160 characters.
                tvCharCount.setTextColor(length > 160 ? Color.RED : Color.parseColor("#888888"));
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Reads templateList and selectedTemplatePos straight from the activity, so it must be
     * notified after either one changes.
     */
    private class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.ViewHolder> {
        @NonNull @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup p, int v) {
            return new ViewHolder(LayoutInflater.from(p.getContext()).inflate(R.layout.item_sms_template, p, false));
        }
        @Override public void onBindViewHolder(@NonNull ViewHolder h, int p) {
            Map<String, String> map = templateList.get(p);
            h.btn.setText(map.get("name"));
            // Both branches set both colours, because recycled chip views would otherwise keep the
            // highlight of an earlier binding.
            if (selectedTemplatePos == p) {
                // সিলেক্ট করলে কালার হবে
                h.btn.setTextColor(Color.parseColor("#1A7B95"));
                h.btn.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#1A7B95")));
            } else {
                // ডিফল্ট গ্রে কালার
                h.btn.setTextColor(Color.parseColor("#888888"));
                h.btn.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#DDDDDD")));
            }
            // A click records the holder's current position, copies the template text into the
            // editor, which updates the hints through the watcher, and rebinds every chip so the
            // old highlight clears.
            h.btn.setOnClickListener(v -> {
                // The position is read at click time instead of p, because the bound position can
                // change after the list is rebuilt.
                selectedTemplatePos = h.getAdapterPosition();
                etMessage.setText(map.get("message"));
                notifyDataSetChanged();
            });
        }
        @Override public int getItemCount() { return templateList.size(); }
        class ViewHolder extends RecyclerView.ViewHolder { MaterialButton btn; ViewHolder(View v) { super(v); btn = v.findViewById(R.id.btn_template_item); } }
    }
}
