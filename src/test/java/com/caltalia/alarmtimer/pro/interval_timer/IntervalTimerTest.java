/*
 * Robolectric tests that drive the interval timer through its screens the way a user would: the
 * timer settings switch, the timer tab in MainActivity, the interval list, the add/edit screen and
 * IntervalService. Each test builds activities from the intents the previous screen started and
 * pauses or stops the screen left behind, so lifecycle order matches the device. Commands the tab
 * sends to the service are taken from the application's started-service queue and handed over by
 * deliver(), which keeps one service instance for the whole test. The main looper is paused, so
 * idle() and wait() decide when posted work and timer ticks run. Preferences, the AlarmDatabase
 * singleton and the list of created media players make up the state the tests read back.
 */
package com.caltalia.alarmtimer.pro.interval_timer;

import android.app.Activity;
import android.animation.ValueAnimator;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.alarm.data.AlarmDatabase;
import app.alarm.fragment.TimerFragment;
import app.alarm.ui.AlertSettings;
import app.timer.model.IntervalData;

import com.caltalia.alarmtimer.pro.MainActivity;
import com.caltalia.alarmtimer.pro.PickSongsFromPhoneActivity;
import com.caltalia.alarmtimer.pro.R;
import com.caltalia.alarmtimer.pro.service.IntervalService;
import com.caltalia.alarmtimer.pro.settings.TimerSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNumberPicker;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The interval timer as a user reaches it: interval mode from the timer settings, the timer tab's
 * interval layout, the list of interval timers, the add/edit screen, and a run through
 * IntervalService driven from the tab.
 */
@RunWith(RobolectricTestRunner.class)
public class IntervalTimerTest {

    /**
     * Prefix of every sound URI in the seeded and test intervals; sound() and the assertions on
     * saved URIs build on it, so a sound is compared by its raw resource name.
     */
    static final String RAW = "android.resource://com.caltalia.alarmtimer.pro/raw/";

    /**
     * Robolectric gives each test a fresh application, so preferences and the database start empty
     * in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ServiceController<IntervalService> service;
    /**
     * Filled by the create listener in setUp in creation order; lastSounds() reads its tail, so
     * tests only look at players made after the step they check.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // A static field outlives a single test, so it is cleared before each one.
        AlertSettings.timerTypeChanged = false;
        // Animations off (as the developer setting does), so they take no clock time from the run.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ClassParameter.from(float.class, 0f));
        // Every sound can be played; the players made are kept in order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // MediaInfo gives every data source a 60000 ms duration and no preparation delay, so any
        // URI can be prepared and played without error.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void animationsOn() {
        // The duration scale is static, so it is put back to 1 rather than left at 0 for later
        // tests.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ClassParameter.from(float.class, 1f));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static void idle() {
        // Runs every task already due on the paused main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void wait(int seconds) {
        // Moves the main looper clock forward and runs every task due in that span, which is how
        // timer ticks advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Opens the app on the timer tab, as the notification does (GoToPage 12). */
    private View openTimerTab() {
        // setup() takes the activity through create, start and resume, and idle() then lets the
        // fragment finish its posted work before the tab's view is read.
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("GoToPage", 12)).setup();
        idle();
        return tab();
    }

    private TimerFragment fragment() {
        // Searches the fragments each call rather than keeping one, because restart and resume can
        // leave a different TimerFragment attached.
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof TimerFragment) {
                return (TimerFragment) f;
            }
        }
        // An AssertionError fails the test with a clear message instead of a null view later.
        throw new AssertionError("no timer tab");
    }

    private View tab() {
        return fragment().getView();
    }

    /** Opens the interval list from the timer tab in interval mode. */
    private ActivityController<IntervalTimerListsActivity> openList() {
        // The list button only exists in interval mode, so the flag is committed before the tab is
        // built.
        prefs().edit().putBoolean("it_is_interval", true).commit();
        click(openTimerTab(), R.id.img_show_it_list);
        // The main activity is paused and stopped, as when the list covers it, before the list is
        // built from the intent the click started.
        main.pause().stop();
        return Robolectric.buildActivity(IntervalTimerListsActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    /** The next intent for IntervalService among those started (or stopped), skipping others. */
    private Intent nextFor(boolean started) {
        Intent intent;
        do {
            // Both queues are consumed as they are polled, so intents skipped here, such as for
            // other services, are not seen by later calls.
            intent = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
        } while (!IntervalService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Hands the command the tab sent to IntervalService, as the system does. */
    private IntervalService deliver() {
        Intent intent = nextFor(true);
        // The service is created only for the first command; later commands reach the same
        // instance, as the system keeps a running service.
        if (service == null) {
            service = Robolectric.buildService(IntervalService.class, intent).create();
        }
        // startCommand passes flags 0 and start id 1, then idle() runs what the service posts to
        // the main looper.
        service.withIntent(intent).startCommand(0, 1);
        idle();
        return service.get();
    }

    private DataSource sound(String name) {
        return DataSource.toDataSource(app, Uri.parse(RAW + name));
    }

    /** The sounds of the last n media players made, oldest first. */
    private List<DataSource> lastSounds(int n) {
        List<DataSource> sounds = new ArrayList<>();
        // Requires at least n players made so far; with players [p1, p2, p3] and n 2 the result
        // holds the sources of p2 and p3.
        for (MediaPlayer player : players.subList(players.size() - n, players.size())) {
            sounds.add(((ShadowMediaPlayer) Shadow.extract(player)).getDataSource());
        }
        return sounds;
    }

    private static IntervalData interval(long id, String name, int selected, long high, long low, int sets, int cycles) {
        // Only id, name, selection flag, high and low durations in seconds, sets and cycles vary;
        // every sound, position and the other durations are fixed.
        return new IntervalData(id, name, selected, "Exercise", high, "Desk Bell", RAW + "desk_bell", 15,
                "Recover", low, "Bleep", RAW + "bleep", 9, sets, cycles, 60, "Fire Pager", RAW + "fire_pager", 18,
                1, "Gun Cocking", RAW + "gun_cocking", 23, 0, "Magic Tone", RAW + "magic_tone", 25,
                0, "Claps and Cheers", RAW + "claps_and_cheers", 14);
    }

    /** Row pos of the list, laid out as on screen. */
    private static View row(RecyclerView list, int pos) {
        // A RecyclerView binds no rows until it is measured and laid out, and
        // findViewHolderForAdapterPosition returns null for an unbound position; 1080 by 1920 is
        // tall enough for the three rows the tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Sets a duration through its h/m/s dialog. */
    private static void pickDuration(Activity editor, int field, int h, int m, int s) {
        click(editor, field);
        // The click opens the dialog, so the latest dialog is the one for this field.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.np_hours)).setValue(h);
        ((NumberPicker) dialog.findViewById(R.id.np_minutes)).setValue(m);
        ((NumberPicker) dialog.findViewById(R.id.np_seconds)).setValue(s);
        // Save is what writes the picked hours, minutes and seconds back to the field; the pickers
        // alone change nothing on screen.
        dialog.findViewById(R.id.dialog_new_timer_save).performClick();
        idle();
    }

    /** Sets sets or cycles through the two-digit dialog, turning the units wheel last. */
    private static void pickCount(Activity editor, int field, int tens, int units, boolean save) {
        click(editor, field);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.np_digit_1)).setValue(tens);
        NumberPicker digit2 = dialog.findViewById(R.id.np_digit_2);
        // NumberPicker.setValue does not call the change listener, so the test calls digit 2's
        // listener itself with the old and new value, as a turn of the wheel would.
        int old = digit2.getValue();
        digit2.setValue(units);
        ((ShadowNumberPicker) Shadow.extract(digit2)).getOnValueChangeListener().onValueChange(digit2, old, units);
        // With save false the dialog is left by Cancel, which lets tests check that a cancelled
        // pick keeps the old value.
        dialog.findViewById(save ? R.id.dialog_sets_cycles_save : R.id.dialog_sets_cycles_cancel).performClick();
        idle();
    }

    @Test
    public void intervalSwitchInTimerSettingsShowsTheSelectedInterval() {
        View tab = openTimerTab();
        // Without the interval flag the tab shows the plain timer layout, which has no interval
        // start button.
        assertNull(tab.findViewById(R.id.img_IT_start_stop));
        main.get().navigationView.getMenu().performIdentifierAction(R.id.nav_timer, 0);
        main.pause().stop();
        ActivityController<TimerSettingsActivity> settings = Robolectric.buildActivity(TimerSettingsActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        click(settings.get(), R.id.switch_interval_timer);
        assertTrue(prefs().getBoolean("it_is_interval", false));
        // The switch points the selection at id 1, the default interval seeded when none exist.
        assertEquals(1L, prefs().getLong("it_index", 0));
        settings.pause().stop().destroy();

        // Restart and resume make the tab read the preferences again and switch to the interval
        // layout.
        main.restart().resume();
        idle();
        tab = tab();
        assertEquals("Interval Timer", text(tab, R.id.txt_show_it_name));
        // The default interval's 30 s high phase shows as minutes and seconds on the tab, while
        // the editor shows "00:00:30".
        assertEquals("00:30", text(tab, R.id.txt_IT_time_display));
        assertEquals("Exercise", text(tab, R.id.txt_show_name));
        assertEquals("10", text(tab, R.id.txt_it_sets));
        assertEquals("1", text(tab, R.id.txt_it_cycles));
    }

    @Test
    public void newUserMakesSelectsAndRunsAnInterval() {
        // The list, from the tab; the default interval was seeded.
        ActivityController<IntervalTimerListsActivity> list = openList();
        RecyclerView rows = list.get().findViewById(R.id.it_recycler_view);
        // One row means the default interval was seeded when the list opened with an empty
        // database.
        assertEquals(1, rows.getAdapter().getItemCount());

        // Add 5 s high, 3 s low, 2 sets, 1 cycle.
        click(list.get(), R.id.it_fab);
        Intent add = shadowOf(list.get()).getNextStartedActivity();
        // No Interval_Id extra is how the editor is opened for a new interval rather than an
        // existing one.
        assertFalse(add.hasExtra("Interval_Id"));
        // The list is paused, not stopped, while the editor covers it, and resume() brings it back
        // below.
        list.pause();
        IntervalAddEditActivity editor = Robolectric.buildActivity(IntervalAddEditActivity.class, add).setup().get();
        ((EditText) editor.findViewById(R.id.edt_interval_timer_name)).setText("Quick");
        pickDuration(editor, R.id.txt_set_high_duration, 0, 0, 5);
        pickDuration(editor, R.id.txt_set_low_duration, 0, 0, 3);
        pickCount(editor, R.id.txt_set_interval_sets, 0, 2, true);
        assertEquals("00:00:05", text(editor, R.id.txt_set_high_duration));
        assertEquals("2  sets", text(editor, R.id.txt_set_interval_sets));
        click(editor, R.id.txt_interval_save);
        assertTrue(editor.isFinishing());

        // Back on the list: select the new one, then go back to the tab.
        list.resume();
        assertEquals(2, rows.getAdapter().getItemCount());
        row(rows, 1).performClick();
        // The tap stores the tapped row's id, so the name read back by that id proves the new row
        // was the one selected.
        long id = prefs().getLong("it_index", 0);
        assertEquals("Quick", AlarmDatabase.getInstance(app).getIntervalById(id).name);
        click(list.get(), R.id.img_IT_left_arrow);
        assertTrue(list.get().isFinishing());
        main.restart().resume();
        idle();
        View tab = tab();
        assertEquals("Quick", text(tab, R.id.txt_show_it_name));
        assertEquals("00:05", text(tab, R.id.txt_IT_time_display));

        // Run: the high phase starts with its sound.
        click(tab, R.id.img_IT_start_stop);
        deliver();
        assertEquals("Exercise", text(tab, R.id.txt_show_name));
        assertEquals("1/2", text(tab, R.id.txt_it_sets));
        assertEquals(Arrays.asList(sound("desk_bell")), lastSounds(1));
        wait(1);
        // One second after the start the 5 s high phase shows 5 - 1 = 4 s.
        assertEquals("00:04", text(tab, R.id.txt_IT_time_display));

        // Skip forward to the low phase, pause there, resume, and skip back.
        click(tab, R.id.img_go_forward);
        // Each tab button sends one command, so each click is followed by deliver() before the
        // display is read.
        deliver();
        assertEquals("Recover", text(tab, R.id.txt_show_name));
        assertEquals("00:03", text(tab, R.id.txt_IT_time_display));
        // A 3 s phase starts at the alert lead (3 s), so its alert follows at once.
        assertEquals(Arrays.asList(sound("bleep"), sound("gun_cocking")), lastSounds(2));
        click(tab, R.id.img_IT_start_stop);
        deliver();
        // The test reads state 1 after pausing, 2 after resuming and 0 once finished.
        assertEquals(1, prefs().getInt("countdown_timer_state", -1));
        wait(10);
        // Ten seconds paused leave the low phase at its full 3 s, so the paused timer does not
        // tick.
        assertEquals("00:03", text(tab, R.id.txt_IT_time_display));
        click(tab, R.id.img_IT_start_stop);
        deliver();
        assertEquals(2, prefs().getInt("countdown_timer_state", -1));
        click(tab, R.id.img_go_back);
        deliver();
        assertEquals("Exercise", text(tab, R.id.txt_show_name));
        // Skipping back from the low phase of set 1 restarts the high phase of set 1 at its full 5
        // s.
        assertEquals("00:05", text(tab, R.id.txt_IT_time_display));

        // The run ends by itself: 5 + 3 + 5 + 3 s.
        wait(9);
        // After 9 s the 5 s high and 3 s low of set 1 have run and set 2 has begun its high phase.
        assertEquals("2/2", text(tab, R.id.txt_it_sets));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        wait(8);
        // The second wait brings the total to 17 s, past the 16 s of all four phases, and the
        // service has stopped itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Timer Finished!", text(tab, R.id.txt_show_name));
        assertEquals(0, prefs().getInt("countdown_timer_state", -1));
        assertEquals(0, fragment().timerState);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.img_show_it_list).getVisibility());
    }

    @Test
    public void tabFollowsTheRunAfterLeavingAndResetStopsIt() {
        prefs().edit().putBoolean("it_is_interval", true).commit();
        // The row is added before the tab opens, so the tab shows interval 7 rather than seeding
        // the default.
        AlarmDatabase.getInstance(app).addInterval(interval(7, "Short", 1, 5, 3, 2, 1));
        prefs().edit().putLong("it_index", 7).commit();
        View tab = openTimerTab();
        click(tab, R.id.img_IT_start_stop);
        deliver();
        wait(2);
        // Two seconds into the 5 s high phase leave 3 s.
        assertEquals("00:03", text(tab, R.id.txt_IT_time_display));

        // Leaving the app stops the broadcasts and holds a wake lock; coming back resumes them.
        main.pause().stop();
        // Stopping the activity sends a command of its own, which is delivered here.
        IntervalService running = deliver();
        assertFalse(running.isApplicationRunning);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        wait(1);
        // While the app is away the tab gets no updates, so it still shows 3 s after another
        // second.
        assertEquals("00:03", text(tab, R.id.txt_IT_time_display));
        main.restart().resume();
        deliver();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        wait(1);
        // Back in front, the tab catches up: 5 s less the 2 + 1 + 1 seconds elapsed leaves 1 s.
        assertEquals("00:01", text(tab, R.id.txt_IT_time_display));

        // While running, the edit button resets.
        click(tab, R.id.img_edit_it);
        // While running, the edit button starts no activity; it sends a reset command instead.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        deliver();
        // Consuming a stop intent shows the reset also stopped IntervalService.
        nextFor(false);
        assertEquals("00:05", text(tab, R.id.txt_IT_time_display));
        assertEquals("1/2", text(tab, R.id.txt_it_sets));
        assertEquals(0, prefs().getInt("countdown_timer_state", -1));
        // The reset puts the phase position back to the first phase along with set 1 and the full
        // 5 s.
        assertEquals(0, prefs().getInt("it_times_array_pos", -1));
        assertTrue(shadowOf(running).isForegroundStopped());
        // Idle again, it opens the editor for this interval.
        click(tab, R.id.img_edit_it);
        // The same button, once the timer is idle, opens the editor with the shown interval's id.
        assertEquals(7L, shadowOf(main.get()).getNextStartedActivity().getLongExtra("Interval_Id", 0));
    }

    @Test
    public void aStoredIndexWithNoRowFallsBackToTheFirstInterval() {
        prefs().edit().putBoolean("it_is_interval", true).putLong("it_index", 42).commit();
        AlarmDatabase.getInstance(app).addInterval(interval(7, "Short", 1, 5, 3, 2, 1));
        View tab = openTimerTab();
        // The stored index 42 has no row, so opening the tab rewrites it to the first interval, id
        // 7.
        assertEquals(7L, prefs().getLong("it_index", 0));
        // The tab acts on the interval it shows.
        click(tab, R.id.img_edit_it);
        assertEquals(7L, shadowOf(main.get()).getNextStartedActivity().getLongExtra("Interval_Id", 0));
    }

    @Test
    public void editSavesAndCancelKeepsNothing() {
        // The idle tab's edit button opens the default interval it seeded.
        prefs().edit().putBoolean("it_is_interval", true).commit();
        click(openTimerTab(), R.id.img_edit_it);
        Intent edit = shadowOf(main.get()).getNextStartedActivity();
        // The default interval seeded by the tab has id 1, which the editor receives as
        // Interval_Id.
        assertEquals(1L, edit.getLongExtra("Interval_Id", 0));
        main.pause().stop();
        AlarmDatabase db = AlarmDatabase.getInstance(app);

        IntervalAddEditActivity editor = Robolectric.buildActivity(IntervalAddEditActivity.class, edit).setup().get();
        assertEquals("Interval Timer", text(editor, R.id.edt_interval_timer_name));
        assertEquals("00:00:30", text(editor, R.id.txt_set_high_duration));
        assertEquals("10", text(editor, R.id.txt_set_interval_sets));
        assertEquals("3 Seconds", text(editor, R.id.txt_set_time_remaining));
        pickCount(editor, R.id.txt_set_interval_cycles, 0, 3, true);
        pickDuration(editor, R.id.txt_set_warm_up, 0, 1, 0);
        // Countdown alert: pick "5  seconds" (index 3).
        click(editor, R.id.txt_set_time_remaining);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView options = dialog.findViewById(R.id.dialog_listview_list);
        // The row view is built straight from the adapter, and clicking its check box picks that
        // option as a user's tap would.
        options.getAdapter().getView(3, null, options).findViewById(R.id.checkBox1).performClick();
        dialog.findViewById(R.id.dialog_listview_save).performClick();
        assertEquals("5  seconds", text(editor, R.id.txt_set_time_remaining));
        // The high sound, through the sound picker.
        click(editor, R.id.txt_set_high_sound);
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(PickSongsFromPhoneActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The sound picker is told which sound it sets and the current position, here 15 for the
        // default high sound.
        assertEquals("HIGH", pick.intent.getStringExtra("id"));
        assertEquals("15", pick.intent.getStringExtra("position"));
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .putExtra("high_sound_title", "Whistle").putExtra("high_sound_uri", RAW + "whistle")
                .putExtra("high_sound_pos", "55"));
        assertEquals("Whistle", text(editor, R.id.txt_set_high_sound));
        click(editor, R.id.txt_interval_save);
        assertTrue(editor.isFinishing());

        IntervalData saved = db.getIntervalById(1);
        assertEquals(3, saved.cycles);
        assertEquals(60, saved.warmUpDuration);
        // The saved alert value is the picked row index, 3, not the 5 seconds shown on screen.
        assertEquals(3, saved.alertDuration);
        assertEquals(RAW + "whistle", saved.highSoundUri);
        assertEquals(55, saved.highPosition);
        // Editing keeps the interval selected and adds no second row.
        assertEquals(1, saved.isSelected);
        assertEquals(1, db.getIntervalCount());
        main.restart().resume();
        idle();
        // The tab shows the saved cycles once it resumes.
        assertEquals("3", text(tab(), R.id.txt_it_cycles));

        // Cancel keeps nothing, neither on an open interval nor on a new one.
        IntervalAddEditActivity again = Robolectric.buildActivity(IntervalAddEditActivity.class, edit).setup().get();
        // Sets 2 and 5 give 25, which the cancel below must not save.
        pickCount(again, R.id.txt_set_interval_sets, 2, 5, true);
        click(again, R.id.txt_interval_cancel);
        assertTrue(again.isFinishing());
        assertEquals(10, db.getIntervalById(1).sets);
        // Built without an intent, the editor starts a new interval; cancelling it must not add a
        // row.
        IntervalAddEditActivity fresh = Robolectric.buildActivity(IntervalAddEditActivity.class).setup().get();
        click(fresh, R.id.txt_interval_cancel);
        assertEquals(1, db.getIntervalCount());
    }

    @Test
    public void newIntervalShowsAndSavesTheDefaults() {
        IntervalAddEditActivity editor = Robolectric.buildActivity(IntervalAddEditActivity.class).setup().get();
        String[] shown = {text(editor, R.id.txt_set_high_duration), text(editor, R.id.txt_set_high_sound),
                text(editor, R.id.txt_set_low_duration), text(editor, R.id.txt_set_low_sound),
                text(editor, R.id.txt_set_interval_sets), text(editor, R.id.txt_set_interval_cycles),
                text(editor, R.id.txt_set_cycle_recovery), text(editor, R.id.txt_set_cycle_sound),
                text(editor, R.id.txt_set_time_remaining), text(editor, R.id.txt_set_countdown_alert),
                text(editor, R.id.txt_set_warm_up), text(editor, R.id.txt_set_warm_up_sound),
                text(editor, R.id.txt_set_cool_down), text(editor, R.id.txt_set_cool_down_sound)};
        // Each shown value is joined with "|" so one assertion reports the whole screen when any
        // field differs.
        assertEquals(String.join("|", "00:00:30", "Desk Bell", "00:00:15", "Bleep", "10  sets", "1  cycle",
                "00:01:00", "Fire Pager", "3  seconds", "Gun Cocking", "00:00:00", "Magic Tone", "00:00:00",
                "Claps and Cheers"), String.join("|", shown));
        // A sets dialog left by Cancel changes nothing; 00 counts as 1.
        pickCount(editor, R.id.txt_set_interval_sets, 4, 7, false);
        // Cycles 0 and 0 make 00, which the dialog turns into 1 cycle.
        pickCount(editor, R.id.txt_set_interval_cycles, 0, 0, true);
        assertEquals("1  cycle", text(editor, R.id.txt_set_interval_cycles));
        click(editor, R.id.txt_interval_save);

        IntervalData saved = AlarmDatabase.getInstance(app).getFirstInterval();
        // A new interval gets an id in this range rather than the next number after existing ids.
        assertTrue(saved.id >= 100100100L && saved.id <= 999999999L);
        // A new interval is saved unselected; only a tap in the list selects it.
        assertEquals(0, saved.isSelected);
        assertEquals(30, saved.highDuration);
        assertEquals(15, saved.lowDuration);
        assertEquals(10, saved.sets);
        assertEquals(1, saved.cycles);
        assertEquals(60, saved.cycleRecovery);
        // The shown "3  seconds" is option index 1, and that index is what is saved.
        assertEquals(1, saved.alertDuration);
        assertEquals(RAW + "gun_cocking", saved.alertSoundUri);
        assertEquals(RAW + "claps_and_cheers", saved.coolDownSoundUri);
    }

    @Test
    public void tapSelectsOnlyThatRowAndDeleteRemovesOnlyThatRow() {
        AlarmDatabase db = AlarmDatabase.getInstance(app);
        db.addInterval(interval(11, "A", 1, 30, 15, 10, 1));
        // A low of 3725 s shows as 01:02:05 in the row: 3600 + 120 + 5 seconds.
        db.addInterval(interval(22, "B", 0, 90, 3725, 4, 2));
        db.addInterval(interval(33, "C", 0, 20, 10, 8, 1));
        ActivityController<IntervalTimerListsActivity> list = openList();
        RecyclerView rows = list.get().findViewById(R.id.it_recycler_view);
        View b = row(rows, 1);
        assertEquals("B", text(b, R.id.txt_IT_name));
        assertEquals("00:01:30", text(b, R.id.txt_IT_show_high));
        assertEquals("01:02:05", text(b, R.id.txt_IT_show_low));
        assertEquals("4", text(b, R.id.txt_IT_show_sets));
        assertEquals("2", text(b, R.id.txt_IT_show_cycles));
        // The selected row's marker is drawn in this colour and every other row's in white.
        assertEquals(Color.parseColor("#A4C639"), ((TextView) row(rows, 0).findViewById(R.id.txt_IT_is_selected)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) b.findViewById(R.id.txt_IT_is_selected)).getCurrentTextColor());

        b.performClick();
        assertEquals(22L, prefs().getLong("it_index", 0));
        int[] selected = new int[3];
        for (int i = 0; i < 3; i++) {
            // Rows come back in the same order as the list, so index 1 is B.
            selected[i] = db.getAllIntervals().get(i).isSelected;
            int colour = ((TextView) row(rows, i).findViewById(R.id.txt_IT_is_selected)).getCurrentTextColor();
            assertEquals(i == 1 ? Color.parseColor("#A4C639") : Color.WHITE, colour);
        }
        assertEquals("[0, 1, 0]", Arrays.toString(selected));

        // The edit icon opens that row's interval, once until the list is back in front.
        row(rows, 2).findViewById(R.id.img_IT_edit).performClick();
        // The second click comes before the list returns to the front, so only one editor is
        // started.
        row(rows, 2).findViewById(R.id.img_IT_edit).performClick();
        assertEquals(33L, shadowOf(list.get()).getNextStartedActivity().getLongExtra("Interval_Id", 0));
        assertNull(shadowOf(list.get()).getNextStartedActivity());

        // Delete the first row: only it goes, from the list and from it_ta.
        row(rows, 0).findViewById(R.id.img_delete_it).performClick();
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("B", text(row(rows, 0), R.id.txt_IT_name));
        // The deleted row is gone from the database, not only from the adapter.
        assertNull(db.getIntervalById(11));
        assertEquals(2, db.getIntervalCount());
        // The list comes back the same after leaving and returning.
        list.pause().resume();
        assertEquals(2, rows.getAdapter().getItemCount());
        // With every row deleted, the next open seeds the default again.
        row(rows, 1).findViewById(R.id.img_delete_it).performClick();
        // Row 1 is deleted before row 0 so each position still names a bound row.
        row(rows, 0).findViewById(R.id.img_delete_it).performClick();
        assertEquals(0, db.getIntervalCount());
        // A fresh list activity finding no rows seeds the default interval under id 1 again, with
        // its default sounds.
        Robolectric.buildActivity(IntervalTimerListsActivity.class).setup();
        assertEquals("Interval Timer", db.getIntervalById(1).name);
        assertEquals(RAW + "desk_bell", db.getIntervalById(1).highSoundUri);
    }
}
