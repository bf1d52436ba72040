/*
 * Shows a paged list of offers fetched from the server, filtered by operator and by the page type
 * passed in the intent. onCreate reads the session ids, builds the list, wires the filter buttons,
 * scroll paging and pull-to-refresh, then loads page 1. Every load goes through fetchData, which
 * builds a GET URL from currentOperator, currentPage and pageType; its reply handler appends
 * parsed rows to the list the adapter shows. currentPage, isLoading and isLastPage are shared by
 * the scroll listener, resetData and the reply handlers, so a refresh or filter change must call
 * resetData before fetchData(true), or the isLoading guard can drop the new request.
 */
package com.torlarix.loadtime;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

public class DriveActivity extends BaseActivity {

    private RecyclerView rv;
    private SwipeRefreshLayout swipeRefresh;
    private TextView tvNoData, tvToolbarTitle;
    private LinearLayout filterContainer;
    private DriveAdapter adapter;
    /**
     * The list the adapter reads. setupRecyclerView replaces it with a new object, and the reply
     * handler appends to whichever object the field holds when the reply arrives.
     */
    private List<DriveModel> list;

    /**
     * Sent as offer_type and handed to the adapter. "Regular", in any case, also picks the toolbar
     * title. It defaults to "Drive" when the intent carries no page_type.
     */
    private String pageType;

    /**
     * Session values from the UserSession preferences, empty strings when absent, appended as they
     * are to every list URL.
     */
    private String userId, userKey;

    /**
     * 1-based page number sent as offer_page. The scroll listener raises it before a fetch, a
     * failed later page lowers it again, and resetData sets it back to 1.
     */
    private int currentPage = 1;

    /**
     * Label text of the selected filter button, sent as offer_operator. It starts as "All".
     */
    private String currentOperator = "All";

    /**
     * True while a list request is out. fetchData returns at once while it is set, so repeated
     * scroll events cannot stack requests.
     */
    private boolean isLoading = false;

    /**
     * Set when a reply has fewer than 10 rows. It stops the scroll listener from asking for more
     * until resetData clears it.
     */
    private boolean isLastPage = false;

    /**
     * The last page request sent. resetData cancels it, so a late reply cannot fill the new list.
     */
    private StringRequest pageRequest;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drive);

        pageType = getIntent().getStringExtra("page_type");

        if (pageType == null) {
            pageType = "Drive";
        }

        SharedPreferences pref =
                getSharedPreferences("UserSession", MODE_PRIVATE);

        userId =
                pref.getString("user_id", "");

        userKey =
                pref.getString("user_key", "");

        // The layout has its own title text and back button, so the framework action bar is
        // hidden.
        if (getSupportActionBar() != null) {

            getSupportActionBar().hide();
        }

        rv =
                findViewById(R.id.rvDrivePacks);

        swipeRefresh =
                findViewById(R.id.swipeRefresh);

        tvNoData =
                findViewById(R.id.tvNoData);

        tvToolbarTitle =
                findViewById(R.id.tvToolbarTitle);

        filterContainer =
                findViewById(R.id.filterContainer);

        if (pageType.equalsIgnoreCase("Regular")) {

            tvToolbarTitle.setText("Regular Offer");

        } else {

            tvToolbarTitle.setText("Drive Offer");
        }
        // Creates list and adapter, which the scroll listener and the filter clicks read later.
        setupRecyclerView();
        findViewById(R.id.btnBack)
                .setOnClickListener(v -> finish());

        setupFilters();

        /*
         SCROLL PAGINATION
         */

        rv.addOnScrollListener(
                new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrolled(
                            @NonNull RecyclerView recyclerView,
                            int dx,
                            int dy
                    ) {

                        LinearLayoutManager lm =
                                (LinearLayoutManager)
                                        recyclerView.getLayoutManager();

                        // Asks for the next page only once the last row is fully visible. Example:
                        // with 10 rows loaded, seeing position 9 fetches page 2, and isLoading
                        // blocks further calls until that reply or error arrives.
                        if (
                                lm != null
                                        && !isLoading
                                        && !isLastPage
                                        && lm.findLastCompletelyVisibleItemPosition()
                                        == list.size() - 1
                        ) {

                            // Incremented before the request so the URL carries the next page
                            // number. A failed page takes it back.
                            currentPage++;

                            fetchData(false);
                        }
                    }
                });

        /*
         PULL TO REFRESH
         */

        swipeRefresh.setOnRefreshListener(() -> {

            // Refresh order: resetData cancels any page request and clears the guards, a new list
            // and adapter are installed, then page 1 is fetched with the spinner shown.
            resetData();

            list.clear();

            setupRecyclerView();

            fetchData(true);
        });

        /*
         LOAD FIRST PAGE
         */

        fetchData(true);
    }

    /*
     RESET DATA
     */

    private void resetData() {

        // Returns paging to the start. An older request still out is cancelled, and clearing
        // isLoading lets the following fetchData(true) run.
        if (pageRequest != null) pageRequest.cancel();

        currentPage = 1;

        isLastPage = false;

        isLoading = false;

        // Hidden until the page-1 reply decides again.
        tvNoData.setVisibility(View.GONE);
    }

    /*
     RECYCLER SETUP
     */

    private void setupRecyclerView() {

        // A new list and adapter each time. The adapter keeps a reference to this list, so rows
        // added later appear after notifyDataSetChanged.
        list = new ArrayList<>();

        adapter =
                new DriveAdapter(
                        list,
                        this,
                        userId,
                        userKey,
                        pageType
                );

        rv.setLayoutManager(
                new LinearLayoutManager(this)
        );

        rv.setAdapter(adapter);
    }

    /*
     FILTERS
     */

    private void setupFilters() {

        // Only Button children of filterContainer become filters, and each label is the operator
        // value sent to the server.
        for (int i = 0; i < filterContainer.getChildCount(); i++) {

            View v = filterContainer.getChildAt(i);

            if (v instanceof Button) {

                Button btn = (Button) v;

                btn.setOnClickListener(view -> {

                    // Tapping the filter already in use does nothing, so the list is not reloaded.
                    if (
                            currentOperator
                                    .equals(btn.getText().toString())
                    ) {
                        return;
                    }

                    updateFilterUI(btn);

                    currentOperator =
                            btn.getText().toString();

                    // Same reset as pull-to-refresh, but it keeps the current adapter and only
                    // tells it that the list was emptied.
                    resetData();

                    list.clear();

                    adapter.notifyDataSetChanged();

                    fetchData(true);
                });
            }
        }
    }

    /*
     FILTER UI
     */

    private void updateFilterUI(Button selected) {

        // Gives every Button child the unselected look, then marks only the chosen one.
        for (int i = 0; i < filterContainer.getChildCount(); i++) {

            View v = filterContainer.getChildAt(i);

            if (v instanceof Button) {

                Button btn = (Button) v;

                btn.setBackgroundResource(
                        R.drawable.search_bg_rc_aera_border
                );

                btn.setTextColor(
                        Color.parseColor("#4B5563")
                );
            }
        }

        selected.setBackgroundResource(
                R.drawable.bg_prepaid_button
        );

        selected.setTextColor(
                Color.parseColor("#1E7898")
        );
    }

    /*
     FETCH DATA
     */

    private void fetchData(boolean firstLoad) {

        // Drops the call while another request is out. Callers that must load, such as refresh and
        // filter, clear isLoading through resetData first.
        if (isLoading) return;

        isLoading = true;

        // Only first loads show the pull-to-refresh spinner. Later pages load without it.
        if (firstLoad) {

            swipeRefresh.setRefreshing(true);
        }

        // Values are appended without encoding. Example: filter "All", page 2 and type "Drive"
        // give ...&offer_operator=All&offer_page=2&offer_type=Drive followed by the session ids.
        String url =
                getString(R.string.server_api_url)
                        + "?page=offer_list"
                        + "&offer_operator=" + currentOperator
                        + "&offer_page=" + currentPage
                        + "&offer_type=" + pageType
                        + "&user_id=" + userId
                        + "&user_key=" + userKey;

        StringRequest request =
                new StringRequest(
                        Request.Method.GET,
                        url,

                        response -> {

                            // Cleared before parsing so that even a bad reply lets the next scroll
                            // fetch.
                            isLoading = false;

                            swipeRefresh.setRefreshing(false);

                            try {

                                JSONArray ar =
                                        new JSONArray(response);

                                /*
                                 FIRST PAGE
                                 */

                                if (currentPage == 1) {

                                    // A page-1 reply replaces whatever rows are present and
                                    // decides whether the empty message shows.
                                    list.clear();

                                    if (ar.length() == 0) {

                                        tvNoData
                                                .setVisibility(View.VISIBLE);

                                    } else {

                                        tvNoData
                                                .setVisibility(View.GONE);
                                    }
                                }

                                /*
                                 CHECK LAST PAGE
                                 */

                                if (ar.length() < 10) {

                                    // A full page is 10 rows. A reply of 7 rows ends paging at
                                    // once, while exactly 10 asks for one more page, which may
                                    // come back empty.
                                    isLastPage = true;
                                }

                                /*
                                 ADD DATA
                                 */

                                for (int i = 0; i < ar.length(); i++) {

                                    // Each row needs all seven string keys. A missing one throws
                                    // and ends parsing of this page.
                                    JSONObject o =
                                            ar.getJSONObject(i);

                                    list.add(
                                            new DriveModel(

                                                    o.getString("id"),

                                                    o.getString("name"),

                                                    o.getString("price"),

                                                    o.getString("operator"),
                                                    o.getString("offer_commission"),
                                                    o.getString("type"),
                                                    o.getString("note")
                                            )
                                    );
                                }

                                adapter.notifyDataSetChanged();

                            } catch (JSONException e) {

                                // An unparsable page 1 shows the empty message. A later page steps
                                // currentPage back so the next scroll asks for the same page
                                // again.
                                if (currentPage == 1) {

                                    tvNoData
                                            .setVisibility(View.VISIBLE);
                                }

                                if (!firstLoad) currentPage--;
                            }
                        },

                        error -> {

                            isLoading = false;

                            swipeRefresh.setRefreshing(false);

                            // Takes back the page number the scroll listener raised. Page-1 loads
                            // leave it at 1.
                            if (!firstLoad) currentPage--;

                            Toast.makeText(
                                    DriveActivity.this,
                                    "Network Error",
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                );

        // Kept so that resetData can cancel it.
        pageRequest = request;

        // Volley delivers replies and errors on the main thread, so the fields above are only
        // touched from there.
        requestQueue(this)
                .add(request);
    }
}
