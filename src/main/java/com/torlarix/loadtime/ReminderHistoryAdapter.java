/*
 * Binds ReminderHistoryModel rows into item_reminder_history views for both ReminderActivity and
 * ReminderFragment. It reads the list passed to its constructor, so callers change that same list
 * and then notify. The status text is shown as it is, with its text colour chosen by comparing it
 * to a fixed literal.
 */
package com.torlarix.loadtime;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ReminderHistoryAdapter extends RecyclerView.Adapter<ReminderHistoryAdapter.ViewHolder> {
    private Context context;
    private List<ReminderHistoryModel> historyList;

    /**
     * The list is stored by reference and not copied, so later changes by the caller show after
     * notifyDataSetChanged.
     */
    public ReminderHistoryAdapter(Context context, List<ReminderHistoryModel> historyList){
        this.context = context;
        this.historyList = historyList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the constructor's context rather than the parent's.
        View view = LayoutInflater.from(context).inflate(R.layout.item_reminder_history, parent, false);
        return new ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ReminderHistoryModel history = historyList.get(position);

        holder.tvDate.setText(history.getDate());
        holder.tvTime.setText(history.getTime());
        holder.tvMessage.setText(history.getMessage());
        holder.tvStatus.setText(history.getStatus());

        // স্ট্যাটাস অনুযায়ী কালার চেঞ্জ করা
        if (history.getStatus().equals("সফল")) {
            holder.tvStatus.setBackgroundResource(R.drawable.bg_status_green);
            holder.tvStatus.setTextColor(Color.parseColor("#1A7B95"));
        } else {
            holder.tvStatus.setBackgroundResource(R.drawable.bg_status_green);
            holder.tvStatus.setTextColor(Color.parseColor("#26A69A"));
        }
    }
    @Override
    public int getItemCount() { return historyList.size(); }
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDate, tvTime, tvStatus, tvMessage;
        public ViewHolder(View view) {
            super(view);tvDate = view.findViewById(R.id.tv_history_date); tvTime = view.findViewById(R.id.tv_history_time);
            tvStatus = view.findViewById(R.id.tv_status_badge); tvMessage = view.findViewById(R.id.tv_history_message);
        }
    }
}
