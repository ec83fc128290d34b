/*
 * Shows the user's alarms in a ListView and reloads them from AlarmDatabase on every onResume,
 * sorted by the stored sort method. Each row writes straight to the database and then asks
 * AlarmScheduler to re-arm, so the list, the table and the armed AlarmManager entry change
 * together. alarmItems holds the filtered, sorted alarms, while the adapter shows its own copy in
 * rows.
 */
package app.alarm.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.alarm.data.Alarm;
import app.alarm.data.AlarmDatabase;
import app.alarm.model.AlarmScheduler;
import app.alarm.model.PrefsStore;

import app.util.UiHelper;

import com.caltalia.alarmtimer.pro.R;
import com.caltalia.alarmtimer.pro.alarm.AddAlarmActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The alarm tab (tab 2): the stored alarms (ids above 100) with time, name, days and an on/off
 * switch. The sort button cycles al_sort_method (0 by next ring, 1 active first, 2 by time of day)
 * through SortButtonAnimatorListener. The add button and a row tap open AddAlarmActivity (a row
 * with its Alarm_Id); the switch and a long press (delete) re-arm the scheduler.
 */
public class AlarmListActivity extends Fragment {

    public ImageView sortButton;
    public List<Alarm> alarmItems = new ArrayList<>();
    public AlarmListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alarm_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sortButton = view.findViewById(R.id.al_sort_btn);
        ListView listView = view.findViewById(R.id.al_list_view);
        FloatingActionButton addButton = view.findViewById(R.id.al_add_fab);

        // The icon matches the stored mode: 1 gives sort_active, 2 gives sort_time, and any other
        // value, 0 included, gives sort_date.
        int sortMethod = PrefsStore.getSortMethod(requireContext());
        sortButton.setImageResource(sortMethod == 1 ? R.drawable.sort_active
                : sortMethod == 2 ? R.drawable.sort_time : R.drawable.sort_date);

        adapter = new AlarmListAdapter();
        listView.setAdapter(adapter);
        listView.setEmptyView(view.findViewById(R.id.al_empty_text));

        sortButton.setOnClickListener(v -> {
            UiHelper.hapticClick(requireContext());
            // The end of the 150 ms rotate-and-shrink animation is handled by
            // SortButtonAnimatorListener, which receives this fragment.
            sortButton.animate().rotation(360).scaleX(0.6f).scaleY(0.6f).setDuration(150)
                    .setListener(new SortButtonAnimatorListener(this));
        });

        addButton.setOnClickListener(v -> {
            UiHelper.hapticClick(requireContext());
            startActivity(new Intent(requireContext(), AddAlarmActivity.class));
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up alarms added or edited in AddAlarmActivity when the user returns
        // to this tab.
        refreshAlarms();
    }

    /** Reloads the alarms from the database in the current sort order. */
    public void refreshAlarms() {
        Context context = getContext();
        // Before onViewCreated the adapter is null, and after detach there is no context; in
        // either case there is nothing to refresh.
        if (context == null || adapter == null) {
            return;
        }
        alarmItems.clear();
        for (Alarm alarm : AlarmDatabase.getInstance(context).getAllAlarms()) {
            // Ids of 100 and below are internal rows (template 1, preview 99) and are never
            // listed.
            if (alarm.id > 100) {
                alarmItems.add(alarm);
            }
        }
        int sortMethod = PrefsStore.getSortMethod(context);
        long now = System.currentTimeMillis();
        if (sortMethod == 0) {
            // Mode 0 sorts by the next ring from nextTrigger. For example, at 23:00 a daily 7:00
            // alarm rings tomorrow, so it sorts after a one-shot alarm set for 23:30 tonight.
            Collections.sort(alarmItems, (a, b) -> Long.compare(AlarmScheduler.nextTrigger(a, now),
                    AlarmScheduler.nextTrigger(b, now)));
        } else {
            // Mode 1 puts enabled alarms before disabled ones (b.enabled - a.enabled is negative
            // when only a is on), then orders by minute of the day. Mode 2, and any other value,
            // sorts only by minute of the day: 7:05 is 425 and comes before 13:00 at 780.
            Collections.sort(alarmItems, (a, b) -> sortMethod == 1 && a.enabled != b.enabled
                    ? b.enabled - a.enabled : (a.hour * 60 + a.minute) - (b.hour * 60 + b.minute));
        }
        // A fresh copy, so a later clear of alarmItems does not empty the rows on screen.
        adapter.rows = new ArrayList<>(alarmItems);
        adapter.notifyDataSetChanged();
    }

    /** "Once", "Every day" or the flagged days, Sunday first. */
    static String daysText(Alarm alarm) {
        // Only flags equal to 1 count. Example: Monday to Friday flagged gives "Mon, Tue, Wed,
        // Thu, Fri".
        int[] flags = {alarm.sundayOn, alarm.mondayOn, alarm.tuesdayOn, alarm.wednesdayOn,
                alarm.thursdayOn, alarm.fridayOn, alarm.saturdayOn};
        String[] names = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (int i = 0; i < 7; i++) {
            if (flags[i] == 1) {
                // count++ == 0 is true only for the first day, so no separator comes before it.
                sb.append(count++ == 0 ? "" : ", ").append(names[i]);
            }
        }
        return count == 0 ? "Once" : count == 7 ? "Every day" : sb.toString();
    }

    /**
     * Rows of the alarm list: a copy of alarmItems taken by refreshAlarms, so the sort animation
     * may clear alarmItems while the list still shows.
     */
    public class AlarmListAdapter extends BaseAdapter {
        public List<Alarm> rows = new ArrayList<>();

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return rows.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, so every text and listener below is set again for each position.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.alarm_list_row, parent, false);
            Alarm alarm = rows.get(position);
            Context context = parent.getContext();

            ((TextView) row.findViewById(R.id.al_row_time)).setText(String.format(Locale.US, "%d:%02d",
                    (alarm.hour % 12 == 0) ? 12 : (alarm.hour % 12), alarm.minute));
            ((TextView) row.findViewById(R.id.al_row_am_pm)).setText(alarm.hour >= 12 ? "PM" : "AM");
            ((TextView) row.findViewById(R.id.al_row_name)).setText(alarm.name);
            ((TextView) row.findViewById(R.id.al_row_days)).setText(daysText(alarm));

            Switch enabledSwitch = row.findViewById(R.id.al_row_switch);
            // The old listener is removed before setChecked; otherwise rebinding a reused row
            // would fire it and write the previous alarm's flag.
            enabledSwitch.setOnCheckedChangeListener(null);
            enabledSwitch.setChecked(alarm.enabled == 1);
            enabledSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                UiHelper.hapticClick(context);
                // The Alarm in rows is updated too, so the switch keeps its state while scrolling
                // until the next refresh.
                alarm.enabled = isChecked ? 1 : 0;
                AlarmDatabase.getInstance(context).setAlarmEnabled(alarm.id, alarm.enabled);
                AlarmScheduler.rescheduleAlarms(context, false);
            });

            row.setOnClickListener(v -> {
                UiHelper.hapticClick(context);
                Intent intent = new Intent(context, AddAlarmActivity.class);
                intent.putExtra("Alarm_Id", alarm.id);
                startActivity(intent);
            });

            row.setOnLongClickListener(v -> {
                UiHelper.hapticClick(context);
                // schedule with cancel true drops the armed alarm and check entries under this
                // id's request code, so the deleted alarm cannot still ring.
                AlarmScheduler.schedule(alarm.id, alarm.time, !daysText(alarm).equals("Once"), true, context);
                AlarmDatabase.getInstance(context).removeAlarm(alarm.id);
                // Rescheduling after the delete arms the next remaining alarm, or stops
                // AlarmService when none is enabled.
                AlarmScheduler.rescheduleAlarms(context, false);
                Toast.makeText(context, "Alarm deleted", Toast.LENGTH_SHORT).show();
                refreshAlarms();
                // Returning true consumes the long press, so the click listener does not also open
                // the editor.
                return true;
            });
            return row;
        }
    }
}
