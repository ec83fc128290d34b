/*
 * Builds the screen for creating or editing one alarm. onCreate loads either the alarm named by
 * the "Alarm_Id" extra or the template alarm with id 1 into the activity's fields, fills the
 * widgets from them, and then wires listeners that write each change back into those same fields.
 * Choice rows open list dialogs through showOptionDialog, while sound and math choices start other
 * activities whose answers arrive in onActivityResult and onRequestPermissionsResult. saveAlarm
 * turns the fields into a start time, inserts or updates the row through AlarmDatabase and asks
 * AlarmScheduler to reschedule before finishing. The preview button stores the current fields
 * under id 99 and opens ShowAlarmActivity on that row.
 */
package com.caltalia.alarmtimer.pro.alarm;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.util.UiHelper;

import app.alarm.ui.AlertSettings;
import app.alarm.list.ChoiceListAdapter;
import app.alarm.ui2.AlarmNameWatcher;
import app.alarm.ui2.AlarmSeekListener;
import app.alarm.data.Alarm;
import app.alarm.data.AlarmDatabase;
import app.alarm.model.AlarmScheduler;
import app.alarm.model.PrefsStore;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.caltalia.alarmtimer.pro.PickSongsFromPhoneActivity;
import com.caltalia.alarmtimer.pro.R;
import com.caltalia.alarmtimer.pro.SetMathProblemValuesActivity;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * Every alarm setting lives in a plain public field, and those fields are what insertAlarm,
 * updateAlarm and the preview copy into an Alarm. Settings are int codes: 0 or 1 for on/off flags,
 * small codes for the sound, snooze and dismiss methods, and list indices for durations.
 */
public class AddAlarmActivity extends AppCompatActivity
{
    /**
     * Back arrow; its click finishes the activity without saving anything.
     */
    public ImageView leftArrowImage;

    public EditText alarmNameEdit;
    public Switch crescendoSwitch, vibrateSwitch;
    public SeekBar maxVolumeSeekBar;
    public CheckBox sundayCheckBox, mondayCheckBox, tuesdayCheckBox, wednesdayCheckBox, thursdayCheckBox,
                        fridayCheckBox, saturdayCheckBox;
    /**
     * alarmTimeText and alarmAmPmText are only looked up when use24HourFormat is true; in the
     * other mode they are never assigned and stay null.
     */
    public TextView soundTypeText, alarmSoundText, snoozeByText, snoozeDurationText, autoSnoozeDurationText,
                    reduceSnoozesByText, maxSnoozesText, dismissAlarmByText, autoDismissDurationText, timeToMaxVolumeText,
                    maxVolumeValueText, alarmTimeText, alarmAmPmText;
    public Button previewButton;
    public FloatingActionButton fabButton;
    public ImageView snoozeMathImage, dismissMathImage;

    public LinearLayout clockLayout;
    /**
     * clockTimePicker is reassigned each time the clock dialog opens, while timePicker is the
     * inline spinner that saveAlarm reads in the other mode.
     */
    public TimePicker clockTimePicker, timePicker;
    public ScrollView scrollView;

    /**
     * Sent to the alarm picker as its starting position and replaced from the picker's
     * "alarm_position" result.
     */
    public int songPosition = 0;
    /**
     * alarmId 0 marks a new alarm. No method of this class assigns the two end times, so
     * updateAlarm passes them on at their starting value of 0.
     */
    public long alarmId = 0, snoozeEndTime = 0, dismissEndTime = 0;
    /**
     * These defaults apply to a new alarm and are written again when "Alarm" is chosen in the
     * sound type dialog.
     */
    public String alarmName = "Alarm", soundTitle = "Alert Soft", soundUri = "android.resource://com.caltalia.alarmtimer.pro/raw/alert_soft";
    /**
     * soundType 0 to 3 follows soundTypeNames, snoozeType 0 to 3 and dismissType 0 to 2 follow
     * their dialog lists, and the day, crescendo and vibrate fields are 0 or 1. The duration
     * fields are list indices that the update…Text methods turn into labels, not counts of seconds
     * or minutes.
     */
    public int alarmHour = 8, alarmMinute = 0,
                soundType = 1, snoozeType = 1, snoozeDuration = 8, autoSnoozeDuration = 0,
                reduceSnoozesBy = 0, maxSnoozes = 0, dismissType = 0, autoDismissDuration = 0,
                timeToMaxVolume = 5, maxVolume = 100, crescendoEnabled = 0, vibrateEnabled = 0,
                snoozeMathProblems = 1, snoozeMathLevel = 1, dismissMathProblems = 1, dismissMathLevel = 1,
                sundayOn = 0, mondayOn = 0, tuesdayOn = 0, wednesdayOn = 0, thursdayOn = 0, fridayOn = 0, saturdayOn = 0;
    /**
     * loaded becomes true once onCreate has copied the stored alarm into the fields.
     * use24HourFormat decides whether the inline spinner or the clock dialog supplies the time.
     */
    public boolean loaded = false, use24HourFormat = false;
    /**
     * Indexed by soundType to label soundTypeText, so the order here must stay in step with the
     * codes 0 to 3.
     */
    public String [] soundTypeNames = {"Silent", "Alarm", "Music", "Ringtone"};

    public AlarmDatabase alarmDatabase;


    /**
     * Order matters here. Widgets are found first, then the stored alarm is copied into the fields
     * and widgets, and only after that are listeners attached. Because of that order, the
     * setChecked and setProgress calls made while loading neither fire haptics nor rewrite fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_alarm);
        // Shared static value that onStop reads when this screen stops; this screen sets it to 2.
        AlertSettings.screenState = 2;
        // Read once per creation. The flag also decides later whether saveAlarm takes the time
        // from the spinner or from the fields.
        use24HourFormat = PrefsStore.isAlarmClockTime(getApplicationContext());

        leftArrowImage = findViewById(R.id.img_left_arrow_alarm);
        snoozeMathImage = findViewById(R.id.img_set_snz_math_values);
        dismissMathImage = findViewById(R.id.img_set_dis_math_values);
        alarmNameEdit = findViewById(R.id.edt_alarm_name);
        timePicker = findViewById(R.id.timePicker_spinner_2);
        clockLayout = findViewById(R.id.linear_al_clock_2);

        // In this mode the time is shown as text and edited in a dialog, so only that dialog's
        // save button changes alarmHour and alarmMinute.
        if(use24HourFormat)
        {
            timePicker.setVisibility(View.GONE);
            clockLayout.setVisibility(View.VISIBLE);
            alarmTimeText = findViewById(R.id.txt_al_time_2);
            alarmAmPmText = findViewById(R.id.txt_al_time_am_pm_2);

            clockLayout.setOnClickListener(v -> {
                UiHelper.hapticClick(this);

                // A fresh layout and dialog are built on every tap, and the picker starts at the
                // current fields.
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_clock_time_picker, null);
                Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
                //Set transparent background
                if(dialog.getWindow() != null)
                {
                    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }
                dialog.setContentView(dialogView);

                clockTimePicker = dialogView.findViewById(R.id.timePicker_clock);
                // setHour and setMinute exist from API 23; older versions fall back to the
                // deprecated setCurrentHour and setCurrentMinute.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    clockTimePicker.setHour(alarmHour);
                    clockTimePicker.setMinute(alarmMinute);
                }
                else
                {
                    clockTimePicker.setCurrentHour(alarmHour);
                    clockTimePicker.setCurrentMinute(alarmMinute);
                }

                TextView saveButton = dialogView.findViewById(R.id.dialog_clock_save);
                TextView cancelButton = dialogView.findViewById(R.id.dialog_clock_cancel);

                // Cancel leaves the fields and labels untouched and reapplies the system UI flags.
                cancelButton.setOnClickListener(v1 -> {
                    UiHelper.hapticClick(this);
                    dialog.dismiss();
                    setSystemUiFlags();
                });

                saveButton.setOnClickListener(v1 -> {
                    UiHelper.hapticClick(this);

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        alarmHour = clockTimePicker.getHour();
                        alarmMinute = clockTimePicker.getMinute();
                        // The label shows a 12-hour clock. Hour 0 shows "12" with AM, hour 12
                        // shows "12" with PM, and hour 17 with minute 5 shows "5:05" with PM.
                        alarmTimeText.setText(String.format(Locale.US, "%d:%02d", (alarmHour % 12 == 0) ? 12 : (alarmHour % 12), alarmMinute));
                        alarmAmPmText.setText(alarmHour >= 12 ? "PM" : "AM");
                    }
                    else
                    {
                        alarmHour = clockTimePicker.getCurrentHour();
                        alarmMinute = clockTimePicker.getCurrentMinute();
                        alarmTimeText.setText(String.format(Locale.US, "%d:%02d", (alarmHour % 12 == 0) ? 12 : (alarmHour % 12), alarmMinute));
                        alarmAmPmText.setText(alarmHour >= 12 ? "PM" : "AM");
                    }
                    dialog.dismiss();
                });
                dialog.show();
            });
        }
        else
        {
            // Spinner mode: the clock layout is hidden and saveAlarm reads the time straight from
            // timePicker.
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
        snoozeByText = findViewById(R.id.txt_set_snooze_alarm_by);
        snoozeDurationText = findViewById(R.id.txt_set_snooze_duration);
        autoSnoozeDurationText = findViewById(R.id.txt_set_auto_snooze_duration);
        reduceSnoozesByText = findViewById(R.id.txt_set_reduce_snoozes_by);
        maxSnoozesText = findViewById(R.id.txt_set_max_snoozes);
        dismissAlarmByText = findViewById(R.id.txt_set_dismiss_alarm_by);
        autoDismissDurationText = findViewById(R.id.txt_set_auto_dismiss_duration);
        crescendoSwitch = findViewById(R.id.switch_volume_crescendo);
        timeToMaxVolumeText = findViewById(R.id.txt_set_time_to_max_volume);
        maxVolumeValueText = findViewById(R.id.txt_max_alarm_volume_value);
        maxVolumeSeekBar = findViewById(R.id.seekBar_max_alarm_volume);
        vibrateSwitch = findViewById(R.id.switch_vibrate_on_off);
        previewButton = findViewById(R.id.btn_al_preview_alarm);
        fabButton = findViewById(R.id.al_fab);
        scrollView = findViewById(R.id.al_scroll);

        // Every load, save, update and preview below goes through this database object.
        alarmDatabase = AlarmDatabase.getInstance(this);

        // Without the extra the value is 0, which every later branch treats as a new alarm.
        alarmId = getIntent().getLongExtra("Alarm_Id", 0);
        //Set up default alarm
        Alarm alert = alarmDatabase.getAlarm(1);
        // Id 1 holds the template alarm. When it is missing it is created and saved, and the
        // fields keep their declared defaults instead of being loaded.
        if(alert == null)
        {
            alert = new Alarm(1, "Alarm", 0, 28800000, 8, 0, 0, 0, 0,
                                                          0, 0, 0, 0, 1,
                                                          soundTitle, soundUri, 1, 8, 0, 0, 0,
                                                          0, 0, 0, 5, 100, 0,
                                                          0, 0, 1, 1, 1, 1, 0, 0);
            alarmDatabase.save(alert);
        }
        else
        {
            // Editing replaces the template with the stored alarm and swaps the FAB icon. A new
            // alarm starts from the template's settings.
            if(alarmId != 0){
                alert = alarmDatabase.getAlarm(alarmId);

                fabButton.setImageResource(R.drawable.edit_alarm_48_2);
            }

            // The default name is kept out of the text box. An untouched box then saves back as
            // "Alarm" through the empty-name rule in saveAlarm.
            if(!alert.name.equals("Alarm")){
                alarmNameEdit.setText(alert.name);
            }
            alarmHour = alert.hour;
            alarmMinute = alert.minute;
            sundayOn = alert.sundayOn;
            mondayOn = alert.mondayOn;
            tuesdayOn = alert.tuesdayOn;
            wednesdayOn = alert.wednesdayOn;
            thursdayOn = alert.thursdayOn;
            fridayOn = alert.fridayOn;
            saturdayOn = alert.saturdayOn;
            soundType = alert.soundType;
            soundTitle = alert.soundTitle;
            soundUri = alert.soundUri;
            snoozeType = alert.snoozeType;
            // The math settings icon is shown only for snooze type 3; updateSnoozeTypeText below
            // also sets its visibility.
            if(snoozeType == 3)
            {
                snoozeMathImage.setVisibility(View.VISIBLE);
            }
            snoozeMathProblems = alert.snoozeMathProblems;
            snoozeMathLevel = alert.snoozeMathLevel;
            snoozeDuration = alert.snoozeDuration;
            autoSnoozeDuration = alert.autoSnoozeDuration;
            reduceSnoozesBy = alert.reduceSnoozesBy;
            maxSnoozes = alert.maxSnoozes;
            dismissType = alert.dismissType;
            if(dismissType == 2)
            {
                dismissMathImage.setVisibility(View.VISIBLE);
            }
            dismissMathProblems = alert.dismissMathProblems;
            dismissMathLevel = alert.dismissMathLevel;
            autoDismissDuration = alert.autoDismissDuration;
            crescendoEnabled = alert.crescendoEnabled;
            timeToMaxVolume = alert.timeToMaxVolume;
            maxVolume = alert.maxVolume;
            vibrateEnabled = alert.vibrateEnabled;

            // The stored time goes either into the spinner or into the clock labels, matching the
            // mode chosen above.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if(!use24HourFormat)
                {
                    timePicker.setHour(alarmHour);
                    timePicker.setMinute(alarmMinute);
                }
                else
                {
                    alarmTimeText.setText(String.format(Locale.US, "%d:%02d", (alarmHour % 12 == 0) ? 12 : (alarmHour % 12), alarmMinute));
                    alarmAmPmText.setText(alarmHour >= 12 ? "PM" : "AM");
                }
            }
            else
            {
                if(!use24HourFormat)
                {
                    timePicker.setCurrentHour(alarmHour);
                    timePicker.setCurrentMinute(alarmMinute);
                }
                else
                {
                    alarmTimeText.setText(String.format(Locale.US, "%d:%02d", (alarmHour % 12 == 0) ? 12 : (alarmHour % 12), alarmMinute));
                    alarmAmPmText.setText(alarmHour >= 12 ? "PM" : "AM");
                }
            }

            // Each call turns a stored code or index into its label. The snooze and dismiss calls
            // also reset the math count and level to 1 when the loaded type is not a math type.
            updateSoundTypeText();
            updateSnoozeTypeText();
            updateAutoSnoozeText();
            updateDismissTypeText();
            updateSnoozeDurationText();
            updateReduceSnoozesText();
            updateMaxSnoozesText();
            updateAutoDismissText();
            updateTimeToMaxVolumeText();

            //Set up switches/checkboxes/seekbar
            if(sundayOn == 1)
            {
                sundayCheckBox.setChecked(true);
            }
            if(mondayOn == 1)
            {
                mondayCheckBox.setChecked(true);
            }
            if(tuesdayOn == 1)
            {
                tuesdayCheckBox.setChecked(true);
            }
            if(wednesdayOn == 1)
            {
                wednesdayCheckBox.setChecked(true);
            }
            if(thursdayOn == 1)
            {
                thursdayCheckBox.setChecked(true);
            }
            if(fridayOn == 1)
            {
                fridayCheckBox.setChecked(true);
            }
            if(saturdayOn == 1)
            {
                saturdayCheckBox.setChecked(true);
            }
            if(crescendoEnabled == 1)
            {
                crescendoSwitch.setChecked(true);
            }
            // Progress is the volume value itself, so a stored 100 puts the bar at 100 and the
            // label reads "100".
            maxVolumeSeekBar.setProgress(maxVolume);
            maxVolumeValueText.setText(String.valueOf(maxVolume));
            if(vibrateEnabled == 1)
            {
                vibrateSwitch.setChecked(true);
            }
            songPosition = alert.songPosition;
        }

        // Set only after the fields and widgets hold the loaded alarm.
        loaded = true;

        // Leaves without saving; the fields are simply dropped with the activity.
        leftArrowImage.setOnClickListener(v ->
                                          {
            UiHelper.hapticClick(this);
            finish();
        });

        //Math icons open the math problem settings
        snoozeMathImage.setOnClickListener(v -> launchSnoozeMathSettings());

        dismissMathImage.setOnClickListener(v -> launchDismissMathSettings());

        // From API 29 the overlay permission is required first. Without it a dialog offers the
        // system settings page, and saving happens only when the permission is already held.
        fabButton.setOnClickListener(v -> {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Required App Permission!")
                        .setMessage("In order for the alarm to function properly on Android 10 and above, the app will need ACTION_MANAGE_OVERLAY_PERMISSION. Would you like to proceed?")
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            try
                            {
                                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                myIntent.setData(Uri.parse("package:" + getPackageName()));
                                // onActivityResult has no case for 901. On return it only
                                // reapplies the system UI flags, so saving waits for another press
                                // of the button.
                                startActivityForResult(myIntent, 901);
                            }
                            catch(ActivityNotFoundException e)
                            {
                                Toast.makeText(this, "Something went wrong! Please try again!", Toast.LENGTH_LONG).show();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
            else
            {
                // saveAlarm also finishes the activity once the row is written.
                saveAlarm();
            }
        });

        alarmNameEdit.addTextChangedListener(new AlarmNameWatcher(this));

        //Set up Listener for checkboxes
        sundayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UiHelper.hapticClick(this);
            sundayOn = isChecked ? 1 : 0;
        });
        mondayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UiHelper.hapticClick(this);
            mondayOn = isChecked ? 1 : 0;
        });
        tuesdayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UiHelper.hapticClick(this);
            tuesdayOn = isChecked ? 1 : 0;
        });
        wednesdayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UiHelper.hapticClick(this);
            wednesdayOn = isChecked ? 1 : 0;
        });
        thursdayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UiHelper.hapticClick(this);
            thursdayOn = isChecked ? 1 : 0;
        });
        fridayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UiHelper.hapticClick(this);
            fridayOn = isChecked ? 1 : 0;
        });
        saturdayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UiHelper.hapticClick(this);
            saturdayOn = isChecked ? 1 : 0;
        });

        // The sound type dialog lists soundTypeNames, with the current soundType passed to the
        // adapter as the starting choice.
        soundTypeText.setOnClickListener(v -> {
            UiHelper.hapticClick(this);

            Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_listview); //Custom layout
            //Set transparent background
            if(dialog.getWindow() != null)
            {
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }

            TextView title = dialog.findViewById(R.id.dialog_listview_title);
            title.setText("Sound type");
            ChoiceListAdapter adapter = new ChoiceListAdapter(this, soundTypeNames, soundType);
            TextView saveButton = dialog.findViewById(R.id.dialog_listview_save);
            TextView cancelButton = dialog.findViewById(R.id.dialog_listview_cancel);
            ListView listView = dialog.findViewById(R.id.dialog_listview_list);
            listView.setAdapter(adapter);

            cancelButton.setOnClickListener(v1 -> {
                UiHelper.hapticClick(this);
                dialog.dismiss();
                setSystemUiFlags();
            });

            saveButton.setOnClickListener(v1 -> {
                UiHelper.hapticClick(this);
                // adapter.lastClicked is the index the adapter reports as chosen. Choice 0,
                // Silent, is applied at once, and it is the only branch that writes the
                // "ct_sound_type" preference.
                if(adapter.lastClicked == 0)
                {
                    soundType = adapter.lastClicked;

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("ct_sound_type", adapter.lastClicked);
                    editor.apply();

                    // For example, code 0 gives "Silent" here and "None" as the sound label.
                    soundTypeText.setText(soundTypeNames[soundType]);
                    alarmSoundText.setText("None");
                }
                else if(adapter.lastClicked == 1)
                {
                    // Type and the default sound are set before the picker opens. If the picker
                    // is cancelled, the labels are rebuilt from these values.
                    soundType = adapter.lastClicked;
                    soundTypeText.setText(soundTypeNames[adapter.lastClicked]);
                    soundTitle = "Alert Soft";
                    soundUri = "android.resource://com.caltalia.alarmtimer.pro/raw/alert_soft";
                    songPosition = 0;
                    alarmSoundText.setText("Alert Soft");

                    // The picker answers with request code 103. Its cancel result rebuilds the
                    // labels from the defaults set just above.
                    pickAlarmSong();
                }
                else if(adapter.lastClicked == 2)
                {
                    // Music and ringtone leave soundType unchanged here. The new type is stored
                    // only when their picker returns RESULT_OK.
                    requestMusicPermission();
                }
                else if(adapter.lastClicked == 3)
                {
                    requestRingtonePermission();
                }
                // The dialog closes for every choice, while a picker or permission request started
                // above carries on by itself.
                dialog.dismiss();
                setSystemUiFlags();
            });
            dialog.show();
        });

        // Tapping the sound name reopens the chooser for the current type, and for Silent it only
        // rewrites "None".
        alarmSoundText.setOnClickListener(v -> {
            UiHelper.hapticClick(this);
            if(soundType == 0)
            {
                alarmSoundText.setText("None");
            }
            else if(soundType == 1)
            {
                pickAlarmSong();
            }
            else if(soundType == 2)
            {
                requestMusicPermission();
            }
            else if(soundType == 3)
            {
                requestRingtonePermission();
            }
        });

        snoozeByText.setOnClickListener(v -> {
            UiHelper.hapticClick(this);
            // The four entries sit at indices 0 to 3, which are the snoozeType codes themselves.
            showOptionDialog("Snooze alarm by", new String[]{"No snooze", "On-Screen button", "Volume buttons", "Solve Math Problem"}, snoozeType);
        });

        snoozeDurationText.setOnClickListener(v -> {
            UiHelper.hapticClick(this);
            // Sixty entries at indices 0 to 59, so the stored index is the minute count minus one;
            // index 7 means "8 minutes".
            showOptionDialog("Snooze duration", new String[]{"1  minute", "2  minutes", "3  minutes", "4  minutes", "5  minutes", "6  minutes", "7  minutes", "8  minutes", "9  minutes", "10  minutes", "11  minutes", "12  minutes", "13  minutes", "14  minutes", "15  minutes", "16  minutes", "17  minutes", "18  minutes", "19  minutes", "20  minutes", "21  minutes", "22  minutes", "23  minutes", "24  minutes", "25  minutes", "26  minutes", "27  minutes", "28  minutes", "29  minutes", "30  minutes",
            "31  minutes", "32  minutes", "33  minutes", "34  minutes", "35  minutes", "36  minutes", "37  minutes", "38  minutes", "39  minutes", "40  minutes", "41  minutes", "42  minutes", "43  minutes", "44  minutes", "45  minutes", "46  minutes", "47  minutes", "48  minutes", "49  minutes", "50  minutes", "51  minutes", "52  minutes", "53  minutes", "54  minutes", "55  minutes", "56  minutes", "57  minutes", "58  minutes", "59  minutes", "60  minutes"}, snoozeDuration);
        });

        autoSnoozeDurationText.setOnClickListener(v -> {
            UiHelper.hapticClick(this);
            // Forty-one entries at indices 0 to 40; updateAutoSnoozeText rebuilds each label from
            // the index by ranges instead of reading this array.
            showOptionDialog("Auto-snooze duration", new String[]{"Never", "1  second", "2  seconds", "3  seconds", "4  seconds", "5  seconds", "6  seconds", "7  seconds", "8  seconds", "9  seconds", "10  seconds", "15  seconds", "20  seconds", "25  seconds", "30  seconds", "35  seconds", "40  seconds", "45  seconds", "50  seconds", "55  seconds", "1  minute", "2  minutes", "3  minutes", "4  minutes", "5  minutes", "6  minutes", "7  minutes", "8  minutes", "9  minutes", "10  minutes", "15  minutes", "20  minutes", "25  minutes", "30  minutes", "35  minutes", "40  minutes", "45  minutes", "50  minutes", "55  minutes", "60  minutes", "90  minutes"}, autoSnoozeDuration);
        });

        reduceSnoozesByText.setOnClickListener(v -> {
            UiHelper.hapticClick(this);
            // Eleven entries, so the index equals the minutes, with 0 meaning "Never".
            showOptionDialog("Reduce snoozes by", new String[]{"Never", "1  minute", "2  minutes", "3  minutes", "4  minutes", "5  minutes", "6  minutes", "7  minutes", "8  minutes", "9  minutes", "10  minutes"}, reduceSnoozesBy);
        });

        maxSnoozesText.setOnClickListener(v -> {
            UiHelper.hapticClick(this);
            // Thirty-one entries whose index is the count itself, with 0 meaning "Unlimited".
            showOptionDialog("Max snoozes", new String[]{"Unlimited", "1  time", "2  times", "3  times", "4  times", "5  times", "6  times", "7  times", "8  times", "9  times", "10  times", "11  times", "12  times", "13  times", "14  times", "15  times", "16  times", "17  times", "18  times", "19  times", "20  times", "21  times", "22  times", "23  times", "24  times", "25  times", "26  times", "27  times", "28  times", "29  times", "30  times"}, maxSnoozes);
        });

        dismissAlarmByText.setOnClickListener(v -> {
            UiHelper.hapticClick(this);
            // Three entries at indices 0 to 2, matching the dismissType codes.
            showOptionDialog("Dismiss alarm by", new String[]{"On-Screen button", "Volume buttons", "Solve Math Problem"}, dismissType);
        });

        autoDismissDurationText.setOnClickListener(v -> {
            UiHelper.hapticClick(this);
            // Same forty-one entries as auto-snooze, decoded by the same ranges in
            // updateAutoDismissText.
            showOptionDialog("Auto-dismiss duration", new String[]{"Never", "1  second", "2  seconds", "3  seconds", "4  seconds", "5  seconds", "6  seconds", "7  seconds", "8  seconds", "9  seconds", "10  seconds", "15  seconds", "20  seconds", "25  seconds", "30  seconds", "35  seconds", "40  seconds", "45  seconds", "50  seconds", "55  seconds", "1  minute", "2  minutes", "3  minutes", "4  minutes", "5  minutes", "6  minutes", "7  minutes", "8  minutes", "9  minutes", "10  minutes", "15  minutes", "20  minutes", "25  minutes", "30  minutes", "35  minutes", "40  minutes", "45  minutes", "50  minutes", "55  minutes", "60  minutes", "90  minutes"}, autoDismissDuration);
        });

        timeToMaxVolumeText.setOnClickListener(v -> {
            UiHelper.hapticClick(this);
            // Twenty-six entries at indices 0 to 25, which updateTimeToMaxVolumeText turns back
            // into seconds or minutes.
            showOptionDialog("Time to max volume", new String[]{"5  seconds", "10  seconds", "15  seconds", "20  seconds", "25  seconds", "30  seconds", "35  seconds", "40  seconds", "45  seconds", "50  seconds", "55  seconds", "60  seconds", "90  seconds", "2  minutes", "3  minutes", "4  minutes", "5  minutes", "6  minutes", "7  minutes", "8  minutes", "9  minutes", "10  minutes", "15  minutes", "20  minutes", "25  minutes", "30  minutes"}, timeToMaxVolume);
        });


        //Set up listeners for Switches/seekbar
        maxVolumeSeekBar.setOnSeekBarChangeListener(new AlarmSeekListener(this));

        // The switch is read directly instead of using isChecked; both give the same state.
        crescendoSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UiHelper.hapticClick(this);
            crescendoEnabled = crescendoSwitch.isChecked() ? 1 : 0;
        });

        vibrateSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UiHelper.hapticClick(this);
            vibrateEnabled = vibrateSwitch.isChecked() ? 1 : 0;
        });

        previewButton.setOnClickListener(v -> {
            UiHelper.hapticClick(this);

            // Same empty-name rule as saveAlarm, so the preview shows the name that would be
            // saved.
            String strName = alarmNameEdit.getText().toString().trim();

            if(strName.isEmpty())
            {
                strName = "Alarm";
            }

            alarmName = strName;

            //Store this alarm in the database under the preview ID 99, then display it
            Alarm alarm = new Alarm(99, escapeQuotes(alarmName), 1, Calendar.getInstance().getTimeInMillis(), alarmHour, alarmMinute,
                                                        sundayOn, mondayOn, tuesdayOn, wednesdayOn, thursdayOn, fridayOn, saturdayOn,
                                                        soundType, soundTitle, soundUri, snoozeType, snoozeDuration, autoSnoozeDuration,
                                                        reduceSnoozesBy, maxSnoozes, dismissType, autoDismissDuration, crescendoEnabled,
                                                        timeToMaxVolume, maxVolume, vibrateEnabled, 0, songPosition, snoozeMathProblems, snoozeMathLevel, dismissMathProblems, dismissMathLevel, 0, 0);

            // Every preview is saved under the same id 99, together with the current time and the
            // current fields.
            alarmDatabase.save(alarm);

            // ShowAlarmActivity is given only the id and reads the alarm back from the database.
            Intent intent = new Intent(this, ShowAlarmActivity.class);
            intent.putExtra("Alarm_Id", (long) 99);
            startActivity(intent);
        });

        //Scale and fade the FAB as the ScrollView scrolls
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Below 100 pixels the FAB grows to full size and opacity. From 100 to 399 it is set
            // smaller. Above 700 it is set smallest. Between 400 and 700 no new animation starts,
            // so the last state stays; at scrollY 500 the FAB keeps whatever scale it had. The
            // listener is only set from API 23.
            scrollView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) ->
                                                 {
                if(scrollY < 100)
                {
                    fabButton.animate().scaleX(1.28f).scaleY(1.28f).alpha(1f).setDuration(200).start();
                }
                else if(scrollY < 400)
                {
                    fabButton.animate().scaleX(1.15f).scaleY(1.15f).alpha(.95f).setDuration(100).start();
                }
                else if(scrollY > 700)
                {
                    fabButton.animate().scaleX(1.09f).scaleY(1.09f).alpha(0.9f).setDuration(100).start();
                }
            });
        }
        // Applies the dim or normal system bar setting once the screen is built.
        setSystemUiFlags();
    }

    /**
     * Builds the alarm from the fields, writes it and finishes. A repeating alarm keeps today's
     * date at the chosen time. A one-time alarm is moved to tomorrow if that moment has passed.
     * Existing alarms are first passed to AlarmScheduler.schedule with their previous time and
     * then updated. New ones get a random id. AlarmScheduler.rescheduleAlarms runs after every
     * save.
     */
    public final void saveAlarm()
    {

        UiHelper.hapticClick(this);

        // An empty or blank name becomes "Alarm"; surrounding spaces are always trimmed.
        String strName = alarmNameEdit.getText().toString().trim();

        if(strName.isEmpty())
        {
            strName = "Alarm";
        }
        alarmName = strName;

        // Only spinner mode reads the picker here. In clock mode the fields already hold the
        // dialog's last saved time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(!use24HourFormat)
            {
                alarmHour = timePicker.getHour();
                alarmMinute = timePicker.getMinute();
            }
        }
        else
        {
            if(!use24HourFormat)
            {
                alarmHour = timePicker.getCurrentHour();
                alarmMinute = timePicker.getCurrentMinute();
            }
        }

        //Set start time
        Calendar calendar = Calendar.getInstance();
        // Today's date is kept and the seconds and milliseconds are zeroed, so the time lands
        // exactly on the minute.
        calendar.set(Calendar.HOUR_OF_DAY, alarmHour);
        calendar.set(Calendar.MINUTE, alarmMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Read before any update, so in the edit branches it still holds the previous hour, minute
        // and time. For a new alarm the result is not used.
        Alarm alarm = alarmDatabase.getAlarm(alarmId);

        // Any day flag set to 1 makes the alarm repeating.
        if(sundayOn == 1 || mondayOn == 1 || tuesdayOn == 1 || wednesdayOn == 1 || thursdayOn == 1 || fridayOn == 1 || saturdayOn == 1)
        {
            if(alarmId != 0)
            {
                // The previous hour and minute are rebuilt on today's date, in the same way as the
                // new start time.
                Calendar oldCalendar = Calendar.getInstance();
                oldCalendar.set(Calendar.HOUR_OF_DAY, alarm.hour);
                oldCalendar.set(Calendar.MINUTE, alarm.minute);
                oldCalendar.set(Calendar.SECOND, 0);
                oldCalendar.set(Calendar.MILLISECOND, 0);

                // The old time is handed to the scheduler before updateAlarm writes the new
                // values.
                AlarmScheduler.schedule(alarmId, oldCalendar.getTimeInMillis(), true, true, this);
                updateAlarm(alarmId, calendar.getTimeInMillis());
            }
            else
            {
                // A new alarm gets a nine-digit random id from generateRandomId.
                insertAlarm(generateRandomId(), calendar.getTimeInMillis());
            }
        }
        else
        {
            // For a one-time alarm a passed time moves to tomorrow. At 09:30, an alarm for 08:00
            // becomes 08:00 the next day, while 10:00 stays today.
            if(calendar.before(Calendar.getInstance()))
            {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            if(alarmId != 0)
            {
                // A one-time alarm passes its stored absolute time rather than a rebuilt one.
                AlarmScheduler.schedule(alarmId, alarm.time, false, true, this);
                updateAlarm(alarmId, calendar.getTimeInMillis());
            }
            else
            {
                insertAlarm(generateRandomId(), calendar.getTimeInMillis());
            }
        }
        // Rescheduling runs after the write, so it sees the saved row, and finish follows.
        AlarmScheduler.rescheduleAlarms(this, true);
        finish();
    }

    /**
     * Maps soundType 0 to 3 onto the type label and picks the sound label. Silent shows "None",
     * and the other types show soundTitle. Other values leave both labels unchanged.
     */
    public final void updateSoundTypeText()
    {
        if(soundType == 0)
        {
            soundTypeText.setText("Silent");
            alarmSoundText.setText("None");
        }
        else if(soundType == 1)
        {
            soundTypeText.setText("Alarm");
            alarmSoundText.setText(soundTitle);
        }
        else if(soundType == 2)
        {
            soundTypeText.setText("Music");
            alarmSoundText.setText(soundTitle);
        }
        else if(soundType == 3)
        {
            soundTypeText.setText("Ringtone");
            alarmSoundText.setText(soundTitle);
        }
    }

    /**
     * Doubles each single quote, the form SQL uses for a quote inside a string literal. "Mom's"
     * becomes "Mom''s". Null, empty and quote-free strings come back unchanged.
     */
    public final String escapeQuotes(String s)
    {
        if(s != null && s.length() > 0 && s.contains("'"))
        {
            s = s.replaceAll("'", "''");
        }
        return s;
    }

    /**
     * Builds the row from the current fields with the given id and start time. The third argument
     * is 1 here, as it is in updateAlarm and the preview.
     */
    public final void insertAlarm(long id, long time)
    {
        Alarm alarm = new Alarm(id, escapeQuotes(alarmName), 1, time, alarmHour, alarmMinute,
                                                                    sundayOn, mondayOn, tuesdayOn, wednesdayOn, thursdayOn, fridayOn, saturdayOn,
                                                                    soundType, soundTitle, soundUri, snoozeType, snoozeDuration, autoSnoozeDuration,
                                                                    reduceSnoozesBy, maxSnoozes, dismissType, autoDismissDuration, crescendoEnabled,
                                                                    timeToMaxVolume, maxVolume, vibrateEnabled, 0, songPosition, snoozeMathProblems, snoozeMathLevel, dismissMathProblems, dismissMathLevel, 0, 0);

        alarmDatabase.save(alarm);
    }

    /**
     * Shows a single-choice list and applies the saved index to the field picked by the title. The
     * title string is the key of the switch below, so every caller's title must match a case
     * exactly, or saving only closes the dialog. The two method lists use the small layout and all
     * others the large one.
     */
    public final void showOptionDialog(String title, String [] arrayList, int initialValue)
    {
        Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Custom layout
        if(title.equals("Snooze alarm by") || title.equals("Dismiss alarm by"))
        {
            dialog.setContentView(R.layout.dialog_listview);
        }
        else
        {
            dialog.setContentView(R.layout.dialog_listview_large);
        }
        //Set transparent background
        if(dialog.getWindow() != null)
        {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView textViewTitle = dialog.findViewById(R.id.dialog_listview_title);
        textViewTitle.setText(title);
        ChoiceListAdapter adapter = new ChoiceListAdapter(this, arrayList, initialValue);
        TextView saveButton = dialog.findViewById(R.id.dialog_listview_save);
        TextView cancelButton = dialog.findViewById(R.id.dialog_listview_cancel);
        ListView listView = dialog.findViewById(R.id.dialog_listview_list);
        listView.setAdapter(adapter);
        // Scrolls the list so the current choice is in view; in long lists such as 60 minutes it
        // would otherwise start at the top.
        listView.setSelection(initialValue);

        cancelButton.setOnClickListener(v -> {
            UiHelper.hapticClick(this);
            dialog.dismiss();
            setSystemUiFlags();
        });

        saveButton.setOnClickListener(v -> {
            UiHelper.hapticClick(this);
            // Each duration case stores the raw index and refreshes its label through the matching
            // update method.
            switch(title)
            {
                case "Snooze duration":
                    snoozeDuration = adapter.lastClicked;
                    updateSnoozeDurationText();
                    break;
                case "Auto-snooze duration":
                    autoSnoozeDuration = adapter.lastClicked;
                    updateAutoSnoozeText();
                    break;
                case "Reduce snoozes by":
                    reduceSnoozesBy = adapter.lastClicked;
                    updateReduceSnoozesText();
                    break;
                case "Max snoozes":
                    maxSnoozes = adapter.lastClicked;
                    updateMaxSnoozesText();
                    break;
                case "Auto-dismiss duration":
                    autoDismissDuration = adapter.lastClicked;
                    updateAutoDismissText();
                    break;
                case "Time to max volume":
                    timeToMaxVolume = adapter.lastClicked;
                    updateTimeToMaxVolumeText();
                    break;
                case "Dismiss alarm by":
                    // Volume buttons cannot both snooze and dismiss. Dismiss index 1 is refused
                    // while snoozeType is 2, and snooze index 2 is refused while dismissType is 1.
                    if(adapter.lastClicked == 1 && snoozeType == 2)
                    {
                        Toast toast = Toast.makeText(this, "You have already selected 'Volume buttons' for 'Snooze alarm by' option.\n\nPlease select another method!", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, -78);
                        toast.show();

                        // Returning here skips the dismiss call, so the dialog stays open for
                        // another choice.
                        return;
                    }
                    else
                    {
                        if(adapter.lastClicked == 2)
                        {
                            // The math choice does not set dismissType yet. It becomes 2 only when
                            // the settings screen returns RESULT_OK.
                            launchDismissMathSettings();
                        }
                        else
                        {
                            dismissType = adapter.lastClicked;
                            updateDismissTypeText();
                        }
                    }
                    break;
                case "Snooze alarm by":
                    if(adapter.lastClicked == 2 && dismissType == 1)
                    {
                        Toast toast = Toast.makeText(this, "You have already selected 'Volume buttons' for 'Dismiss alarm by' option.\n\nPlease select another method!", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, -144);
                        toast.show();

                        return;
                    }
                    else
                    {
                        if(adapter.lastClicked == 3)
                        {
                            // Likewise snoozeType becomes 3 only after an OK result, so a cancel
                            // keeps the previous method.
                            launchSnoozeMathSettings();
                        }
                        else
                        {
                            snoozeType = adapter.lastClicked;
                            updateSnoozeTypeText();
                        }
                    }
                    break;
            }
            dialog.dismiss();
            setSystemUiFlags();
        });
        dialog.show();
    }

    /**
     * Writes every field over the row with the given id, using the same argument order as
     * insertAlarm plus the two end times.
     */
    public final void updateAlarm(long id, long time)
    {
        alarmDatabase.update(id, escapeQuotes(alarmName), 1, time, alarmHour, alarmMinute,
                sundayOn, mondayOn, tuesdayOn, wednesdayOn, thursdayOn, fridayOn, saturdayOn,
                soundType, soundTitle, soundUri, snoozeType, snoozeDuration, autoSnoozeDuration,
                reduceSnoozesBy, maxSnoozes, dismissType, autoDismissDuration, crescendoEnabled,
                timeToMaxVolume, maxVolume, vibrateEnabled, 0, songPosition, snoozeMathProblems, snoozeMathLevel, dismissMathProblems, dismissMathLevel, snoozeEndTime, dismissEndTime);
    }

    /**
     * From API 23 without storage read permission, both branches request it with code 75, and
     * onRequestPermissionsResult then opens the music picker. Otherwise the picker opens at once.
     */
    public final void requestMusicPermission()
    {
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
            {
                ActivityCompat.requestPermissions(AddAlarmActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 75);
            }
            else
            {
                //Request permission
                ActivityCompat.requestPermissions(AddAlarmActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 75);
            }
        }
        else
        {
            pickMusic();
        }
    }

    /**
     * Same flow as requestMusicPermission, with code 76 leading to pickRingtone.
     */
    public final void requestRingtonePermission()
    {
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED))
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
            {
                ActivityCompat.requestPermissions(AddAlarmActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 76);
            }
            else
            {
                //Request permission
                ActivityCompat.requestPermissions(AddAlarmActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 76);
            }
        }
        else
        {
            pickRingtone();
        }
    }

    /**
     * Dims the system bars when PrefsStore says so and clears the flags otherwise. It is reapplied
     * after dialogs close and when another activity returns a result.
     */
    public final void setSystemUiFlags()
    {
        if(PrefsStore.isDimSystemBars(this))
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        else
        {
            getWindow().getDecorView().setSystemUiVisibility(0);
        }
    }

    /**
     * Sends the current dismiss math count and level as strings and waits on request code 134.
     */
    public final void launchDismissMathSettings()
    {
        Intent intent = new Intent(this, SetMathProblemValuesActivity.class);
        intent.putExtra("id", "ADD_AL_DISMISS");
        intent.putExtra("num", String.valueOf(dismissMathProblems));
        intent.putExtra("level", String.valueOf(dismissMathLevel));
        startActivityForResult(intent, 134);
    }

    /**
     * Sends the current snooze math count and level as strings and waits on request code 133.
     */
    public final void launchSnoozeMathSettings()
    {
        Intent intent = new Intent(this, SetMathProblemValuesActivity.class);
        intent.putExtra("id", "ADD_AL_SNOOZE");
        intent.putExtra("num", String.valueOf(snoozeMathProblems));
        intent.putExtra("level", String.valueOf(snoozeMathLevel));
        startActivityForResult(intent, 133);
    }

    /**
     * Opens the picker with id "UNO" and the current songPosition, and waits on request code 103.
     */
    public final void pickAlarmSong()
    {
        Intent intent = new Intent(this, PickSongsFromPhoneActivity.class);
        intent.putExtra("id", "UNO");
        intent.putExtra("position", String.valueOf(songPosition));
        startActivityForResult(intent, 103);
    }

    /**
     * Opens the picker with id "TRES" and no position, and waits on request code 114.
     */
    public final void pickRingtone()
    {
        Intent intent = new Intent(this, PickSongsFromPhoneActivity.class);
        intent.putExtra("id", "TRES");
        startActivityForResult(intent, 114);
    }

    /**
     * Each request code matches one launcher: 103 alarm sounds, 113 music, 114 ringtone, 133
     * snooze math and 134 dismiss math. RESULT_OK stores the returned values and sets the matching
     * type. RESULT_CANCELED only rebuilds the labels from the unchanged fields.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        setSystemUiFlags();
        if(requestCode == 103) //User is selecting alarm
        {
            if(resultCode == RESULT_OK)
            {
                // The type is set only now, so backing out of the picker never leaves a type
                // without a chosen sound.
                soundType = 1;
                soundTitle = data.getStringExtra("al_alarm_title");
                soundUri = data.getStringExtra("al_alarm_uri");
                String strSongPosition = data.getStringExtra("alarm_position");
                if(strSongPosition != null)
                {
                    // A missing position keeps the old songPosition.
                    songPosition = Integer.parseInt(strSongPosition);
                }
                soundTypeText.setText("Alarm");
                alarmSoundText.setText(soundTitle);
            }
            else if(resultCode == RESULT_CANCELED)
            {
                // After the sound type dialog chose "Alarm", the fields already hold the default
                // sound, so the labels show it.
                updateSoundTypeText();
            }
        }
        else if(requestCode == 113) //User is selecting music
        {
            if(resultCode == RESULT_OK)
            {
                soundType = 2;
                soundTitle = data.getStringExtra("al_song_title");
                soundUri = data.getStringExtra("al_song_uri");
                soundTypeText.setText("Music");
                alarmSoundText.setText(soundTitle);
            }
            else if(resultCode == RESULT_CANCELED)
            {
                updateSoundTypeText();
            }
        }
        else if(requestCode == 114) //User is selecting ringtone
        {
            if(resultCode == RESULT_OK)
            {
                soundType = 3;
                soundTitle = data.getStringExtra("al_ringtone_title");
                soundUri = data.getStringExtra("al_ringtone_uri");
                soundTypeText.setText("Ringtone");
                alarmSoundText.setText(soundTitle);
            }
            else if(resultCode == RESULT_CANCELED)
            {
                updateSoundTypeText();
            }
        }
        else if(requestCode == 133) //User is selecting snooze math
        {
            if(resultCode == RESULT_OK)
            {
                // Each math value is parsed only when present, so a missing extra keeps the
                // previous count or level.
                snoozeType = 3;
                String strNumProbs = data.getStringExtra("num");
                if(strNumProbs != null)
                {
                    snoozeMathProblems = Integer.parseInt(strNumProbs);
                }

                String strMathLevel = data.getStringExtra("level");
                if(strMathLevel != null)
                {
                    snoozeMathLevel = Integer.parseInt(strMathLevel);
                }
                updateSnoozeTypeText();
            }
            else if(resultCode == RESULT_CANCELED)
            {
                // A cancel keeps the old snoozeType. For a non-math type the update also resets
                // the math values to 1.
                updateSnoozeTypeText();
            }
        }
        else if(requestCode == 134) //User is selecting dismiss math
        {
            if(resultCode == RESULT_OK)
            {
                dismissType = 2;
                String strNumProbs = data.getStringExtra("num");
                if(strNumProbs != null)
                {
                    dismissMathProblems = Integer.parseInt(strNumProbs);
                }

                String strMathLevel = data.getStringExtra("level");
                if(strMathLevel != null)
                {
                    dismissMathLevel = Integer.parseInt(strMathLevel);
                }
                updateDismissTypeText();
            }
            else if(resultCode == RESULT_CANCELED)
            {
                updateDismissTypeText();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Code 75 continues to the music picker and 76 to the ringtone picker once permission is
     * granted. A denial shows two toasts and restores the type label from the unchanged soundType.
     * Any other code also restores the label and goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if(requestCode == 75) //For picking music from phone
        {
            if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                // The permission is checked again before the picker opens, so an empty or denied
                // result never reaches it.
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(this, "Permission granted!", Toast.LENGTH_LONG).show();
                    pickMusic();
                }
            }
            else
            {
                Toast.makeText(this, "Permission was NOT granted!", Toast.LENGTH_SHORT).show();
                Toast.makeText(this, "Storage permission is needed to select and set music from music library", Toast.LENGTH_LONG).show();
                // The sound type dialog may have left another label showing, so the label is
                // rebuilt from the stored type.
                soundTypeText.setText(soundTypeNames[soundType]);
            }
        }
        else if(requestCode == 76) //For picking ringtone
        {
            if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(this, "Permission granted!", Toast.LENGTH_LONG).show();
                    pickRingtone();
                }
            }
            else
            {
                Toast.makeText(this, "Permission was NOT granted!", Toast.LENGTH_SHORT).show();
                Toast.makeText(this, "Storage permission is needed to select and set ringtone", Toast.LENGTH_LONG).show();
                soundTypeText.setText(soundTypeNames[soundType]);
            }
        }
        else
        {
            soundTypeText.setText(soundTypeNames[soundType]);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Records 2 as the app position each time this screen comes to the front.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        PrefsStore.setAppPosition(2, this);
    }

    /**
     * With the screen on, 20 is recorded unless AlertSettings.screenState is 1, 3 or 4. With the
     * screen off, 20 is recorded only when it is 4. This runs before the superclass onStop.
     */
    @Override
    public void onStop()
    {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if(powerManager != null && powerManager.isScreenOn())
        {
            if(AlertSettings.screenState != 1 && AlertSettings.screenState != 3 && AlertSettings.screenState != 4)
            {
                PrefsStore.setAppPosition(20, this);
            }
        }
        else if(AlertSettings.screenState == 4)
        {
            PrefsStore.setAppPosition(20, this);
        }
        super.onStop();
    }

    /**
     * Opens the picker with id "DOS" and waits on request code 113.
     */
    public final void pickMusic()
    {
        Intent intent = new Intent(this, PickSongsFromPhoneActivity.class);
        intent.putExtra("id", "DOS");
        startActivityForResult(intent, 113);
    }

    /**
     * Joins three random numbers from 100 to 999 into one nine-digit id. Since none has a leading
     * zero, 123, 456 and 789 give 123456789, and every result lies between 100100100 and
     * 999999999.
     */
    public final long generateRandomId()
    {
        Random random = new Random();

        int randomNumOne = random.nextInt((999 - 100) + 1) + 100;
        int randomNumTwo = random.nextInt((999 - 100) + 1) + 100;
        int randomNumThree = random.nextInt((999 - 100) + 1) + 100;

        return Long.valueOf(String.format(Locale.US, "%d%d%d", randomNumOne, randomNumTwo, randomNumThree));
    }

    /**
     * Turns the list index from the auto-dismiss dialog back into its label by ranges. 0 is
     * "Never", 1 to 10 are seconds, 11 to 19 are 15 to 55 seconds, 20 is one minute, 21 to 29 are
     * 2 to 10 minutes, 30 to 39 are 15 to 60 minutes and 40 is 90 minutes. Other values leave the
     * label unchanged.
     */
    public final void updateAutoDismissText()
    {
        if(autoDismissDuration == 0)
        {
            autoDismissDurationText.setText("Never");
        }
        else if(autoDismissDuration == 1)
        {
            autoDismissDurationText.setText(String.format(Locale.US, "%d second", autoDismissDuration));
        }
        else if(autoDismissDuration >= 2 && autoDismissDuration <= 10)
        {
            autoDismissDurationText.setText(String.format(Locale.US, "%d seconds", autoDismissDuration));
        }
        else if(autoDismissDuration >= 11 && autoDismissDuration <= 20)
        {
            // Steps of 5 seconds past 10: index 15 gives 15 + 5 × 4 = 35 seconds.
            int timeInSeconds = autoDismissDuration + ((autoDismissDuration - 10) * 4);

            if(autoDismissDuration == 20)
            {
                autoDismissDurationText.setText(String.format(Locale.US, "%d minute", 1));
            }
            else
            {
                autoDismissDurationText.setText(String.format(Locale.US, "%d seconds", timeInSeconds));
            }
        }
        else if(autoDismissDuration >= 21 && autoDismissDuration <= 29)
        {
            // Index 21 gives 2 minutes and index 29 gives 10 minutes.
            int timeInMinutes = autoDismissDuration - 19;

            autoDismissDurationText.setText(String.format(Locale.US, "%d minutes", timeInMinutes));
        }
        else if(autoDismissDuration >= 30 && autoDismissDuration <= 39)
        {
            // Five-minute steps: index 30 gives (30 − 27) × 5 = 15 minutes, and index 39 gives 60.
            int timeInMinutes = autoDismissDuration - 27;

            autoDismissDurationText.setText(String.format(Locale.US, "%d minutes", timeInMinutes * 5));
        }
        else if(autoDismissDuration == 40)
        {
            autoDismissDurationText.setText(String.format(Locale.US, "%d minutes", 90));
        }
    }

    /**
     * Uses the same index ranges as updateAutoDismissText, because both dialogs offer the same
     * list; index 25 gives 25 − 19 = 6 minutes.
     */
    public final void updateAutoSnoozeText()
    {
        if(autoSnoozeDuration == 0)
        {
            autoSnoozeDurationText.setText("Never");
        }
        else if(autoSnoozeDuration == 1)
        {
            autoSnoozeDurationText.setText(String.format(Locale.US, "%d second", autoSnoozeDuration));
        }
        else if(autoSnoozeDuration >= 2 && autoSnoozeDuration <= 10)
        {
            autoSnoozeDurationText.setText(String.format(Locale.US, "%d seconds", autoSnoozeDuration));
        }
        else if(autoSnoozeDuration >= 11 && autoSnoozeDuration <= 20)
        {
            int timeInSeconds = autoSnoozeDuration + ((autoSnoozeDuration - 10) * 4);

            if(autoSnoozeDuration == 20)
            {
                autoSnoozeDurationText.setText(String.format(Locale.US, "%d minute", 1));
            }
            else
            {
                autoSnoozeDurationText.setText(String.format(Locale.US, "%d seconds", timeInSeconds));
            }
        }
        else if(autoSnoozeDuration >= 21 && autoSnoozeDuration <= 29)
        {
            int timeInMinutes = autoSnoozeDuration - 19;

            autoSnoozeDurationText.setText(String.format(Locale.US, "%d minutes", timeInMinutes));
        }
        else if(autoSnoozeDuration >= 30 && autoSnoozeDuration <= 39)
        {
            int timeInMinutes = autoSnoozeDuration - 27;

            autoSnoozeDurationText.setText(String.format(Locale.US, "%d minutes", timeInMinutes * 5));
        }
        else if(autoSnoozeDuration == 40)
        {
            autoSnoozeDurationText.setText(String.format(Locale.US, "%d minutes", 90));
        }
    }

    /**
     * Sets the dismiss label and the visibility of the math icon. For codes 0 and 1 it also resets
     * the math count and level to 1, so a non-math alarm saves 1 and 1.
     */
    public final void updateDismissTypeText()
    {
        if(dismissType == 0)
        {
            dismissAlarmByText.setText("On-Screen button");
            dismissMathImage.setVisibility(View.INVISIBLE);
            dismissMathProblems = 1;
            dismissMathLevel = 1;
        }
        else if(dismissType == 1)
        {
            dismissAlarmByText.setText("Volume buttons");
            dismissMathImage.setVisibility(View.INVISIBLE);
            dismissMathProblems = 1;
            dismissMathLevel = 1;
        }
        else if(dismissType == 2)
        {
            dismissAlarmByText.setText("Solve Math Problem");
            dismissMathImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The index equals the count: 0 reads "Unlimited", 1 reads "1 time", and 5 reads "5 times".
     */
    public final void updateMaxSnoozesText()
    {
        if(maxSnoozes == 0)
        {
            maxSnoozesText.setText("Unlimited");
        }
        else if(maxSnoozes == 1)
        {
            maxSnoozesText.setText(String.format(Locale.US, "%d time", maxSnoozes));
        }
        else if(maxSnoozes > 1)
        {
            maxSnoozesText.setText(String.format(Locale.US, "%d times", maxSnoozes));
        }
    }

    /**
     * Both positive branches use the same format, so 3 reads "3 min. each time". Negative values
     * leave the label unchanged.
     */
    public final void updateReduceSnoozesText()
    {
        if(reduceSnoozesBy == 0)
        {
            reduceSnoozesByText.setText("Never");
        }
        else if(reduceSnoozesBy == 1)
        {
            reduceSnoozesByText.setText(String.format(Locale.US, "%d min. %s", reduceSnoozesBy, "each time"));
        }
        else if(reduceSnoozesBy > 1)
        {
            reduceSnoozesByText.setText(String.format(Locale.US, "%d min. %s", reduceSnoozesBy, "each time"));
        }
    }

    /**
     * Sets the snooze label and the math icon's visibility for codes 0 to 3. The three non-math
     * codes also reset the math count and level to 1.
     */
    public final void updateSnoozeTypeText()
    {
        if(snoozeType == 0)
        {
            snoozeByText.setText("No snooze");
            snoozeMathImage.setVisibility(View.INVISIBLE);
            snoozeMathProblems = 1;
            snoozeMathLevel = 1;
        }
        else if(snoozeType == 1)
        {
            snoozeByText.setText("On-Screen button");
            snoozeMathImage.setVisibility(View.INVISIBLE);
            snoozeMathProblems = 1;
            snoozeMathLevel = 1;
        }
        else if(snoozeType == 2)
        {
            snoozeByText.setText("Volume buttons");
            snoozeMathImage.setVisibility(View.INVISIBLE);
            snoozeMathProblems = 1;
            snoozeMathLevel = 1;
        }
        else if(snoozeType == 3)
        {
            snoozeByText.setText("Solve Math Problem");
            snoozeMathImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The index is one less than the minutes: 0 reads "1 minute", and the default 8 reads "9
     * minutes".
     */
    public final void updateSnoozeDurationText()
    {
        if(snoozeDuration == 0)
        {
            snoozeDurationText.setText(String.format(Locale.US, "%d minute", snoozeDuration + 1));
        }
        else if(snoozeDuration >= 1)
        {
            snoozeDurationText.setText(String.format(Locale.US, "%d minutes", snoozeDuration + 1));
        }
    }

    /**
     * Turns the index from the time-to-max-volume dialog back into a label. 0 to 11 count up in
     * 5-second steps, so index 3 is 20 seconds. 12 is 90 seconds, 13 to 21 are 2 to 10 minutes,
     * and 22 to 25 are 15 to 30 minutes.
     */
    public final void updateTimeToMaxVolumeText()
    {
        if(timeToMaxVolume >= 0 && timeToMaxVolume <= 11)
        {
            timeToMaxVolumeText.setText(String.format(Locale.US, "%d seconds", (5 + (timeToMaxVolume * 5))));
        }
        else if(timeToMaxVolume == 12)
        {
            timeToMaxVolumeText.setText(String.format(Locale.US, "%d seconds", 90));
        }
        else if(timeToMaxVolume >= 13 && timeToMaxVolume <= 21)
        {
            timeToMaxVolumeText.setText(String.format(Locale.US, "%d minutes", (timeToMaxVolume - 11)));
        }
        else if(timeToMaxVolume >= 22 && timeToMaxVolume <= 25)
        {
            // Index 23 gives 10 + (23 − 21) × 5 = 20 minutes.
            timeToMaxVolumeText.setText(String.format(Locale.US, "%d minutes", 10 + ((timeToMaxVolume - 21) * 5)));
        }
    }
}
