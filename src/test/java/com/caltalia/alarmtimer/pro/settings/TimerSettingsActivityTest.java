/*
 * Robolectric tests that open the timer settings screen from MainActivity's drawer and change its
 * choices: sound, repeats, loop, vibration, a custom preset and the interval switch. They then
 * check that each choice is stored in the database's timer rows, in PrefsStore or in the static
 * AlertSettings fields. Each test calls openFromDrawer() first, which also keeps the MainActivity
 * controller in main, so the test can later pause, stop and resume that same main screen and see
 * the timer tab reload. Dialogs are answered through choose(), and sound pickers through
 * answerPicker(), which checks the request before feeding back a result. The AlertSettings statics
 * are reset before each test because Robolectric resets app state but not static fields.
 */
package com.caltalia.alarmtimer.pro.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caltalia.alarmtimer.pro.MainActivity;
import com.caltalia.alarmtimer.pro.PickSongsFromPhoneActivity;
import com.caltalia.alarmtimer.pro.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.alarm.data.AlarmDatabase;
import app.alarm.fragment.TimerFragment;
import app.alarm.model.PrefsStore;
import app.alarm.model.TimerConfig;
import app.alarm.ui.AlertSettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Timer settings, opened from the drawer of MainActivity (nav_timer): each setting is saved in
 * ct_ta row 1 or the preferences and read back by the screen and by the timer tab.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerSettingsActivityTest {

    /**
     * Raw resource Uris: BLEEP is the alarm sound picked here and the default low sound of a new
     * interval, and ALERT_SOFT is the sound the timer shows before anything is chosen.
     */
    private static final String BLEEP = "android.resource://com.caltalia.alarmtimer.pro/raw/bleep";
    private static final String ALERT_SOFT = "android.resource://com.caltalia.alarmtimer.pro/raw/alert_soft";

    private Application app;
    /**
     * Kept so a test can drive the lifecycle of the same MainActivity that opened the settings
     * screen.
     */
    private ActivityController<MainActivity> main;

    /**
     * Static fields outlive a single test, so without these resets a flag or Uri left by one test
     * would show in the next.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AlertSettings.timerTypeChanged = false;
        AlertSettings.settingsAlertSoundUri = null;
    }

    // Job 6
    @Test
    public void settingsAreSavedAndReadBackByTheScreenAndTheTimer() {
        TimerSettingsActivity settings = openFromDrawer();
        // Before any change the timer shows the Alert Soft default.
        assertEquals("Alert Soft", text(settings, R.id.txt_CT_set_select_sound));

        // Silent, then music from the library (storage permission granted), then an alarm sound.
        settings.findViewById(R.id.txt_CT_set_sound_type).performClick();
        // Row 0 of the sound type list is silent: the label becomes None and sound type 0 is
        // stored.
        choose(0);
        assertEquals("None", text(settings, R.id.txt_CT_set_select_sound));
        assertEquals(0, db().getTimerConfig(1).soundType);
        // Granted before choosing Music, so the music picker starts directly instead of a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        settings.findViewById(R.id.txt_CT_set_sound_type).performClick();
        choose(2);
        // The music picker is asked with id TWO and request code 111 and answers with song_title
        // and song_uri extras.
        answerPicker(settings, "TWO", 111, new Intent().putExtra("song_title", "Song").putExtra("song_uri", "content://media/external/audio/media/7"));
        assertEquals("Music", text(settings, R.id.txt_CT_set_sound_type));
        assertEquals("content://media/external/audio/media/7", db().getTimerConfig(1).soundUri);
        // Alarm with the picker cancelled saves the default sound it shows.
        settings.findViewById(R.id.txt_CT_set_sound_type).performClick();
        choose(1);
        // Choosing Alarm starts the sound picker; cancelling it must still save the default sound
        // the screen shows.
        ShadowActivity.IntentForResult cancelled = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Alert Soft", db().getTimerConfig(1).soundTitle);
        assertEquals(ALERT_SOFT, db().getTimerConfig(1).soundUri);
        settings.findViewById(R.id.txt_CT_set_sound_type).performClick();
        choose(1);
        // The alarm picker uses id ONE and request code 101; alarm_position arrives as the string
        // 9 and is stored as the int 9.
        answerPicker(settings, "ONE", 101, new Intent().putExtra("alarm_title", "Bleep").putExtra("alarm_uri", BLEEP).putExtra("alarm_position", "9"));

        settings.findViewById(R.id.txt_CT_set_default_ring_repeat).performClick();
        // Ring repeat row 3 is stored as 3 and shown as 3 times.
        choose(3);
        ((Switch) settings.findViewById(R.id.switch_CT_loop_timer)).performClick();
        settings.findViewById(R.id.txt_CT_set_loop_repeat).performClick();
        // Loop repeat row 5 is stored as 5 and shown as 5 times.
        choose(5);
        settings.findViewById(R.id.txt_CT_set_loop_ring_repeat).performClick();
        // The loop ring repeat rows are offset by one: row 0 is stored as 1 and shown as 1 time.
        choose(0);
        ((Switch) settings.findViewById(R.id.switch_CT_vibrate)).performClick();
        settings.findViewById(R.id.btn_custom_1).performClick();
        Dialog preset = ShadowDialog.getLatestDialog();
        ((NumberPicker) preset.findViewById(R.id.np_minutes)).setValue(45);
        // 45 minutes is saved as 45 × 60 = 2700 seconds and shown as 00:45:00.
        preset.findViewById(R.id.dialog_new_timer_save).performClick();
        assertEquals("00:45:00", text(settings, R.id.btn_custom_1));

        TimerConfig row = db().getTimerConfig(1);
        assertEquals("Bleep", row.soundTitle);
        assertEquals(BLEEP, row.soundUri);
        assertEquals(9, row.alarmPosition);
        // {state, sound type, ring repeat, loop, loop repeat, current loop, loop ring repeat, vibrate}
        assertArrayEquals(new int[] {0, 1, 3, 1, 5, 0, 1, 1}, db().getTimerSettings(1));
        assertEquals(2700, PrefsStore.getPresetCustomOne(app));

        // Built with no intent, so every label below must come from stored data alone.
        TimerSettingsActivity again = Robolectric.buildActivity(TimerSettingsActivity.class).setup().get();
        assertEquals("Alarm", text(again, R.id.txt_CT_set_sound_type));
        assertEquals("Bleep", text(again, R.id.txt_CT_set_select_sound));
        assertEquals("3 times", text(again, R.id.txt_CT_set_default_ring_repeat));
        assertEquals("5 times", text(again, R.id.txt_CT_set_loop_repeat));
        assertEquals("1 time", text(again, R.id.txt_CT_set_loop_ring_repeat));
        assertTrue(((Switch) again.findViewById(R.id.switch_CT_loop_timer)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.switch_CT_vibrate)).isChecked());
        assertEquals("00:45:00", text(again, R.id.btn_custom_1));

        // The timer tab plays the chosen sound.
        main.pause().resume();
        // Pausing and resuming makes the timer tab reload its settings into the static sound Uri.
        // String.valueOf compares it by its string form, and a null value would read as the string
        // null.
        assertEquals(BLEEP, String.valueOf(AlertSettings.settingsAlertSoundUri));
    }

    // The interval switch turns tab 1 into the interval timer.
    @Test
    public void intervalSwitchRebuildsTheTimerTab() {
        TimerSettingsActivity settings = openFromDrawer();
        ((Switch) settings.findViewById(R.id.switch_interval_timer)).performClick();
        // The switch stores interval mode and index 1, creates a single interval row whose low
        // sound defaults to BLEEP, and raises timerTypeChanged for the main screen.
        assertTrue(PrefsStore.isInterval(app));
        assertEquals(1, PrefsStore.getIntervalIndex(app));
        assertEquals(1, db().getIntervalCount());
        assertEquals(BLEEP, db().getIntervalById(1).lowSoundUri);
        assertTrue(AlertSettings.timerTypeChanged);

        // A full stop and restart, then idling so fragment transactions run, lets the main screen
        // rebuild its timer tab.
        main.pause().stop().start().resume();
        idle();
        TimerFragment fragment = null;
        // Keeps the last TimerFragment the fragment manager holds.
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof TimerFragment) {
                fragment = (TimerFragment) f;
            }
        }
        // Only the interval layout has this start/stop image, so finding it proves the tab was
        // rebuilt as an interval timer.
        assertNotNull(fragment.rootView.findViewById(R.id.img_IT_start_stop));
        // The flag is cleared once the tab is rebuilt, so a later resume does not rebuild it
        // again.
        assertEquals(false, AlertSettings.timerTypeChanged);
    }

    //*********************************************************************************************

    private TimerSettingsActivity openFromDrawer() {
        // Starts MainActivity with the GoToPage extra, keeps its controller in main, and idles so
        // the drawer is ready.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("GoToPage", 12)).setup();
        idle();
        NavigationView nav = main.get().findViewById(R.id.nav_view);
        // Fires the drawer's timer item as a tap would, then checks that the started intent
        // targets TimerSettingsActivity before building the screen from it.
        nav.getMenu().performIdentifierAction(R.id.nav_timer, 0);
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(TimerSettingsActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(TimerSettingsActivity.class, open).setup().get();
    }

    /** Ticks row index of the open list dialog and presses its OK. */
    private static void choose(int index) {
        // The row comes from the adapter rather than from the ListView's children, so this works
        // even when the list has not been laid out; idling afterwards lets work posted by the save
        // run before the caller asserts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.dialog_listview_list);
        list.getAdapter().getView(index, null, list).findViewById(R.id.checkBox1).performClick();
        dialog.findViewById(R.id.dialog_listview_save).performClick();
        idle();
    }

    /**
     * Checks that the pending result request goes to PickSongsFromPhoneActivity with the expected
     * id extra and request code, then answers it with RESULT_OK and the given extras.
     */
    private static void answerPicker(TimerSettingsActivity settings, String id, int requestCode, Intent result) {
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(PickSongsFromPhoneActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(id, pick.intent.getStringExtra("id"));
        assertEquals(requestCode, pick.requestCode);
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, result);
    }

    /**
     * The shared database instance the screens write to, so reads here see their rows.
     */
    private AlarmDatabase db() {
        return AlarmDatabase.getInstance(app);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
