/*
 * Shows BakiCategoryModel names as chips and tracks one selected index in selectedPosition.
 * onBindViewHolder styles each chip by comparing its position to that index. A tap stores the new
 * index, rebinds every row, then hands the tapped item to the listener.
 */
package com.torlarix.loadtime;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Horizontal row of category chips. The tapped chip is highlighted and handed to the listener.
 * Keeps the caller's list by reference; the caller notifies after changing it.
 */
public class CategorySelectionAdapter extends RecyclerView.Adapter<CategorySelectionAdapter.ViewHolder> {

    public interface OnCategoryClickListener {
        void onCategoryClick(BakiCategoryModel category);
    }

    private List<BakiCategoryModel> categoryList;
    private OnCategoryClickListener listener;
    /**
     * Starts at NO_POSITION, so no chip is highlighted until the first tap. It stores an index,
     * not an item.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public CategorySelectionAdapter(List<BakiCategoryModel> categoryList, OnCategoryClickListener listener) {
        this.categoryList = categoryList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_select, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BakiCategoryModel category = categoryList.get(position);
        holder.tvName.setText(category.getName());

        boolean selected = position == selectedPosition;
        holder.tvName.setBackgroundResource(selected ? R.drawable.bg_cat_selected : R.drawable.bg_cat_unselected);
        // Both states set background and text colour (white when selected, text_black otherwise),
        // so a recycled chip never keeps the old style.
        holder.tvName.setTextColor(holder.itemView.getContext().getResources()
                .getColor(selected ? R.color.white : R.color.text_black));

        holder.itemView.setOnClickListener(v -> {
            // সিলেক্ট করা চিপ হাইলাইট করা, আগেরটা স্বাভাবিক করা
            selectedPosition = holder.getAdapterPosition();
            // A full rebind is needed so the previously highlighted chip also goes back to the
            // unselected style.
            notifyDataSetChanged();
            // The listener is called after the highlight update and receives the item at the new
            // index.
            listener.onCategoryClick(categoryList.get(selectedPosition));
        });
    }

    @Override
    public int getItemCount() { return categoryList.size(); }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;

        public ViewHolder(View v) {
            super(v);
            tvName = v.findViewById(R.id.tv_name);
        }
    }
}
