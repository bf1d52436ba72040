/*
 * Binds LedgerCustomerModel entries into item_transaction_history. Each row shows the title, date,
 * amount with the taka sign and an optional note. item.isDue() chooses one colour that is applied
 * to both the amount and the tag.
 */
package com.torlarix.loadtime;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Ledger history rows: a due shows its amount in red, a deposit in green.
 * Keeps the caller's list by reference; the caller notifies after changing it.
 */
public class LedgerCustomerAdapter extends RecyclerView.Adapter<LedgerCustomerAdapter.ViewHolder> {
    /**
     * The caller's context is used both to inflate rows and to look up colours.
     */
    private Context context;
    private List<LedgerCustomerModel> historyList;

    public LedgerCustomerAdapter(Context context, List<LedgerCustomerModel> historyList) {
        this.context = context;
        this.historyList = historyList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_transaction_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LedgerCustomerModel item = historyList.get(position);
        holder.tvTitle.setText(item.getTitle());
        holder.tvDateTime.setText(item.getDate());
        holder.tvAmount.setText("৳" + item.getAmount());
        holder.tvNote.setText(item.getNote());
        // Visibility is set on both branches so a recycled row never keeps the previous note
        // state. getNote() must be non-null because isEmpty is called on it.
        holder.tvNote.setVisibility(item.getNote().isEmpty() ? View.GONE : View.VISIBLE);

        // বাকি লাল, জমা সবুজ
        int color = context.getResources().getColor(item.isDue() ? R.color.due_red : R.color.collected_green);
        holder.tvAmount.setTextColor(color);
        // The tag text shares the amount's colour so the label matches the sign of the entry.
        holder.tvTag.setTextColor(color);
        holder.tvTag.setText(item.isDue() ? "বাকি" : "জমা");
    }

    @Override
    public int getItemCount() { return historyList.size(); }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvDateTime, tvAmount, tvNote, tvTag;

        public ViewHolder(View v) {
            super(v);
            tvTitle = v.findViewById(R.id.tv_title);
            tvDateTime = v.findViewById(R.id.tv_date_time);
            tvAmount = v.findViewById(R.id.tv_amount);
            tvNote = v.findViewById(R.id.tv_note);
            tvTag = v.findViewById(R.id.tv_tag);
        }
    }
}
