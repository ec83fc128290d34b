/*
 * Binds interval records to RecyclerView rows and handles row, delete and edit taps by reaching
 * into the hosting activity. It does this through the listener, cast to IntervalListCallback. A
 * row tap rewrites it_is_selected for every it_ta row, saves the id through PrefsStore, rebuilds
 * activity.records from alarmDatabase.getAllIntervals and notifies the activity's adapter. Delete
 * removes the record from the list, then deletes the database row. Edit opens
 * IntervalAddEditActivity with the id, guarded by activity.listReady. Each holder captures
 * listener when it is created, so the field must be set before rows are made; while it is null,
 * all three taps do nothing.
 */
package app.alarm.list;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.alarm.model.PrefsStore;
import app.util.TimeUtils;
import app.timer.model.IntervalData;
import app.timer.model.IntervalListCallback;
import app.timer.model.IntervalRecord;

import app.util.UiHelper;

import com.caltalia.alarmtimer.pro.R;
import com.caltalia.alarmtimer.pro.interval_timer.IntervalAddEditActivity;

import java.util.ArrayList;
import java.util.Locale;

public class IntervalListAdapter extends RecyclerView.Adapter {

    /**
     * Rows are bound from this list, while the tap handlers index activity.records. A tapped
     * position maps to the right id only while both hold the same records in the same order.
     */
    public ArrayList<IntervalRecord> items;
    /**
     * Every handler casts this to IntervalListCallback without a check, so any other
     * implementation throws ClassCastException on the first tap.
     */
    public IntervalActionListener listener;

    public interface IntervalActionListener {
    }

    public static class IntervalViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView lowText;
        public TextView highText;
        public TextView setsText;
        public TextView cyclesText;
        public TextView selectedText;
        public ImageView deleteButton;
        public ImageView editButton;

        /**
         * listener is captured here. Assigning the adapter's field later does not reach holders
         * that already exist.
         */
        public IntervalViewHolder(View view, IntervalActionListener listener) {
            super(view);
            this.selectedText = view.findViewById(R.id.txt_IT_is_selected);
            this.nameText = view.findViewById(R.id.txt_IT_name);
            this.highText = view.findViewById(R.id.txt_IT_show_high);
            this.lowText = view.findViewById(R.id.txt_IT_show_low);
            this.setsText = view.findViewById(R.id.txt_IT_show_sets);
            this.cyclesText = view.findViewById(R.id.txt_IT_show_cycles);
            this.deleteButton = view.findViewById(R.id.img_delete_it);
            this.editButton = view.findViewById(R.id.img_IT_edit);

            // Tapping a row makes that interval the only selected one and reloads the list
            view.setOnClickListener(v -> {
                if (listener != null) {
                    // NO_POSITION is returned while the item is removed or a layout is pending,
                    // and such taps are ignored.
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        IntervalListCallback intervalListCallback = (IntervalListCallback) listener;
                        UiHelper.hapticClick(intervalListCallback.activity);
                        // The id is taken from the activity's records list, not from this
                        // adapter's items.
                        long id = intervalListCallback.activity.records.get(adapterPosition).id;
                        SQLiteDatabase writableDatabase = intervalListCallback.activity.alarmDatabase.getWritableDatabase();
                        // Each row of it_ta is visited. The row whose column 0 equals id is set to
                        // '1' and every other row to '0', so at most one interval ends up
                        // selected.
                        Cursor rawQuery = writableDatabase.rawQuery("select * from it_ta", null);
                        try {
                            while (rawQuery.moveToNext()) {
                                if (rawQuery.getLong(0) == id) {
                                    writableDatabase.execSQL("UPDATE it_ta set it_is_selected = '1' where it_id = " + rawQuery.getLong(0));
                                } else {
                                    writableDatabase.execSQL("UPDATE it_ta set it_is_selected = '0' where it_id = " + rawQuery.getLong(0));
                                }
                            }
                        } catch (Throwable th) {
                            try {
                                throw th;
                            } catch (Throwable error) {
                                try {
                                    rawQuery.close();
                                } catch (Throwable closeError) {
                                    th.addSuppressed(closeError);
                                }
                                throw error;
                            }
                        }
                        // This close covers the normal path; the catch block above handles the
                        // failing one.
                        rawQuery.close();
                        // The database is closed before the list is reloaded through
                        // alarmDatabase.getAllIntervals.
                        writableDatabase.close();
                        // Besides the database flag, the chosen id is also stored through
                        // PrefsStore.setIntervalIndex.
                        PrefsStore.setIntervalIndex(id, intervalListCallback.activity);
                        intervalListCallback.activity.records.clear();
                        for (IntervalData intervalData : intervalListCallback.activity.alarmDatabase.getAllIntervals()) {
                            // Only intervals with a positive id are listed.
                            if (intervalData.id > 0L) {
                                // Each duration is in seconds and is shown as hh:mm:ss.
                                // TimeUtils.splitUnit supplies the hour and minute fields and the
                                // remainder mod 60 gives the seconds. For example, 3725 seconds
                                // gives a seconds field of 05.
                                String highTime = String.format(Locale.US, "%02d:%02d:%02d", TimeUtils.splitUnit(intervalData.highDuration, 3600L, 24L), TimeUtils.splitUnit(intervalData.highDuration, 60L, 60L), intervalData.highDuration % 60L);
                                // The low duration is formatted the same way, isSelected == 1
                                // becomes the record's enabled flag, and sets and cycles are
                                // stored as strings.
                                intervalListCallback.activity.records.add(new IntervalRecord(intervalData.id, intervalData.isSelected == 1, intervalData.name, highTime, String.format(Locale.US, "%02d:%02d:%02d", TimeUtils.splitUnit(intervalData.lowDuration, 3600L, 24L), TimeUtils.splitUnit(intervalData.lowDuration, 60L, 60L), intervalData.lowDuration % 60L), String.valueOf(intervalData.sets), String.valueOf(intervalData.cycles)));
                            }
                        }
                        // The activity's adapter is notified, not necessarily this instance.
                        intervalListCallback.activity.adapter.notifyDataSetChanged();
                    }
                }
            });

            this.deleteButton.setOnClickListener(v -> {
                if (listener != null) {
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        IntervalListCallback intervalListCallback = (IntervalListCallback) listener;
                        UiHelper.hapticClick(intervalListCallback.activity);
                        // The id is read before removal, since afterwards the same position refers
                        // to the next record.
                        long id = intervalListCallback.activity.records.get(adapterPosition).id;
                        // The list entry and its removal animation are handled first. The database
                        // row is deleted afterwards by the saved id.
                        intervalListCallback.activity.records.remove(adapterPosition);
                        intervalListCallback.activity.adapter.notifyItemRangeRemoved(adapterPosition, 1);
                        SQLiteDatabase writableDatabase = intervalListCallback.activity.alarmDatabase.getWritableDatabase();
                        writableDatabase.execSQL("delete from it_ta where it_id = " + id);
                        writableDatabase.close();
                    }
                }
            });

            this.editButton.setOnClickListener(v -> {
                if (listener != null) {
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        IntervalListCallback intervalListCallback = (IntervalListCallback) listener;
                        UiHelper.hapticClick(intervalListCallback.activity);
                        long id = intervalListCallback.activity.records.get(adapterPosition).id;
                        // listReady is cleared before the editor starts, so repeated taps open
                        // only one editor until the flag is set again.
                        if (intervalListCallback.activity.listReady) {
                            intervalListCallback.activity.listReady = false;
                            Intent intent = new Intent(intervalListCallback.activity, IntervalAddEditActivity.class);
                            // The editor receives the interval's id as a long under the key
                            // "Interval_Id".
                            intent.putExtra("Interval_Id", id);
                            // With FLAG_ACTIVITY_CLEAR_TOP, if an editor instance is already in
                            // the task, the activities above it are finished instead of stacking a
                            // new one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intervalListCallback.activity.startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    public IntervalListAdapter(ArrayList<IntervalRecord> arrayList) {
        this.items = arrayList;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating against the parent with attachToRoot false applies the RecyclerView's layout
        // params without adding the view twice.
        return new IntervalViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.interval_row_item, viewGroup, false), this.listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        IntervalViewHolder intervalViewHolder = (IntervalViewHolder) holder;
        IntervalRecord intervalRecord = this.items.get(i);
        intervalViewHolder.nameText.setText(intervalRecord.name);
        intervalViewHolder.highText.setText(intervalRecord.highTime);
        intervalViewHolder.lowText.setText(intervalRecord.lowTime);
        intervalViewHolder.setsText.setText(intervalRecord.sets);
        intervalViewHolder.cyclesText.setText(intervalRecord.cycles);
        // The selected marker is green for the enabled, selected interval and white for the
        // others. The color is set both ways because holders are reused.
        intervalViewHolder.selectedText.setTextColor(Color.parseColor(intervalRecord.enabled ? "#A4C639" : "#FFFFFF"));
    }
}
