/*
 * Shows a list of customer records as RecyclerView rows and opens CustomerLedgerActivity for the
 * row that is tapped. ViewHolder looks up a row's five text views and its clickable area once per
 * inflated row, so binding only sets text and a listener. The adapter keeps the caller's list
 * object rather than a copy, so the caller changes that list and then notifies the adapter.
 */
package com.torlarix.loadtime;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CustomerAdapter extends RecyclerView.Adapter<CustomerAdapter.ViewHolder> {
    private List<CustomerModel> customerList;
    private Context context; // কন্টেক্সট লাগবে ইন্টেন্ট দিতে

    public CustomerAdapter(Context context, List<CustomerModel> customerList) {
        this.context = context;
        this.customerList = customerList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the row gets its layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_customer, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // ডাটা সেট করা
        final CustomerModel model = customerList.get(position);
        holder.txtName.setText(model.getName());
        holder.txtMobile.setText(model.getMobile());
        holder.txtAmount.setText(model.getAmount());
        holder.txtLastTrans.setText(model.getLastTransaction());
        holder.txtInitial.setText(model.getInitial());

        // ক্লিক করলে কাস্টমারের লেজার খোলা
        if (holder.user_info_view != null) {
            // The listener is set again on every bind and captures this position's model, so a
            // recycled row opens the customer it now shows.
            holder.user_info_view.setOnClickListener(v -> {
                // Intent তৈরি করা
                Intent intent = new Intent(context, CustomerLedgerActivity.class);

                // ডাটা পাঠানো (Key-Value এ)
                intent.putExtra("CUSTOMER_NAME", model.getName());
                // These keys must match the ones CustomerLedgerActivity reads, which are
                // "CUSTOMER_NAME" and "CUSTOMER_PHONE".
                intent.putExtra("CUSTOMER_PHONE", model.getMobile());

                // The activity is started from the context given to the constructor.
                context.startActivity(intent);
            });
        }
    }

    @Override
    public int getItemCount() { return customerList.size(); }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtName, txtMobile, txtAmount, txtLastTrans, txtInitial;
        LinearLayout user_info_view;
        public ViewHolder(View v) {
            super(v);
            txtName = v.findViewById(R.id.txtName);
            txtMobile = v.findViewById(R.id.txtMobile);
            txtAmount = v.findViewById(R.id.txtAmount);
            txtLastTrans = v.findViewById(R.id.txtLastTrans);
            txtInitial = v.findViewById(R.id.txtInitial);
            // findViewById returns null if the layout has no such id, and onBindViewHolder checks
            // for that before setting the listener.
            user_info_view = v.findViewById(R.id.user_info_view);
        }
    }
}
