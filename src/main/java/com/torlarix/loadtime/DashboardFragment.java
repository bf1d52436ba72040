/*
 * Home tab fragment: it wires the navigation buttons, builds one CustomerAdapter over customerList
 * per view, and refills that same list from the baki_customer_list API on each onResume. The user
 * id and key come from the UserSession preferences written by LoginActivity. Each request is
 * tagged with the fragment so onDestroyView can cancel it through BaseActivity's shared queue.
 */
package com.torlarix.loadtime;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home tab: buttons to the offers, adding money and adding a customer, and the customer list,
 * which is loaded again each time the tab comes back into view.
 */
public class DashboardFragment extends Fragment {

    /**
     * Shared by reference with the adapter; loadCustomers clears and refills it in place and then
     * notifies.
     */
    private List<CustomerModel> customerList;
    private CustomerAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both offer buttons open DriveActivity and differ only in the page_type extra.
        view.findViewById(R.id.btDrive).setOnClickListener(v -> openOffers("Drive"));
        view.findViewById(R.id.btRegular).setOnClickListener(v -> openOffers("Regular"));
        view.findViewById(R.id.btnAddMoney).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), AddMoneyActivity.class)));
        view.findViewById(R.id.btnAddNewCustomer).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), AddNewCustomerActivity.class)));

        customerList = new ArrayList<>();
        adapter = new CustomerAdapter(requireActivity(), customerList);
        RecyclerView customerRV = view.findViewById(R.id.customerRV);
        customerRV.setLayoutManager(new LinearLayoutManager(getContext()));
        customerRV.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        // onResume follows onViewCreated, so customerList and adapter exist before the first load.
        super.onResume();
        // নতুন কাস্টমার বা লেনদেনের পরে ফিরে এলে তালিকা আবার লোড
        loadCustomers();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // No reply reaches the fragment once it has left the screen.
        BaseActivity.requestQueue(requireContext()).cancelAll(this);
    }

    private void openOffers(String pageType) {
        Intent intent = new Intent(requireContext(), DriveActivity.class);
        intent.putExtra("page_type", pageType);
        startActivity(intent);
    }

    private void loadCustomers() {
        // Missing keys become empty strings in the URL, so a request is still sent, and the
        // reply's status decides what happens.
        SharedPreferences prefs = requireActivity().getSharedPreferences("UserSession", Context.MODE_PRIVATE);
        String url = getString(R.string.server_api_url) + "?page=baki_customer_list&user_id="
                + prefs.getString("user_id", "") + "&user_key=" + prefs.getString("user_key", "");

        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            try {
                JSONObject json = new JSONObject(response);
                // Any status other than "success" shows the server's message and leaves the
                // current rows unchanged.
                if (!json.getString("status").equals("success")) {
                    Toast.makeText(getContext(), json.optString("message"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The list is cleared only after a success status, so a failed reload keeps the
                // old rows.
                customerList.clear();
                JSONArray array = json.getJSONArray("customers");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    // getString throws JSONException when a key is missing, which ends the loop in
                    // the catch below.
                    customerList.add(new CustomerModel(
                            obj.getString("name"),
                            obj.getString("phone"),
                            obj.getString("amount"),
                            obj.getString("last_transaction"),
                            obj.getString("initial")
                    ));
                }
                // A full refresh because the whole list was replaced.
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            // The context is checked because the error can be delivered after the fragment has
            // detached.
            if (getContext() != null) Toast.makeText(getContext(), "নেটওয়ার্ক এরর!", Toast.LENGTH_SHORT).show();
        });
        // The tag is the fragment itself, matched by cancelAll(this) in onDestroyView.
        request.setTag(this);
        BaseActivity.requestQueue(requireContext()).add(request);
    }
}
