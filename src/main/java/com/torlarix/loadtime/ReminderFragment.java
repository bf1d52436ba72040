/*
 * Lists reminder history without a customer filter (no customer parameter is sent, unlike
 * ReminderActivity's request), narrowed by a search box, with pull-to-refresh and scroll paging.
 * The first load, each search edit and each refresh set page 1 and call loadReminderData(true),
 * which clears the list on success; reaching the last row calls loadReminderData(false) to append
 * the next page. currentPage, isLoading and isLastPage are shared by those handlers and the
 * response callbacks, and historyList is shared with ReminderHistoryAdapter.
 */
package com.torlarix.loadtime;

import android.content.Context;
import android.content.SharedPreferences;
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderFragment extends Fragment {

    private RecyclerView rvReminderHistory;
    private ReminderHistoryAdapter historyAdapter;
    private List<ReminderHistoryModel> historyList;
    private String userId, userKey;
    private EditText etSearch;

    // প্যাগিনেশন ভেরিয়েবল
    private int currentPage = 1;
    /**
     * True while a request is queued; the scroll listener queues nothing until a callback clears
     * it.
     */
    private boolean isLoading = false;
    /**
     * Set when a page returns fewer than 10 rows.
     */
    private boolean isLastPage = false;
    // The last request sent. A reload from page 1 cancels it, so a late reply cannot replace or add
    // to the new list.
    private StringRequest pageRequest;
    private SwipeRefreshLayout swipeRefresh;

    private TextView tvNoHistory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reminder, container, false);

        swipeRefresh = v.findViewById(R.id.swipeRefresh);
        rvReminderHistory = v.findViewById(R.id.rv_reminder_history);
        etSearch = v.findViewById(R.id.et_search);

        tvNoHistory = v.findViewById(R.id.tvNoHistory);

        if (getActivity() != null) {
            // This reads the same UserSession file as ReminderActivity.
            SharedPreferences prefs = getActivity().getSharedPreferences("UserSession", Context.MODE_PRIVATE);
            userId = prefs.getString("user_id", "");
            userKey = prefs.getString("user_key", "");
        }

        historyList = new ArrayList<>();
        historyAdapter = new ReminderHistoryAdapter(getContext(), historyList);
        rvReminderHistory.setLayoutManager(new LinearLayoutManager(getContext()));
        rvReminderHistory.setAdapter(historyAdapter);

        // সার্চ টেক্সট চেঞ্জ লিসেনার
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentPage = 1;
                isLastPage = false;
                loadReminderData(true);
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // প্রাথমিক ডাটা লোড
        loadReminderData(true);

        // রিফ্রেশ লিসেনার
        swipeRefresh.setOnRefreshListener(() -> {
            currentPage = 1;
            isLastPage = false;
            loadReminderData(true);
        });

        // প্যাগিনেশন স্ক্রল লিসেনার
        rvReminderHistory.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (!isLoading && !isLastPage) {
                    // Fires when the last row is fully visible, whatever the scroll direction.
                    if (lm != null && lm.findLastCompletelyVisibleItemPosition() == historyList.size() - 1) {
                        currentPage++;
                        loadReminderData(false);
                    }
                }
            }
        });

        return v;
    }

    /**
     * isRefresh true cancels any pending request, shows the spinner and replaces the list on
     * success; false appends. The search text is read, trimmed and encoded at send time.
     */
    private void loadReminderData(boolean isRefresh) {
        if (isRefresh && pageRequest != null) pageRequest.cancel();
        isLoading = true;
        if (isRefresh) swipeRefresh.setRefreshing(true);

        String searchQuery = etSearch.getText().toString().trim();
        String url = getString(R.string.server_api_url) + "?page=all_reminder_data&user_id=" + userId + "&user_key=" + userKey + "&search=" + Uri.encode(searchQuery) + "&page_no=" + currentPage;

        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    isLoading = false;
                    swipeRefresh.setRefreshing(false);

                    try {
                        JSONObject json = new JSONObject(response);
                        if (isRefresh) {
                            historyList.clear();
                        }

                        // A reply without "history" leaves isLastPage unchanged and the list as it
                        // was, or empty after a refresh.
                        if (json.has("history")) {
                            JSONArray array = json.getJSONArray("history");
                            if (array.length() < 10) {
                                isLastPage = true;
                            }

                            if (array.length() == 0 && historyList.isEmpty()) {
                                tvNoHistory.setVisibility(View.VISIBLE);
                            } else {
                                tvNoHistory.setVisibility(View.GONE);
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject obj = array.getJSONObject(i);
                                    // optString gives empty strings for missing fields, so a
                                    // partial row is still shown instead of failing the whole
                                    // page.
                                    historyList.add(new ReminderHistoryModel(
                                            obj.optString("date"),
                                            obj.optString("time"),
                                            obj.optString("status"),
                                            obj.optString("message")
                                    ));
                                }
                            }
                        }
                        historyAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        Log.e("API_ERROR", "JSON parsing error: " + e.getMessage());
                        // Rolling back an appended page lets the next scroll retry the same page.
                        if (!isRefresh) currentPage--;
                        if (getContext() != null) {
                            Toast.makeText(getContext(), "ডাটা প্রসেসিং এ সমস্যা হয়েছে", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                error -> {
                    isLoading = false;
                    swipeRefresh.setRefreshing(false);
                    if (!isRefresh) currentPage--;
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "\u09a8\u09c7\u099f\u0993\u09af\u09bc\u09be\u09b0\u09cd\u0995 \u09b8\u09ae\u09b8\u09cd\u09af\u09be!", Toast.LENGTH_SHORT).show();
                    }
                });

        // Queued only while the fragment has a context, so pageRequest only ever holds a request
        // that was actually sent.
        if (getContext() != null) {
            pageRequest = request;
            BaseActivity.requestQueue(getContext()).add(request);
        }
    }
}
