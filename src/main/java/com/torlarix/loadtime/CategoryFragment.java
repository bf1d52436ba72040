/*
 * Shows the user's categories in a paged list with summary totals, and lets the user add or delete
 * a category through server calls. onViewCreated binds the views, reads the session id and key,
 * builds the list and loads page 1. Later pages load as the list is scrolled to its end, while
 * swipe, add and delete reload from page 1. loadCategoryData is the single loader: currentPage,
 * isLoading, isLastPage and pageRequest let at most one page request be pending, and a refresh
 * replaces any pending one. Every request is tagged with the fragment, so onDestroyView can cancel
 * all of them.
 */
package com.torlarix.loadtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment extends Fragment {

    private RecyclerView rvCategories;
    private CategoryAdapter adapter;
    /**
     * The adapter holds this same list object. Rows are changed in place and the adapter is then
     * notified, so the field must never be reassigned after setupRecyclerView.
     */
    private List<CategoryModel> categoryList;
    private TextView tvTotalDue,tvShortInfo;
    private String userId, userKey;
    private SwipeRefreshLayout swipeRefresh;
    private TextView tvNoData;
    /**
     * Holds the next page to request. It starts at 1, returns to 1 on refresh, and goes up only
     * after a page parses.
     */
    private int currentPage = 1; // বর্তমান পেজ নম্বর
    /**
     * Set before every page request and cleared in both callbacks. While it is true,
     * scroll-triggered and non-refresh loads are skipped.
     */
    private boolean isLoading = false; // বর্তমানে ডাটা লোড হচ্ছে কি না
    /**
     * Set when a page returns fewer than 10 rows. It stops scroll loads until a refresh clears it.
     */
    private boolean isLastPage = false;
    /**
     * The last page request sent. A refresh cancels it, so a late reply cannot add its rows to the
     * new list.
     */
    private StringRequest pageRequest;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // XML লেআউট ইনফ্লেট করা হচ্ছে
        return inflater.inflate(R.layout.fragment_category, container, false);
    }

    /**
     * The order matters. rvCategories must be bound before setupRecyclerView uses it, and userId
     * and userKey must be loaded before the first loadCategoryData builds its URL.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
        loadUserSession();
        setupRecyclerView();

        // রিফ্রেশ লিসেনার
        swipeRefresh.setOnRefreshListener(() -> {
            currentPage = 1;
            isLastPage = false;
            loadCategoryData(true);
        });

        view.findViewById(R.id.fab_ceta_add_trigger).setOnClickListener(v -> {
            showAddCategoryDialog();
        });

        // ডেটা লোড করার চেষ্টা
        loadCategoryData(true);
    }

    /**
     * cancelAll(this) matches the fragment tag that the list, add and delete requests each set
     * before being queued.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // No reply reaches the fragment once it has left the screen.
        BaseActivity.requestQueue(requireContext()).cancelAll(this);
    }

    private void initViews(View view) {
        rvCategories = view.findViewById(R.id.rv_categories);
        swipeRefresh = view.findViewById(R.id.swipeRefresh_category);
        tvTotalDue = view.findViewById(R.id.tv_total_due);
        tvShortInfo = view.findViewById(R.id.tvShortInfo);
        tvNoData = view.findViewById(R.id.tvNoData);
    }

    /**
     * Missing keys give empty strings, which are then placed directly into request URLs and
     * bodies.
     */
    private void loadUserSession() {
        SharedPreferences prefs = requireActivity().getSharedPreferences("UserSession", Context.MODE_PRIVATE);
        userId = prefs.getString("user_id", "");
        userKey = prefs.getString("user_key", "");
    }

    private void setupRecyclerView() {
        categoryList = new ArrayList<>();

        // ১. অ্যাডাপ্টারে ডাটা লিস্ট এবং ডিলিট ক্লিক লিসেনার পাঠান
        adapter = new CategoryAdapter(categoryList, category -> {
            // Tapping delete on a row only opens the confirmation dialog. Nothing is sent until
            // the user confirms.
            showDeleteDialog(category);
        });

        // ২. লেআউট ম্যানেজার সেট করুন
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        rvCategories.setLayoutManager(layoutManager);

        // ৩. অ্যাডাপ্টার সেট করুন
        rvCategories.setAdapter(adapter);

        // ৪. পেজিনেশন লিসেনার (এটি নিচে স্ক্রল করলে পরবর্তী পেজ লোড করবে)
        rvCategories.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // onScrolled fires on every scroll step, so the isLoading check is what stops one
                // scroll from queuing several requests for the same page.
                if (layoutManager != null && !isLoading && !isLastPage) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    // স্ক্রল শেষ হলে পরবর্তী ডাটা লোড করবে
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0) {
                        // Example: with 10 rows loaded, 6 on screen and the first visible at index
                        // 4, 6 + 4 = 10 ≥ 10, so the next page loads. A first position of -1,
                        // meaning no rows are laid out, is excluded.
                        loadCategoryData(false);
                    }
                }
            }
        });
    }

    /**
     * A refresh (isRefresh true) restarts at page 1, replaces the list contents and summary, and
     * settles the empty state. A non-refresh call appends the next page to the end of the list.
     */
    private void loadCategoryData(boolean isRefresh) {
        // A refresh cancels a pending page request. Any other call while one is pending is dropped.
        if (isRefresh) {
            if (pageRequest != null) pageRequest.cancel();
        } else if (isLoading) return;
        isLoading = true;

        // The reset is needed here as well as in the swipe listener, because the add and delete
        // callbacks call this method directly.
        if (isRefresh) {
            currentPage = 1;
            isLastPage = false;
            swipeRefresh.setRefreshing(true);
        }

        // A GET request with the credentials and page number in the query string, for example
        // page_no=3 for the third page.
        String url = getString(R.string.server_api_url) + "?page=baki_category_list" +
                "&user_id=" + userId + "&user_key=" + userKey + "&page_no=" + currentPage;

        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    // Both flags are cleared before parsing, so a malformed reply still frees the
                    // loader for the next scroll or swipe.
                    isLoading = false;
                    swipeRefresh.setRefreshing(false);
                    try {
                        JSONObject res = new JSONObject(response);

                        // রিফ্রেশ করলে JSON কি অনুযায়ী সারাংশ ডাটা রিফ্রেশ হবে
                        if (isRefresh) {
                            // On refresh the list is cleared before "categories" is read. A
                            // refresh reply without that array therefore leaves the list empty.
                            categoryList.clear();
                            // optString falls back to the given default when the key is absent, so
                            // the summary never throws.
                            tvTotalDue.setText(res.optString("total_due", "০"));
                            tvShortInfo.setText(res.optString("short_info", ""));
                        }

                        JSONArray array = res.getJSONArray("categories");

                        // Handle No Data
                        if (isRefresh) {
                            // The empty state is decided only on refresh. An empty later page
                            // leaves the current rows and visibility as they are.
                            if (array.length() == 0) {
                                tvNoData.setVisibility(View.VISIBLE);
                                tvNoData.setText("কোনো ক্যাটাগরি খুঁজে পাওয়া যায়নি");
                                rvCategories.setVisibility(View.GONE);
                            } else {
                                tvNoData.setVisibility(View.GONE);
                                rvCategories.setVisibility(View.VISIBLE);
                            }
                        }

                        // যদি আসা ডাটা ১০ এর কম হয় তবে বুঝতে হবে এটিই শেষ পেজ
                        if (array.length() < 10) {
                            // Example: a page of 7 rows marks the end. A full page of exactly 10
                            // rows triggers one more request, and the empty reply to it then sets
                            // the flag.
                            isLastPage = true;
                        }

                        // The size is taken before adding, so it becomes the start of the inserted
                        // range. For example, 20 existing rows plus 7 new ones gives
                        // notifyItemRangeInserted(20, 7).
                        int oldSize = categoryList.size();

                        List<CategoryModel> page = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            // A missing field throws and ends this page's loop before any of its
                            // rows are added, and the page counter does not advance. The argument
                            // order follows CategoryModel's constructor, with baki before joma and
                            // color last.
                            JSONObject obj = array.getJSONObject(i);
                            // মডেল ক্লাস অনুযায়ী ডাটা নেওয়া হচ্ছে
                            CategoryModel category = new CategoryModel(
                                    obj.getString("name"),
                                    obj.getString("customer_count"),
                                    obj.getString("baki"),
                                    obj.getString("joma"),
                                    obj.getString("color")
                            );
                            page.add(category);
                        }
                        categoryList.addAll(page);

                        // রিসাইকেলভিউ আপডেট করুন
                        if (isRefresh) {
                            // A refresh replaced the whole list, so a full change notice is used
                            // instead of a range insert.
                            adapter.notifyDataSetChanged();
                        } else {
                            // নতুন ডাটা লোড হলে লিস্টের শেষে যোগ হবে
                            adapter.notifyItemRangeInserted(oldSize, array.length());
                        }

                        // The page number advances only after a successful parse, so a failed page
                        // is requested again with the same number on the next scroll.
                        currentPage++; // পরের বার নতুন পেজের জন্য নাম্বার বাড়ানো

                    } catch (JSONException e) {
                        Log.e("JSON_ERROR", "Error: " + e.getMessage());
                        // A refresh may have cleared the list already.
                        adapter.notifyDataSetChanged();
                        if (isRefresh && categoryList.isEmpty()) tvNoData.setVisibility(View.VISIBLE);
                    }
                },
                error -> {
                    // The list is not cleared on a network error. A failed refresh keeps the old
                    // rows and shows the empty-state text only if nothing is listed. The toast
                    // appears in every case.
                    isLoading = false;
                    swipeRefresh.setRefreshing(false);
                    if (isRefresh && categoryList.isEmpty()) {
                        tvNoData.setVisibility(View.VISIBLE);
                        tvNoData.setText("সার্ভার বা নেটওয়ার্ক সমস্যা!");
                    }
                    Toast.makeText(getContext(), "সার্ভার এরর!", Toast.LENGTH_SHORT).show();
                }
        );

        pageRequest = request;
        // The tag lets onDestroyView cancel this request together with the add and delete calls.
        request.setTag(this);
        BaseActivity.requestQueue(requireContext()).add(request);
    }

    /**
     * This is a fragment field and is not reset when the sheet opens. A later add dialog therefore
     * sends the colour picked in the previous one until another swatch is tapped.
     */
    private String selectedColor = "#F44336"; // ডিফল্ট কালার

    private void showAddCategoryDialog() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(requireContext(), R.style.BottomSheetDialogTheme);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_add_category, null);
        bottomSheetDialog.setContentView(view);

        // শিটটি পুরোপুরি খোলা অবস্থায় (Expanded) দেখানো
        View bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        // The Material sheet container is looked up by its library id and forced open at full
        // parent height. Skipping the collapsed state means it never stops half open.
        if (bottomSheet != null) {
            com.google.android.material.bottomsheet.BottomSheetBehavior<View> behavior = com.google.android.material.bottomsheet.BottomSheetBehavior.from(bottomSheet);
            behavior.setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true); // পুরোপুরি ওপরে উঠিয়ে দেবে
            bottomSheet.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT; // হাইট ম্যাচ প্যারেন্ট করবে
        }

        // ভিউ ইনিশিয়ালাইজেশন
        ImageView btnClose = view.findViewById(R.id.btn_close_add);
        EditText etName = view.findViewById(R.id.et_category_name);
        MaterialButton btnSave = view.findViewById(R.id.btn_save_category);

        // কালার বাটনগুলো
        FrameLayout btnRed = view.findViewById(R.id.btn_red);
        FrameLayout btnOrange = view.findViewById(R.id.btn_orange);
        FrameLayout btnGreen = view.findViewById(R.id.btn_green);
        FrameLayout btnBlue = view.findViewById(R.id.btn_blue);

        // চেক আইকনগুলো
        ImageView checkRed = view.findViewById(R.id.check_red);
        ImageView checkOrange = view.findViewById(R.id.check_orange);
        ImageView checkGreen = view.findViewById(R.id.check_green);
        ImageView checkBlue = view.findViewById(R.id.check_blue);

        // The array lets updateColorSelection hide every check before showing the chosen one.
        ImageView[] allChecks = {checkRed, checkOrange, checkGreen, checkBlue};

        // কালার সিলেকশন লজিক
        btnRed.setOnClickListener(v -> updateColorSelection("#F44336", checkRed, allChecks));
        // Each swatch passes its own hex value and its own check icon.
        btnOrange.setOnClickListener(v -> updateColorSelection("#FF9800", checkOrange, allChecks));
        btnGreen.setOnClickListener(v -> updateColorSelection("#4CAF50", checkGreen, allChecks));
        btnBlue.setOnClickListener(v -> updateColorSelection("#2196F3", checkBlue, allChecks));

        // বন্ধ করার বাটন
        btnClose.setOnClickListener(v -> bottomSheetDialog.dismiss());

        // সেভ বাটন লজিক
        btnSave.setOnClickListener(v -> {
            // An empty name after trimming shows a field error and keeps the sheet open.
            String name = etName.getText().toString().trim();
            if (!name.isEmpty()) {
                // The sheet is passed along so that it is dismissed only when the server reports
                // success.
                saveCategoryApi(name, selectedColor, bottomSheetDialog);
            } else {
                etName.setError("নাম লিখুন");
            }
        });

        bottomSheetDialog.show();
    }

    /**
     * All checks are hidden first and the chosen one is then shown, so after any tap exactly one
     * check is visible and it matches selectedColor.
     */
    private void updateColorSelection(String colorHex, ImageView selectedCheck, ImageView[] allChecks) {
        selectedColor = colorHex;
        // আগের সব চেক হাইড করা
        for (ImageView check : allChecks) {
            check.setVisibility(View.GONE);
        }
        // যেটা সিলেক্ট করা হয়েছে সেটা শো করা
        selectedCheck.setVisibility(View.VISIBLE);
    }

    private void saveCategoryApi(String name, String color, BottomSheetDialog dialog) {
        String url = getString(R.string.server_api_url) + "?page=baki_category_add";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject resJson = new JSONObject(response);
                        String status = resJson.getString("status");

                        // Only the exact lowercase "success" counts here; the comparison is
                        // case-sensitive.
                        if (status.equals("success")) {
                            Toast.makeText(getContext(), resJson.optString("message", "সফলভাবে যোগ হয়েছে!"), Toast.LENGTH_SHORT).show();
                            // After closing the sheet, a refresh reloads from page 1 so the new
                            // category appears in the list.
                            dialog.dismiss();
                            // ডাটা রিফ্রেশ করুন যাতে নতুন ক্যাটাগরিটি দেখা যায়
                            loadCategoryData(true);
                        } else {
                            // On failure the sheet stays open with its input, and the server's
                            // message is shown if it sent one.
                            Toast.makeText(getContext(), resJson.optString("message", "যোগ করা যায়নি"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), "ডাটা প্রসেসিং এ সমস্যা হয়েছে", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    Toast.makeText(getContext(), "সার্ভার এরর! আবার চেষ্টা করুন", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these fields as the form body of the POST.
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userId);
                params.put("user_key", userKey);
                params.put("baki_category_name", name);
                params.put("baki_category_color", color);
                return params;
            }
        };

        request.setTag(this);
        BaseActivity.requestQueue(requireContext()).add(request);
    }

    // ক্যাটাগরি ডিলিট করার জন্য কাস্টম ডায়ালগ দেখানোর ফাংশন
    private void showDeleteDialog(CategoryModel category) {
        // Inflates the custom confirmation card, which names the category, and wires cancel and
        // confirm buttons to it.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.layout_delete_confirm, null);
        builder.setView(dialogView);

        AlertDialog alertDialog = builder.create();

        // ডায়ালগের ব্যাকগ্রাউন্ড ট্রান্সপারেন্ট করা (যাতে ডিজাইন করা কার্ডটি ঠিকমতো দেখা যায়)
        if (alertDialog.getWindow() != null) {
            // A transparent window background lets the rounded card in the layout show without the
            // default dialog frame.
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // ভিউ ইনিশিয়ালাইজেশন
        TextView tvMessage = dialogView.findViewById(R.id.tv_dialog_message);
        MaterialButton btnCancel = dialogView.findViewById(R.id.btn_cancel);
        MaterialButton btnConfirm = dialogView.findViewById(R.id.btn_confirm_delete);

        // মেসেজ সেট করা
        tvMessage.setText("আপনি কি নিশ্চিতভাবে '" + category.getName() + "' ক্যাটাগরি মুছে ফেলতে চান?");

        // বাতিল বাটন লজিক
        btnCancel.setOnClickListener(v -> alertDialog.dismiss());

        // ডিলিট কনফার্ম বাটন লজিক
        btnConfirm.setOnClickListener(v -> {
            // The category is identified to the server by name only. The dialog closes at once,
            // without waiting for the reply.
            deleteCategoryApi(category.getName());
            alertDialog.dismiss();
        });

        alertDialog.show();
    }

    private void deleteCategoryApi(String categoryName) {
        String url = getString(R.string.server_api_url) + "?page=baki_category_delete";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject resJson = new JSONObject(response);
                        // On success the list reloads from page 1. On failure, optString with no
                        // default gives an empty toast text if the reply has no message.
                        if (resJson.getString("status").equals("success")) {
                            Toast.makeText(getContext(), "ডিলিট করা হয়েছে", Toast.LENGTH_SHORT).show();
                            loadCategoryData(true); // তালিকা রিফ্রেশ করুন
                        } else {
                            Toast.makeText(getContext(), resJson.optString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), "ডাটা প্রসেসিং এ সমস্যা হয়েছে", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getContext(), "নেটওয়ার্ক এরর!", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userId);
                params.put("user_key", userKey);
                params.put("category_name", categoryName); // ক্যাটাগরির নাম পাঠানো হচ্ছে
                return params;
            }
        };

        request.setTag(this);
        BaseActivity.requestQueue(requireContext()).add(request);
    }
}
