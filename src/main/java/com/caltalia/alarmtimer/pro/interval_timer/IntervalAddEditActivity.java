/*
 * Lets the user build a new interval timer or edit a stored one, then writes it to the database.
 * onCreate reads the id extra. Zero loads built-in defaults, and a positive id copies the stored
 * record into both the fields and the views. Duration dialogs, the sets/cycles dialog, the
 * countdown-alert list and a separate sound-picker screen all write back into the activity's
 * fields. Those fields are the working copy shared by every handler. A single dialog field is
 * reused: each opener replaces it, and the tap handler then shows it. Saving inserts a record
 * under a generated id when the id is zero, or runs a parameterized UPDATE on the existing row,
 * and then finishes the screen.
 */
package com.caltalia.alarmtimer.pro.interval_timer;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.UiHelper;

import app.alarm.data.AlarmDatabase;
import app.alarm.list.ChoiceListAdapter;
import app.timer.model.IntervalData;
import app.alarm.model.PrefsStore;

import com.caltalia.alarmtimer.pro.PickSongsFromPhoneActivity;
import com.caltalia.alarmtimer.pro.R;

import java.util.Locale;
import java.util.Random;

/**
 * Keeps every editable setting of one interval timer as plain public fields. Handlers change only
 * these fields and their views until save, so cancel simply finishes without writing anything.
 */
public class IntervalAddEditActivity extends AppCompatActivity
{
    /**
     * Obtained once in onCreate. It serves the load by id, the insert of a new timer, and the
     * writable database used by the update path.
     */
    public AlarmDatabase dbHelper;

    /**
     * Each setting view shows the current value and opens that value's editor when tapped.
     * cancelView and saveView are the two header actions.
     */
    public TextView cancelView, saveView, setsView, cyclesView;

    public TextView highDurationView, lowDurationView, cycleRecoveryView;

    public TextView highSoundView, lowSoundView, cycleSoundView;

    public TextView remainingTimeView, warmUpView, coolDownDurationView;

    public TextView countdownAlertView, warmUpSoundView, coolDownSoundView;

    /**
     * The text in these three boxes is read only at save time. Their contents are never mirrored
     * into fields, unlike every other setting.
     */
    public EditText timerNameEdit, highNameEdit, lowNameEdit;

    /**
     * Shared by every in-screen dialog. Each opener assigns a new Dialog here, and the cancel and
     * save handlers dismiss whatever this field refers to at the moment they are tapped.
     */
    public Dialog dialog;

    /**
     * Durations are whole seconds. An intervalId of zero marks a new timer. If a nonzero id finds
     * no record, these initial values stay in place and the sound strings stay null.
     */
    public long
            intervalId = 0,
            highDuration = 30,
            lowDuration = 15,
            cycleRecovery = 60,
            warmUpDuration = 0,
            coolDownDuration = 0;

    /**
     * Once edited through the digit dialog, sets and cycles are kept within 1 to 99. alertDuration
     * holds an index into countdownAlertOptions, not a count of seconds. The position fields go to
     * the sound picker and come back from it as strings, and each is saved next to its sound.
     */
    public int
            isSelected = 0,
            sets = 10,
            cycles = 1,
            dialogValue,
            alertDuration = 1,
            highPosition = 0,
            lowPosition = 0,
            alertPosition = 0,
            cyclePosition = 0,
            warmUpPosition = 0,
            coolDownPosition = 0;

    /**
     * Each sound has a title shown in its view and a URI that is saved. Both come from the
     * defaults, from the loaded record or from the sound picker's result, and they are always
     * replaced together.
     */
    public String
            highSoundTitle,
            highSoundUri,
            lowSoundTitle,
            lowSoundUri,
            alertSoundTitle,
            alertSoundUri,
            cycleSoundTitle,
            cycleSoundUri,
            warmUpSoundTitle,
            warmUpSoundUri,
            coolDownSoundTitle,
            coolDownSoundUri;

    /**
     * Written only by the digit picker listeners. It holds the singular or plural unit word for
     * the live label inside the sets/cycles dialog.
     */
    public String
            cycleUnitLabel;

    /**
     * Index 0 is "None", and index i above 0 reads as i + 2 seconds, so index 3 is 5 seconds. The
     * chosen index itself is what gets saved as alertDuration.
     */
    public String[] countdownAlertOptions = {"None", "3  seconds",
                                              "4  seconds", "5  seconds", "6  seconds", "7  seconds", "8  seconds", "9  seconds",
                                              "10  seconds", "11  seconds", "12  seconds", "13  seconds", "14  seconds", "15  seconds"};

    //*********************************************************************************************
    // onCreate
    //*********************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or every lookup would return
        // null.
        setContentView(R.layout.activity_interval_add_edit);

        dbHelper = AlarmDatabase.getInstance(this);

        Intent intent = getIntent();
        // A missing extra yields 0, which selects the new-timer path both here and in the save
        // handler.
        intervalId = intent.getLongExtra("Interval_Id", 0);

        // Every view is looked up before the load branch below, because that branch writes
        // straight into these views.
        cancelView = findViewById(R.id.txt_interval_cancel);
        saveView = findViewById(R.id.txt_interval_save);
        timerNameEdit = findViewById(R.id.edt_interval_timer_name);
        highNameEdit = findViewById(R.id.edt_high_name);
        highDurationView = findViewById(R.id.txt_set_high_duration);
        highSoundView = findViewById(R.id.txt_set_high_sound);
        lowNameEdit = findViewById(R.id.edt_low_name);
        lowDurationView = findViewById(R.id.txt_set_low_duration);
        lowSoundView = findViewById(R.id.txt_set_low_sound);
        setsView = findViewById(R.id.txt_set_interval_sets);
        cyclesView = findViewById(R.id.txt_set_interval_cycles);
        cycleRecoveryView = findViewById(R.id.txt_set_cycle_recovery);
        cycleSoundView = findViewById(R.id.txt_set_cycle_sound);
        remainingTimeView = findViewById(R.id.txt_set_time_remaining);
        countdownAlertView = findViewById(R.id.txt_set_countdown_alert);
        warmUpView = findViewById(R.id.txt_set_warm_up);
        warmUpSoundView = findViewById(R.id.txt_set_warm_up_sound);
        coolDownDurationView = findViewById(R.id.txt_set_cool_down);
        coolDownSoundView = findViewById(R.id.txt_set_cool_down_sound);

        // Default settings for a 30-15x10 interval
        if (intervalId == 0)
        {
            // High
            highDuration = 30; highSoundTitle = "Desk Bell";
            // Each default sound is a title, a resource URI inside the app package and a picker
            // position. The three travel together into the save call. Only fields are assigned in
            // this branch, and no view text is set here.
            highSoundUri = "android.resource://com.caltalia.alarmtimer.pro/raw/desk_bell"; highPosition = 15;
            // Low
            lowDuration = 15; lowSoundTitle = "Bleep";
            lowSoundUri = "android.resource://com.caltalia.alarmtimer.pro/raw/bleep"; lowPosition = 9;
            // Cycles
            sets = 10; cycles = 1;
            // Cycle recovery
            cycleRecovery = 60; cycleSoundTitle = "Fire Pager";
            cycleSoundUri = "android.resource://com.caltalia.alarmtimer.pro/raw/fire_pager"; cyclePosition = 18;
            // Countdown alert
            alertDuration = 1; alertSoundTitle = "Gun Cocking";
            alertSoundUri = "android.resource://com.caltalia.alarmtimer.pro/raw/gun_cocking"; alertPosition = 23;
            // Warm up
            warmUpDuration = 0; warmUpSoundTitle = "Magic Tone";
            warmUpSoundUri = "android.resource://com.caltalia.alarmtimer.pro/raw/magic_tone"; warmUpPosition = 25;
            // Cool down
            coolDownDuration = 0; coolDownSoundTitle = "Claps and Cheers";
            coolDownSoundUri = "android.resource://com.caltalia.alarmtimer.pro/raw/claps_and_cheers"; coolDownPosition = 14;
        }
        else if (intervalId >= 0)
        {
            // Only a positive id reaches this lookup. A null result skips the copy, and the fields
            // keep their initializer values.
            IntervalData data = dbHelper.getIntervalById(intervalId);
            if (data != null)
            {
                // Every value is copied into its field as well as its view, because the save
                // handler reads the fields rather than the views.
                timerNameEdit.setText(data.name);
                // isSelected has no control on this screen. Keeping the loaded value lets the
                // update write the same value back.
                isSelected = data.isSelected;
                highNameEdit.setText(data.highName);
                highDuration = data.highDuration;
                // Seconds are shown as hh:mm:ss. For 3725, 3725 / 3600 % 24 = 1, 3725 / 60 % 60 =
                // 2 and 3725 % 60 = 5, giving 01:02:05.
                highDurationView.setText(String.format(Locale.US, "%02d:%02d:%02d",
                                                       highDuration / 3600 % 24,
                        data.highDuration / 60 % 60, data.highDuration % 60));
                highSoundTitle = data.highSoundTitle;
                highSoundView.setText(highSoundTitle);
                highSoundUri = data.highSoundUri;
                highPosition = data.highPosition;
                lowNameEdit.setText(data.lowName);
                lowDuration = data.lowDuration;
                lowDurationView.setText(String.format(Locale.US, "%02d:%02d:%02d",
                                                      lowDuration / 3600 % 24,
                        data.lowDuration / 60 % 60, data.lowDuration % 60));
                lowSoundTitle = data.lowSoundTitle;
                lowSoundView.setText(lowSoundTitle);
                lowSoundUri = data.lowSoundUri;
                lowPosition = data.lowPosition;
                // Sets and cycles are shown as a bare number here, while the dialog's save writes
                // them with a unit word.
                sets = data.sets;
                setsView.setText(String.valueOf(sets));
                cycles = data.cycles;
                cyclesView.setText(String.valueOf(cycles));
                cycleRecovery = data.cycleRecovery;
                cycleRecoveryView.setText(String.format(Locale.US, "%02d:%02d:%02d",
                                                        cycleRecovery / 3600 % 24,
                        data.cycleRecovery / 60 % 60, data.cycleRecovery % 60));
                cycleSoundTitle = data.cycleSoundTitle;
                cycleSoundView.setText(cycleSoundTitle);
                cycleSoundUri = data.cycleSoundUri;
                cyclePosition = data.cyclePosition;
                alertDuration = data.alertDuration;
                // alertDuration is an option index, and for index 1 or more the label adds 2 to
                // get seconds. A stored 3 therefore shows "5 Seconds", the same count as option 3
                // of countdownAlertOptions. Index 0 shows "None".
                String remainingString = (alertDuration >= 1) ? (data.alertDuration + 2) + " Seconds" : "None";
                remainingTimeView.setText(remainingString);
                alertSoundTitle = data.alertSoundTitle;
                // The alert sound title goes into countdownAlertView, while the alert length is
                // shown in remainingTimeView.
                countdownAlertView.setText(alertSoundTitle);
                alertSoundUri = data.alertSoundUri;
                alertPosition = data.alertPosition;
                warmUpDuration = data.warmUpDuration;
                warmUpView.setText(String.format(Locale.US, "%02d:%02d:%02d",
                                                 warmUpDuration / 3600 % 24,
                        data.warmUpDuration / 60 % 60, data.warmUpDuration % 60));
                warmUpSoundTitle = data.warmUpSoundTitle;
                warmUpSoundView.setText(warmUpSoundTitle);
                warmUpSoundUri = data.warmUpSoundUri;
                warmUpPosition = data.warmUpPosition;
                coolDownDuration = data.coolDownDuration;
                coolDownDurationView.setText(String.format(Locale.US, "%02d:%02d:%02d",
                                                           coolDownDuration / 3600 % 24,
                        data.coolDownDuration / 60 % 60, data.coolDownDuration % 60));
                coolDownSoundTitle = data.coolDownSoundTitle;
                coolDownSoundView.setText(coolDownSoundTitle);
                coolDownSoundUri = data.coolDownSoundUri;
                coolDownPosition = data.coolDownPosition;
            }
        }

        // Cancel discards every edit, since nothing is written until save.
        cancelView.setOnClickListener(v ->
                                      {
                                          UiHelper.hapticClick(this);
                                          finish();
                                      });

        saveView.setOnClickListener(v ->
                                    {
                                        UiHelper.hapticClick(this);
                                        // Zero means the timer came from the defaults or a
                                        // new-timer launch, so it is inserted rather than updated.
                                        if (intervalId == 0)
                                        {
                                            // A new id joins three random numbers from 100 to 999
                                            // as text. For example, 123, 456 and 789 give
                                            // 123456789. Each part always has three digits, so
                                            // every result lies between 100100100 and 999999999.
                                            Random r = new Random();
                                            int id1 = r.nextInt(900) + 100;
                                            int id2 = r.nextInt(900) + 100;
                                            int id3 = r.nextInt(900) + 100;
                                            long id = Long.valueOf(String.valueOf(id1) + String.valueOf(id2) + String.valueOf(id3));

                                            // The constructor's arguments are positional, so any
                                            // new setting must go into the matching slot.
                                            // isSelected is passed as 0 for a new timer.
                                            IntervalData intervalData = new IntervalData(
                                                    id,
                                                    timerNameEdit.getText().toString(),
                                                    // is selected, high name
                                                    0, highNameEdit.getText().toString(),
                                                    highDuration, highSoundTitle,
                                                    highSoundUri, highPosition,
                                                    // low name, duration, title, uri, and position
                                                    lowNameEdit.getText().toString(), lowDuration,
                                                    lowSoundTitle, lowSoundUri,
                                                    lowPosition, sets, cycles,
                                                    cycleRecovery, cycleSoundTitle,
                                                    cycleSoundUri, cyclePosition,
                                                    alertDuration, alertSoundTitle,
                                                    alertSoundUri, alertPosition,
                                                    // warm up
                                                    warmUpDuration, warmUpSoundTitle,
                                                    warmUpSoundUri, warmUpPosition,
                                                    // cool down
                                                    coolDownDuration, coolDownSoundTitle,
                                                    coolDownSoundUri, coolDownPosition);
                                            dbHelper.addInterval(intervalData);
                                        }
                                        else
                                        {
                                            // Every field is first copied into a local, so the
                                            // bind array below reads in the same order as the SET
                                            // clause it fills.
                                            String name = timerNameEdit.getText().toString();
                                            int isSelected = this.isSelected;
                                            String hName = highNameEdit.getText().toString();
                                            long hDur = highDuration;
                                            String hTitle = highSoundTitle;
                                            String hUri = highSoundUri;
                                            int hPos = highPosition;
                                            String lName = lowNameEdit.getText().toString();
                                            long lDur = lowDuration;
                                            String lTitle = lowSoundTitle;
                                            String lUri = lowSoundUri;
                                            int lPos = lowPosition;
                                            int sets = this.sets;
                                            int cycles = this.cycles;
                                            long rec = cycleRecovery;
                                            String recTitle = cycleSoundTitle;
                                            String recUri = cycleSoundUri;
                                            int recPos = this.cyclePosition;
                                            int aDur = alertDuration;
                                            String aTitle = alertSoundTitle;
                                            String aUri = alertSoundUri;
                                            int aPos = alertPosition;
                                            long wDur = warmUpDuration;
                                            String wTitle = warmUpSoundTitle;
                                            String wUri = warmUpSoundUri;
                                            int wPos = warmUpPosition;
                                            long cDur = coolDownDuration;
                                            String cTitle = coolDownSoundTitle;
                                            String cUri = coolDownSoundUri;
                                            int cPos = this.coolDownPosition;

                                            long id = this.intervalId;

                                            // The update goes through the raw writable database
                                            // rather than a helper method, and that database is
                                            // closed after execSQL runs.
                                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                                            String sql;
                                            StringBuilder s = new StringBuilder();

                                            // The statement names 30 columns, each with its own
                                            // placeholder. The bind array must keep exactly the
                                            // same count and order, or values land in the wrong
                                            // columns.
                                            s.append("update ").append("it_ta");
                                            s.append(" set ").append("it_name"); s.append(" = ?, ");

                                            s.append("it_is_selected"); s.append(" = ?, ");

                                            s.append("it_high_name"); s.append(" = ?, ");

                                            s.append("it_high_dur"); s.append(" = ?, ");

                                            s.append("it_high_title"); s.append(" = ?, ");

                                            s.append("it_high_uri"); s.append(" = ?, ");

                                            s.append("it_high_pos"); s.append(" = ?, ");

                                            // LOW

                                            s.append("it_low_name"); s.append(" = ?, ");

                                            s.append("it_low_dur"); s.append(" = ?, ");

                                            s.append("it_low_title"); s.append(" = ?, ");

                                            s.append("it_low_uri"); s.append(" = ?, ");

                                            s.append("it_low_pos"); s.append(" = ?, ");

                                            // CYCLES

                                            s.append("it_sets"); s.append(" = ?, ");

                                            s.append("it_cycles"); s.append(" = ?, ");

                                            s.append("it_cycle_recovery"); s.append(" = ?, ");

                                            // CYCLE RECOVERY

                                            s.append("it_cycle_title"); s.append(" = ?, ");

                                            s.append("it_cycle_uri"); s.append(" = ?, ");

                                            s.append("it_cycle_pos"); s.append(" = ?, ");

                                            // COUNTDOWN ALERT

                                            s.append("it_alert_dur"); s.append(" = ?, ");

                                            s.append("it_alert_title"); s.append(" = ?, ");

                                            s.append("it_alert_uri"); s.append(" = ?, ");

                                            s.append("it_alert_pos"); s.append(" = ?, ");

                                            // WARM UP

                                            s.append("it_warm_up_dur"); s.append(" = ?, ");

                                            s.append("it_warm_title"); s.append(" = ?, ");

                                            s.append("it_warm_uri"); s.append(" = ?, ");

                                            s.append("it_warm_pos"); s.append(" = ?, ");

                                            // COOL DOWN

                                            s.append("it_cool_down_dur"); s.append(" = ?, ");

                                            s.append("it_cool_title"); s.append(" = ?, ");

                                            s.append("it_cool_uri"); s.append(" = ?, ");

                                            s.append("it_cool_pos"); s.append(" = ?");

                                            s.append(" where ");

                                            // The row id is appended as a number rather than
                                            // bound, so it takes no slot in the bind array.
                                            s.append("it_id"); s.append(" = "); s.append(id);

                                            // String.valueOf on a null String reference returns
                                            // the text "null". A title or URI that was never set
                                            // is therefore written as those four characters.
                                            sql = s.toString();
                                            // Values are bound as text, in column order
                                            db.execSQL(sql, new Object[] {
                                                    String.valueOf(name), String.valueOf(isSelected),
                                                    String.valueOf(hName), String.valueOf(hDur), String.valueOf(hTitle),
                                                    String.valueOf(hUri), String.valueOf(hPos),
                                                    String.valueOf(lName), String.valueOf(lDur), String.valueOf(lTitle),
                                                    String.valueOf(lUri), String.valueOf(lPos),
                                                    String.valueOf(sets), String.valueOf(cycles), String.valueOf(rec),
                                                    String.valueOf(recTitle), String.valueOf(recUri), String.valueOf(recPos),
                                                    String.valueOf(aDur), String.valueOf(aTitle), String.valueOf(aUri),
                                                    String.valueOf(aPos),
                                                    String.valueOf(wDur), String.valueOf(wTitle), String.valueOf(wUri),
                                                    String.valueOf(wPos),
                                                    String.valueOf(cDur), String.valueOf(cTitle), String.valueOf(cUri),
                                                    String.valueOf(cPos)});
                                            db.close();
                                        }

                                        // Reached on both the insert and the update path, so the
                                        // screen closes after either write.
                                        finish();
                                    });

        // showCountdownDialog must run before show, because it is what assigns the shared dialog
        // field that show is called on.
        highDurationView.setOnClickListener(v ->
                                            {
                                                UiHelper.hapticClick(this);
                                                showCountdownDialog("High");
                                                dialog.show();
                                            });

        // The picker screen receives an id naming which sound is chosen and the current position
        // as a string. Request code 401 routes its result to the high sound in onActivityResult.
        highSoundView.setOnClickListener(v ->
                                         {
                                             UiHelper.hapticClick(this);
                                             Intent i = new Intent(IntervalAddEditActivity.this, PickSongsFromPhoneActivity.class);
                                             i.putExtra("id", "HIGH");
                                             i.putExtra("position", String.valueOf(highPosition));
                                             startActivityForResult(i, 401);
                                         });

        lowDurationView.setOnClickListener(v ->
                                           {
                                               UiHelper.hapticClick(this);
                                               showCountdownDialog("Low");
                                               dialog.show();
                                           });

        lowSoundView.setOnClickListener(v ->
                                        {
                                            UiHelper.hapticClick(this);
                                            Intent i = new Intent(IntervalAddEditActivity.this, PickSongsFromPhoneActivity.class);
                                            // Each sound row has its own request code, 401 to 406.
                                            // onActivityResult reads extras whose key prefix
                                            // matches the lowercase form of the id sent here.
                                            i.putExtra("id", "LOW");
                                            i.putExtra("position", String.valueOf(lowPosition));
                                            startActivityForResult(i, 402);
                                        });

        // Sets and cycles share one dialog. The type string decides which field and view its save
        // writes.
        setsView.setOnClickListener(v ->
                                    {
                                        UiHelper.hapticClick(this);
                                        showSetsCyclesDialog("Sets");
                                        dialog.show();
                                    });

        cyclesView.setOnClickListener(v ->
                                      {
                                          UiHelper.hapticClick(this);
                                          showSetsCyclesDialog("Cycles");
                                          dialog.show();
                                      });

        cycleRecoveryView.setOnClickListener(v ->
                                             {
                                                 UiHelper.hapticClick(this);
                                                 showCountdownDialog("Cycle");
                                                 dialog.show();
                                             });

        cycleSoundView.setOnClickListener(v ->
                                          {
                                              UiHelper.hapticClick(this);
                                              Intent i = new Intent(IntervalAddEditActivity.this, PickSongsFromPhoneActivity.class);
                                              i.putExtra("id", "CYCLE");
                                              i.putExtra("position", String.valueOf(cyclePosition));
                                              startActivityForResult(i, 403);
                                          });

        // This dialog is built and shown inside the handler itself, unlike the other dialogs,
        // which are shown by the caller after the opener returns.
        remainingTimeView.setOnClickListener(v ->
                                             {
                                                 UiHelper.hapticClick(this);
                                                 // The stored option index both preselects the row in
                                                 // the adapter and scrolls the list to it.
                                                 int checkedIndex = alertDuration;
                                                 View view = getLayoutInflater().inflate(R.layout.dialog_listview_large, null);
                                                 dialog = new Dialog(IntervalAddEditActivity.this);
                                                 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                                 if (dialog.getWindow() != null)
                                                 {
                                                     dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                                                     dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                                 }
                                                 dialog.setContentView(view);

                                                 TextView title = view.findViewById(R.id.dialog_listview_title);
                                                 title.setText("Countdown alert");
                                                 ChoiceListAdapter adapter = new ChoiceListAdapter(IntervalAddEditActivity.this, countdownAlertOptions, checkedIndex);

                                                 TextView save, cancel;
                                                 save = view.findViewById(R.id.dialog_listview_save);
                                                 cancel = view.findViewById(R.id.dialog_listview_cancel);
                                                 ListView list = view.findViewById(R.id.dialog_listview_list);
                                                 list.setAdapter(adapter);
                                                 list.setSelection(checkedIndex);

                                                 cancel.setOnClickListener(v2 ->
                                                                           {
                                                                               UiHelper.hapticClick(this);
                                                                               dialog.dismiss();
                                                                               UiHelper.applyDimSystemBars(this);
                                                                           });

                                                 save.setOnClickListener(v2 ->
                                                                         {
                                                                             UiHelper.hapticClick(this);
                                                                             // The adapter's lastClicked index becomes the stored
                                                                             // value and also picks the label text. Saved value
                                                                             // and shown label therefore always name the same
                                                                             // option.
                                                                             alertDuration = adapter.lastClicked;
                                                                             remainingTimeView.setText(countdownAlertOptions[adapter.lastClicked]);
                                                                             dialog.dismiss();
                                                                             UiHelper.applyDimSystemBars(this);
                                                                         });

                                                 dialog.show();

                                             });

        countdownAlertView.setOnClickListener(v ->
                                              {
                                                  UiHelper.hapticClick(this);
                                                  Intent i = new Intent(IntervalAddEditActivity.this, PickSongsFromPhoneActivity.class);
                                                  i.putExtra("id", "ALERT");
                                                  i.putExtra("position", String.valueOf(alertPosition));
                                                  startActivityForResult(i, 404);
                                              });

        warmUpView.setOnClickListener(v ->
                                      {
                                          UiHelper.hapticClick(this);
                                          showCountdownDialog("Warm");
                                          dialog.show();
                                      });

        warmUpSoundView.setOnClickListener(v ->
                                           {
                                               UiHelper.hapticClick(this);
                                               Intent i = new Intent(IntervalAddEditActivity.this, PickSongsFromPhoneActivity.class);
                                               i.putExtra("id", "WARM");
                                               i.putExtra("position", String.valueOf(warmUpPosition));
                                               startActivityForResult(i, 405);
                                           });

        coolDownDurationView.setOnClickListener(v ->
                                                {
                                                    UiHelper.hapticClick(this);
                                                    showCountdownDialog("Cool");
                                                    dialog.show();
                                                });

        coolDownSoundView.setOnClickListener(v ->
                                             {
                                                 UiHelper.hapticClick(this);
                                                 Intent i = new Intent(IntervalAddEditActivity.this, PickSongsFromPhoneActivity.class);
                                                 i.putExtra("id", "COOL");
                                                 i.putExtra("position", String.valueOf(coolDownPosition));
                                                 startActivityForResult(i, 406);
                                             });

        // When the preference is on, the decor view gets the low-profile flag. Dialog handlers and
        // onActivityResult call applyDimSystemBars again after they close.
        if (PrefsStore.isDimSystemBars(getApplicationContext()))
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    //*********************************************************************************************
    // showSetsCyclesDialog
    //*********************************************************************************************

    public final void showSetsCyclesDialog(String type)
    {
        // Builds a two-digit count dialog for either sets or cycles and assigns it to the shared
        // dialog field. The caller shows it afterwards.
        View view = getLayoutInflater().inflate(R.layout.dialog_interval_sets_cycles, null);
        dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (dialog.getWindow() != null)
        {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.setContentView(view);

        // The two single-digit pickers form one count: tens on the first picker and units on the
        // second.
        NumberPicker npDigit1 = view.findViewById(R.id.np_digit_1);
        npDigit1.setMaxValue(9); npDigit1.setMinValue(0);

        NumberPicker npDigit2 = view.findViewById(R.id.np_digit_2);
        npDigit2.setMaxValue(9); npDigit2.setMinValue(0);

        TextView setsCyclesView = view.findViewById(R.id.txt_sets_cycles);

        String s;
        if (type.equals("Sets"))
        {
            // A count of 7 sets only the units picker, and 27 is split by its text into 2 and 7. A
            // value of 0, or of 100 and above, leaves both pickers at 0 while dialogValue still
            // holds the old count.
            if (sets < 10 && sets > 0)
            {
                npDigit2.setValue(sets);
            }
            else if (sets >= 10 && sets < 100)
            {
                String ss = String.valueOf(sets);
                npDigit1.setValue(Integer.parseInt(ss.substring(0, 1)));
                npDigit2.setValue(Integer.parseInt(ss.substring(1)));
            }
            // Seeding dialogValue means that saving without touching a picker keeps the current
            // count.
            dialogValue = sets;
            s = (sets == 1) ? " set" : " sets";
            s = String.format(Locale.US, "%d %s", sets, s);
        }
        else
        {
            if (cycles < 10 && cycles > 0)
            {
                npDigit2.setValue(cycles);
            }
            else if (cycles >= 10 && cycles < 100)
            {
                String ss = String.valueOf(cycles);
                npDigit1.setValue(Integer.parseInt(ss.substring(0, 1)));
                npDigit2.setValue(Integer.parseInt(ss.substring(1)));
            }
            dialogValue = cycles;
            s = (dialogValue == 1) ? " cycle" : " cycles";
            s = String.format(Locale.US, "%d %s", dialogValue, s);
        }
        setsCyclesView.setText(s);

        npDigit1.setOnValueChangedListener((picker, oldVal, newVal) ->
                                           {
                                               // The digits are joined as text and parsed, so 0 and
                                               // 7 give 7, and 2 and 7 give 27. A result of 0 is
                                               // raised to 1, which keeps every picked count within
                                               // 1 to 99.
                                               dialogValue = Integer.parseInt(npDigit1.getValue() + String.valueOf(npDigit2.getValue()));
                                               if (dialogValue == 0) dialogValue = 1;
                                               if (type.equals("Sets"))
                                                   cycleUnitLabel = dialogValue == 1 ? "Set" : "Sets";
                                               else
                                                   cycleUnitLabel = dialogValue == 1 ? "Cycle" : "Cycles";
                                               setsCyclesView.setText(String.format(Locale.US, "%d  %s", dialogValue, cycleUnitLabel));
                                           });

        // Same computation as the tens listener, so a change on either picker leaves dialogValue
        // matching both.
        npDigit2.setOnValueChangedListener((picker, oldVal, newVal) ->
                                           {
                                               dialogValue = Integer.parseInt(npDigit1.getValue() + String.valueOf(npDigit2.getValue()));
                                               if (dialogValue == 0) dialogValue = 1;
                                               if (type.equals("Sets"))
                                                   cycleUnitLabel = dialogValue == 1 ? "Set" : "Sets";
                                               else
                                                   cycleUnitLabel = dialogValue == 1 ? "Cycle" : "Cycles";
                                               setsCyclesView.setText(String.format(Locale.US, "%d  %s", dialogValue, cycleUnitLabel));
                                           });

        view.findViewById(R.id.dialog_sets_cycles_cancel).setOnClickListener(v ->
                                                                             {
                                                                                 UiHelper.hapticClick(this);
                                                                                 dialog.dismiss();
                                                                                 UiHelper.applyDimSystemBars(this);
                                                                             });

        view.findViewById(R.id.dialog_sets_cycles_save).setOnClickListener(v ->
                                                                   {
                                                                       UiHelper.hapticClick(this);
                                                                       String label = String.format(Locale.US, "%d%d", npDigit1.getValue(), npDigit2.getValue());
                                                                       switch (type)
                                                                       {
                                                                           case "Sets":
                                                                               // sets takes dialogValue, which is either the seeded
                                                                               // count or the result of the last picker change.
                                                                               sets = dialogValue;
                                                                               label = (sets == 1) ? " set" : " sets";
                                                                               label = String.format(Locale.US, "%d %s", sets, label);
                                                                               setsView.setText(label);
                                                                               break;
                                                                           case "Cycles":
                                                                               // cycles is written only when the type is exactly
                                                                               // "Cycles". Any other type matches neither case, and
                                                                               // no field changes.
                                                                               cycles = dialogValue;
                                                                               label = (dialogValue == 1) ? " cycle" : " cycles";
                                                                               label = String.format(Locale.US, "%d %s", dialogValue, label);
                                                                               cyclesView.setText(label);
                                                                               break;
                                                                       }

                                                                       dialog.dismiss();
                                                                       UiHelper.applyDimSystemBars(this);
                                                                   });
    }

    //*********************************************************************************************
    // showCountdownDialog
    //*********************************************************************************************

    public final void showCountdownDialog(final String type)
    {
        // Builds an hours/minutes/seconds dialog for one of five durations, chosen by type, and
        // assigns it to the shared dialog field for the caller to show.
        View view = getLayoutInflater().inflate(R.layout.dialog_countdown_add_new_time, null);
        dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (dialog.getWindow() != null)
        {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.setContentView(view);

        NumberPicker hours = view.findViewById(R.id.np_hours);
        // Hours are capped at 5, so the longest duration this dialog can produce is 5 h 59 min 59
        // s, which is 21599 seconds.
        hours.setMaxValue(5);
        hours.setMinValue(0);

        NumberPicker minutes = view.findViewById(R.id.np_minutes);
        minutes.setMaxValue(59);
        minutes.setMinValue(0);

        NumberPicker seconds = view.findViewById(R.id.np_seconds);
        seconds.setMaxValue(59);
        seconds.setMinValue(0);

        // getHmsFor splits the current field for this type into hours, minutes and seconds to
        // preset the pickers. Each call recomputes the whole array.
        hours.setValue(getHmsFor(type)[0]);
        minutes.setValue(getHmsFor(type)[1]);
        seconds.setValue(getHmsFor(type)[2]);

        view.findViewById(R.id.dialog_new_timer_cancel).setOnClickListener(v ->
                                                                   {
                                                                       UiHelper.hapticClick(this);
                                                                       dialog.dismiss();
                                                                       UiHelper.applyDimSystemBars(this);
                                                                   });

        // Save and interpret the results
        view.findViewById(R.id.dialog_new_timer_save).setOnClickListener(v ->
                                                                 {
                                                                     UiHelper.hapticClick(this);
                                                                     // For example, 1 h 2 min 5 s gives 3600 + 120 + 5 =
                                                                     // 3725 seconds, which is stored as the new duration.
                                                                     // The hh:mm:ss label is built from the picker values
                                                                     // directly.
                                                                     int h = hours.getValue() * 3600;
                                                                     int m = minutes.getValue() * 60;
                                                                     int s = seconds.getValue();

                                                                     long totalTime = h + m + s;

                                                                     String sTotal = String.format(Locale.US, "%02d:%02d:%02d",
                                                                                                   hours.getValue(), minutes.getValue(),
                                                                             seconds.getValue());
                                                                     // The type string is first mapped to an index from 0
                                                                     // to 4. Any other string leaves -1, which matches no
                                                                     // case, so no view or field changes.
                                                                     int typePos = -1;
                                                                     switch (type)
                                                                     {
                                                                         case "High": typePos = 0; break;
                                                                         case "Low": typePos = 1; break;
                                                                         case "Cycle": typePos = 2; break;
                                                                         case "Warm": typePos = 3; break;
                                                                         case "Cool": typePos = 4; break;
                                                                     }
                                                                     switch (typePos)
                                                                     {
                                                                         case 0:
                                                                             highDurationView.setText(sTotal);
                                                                             highDuration = totalTime;
                                                                             break;
                                                                         case 1:
                                                                             lowDurationView.setText(sTotal);
                                                                             lowDuration = totalTime;
                                                                             break;
                                                                         case 2:
                                                                             cycleRecoveryView.setText(sTotal);
                                                                             cycleRecovery = totalTime;
                                                                             break;
                                                                         case 3:
                                                                             warmUpView.setText(sTotal);
                                                                             warmUpDuration = totalTime;
                                                                             break;
                                                                         case 4:
                                                                             coolDownDurationView.setText(sTotal);
                                                                             coolDownDuration = totalTime;
                                                                             break;
                                                                     }

                                                                     // Dismissal runs after the field update, so the new
                                                                     // value is already stored when the dialog closes.
                                                                     dialog.dismiss();
                                                                     UiHelper.applyDimSystemBars(this);
                                                                 });
    }

    //*********************************************************************************************
    // getHmsFor
    //*********************************************************************************************

    public final int[] getHmsFor(String type)
    {
        int[] hms = {0, 1, 2};

        // This is the same type-to-index mapping as in showCountdownDialog, so both methods must
        // accept identical type strings.
        int typePos = -1;
        switch (type)
        {
            case "High": typePos = 0; break;
            case "Low": typePos = 1; break;
            case "Cycle": typePos = 2; break;
            case "Warm": typePos = 3; break;
            case "Cool": typePos = 4; break;
        }

        switch (typePos)
        {
            case 0:
                // The cast applies to the duration before the divisions. For 3725 seconds this
                // yields 1, 2 and 5. For any value up to the dialog's 21599-second ceiling, % 24
                // leaves the hour unchanged.
                hms[0] = (int) highDuration / 3600 % 24;
                hms[1] = (int) highDuration / 60 % 60;
                hms[2] = (int) highDuration % 60;
                break;
            case 1:
                hms[0] = (int) (lowDuration / 3600) % 24;
                hms[1] = (int) (lowDuration / 60) % 60;
                hms[2] = (int) lowDuration % 60;
                break;
            case 2:
                hms[0] = (int) cycleRecovery / 3600 % 24;
                hms[1] = (int) cycleRecovery / 60 % 60;
                hms[2] = (int) cycleRecovery % 60;
                break;
            case 3:
                hms[0] = (int) (warmUpDuration / 3600) % 24;
                hms[1] = (int) (warmUpDuration / 60) % 60;
                hms[2] = (int) warmUpDuration % 60;
                break;
            case 4:
                hms[0] = (int) (coolDownDuration / 3600) % 24;
                hms[1] = (int) (coolDownDuration / 60) % 60;
                hms[2] = (int) coolDownDuration % 60;
                break;
        }

        // Returns hours, minutes and seconds in that order, matching how showCountdownDialog reads
        // indices 0, 1 and 2.
        return hms;
    }

    //*********************************************************************************************
    // onActivityResult
    //*********************************************************************************************

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The dim-bars setting is reapplied first, since returning from the picker screen runs
        // this method before the screen is used again.
        UiHelper.applyDimSystemBars(this);

        if (requestCode == 401)
        {
            // A cancelled pick leaves the previous title, URI and position in place.
            if (resultCode == RESULT_OK)
            {
                // On success the title and URI are replaced even when the extra is absent, which
                // stores null. The position changes only when its extra is present. A non-numeric
                // position string makes Integer.parseInt throw NumberFormatException.
                highSoundTitle = data.getStringExtra("high_sound_title");
                highSoundUri = data.getStringExtra("high_sound_uri");
                String position = data.getStringExtra("high_sound_pos");
                if (position != null) highPosition = Integer.parseInt(position);

                highSoundView.setText(highSoundTitle);
            }
        }
        else if (requestCode == 402)
        {
            if (resultCode == RESULT_OK)
            {
                lowSoundTitle = data.getStringExtra("low_sound_title");
                lowSoundUri = data.getStringExtra("low_sound_uri");
                String position = data.getStringExtra("low_sound_pos");
                if (position != null) lowPosition = Integer.parseInt(position);

                lowSoundView.setText(lowSoundTitle);
            }
        }
        else if (requestCode == 403)
        {
            if (resultCode == RESULT_OK)
            {
                cycleSoundTitle = data.getStringExtra("cycle_sound_title");
                cycleSoundUri = data.getStringExtra("cycle_sound_uri");
                String position = data.getStringExtra("cycle_sound_pos");
                if (position != null) cyclePosition = Integer.parseInt(position);

                cycleSoundView.setText(cycleSoundTitle);
            }
        }
        else if (requestCode == 404)
        {
            if (resultCode == RESULT_OK)
            {
                alertSoundTitle = data.getStringExtra("alert_sound_title");
                alertSoundUri = data.getStringExtra("alert_sound_uri");
                String position = data.getStringExtra("alert_sound_pos");
                if (position != null) alertPosition = Integer.parseInt(position);

                countdownAlertView.setText(alertSoundTitle);
            }
        }
        else if (requestCode == 405)
        {
            if (resultCode == RESULT_OK)
            {
                warmUpSoundTitle = data.getStringExtra("warm_sound_title");
                warmUpSoundUri = data.getStringExtra("warm_sound_uri");
                String position = data.getStringExtra("warm_sound_pos");
                if (position != null) warmUpPosition = Integer.parseInt(position);

                warmUpSoundView.setText(warmUpSoundTitle);
            }
        }
        else if (requestCode == 406)
        {
            if (resultCode == RESULT_OK)
            {
                coolDownSoundTitle = data.getStringExtra("cool_sound_title");
                coolDownSoundUri = data.getStringExtra("cool_sound_uri");
                String position = data.getStringExtra("cool_sound_pos");
                if (position != null) coolDownPosition = Integer.parseInt(position);

                coolDownSoundView.setText(coolDownSoundTitle);
            }
        }

        // The superclass call comes after the sound fields are updated, so every request code,
        // including unknown ones, still reaches it.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
