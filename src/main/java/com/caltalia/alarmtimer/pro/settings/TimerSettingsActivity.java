/*
 * Edits the settings of a single countdown timer record, id 1, in the app's database, and also
 * keeps preset durations and the interval-timer mode flag in the default shared preferences.
 * onCreate either inserts a default record when the timer table is empty or loads record 1 into
 * the fields and labels, then wires the listeners. Each listener saves its change as soon as it is
 * made, either through the database helper, through raw UPDATE statements, or through preferences.
 * A sound choice passes through a type dialog, a storage permission request with code 73 or 74,
 * and a picker activity whose results arrive in onActivityResult under codes 101, 111 and 112. The
 * fields soundType, alarmPosition and repeatKey carry state between dialogs and callbacks, and
 * repeatKey must be set before the repeat dialog's OK handler runs.
 */
package com.caltalia.alarmtimer.pro.settings;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.util.UiHelper;

import app.alarm.ui.AlertSettings;
import app.alarm.data.AlarmDatabase;
import app.timer.model.IntervalData;
import app.alarm.list.ChoiceListAdapter;
import app.alarm.model.PrefsStore;
import app.alarm.model.TimerConfig;
import app.util.TimeUtils;

import com.caltalia.alarmtimer.pro.PickSongsFromPhoneActivity;
import com.caltalia.alarmtimer.pro.R;
import com.caltalia.alarmtimer.pro.interval_timer.IntervalTimerListsActivity;
import com.caltalia.alarmtimer.pro.service.IntervalService;
import com.caltalia.alarmtimer.pro.service.TimerService;

import java.util.Iterator;
import java.util.Locale;

public class TimerSettingsActivity extends AppCompatActivity {

    /**
     * Database helper obtained once in onCreate; every read and write in this class targets the
     * timer record with id 1 through it.
     */
    public AlarmDatabase dbHelper;
    public TextView soundTypeText;
    public TextView selectSoundText;
    public TextView defaultRingRepeatText;
    public TextView loopRepeatText;
    public TextView loopRingRepeatText;
    public Switch loopTimerSwitch;
    public Switch intervalTimerSwitch;
    public Switch vibrateSwitch;
    public ImageView leftArrow;
    public Button btnCustom1, btnCustom2, btnCustom3, btnSetIntervalTimer;
    public Dialog customAlarmeDialog;
    /**
     * Current sound type as an index into soundTypeOptions: 0 Silent, 1 Alarm, 2 Music, 3
     * Ringtone. It is replaced by the stored value when a record already exists.
     */
    public int soundType = 1;
    /**
     * Stored ring repeat count where 0 means Unlimited; because index i of defaultRepeatOptions
     * means i repeats, the value doubles as the dialog's list index, e.g. 3 selects "3  times".
     */
    public int defaultRingRepeat = 0;
    /**
     * Same scheme as defaultRingRepeat but over loopRepeatOptions, so valid values run from 0
     * (Unlimited) to 50.
     */
    public int loopRepeat = 0;
    /**
     * Ring count for loops, 1 to 10 with no Unlimited entry, so its list index is one less than
     * the value; the default 2 maps to index 1, "2  times".
     */
    public int loopRingRepeat = 2;
    /**
     * Position of the chosen alarm sound within the picker, sent to the picker as a string and
     * read back from its result.
     */
    public int alarmPosition = 0;
    /**
     * Tells the shared repeat dialog's OK handler which field and column to update; each repeat
     * label's click handler sets it just before calling showRepeatDialog.
     */
    public String repeatKey = "";

    /**
     * URI of the most recent pick; it starts at the bundled default sound and is overwritten by
     * each successful picker result.
     */
    public String alarmUri = "android.resource://com.caltalia.alarmtimer.pro/raw/alert_soft";
    public String defaultSoundTitle = "Alert Soft", soundTitle = "", lastSoundTitle = "Alert Soft";
    public String[] defaultRepeatOptions = {"Unlimited", "1  time", "2  times", "3  times", "4  times", "5  times", "6  times", "7  times", "8  times", "9  times", "10  times"};
    public String[] loopRepeatOptions = {"Unlimited", "1  time", "2  times", "3  times", "4  times", "5  times", "6  times", "7  times", "8  times", "9  times", "10  times", "11  times", "12  times", "13  times", "14  times", "15  times", "16  times", "17  times", "18  times", "19  times", "20  times", "21  times", "22  times", "23  times", "24  times", "25  times", "26  times", "27  times", "28  times", "29  times", "30  times", "31  times", "32  times", "33  times", "34  times", "35  times", "36  times", "37  times", "38  times", "39  times", "40  times", "41  times", "42  times", "43  times", "44  times", "45  times", "46  times", "47  times", "48  times", "49  times", "50  times"};
    public String[] ringRepeatOptions = {"1  time", "2  times", "3  times", "4  times", "5  times", "6  times", "7  times", "8  times", "9  times", "10  times"};
    /**
     * The order is significant: each label's index is the stored sound type value, and
     * soundTypeOptions[soundType] is used to restore the label.
     */
    public String[] soundTypeOptions = {"Silent", "Alarm", "Music", "Ringtone"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_settings);
        // Puts the value 2 into the static AlertSettings.screenState; onStop later compares this
        // same field against 1, 3 and 4.
        AlertSettings.screenState = 2;

        // A single helper instance is used for the activity's whole life, so getWritableDatabase
        // and close calls below all go through it.
        dbHelper = AlarmDatabase.getInstance(TimerSettingsActivity.this);
        soundTypeText = findViewById(R.id.txt_CT_set_sound_type);
        selectSoundText = findViewById(R.id.txt_CT_set_select_sound);
        defaultRingRepeatText = findViewById(R.id.txt_CT_set_default_ring_repeat);
        loopRepeatText = findViewById(R.id.txt_CT_set_loop_repeat);
        loopRingRepeatText = findViewById(R.id.txt_CT_set_loop_ring_repeat);
        loopTimerSwitch = findViewById(R.id.switch_CT_loop_timer);
        vibrateSwitch = findViewById(R.id.switch_CT_vibrate);
        intervalTimerSwitch = findViewById(R.id.switch_interval_timer);
        leftArrow = findViewById(R.id.img_CT_left_arrow);
        btnCustom1 = findViewById(R.id.btn_custom_1);
        btnCustom2 = findViewById(R.id.btn_custom_2);
        btnCustom3 = findViewById(R.id.btn_custom_3);
        btnSetIntervalTimer = findViewById(R.id.btn_set_interval_timer);

        // On an empty timer table a default record is inserted and the fields keep their
        // initializer values; none of the label, switch or preset code in the else branch runs on
        // that first visit.
        if (dbHelper.getTimerCount() == 0) {
            TimerConfig timerConfig = new TimerConfig(1, "Timer", 0, 1, "Alert Soft", "android.resource://com.caltalia.alarmtimer.pro/raw/alert_soft", 0, 120L, 120L, 120L, 0, 0, 0, 0, 2, 0, 0, 100);
            dbHelper.addTimer(timerConfig);
        } else {
            // The record is read by id 1, the same id that every update in this class appends to
            // its query.
            TimerConfig config = dbHelper.getTimerConfig(1);
            soundType = config.soundType;
            updateSoundTypeText();
            alarmPosition = config.alarmPosition;
            lastSoundTitle = config.soundTitle;
            selectSoundText.setText(lastSoundTitle);
            defaultRingRepeat = config.defaultRingRepeat;
            // Labels are built from the count: 0 shows Unlimited, 1 shows "1 time", and for
            // example 4 shows "4 times".
            if (defaultRingRepeat == 0) {
                defaultRingRepeatText.setText("Unlimited");
            } else if (defaultRingRepeat == 1) {
                defaultRingRepeatText.setText(String.format(Locale.US, "%d%s", defaultRingRepeat, " time"));
            } else {
                defaultRingRepeatText.setText(String.format(Locale.US, "%d%s", defaultRingRepeat, " times"));
            }
            // The switches are set here, before their listeners are registered further down, so
            // loading the stored state does not trigger a database write.
            loopTimerSwitch.setChecked(config.loopTimer == 1);
            loopRepeat = config.loopRepeat;
            if (loopRepeat == 0) {
                loopRepeatText.setText("Unlimited");
            } else if (loopRepeat == 1) {
                loopRepeatText.setText(String.format(Locale.US, "%d%s", loopRepeat, " time"));
            } else {
                loopRepeatText.setText(String.format(Locale.US, "%d%s", loopRepeat, " times"));
            }
            loopRingRepeat = config.loopRingRepeat;
            // Only counts of 1 or more change the label; with no Unlimited entry in this list, a
            // stored 0 leaves the label as the layout defines it.
            if (loopRingRepeat == 1) {
                loopRingRepeatText.setText(String.format(Locale.US, "%d%s", loopRingRepeat, " time"));
            } else if (loopRingRepeat > 1) {
                loopRingRepeatText.setText(String.format(Locale.US, "%d%s", loopRingRepeat, " times"));
            }
            // Any nonzero stored vibrate value counts as on.
            vibrateSwitch.setChecked(config.vibrate != 0);
            intervalTimerSwitch.setChecked(PrefsStore.isInterval(getApplicationContext()));
            // Each preset is stored as total seconds with 0 meaning unset, and is split back into
            // parts: 3725 gives 3725/3600 = 1 hour, (3725/60) mod 60 = 62 mod 60 = 2 minutes, and
            // 3725 mod 60 = 5 seconds. The hour part is taken mod 101.
            if (PrefsStore.getPresetCustomOne(this) != 0) {
                int res = PrefsStore.getPresetCustomOne(this);
                UiHelper.setCustomPresetLabel((res / 3600) % 101, (res / 60) % 60, res % 60, btnCustom1, btnCustom2, btnCustom3, 1);
            }
            if (PrefsStore.getPresetCustomTwo(this) != 0) {
                int res = PrefsStore.getPresetCustomTwo(this);
                UiHelper.setCustomPresetLabel((res / 3600) % 101, (res / 60) % 60, res % 60, btnCustom1, btnCustom2, btnCustom3, 2);
            }
            if (PrefsStore.getPresetCustomThree(this) != 0) {
                int res = PrefsStore.getPresetCustomThree(this);
                UiHelper.setCustomPresetLabel((res / 3600) % 101, (res / 60) % 60, res % 60, btnCustom1, btnCustom2, btnCustom3, 3);
            }
        }

        // Applies the dim system bar setting once views are bound; the dialogs below reapply it as
        // they close.
        applyImmersiveMode();

        leftArrow.setOnClickListener(view -> {
            UiHelper.hapticClick(TimerSettingsActivity.this);
            finish();
        });

        // Opens a single-choice dialog over soundTypeOptions with the current type preselected; a
        // choice takes effect only on OK, read from the adapter's lastClicked index.
        soundTypeText.setOnClickListener(v -> {
            UiHelper.hapticClick(TimerSettingsActivity.this);
            Dialog soundTypeDialog = new Dialog(TimerSettingsActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
            soundTypeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            soundTypeDialog.setContentView(R.layout.dialog_listview);
            if (soundTypeDialog.getWindow() != null) {
                soundTypeDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                soundTypeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            final TextView title = soundTypeDialog.findViewById(R.id.dialog_listview_title);
            title.setText("Sound type");
            final ChoiceListAdapter choiceListAdapter = new ChoiceListAdapter(TimerSettingsActivity.this, soundTypeOptions, soundType);
            final TextView OKBtn = soundTypeDialog.findViewById(R.id.dialog_listview_save);
            final TextView cancelBtn = soundTypeDialog.findViewById(R.id.dialog_listview_cancel);
            final ListView listView = soundTypeDialog.findViewById(R.id.dialog_listview_list);
            listView.setAdapter(choiceListAdapter);
            cancelBtn.setOnClickListener(view -> {
                UiHelper.hapticClick(TimerSettingsActivity.this);
                soundTypeDialog.dismiss();
                applyImmersiveMode();
            });
            OKBtn.setOnClickListener(view -> {
                UiHelper.hapticClick(TimerSettingsActivity.this);
                int lastClickedPosition = choiceListAdapter.lastClicked;
                // Silent is written straight to the ct_sound_type column with a raw UPDATE for id
                // 1 and the sound label becomes None; no picker is opened for it.
                if (lastClickedPosition == 0) {
                    soundType = lastClickedPosition;
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // TimeUtils.buildUpdateQuery returns a builder with the column value in place,
                    // and the record id 1 is appended to it before execution.
                    db.execSQL(TimeUtils.buildUpdateQuery("UPDATE ct_ta set ct_sound_type = '", lastClickedPosition, "' where ", "ct_id", " = ").append(1).toString());
                    db.close();
                    soundTypeText.setText(soundTypeOptions[soundType]);
                    selectSoundText.setText("None");
                } else if (lastClickedPosition == 1) {
                    // Alarm sets soundType to 1 right away, so a pick that is later cancelled
                    // still shows Alarm when updateSoundTypeText runs.
                    soundType = lastClickedPosition;
                    soundTypeText.setText(soundTypeOptions[soundType]);
                    selectSoundText.setText(defaultSoundTitle);
                    // Type 1 is stored with the default sound it shows, the first of the list,
                    // before the picker opens, so a cancelled pick still leaves Alarm saved.
                    alarmPosition = 0;
                    dbHelper.updateAlarmSound(1, soundType, alarmPosition, defaultSoundTitle,
                            "android.resource://com.caltalia.alarmtimer.pro/raw/alert_soft");
                    pickAlarmSound();
                } else if (lastClickedPosition == 2) {
                    requestMusicPermission();
                } else if (lastClickedPosition == 3) {
                    requestRingtonePermission();
                }
                // The dialog closes right after the picker or permission request is launched; the
                // outcome arrives later in onActivityResult or onRequestPermissionsResult.
                soundTypeDialog.dismiss();
                applyImmersiveMode();
            });
            soundTypeDialog.show();
        });

        // Reopens the picker for the current type without changing the type; Silent has nothing to
        // pick, so only the label is reset to None.
        selectSoundText.setOnClickListener(v -> {
            UiHelper.hapticClick(TimerSettingsActivity.this);
            if (soundType == 0) {
                selectSoundText.setText("None");
            } else if (soundType == 1) {
                pickAlarmSound();
            } else if (soundType == 2) {
                requestMusicPermission();
            } else if (soundType == 3) {
                requestRingtonePermission();
            }
        });

        defaultRingRepeatText.setOnClickListener(view -> {
            // repeatKey must be set before the dialog opens, because the dialog's OK handler
            // branches on it.
            repeatKey = "DefaultRingRepeat";
            UiHelper.hapticClick(TimerSettingsActivity.this);
            showRepeatDialog("Default ring repeat", defaultRepeatOptions, defaultRingRepeat);
        });

        // Changes are saved immediately with no confirmation: checked stores 1 and unchecked
        // stores 0 in ct_lo_ti for record 1.
        loopTimerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UiHelper.hapticClick(TimerSettingsActivity.this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL(TimeUtils.buildUpdateQuery("UPDATE ct_ta set ct_lo_ti = '", isChecked ? 1 : 0, "' where ", "ct_id", " = ").append(1).toString());
            db.close();
        });

        loopRepeatText.setOnClickListener(view -> {
            repeatKey = "LoopRepeat";
            UiHelper.hapticClick(TimerSettingsActivity.this);
            showRepeatDialog("Loop repeat", loopRepeatOptions, loopRepeat);
        });

        loopRingRepeatText.setOnClickListener(view -> {
            repeatKey = "RingRepeat";
            UiHelper.hapticClick(TimerSettingsActivity.this);
            // The stored count 1 to 10 becomes a list index by subtracting one, e.g. 2 selects
            // index 1, "2  times"; the OK handler adds the one back.
            showRepeatDialog("Loop ring repeat", ringRepeatOptions, loopRingRepeat - 1);
        });

        vibrateSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UiHelper.hapticClick(TimerSettingsActivity.this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Same immediate write as the loop switch, storing 1 or 0 in ct_vi.
            db.execSQL(TimeUtils.buildUpdateQuery("UPDATE ct_ta set ct_vi = '", isChecked ? 1 : 0, "' where ", "ct_id", " = ").append(1).toString());
            db.close();
        });

        // Saves the mode flag under it_is_interval first, then stops the service that belongs to
        // the mode being switched away from.
        intervalTimerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UiHelper.hapticClick(TimerSettingsActivity.this);
            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            ed.putBoolean("it_is_interval", isChecked);
            ed.apply();

            // Turning interval mode on also chooses which interval timer becomes current and
            // stores its id through PrefsStore.setIntervalIndex.
            if (isChecked) {
                stopService(new Intent(TimerSettingsActivity.this, TimerService.class));
                long index = 0;
                if (dbHelper.getIntervalCount() != 0) {
                    // Prefer the selected interval timer, otherwise fall back to the one the database offers
                    Iterator<IntervalData> enIterator = dbHelper.getAllIntervals().iterator();
                    // Stays true while no interval in the list is marked selected, meaning a
                    // fallback lookup is needed.
                    boolean getSelectedIndex = true;
                    while (enIterator.hasNext()) {
                        IntervalData intervalData = enIterator.next();
                        if (intervalData.isSelected == 1) {
                            index = intervalData.id;
                            getSelectedIndex = false;
                            break;
                        }
                    }
                    if (getSelectedIndex) {
                        IntervalData intervalData = dbHelper.getFirstInterval();
                        if (intervalData != null) {
                            index = intervalData.id;
                        } else {
                            // When intervals are counted but no first one is returned, no index is
                            // saved, yet the timer-type flag is still raised before returning.
                            AlertSettings.timerTypeChanged = true;
                            return;
                        }
                    }
                } else {
                    // With no intervals stored, a default interval timer with id 1 is inserted and
                    // made current, so index is set to that same id.
                    IntervalData intervalData = new IntervalData(1L, "Interval Timer", 1,
                            "Exercise", 30L, "Desk Bell", "android.resource://com.caltalia.alarmtimer.pro/raw/desk_bell", 15,
                            "Recover", 15L, "Bleep", "android.resource://com.caltalia.alarmtimer.pro/raw/bleep", 9,
                            10, 1, 60L, "Fire Pager", "android.resource://com.caltalia.alarmtimer.pro/raw/fire_pager", 18,
                            1, "Gun Cocking", "android.resource://com.caltalia.alarmtimer.pro/raw/gun_cocking", 23,
                            0L, "Magic Tone", "android.resource://com.caltalia.alarmtimer.pro/raw/magic_tone", 25,
                            0L, "Claps and Cheers", "android.resource://com.caltalia.alarmtimer.pro/raw/claps_and_cheers", 14);
                    dbHelper.addInterval(intervalData);
                    index = 1;
                }
                PrefsStore.setIntervalIndex(index, TimerSettingsActivity.this);
            } else {
                stopService(new Intent(TimerSettingsActivity.this, IntervalService.class));
            }
            // Set on both branches of the switch, as on the early return above, recording in the
            // static AlertSettings state that the timer type changed.
            AlertSettings.timerTypeChanged = true;
        });

        // showCountdownDialog builds a new dialog into customAlarmeDialog on each call, which is
        // why show is called on that field right afterwards.
        btnCustom1.setOnClickListener(v -> {
            UiHelper.hapticClick(TimerSettingsActivity.this);
            showCountdownDialog(1);
            customAlarmeDialog.show();
        });

        btnCustom2.setOnClickListener(v -> {
            UiHelper.hapticClick(TimerSettingsActivity.this);
            showCountdownDialog(2);
            customAlarmeDialog.show();
        });

        btnCustom3.setOnClickListener(v -> {
            UiHelper.hapticClick(TimerSettingsActivity.this);
            showCountdownDialog(3);
            customAlarmeDialog.show();
        });

        btnSetIntervalTimer.setOnClickListener(v -> {
            UiHelper.hapticClick(TimerSettingsActivity.this);
            Intent intent = new Intent(TimerSettingsActivity.this, IntervalTimerListsActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, an instance of the list activity already in the task
            // is brought forward with the activities above it cleared, instead of a new copy being
            // stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });
    }

    /**
     * Shows one of the three repeat lists in a single-choice dialog; selectedIndex serves as both
     * the preselected item and the scroll position. The OK handler does not know which list it is
     * showing and branches on repeatKey, so callers must set the key first; a key matching no case
     * writes nothing and only closes the dialog.
     */
    public final void showRepeatDialog(String title, String[] data, int selectedIndex) {
        Dialog listViewDialog = new Dialog(TimerSettingsActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
        listViewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        listViewDialog.setContentView(R.layout.dialog_listview_large);
        if (listViewDialog.getWindow() != null) {
            listViewDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            listViewDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        final TextView titleTV = listViewDialog.findViewById(R.id.dialog_listview_title);
        titleTV.setText(title);
        final ChoiceListAdapter choiceListAdapter = new ChoiceListAdapter(TimerSettingsActivity.this, data, selectedIndex);
        final TextView OKBtn = listViewDialog.findViewById(R.id.dialog_listview_save);
        final TextView cancelBtn = listViewDialog.findViewById(R.id.dialog_listview_cancel);
        final ListView listView = listViewDialog.findViewById(R.id.dialog_listview_list);

        listView.setAdapter(choiceListAdapter);
        // Scrolls so that a preselected item far down, e.g. "40  times" in the 51-entry loop list,
        // is visible when the dialog opens.
        listView.setSelection(selectedIndex);
        cancelBtn.setOnClickListener(view -> {
            UiHelper.hapticClick(TimerSettingsActivity.this);
            listViewDialog.dismiss();
            applyImmersiveMode();
        });
        OKBtn.setOnClickListener(view -> {
            UiHelper.hapticClick(TimerSettingsActivity.this);
            switch (repeatKey) {
                case "DefaultRingRepeat":
                    // The chosen index is stored as the count itself, so index 0 stores Unlimited
                    // as 0 and index 5 stores 5.
                    defaultRingRepeat = choiceListAdapter.lastClicked;
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.execSQL(TimeUtils.buildUpdateQuery("UPDATE ct_ta set ct_de_ri_re = '", defaultRingRepeat, "' where ", "ct_id", " = ").append(1).toString());
                    db.close();
                    if (defaultRingRepeat == 0) {
                        defaultRingRepeatText.setText("Unlimited");
                    } else if (defaultRingRepeat == 1) {
                        defaultRingRepeatText.setText("1 time");
                    } else {
                        defaultRingRepeatText.setText(String.format(Locale.US, "%d times", defaultRingRepeat));
                    }
                    break;
                case "LoopRepeat":
                    // As with the default repeat, the index is the count: index 12 stores 12 in
                    // ct_lo_re.
                    loopRepeat = choiceListAdapter.lastClicked;
                    db = dbHelper.getWritableDatabase();
                    db.execSQL(TimeUtils.buildUpdateQuery("UPDATE ct_ta set ct_lo_re = '", loopRepeat, "' where ", "ct_id", " = ").append(1).toString());
                    db.close();
                    if (loopRepeat == 0) {
                        loopRepeatText.setText("Unlimited");
                    } else if (loopRepeat == 1) {
                        loopRepeatText.setText("1 time");
                    } else {
                        loopRepeatText.setText(String.format(Locale.US, "%d times", loopRepeat));
                    }
                    break;
                case "RingRepeat":
                    // The list starts at "1 time", so the stored count is the index plus one
                    loopRingRepeat = choiceListAdapter.lastClicked + 1;
                    db = dbHelper.getWritableDatabase();
                    db.execSQL(TimeUtils.buildUpdateQuery("UPDATE ct_ta set ct_lo_ri_re = '", loopRingRepeat, "' where ", "ct_id", " = ").append(1).toString());
                    db.close();
                    // The list has no Unlimited entry, so the smallest value reaching this point
                    // is 1.
                    if (loopRingRepeat == 1) {
                        loopRingRepeatText.setText("1 time");
                    } else {
                        loopRingRepeatText.setText(String.format(Locale.US, "%d times", loopRingRepeat));
                    }
                    break;
            }
            listViewDialog.dismiss();
            applyImmersiveMode();
        });
        listViewDialog.show();
    }

    /**
     * Builds the dialog, with hour, minute and second pickers for preset slot position 1 to 3, but
     * does not show it; the caller does that. On save, the time is stored in total seconds under a
     * separate preference key for each slot and the slot's button label is refreshed; an all-zero
     * time is rejected with a toast and the dialog stays open.
     */
    public final void showCountdownDialog(final int position) {
        final View customDialog = getLayoutInflater().inflate(R.layout.dialog_countdown_add_new_time, null);
        customAlarmeDialog = new Dialog(TimerSettingsActivity.this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
        if (customAlarmeDialog.getWindow() != null) {
            customAlarmeDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            customAlarmeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        customAlarmeDialog.setContentView(customDialog);
        final NumberPicker hourNP = customDialog.findViewById(R.id.np_hours);
        // Hours are limited to 0 to 23 here, so the hour part that onCreate decodes mod 101 reads
        // back unchanged.
        hourNP.setMaxValue(23);
        hourNP.setMinValue(0);
        final NumberPicker minuteNP = customDialog.findViewById(R.id.np_minutes);
        minuteNP.setMaxValue(59);
        minuteNP.setMinValue(0);
        final NumberPicker secondNP = customDialog.findViewById(R.id.np_seconds);
        secondNP.setMaxValue(59);
        secondNP.setMinValue(0);

        TextView cancelBtn = customDialog.findViewById(R.id.dialog_new_timer_cancel);
        cancelBtn.setOnClickListener(view -> {
            UiHelper.hapticClick(TimerSettingsActivity.this);
            customAlarmeDialog.dismiss();
        });

        TextView doneBtn = customDialog.findViewById(R.id.dialog_new_timer_save);
        doneBtn.setOnClickListener(view -> {
            UiHelper.hapticClick(TimerSettingsActivity.this);
            // An all-zero time would be stored as 0, which onCreate treats as an unset preset, so
            // such a value is refused here.
            if (hourNP.getValue() == 0 && minuteNP.getValue() == 0 && secondNP.getValue() == 0) {
                Toast toast = Toast.makeText(TimerSettingsActivity.this, "Please select a valid value for the timer!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, -144);
                toast.show();
            } else {
                UiHelper.setCustomPresetLabel(hourNP.getValue(), minuteNP.getValue(), secondNP.getValue(), btnCustom1, btnCustom2, btnCustom3, position);
                int customTime = 0;
                // Total seconds, e.g. 1 h 2 min 5 s gives 3600 + 120 + 5 = 3725, the value
                // onCreate splits back apart.
                customTime += hourNP.getValue() * 3600;
                customTime += minuteNP.getValue() * 60;
                customTime += secondNP.getValue();
                // A position outside 1 to 3 still reaches the label call above but stores nothing.
                if (position == 1) {
                    SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(TimerSettingsActivity.this).edit();
                    ed.putInt("ct_preset_custom_uno", customTime);
                    ed.apply();
                } else if (position == 2) {
                    SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(TimerSettingsActivity.this).edit();
                    ed.putInt("ct_preset_custom_dos", customTime);
                    ed.apply();
                } else if (position == 3) {
                    SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(TimerSettingsActivity.this).edit();
                    ed.putInt("ct_preset_custom_tres", customTime);
                    ed.apply();
                }
                customAlarmeDialog.dismiss();
            }
        });
        // Both cancel and save end in dismiss, so this single listener reapplies the system bar
        // setting for either path.
        customAlarmeDialog.setOnDismissListener(dialog -> applyImmersiveMode());
    }

    /**
     * Runtime permission checks apply from API 23 (M); below that level, or when read-storage
     * access is already granted, the music picker opens immediately. Otherwise the request goes
     * out with code 73, and onRequestPermissionsResult opens the picker if access is granted.
     */
    public final void requestMusicPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(TimerSettingsActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(TimerSettingsActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(TimerSettingsActivity.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 73);
                } else {
                    ActivityCompat.requestPermissions(TimerSettingsActivity.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 73);
                }
            } else {
                pickMusic();
            }
        } else {
            pickMusic();
        }
    }

    /**
     * Same flow as requestMusicPermission but with request code 74, opening the ringtone picker
     * once access is held.
     */
    public final void requestRingtonePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(TimerSettingsActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(TimerSettingsActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(TimerSettingsActivity.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 74);
                } else {
                    ActivityCompat.requestPermissions(TimerSettingsActivity.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 74);
                }
            } else {
                pickRingtone();
            }
        } else {
            pickRingtone();
        }
    }

    /**
     * Sets SYSTEM_UI_FLAG_LOW_PROFILE only while the dim system bars preference is on; this method
     * never clears the flag.
     */
    public final void applyImmersiveMode() {
        if (PrefsStore.isDimSystemBars(getApplicationContext())) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    /**
     * Launches the picker in its "ONE" mode, passing alarmPosition as a string; the result returns
     * under request code 101.
     */
    public final void pickAlarmSound() {
        Intent pickIntent = new Intent(TimerSettingsActivity.this, PickSongsFromPhoneActivity.class);
        pickIntent.putExtra("id", "ONE");
        pickIntent.putExtra("position", String.valueOf(alarmPosition));
        startActivityForResult(pickIntent, 101);
    }

    /**
     * Ringtone mode "THREE", result under code 112; no position is passed.
     */
    public final void pickRingtone() {
        Intent pickIntent = new Intent(TimerSettingsActivity.this, PickSongsFromPhoneActivity.class);
        pickIntent.putExtra("id", "THREE");
        startActivityForResult(pickIntent, 112);
    }

    /**
     * Music mode "TWO", result under code 111; no position is passed.
     */
    public final void pickMusic() {
        Intent pickIntent = new Intent(TimerSettingsActivity.this, PickSongsFromPhoneActivity.class);
        pickIntent.putExtra("id", "TWO");
        startActivityForResult(pickIntent, 111);
    }

    /**
     * Restores the type label from soundType, and is used after a cancelled pick. Only Silent also
     * resets the sound label to None; the other types leave the shown title as it is.
     */
    public final void updateSoundTypeText() {
        if (soundType == 0) {
            soundTypeText.setText("Silent");
            selectSoundText.setText("None");
        } else if (soundType == 1) {
            soundTypeText.setText("Alarm");
        } else if (soundType == 2) {
            soundTypeText.setText("Music");
        } else if (soundType == 3) {
            soundTypeText.setText("Ringtone");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker covered this screen, so the system bar setting is reapplied before any result
        // is handled.
        applyImmersiveMode();
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                String pos;
                soundType = 1;
                soundTitle = data.getStringExtra("alarm_title");
                alarmUri = data.getStringExtra("alarm_uri");
                pos = data.getStringExtra("alarm_position");
                // alarmPosition keeps its earlier value when no position comes back;
                // Integer.parseInt throws NumberFormatException for a non-numeric string.
                if (pos != null) {
                    alarmPosition = Integer.parseInt(pos);
                }
                soundTypeText.setText("Alarm");
                selectSoundText.setText(soundTitle);
                dbHelper.updateAlarmSound(1, soundType, alarmPosition, soundTitle, alarmUri);
            } else if (resultCode == RESULT_CANCELED) {
                updateSoundTypeText();
            }
        } else if (requestCode == 111) {
            if (resultCode == RESULT_OK) {
                soundType = 2;
                soundTitle = data.getStringExtra("song_title");
                alarmUri = data.getStringExtra("song_uri");
                soundTypeText.setText("Music");
                selectSoundText.setText(soundTitle);
                // Music results use updateSound, which takes no position, so the stored and
                // in-memory alarmPosition stay unchanged.
                dbHelper.updateSound(1, soundType, soundTitle, alarmUri);
            } else if (resultCode == RESULT_CANCELED) {
                updateSoundTypeText();
            }
        } else if (requestCode == 112) {
            if (resultCode == RESULT_OK) {
                soundType = 3;
                soundTitle = data.getStringExtra("ringtone_title");
                alarmUri = data.getStringExtra("ringtone_uri");
                soundTypeText.setText("Ringtone");
                selectSoundText.setText(soundTitle);
                dbHelper.updateSound(1, soundType, soundTitle, alarmUri);
            } else if (resultCode == RESULT_CANCELED) {
                updateSoundTypeText();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 73) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(TimerSettingsActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(TimerSettingsActivity.this, "Permission granted!", Toast.LENGTH_LONG).show();
                    pickMusic();
                }
            } else {
                Toast.makeText(TimerSettingsActivity.this, "Permission was NOT granted!", Toast.LENGTH_SHORT).show();
                Toast.makeText(TimerSettingsActivity.this, "Storage permission is needed to select and set music from music library", Toast.LENGTH_LONG).show();
                soundTypeText.setText(soundTypeOptions[soundType]);
            }
        } else if (requestCode == 74) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(TimerSettingsActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(TimerSettingsActivity.this, "Permission granted!", Toast.LENGTH_LONG).show();
                    pickRingtone();
                }
            } else {
                Toast.makeText(TimerSettingsActivity.this, "Permission was NOT granted!", Toast.LENGTH_SHORT).show();
                Toast.makeText(TimerSettingsActivity.this, "Storage permission is needed to select and set ringtone", Toast.LENGTH_LONG).show();
                soundTypeText.setText(soundTypeOptions[soundType]);
            }
        } else {
            soundTypeText.setText(soundTypeOptions[soundType]);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records app position 2 through PrefsStore each time this screen comes to the front.
        PrefsStore.setAppPosition(2, this);
    }

    @Override
    public void onStop() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        boolean isScreenOn = false;
        if (powerManager != null) {
            // PowerManager.isScreenOn reports whether the device is in its interactive state.
            isScreenOn = powerManager.isScreenOn();
        }
        if (isScreenOn) {
            if (AlertSettings.screenState != 1 &&
                    AlertSettings.screenState != 3 &&
                    AlertSettings.screenState != 4) {
                PrefsStore.setAppPosition(20, this);
            }
        } else {
            if (AlertSettings.screenState == 4) {
                PrefsStore.setAppPosition(20, this);
            }
        }
        super.onStop();
    }
}
