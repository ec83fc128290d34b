/*
 * Drives IntervalService under Robolectric: each test stores an interval row, selects it in the
 * default preferences, sends prefixed action intents and moves the main looper's clock so the
 * countdown ticks. Results are read from the service's fields (secondsRemaining, currentIndex,
 * intervals, countDownTimer), from the saved preferences, from the last foreground notification
 * drawn into a view, and from the shadow media players collected as they are created. The command
 * helper builds the service once and keeps its controller, so every later command in a test
 * reaches the same instance. Tests that call buildService themselves get a separate instance that
 * command does not touch.
 */
package com.caltalia.alarmtimer.pro.service;

import android.animation.ValueAnimator;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import app.alarm.data.AlarmDatabase;
import app.timer.model.IntervalData;
import app.timer.model.TimerRecord;

import com.caltalia.alarmtimer.pro.MainActivity;
import com.caltalia.alarmtimer.pro.R;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * IntervalService: its notification and the commands the notification's buttons send, the
 * restart with no intent, and the rules it runs by (the phase queue, the alert lead, the saved
 * remainder, the vibrate setting).
 */
@RunWith(RobolectricTestRunner.class)
public class IntervalServiceTest {

    /**
     * Prefix that every service action carries; command and button add it, and the start/pause
     * check strips it off a button's saved action before handing it back to command.
     */
    private static final String P = "com_caltalia_pro_";
    /**
     * Base of every sound URI passed to select; sound builds DataSources from the same base so
     * they compare equal with what the players were given.
     */
    private static final String RAW = "android.resource://com.caltalia.alarmtimer.pro/raw/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in setUp with every MediaPlayer made during a test, in
     * creation order; sounds reads it back.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Null until the first command builds the service; after that every command goes to this
     * controller. A test may assign it itself, and command then reuses that instance.
     */
    private ServiceController<IntervalService> controller;

    @Before
    public void setUp() {
        // Animations off (as the developer setting does), so they take no clock time from the run.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ClassParameter.from(float.class, 0f));
        // With a provider set, the shadow player has media info (60 s long, no preparation delay)
        // for any data source the service sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Records each player as it is created, so sounds can list what the service played and in
        // what order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void animationsOn() {
        // The duration scale is static, so it is put back to 1 here; otherwise the 0 set in setUp
        // would carry into later tests in the same process.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ClassParameter.from(float.class, 1f));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static void idle() {
        // Runs everything already due on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void wait(int millis) {
        // Moves the main looper's clock forward by millis and runs every task that falls due, so
        // the service's countdown ticks as if that time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Stores an interval and makes it the selected one (it_index). */
    private void select(long warm, long high, long low, int sets, int cycles, long recovery, int alert, long cool) {
        // Row id 5 with the given seconds, sets, cycles and alert lead placed among label, sound
        // title and URI fields; the tests expect desk_bell at a high phase start, gun_cocking as
        // the alert and fire_pager on the recovery phase.
        AlarmDatabase.getInstance(app).addInterval(new IntervalData(5, "Test", 1, "Exercise", high, "Desk Bell",
                RAW + "desk_bell", 15, "Recover", low, "Bleep", RAW + "bleep", 9, sets, cycles, recovery, "Fire Pager",
                RAW + "fire_pager", 18, alert, "Gun Cocking", RAW + "gun_cocking", 23, warm, "Magic Tone",
                RAW + "magic_tone", 25, cool, "Claps and Cheers", RAW + "claps_and_cheers", 14));
        // commit writes at once, so the selection is in place before the service is built or
        // started.
        prefs().edit().putLong("it_index", 5).commit();
    }

    private IntervalService command(String action) {
        // A null action gives an intent with no action at all; any other action gets the prefix.
        Intent intent = new Intent(app, IntervalService.class).setAction(action == null ? null : P + action);
        if (controller == null) {
            // Only the first call builds and creates the service, so onCreate reads whatever
            // interval is selected at that moment.
            controller = Robolectric.buildService(IntervalService.class, intent).create();
        }
        // Every command uses flags 0 and start id 1; the idle after it runs the work the command
        // posts, so callers see its effect at once.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
        return controller.get();
    }

    /** The sounds played so far, in order. */
    private List<DataSource> sounds() {
        List<DataSource> sounds = new ArrayList<>();
        for (MediaPlayer player : players) {
            // A player the service made but never gave a source is skipped.
            DataSource source = ((ShadowMediaPlayer) Shadow.extract(player)).getDataSource();
            if (source != null) {
                sounds.add(source);
            }
        }
        return sounds;
    }

    private DataSource sound(String name) {
        // Built through DataSource.toDataSource from the same URI form as select uses, so equals
        // holds against a player's source.
        return DataSource.toDataSource(app, Uri.parse(RAW + name));
    }

    /** The expanded notification as drawn. */
    private View expanded(IntervalService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Applies the big RemoteViews into a throwaway parent to get real TextViews; it reads the
        // latest notification, so call it again after each command.
        return notification.bigContentView.apply(app, new FrameLayout(app));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The explicit service intent behind a notification button, or null. */
    private PendingIntent button(int requestCode, String action) {
        // FLAG_NO_CREATE returns an existing PendingIntent only, so a non-null result shows the
        // notification registered a button with this request code and action.
        return PendingIntent.getService(app, requestCode, new Intent(app, IntervalService.class).setAction(P + action),
                PendingIntent.FLAG_NO_CREATE);
    }

    @Test
    public void notificationShowsTheRunAndItsButtonsDriveTheService() {
        // No warm-up, 5 s high, 3 s low, 2 sets, 1 cycle, 60 s recovery, alert lead 1, no
        // cool-down: the run opens on the 5 s high phase.
        select(0, 5, 3, 2, 1, 60, 1, 0);
        IntervalService service = command("start_interval_service");
        assertEquals(544, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("pro_interval_service_channel", notification.getChannelId());
        assertEquals(R.drawable.timer_48, notification.getSmallIcon().getResId());
        View big = expanded(service);
        assertEquals("00:05", text(big, R.id.display_countdown_time_large));
        assertEquals("Timer Running...", text(big, R.id.txt_timer_state_large));
        assertEquals("PAUSE", text(big, R.id.txt_start_pause));
        // One second later the notification reads 00:04, so each tick redraws it.
        wait(1000);
        assertEquals("00:04", text(expanded(service), R.id.display_countdown_time_large));

        // A tap on the notification opens the app on the timer tab.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(12, open.getIntExtra("GoToPage", 0));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, open).setup();
        // GoToPage 12 puts MainActivity's pager on item 1.
        assertEquals(1, ((ViewPager) main.get().findViewById(R.id.viewpager)).getCurrentItem());

        // Start/Pause toggles.
        PendingIntent startPause = button(531, "start_pause_interval");
        assertNotNull(startPause);
        assertNotNull(button(532, "reset_interval"));
        // Sends the very action the button holds, minus the prefix that command adds back.
        command(shadowOf(startPause).getSavedIntent().getAction().substring(P.length()));
        assertEquals("Timer Paused", text(expanded(service), R.id.txt_timer_state_large));
        assertEquals("START", text(expanded(service), R.id.txt_start_pause));
        // State 1 is paused; one tick had run, so 5 − 1 = 4 seconds are saved.
        assertEquals(1, prefs().getInt("countdown_timer_state", -1));
        assertEquals(4, prefs().getLong("ct_seconds_remaining", -1));
        wait(3000);
        // Three seconds spent paused leave the count where the pause left it.
        assertEquals(4, service.secondsRemaining);
        command("start_pause_interval");
        assertEquals("PAUSE", text(expanded(service), R.id.txt_start_pause));
        // State 2 is running again.
        assertEquals(2, prefs().getInt("countdown_timer_state", -1));

        // Reset shows the first phase and DONE; DONE stops the service.
        command("reset_interval");
        big = expanded(service);
        assertEquals("Timer Finished", text(big, R.id.txt_timer_state_large));
        assertEquals("DONE", text(big, R.id.txt_reset));
        // After reset the display gains an hours field: 00:00:05 is the first phase's 5 s.
        assertEquals("00:00:05", text(big, R.id.display_countdown_time_large));
        assertEquals(0, prefs().getInt("countdown_timer_state", -1));
        // The first reset only finishes the run; a second one, sent while the button reads DONE,
        // stops the service.
        assertFalse(shadowOf(service).isStoppedBySelf());
        command("reset_interval");
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void restartWithNoIntentResumesAsSaved() {
        // 30 s high and 20 s low in 2 sets, no alert.
        select(0, 30, 20, 2, 1, 60, 0, 0);
        // Running: the saved seconds less the time since they were saved (3 s awake, 2 s in deep
        // sleep), at the saved phase.
        prefs().edit().putInt("countdown_timer_state", 2).putInt("it_times_array_pos", 1)
                .putLong("ct_seconds_remaining", 12).putLong("ct_preset_time", SystemClock.elapsedRealtime() - 3000)
                .commit();
        ShadowSystemClock.simulateDeepSleep(Duration.ofSeconds(2));
        IntervalService service = Robolectric.buildService(IntervalService.class).create().get();
        service.onStartCommand(null, 0, 1);
        // 12 − (3 + 2) = 7: elapsed realtime counts deep sleep, so both the awake and the sleeping
        // time come off.
        assertEquals(7, service.secondsRemaining);
        // Position 1 is the low phase after the first high; the phase label is read from soundUri.
        assertEquals("Recover", service.intervals.get(service.currentIndex).soundUri);
        idle();
        // Idling runs no tick, so the value is still 7.
        assertEquals(7, service.secondsRemaining);
        // Resuming a running timer takes the wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        wait(7100);
        // 7.1 s later the phase has ended and the queue is on index 2.
        assertEquals(2, service.currentIndex);
        // More time gone than was left still resumes with one second.
        prefs().edit().putLong("ct_preset_time", SystemClock.elapsedRealtime() - 60000).commit();
        service = Robolectric.buildService(IntervalService.class).create().get();
        service.onStartCommand(null, 0, 1);
        // 12 − 60 would be negative; the resumed count is held at 1.
        assertEquals(1, service.secondsRemaining);

        // Paused: the saved seconds as they are, and no countdown.
        prefs().edit().putInt("countdown_timer_state", 1).putLong("ct_seconds_remaining", 12).commit();
        service = Robolectric.buildService(IntervalService.class).create().get();
        service.onStartCommand(null, 0, 1);
        assertEquals(12, service.secondsRemaining);
        assertNull(service.countDownTimer);
        // The paused service keeps running.
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Idle: nothing to resume, so it stops.
        prefs().edit().putInt("countdown_timer_state", 0).commit();
        service = Robolectric.buildService(IntervalService.class).create().get();
        service.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withNoSavedIntervalTheDefaultsRunPastTheAlert() {
        // No interval row: 60 s high first, and the alert (lead 1) at 3 s left.
        IntervalService service = command("start_interval_service");
        // The queue starts from built-in values, labelled High Intensity.
        assertEquals("High Intensity", service.intervals.get(0).soundUri);
        wait(58000);
        // 58 s into 60 leaves 2, so the countdown went on past the alert point at 3 s left.
        assertEquals(2, service.secondsRemaining);
    }

    @Test
    public void resetMidQueueThenStartRunsTheFirstPhase() {
        select(0, 5, 3, 2, 1, 60, 0, 0);
        command("start_interval_service");
        // Moves to the second phase before the reset.
        command("interval_forward");
        // Reset from the notification at the second phase, then start from it.
        command("reset_interval");
        IntervalService service = command("start_pause_interval");
        assertEquals(0, service.currentIndex);
        // Start after a mid-queue reset runs index 0 again and its start sound, desk_bell, is the
        // last one played.
        assertEquals(sound("desk_bell"), sounds().get(sounds().size() - 1));
    }

    @Test
    public void wakeLockIsTakenEachTimeTheAppGoesToTheBackground() {
        select(0, 30, 20, 2, 1, 60, 0, 0);
        command("start_interval_service");
        // Leaving the app takes the wake lock.
        command("stop_interval_broadcast");
        // The app comes back (lock released) and leaves again.
        command("start_interval_broadcast");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        command("stop_interval_broadcast");
        // The lock is taken again on the second leave, not just the first.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void phaseQueueSkipsEmptyPhasesAndPutsRecoveryBetweenCycles() {
        // Warm-up 10, high 5, no low, 2 sets, 2 cycles, recovery 7, cool-down 4.
        select(10, 5, 0, 2, 2, 7, 0, 4);
        // Built with no command: onCreate alone builds the queue and loads the first phase's
        // seconds.
        IntervalService service = Robolectric.buildService(IntervalService.class).create().get();
        StringBuilder queue = new StringBuilder();
        // Each phase's label (soundUri), seconds (timestamp) and set/cycle numbers (hour/minute).
        for (TimerRecord phase : service.intervals) {
            queue.append(phase.soundUri).append(' ').append(phase.timestamp).append(' ')
                    .append(phase.hour).append('/').append(phase.minute).append(", ");
        }
        // The 0 s low phase is left out, recovery sits only between the two cycles and not after
        // the last, and cool-down carries set 2 of cycle 2.
        assertEquals("Warm Up 10 1/1, Exercise 5 1/1, Exercise 5 2/1, Cycle Recovery 7 1/1, "
                + "Exercise 5 1/2, Exercise 5 2/2, Cool Down 4 2/2, ", queue.toString());
        // On the recovery phase the title field holds its sound URI.
        assertEquals(RAW + "fire_pager", service.intervals.get(3).title);
        assertEquals(10, service.secondsRemaining);

        // Forward past the last phase finishes and stops; back at the first phase restarts it.
        controller = Robolectric.buildService(IntervalService.class);
        controller.create();
        command("start_interval_service");
        command("interval_back");
        // Back at the first phase stays on index 0 and reloads its full 10 s.
        assertEquals(0, controller.get().currentIndex);
        assertEquals(10, controller.get().secondsRemaining);
        // Six forwards reach index 6, the cool-down and seventh phase; the position is saved on
        // each move.
        for (int i = 0; i < 6; i++) {
            command("interval_forward");
        }
        assertEquals("Cool Down", controller.get().intervals.get(controller.get().currentIndex).soundUri);
        assertEquals(6, prefs().getInt("it_times_array_pos", -1));
        command("interval_forward");
        // One more forward ends the run, stops the service and sets the saved position back to 0.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(0, prefs().getInt("it_times_array_pos", -1));
    }

    @Test
    public void alertSoundPlaysItsLeadPlusTwoSecondsBeforeThePhaseEnds() {
        // Lead index 3 = 5 s: the 8 s high phase plays its sound, then the alert 3 s in.
        select(0, 8, 0, 1, 1, 0, 3, 0);
        command("start_interval_service");
        // Two seconds in only the phase's start sound has played.
        wait(2000);
        assertEquals(List.of(sound("desk_bell")), sounds());
        wait(1000);
        // The alert comes index + 2 seconds before the end: 3 + 2 = 5, which on an 8 s phase falls
        // 3 s in.
        assertEquals(List.of(sound("desk_bell"), sound("gun_cocking")), sounds());
        wait(5200);
        // At 8.2 s the only phase is over, no other sound has played and the service has stopped.
        assertEquals(2, sounds().size());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void noAlertWithLeadNone() {
        select(0, 4, 0, 1, 1, 0, 0, 0);
        command("start_interval_service");
        wait(4200);
        // Over the whole 4 s phase only its start sound played.
        assertEquals(List.of(sound("desk_bell")), sounds());
    }

    @Test
    public void pauseBeforeTheFirstTickSavesSeconds() {
        select(0, 45, 0, 1, 1, 0, 0, 0);
        IntervalService service = Robolectric.buildService(IntervalService.class).create().get();
        // Called directly, with no idle, so nothing the start posted has run yet.
        service.onStartCommand(new Intent(app, IntervalService.class).setAction(P + "start_interval_service"), 0, 1);
        // Paused before any tick has run.
        service.onStartCommand(new Intent(app, IntervalService.class).setAction(P + "pause_interval_service"), 0, 2);
        // The saved value is the phase's whole 45 s.
        assertEquals(45, prefs().getLong("ct_seconds_remaining", -1));
    }

    @Test
    public void timerVibrateSwitchMakesPhaseStartsVibrate() {
        select(0, 5, 3, 1, 1, 0, 0, 0);
        // Timer settings, from the drawer, after the timer tab has made its row.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("GoToPage", 12)).setup();
        // Lets the posted work run so the timer tab has made its row before the drawer item is
        // used.
        idle();
        // Starts TimerSettingsActivity; its intent is read below through getNextStartedActivity.
        main.get().navigationView.getMenu().performIdentifierAction(R.id.nav_timer, 0);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        command("start_interval_service");
        // Vibrate is off by default, so a phase start does not vibrate.
        assertFalse(shadowOf(vibrator).isVibrating());
        // Reset, so the next start_pause begins the first phase afresh.
        command("reset_interval");

        TimerSettingsActivity settings = Robolectric.buildActivity(TimerSettingsActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.switch_CT_vibrate).performClick();
        idle();
        command("start_pause_interval");
        assertTrue(shadowOf(vibrator).isVibrating());
        // With the switch on, the phase start vibrates for 600 ms.
        assertEquals(600, shadowOf(vibrator).getMilliseconds());
    }
}
