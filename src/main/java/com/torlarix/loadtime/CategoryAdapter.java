/*
 * Binds CategoryModel rows to row_category_item. Each bind shows the customer count, due and
 * deposit with fixed Bengali labels and the taka sign, paints the colour strip from the server's
 * code, and sends delete taps to the listener given at construction.
 */
package com.torlarix.loadtime;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Category rows with customer count, due and deposit totals, a colour strip and a delete control.
 * Keeps the caller's list by reference; the caller notifies after changing it.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    public interface OnDeleteClickListener {
        void onDeleteClick(CategoryModel category);
    }

    private List<CategoryModel> categoryList;
    private OnDeleteClickListener deleteListener;

    public CategoryAdapter(List<CategoryModel> categoryList, OnDeleteClickListener deleteListener) {
        this.categoryList = categoryList;
        this.deleteListener = deleteListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_category_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The delete lambda captures this object, not the position, so it reports the category
        // that was bound to the row.
        CategoryModel category = categoryList.get(position);
        holder.tvName.setText(category.getName());
        holder.tvCustomerCount.setText(category.getCustomerCount() + " জন কাস্টমার");
        holder.tvBaki.setText("বাকি ৳" + category.getBaki());
        holder.tvJoma.setText("জমা ৳" + category.getJoma());
        // Color.parseColor throws IllegalArgumentException for a code it cannot parse, so the
        // server must send a form it accepts, such as #RRGGBB.
        holder.viewIndicator.setBackgroundColor(Color.parseColor(category.getColorCode()));
        // A new listener is set on every bind, replacing the one left from the view's previous
        // row.
        holder.btnDelete.setOnClickListener(v -> deleteListener.onDeleteClick(category));
    }

    @Override
    public int getItemCount() { return categoryList.size(); }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder and reused on each rebind.
         */
        TextView tvName, tvCustomerCount, tvBaki, tvJoma;
        View viewIndicator, btnDelete;

        public ViewHolder(View v) {
            super(v);
            tvName = v.findViewById(R.id.tv_cat_name);
            tvCustomerCount = v.findViewById(R.id.tv_customer_count);
            tvBaki = v.findViewById(R.id.tv_cat_amount);
            tvJoma = v.findViewById(R.id.tv_cat_amount_joma);
            viewIndicator = v.findViewById(R.id.view_indicator);
            btnDelete = v.findViewById(R.id.btn_delete_category);
        }
    }
}
