/*
 * Drives the countdown timer tab and TimerService under Robolectric. openTimerTab() opens
 * MainActivity on the timer tab and picks up the fragment and the AlarmDatabase singleton, whose
 * row ct_id 1 holds the timer's state, length and paused seconds; sql() edits that row's columns
 * directly to set up a case. Commands sent by the tab or by the notification's PendingIntents stay
 * queued until deliver() runs them on one shared ServiceController. That controller is kept in the
 * service field while the service lives and cleared when it stops. Time passes only through idle()
 * and the 300 ms each click() adds, and the assertions read whole seconds.
 */
package app.alarm.fragment;

import android.animation.ValueAnimator;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.caltalia.alarmtimer.pro.MainActivity;
import com.caltalia.alarmtimer.pro.R;
import com.caltalia.alarmtimer.pro.service.TimerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.alarm.data.AlarmDatabase;
import app.alarm.model.PrefsStore;
import app.alarm.ui.AlertSettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The countdown timer on tab 1, used as a user uses it: MainActivity opened with GoToPage 12, the
 * tab's views clicked, and each command the tab sends delivered to TimerService as the system
 * would deliver it.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerFragmentTest {

    /**
     * Expected data source of the end-sound player when the row keeps its default sound.
     */
    private static final Uri ALERT_SOFT = Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/alert_soft");

    private Application app;
    private ActivityController<MainActivity> main;
    private TimerFragment fragment;
    private AlarmDatabase db;
    /**
     * Null whenever no TimerService is alive. The first delivered command creates the service and
     * a stop destroys and clears it, so tests assert null to show the service has ended.
     */
    private ServiceController<TimerService> service;
    /**
     * Rises with every delivered command, so each startCommand gets a new start id for the whole
     * test.
     */
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static flags outlive a single test, so they are reset before each one.
        AlertSettings.timerTypeChanged = false;
        AlertSettings.settingsAlertSoundUri = null;
        // Animations end at once, so the clock moves only where a test moves it.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ReflectionHelpers.ClassParameter.from(float.class, 0f));
        // Every sound plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    // Job 1
    @Test
    public void newTimeFromTheKeypadAndTheWheels() {
        openTimerTab();
        // GoToPage 12 opens the pager on item 1, the timer tab.
        assertEquals(1, ((ViewPager) main.get().findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("00:02:00", display());

        Dialog dialog = openDialog(R.id.img_CT_add_new);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.constraint_time_select_style_btn).getVisibility());
        // Clearing the minutes leaves 00:00:00: a toast, and the dialog stays.
        press(dialog, R.id.btn_ct_alt_clear, R.id.dialog_alt_new_timer_save);
        assertEquals("Please select a valid value for the timer!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Minutes have the focus, then seconds: 01, 30.
        press(dialog, R.id.btn_ct_alt_0, R.id.btn_ct_alt_1, R.id.btn_ct_alt_3, R.id.btn_ct_alt_0, R.id.dialog_alt_new_timer_save);
        assertFalse(dialog.isShowing());
        assertEquals("00:01:30", display());
        assertEquals(90, db.getTimerLength(1));
        assertEquals("com_caltalia_pro_reset_timer_service", deliver().get(0).getAction());

        dialog = openDialog(R.id.img_CT_add_new);
        press(dialog, R.id.img_switch_layout_btn);
        // Switching to the wheels stores the choice, so isTimeStylePro turns false.
        assertFalse(PrefsStore.isTimeStylePro(app));
        ((NumberPicker) dialog.findViewById(R.id.np_hours)).setValue(1);
        ((NumberPicker) dialog.findViewById(R.id.np_minutes)).setValue(2);
        ((NumberPicker) dialog.findViewById(R.id.np_seconds)).setValue(5);
        press(dialog, R.id.dialog_new_timer_save);
        assertEquals("01:02:05", display());
        // The wheels at 1 h, 2 min and 5 s give 3600 + 120 + 5 = 3725 s.
        assertEquals(3725, db.getTimerLength(1));
        // The wheels are remembered.
        dialog = openDialog(R.id.img_CT_add_new);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.constraint_time_select_style_wheel).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.constraint_time_select_style_btn).getVisibility());
    }

    // Job 2
    @Test
    public void presetsFollowTheScreenSizeAndTheCustomSlots() {
        openTimerTab();
        // ph_sc_res picks which preset layout the dialog shows, and ct_preset_custom_uno fills one
        // custom slot. Its 2700 s show as 00:45:00 on the button that otherwise stands for 5
        // hours.
        prefs().edit().putInt("ph_sc_res", 2).putInt("ct_preset_custom_uno", 2700).apply();
        Dialog dialog = openDialog(R.id.img_CT_preset);
        assertNotNull(dialog.findViewById(R.id.btn_16_min));
        assertNull(dialog.findViewById(R.id.btn_35_min));
        Button fiveHours = dialog.findViewById(R.id.btn_5_hour);
        assertEquals("00:45:00", fiveHours.getText().toString());
        fiveHours.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("00:45:00", display());
        assertEquals(2700, db.getTimerLength(1));

        // Large screens; an empty custom slot keeps its fixed time.
        prefs().edit().putInt("ph_sc_res", 3).apply();
        dialog = openDialog(R.id.img_CT_preset);
        assertNotNull(dialog.findViewById(R.id.btn_50_min));
        assertEquals("6 hour", ((Button) dialog.findViewById(R.id.btn_6_hour)).getText().toString());
        dialog.findViewById(R.id.btn_6_hour).performClick();
        assertEquals("06:00:00", display());

        prefs().edit().putInt("ph_sc_res", 1).apply();
        // The layout for size 1 has no 16-minute button. Its 90-minute button stores 90 × 60 =
        // 5400 s.
        dialog = openDialog(R.id.img_CT_preset);
        assertNull(dialog.findViewById(R.id.btn_16_min));
        dialog.findViewById(R.id.btn_90_min).performClick();
        assertEquals("01:30:00", display());
        assertEquals(5400, db.getTimerLength(1));
    }

    // Job 3
    @Test
    public void startPauseAndResetRunTimerService() {
        openTimerTab();
        click(R.id.img_CT_start_stop);
        // Start sends a start command carrying the 120 s remaining. After 5 s, both the tab and
        // the notification show 115 s left, and the add button is hidden while the timer runs.
        Intent start = deliver().get(0);
        assertEquals("com_caltalia_pro_start_timer_service", start.getAction());
        assertEquals(120L, start.getLongExtra("time_remaining", 0));
        idle(5000);
        assertEquals("00:01:55", display());
        assertEquals("00:01:55", notificationText(R.id.display_countdown_time_large));
        assertEquals(2, db.getTimerState(1));
        assertEquals(View.INVISIBLE, view(R.id.img_CT_add_new).getVisibility());

        click(R.id.img_CT_start_stop);
        // Pause stores the 115 s left as paused seconds and leaves the length at 120. The 3 s
        // spent paused do not count down.
        assertEquals("com_caltalia_pro_pause_timer_service", deliver().get(0).getAction());
        idle(3000);
        assertEquals("00:01:55", display());
        assertEquals("Timer Paused", notificationText(R.id.txt_timer_state_large));
        assertEquals(1, db.getTimerState(1));
        assertEquals(115, db.getPausedSeconds(1));
        assertEquals(120, db.getTimerLength(1));
        assertEquals(View.VISIBLE, view(R.id.img_CT_add_new).getVisibility());

        click(R.id.img_CT_start_stop);
        // The restart carries the 115 s, and 2 more seconds leave 113 s, shown as 00:01:53.
        assertEquals(115L, deliver().get(0).getLongExtra("time_remaining", 0));
        idle(2000);
        assertEquals("00:01:53", display());

        click(R.id.img_CT_reset);
        assertEquals("com_caltalia_pro_reset_timer_service", deliver().get(0).getAction());
        // Reset stops the service, so deliver() clears the field. The tab, its animated views and
        // the paused seconds return to the full 120 s.
        assertNull(service);
        idle(1000);
        assertEquals("00:02:00", display());
        assertEquals(1f, view(R.id.txt_CT_time_display).getAlpha(), 0.01f);
        assertEquals(0f, view(R.id.img_CT_reset).getRotation(), 0.01f);
        assertEquals(0, db.getTimerState(1));
        assertEquals(120, db.getPausedSeconds(1));
    }

    // Job 4
    @Test
    public void theEndShowsTimerFinishedPlaysTheSoundAndVibrates() {
        openTimerTab();
        // Sets ct_vi to 1 on the row; the test then expects the vibrator to be running at the end.
        sql("UPDATE ct_ta set ct_vi = '1' where ct_id = 1");
        openDialog(R.id.img_CT_preset).findViewById(R.id.btn_15_sec).performClick();
        // The 15 s preset first queues a reset command, which is delivered before start.
        deliver();
        click(R.id.img_CT_start_stop);
        deliver();
        // 15.2 s passes the 15 s end. The tab shows the full 15 s again and is stopped, while the
        // service shows Finished, plays the default sound and vibrates.
        idle(15200);
        assertEquals("Timer Finished", notificationText(R.id.txt_timer_state_large));
        assertEquals("DONE", notificationText(R.id.txt_reset));
        assertEquals("00:00:15", display());
        assertEquals(0, fragment.timerState);
        assertEquals(0, db.getTimerState(1));
        MediaPlayer player = service.get().mediaPlayer;
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(app, ALERT_SOFT), shadowOf(player).getDataSource());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    // Job 5
    @Test
    public void notificationButtonsDriveTheServiceAndItsTapOpensTheTimerTab() throws Exception {
        openTimerTab();
        click(R.id.img_CT_start_stop);
        deliver();
        idle(1000);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification.getLargeIcon());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        PendingIntent startPause = PendingIntent.getService(app, 131,
                new Intent(app, TimerService.class).setAction("com_caltalia_pro_start_pause_timer"), PendingIntent.FLAG_NO_CREATE);
        PendingIntent reset = PendingIntent.getService(app, 132,
                new Intent(app, TimerService.class).setAction("com_caltalia_pro_reset_timer"), PendingIntent.FLAG_NO_CREATE);

        // With the app left, the wake lock is held only while the timer runs.
        main.pause();
        // Pausing the activity may queue commands, so deliver() runs after each lifecycle step.
        deliver();
        // send() on a service PendingIntent queues a start of its saved intent, which deliver()
        // then runs like any other command.
        startPause.send();
        deliver();
        assertEquals("Timer Paused", notificationText(R.id.txt_timer_state_large));
        assertEquals("START", notificationText(R.id.txt_start_pause));
        assertEquals(1, db.getTimerState(1));
        main.resume().pause();
        deliver();
        // With the timer paused and the app left, the wake lock is not held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        startPause.send();
        deliver();
        assertEquals("Timer Running...", notificationText(R.id.txt_timer_state_large));
        assertEquals(2, db.getTimerState(1));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Reset shows DONE; DONE stops the service.
        reset.send();
        // The first reset ends the run, but the service stays to show DONE; a second reset is what
        // stops it.
        deliver();
        assertEquals("Timer Finished", notificationText(R.id.txt_timer_state_large));
        assertEquals("DONE", notificationText(R.id.txt_reset));
        assertEquals(0, db.getTimerState(1));
        assertNotNull(service);
        reset.send();
        deliver();
        assertNull(service);

        assertEquals(12, tap.getIntExtra("GoToPage", 0));
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(1, ((ViewPager) opened.findViewById(R.id.viewpager)).getCurrentItem());
    }

    // Job 5: a restart by the system with no intent
    @Test
    public void aRestartWithNoIntentResumesAsWritten() {
        openTimerTab();
        // Sets the row to running, with 100 s left counted from the current elapsedRealtime.
        sql("UPDATE ct_ta set ct_ti_state = '2', ct_se_re = '100', ct_pre_ti = '" + SystemClock.elapsedRealtime() + "' where ct_id = 1");
        // 30 s awake and 20 s in deep sleep have passed.
        idle(30000);
        // Deep sleep moves elapsedRealtime too, so 30 + 20 = 50 s have passed and 100 − 50 = 50 s
        // remain.
        ShadowSystemClock.simulateDeepSleep(Duration.ofSeconds(20));
        TimerService running = Robolectric.buildService(TimerService.class).create().get();
        running.onStartCommand(null, 0, 1);
        assertEquals(50, running.remainingSeconds);
        assertEquals(2, db.getTimerState(1));
        assertFalse(shadowOf(running).isStoppedBySelf());

        // Cancels the first service's countdown so it stops ticking while the next cases run on
        // the same clock.
        running.countDownTimer.cancel();
        sql("UPDATE ct_ta set ct_ti_state = '1', ct_se_re = '100' where ct_id = 1");
        TimerService paused = Robolectric.buildService(TimerService.class).create().get();
        paused.onStartCommand(null, 0, 1);
        // With the row paused, a restart leaves the 100 s untouched and shows Paused.
        assertEquals(100, paused.remainingSeconds);
        assertEquals("Timer Paused", text(shadowOf(paused).getLastForegroundNotification().bigContentView, R.id.txt_timer_state_large));

        sql("UPDATE ct_ta set ct_ti_state = '0' where ct_id = 1");
        TimerService idle = Robolectric.buildService(TimerService.class).create().get();
        idle.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(idle).isStoppedBySelf());
    }

    // Rule: loop mode restarts until the loop count, then finishes.
    @Test
    public void loopModeRestartsUntilItsLoopCount() {
        openTimerTab();
        // Loop mode is on with a loop count of 2, and the row is left with a 2 s length.
        sql("UPDATE ct_ta set ct_lo_ti = '1', ct_lo_re = '2' where ct_id = 1");
        db.saveTimer(1, 2, 0);
        click(R.id.img_CT_start_stop);
        deliver();
        idle(3000);
        assertEquals(2, db.getTimerState(1));
        // Setting index 5 holds the loop counter. It reads 1 after the first run, then 2, and once
        // the count is reached the timer finishes with its 2 s length kept.
        assertEquals(1, db.getTimerSettings(1)[5]);
        assertEquals("Loop: 1/2", notificationText(R.id.display_loop_large));
        idle(2100);
        assertEquals(2, db.getTimerState(1));
        assertEquals(2, db.getTimerSettings(1)[5]);
        idle(2100);
        assertEquals("Timer Finished", notificationText(R.id.txt_timer_state_large));
        assertEquals(0, db.getTimerState(1));
        assertEquals(2, db.getTimerLength(1));
    }

    // Rule: the ring repeat counts the plays of the end sound; 0 means without end, Silent none.
    @Test
    public void ringRepeatCountsThePlaysOfTheEndSound() {
        openTimerTab();
        // The ring repeat is 2, with a 1 s timer.
        sql("UPDATE ct_ta set ct_de_ri_re = '2' where ct_id = 1");
        db.saveTimer(1, 1, 0);
        click(R.id.img_CT_start_stop);
        deliver();
        // The app is left: the wake lock held for the run goes once the sound has stopped.
        main.pause();
        deliver();
        // At 1.1 s the first play is under way. It is still playing 2.6 s later, and 1.1 s after
        // that the player is released and the wake lock is gone.
        idle(1100);
        assertTrue(service.get().mediaPlayer.isPlaying());
        idle(1000 + 1600);
        assertTrue(service.get().mediaPlayer.isPlaying());
        idle(1100);
        assertNull(service.get().mediaPlayer);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        sql("UPDATE ct_ta set ct_de_ri_re = '0' where ct_id = 1");
        click(R.id.img_CT_start_stop);
        deliver();
        // With a repeat of 0 the sound is still playing after 1100 + 7500 ms.
        idle(1100 + 3 * 2500);
        assertTrue(service.get().mediaPlayer.isPlaying());

        // Sound type 0 finishes with no sound playing, and the wake lock is released.
        sql("UPDATE ct_ta set ct_sound_type = '0' where ct_id = 1");
        click(R.id.img_CT_start_stop);
        deliver();
        main.resume().pause();
        deliver();
        idle(1100);
        assertEquals("Timer Finished", notificationText(R.id.txt_timer_state_large));
        MediaPlayer player = service.get().mediaPlayer;
        assertFalse(player != null && player.isPlaying());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    // Rules: a new time resets the row and sets its length (a pause keeps it: job 3); the display
    // splits the seconds.
    @Test
    public void savedSecondsAreSplitIntoHoursMinutesAndSeconds() {
        openTimerTab();
        // The keypad takes 75 minutes as typed; the stored 4500 s show as 01:15:00 on return.
        Dialog dialog = openDialog(R.id.img_CT_add_new);
        // Digits 7 and 5 go to the minutes as typed, 75 × 60 = 4500 s, and that value is stored in
        // state 0 as both paused seconds and length.
        press(dialog, R.id.btn_ct_alt_7, R.id.btn_ct_alt_5, R.id.dialog_alt_new_timer_save);
        assertEquals("00:75:00", display());
        assertArrayEquals(new long[] {0, 4500, 4500}, new long[] {db.getTimerState(1), db.getPausedSeconds(1), db.getTimerLength(1)});
        // Pausing and resuming redraw the display from the stored 4500 s, which is 1 h 15 min.
        main.pause().resume();
        assertEquals("01:15:00", display());
        // The notification wraps hours at 101.
        TimerService timerService = Robolectric.buildService(TimerService.class).get();
        assertEquals("01:02:05", timerService.formatTime(3725));
        assertEquals("00:00:59", timerService.formatTime(101 * 3600 + 59));
    }

    //*********************************************************************************************

    private void openTimerTab() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("GoToPage", 12);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs the work posted during setup before the fragment search. The last TimerFragment
        // found wins.
        idle(0);
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof TimerFragment) {
                fragment = (TimerFragment) f;
            }
        }
        db = AlarmDatabase.getInstance(app);
    }

    /** Runs the commands sent to TimerService, as the system would, and returns them. */
    private List<Intent> deliver() {
        // Runs work already due, such as the start a click has posted, before the queue is read.
        idle(0);
        List<Intent> sent = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents for other services are taken off the queue and dropped.
            if (!TimerService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            sent.add(intent);
            // Only the first command builds the service; later ones go to the same instance.
            if (service == null) {
                service = Robolectric.buildService(TimerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // A service that stopped itself is destroyed and cleared, so the next command builds a
            // new one.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
        // Services stopped from outside with stopService end the same way.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (service != null && TimerService.class.getName().equals(intent.getComponent().getClassName())) {
                service.destroy();
                service = null;
            }
        }
        // Runs what the commands posted, such as notification updates, before the caller reads
        // them.
        idle(0);
        return sent;
    }

    private String notificationText(int id) {
        // Needs a live service, so callers read it only after a delivered command has created one.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        return text(notification.bigContentView, id);
    }

    private String text(RemoteViews views, int id) {
        // Applying the RemoteViews inflates them under a throwaway FrameLayout parent so their
        // text can be read.
        View shown = views.apply(app, new FrameLayout(app));
        return ((TextView) shown.findViewById(id)).getText().toString();
    }

    private Dialog openDialog(int button) {
        click(button);
        // Takes the latest dialog as the one the click opened and fails unless it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void press(Dialog dialog, int... ids) {
        for (int id : ids) {
            dialog.findViewById(id).performClick();
        }
        idle(0);
    }

    private void click(int id) {
        view(id).performClick();
        // The 300 ms let the click's posted work and dialogs settle. They also move the clock,
        // which the whole-second readings absorb.
        idle(300);
    }

    private View view(int id) {
        return fragment.rootView.findViewById(id);
    }

    private String display() {
        return ((TextView) view(R.id.txt_CT_time_display)).getText().toString();
    }

    private void sql(String sql) {
        SQLiteDatabase database = db.getWritableDatabase();
        database.execSQL(sql);
    }

    private android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static void idle(long millis) {
        // A single idleFor runs every task due within the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
