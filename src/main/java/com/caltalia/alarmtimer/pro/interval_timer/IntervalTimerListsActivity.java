/*
 * Shows the saved interval timers in a vertical RecyclerView, inserting one default timer into
 * AlarmDatabase whenever the table is empty at creation. The list is rebuilt from the database on
 * every onResume and emptied in onPause, so returning from the add/edit screen shows current data
 * without duplicate rows. The floating button opens IntervalAddEditActivity, the back arrow
 * finishes the activity, and a stored preference can dim the system bars.
 */
package com.caltalia.alarmtimer.pro.interval_timer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import app.alarm.data.AlarmDatabase;
import app.alarm.list.IntervalListAdapter;
import app.alarm.model.PrefsStore;
import app.timer.model.IntervalData;
import app.timer.model.IntervalListCallback;
import app.timer.model.IntervalRecord;
import app.util.TimeUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.caltalia.alarmtimer.pro.R;

import java.util.ArrayList;
import java.util.Locale;

public class IntervalTimerListsActivity extends AppCompatActivity {

    public RecyclerView recyclerView;
    public FloatingActionButton addButton;

    public ImageView backArrow;
    /**
     * Row models for the adapter; filled in onResume and cleared in onPause, so entries exist only
     * between those two calls.
     */
    public ArrayList<IntervalRecord> records;
    public IntervalListAdapter adapter;
    public boolean listReady = true;
    public AlarmDatabase alarmDatabase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interval_timer_lists);

        alarmDatabase = AlarmDatabase.getInstance(this);
        records = new ArrayList<>();
        backArrow = findViewById(R.id.img_IT_left_arrow);
        recyclerView = findViewById(R.id.it_recycler_view);
        // Fixed size tells RecyclerView that item changes do not alter its own dimensions, so it
        // can skip re-measuring the whole view.
        recyclerView.setHasFixedSize(true);
        addButton = findViewById(R.id.it_fab);

        // seed a default interval timer when none exists yet
        if (alarmDatabase.getIntervalCount() == 0) {
            // Built only when getIntervalCount returns zero, so a later launch writes it again
            // only if every timer has been removed.
            IntervalData intervalData = new IntervalData(1L, "Interval Timer", 1, "Exercise", 30L, "Desk Bell",
                    "android.resource://com.caltalia.alarmtimer.pro/raw/desk_bell",
                    15, "Recover", 15L, "Bleep",
                    "android.resource://com.caltalia.alarmtimer.pro/raw/bleep",
                    9, 10, 1, 60L, "Fire Pager",
                    "android.resource://com.caltalia.alarmtimer.pro/raw/fire_pager",
                    18, 1, "Gun Cocking",
                    "android.resource://com.caltalia.alarmtimer.pro/raw/gun_cocking", 23,
                    0L, "Magic Tone",
                    "android.resource://com.caltalia.alarmtimer.pro/raw/magic_tone", 25,
                    0L, "Claps and Cheers",
                    "android.resource://com.caltalia.alarmtimer.pro/raw/claps_and_cheers", 14);

            alarmDatabase.addInterval(intervalData);
        }

        if (PrefsStore.isDimSystemBars(getApplicationContext())) {
            // Low-profile mode dims the status and navigation bars without hiding them.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        addButton.setOnClickListener(v -> {
            Intent intent = new Intent(IntervalTimerListsActivity.this, IntervalAddEditActivity.class);
            // With CLEAR_TOP, if the add/edit screen is already in this task, the activities above
            // it are closed rather than a second copy being stacked on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });

        backArrow.setOnClickListener(v -> {
            finish();
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every pass appends to records, which is why onPause must clear it; rows with an id of 0
        // or less are skipped.
        for (IntervalData intervals : alarmDatabase.getAllIntervals()) {
            if (intervals.id > 0) {
                // Each duration becomes a zero-padded HH:MM:SS string; the seconds field is the
                // remainder mod 60, so 75 gives 15 there, while the hour and minute fields come
                // from TimeUtils.splitUnit with a unit size and a limit.
                String workSeconds = String.format(Locale.US, "%02d:%02d:%02d", TimeUtils.splitUnit(intervals.highDuration, 3600, 24),
                        TimeUtils.splitUnit(intervals.highDuration, 60, 60),
                        intervals.highDuration % 60);
                String restSeconds = String.format(Locale.US, "%02d:%02d:%02d", TimeUtils.splitUnit(intervals.lowDuration, 3600, 24),
                        TimeUtils.splitUnit(intervals.lowDuration, 60, 60),
                        intervals.lowDuration % 60);

                // isSelected is stored as an int and only 1 counts as selected; sets and cycles
                // are passed as text.
                records.add(new IntervalRecord(intervals.id, intervals.isSelected == 1,
                        intervals.name, workSeconds,
                        restSeconds, String.valueOf(intervals.sets),
                        String.valueOf(intervals.cycles)));
            }
        }
        // A new adapter is created on each resume and replaces the previous one on the
        // RecyclerView.
        adapter = new IntervalListAdapter(records);

        // The list runs vertically, and false keeps the items in normal, not reversed,
        // order.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The click callback is attached after setAdapter and is built with this activity.
        adapter.listener = new IntervalListCallback(this);

        listReady = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Emptying the list here keeps the next onResume from appending a second copy of every
        // timer.
        records.clear();
    }
}
