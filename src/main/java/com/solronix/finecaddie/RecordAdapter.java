/*
 * Lists Record entries, one row each, showing the club name, the visit date and a total score that
 * AppUtils sums from the record's club details map. Tapping a row reports the record and its
 * position to the listener registered with setOnRecordClickListener. setRecords only swaps the
 * list reference; RecyclerView redraws only after the caller notifies it.
 */
package com.solronix.finecaddie;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solronix.finecaddie.model.Record;
import com.solronix.finecaddie.packet.AppUtils;

import java.util.List;

public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {

    private List<Record> records;
    private OnRecordClickListener listener;

    public RecordAdapter(Context context, List<Record> records) {
        this.records = records;
    }

    @Override
    public RecordAdapter.RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_record_list, parent, false);
        return new RecordAdapter.RecordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecordAdapter.RecordViewHolder holder, int position) {
        Record record = records.get(position);

        String clubName = record.getClubNameKr(); // 클럽명
        String visitDate = record.getClubVisitDate(); // 방문 일자
        int totalScore = AppUtils.sumScores(record.getClubDetailsMap()); // 전체 스코어

        holder.clubName.setText(clubName);
        holder.visitDate.setText(visitDate);
        // Concatenation turns the total into text. An int passed straight to setText would be
        // taken as a string resource id.
        holder.totalScore.setText("" + totalScore);
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    public void setOnRecordClickListener(OnRecordClickListener listener) {
        this.listener = listener;
    }

    public void setRecords(List<Record> records) {
        this.records = records;
    }

    public interface OnRecordClickListener {
        void onRecordClick(int position, Record record);
    }

    protected class RecordViewHolder extends RecyclerView.ViewHolder {

        TextView clubName; // 클럽명
        TextView visitDate; // 방문 일자
        TextView totalScore; // 전체 스코어

        protected RecordViewHolder(View view) {
            super(view);
            clubName = view.findViewById(R.id.tv_club_name);
            visitDate = view.findViewById(R.id.tv_club_visit_date);
            totalScore = view.findViewById(R.id.tv_total_hole_score);

            // Item Click Event
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is attached once per holder, so the position is read at tap
                    // time. NO_POSITION comes back while the item is being removed or a layout is
                    // pending, and such taps are ignored.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // Reads the current records field, so a list swapped in by setRecords is
                        // the one indexed.
                        Record record = records.get(position);
                        if (listener != null)
                            listener.onRecordClick(position, record);
                    }
                }
            });
        }
    }
}
