/*
 * Shows stopwatch laps in a RecyclerView as a lap number, lap time (from startTime) and running
 * total (from accumulatedTime). The fastest lap is colored green and the slowest red.
 * updateExtremes recomputes fastestIndex and slowestIndex and redraws the list, so callers must
 * invoke it after changing laps for the colors to follow. The hour field of each time is
 * zero-padded or space-padded according to AlertSettings.lapHoursTwoDigits and
 * totalHoursTwoDigits.
 */
package app.alarm.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.alarm.ui.AlertSettings;
import app.alarm.model.LapRecord;
import app.util.TimeUtils;

import com.caltalia.alarmtimer.pro.R;

import java.util.ArrayList;
import java.util.Locale;

public class StopwatchLapAdapter extends RecyclerView.Adapter {
    /**
     * -1 means no highlighting. Only updateExtremes changes fastestIndex and slowestIndex, and it
     * sets both to -1 or both to valid indices.
     */
    public int fastestIndex = -1;
    public ArrayList<LapRecord> laps;
    public Context localContext;
    public int slowestIndex = -1;

    @Override
    public int getItemCount() {
        return this.laps.size();
    }

    public static class LapViewHolder extends RecyclerView.ViewHolder {
        public TextView lapNumberText;
        public TextView lapTimeText;
        public TextView lapTotalText;

        public LapViewHolder(View view) {
            super(view);
            this.lapNumberText = view.findViewById(R.id.lap_number);
            this.lapTimeText = view.findViewById(R.id.lap_time);
            this.lapTotalText = view.findViewById(R.id.lap_total);
        }
    }

    public StopwatchLapAdapter(ArrayList<LapRecord> arrayList, Context context) {
        this.laps = arrayList;
        this.localContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new LapViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.stopwatch_lap_row, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        LapViewHolder lapViewHolder = (LapViewHolder) holder;
        // The record is fetched by the holder's adapter position, which matches i during a normal
        // bind.
        LapRecord lapRecord = this.laps.get(lapViewHolder.getAdapterPosition());
        // The index is padded to width 2, so lap 7 shows "Lap  7" and lap 12 shows "Lap 12".
        lapViewHolder.lapNumberText.setText(String.format(Locale.US, "%s%2d", "Lap ", lapRecord.index));
        // Hours get a leading zero only when lapHoursTwoDigits is set, and a padding space otherwise.
        // Hundredths are (ms % 1000) / 10; for example, 1234 ms shows 23.
        lapViewHolder.lapTimeText.setText(String.format(Locale.US, AlertSettings.lapHoursTwoDigits ? "%02d:%02d:%02d.%02d" : "%2d:%02d:%02d.%02d", lapRecord.startTime / 3600000, TimeUtils.splitUnit(lapRecord.startTime, 60000, 60), TimeUtils.splitUnit(lapRecord.startTime, 1000, 60), (lapRecord.startTime % 1000) / 10));
        // The total uses the same layout. For example, 3723456 ms gives hours 1 (3723456 /
        // 3600000) and hundredths 45 (456 / 10), shown as " 1" or "01" depending on
        // totalHoursTwoDigits.
        lapViewHolder.lapTotalText.setText(String.format(Locale.US, AlertSettings.totalHoursTwoDigits ? "%02d:%02d:%02d.%02d" : "%2d:%02d:%02d.%02d", lapRecord.accumulatedTime / 3600000, TimeUtils.splitUnit(lapRecord.accumulatedTime, 60000, 60), TimeUtils.splitUnit(lapRecord.accumulatedTime, 1000, 60), (lapRecord.accumulatedTime % 1000) / 10));
        // The fastest check runs first. When all laps are equal, both indices are 0 and row 0 is
        // green, not red.
        if (i == this.fastestIndex && i >= 0) {
            lapViewHolder.lapNumberText.setTextColor(this.localContext.getResources().getColor(android.R.color.holo_green_light));
            lapViewHolder.lapTimeText.setTextColor(this.localContext.getResources().getColor(android.R.color.holo_green_light));
            lapViewHolder.lapTotalText.setTextColor(this.localContext.getResources().getColor(android.R.color.holo_green_light));
        } else if (i != this.slowestIndex || this.fastestIndex < 0) {
            lapViewHolder.lapNumberText.setTextColor(Color.parseColor("#DDDDDD"));
            lapViewHolder.lapTimeText.setTextColor(Color.parseColor("#DDDDDD"));
            lapViewHolder.lapTotalText.setTextColor(Color.parseColor("#DDDDDD"));
        } else {
            lapViewHolder.lapNumberText.setTextColor(Color.parseColor("#FF2626"));
            lapViewHolder.lapTimeText.setTextColor(Color.parseColor("#FF2626"));
            lapViewHolder.lapTotalText.setTextColor(Color.parseColor("#FF2626"));
        }
    }

    // Finds the shortest and longest laps once there are more than two
    public void updateExtremes() {
        // With zero, one or two laps both indices are -1, so every row uses the default color.
        if (this.laps == null || this.laps.size() <= 2) {
            this.fastestIndex = -1;
            this.slowestIndex = -1;
        } else {
            // longest and shortest both start from lap 0. The strict
            // comparisons mean ties keep the earliest index. If all laps are equal, both indices
            // stay 0.
            long longest = this.laps.get(0).startTime;
            long shortest = this.laps.get(0).startTime;
            this.fastestIndex = 0;
            this.slowestIndex = 0;
            for (int i = 0; i < this.laps.size(); i++) {
                if (this.laps.get(i).startTime < shortest) {
                    this.fastestIndex = i;
                    shortest = this.laps.get(i).startTime;
                }
                if (this.laps.get(i).startTime > longest) {
                    this.slowestIndex = i;
                    longest = this.laps.get(i).startTime;
                }
            }
        }
        // The list is notified in both branches, so highlights disappear once the lap count drops
        // to two or fewer.
        notifyDataSetChanged();
    }
}
