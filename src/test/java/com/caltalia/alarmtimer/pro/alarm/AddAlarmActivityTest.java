/*
 * Drives the alarm add and edit screen under Robolectric the way a user reaches it: each test
 * opens MainActivity on the alarm tab, clicks the add button or the first list row, and builds
 * AddAlarmActivity from the intent the tab started. Input goes through the real views and option
 * dialogs. Results are read back from the AlarmDatabase singleton, the shadow AlarmManager's
 * setAlarmClock entries and the started-service and started-activity queues. Rows 1 (the template)
 * and 99 (the preview) are internal, so onlyAlarm only looks at ids above 100. The math values
 * screen is built from the intent the form requests, and its result is handed back through
 * receiveResult.
 */
package com.caltalia.alarmtimer.pro.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.caltalia.alarmtimer.pro.MainActivity;
import com.caltalia.alarmtimer.pro.R;
import com.caltalia.alarmtimer.pro.SetMathProblemValuesActivity;
import com.caltalia.alarmtimer.pro.receiver.AlarmReceiver;
import com.caltalia.alarmtimer.pro.service.AlarmService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.alarm.data.Alarm;
import app.alarm.data.AlarmDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding and editing alarms as the alarm tab opens them: the form, save and schedule, the
 * "Volume buttons" rule, preview, the math settings, and the armed alarm firing.
 */
@RunWith(RobolectricTestRunner.class)
public class AddAlarmActivityTest {

    /**
     * Robolectric's application, shared by the database, the alarm manager and the started-intent
     * queues that the helpers drain.
     */
    private Application app;
    private AlarmDatabase db;
    /**
     * Kept after openFromTab so the tab's started-activity queue can be read; screen is the form
     * built from that intent, and view and text search only it.
     */
    private ActivityController<MainActivity> main;
    private AddAlarmActivity screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = AlarmDatabase.getInstance(app);
        // Overlay permission is granted by default, because without it the save button only asks
        // for the permission; saveWithoutOverlayPermissionOpensTheSettingsOnly turns it off.
        ShadowSettings.setCanDrawOverlays(true);
    }

    // Jobs 2, 4 and 5: a one-shot alarm a minute ahead (clock dialog), armed, then fired.
    @Test
    public void newOneShotAlarmIsSavedArmedAndRings() {
        openFromTab(R.id.al_add_fab);
        // Opening the add screen leaves template row 1 in the database, the same row saveTemplate
        // recreates for the edit tests.
        assertEquals(1, db.getAlarm(1).id);
        ((EditText) view(R.id.edt_alarm_name)).setText("  Tea  ");
        // Seconds and milliseconds are zeroed because the dialog sets only hour and minute, so the
        // stored time has none; one minute ahead keeps the alarm in the future, and near midnight
        // add rolls the date over with it.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        at.add(Calendar.MINUTE, 1);
        view(R.id.linear_al_clock_2).performClick();
        Dialog clock = ShadowDialog.getLatestDialog();
        TimePicker picker = clock.findViewById(R.id.timePicker_clock);
        picker.setHour(at.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(at.get(Calendar.MINUTE));
        clock.findViewById(R.id.dialog_clock_save).performClick();
        // Hours 0 to 11 read AM and 12 to 23 read PM; for example, a pick of 13:05 shows PM.
        assertEquals(at.get(Calendar.HOUR_OF_DAY) >= 12 ? "PM" : "AM", text(R.id.txt_al_time_am_pm_2));

        view(R.id.al_fab).performClick();
        assertTrue(screen.isFinishing());
        // Saving finishes the form; the padded name is stored trimmed, the alarm is enabled, and
        // its id falls in the nine-digit range 100100100 to 999999999.
        Alarm alarm = onlyAlarm();
        assertEquals("Tea", alarm.name);
        assertEquals(1, alarm.enabled);
        assertEquals(at.getTimeInMillis(), alarm.time);
        assertTrue(alarm.id >= 100100100L && alarm.id <= 999999999L);

        // The single setAlarmClock entry must trigger at the picked minute and carry a broadcast
        // to AlarmReceiver with the alarm id; AlarmService is started with the same id and time.
        ShadowAlarmManager.ScheduledAlarm armed = armed();
        assertEquals(at.getTimeInMillis(), armed.getAlarmClockInfo().getTriggerTime());
        Intent broadcast = shadowOf(armed.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), broadcast.getComponent().getClassName());
        assertEquals("com_caltalia_pro_start_al_activity", broadcast.getAction());
        assertEquals(alarm.id, broadcast.getLongExtra("get_al_id", 0));
        Intent service = lastStartedService();
        assertEquals("com_caltalia_pro_start_alarm_service", service.getAction());
        assertEquals(alarm.id, service.getLongExtra("Alarm_Id_Service", 0));
        assertEquals(at.getTimeInMillis(), service.getLongExtra("Alarm_Time", 0));

        // The clock reaches it: AlarmReceiver switches the one-shot alarm off and starts the
        // ringing screen.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // The loop above empties the started-activity queue, so the next activity read is the one
        // the receiver starts; idle lets the broadcast run on the main looper.
        alarmManager().fireAlarm(armed);
        idle();
        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowAlarmActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals(alarm.id, ring.getLongExtra("Alarm_Id", 0));
        // A one-shot alarm is switched off once it fires, so it is not armed again.
        assertEquals(0, db.getAlarm(alarm.id).enabled);
    }

    // Jobs 2 and 4: a repeating alarm (spinner) keeps today's hh:mm and is armed on its next day.
    @Test
    public void repeatingMondayAlarmIsArmedForTheNextMonday() {
        // With the clock-dialog preference off, the form shows the spinner and hides the clock
        // row.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("al_clock_time", false).apply();
        openFromTab(R.id.al_add_fab);
        assertEquals(View.GONE, view(R.id.linear_al_clock_2).getVisibility());
        TimePicker spinner = (TimePicker) view(R.id.timePicker_spinner_2);
        spinner.setHour(6);
        spinner.setMinute(30);
        ((CheckBox) view(R.id.al_chkbox_mo)).setChecked(true);
        view(R.id.al_fab).performClick();

        Alarm alarm = onlyAlarm();
        assertEquals(1, alarm.mondayOn);
        assertEquals(0, alarm.sundayOn);
        // The stored time is today's date at 06:30, whether or not that time has passed; only the
        // armed trigger moves to a Monday.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 6);
        today.set(Calendar.MINUTE, 30);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        assertEquals(today.getTimeInMillis(), alarm.time);

        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(armed().getAlarmClockInfo().getTriggerTime());
        assertEquals(Calendar.MONDAY, trigger.get(Calendar.DAY_OF_WEEK));
        assertEquals(6, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, trigger.get(Calendar.MINUTE));
        // The range check proves the trigger is the next Monday: it is after now and at most seven
        // days away. For example, on a Monday after 06:30 only the following Monday fits.
        long ahead = trigger.getTimeInMillis() - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= 7 * 86400000L);
    }

    // Job 3: the stored alarm fills the form; saving replaces it under the same id.
    @Test
    public void editLoadsTheAlarmAndSavingReplacesIt() {
        // A positional Alarm record at 18:45 with Tuesday on, sound Beep, math snooze with count
        // 12 and song position 6; the form shows the hour in 12-hour form, as 6:45 PM.
        Alarm gym = new Alarm(123123123L, "Gym's", 0, 0, 18, 45, 0, 0, 1, 0, 0, 0, 0, 1, "Beep",
                "android.resource://com.caltalia.alarmtimer.pro/raw/beep", 3, 4, 0, 2, 3, 1, 0, 1,
                7, 60, 1, 0, 6, 12, 4, 1, 1, 0, 0);
        db.save(gym);
        // Row 1 is put back as the add screen leaves it, so the tab holds the rows it would after
        // real use; -1 then opens the first list row, which is the stored alarm.
        saveTemplate();
        openFromTab(-1);
        assertEquals("Gym's", text(R.id.edt_alarm_name));
        assertEquals("6:45", text(R.id.txt_al_time_2));
        assertEquals("PM", text(R.id.txt_al_time_am_pm_2));
        assertTrue(((CheckBox) view(R.id.al_chkbox_tu)).isChecked());
        assertEquals("Beep", text(R.id.txt_set_alarm_sound));
        // Snooze type 3 shows the math label and the icon that opens the math values; snooze
        // duration 4 reads as 5 minutes.
        assertEquals("Solve Math Problem", text(R.id.txt_set_snooze_alarm_by));
        assertEquals(View.VISIBLE, view(R.id.img_set_snz_math_values).getVisibility());
        assertEquals("5 minutes", text(R.id.txt_set_snooze_duration));
        assertEquals("Volume buttons", text(R.id.txt_set_dismiss_alarm_by));
        assertEquals("3 times", text(R.id.txt_set_max_snoozes));
        assertEquals("60", text(R.id.txt_max_alarm_volume_value));

        // Made a one-shot alarm: its time becomes the next 18:45.
        ((CheckBox) view(R.id.al_chkbox_tu)).setChecked(false);
        // With no day checked the alarm becomes one-shot. It keeps the same id and is enabled,
        // untouched values such as math count 12 and song position 6 survive, and its time moves
        // to the next 18:45, which is within 24 hours.
        view(R.id.al_fab).performClick();
        Alarm saved = onlyAlarm();
        assertEquals(123123123L, saved.id);
        assertEquals("Gym's", saved.name);
        assertEquals(1, saved.enabled);
        assertEquals(0, saved.tuesdayOn);
        assertEquals(12, saved.snoozeMathProblems);
        assertEquals(6, saved.songPosition);
        assertTrue(saved.time > System.currentTimeMillis() && saved.time <= System.currentTimeMillis() + 86400000L);
        assertEquals(saved.time, armed().getAlarmClockInfo().getTriggerTime());
    }

    // Job 2: the sound picker's choice is stored; sound type "Alarm" with the pick cancelled
    // falls back to the default sound (title and sound alike).
    @Test
    public void alarmSoundPickAndCancelledPick() {
        // Sound type 3 is shown as Ringtone on the form.
        db.save(new Alarm(123123123L, "Bells", 1, 0, 9, 0, 0, 0, 0, 0, 0, 0, 0, 3, "Bells",
                "content://media/ringtone/7", 1, 8, 0, 0, 0, 0, 0, 0, 5, 100, 0, 0, 0, 1, 1, 1, 1, 0, 0));
        saveTemplate();
        openFromTab(-1);
        assertEquals("Ringtone", text(R.id.txt_set_sound_type));

        // Sound type index 1, Alarm, opens the app's own sound picker for a result with request
        // code 103.
        choose(R.id.txt_set_sound_type, 1);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(103, pick.requestCode);
        assertEquals("UNO", pick.intent.getStringExtra("id"));
        // The picker returns title, uri and position, with the position as a string; the form
        // parses the position, as row 99 shows below.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .putExtra("al_alarm_title", "Beep").putExtra("al_alarm_uri", "android.resource://com.caltalia.alarmtimer.pro/raw/beep")
                .putExtra("alarm_position", "6"));
        assertEquals("Beep", text(R.id.txt_set_alarm_sound));
        // Preview writes the form to row 99 without saving, so the picked position can be read
        // there before any save.
        view(R.id.btn_al_preview_alarm).performClick();
        assertEquals(6, db.getAlarm(99).songPosition);

        choose(R.id.txt_set_sound_type, 1);
        pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("0", pick.intent.getStringExtra("position"));
        // A cancelled pick with a null intent falls back to the default alert, which resets title,
        // uri and song position to 0.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Alert Soft", text(R.id.txt_set_alarm_sound));
        view(R.id.al_fab).performClick();
        Alarm saved = db.getAlarm(123123123L);
        assertEquals(1, saved.soundType);
        assertEquals("Alert Soft", saved.soundTitle);
        assertEquals("android.resource://com.caltalia.alarmtimer.pro/raw/alert_soft", saved.soundUri);
        assertEquals(0, saved.songPosition);
    }

    // Job 2: without the overlay permission the save button asks for it and saves nothing.
    @Test
    public void saveWithoutOverlayPermissionOpensTheSettingsOnly() {
        ShadowSettings.setCanDrawOverlays(false);
        openFromTab(R.id.al_add_fab);
        view(R.id.al_fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button sends the user to the overlay settings for result 901; the form
        // stays open, and template row 1 is the only stored row.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals(901, asked.requestCode);
        assertFalse(screen.isFinishing());
        assertEquals(1, db.getAllAlarms().size());
    }

    // Job 2: "Volume buttons" can't be both the snooze and the dismiss method.
    @Test
    public void volumeButtonsCannotSnoozeAndDismiss() {
        openFromTab(R.id.al_add_fab);
        // Snooze index 2 is Volume buttons; because dismiss does not use them, the choice is
        // accepted and the dialog closes.
        Dialog snooze = choose(R.id.txt_set_snooze_alarm_by, 2);
        assertFalse(snooze.isShowing());
        assertEquals("Volume buttons", text(R.id.txt_set_snooze_alarm_by));

        // Dismiss index 1 is also Volume buttons; since snooze already holds them, the choice is
        // refused with a toast, the dialog stays open and the label keeps On-Screen button.
        Dialog dismiss = choose(R.id.txt_set_dismiss_alarm_by, 1);
        assertTrue(dismiss.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have already selected 'Volume buttons' for 'Snooze"));
        assertEquals("On-Screen button", text(R.id.txt_set_dismiss_alarm_by));

        // Moving snooze to index 1 frees the buttons, so dismiss can take them, and now it is
        // snooze that gets refused.
        choose(R.id.txt_set_snooze_alarm_by, 1);
        choose(R.id.txt_set_dismiss_alarm_by, 1);
        assertEquals("Volume buttons", text(R.id.txt_set_dismiss_alarm_by));
        Dialog again = choose(R.id.txt_set_snooze_alarm_by, 2);
        assertTrue(again.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have already selected 'Volume buttons' for 'Dismiss"));
        assertEquals("On-Screen button", text(R.id.txt_set_snooze_alarm_by));

        // The refused dialog is closed with cancel before saving; the stored values are snooze 1
        // and dismiss 1, Volume buttons.
        again.findViewById(R.id.dialog_listview_cancel).performClick();
        view(R.id.al_fab).performClick();
        Alarm saved = onlyAlarm();
        assertEquals(1, saved.snoozeType);
        assertEquals(1, saved.dismissType);
    }

    // Job 2: preview stores the form as row 99 and rings it at once.
    @Test
    public void previewShowsTheFormAsAlarm99() {
        openFromTab(R.id.al_add_fab);
        ((EditText) view(R.id.edt_alarm_name)).setText("Nap");
        // Index 0 of the time-to-max-volume list is stored as 0, which shows that preview writes
        // the current form values.
        choose(R.id.txt_set_time_to_max_volume, 0);
        // Preview starts the ringing screen for id 99 at once and leaves the form open.
        view(R.id.btn_al_preview_alarm).performClick();
        Intent ring = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShowAlarmActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals(99L, ring.getLongExtra("Alarm_Id", 0));
        Alarm preview = db.getAlarm(99);
        assertEquals("Nap", preview.name);
        assertEquals(0, preview.timeToMaxVolume);
        assertFalse(screen.isFinishing());
    }

    // Job 2: math problems for snooze: count and level come back from the math settings.
    @Test
    public void mathSettingsReturnCountAndLevel() {
        openFromTab(R.id.al_add_fab);
        // Snooze index 3 is Solve Math Problem; it requests the math values screen with code 133,
        // tagged ADD_AL_SNOOZE and carrying the current count of 1.
        choose(R.id.txt_set_snooze_alarm_by, 3);
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(133, asked.requestCode);
        assertEquals("ADD_AL_SNOOZE", asked.intent.getStringExtra("id"));
        assertEquals("1", asked.intent.getStringExtra("num"));

        // The request intent is reused with num 37, so the math screen opens as if the form had
        // asked for 37 problems.
        asked.intent.putExtra("num", "37");
        SetMathProblemValuesActivity math = Robolectric.buildActivity(SetMathProblemValuesActivity.class,
                asked.intent).setup().get();
        assertEquals("Solve 37 times", ((TextView) math.findViewById(R.id.txt_show_num_times)).getText().toString());
        // Level 4 shows its sample problem; save returns count and level as strings, which the
        // form later stores as ints.
        math.findViewById(R.id.btn_level_4).performClick();
        assertEquals("(25 x 3) + 47 = ?", ((TextView) math.findViewById(R.id.txt_show_level)).getText().toString());
        math.findViewById(R.id.al_math_fab).performClick();
        assertTrue(math.isFinishing());
        Intent result = shadowOf(math).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(math).getResultCode());
        assertEquals("37", result.getStringExtra("num"));
        assertEquals("4", result.getStringExtra("level"));

        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, result);
        assertEquals("Solve Math Problem", text(R.id.txt_set_snooze_alarm_by));
        assertEquals(View.VISIBLE, view(R.id.img_set_snz_math_values).getVisibility());
        view(R.id.al_fab).performClick();
        Alarm saved = onlyAlarm();
        assertEquals(3, saved.snoozeType);
        assertEquals(37, saved.snoozeMathProblems);
        assertEquals(4, saved.snoozeMathLevel);
    }

    // A count of 0 from the pickers is raised to 1; the back arrow returns nothing.
    @Test
    public void mathCountIsAtLeastOneAndBackCancels() {
        // A count of 0 is raised to 1, and the label uses the singular "time".
        Intent intent = new Intent(app, SetMathProblemValuesActivity.class).putExtra("id", "ADD_AL_DISMISS")
                .putExtra("num", "0").putExtra("level", "2");
        SetMathProblemValuesActivity math = Robolectric.buildActivity(SetMathProblemValuesActivity.class, intent)
                .setup().get();
        assertEquals("Solve 1 time", ((TextView) math.findViewById(R.id.txt_show_num_times)).getText().toString());
        // The back arrow finishes the screen with RESULT_CANCELED and no data.
        math.findViewById(R.id.img_left_arrow_math).performClick();
        assertTrue(math.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(math).getResultCode());
    }

    /** The template row 1, made when the add screen first opened. */
    private void saveTemplate() {
        // A positional record matching the default form: name Alarm, 8:00 (28800000 ms is 8
        // hours), sound Alert Soft.
        db.save(new Alarm(1, "Alarm", 0, 28800000, 8, 0, 0, 0, 0, 0, 0, 0, 0, 1, "Alert Soft",
                "android.resource://com.caltalia.alarmtimer.pro/raw/alert_soft", 1, 8, 0, 0, 0, 0, 0, 0, 5, 100, 0,
                0, 0, 1, 1, 1, 1, 0, 0));
    }

    /** Opens the alarm tab, clicks the add button (or, for -1, the first row) and starts AddAlarmActivity. */
    private void openFromTab(int buttonId) {
        // GoToPage 15 opens MainActivity on the alarm tab; idle lets the tab load its list before
        // a row or button is clicked.
        Intent intent = new Intent(app, MainActivity.class).putExtra("GoToPage", 15);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        if (buttonId == -1) {
            ListView list = main.get().findViewById(R.id.al_list_view);
            // -1 clicks a row view built by the list adapter for position 0, so at least one alarm
            // must be stored.
            list.getAdapter().getView(0, null, list).performClick();
        } else {
            main.get().findViewById(buttonId).performClick();
        }
        // The form is built from the exact intent the tab started, so it receives the same new or
        // edit extras the app would pass.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        screen = Robolectric.buildActivity(AddAlarmActivity.class, started).setup().get();
    }

    /** Opens an option dialog of the form, picks row `index` and presses OK. */
    private Dialog choose(int textId, int index) {
        view(textId).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.dialog_listview_list);
        // getView with no convertView builds a fresh row, and clicking its checkbox selects that
        // index before save confirms it. The dialog is returned so callers can check whether a
        // refused choice left it showing.
        list.getAdapter().getView(index, null, list).findViewById(R.id.checkBox1).performClick();
        dialog.findViewById(R.id.dialog_listview_save).performClick();
        return dialog;
    }

    /** The one stored alarm with an id above 100. */
    private Alarm onlyAlarm() {
        List<Alarm> alarms = new ArrayList<>();
        for (Alarm a : db.getAllAlarms()) {
            // Skips row 1 (the template) and row 99 (the preview); exactly one real alarm must
            // remain.
            if (a.id > 100) {
                alarms.add(a);
            }
        }
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    /** The one setAlarmClock entry. */
    private ShadowAlarmManager.ScheduledAlarm armed() {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarmManager().getScheduledAlarms()) {
            // Only setAlarmClock entries carry AlarmClockInfo; a second such entry fails the test,
            // and so does none.
            if (a.getAlarmClockInfo() != null) {
                assertEquals(null, found);
                found = a;
            }
        }
        assertNotNull(found);
        return found;
    }

    private Intent lastStartedService() {
        Intent last = null;
        Intent next;
        // Drains the whole queue and keeps the last AlarmService start, or null if there is none.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (AlarmService.class.getName().equals(next.getComponent().getClassName())) {
                last = next;
            }
        }
        return last;
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static void idle() {
        // A zero-length idleFor runs only the tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(0));
    }
}
