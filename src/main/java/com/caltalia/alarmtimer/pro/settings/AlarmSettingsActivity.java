/*
 * Edits the single stored alarm record with id 1 through a screen of pickers, list dialogs, check
 * boxes and switches, and writes the record back when the user leaves. onCreate first binds the
 * views and attaches every listener, then loads the record into the public fields and renders
 * them, and it creates a default record when none exists. Listeners and dialogs write only into
 * those fields, and onActivityResult merges in the results of the song picker and the math-problem
 * activity, keyed by request code. saveAlarm reads the name and, in spinner mode, the time, then
 * passes every field to the store's update; both the back button and the left-arrow image call it.
 * A preview button saves a copy under id 99 and opens the alarm screen on that copy.
 */
package com.caltalia.alarmtimer.pro.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.util.UiHelper;

import app.alarm.ui.AlertSettings;
import app.alarm.list.ChoiceListAdapter;
import app.alarm.data.Alarm;
import app.alarm.data.AlarmDatabase;
import app.alarm.ui2.AlarmNameWatcher;
import app.settings.ui.ProgressListener;
import app.alarm.model.PrefsStore;

import com.caltalia.alarmtimer.pro.PickSongsFromPhoneActivity;
import com.caltalia.alarmtimer.pro.R;
import com.caltalia.alarmtimer.pro.SetMathProblemValuesActivity;
import com.caltalia.alarmtimer.pro.alarm.ShowAlarmActivity;

import java.util.Calendar;
import java.util.Locale;

/**
 * Keeps the alarm being edited in public int and String fields, where the 0/1 ints mean off/on and
 * most *Index fields are positions in the list arrays built in the click handlers below. A stored
 * index and its array entry must stay in step: an index that matches no branch of an update method
 * leaves that label's text unchanged.
 */
public class AlarmSettingsActivity extends AppCompatActivity
{
    public EditText alarmNameEdit;
    public TimePicker timePicker, clockTimePicker;
    public Switch volumeCrescendoSwitch, vibrateSwitch;
    public TextView snoozeAlarmByText, dismissAlarmByText, maxAlarmVolumeValueText, alarmTimeText, alarmTimeAmPmText, soundTypeText, alarmSoundText,
                        snoozeDurationText, autoSnoozeDurationText, reduceSnoozesByText, maxSnoozesText, autoDismissDurationText, timeToMaxVolumeText;
    public CheckBox sundayCheckBox, mondayCheckBox, tuesdayCheckBox, wednesdayCheckBox, thursdayCheckBox, fridayCheckBox, saturdayCheckBox;
    public SeekBar volumeSeekBar;
    public ImageView leftArrowImage, snoozeMathImage, dismissMathImage;
    public Button previewAlarmButton;
    /**
     * Indexed by soundType: 0 Silent, 1 Alarm, 2 Music, 3 Ringtone. The sound-type dialog and the
     * permission handlers pick the label through soundType, so this order must match the type
     * codes that onActivityResult assigns.
     */
    public String[] soundTypes = {"Silent", "Alarm", "Music", "Ringtone"};
    public LinearLayout clockLayout;
    /**
     * Assigned near the end of onCreate, after the listeners are attached. The preview and save
     * paths read it only on user action, which cannot happen before onCreate returns.
     */
    public AlarmDatabase alarmStore;

    /**
     * Position of the chosen built-in song. It is sent to the song picker as its starting point,
     * replaced from the picker's result, and reset to 0 whenever the Alarm type is chosen again in
     * the sound-type dialog.
     */
    public int songPosition = 0;
    /**
     * Loaded from the record's time field and passed back unchanged by saveAlarm; nothing on this
     * screen edits it. 28800000 ms is eight hours, which matches the 8:00 default time.
     */
    public long alarmDurationMillis = 28800000L;
    /**
     * These defaults apply when no record exists, and the same title and URI are restored whenever
     * Alarm is picked in the sound-type dialog.
     */
    public String alarmName = "Alarm", soundTitle = "Alert Soft", soundUri = "android.resource://com.caltalia.alarmtimer.pro/raw/alert_soft";
    /**
     * The defaults mirror the record that onCreate saves when none is stored. For example,
     * snoozeDurationIndex 8 displays as 9 minutes and timeToMaxVolumeIndex 5 as 30 seconds.
     */
    public int hour = 8, minute = 0, soundType = 1,
            snoozeMode = 1, snoozeDurationIndex = 8, autoSnoozeDurationIndex = 0,
            reduceSnoozesIndex = 0, maxSnoozesIndex = 0, dismissMode = 0,
            autoDismissDurationIndex = 0, timeToMaxVolumeIndex = 5, maxVolume = 100,
            volumeCrescendoOn = 0, vibrateOn = 0,
            snoozeMathProblemCount = 1, snoozeMathProblemLevel = 1,
            dismissMathProblemCount = 1, dismissMathProblemLevel = 1,
            sundayOn = 0, mondayOn = 0, tuesdayOn = 0, wednesdayOn = 0, thursdayOn = 0, fridayOn = 0, saturdayOn = 0;
    /**
     * is24HourFormat comes from a preference in onCreate and chooses between the spinner and the
     * clock dialog. initialized becomes true only after loading finishes.
     */
    public boolean initialized = false, is24HourFormat = false;

    @Override
    public void onBackPressed()
    {
        // Saves before the superclass call finishes the activity, so edits also reach the store
        // when the user navigates back.
        saveAlarm();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_settings);
    
        // Marks this screen in the shared state that onStop checks before it records the app
        // position.
        AlertSettings.screenState = 2;
        // When this preference is set, the spinner is hidden and the time is edited through a
        // dialog. saveAlarm then skips reading the spinner, because the dialog's Save has already
        // written hour and minute.
        is24HourFormat = PrefsStore.isAlarmClockTime(getApplicationContext());

        leftArrowImage = findViewById(R.id.img_left_arrow_alarm);
        snoozeMathImage = findViewById(R.id.img_set_snz_math_values);
        dismissMathImage = findViewById(R.id.img_set_dis_math_values);
        
        alarmNameEdit = findViewById(R.id.edt_alarm_name);
        timePicker = findViewById(R.id.timePicker_spinner);
        clockLayout = findViewById(R.id.linear_al_clock);
        
        if (is24HourFormat)
        {
            timePicker.setVisibility(View.GONE);
            clockLayout.setVisibility(View.VISIBLE);
    
            // These two labels are bound only in clock mode. Code that writes to them is guarded
            // by is24HourFormat, because in spinner mode they stay null.
            alarmTimeText = findViewById(R.id.txt_al_time);
            alarmTimeAmPmText = findViewById(R.id.txt_al_time_am_pm);
    
            // Opens a dialog that holds its own time picker, seeded with the current hour and
            // minute. Only Save copies the picked values back into the fields.
            clockLayout.setOnClickListener(view ->
            {
                UiHelper.hapticClick(this);
        
                // Get the layout inflater
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_clock_time_picker, null);
                
                Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
                // getWindow can return null, so the animation and transparent background are set
                // only when a window exists. The list dialogs below follow the same pattern.
                if (dialog.getWindow() != null)
                {
                    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }
                dialog.setContentView(dialogView);
                
                clockTimePicker = dialogView.findViewById(R.id.timePicker_clock);
                // setHour and setMinute exist only from API 23. Older releases use setCurrentHour
                // and setCurrentMinute, so each time read and write in this file branches on the
                // SDK level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    clockTimePicker.setHour(hour);
                    clockTimePicker.setMinute(minute);
                }
                else
                {
                    clockTimePicker.setCurrentHour(hour);
                    clockTimePicker.setCurrentMinute(minute);
                }
                
                TextView cancel = dialogView.findViewById(R.id.dialog_clock_cancel);
                TextView save = dialogView.findViewById(R.id.dialog_clock_save);
                
                // Cancel leaves hour and minute untouched and restores the dim system-bar flag.
                cancel.setOnClickListener(v -> { UiHelper.hapticClick(this); dialog.dismiss(); applySystemUiVisibility(); });
                save.setOnClickListener(v ->
                {
                    UiHelper.hapticClick(this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        hour = clockTimePicker.getHour();
                        minute = clockTimePicker.getMinute();
                        // The 24-hour value is shown as 12-hour text. Hour 0 gives 12 and AM, hour
                        // 13 with minute 5 gives 1:05 and PM, and %02d pads a minute of 7 to 07.
                        alarmTimeText.setText(String.format(Locale.US, "%d:%02d", (hour % 12 == 0) ? 12 : hour % 12, minute));
                        alarmTimeAmPmText.setText((hour >= 12) ? "PM" : "AM");
                    }
                    else
                    {
                        hour = clockTimePicker.getCurrentHour();
                        minute = clockTimePicker.getCurrentMinute();
                        alarmTimeText.setText(String.format(Locale.US, "%d:%02d", (hour % 12 == 0) ? 12 : hour % 12, minute));
                        alarmTimeAmPmText.setText((hour >= 12) ? "PM" : "AM");
                    }
    
                    // Only the fields and labels change here. Nothing is stored until saveAlarm
                    // runs.
                    dialog.dismiss();
                });
                dialog.show();
            });
        }
        else
        {
            timePicker.setVisibility(View.VISIBLE);
            clockLayout.setVisibility(View.GONE);
        }
        
        sundayCheckBox = findViewById(R.id.al_chkbox_su);
        mondayCheckBox = findViewById(R.id.al_chkbox_mo);
        tuesdayCheckBox = findViewById(R.id.al_chkbox_tu);
        wednesdayCheckBox = findViewById(R.id.al_chkbox_we);
        thursdayCheckBox = findViewById(R.id.al_chkbox_th);
        fridayCheckBox = findViewById(R.id.al_chkbox_fr);
        saturdayCheckBox = findViewById(R.id.al_chkbox_sa);

        soundTypeText = findViewById(R.id.txt_set_sound_type);
        alarmSoundText = findViewById(R.id.txt_set_alarm_sound);
        
        snoozeAlarmByText = findViewById(R.id.txt_set_snooze_alarm_by);
        snoozeDurationText = findViewById(R.id.txt_set_snooze_duration);
        autoSnoozeDurationText = findViewById(R.id.txt_set_auto_snooze_duration);
        reduceSnoozesByText = findViewById(R.id.txt_set_reduce_snoozes_by);
        maxSnoozesText = findViewById(R.id.txt_set_max_snoozes);
        
        dismissAlarmByText = findViewById(R.id.txt_set_dismiss_alarm_by);
        autoDismissDurationText = findViewById(R.id.txt_set_auto_dismiss_duration);
        
        volumeCrescendoSwitch = findViewById(R.id.switch_volume_crescendo);
        timeToMaxVolumeText = findViewById(R.id.txt_set_time_to_max_volume);
        maxAlarmVolumeValueText = findViewById(R.id.txt_max_alarm_volume_value);
        volumeSeekBar = findViewById(R.id.seekBar_max_alarm_volume);
        
        vibrateSwitch = findViewById(R.id.switch_vibrate_on_off);
        
        previewAlarmButton = findViewById(R.id.btn_preview_alarm);
        
        // Applied once at startup, then again after dialogs close and on every activity result.
        applySystemUiVisibility();

        // Uses the same save-then-leave order as onBackPressed, so the left arrow also stores the
        // edits.
        leftArrowImage.setOnClickListener(view ->
        {
            UiHelper.hapticClick(this);
            saveAlarm();
            finish();
        });
        
        // Each math image opens its math settings directly. The images are visible only while the
        // matching mode is the math-problem mode.
        snoozeMathImage.setOnClickListener(v -> openSnoozeMathSettings());
    
        dismissMathImage.setOnClickListener(v -> openDismissMathSettings());
    
        // The watcher receives this activity. saveAlarm and preview still read the text box
        // directly when they build the record.
        alarmNameEdit.addTextChangedListener(new AlarmNameWatcher(this));

        // Each day box stores 1 or 0 in its own field. saveAlarm and preview pass all seven fields
        // in Sunday-to-Saturday order.
        sundayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            UiHelper.hapticClick(this);

            sundayOn = isChecked ? 1 : 0;
        });

        mondayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            UiHelper.hapticClick(this);

            mondayOn = isChecked ? 1 : 0;
        });

        tuesdayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            UiHelper.hapticClick(this);

            tuesdayOn = isChecked ? 1 : 0;
        });

        wednesdayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            UiHelper.hapticClick(this);

            wednesdayOn = isChecked ? 1 : 0;
        });

        thursdayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            UiHelper.hapticClick(this);

            thursdayOn = isChecked ? 1 : 0;
        });

        fridayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            UiHelper.hapticClick(this);

            fridayOn = isChecked ? 1 : 0;
        });

        saturdayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            UiHelper.hapticClick(this);

            saturdayOn = isChecked ? 1 : 0;
        });


        // Sound type dialog. Music and Ringtone are not stored when chosen: they go through the
        // permission check and a picker, and soundType changes only when that picker returns
        // RESULT_OK.
        soundTypeText.setOnClickListener(view ->
        {
            UiHelper.hapticClick(this);

            Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_listview);
            if (dialog.getWindow() != null)
            {
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            
            ((TextView) dialog.findViewById(R.id.dialog_listview_title)).setText("Sound type");
            // The list opens on the current soundType, which is also the index into soundTypes.
            ChoiceListAdapter choiceAdapter = new ChoiceListAdapter(this, soundTypes, soundType);
            
            TextView save = dialog.findViewById(R.id.dialog_listview_save);
            TextView cancel = dialog.findViewById(R.id.dialog_listview_cancel);
            ListView listView = dialog.findViewById(R.id.dialog_listview_list);
            
            listView.setAdapter(choiceAdapter);
            
            cancel.setOnClickListener(v ->
            {
                UiHelper.hapticClick(this);
                dialog.dismiss(); applySystemUiVisibility();
            });
            
            save.setOnClickListener(v ->
            {
                UiHelper.hapticClick(this);

                // Silent takes effect at once and is also written to the default shared
                // preferences under its own key. It is the only choice on this screen saved there.
                if (choiceAdapter.lastClicked == 0)
                {
                    soundType = choiceAdapter.lastClicked;

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("ct_sound_type", choiceAdapter.lastClicked);
                    editor.apply();

                    soundTypeText.setText(soundTypes[soundType]);
                    alarmSoundText.setText("None");
                }
                else if (choiceAdapter.lastClicked == 1)
                {
                    // Alarm resets the title, URI and song position to the built-in default before
                    // it opens the song picker. A cancelled picker therefore re-renders the
                    // default sound, not the one chosen before.
                    soundType = choiceAdapter.lastClicked;
                    soundTypeText.setText(soundTypes[choiceAdapter.lastClicked]);
        
                    soundTitle = "Alert Soft";
                    soundUri = "android.resource://com.caltalia.alarmtimer.pro/raw/alert_soft";
                    songPosition = 0;
                    alarmSoundText.setText(soundTitle);
        
                    pickAlarmSong();
                }
                else if (choiceAdapter.lastClicked == 2)
                    pickMusic();
                else if (choiceAdapter.lastClicked == 3)
                    pickRingtone();

                // Save closes the dialog for every choice, even while a permission prompt or
                // picker is still pending.
                dialog.dismiss();
                applySystemUiVisibility();
            });

            dialog.show();
        });

        // Tapping the sound name reopens the picker for the current type. For Silent it only shows
        // None again.
        alarmSoundText.setOnClickListener(view ->
        {
            UiHelper.hapticClick(this);

            if (soundType == 0)
                alarmSoundText.setText("None");
            else if (soundType == 1)
                pickAlarmSong();
            else if (soundType == 2)
                pickMusic();
            else if (soundType == 3)
                pickRingtone();
        });


        // List positions equal snoozeMode values: 0 no snooze, 1 on-screen button, 2 volume
        // buttons, 3 math problem.
        snoozeAlarmByText.setOnClickListener(view ->
        {
            UiHelper.hapticClick(this);
    
            final String[] snoozeAlarmByStrings = {"No snooze", "On-Screen button", "Volume buttons", "Solve Math Problem"};
            showListDialog("Snooze alarm by", snoozeAlarmByStrings, snoozeMode);
        });

        snoozeDurationText.setOnClickListener(view ->
        {
            UiHelper.hapticClick(this);
            
            // Position i means i + 1 minutes, which updateSnoozeDurationText relies on when it
            // rebuilds the label.
            final String[] durations = {"1  minute", "2  minutes", "3  minutes", "4  minutes", "5  minutes", "6  minutes", "7  minutes",
                    "8  minutes", "9  minutes", "10  minutes", "11  minutes", "12  minutes", "13  minutes", "14  minutes", "15  minutes",
                    "16  minutes", "17  minutes", "18  minutes", "19  minutes", "20  minutes", "21  minutes", "22  minutes", "23  minutes",
                    "24  minutes", "25  minutes", "26  minutes", "27  minutes", "28  minutes", "29  minutes", "30  minutes", "31  minutes",
                    "32  minutes", "33  minutes", "34  minutes", "35  minutes", "36  minutes", "37  minutes", "38  minutes", "39  minutes",
                    "40  minutes", "41  minutes", "42  minutes", "43  minutes", "44  minutes", "45  minutes", "46  minutes", "47  minutes",
                    "48  minutes", "49  minutes", "50  minutes", "51  minutes", "52  minutes", "53  minutes", "54  minutes", "55  minutes",
                    "56  minutes", "57  minutes", "58  minutes", "59  minutes", "60  minutes"};

            showListDialog("Snooze duration", durations, snoozeDurationIndex);
        });

        autoSnoozeDurationText.setOnClickListener(view ->
        {
            UiHelper.hapticClick(this);
            
            // This list and the auto-dismiss list hold the same 41 entries, indexes 0 to 40.
            // updateAutoSnoozeDurationText and updateAutoDismissDurationText decode them the same
            // way.
            final String[] durations = {"Never", "1  second", "2  seconds", "3  seconds", "4  seconds", "5  seconds",
                    "6  seconds", "7  seconds", "8  seconds", "9  seconds", "10  seconds", "15  seconds", "20  seconds",
                    "25  seconds", "30  seconds", "35  seconds", "40  seconds", "45  seconds", "50  seconds", "55  seconds",
                    "1  minute", "2  minutes", "3  minutes", "4  minutes", "5  minutes", "6  minutes", "7  minutes",
                    "8  minutes", "9  minutes", "10  minutes", "15  minutes", "20  minutes", "25  minutes",
                    "30  minutes", "35  minutes", "40  minutes", "45  minutes", "50  minutes", "55  minutes",
                    "60  minutes", "90  minutes"};
            
            showListDialog("Auto-snooze duration", durations, autoSnoozeDurationIndex);
        });

        reduceSnoozesByText.setOnClickListener(view ->
        {
            UiHelper.hapticClick(this);

            // Index n reads as n minutes each time, and 0 reads as Never, which
            // updateReduceSnoozesText reproduces.
            final String[] reduceSnoozesByStrings = {"Never", "1  minute", "2  minutes", "3  minutes", "4  minutes", "5  minutes",
                    "6  minutes", "7  minutes", "8  minutes", "9  minutes", "10  minutes"};
            
            showListDialog("Reduce snoozes by", reduceSnoozesByStrings, reduceSnoozesIndex);
        });

        maxSnoozesText.setOnClickListener(view ->
        {
            UiHelper.hapticClick(this);

            // Index n means n snoozes and 0 means unlimited. The 31 entries cover indexes 0 to 30.
            final String[] maxSnoozesStrings = {"Unlimited", "1  time", "2  times", "3  times", "4  times", "5  times", "6  times", "7  times", "8  times",
                    "9  times", "10  times", "11  times", "12  times", "13  times", "14  times", "15  times", "16  times", "17  times",
                    "18  times", "19  times", "20  times", "21  times", "22  times", "23  times", "24  times",
                    "25  times", "26  times", "27  times", "28  times", "29  times", "30  times"};

            showListDialog("Max snoozes", maxSnoozesStrings, maxSnoozesIndex);
        });


        dismissAlarmByText.setOnClickListener(view ->
        {
            UiHelper.hapticClick(this);
    
            // List positions equal dismissMode values: 0 on-screen button, 1 volume buttons, 2
            // math problem. These codes differ from the snooze codes, where volume buttons is 2.
            final String[] dismissAlarmByStrings = {"On-Screen button", "Volume buttons", "Solve Math Problem"};
            showListDialog("Dismiss alarm by", dismissAlarmByStrings, dismissMode);
        });

        autoDismissDurationText.setOnClickListener(view ->
        {
            UiHelper.hapticClick(this);
    
            final String[] autoDismissStrings = {"Never", "1  second", "2  seconds", "3  seconds", "4  seconds", "5  seconds",
                    "6  seconds", "7  seconds", "8  seconds", "9  seconds", "10  seconds", "15  seconds", "20  seconds",
                    "25  seconds", "30  seconds", "35  seconds", "40  seconds", "45  seconds", "50  seconds", "55  seconds",
                    "1  minute", "2  minutes", "3  minutes", "4  minutes", "5  minutes", "6  minutes", "7  minutes",
                    "8  minutes", "9  minutes", "10  minutes", "15  minutes", "20  minutes", "25  minutes",
                    "30  minutes", "35  minutes", "40  minutes", "45  minutes", "50  minutes", "55  minutes",
                    "60  minutes", "90  minutes"};
    
            showListDialog("Auto-dismiss duration", autoDismissStrings, autoDismissDurationIndex);
        });


        timeToMaxVolumeText.setOnClickListener(view ->
        {
            UiHelper.hapticClick(this);

            // 26 entries: indexes 0 to 11 step by 5 seconds, 12 is 90 seconds, 13 to 21 are 2 to
            // 10 minutes, and 22 to 25 are 15 to 30 minutes. updateTimeToMaxVolumeText decodes the
            // same layout.
            final String[] timeToMaxVolumeStrings = {"5  seconds", "10  seconds", "15  seconds", "20  seconds",
                    "25  seconds", "30  seconds", "35  seconds", "40  seconds", "45  seconds", "50  seconds",
                    "55  seconds", "60  seconds", "90  seconds", "2  minutes", "3  minutes", "4  minutes", "5  minutes",
                    "6  minutes", "7  minutes", "8  minutes", "9  minutes", "10  minutes",
                    "15  minutes", "20  minutes", "25  minutes", "30  minutes"};

            showListDialog("Time to max volume", timeToMaxVolumeStrings, timeToMaxVolumeIndex);
        });

        // Seek bar changes go to a listener built on this activity. Later in onCreate the loaded
        // maxVolume sets the bar's position and the number beside it.
        volumeSeekBar.setOnSeekBarChangeListener(new ProgressListener(this));

        volumeCrescendoSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            UiHelper.hapticClick(this);
            
            // Reads the state from the switch itself rather than the callback argument. The two
            // hold the same value inside this callback.
            volumeCrescendoOn = volumeCrescendoSwitch.isChecked() ? 1 : 0;
        });

        vibrateSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            UiHelper.hapticClick(this);

            vibrateOn = vibrateSwitch.isChecked() ? 1 : 0;
        });



        // Preview builds a full record from the current fields and stores it under id 99, so the
        // id 1 record this screen edits is not written. It then opens the alarm screen with that
        // id.
        previewAlarmButton.setOnClickListener(view ->
        {
            UiHelper.hapticClick(this);

            // A blank name falls back to Alarm, as it does in saveAlarm.
            String name = alarmNameEdit.getText().toString().trim();
            if (name.isEmpty())
                name = "Alarm";
            alarmName = name;

            Calendar calendar = Calendar.getInstance();
            // The name is quote-escaped as in saveAlarm. The third argument is 1 here where
            // saveAlarm passes 0, and the time slot receives the current clock time in
            // milliseconds.
            Alarm alarm = new Alarm(99L, escapeQuotes(alarmName), 1, calendar.getTimeInMillis(),
                    hour, minute, sundayOn, mondayOn, tuesdayOn, wednesdayOn, thursdayOn, fridayOn, saturdayOn, soundType,
                    soundTitle, soundUri, snoozeMode, snoozeDurationIndex, autoSnoozeDurationIndex, reduceSnoozesIndex,
                    maxSnoozesIndex, dismissMode, autoDismissDurationIndex, volumeCrescendoOn, timeToMaxVolumeIndex,
                    maxVolume, vibrateOn, 0, songPosition, snoozeMathProblemCount, snoozeMathProblemLevel,
                    dismissMathProblemCount, dismissMathProblemLevel, 0L, 0L);
    
            alarmStore.save(alarm);
    
            Intent showAlarmIntent = new Intent(this, ShowAlarmActivity.class);
            showAlarmIntent.putExtra("Alarm_Id", 99L);
            startActivity(showAlarmIntent);
        });

        
        // Record id 1 is the record this screen loads and, in saveAlarm, updates.
        alarmStore = AlarmDatabase.getInstance(this);
        Alarm alarm = alarmStore.getAlarm(1L);

        if (alarm != null)
        {
            // The default name Alarm leaves the text box empty, and saving an empty box yields
            // Alarm again, so the two stay consistent.
            if (!alarm.name.equals("Alarm"))
                alarmNameEdit.setText(alarm.name);
            
            alarmDurationMillis = alarm.time;

            hour = alarm.hour;
            minute = alarm.minute;
            sundayOn = alarm.sundayOn;
            mondayOn = alarm.mondayOn;
            tuesdayOn = alarm.tuesdayOn;
            wednesdayOn = alarm.wednesdayOn;
            thursdayOn = alarm.thursdayOn;
            fridayOn = alarm.fridayOn;
            saturdayOn = alarm.saturdayOn;

            soundType = alarm.soundType;
            soundTitle = alarm.soundTitle;
            soundUri = alarm.soundUri;

            snoozeMode = alarm.snoozeType;
            // Shows the snooze math image when the loaded mode is math. updateSnoozeModeText below
            // sets its visibility again either way.
            if (snoozeMode == 3)
                snoozeMathImage.setVisibility(View.VISIBLE);
            snoozeMathProblemCount = alarm.snoozeMathProblems;
            snoozeMathProblemLevel = alarm.snoozeMathLevel;
            
            snoozeDurationIndex = alarm.snoozeDuration;
            autoSnoozeDurationIndex = alarm.autoSnoozeDuration;
            reduceSnoozesIndex = alarm.reduceSnoozesBy;
            maxSnoozesIndex = alarm.maxSnoozes;
            
            dismissMode = alarm.dismissType;
            if (dismissMode == 2)
                dismissMathImage.setVisibility(View.VISIBLE);
            dismissMathProblemCount = alarm.dismissMathProblems;
            dismissMathProblemLevel = alarm.dismissMathLevel;

            autoDismissDurationIndex = alarm.autoDismissDuration;
            
            volumeCrescendoOn = alarm.crescendoEnabled;
            timeToMaxVolumeIndex = alarm.timeToMaxVolume;
            maxVolume = alarm.maxVolume;

            vibrateOn = alarm.vibrateEnabled;


            // Puts the loaded time into whichever control is active. In clock mode the labels are
            // formatted exactly as in the dialog's Save.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (!is24HourFormat)
                {
                    timePicker.setHour(hour);
                    timePicker.setMinute(minute);
                }
                else
                {
                    alarmTimeText.setText(String.format(Locale.US, "%d:%02d", (hour % 12 == 0) ? 12 : hour % 12, minute));
                    alarmTimeAmPmText.setText((hour >= 12) ? "PM" : "AM");
                }
            }
            else
            {
                if (!is24HourFormat)
                {
                    timePicker.setCurrentHour(hour);
                    timePicker.setCurrentMinute(minute);
                }
                else
                {
                    alarmTimeText.setText(String.format(Locale.US, "%d:%02d", (hour % 12 == 0) ? 12 : hour % 12, minute));
                    alarmTimeAmPmText.setText((hour >= 12) ? "PM" : "AM");
                }
            }
            
            // Each update method turns a stored index into its label. The two mode methods also
            // reset their math count and level to 1 when the loaded mode is not math, so they must
            // run after those values are loaded above.
            updateSoundTypeText();
            updateSnoozeModeText();
            updateSnoozeDurationText();
            updateAutoSnoozeDurationText();
            updateReduceSnoozesText();
            updateMaxSnoozesText();
            updateDismissModeText();
            updateAutoDismissDurationText();
            updateTimeToMaxVolumeText();


            // The listeners are already attached, so each setChecked(true) runs them too and
            // stores the same 1 back into the field. Days stored as 0 leave their box in its
            // layout state.
            if (sundayOn == 1)
                sundayCheckBox.setChecked(true);
            if (mondayOn == 1)
                mondayCheckBox.setChecked(true);
            if (tuesdayOn == 1)
                tuesdayCheckBox.setChecked(true);
            if (wednesdayOn == 1)
                wednesdayCheckBox.setChecked(true);
            if (thursdayOn == 1)
                thursdayCheckBox.setChecked(true);
            if (fridayOn == 1)
                fridayCheckBox.setChecked(true);
            if (saturdayOn == 1)
                saturdayCheckBox.setChecked(true);

            if (volumeCrescendoOn == 1)
                volumeCrescendoSwitch.setChecked(true);

            // The seek bar and the number beside it both show maxVolume, 100 by default.
            volumeSeekBar.setProgress(maxVolume);
            maxAlarmVolumeValueText.setText(String.valueOf(maxVolume));

            if (vibrateOn == 1)
                vibrateSwitch.setChecked(true);


            // Loaded last, after the UI calls. Nothing above reads songPosition.
            songPosition = alarm.songPosition;
        }
        else
        {
            // With no stored record, one is saved using the same defaults as the fields, so later
            // update calls on id 1 have a row to change. The update methods are not called on this
            // path, so the labels keep the text set in the layout.
            alarm = new Alarm(1L, "Alarm", 0, 28800000L, 8, 0,
                    0, 0, 0, 0, 0, 0, 0, 1, soundTitle, soundUri,
                    1, 8, 0, 0,
                    0, 0, 0, 0, 5,
                    100, 0, 0, 0, 1, 1,
                    1, 1, 0L, 0L);
            
            alarmStore.save(alarm);
        }
        
        initialized = true;
    }


    /**
     * Doubles every single quote, the escape form SQL string literals use for a quote, so Tom's
     * becomes Tom''s. A null or empty value is returned unchanged.
     */
    public final String escapeQuotes(String value)
    {
        if (value != null && value.length() > 0)
        {
            if (value.contains("'"))
                value = value.replaceAll("'", "''");
        }

        return value;
    }

    /**
     * Shared by all list settings. title labels the dialog, and in the Save handler's switch it
     * also decides which field receives the adapter's lastClicked index, so each caller's title
     * must match a case label exactly. position is the current index; it is given to the adapter
     * and scrolled into view.
     */
    public final void showListDialog(String title, String[] data, int position)
    {
        Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The two mode lists use the regular layout, and every longer list uses the large one.
        dialog.setContentView(title.equals("Snooze alarm by") || title.equals("Dismiss alarm by") ?
                R.layout.dialog_listview : R.layout.dialog_listview_large);
        if (dialog.getWindow() != null)
        {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        
        ((TextView) dialog.findViewById(R.id.dialog_listview_title)).setText(title);
        ChoiceListAdapter choiceAdapter = new ChoiceListAdapter(this, data, position);
        
        TextView save = dialog.findViewById(R.id.dialog_listview_save);
        TextView cancel = dialog.findViewById(R.id.dialog_listview_cancel);
        ListView listView = dialog.findViewById(R.id.dialog_listview_list);
        
        listView.setAdapter(choiceAdapter);
        listView.setSelection(position);
        
        cancel.setOnClickListener(v ->
        {
            UiHelper.hapticClick(this);
            
            dialog.dismiss();
            applySystemUiVisibility();
        });
        
        save.setOnClickListener(v ->
        {
            UiHelper.hapticClick(this);

            // An unknown title falls to default and only closes the dialog.
            switch (title)
            {
                case "Snooze alarm by":
                    // Snooze by volume buttons (2) is refused while dismiss already uses volume
                    // buttons (1). The return skips the dismissal, so the dialog stays open for
                    // another choice.
                    if (choiceAdapter.lastClicked == 2 && dismissMode == 1)
                    {
                        Toast toast = Toast.makeText(this, "You have already selected 'Volume buttons' for 'Dismiss alarm by' option." +
                                "\n\nPlease select another method!", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, -144);
                        toast.show();

                        return;
                    }
                    
                    // Math (3) is not stored here. A RESULT_OK from the math activity sets
                    // snoozeMode to 3 in onActivityResult, and a cancel keeps the old mode.
                    if (choiceAdapter.lastClicked == 3)
                    {
                        openSnoozeMathSettings();
                        break;
                    }
                    else
                        snoozeMode = choiceAdapter.lastClicked;
                    
                    updateSnoozeModeText();
                    break;
    
                case "Snooze duration":
                    snoozeDurationIndex = choiceAdapter.lastClicked;
                    updateSnoozeDurationText();
                    break;
    
                case "Auto-snooze duration":
                    autoSnoozeDurationIndex = choiceAdapter.lastClicked;
                    updateAutoSnoozeDurationText();
                    break;
    
                case "Reduce snoozes by":
                    reduceSnoozesIndex = choiceAdapter.lastClicked;
                    updateReduceSnoozesText();
                    break;
    
                case "Max snoozes":
                    maxSnoozesIndex = choiceAdapter.lastClicked;
                    updateMaxSnoozesText();
                    break;
    
                case "Dismiss alarm by":
                    // Mirrors the snooze check: dismiss by volume buttons (1) is refused while
                    // snooze uses volume buttons (2), and the dialog stays open.
                    if (choiceAdapter.lastClicked == 1 && snoozeMode == 2)
                    {
                        Toast toast = Toast.makeText(this, "You have already selected 'Volume buttons' for 'Snooze alarm by' option." +
                                "\n\nPlease select another method!", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, -78);
                        toast.show();

                        return;
                    }
    
                    // Math (2) is stored only when the math activity returns RESULT_OK under
                    // request 124.
                    if (choiceAdapter.lastClicked == 2)
                    {
                        openDismissMathSettings();
                        break;
                    }
                    else
                        dismissMode = choiceAdapter.lastClicked;
                    
                    updateDismissModeText();
                    break;
    
                case "Auto-dismiss duration":
                    autoDismissDurationIndex = choiceAdapter.lastClicked;
                    updateAutoDismissDurationText();
                    break;
    
                case "Time to max volume":
                    timeToMaxVolumeIndex = choiceAdapter.lastClicked;
                    updateTimeToMaxVolumeText();
                    break;
                    
                default:
                    break;
            }
            
            dialog.dismiss();
            applySystemUiVisibility();
        });
    
        dialog.show();
    }

    /**
     * From API 23 on, storage read access must be granted at run time. If it is missing, the
     * request goes out with code 73, and onRequestPermissionsResult opens pickMusicFromPhone once
     * it is granted. Below API 23 the permission is granted at install, so the picker opens at
     * once.
     */
    public final void pickMusic()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 73);
                else
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 73);
            }
            else
                pickMusicFromPhone();
        }
        else pickMusicFromPhone();
    }

    /**
     * Same flow as pickMusic but with request code 74, which resumes with pickRingtoneFromPhone
     * once the permission is granted.
     */
    public final void pickRingtone()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 74);
                else
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 74);
            }
            else
                pickRingtoneFromPhone();
        }
        else pickRingtoneFromPhone();
    }

    /**
     * Sets the low-profile flag only when the preference is on, and never clears it.
     */
    public final void applySystemUiVisibility()
    {
        if (PrefsStore.isDimSystemBars(getApplicationContext()))
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    /**
     * Sends the current dismiss math count and level as strings with the DEFAULT_DISMISS id.
     * Request code 124 routes the reply in onActivityResult.
     */
    public final void openDismissMathSettings()
    {
        Intent setMathProblemValuesIntent = new Intent(this, SetMathProblemValuesActivity.class);
        setMathProblemValuesIntent.putExtra("id", "DEFAULT_DISMISS");
        setMathProblemValuesIntent.putExtra("num", String.valueOf(dismissMathProblemCount));
        setMathProblemValuesIntent.putExtra("level", String.valueOf(dismissMathProblemLevel));
        startActivityForResult(setMathProblemValuesIntent, 124);
    }

    /**
     * Snooze counterpart of openDismissMathSettings: sends the snooze count and level with the
     * DEFAULT_SNOOZE id, and the reply comes back under 123.
     */
    public final void openSnoozeMathSettings()
    {
        Intent setMathProblemValuesIntent = new Intent(this, SetMathProblemValuesActivity.class);
        setMathProblemValuesIntent.putExtra("id", "DEFAULT_SNOOZE");
        setMathProblemValuesIntent.putExtra("num", String.valueOf(snoozeMathProblemCount));
        setMathProblemValuesIntent.putExtra("level", String.valueOf(snoozeMathProblemLevel));
        startActivityForResult(setMathProblemValuesIntent, 123);
    }

    /**
     * Opens the song picker with the current songPosition. Its reply, under request code 102,
     * carries a title, a URI and a position.
     */
    public final void pickAlarmSong()
    {
        Intent songsIntent = new Intent(this, PickSongsFromPhoneActivity.class);
        songsIntent.putExtra("id", "UNO");
        songsIntent.putExtra("position", String.valueOf(songPosition));
        startActivityForResult(songsIntent, 102);
    }

    /**
     * Opens the picker without a position. Its reply under 112 carries a song title and URI.
     */
    public final void pickMusicFromPhone()
    {
        Intent songsIntent = new Intent(this, PickSongsFromPhoneActivity.class);
        songsIntent.putExtra("id", "DOS");
        startActivityForResult(songsIntent, 112);
    }

    /**
     * Opens the picker without a position. Its reply under 111 carries a ringtone title and URI.
     */
    public final void pickRingtoneFromPhone()
    {
        Intent songsIntent = new Intent(this, PickSongsFromPhoneActivity.class);
        songsIntent.putExtra("id", "TRES");
        startActivityForResult(songsIntent, 111);
    }


    /**
     * Routes picker and math results by request code. Each RESULT_OK sets the matching type or
     * mode code and copies the returned extras. Each cancel only re-renders labels from the
     * unchanged fields, which undoes any label change the list dialogs made.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Restores the dim system-bar flag after returning from the other activity.
        applySystemUiVisibility();

        if (requestCode == 102)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The sound type switches to Alarm only when a song is actually chosen.
                soundType = 1;

                soundTitle = intent.getStringExtra("al_alarm_title");
                soundUri = intent.getStringExtra("al_alarm_uri");

                // The position arrives as a string. A null keeps the old value, while non-numeric
                // text makes Integer.parseInt throw NumberFormatException.
                String position = intent.getStringExtra("alarm_position");
                if (position != null)
                    songPosition = Integer.parseInt(position);

                soundTypeText.setText("Alarm");
                alarmSoundText.setText(soundTitle);
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                updateSoundTypeText();
            }
        }
        else if (requestCode == 112)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Music and Ringtone replace soundTitle and soundUri, but songPosition keeps its
                // last value.
                soundType = 2;

                soundTitle = intent.getStringExtra("al_song_title");
                soundUri = intent.getStringExtra("al_song_uri");

                soundTypeText.setText("Music");
                alarmSoundText.setText(soundTitle);
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                updateSoundTypeText();
            }
        }
        else if (requestCode == 111)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                soundType = 3;

                soundTitle = intent.getStringExtra("al_ringtone_title");
                soundUri = intent.getStringExtra("al_ringtone_uri");

                soundTypeText.setText("Ringtone");
                alarmSoundText.setText(soundTitle);
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                updateSoundTypeText();
            }
        }
        else if (requestCode == 123)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Accepting the math settings is what switches snoozeMode to 3.
                // updateSnoozeModeText then shows the math image and keeps the new count and
                // level.
                snoozeMode = 3;

                String number = intent.getStringExtra("num");
                if (number != null)
                    snoozeMathProblemCount = Integer.parseInt(number);

                String level = intent.getStringExtra("level");
                if (level != null)
                    snoozeMathProblemLevel = Integer.parseInt(level);
                
                updateSnoozeModeText();
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                updateSnoozeModeText();
            }
        }
        else if (requestCode == 124)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Likewise, dismissMode becomes 2 only here, and updateDismissModeText keeps the
                // returned values.
                dismissMode = 2;

                String number = intent.getStringExtra("num");
                if (number != null)
                    dismissMathProblemCount = Integer.parseInt(number);

                String level = intent.getStringExtra("level");
                if (level != null)
                    dismissMathProblemLevel = Integer.parseInt(level);
                
                updateDismissModeText();
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                updateDismissModeText();
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Handles the two storage requests. On a grant it checks the permission once more and opens
     * the matching picker. On a denial it shows two toasts and restores the sound-type label from
     * the unchanged soundType. An empty grantResults, which occurs when the request is
     * interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 73:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    {
                        Toast.makeText(this, "Permission granted!", Toast.LENGTH_LONG).show();
                        
                        pickMusicFromPhone();
                    }
                }
                else
                {
                    Toast.makeText(this, "Permission was NOT granted!", Toast.LENGTH_SHORT).show();
                    Toast.makeText(this, "Storage permission is needed to select and set music from music library", Toast.LENGTH_LONG).show();
    
                    soundTypeText.setText(soundTypes[soundType]);
                }
                break;
                
            case 74:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    {
                        Toast.makeText(this, "Permission granted!", Toast.LENGTH_LONG).show();
                        
                        pickRingtoneFromPhone();
                    }
                }
                else
                {
                    Toast.makeText(this, "Permission was NOT granted!", Toast.LENGTH_SHORT).show();
                    Toast.makeText(this, "Storage permission is needed to select and set ringtone", Toast.LENGTH_LONG).show();
    
                    soundTypeText.setText(soundTypes[soundType]);
                }
                break;

            default:
                // Any other code also restores the sound-type label before passing the result to
                // the superclass.
                soundTypeText.setText(soundTypes[soundType]);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Records position 2 for this screen on every resume, which onStop may replace with 20.
        PrefsStore.setAppPosition(2, this);
    }

    @Override
    public void onStop()
    {
        // Records position 20 only for certain screenState values. With the screen on, that
        // applies unless the state is 1, 3 or 4; with the screen off, or no PowerManager
        // available, only when the state is 4.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && powerManager.isScreenOn())
        {
            if (AlertSettings.screenState != 1 && AlertSettings.screenState != 3 && AlertSettings.screenState != 4)
                PrefsStore.setAppPosition(20, this);
        }
        else
        {
            if (AlertSettings.screenState == 4)
                PrefsStore.setAppPosition(20, this);
        }

        super.onStop();
    }
    
    /**
     * Decodes the 41-entry auto-dismiss list: 0 is Never, 1 to 10 are that many seconds, 11 to 20
     * go through the formula below, 21 to 29 are index minus 19 minutes, 30 to 39 are (index − 27)
     * × 5 minutes, and 40 is ninety minutes. For example, 21 gives 2 minutes, 30 gives 15 and 39
     * gives 60.
     */
    public final void updateAutoDismissDurationText()
    {
        if (autoDismissDurationIndex == 0)
            autoDismissDurationText.setText("Never");
        else if (autoDismissDurationIndex == 1)
            autoDismissDurationText.setText(String.format(Locale.US, "%d second", autoDismissDurationIndex));
        else if (autoDismissDurationIndex >= 2 && autoDismissDurationIndex <= 10)
            autoDismissDurationText.setText(String.format(Locale.US, "%d seconds", autoDismissDurationIndex));
        else if (autoDismissDurationIndex >= 11 && autoDismissDurationIndex <= 20)
        {
            // Indexes 11..19 stand for 15..55 seconds in steps of 5
            int seconds = autoDismissDurationIndex + (autoDismissDurationIndex-10)*4;
            // Index 15 gives 15 + 5 × 4 = 35 seconds. Index 20 would compute to 60, so it is
            // labelled 1 minute instead.
            if (autoDismissDurationIndex == 20)
                autoDismissDurationText.setText(String.format(Locale.US, "%d minute", 1));
            else
                autoDismissDurationText.setText(String.format(Locale.US, "%d seconds", seconds));
        }
        else if (autoDismissDurationIndex >= 21 && autoDismissDurationIndex <= 29)
            autoDismissDurationText.setText(String.format(Locale.US, "%d minutes", autoDismissDurationIndex - 19));
        else if (autoDismissDurationIndex >= 30 && autoDismissDurationIndex <= 39)
            autoDismissDurationText.setText(String.format(Locale.US, "%d minutes", (autoDismissDurationIndex - 27) * 5));
        else if (autoDismissDurationIndex == 40)
            autoDismissDurationText.setText(String.format(Locale.US, "%d minutes", 90));
    }
    
    /**
     * Uses the same decoding as updateAutoDismissDurationText, because both lists hold the same
     * entries. Index 24 shows 5 minutes and index 35 shows 40 minutes.
     */
    public final void updateAutoSnoozeDurationText()
    {
        if (autoSnoozeDurationIndex == 0)
            autoSnoozeDurationText.setText("Never");
        else if (autoSnoozeDurationIndex == 1)
            autoSnoozeDurationText.setText(String.format(Locale.US, "%d second", autoSnoozeDurationIndex));
        else if (autoSnoozeDurationIndex >= 2 && autoSnoozeDurationIndex <= 10)
            autoSnoozeDurationText.setText(String.format(Locale.US, "%d seconds", autoSnoozeDurationIndex));
        else if (autoSnoozeDurationIndex >= 11 && autoSnoozeDurationIndex <= 20)
        {
            // Indexes 11..19 stand for 15..55 seconds in steps of 5
            int seconds = autoSnoozeDurationIndex + (autoSnoozeDurationIndex-10)*4;
            // Index 12 gives 12 + 2 × 4 = 20 seconds, and index 20 is labelled 1 minute.
            if (autoSnoozeDurationIndex == 20)
                autoSnoozeDurationText.setText(String.format(Locale.US, "%d minute", 1));
            else
                autoSnoozeDurationText.setText(String.format(Locale.US, "%d seconds", seconds));
        }
        else if (autoSnoozeDurationIndex >= 21 && autoSnoozeDurationIndex <= 29)
            autoSnoozeDurationText.setText(String.format(Locale.US, "%d minutes", autoSnoozeDurationIndex - 19));
        else if (autoSnoozeDurationIndex >= 30 && autoSnoozeDurationIndex <= 39)
            autoSnoozeDurationText.setText(String.format(Locale.US, "%d minutes", (autoSnoozeDurationIndex - 27) * 5));
        else if (autoSnoozeDurationIndex == 40)
            autoSnoozeDurationText.setText(String.format(Locale.US, "%d minutes", 90));
    }

    /**
     * Renders dismissMode. For modes 0 and 1 it hides the math image and resets the dismiss count
     * and level to 1, so leaving the math mode discards those values. Mode 2 keeps them and shows
     * the image, and unknown modes change nothing.
     */
    public final void updateDismissModeText()
    {
        if (dismissMode == 0)
            dismissAlarmByText.setText("On-Screen button");
        else if (dismissMode == 1)
            dismissAlarmByText.setText("Volume buttons");
        else if (dismissMode == 2)
        {
            dismissAlarmByText.setText("Solve Math Problem");
            // The early return keeps the math values that the math activity just returned.
            dismissMathImage.setVisibility(View.VISIBLE);
            return;
        }
        else
            return;
    
        dismissMathImage.setVisibility(View.INVISIBLE);
        dismissMathProblemCount = 1;
        dismissMathProblemLevel = 1;
    }

    /**
     * The index equals the snooze count, and 0 means unlimited. Negative values leave the text
     * unchanged.
     */
    public final void updateMaxSnoozesText()
    {
        if (maxSnoozesIndex == 0)
            maxSnoozesText.setText("Unlimited");
        else if (maxSnoozesIndex == 1)
            maxSnoozesText.setText(String.format(Locale.US, "%d time", maxSnoozesIndex));
        else if (maxSnoozesIndex > 1)
            maxSnoozesText.setText(String.format(Locale.US, "%d times", maxSnoozesIndex));
    }

    /**
     * Both non-zero branches print the same form, so index 3 reads 3 min. each time.
     */
    public final void updateReduceSnoozesText()
    {
        if (reduceSnoozesIndex == 0)
            reduceSnoozesByText.setText("Never");
        else if (reduceSnoozesIndex == 1)
            reduceSnoozesByText.setText(String.format(Locale.US, "%d min. %s", reduceSnoozesIndex,"each time"));
        else if (reduceSnoozesIndex > 1)
            reduceSnoozesByText.setText(String.format(Locale.US, "%d min. %s", reduceSnoozesIndex, "each time"));
    }

    /**
     * Snooze counterpart of updateDismissModeText. Modes 0, 1 and 2 hide the image and reset the
     * snooze math values to 1, mode 3 keeps them, and other values change nothing.
     */
    public final void updateSnoozeModeText()
    {
        if (snoozeMode == 0)
            snoozeAlarmByText.setText("No snooze");
        else if (snoozeMode == 1)
            snoozeAlarmByText.setText("On-Screen button");
        else if (snoozeMode == 2)
            snoozeAlarmByText.setText("Volume buttons");
        else if (snoozeMode == 3)
        {
            snoozeAlarmByText.setText("Solve Math Problem");
            snoozeMathImage.setVisibility(View.VISIBLE);
            return;
        }
        else
            return;
        
        snoozeMathImage.setVisibility(View.INVISIBLE);
        snoozeMathProblemCount = 1;
        snoozeMathProblemLevel = 1;
    }

    /**
     * Index 0 reads 1 minute and index n reads n + 1 minutes, so the default 8 shows 9 minutes.
     * Negative values leave the text unchanged.
     */
    public final void updateSnoozeDurationText()
    {
        if (snoozeDurationIndex == 0)
            snoozeDurationText.setText(String.format(Locale.US, "%d minute", snoozeDurationIndex + 1));
        else if (snoozeDurationIndex >= 1)
            snoozeDurationText.setText(String.format(Locale.US, "%d minutes", snoozeDurationIndex + 1));

    }
    
    /**
     * Index 0 to 11 gives 5 × (index + 1) seconds, so 5 gives 30. Index 12 is 90 seconds. Index 13
     * to 21 gives index − 11 minutes, so 13 gives 2. Index 22 to 25 gives 5 × (index − 21) + 10
     * minutes, so 22 gives 15 and 25 gives 30.
     */
    public final void updateTimeToMaxVolumeText()
    {
        if (timeToMaxVolumeIndex >= 0 && timeToMaxVolumeIndex <= 11)
            timeToMaxVolumeText.setText(String.format(Locale.US, "%d seconds", 5 * (timeToMaxVolumeIndex + 1)));
        else if (timeToMaxVolumeIndex == 12)
            timeToMaxVolumeText.setText(String.format(Locale.US, "%d seconds", 90));
        else if (timeToMaxVolumeIndex >= 13 && timeToMaxVolumeIndex <= 21)
            timeToMaxVolumeText.setText(String.format(Locale.US, "%d minutes", timeToMaxVolumeIndex - 11));
        else if (timeToMaxVolumeIndex >= 22 && timeToMaxVolumeIndex <= 25)
            timeToMaxVolumeText.setText(String.format(Locale.US, "%d minutes", 5 * (timeToMaxVolumeIndex - 21) + 10));
    }
    
    /**
     * Shows the type label and, except for Silent, the stored title. It restores both labels after
     * a cancelled picker and renders them on load.
     */
    public final void updateSoundTypeText()
    {
        if (soundType == 0)
        {
            soundTypeText.setText("Silent");
            alarmSoundText.setText("None");
        }
        else if (soundType == 1)
        {
            soundTypeText.setText("Alarm");
            alarmSoundText.setText(soundTitle);
        }
        else if (soundType == 2)
        {
            soundTypeText.setText("Music");
            alarmSoundText.setText(soundTitle);
        }
        else if (soundType == 3)
        {
            soundTypeText.setText("Ringtone");
            alarmSoundText.setText(soundTitle);
        }
    }
    
    /**
     * Collects every field into the store's update for id 1. No listener is set on the spinner, so
     * in spinner mode hour and minute are read from it here, while clock mode already holds the
     * values from the dialog's Save.
     */
    public final void saveAlarm()
    {
        String name = alarmNameEdit.getText().toString().trim();
        // An empty name falls back to Alarm, the same default that onCreate leaves out of the text
        // box.
        if (name.isEmpty()) name = "Alarm";
        alarmName = name;
    
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!is24HourFormat)
            {
                hour = timePicker.getHour();
                minute = timePicker.getMinute();
            }
        }
        else
        {
            if (!is24HourFormat)
            {
                hour = timePicker.getCurrentHour();
                minute = timePicker.getCurrentMinute();
            }
        }


        // The name is quote-escaped as in preview. The 0 after vibrateOn and the two trailing 0L
        // values are passed as constants, exactly as in the preview record.
        alarmStore.update(1L, escapeQuotes(alarmName), 0, alarmDurationMillis, hour, minute, sundayOn, mondayOn,
                tuesdayOn, wednesdayOn, thursdayOn, fridayOn, saturdayOn, soundType, soundTitle, soundUri, snoozeMode,
                snoozeDurationIndex, autoSnoozeDurationIndex, reduceSnoozesIndex, maxSnoozesIndex, dismissMode, autoDismissDurationIndex,
                volumeCrescendoOn, timeToMaxVolumeIndex, maxVolume, vibrateOn, 0, songPosition, snoozeMathProblemCount,
                snoozeMathProblemLevel, dismissMathProblemCount, dismissMathProblemLevel, 0L, 0L);
    }
}
