/*
 * Opens AlarmSettingsActivity as a user does, through MainActivity's drawer, and checks how the
 * form loads row 1 of AlarmDatabase, edits it through list dialogs, pickers and returned results,
 * and saves it on back-press or the left arrow. Screens the form starts are caught from the
 * application shadow's started-activity queue, built for real where their result matters, and
 * their results fed back with receiveResult. The activity field is the screen that text and click
 * act on, so a test can point it at AddAlarmActivity to see a new alarm start from the saved
 * template.
 */
package com.caltalia.alarmtimer.pro.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.preference.PreferenceManager;

import com.caltalia.alarmtimer.pro.MainActivity;
import com.caltalia.alarmtimer.pro.PickSongsFromPhoneActivity;
import com.caltalia.alarmtimer.pro.R;
import com.caltalia.alarmtimer.pro.SetMathProblemValuesActivity;
import com.caltalia.alarmtimer.pro.alarm.AddAlarmActivity;
import com.caltalia.alarmtimer.pro.alarm.ShowAlarmActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import app.alarm.data.Alarm;
import app.alarm.data.AlarmDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The default alarm settings, opened from the drawer's nav_alarm item: the template row 1 that
 * new alarms start from.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsActivityTest {

    /**
     * Action of the activity the shadow records when runtime permissions are requested.
     */
    private static final String REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openFromDrawer; a test may point it at another screen so the helpers read from there.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // Gives the shadow media player 1 s of info for any source, so any sound URI loads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private AlarmSettingsActivity openFromDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The drawer item only starts the settings screen; idle lets the start happen, and the
        // recorded intent then builds the real activity.
        nav.getMenu().performIdentifierAction(R.id.nav_alarm, 0);
        idle();
        AlarmSettingsActivity settings = Robolectric.buildActivity(AlarmSettingsActivity.class,
                nextStarted(AlarmSettingsActivity.class)).setup().get();
        activity = settings;
        return settings;
    }

    private Intent nextStarted(Class<?> expected) {
        // Takes the oldest recorded start, so starts must be consumed in order; the class check
        // fails if a different screen opened.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idle after each click so dialogs and posted work are in place for the next step.
        idle();
    }

    /**
     * A ListView makes children only in layout; a fixed 480×800 pass lets getChildAt reach the
     * selected row.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** Opens an option's list dialog, taps the choice and presses its save. */
    private Dialog choose(int optionId, String choice) {
        click(optionId);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.dialog_listview_list);
        int pos = 0;
        // The choice must equal an adapter item exactly, spacing included: some entries carry two
        // spaces.
        while (!choice.equals(list.getAdapter().getItem(pos)))
            pos++;
        // The row as the list draws it; tapping its radio button picks it.
        View row = list.getAdapter().getView(pos, null, list);
        row.findViewById(R.id.checkBox1).performClick();
        dialog.findViewById(R.id.dialog_listview_save).performClick();
        idle();
        // Returned so a test can see whether the dialog stayed open.
        return dialog;
    }

    private static Alarm template() {
        // Row 1 is the template the settings screen edits.
        return AlarmDatabase.getInstance(RuntimeEnvironment.getApplication()).getAlarm(1);
    }

    @Test
    public void firstRunCreatesTheTemplateAndTheFormShowsItsDefaults() {
        // With an empty database, the first open creates row 1 with defaults.
        openFromDrawer();

        Alarm row = template();
        assertEquals("Alarm", row.name);
        assertEquals(0, row.enabled);
        assertEquals(8, row.hour);
        assertEquals("Alert Soft", row.soundTitle);
        assertEquals(1, row.snoozeType);
        // Durations are stored as list positions: 8 shows below as 9 minutes and
        // time-to-max-volume 5 as 30 seconds.
        assertEquals(8, row.snoozeDuration);
        assertEquals(5, row.timeToMaxVolume);
        assertEquals(100, row.maxVolume);
        // The clock setting is on by default: the tappable clock shows instead of the spinner.
        assertEquals(View.GONE, activity.findViewById(R.id.timePicker_spinner).getVisibility());
        assertEquals("8:00", text(R.id.txt_al_time));
        assertEquals("AM", text(R.id.txt_al_time_am_pm));
        assertEquals("Alarm", text(R.id.txt_set_sound_type));
        assertEquals("Alert Soft", text(R.id.txt_set_alarm_sound));
        assertEquals("On-Screen button", text(R.id.txt_set_snooze_alarm_by));
        assertEquals("9 minutes", text(R.id.txt_set_snooze_duration));
        assertEquals("Unlimited", text(R.id.txt_set_max_snoozes));
        assertEquals("30 seconds", text(R.id.txt_set_time_to_max_volume));
        assertEquals("100", text(R.id.txt_max_alarm_volume_value));

        // The clock dialog sets the time.
        click(R.id.linear_al_clock);
        Dialog clock = ShadowDialog.getLatestDialog();
        TimePicker picker = clock.findViewById(R.id.timePicker_clock);
        picker.setHour(18);
        picker.setMinute(45);
        clock.findViewById(R.id.dialog_clock_save).performClick();
        assertEquals("6:45", text(R.id.txt_al_time));
        // 18:45 is shown on a 12-hour clock as 6:45 PM.
        assertEquals("PM", text(R.id.txt_al_time_am_pm));
        // Back-press writes the form into row 1.
        activity.onBackPressed();
        assertEquals(18, template().hour);
        assertEquals(45, template().minute);
    }

    @Test
    public void storedTemplateLoadsIntoTheFormAndBackSavesItUnchanged() {
        // Clock setting off, so the form shows the spinner picker.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("al_clock_time", false).apply();
        // Row 1 exists before the screen opens, so the form loads it instead of making defaults.
        AlarmDatabase.getInstance(app).save(new Alarm(1L, "Gym", 0, 28800000L, 6, 15, 0, 1, 0, 0, 0, 1, 0,
                1, "Beep", "android.resource://com.caltalia.alarmtimer.pro/raw/beep", 3, 1, 21, 2, 5, 2, 33,
                1, 13, 60, 1, 0, 6, 3, 4, 2, 5, 0L, 0L));
        openFromDrawer();

        assertEquals("Gym", text(R.id.edt_alarm_name));
        TimePicker spinner = activity.findViewById(R.id.timePicker_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(6, (int) spinner.getHour());
        assertEquals(15, (int) spinner.getMinute());
        assertTrue(((CheckBox) activity.findViewById(R.id.al_chkbox_mo)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.al_chkbox_fr)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.al_chkbox_su)).isChecked());
        assertEquals("Beep", text(R.id.txt_set_alarm_sound));
        assertEquals("Solve Math Problem", text(R.id.txt_set_snooze_alarm_by));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_set_snz_math_values).getVisibility());
        assertEquals("2 minutes", text(R.id.txt_set_snooze_duration));
        assertEquals("2 minutes", text(R.id.txt_set_auto_snooze_duration));
        assertEquals("2 min. each time", text(R.id.txt_set_reduce_snoozes_by));
        assertEquals("5 times", text(R.id.txt_set_max_snoozes));
        assertEquals("Solve Math Problem", text(R.id.txt_set_dismiss_alarm_by));
        assertEquals("30 minutes", text(R.id.txt_set_auto_dismiss_duration));
        assertTrue(((Switch) activity.findViewById(R.id.switch_volume_crescendo)).isChecked());
        assertEquals("2 minutes", text(R.id.txt_set_time_to_max_volume));
        assertEquals("60", text(R.id.txt_max_alarm_volume_value));
        assertTrue(((Switch) activity.findViewById(R.id.switch_vibrate_on_off)).isChecked());

        // Back saves the row unchanged, including values with no visible field such as math
        // counts, levels and song position.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Alarm row = template();
        assertEquals("Gym", row.name);
        assertEquals(6, row.hour);
        assertEquals(1, row.mondayOn);
        assertEquals(3, row.snoozeType);
        assertEquals(3, row.snoozeMathProblems);
        assertEquals(4, row.snoozeMathLevel);
        assertEquals(2, row.dismissMathProblems);
        assertEquals(5, row.dismissMathLevel);
        assertEquals(33, row.autoDismissDuration);
        assertEquals(6, row.songPosition);
    }

    @Test
    public void changedSnoozeAndSoundAreSavedByTheArrowAndANewAlarmStartsFromThem() {
        AlarmSettingsActivity settings = openFromDrawer();
        // Choosing 5 minutes stores position 4.
        choose(R.id.txt_set_snooze_duration, "5  minutes");
        assertEquals("5 minutes", text(R.id.txt_set_snooze_duration));

        // Sound type Alarm opens the sound picker; its row 6 is Beep.
        choose(R.id.txt_set_sound_type, "Alarm");
        Intent pick = nextStarted(PickSongsFromPhoneActivity.class);
        // The sound picker gets id UNO for Alarm; Ringtone and Music send TRES and DOS.
        assertEquals("UNO", pick.getStringExtra("id"));
        PickSongsFromPhoneActivity picker = Robolectric.buildActivity(PickSongsFromPhoneActivity.class, pick).setup().get();
        ListView songs = picker.findViewById(R.id.listView_music_selector);
        songs.setSelection(6);
        layout(songs);
        // setSelection brings row 6 in; after layout its child index is 6 minus the first visible
        // position.
        songs.getChildAt(6 - songs.getFirstVisiblePosition()).findViewById(R.id.checkBox1).performClick();
        picker.findViewById(R.id.txt_pick_song_save).performClick();
        ShadowActivity shadowPicker = shadowOf(picker);
        // Hands the picker's result code and intent to the settings screen as if it had returned.
        shadowOf(settings).receiveResult(pick, shadowPicker.getResultCode(), shadowPicker.getResultIntent());
        assertEquals("Beep", text(R.id.txt_set_alarm_sound));

        // The max volume bar goes through ProgressListener.
        ((SeekBar) activity.findViewById(R.id.seekBar_max_alarm_volume)).setProgress(49);
        // Progress 49 is shown as 50 and saved as 50.
        assertEquals("50", text(R.id.txt_max_alarm_volume_value));

        // The left arrow saves and finishes like back-press.
        click(R.id.img_left_arrow_alarm);
        assertTrue(activity.isFinishing());
        Alarm row = template();
        assertEquals(4, row.snoozeDuration);
        assertEquals("Beep", row.soundTitle);
        assertEquals("android.resource://com.caltalia.alarmtimer.pro/raw/beep", row.soundUri);
        assertEquals(6, row.songPosition);
        assertEquals(50, row.maxVolume);

        // A new alarm form is filled from the saved row 1.
        activity = Robolectric.buildActivity(AddAlarmActivity.class).setup().get();
        assertEquals("5 minutes", text(R.id.txt_set_snooze_duration));
        assertEquals("Beep", text(R.id.txt_set_alarm_sound));
        assertEquals("50", text(R.id.txt_max_alarm_volume_value));
    }

    @Test
    public void previewSavesRow99AndOpensTheRingingScreen() {
        openFromDrawer();
        ((TextView) activity.findViewById(R.id.edt_alarm_name)).setText("Preview me");
        choose(R.id.txt_set_snooze_duration, "3  minutes");
        // Preview writes the form to row 99 and starts the ringing screen with that id.
        click(R.id.btn_preview_alarm);

        Intent ring = nextStarted(ShowAlarmActivity.class);
        assertEquals(99L, ring.getLongExtra("Alarm_Id", 0));
        Alarm preview = AlarmDatabase.getInstance(app).getAlarm(99);
        assertEquals("Preview me", preview.name);
        // 3 minutes is stored as position 2.
        assertEquals(2, preview.snoozeDuration);
        // The template itself is not touched by a preview.
        assertEquals(8, template().snoozeDuration);
    }

    @Test
    public void volumeButtonsCannotBothSnoozeAndDismissAndMathOpensItsSettings() {
        openFromDrawer();
        choose(R.id.txt_set_dismiss_alarm_by, "Volume buttons");
        assertEquals("Volume buttons", text(R.id.txt_set_dismiss_alarm_by));
        // Snooze by volume buttons is refused while dismiss already uses them: the dialog stays
        // open, a toast explains and the label keeps its old value.
        Dialog refused = choose(R.id.txt_set_snooze_alarm_by, "Volume buttons");
        assertTrue(refused.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have already selected 'Volume buttons'"));
        assertEquals("On-Screen button", text(R.id.txt_set_snooze_alarm_by));
        refused.dismiss();

        choose(R.id.txt_set_snooze_alarm_by, "Solve Math Problem");
        Intent math = nextStarted(SetMathProblemValuesActivity.class);
        // The math choice starts its values screen with DEFAULT_SNOOZE; the num and level strings
        // it returns are saved as 3 and 4.
        assertEquals("DEFAULT_SNOOZE", math.getStringExtra("id"));
        shadowOf(activity).receiveResult(math, Activity.RESULT_OK, new Intent().putExtra("num", "3").putExtra("level", "4"));
        assertEquals("Solve Math Problem", text(R.id.txt_set_snooze_alarm_by));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_set_snz_math_values).getVisibility());
        click(R.id.img_left_arrow_alarm);
        assertEquals(3, template().snoozeType);
        assertEquals(3, template().snoozeMathProblems);
        assertEquals(4, template().snoozeMathLevel);
        // Dismiss keeps the volume-buttons choice made earlier.
        assertEquals(1, template().dismissType);
    }

    @Test
    public void musicAndRingtoneAskForStoragePermissionFirst() {
        AlarmSettingsActivity settings = openFromDrawer();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};

        choose(R.id.txt_set_sound_type, "Music");
        // Music asks for storage with request code 73, Ringtone with 74.
        assertEquals(73, shadowOf(settings).getLastRequestedPermission().requestCode);
        assertEquals(REQUEST, shadowOf(app).getNextStartedActivity().getAction());
        settings.onRequestPermissionsResult(73, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Storage permission is needed to select and set music from music library", ShadowToast.getTextOfLatestToast());
        // On denial a toast explains and the sound type goes back to Alarm.
        assertEquals("Alarm", text(R.id.txt_set_sound_type));

        choose(R.id.txt_set_sound_type, "Ringtone");
        assertEquals(74, shadowOf(settings).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        settings.onRequestPermissionsResult(74, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission granted!", ShadowToast.getTextOfLatestToast());
        // Once granted, the ringtone picker opens with id TRES.
        assertEquals("TRES", nextStarted(PickSongsFromPhoneActivity.class).getStringExtra("id"));

        // With the permission held, the music picker opens at once.
        choose(R.id.txt_set_sound_type, "Music");
        assertEquals("DOS", nextStarted(PickSongsFromPhoneActivity.class).getStringExtra("id"));
    }
}
