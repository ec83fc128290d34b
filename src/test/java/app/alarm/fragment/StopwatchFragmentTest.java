/*
 * Drives the stopwatch tab of MainActivity under Robolectric by clicking its views and stepping
 * the main looper's clock, then checks the shown texts, button icons, lap rows, and the state,
 * times and laps that PrefsStore keeps in the default shared preferences. launch() must run first,
 * because it builds the activity, waits for layout and finds the fragment that every view helper
 * reads. Leaving the activity while the stopwatch runs queues a start command for
 * StopwatchService. nextService() takes queued commands in the order they were sent so a
 * ServiceController can run them, and expanded() reads the service's foreground notification as
 * inflated views. The drawer and the settings screen are reached the same way, through
 * started-activity intents.
 */
package app.alarm.fragment;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caltalia.alarmtimer.pro.MainActivity;
import com.caltalia.alarmtimer.pro.R;
import com.caltalia.alarmtimer.pro.service.StopwatchService;
import com.caltalia.alarmtimer.pro.settings.StopwatchSettingsActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import app.alarm.model.LapRecord;
import app.alarm.model.PrefsStore;
import app.alarm.ui.AlertSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stopwatch tab as the app opens it (tab 0 of MainActivity), its hand-off to StopwatchService
 * and the service's notification, and the stopwatch settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StopwatchFragmentTest {

    /**
     * Command actions expected on StopwatchService intents. The last two are also used to look up
     * the notification's PendingIntents, and a lookup with FLAG_NO_CREATE finds one only when
     * action, target class and request code all match.
     */
    private static final String START_SERVICE = "com_caltalia_pro_start_stopwatch_service";
    private static final String STOP_SERVICE = "com_caltalia_pro_stop_stopwatch_service";
    private static final String START_PAUSE = "com_caltalia_pro_start_pause_stopwatch";
    private static final String LAP_RESET = "com_caltalia_pro_reset_stopwatch";
    /**
     * Text colours a lap row is expected to have. GREY marks a row that is neither fastest nor
     * slowest, and RED marks the slowest lap once there are at least three laps.
     */
    private static final int GREY = Color.parseColor("#DDDDDD");
    private static final int RED = Color.parseColor("#FF2626");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both are set by launch() and replaced on every launch; controller also drives the lifecycle
     * steps that make the tab hand over to the service.
     */
    private ActivityController<MainActivity> controller;
    private StopwatchFragment fragment;

    @Before
    public void setUp() {
        // Frames (layout, animations) run only as the test moves the clock, one every 10 ms in
        // step with idle(), so the 10 ms ticker runs on time and readings are exact.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(10));
        // Static flags outlive a single test, so they are put back to false before each one.
        // stopwatchSelected is the flag the volume-key test expects to become true when tab 0 is
        // chosen.
        AlertSettings.stopwatchSelected = false;
        AlertSettings.totalHoursTwoDigits = false;
        AlertSettings.lapHoursTwoDigits = false;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void launch(Intent intent) {
        // setup() runs the activity up to resumed. The 100 ms idle then lets the pager attach its
        // fragments before the search.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(100);
        fragment = null;
        // If several StopwatchFragments were listed the last one would win; if there were none,
        // the assertion below fails the test at once.
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof StopwatchFragment) {
                fragment = (StopwatchFragment) f;
            }
        }
        assertNotNull(fragment);
    }

    private void launch() {
        launch(new Intent(app, MainActivity.class));
    }

    /** Moves the clock in 10 ms steps, so paused frames (animations) run along the way. */
    private static void idle(long ms) {
        // Runs tasks that are already due before the clock moves, so idle(0) does only this.
        shadowOf(Looper.getMainLooper()).idle();
        // Steps of at most 10 ms keep each paused frame on time, and a remainder runs as a short
        // last step: idle(25) moves 10, 10, then 5 ms.
        for (long done = 0; done < ms; done += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - done)));
        }
    }

    private <T extends View> T view(int id) {
        return fragment.requireView().findViewById(id);
    }

    /** The tab's own texts: its lap_number/lap_time come before the list's rows of the same ids. */
    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
    }

    private int icon(int id) {
        // getCreatedFromResId gives the drawable resource the image was loaded from, so icons are
        // compared as R.drawable ids.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private RecyclerView laps() {
        return view(R.id.laps_list);
    }

    /** The lap row at the given list position: number, lap time, total, and the colour of all three. */
    private void assertRow(int position, String number, String split, String total, int colour) {
        // findViewHolderForAdapterPosition finds only rows that are already bound and laid out,
        // which is why tests idle after a lap before checking rows. Position 0 is the newest lap.
        View row = laps().findViewHolderForAdapterPosition(position).itemView;
        String[] texts = {number, split, total};
        int[] views = {R.id.lap_number, R.id.lap_time, R.id.lap_total};
        for (int i = 0; i < 3; i++) {
            TextView t = row.findViewById(views[i]);
            assertEquals(texts[i], t.getText().toString());
            assertEquals(colour, t.getCurrentTextColor());
        }
    }

    private Intent nextService(String action) {
        // Started services wait in a queue, and each call takes the oldest one not yet taken and
        // checks that it is the expected StopwatchService command before handing it on.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(action, intent.getAction());
        assertEquals(StopwatchService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The service's foreground notification (id 34), its expanded custom view inflated as the system shows it. */
    private View expanded(StopwatchService service) {
        assertEquals(34, shadowOf(service).getLastForegroundNotificationId());
        // Applying the RemoteViews inflates them into real views under a throwaway FrameLayout
        // parent, so their texts can be read.
        return shadowOf(service).getLastForegroundNotification().bigContentView.apply(app, new FrameLayout(app));
    }

    private static String notificationText(View shown, int id) {
        return ((TextView) shown.findViewById(id)).getText().toString();
    }

    @Test
    public void startCountsPauseStopsAndStartAgainLosesNoTime() {
        launch();
        assertEquals("00:00:00.00", text(R.id.stopwatch_time_text));

        click(R.id.stopwatch_start_stop_button);
        // After 1230 ms of running the clock reads exactly 1.23. State 2 is what starting stores,
        // and pausing stores 1.
        idle(1230);
        assertEquals("00:00:01.23", text(R.id.stopwatch_time_text));
        assertEquals(R.drawable.pause_350, icon(R.id.stopwatch_start_stop_button));
        assertEquals(R.drawable.stopwatch1a, icon(R.id.stopwatch_lap_reset_button));
        assertEquals(View.INVISIBLE, view(R.id.stopwatch_share_button).getVisibility());
        assertEquals(2, PrefsStore.getStopwatchState(app));

        click(R.id.stopwatch_start_stop_button);
        // The 5 s spent paused must not count, so the stored total stays at 1230.
        idle(5000);
        assertEquals("00:00:01.23", text(R.id.stopwatch_time_text));
        assertEquals(R.drawable.start_350, icon(R.id.stopwatch_start_stop_button));
        assertEquals(R.drawable.reset_100, icon(R.id.stopwatch_lap_reset_button));
        assertEquals(View.VISIBLE, view(R.id.stopwatch_share_button).getVisibility());
        assertEquals(1, PrefsStore.getStopwatchState(app));
        assertEquals(1230L, PrefsStore.getTotalAccumulatedTime(app));

        click(R.id.stopwatch_start_stop_button);
        // Running restarts from the stored 1230 ms: 1230 + 770 = 2000, shown as 2.00.
        idle(770);
        assertEquals("00:00:02.00", text(R.id.stopwatch_time_text));
    }

    @Test
    public void lapsGoOnTopWithTheirSplitsAndTotalsAndFastestSlowestColours() {
        launch();
        click(R.id.stopwatch_start_stop_button);
        idle(1000);
        // Lap 1 closes at 1000 ms with split and total both 1.00. Lap 2 closes 3000 ms later with
        // a 3.00 split and a 4.00 total, and the running lap is then numbered 3.
        click(R.id.stopwatch_lap_reset_button);
        idle(3000);
        click(R.id.stopwatch_lap_reset_button);
        idle(20);
        assertEquals("Lap  3", text(R.id.lap_number));
        // Two laps: nothing is highlighted yet.
        assertRow(0, "Lap  2", " 0:00:03.00", " 0:00:04.00", GREY);
        assertRow(1, "Lap  1", " 0:00:01.00", " 0:00:01.00", GREY);

        // Lap 3 closes at 4000 + 20 + 1980 = 6000 ms with a 2.00 split, and 500 ms later the main
        // clock reads 6.50.
        idle(1980);
        click(R.id.stopwatch_lap_reset_button);
        idle(500);
        assertEquals(" 0:00:00.50", text(R.id.lap_time));
        assertEquals("00:00:06.50", text(R.id.stopwatch_time_text));
        assertEquals("Lap  4", text(R.id.lap_number));
        assertEquals(3, laps().getAdapter().getItemCount());
        assertRow(0, "Lap  3", " 0:00:02.00", " 0:00:06.00", GREY);
        // With three laps, lap 2 (3 s) is slowest and shown red, lap 1 (1 s) is fastest and shown
        // green, and lap 3 stays grey.
        assertRow(1, "Lap  2", " 0:00:03.00", " 0:00:04.00", RED);
        assertRow(2, "Lap  1", " 0:00:01.00", " 0:00:01.00", app.getResources().getColor(android.R.color.holo_green_light));

        // Stored newest first: lap 1's split is the total, later splits restart at each lap.
        ArrayList<LapRecord> stored = new ArrayList<>();
        PrefsStore.loadLaps(stored, app);
        // In each stored record startTime holds the split and accumulatedTime holds the running
        // total; for example, lap 2 has a split of 3000 and a total of 4000.
        long[][] expected = {{3, 2000, 6000}, {2, 3000, 4000}, {1, 1000, 1000}};
        assertEquals(3, stored.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], stored.get(i).index);
            assertEquals(expected[i][1], stored.get(i).startTime);
            assertEquals(expected[i][2], stored.get(i).accumulatedTime);
        }
        // The lap count is the number of the lap now running, which is one more than the number of
        // stored laps.
        assertEquals(4, PrefsStore.getLapCount(app));
    }

    @Test
    public void the99LapCapShowsItsToastAndTheClocksKeepRunning() {
        launch();
        click(R.id.stopwatch_start_stop_button);
        // Each of the 98 laps lasts 10 ms, so lap 99 starts at 980 ms of running.
        for (int i = 0; i < 98; i++) {
            idle(10);
            click(R.id.stopwatch_lap_reset_button);
        }
        assertEquals("Lap 99", text(R.id.lap_number));
        assertNull(ShadowToast.getLatestToast());

        idle(10);
        // The press at 990 ms is refused: the list stays at 98 rows and the count stays at 99.
        click(R.id.stopwatch_lap_reset_button);
        assertEquals("This app has a max lap limit of 99.", ShadowToast.getTextOfLatestToast());
        assertEquals(98, laps().getAdapter().getItemCount());
        assertEquals(99, PrefsStore.getLapCount(app));

        // At 990 + 1000 = 1990 ms the total reads 1.99, and lap 99 has run 1990 − 980 = 1010 ms,
        // so the refused press did not restart the lap time.
        idle(1000);
        assertEquals("00:00:01.99", text(R.id.stopwatch_time_text));
        assertEquals(" 0:00:01.01", text(R.id.lap_time));
        click(R.id.stopwatch_start_stop_button);
        assertEquals(1990L, PrefsStore.getTotalAccumulatedTime(app));
    }

    @Test
    public void pausedLapsSurviveARestartAndResetClearsEverything() {
        launch();
        click(R.id.stopwatch_start_stop_button);
        idle(1000);
        click(R.id.stopwatch_lap_reset_button);
        idle(500);
        click(R.id.stopwatch_start_stop_button);
        idle(1000);
        // By this point 1000 + 500 = 1500 ms have run and 1000 ms have passed paused. Destroying
        // the activity makes the next launch read everything back from preferences.
        controller.pause().stop().destroy();

        launch();
        assertEquals("00:00:01.50", text(R.id.stopwatch_time_text));
        assertEquals("Lap  2", text(R.id.lap_number));
        assertEquals(" 0:00:00.50", text(R.id.lap_time));
        assertRow(0, "Lap  1", " 0:00:01.00", " 0:00:01.00", GREY);

        // While the stopwatch is paused, the lap button acts as reset. The clock, current lap,
        // list and stored times go to zero, the count goes back to 1, and the stored lap list key
        // is removed.
        click(R.id.stopwatch_lap_reset_button);
        idle(1000);
        assertEquals("00:00:00.00", text(R.id.stopwatch_time_text));
        assertEquals("", text(R.id.lap_number));
        assertEquals("", text(R.id.lap_time));
        assertEquals(0, laps().getAdapter().getItemCount());
        assertEquals(0, PrefsStore.getStopwatchState(app));
        assertEquals(1, PrefsStore.getLapCount(app));
        assertEquals(0L, PrefsStore.getTotalAccumulatedTime(app));
        assertEquals(0L, PrefsStore.getSplitAccumulatedTime(app));
        assertFalse(prefs().contains("com_sv_sw_lap_list"));
    }

    @Test
    public void shareSendsTheLapsOldestFirstToAnEmailChooserOnlyWhenNotRunning() {
        launch();
        click(R.id.stopwatch_share_button);
        assertEquals("Nothing to share!\nYour lap list is empty!", ShadowToast.getTextOfLatestToast());

        click(R.id.stopwatch_start_stop_button);
        idle(1000);
        click(R.id.stopwatch_lap_reset_button);
        idle(2000);
        click(R.id.stopwatch_lap_reset_button);
        // While the stopwatch is running, share starts no activity, even with two laps stored.
        click(R.id.stopwatch_share_button);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // Once paused, share builds an email chooser around an ACTION_SEND intent.
        click(R.id.stopwatch_start_stop_button);
        click(R.id.stopwatch_share_button);
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Choose an email client", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        assertEquals(app.getString(R.string.email_share_laps_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        String date = DateFormat.getDateInstance(DateFormat.FULL).format(Calendar.getInstance().getTime());
        // The date is taken at assertion time from the default Calendar in FULL date format. Rows
        // run oldest first as lap, split, total: lap 2 has a 2.00 split and a 3.00 total.
        assertEquals("Lap Times  -  " + date + "\n\n"
                + "Lap 1     " + "  0:00:01.00" + "     " + "  0:00:01.00" + "\n"
                + "Lap 2     " + "  0:00:02.00" + "     " + "  0:00:03.00" + "\n",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void volumeKeysStartAndPauseOnlyWithTheSettingOnAndTab0Showing() {
        TabLayout tabs;
        KeyEvent volumeUp = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // Setting off: even with tab 0 chosen again, the keys are left to the system.
        launch();
        tabs = controller.get().findViewById(R.id.tab_layout);
        // Choosing tab 1 and then tab 0 sets stopwatchSelected. Even so, with the preference off
        // the fragment's view does not consume the key, and the state stays 0.
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        idle(0);
        assertTrue(AlertSettings.stopwatchSelected);
        assertFalse(fragment.requireView().dispatchKeyEvent(volumeUp));
        assertEquals(0, PrefsStore.getStopwatchState(app));
        controller.pause().stop().destroy();

        // commit() writes the setting before the new launch reads it. That launch opens on tab 0,
        // and the activity consumes the key and starts the stopwatch.
        prefs().edit().putBoolean("sw_volume_control", true).commit();
        launch();
        assertTrue(controller.get().dispatchKeyEvent(volumeUp));
        assertEquals(2, PrefsStore.getStopwatchState(app));
        // The key-up is sent before the next key-down. Volume down 500 ms later pauses with
        // exactly 0.50 counted.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        idle(500);
        assertTrue(controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(1, PrefsStore.getStopwatchState(app));
        assertEquals("00:00:00.50", text(R.id.stopwatch_time_text));

        // Another tab in front: the stopwatch ignores the keys.
        tabs = controller.get().findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        idle(0);
        assertFalse(fragment.requireView().dispatchKeyEvent(volumeUp));
        assertEquals(1, PrefsStore.getStopwatchState(app));
    }

    @Test
    public void leavingWhileRunningHandsOverToTheServiceAndComingBackLosesNoTime() {
        launch();
        click(R.id.stopwatch_start_stop_button);
        idle(1000);
        click(R.id.stopwatch_lap_reset_button);
        idle(230);
        // Stopping the activity while the stopwatch runs queues START_SERVICE. The 20 ms idle
        // passes before the service picks it up, and that time still counts.
        controller.pause().stop();
        idle(20);

        // startCommand delivers the queued intent with start id 1, and the 3000 ms idle lets the
        // service's ticks run.
        ServiceController<StopwatchService> service = Robolectric.buildService(StopwatchService.class, nextService(START_SERVICE)).create().startCommand(0, 1);
        idle(3000);
        View shown = expanded(service.get());
        assertEquals("Stopwatch Running...", notificationText(shown, R.id.txt_stopwatch_state_large));
        // The large notification shows the current lap, not the total. Lap 2 has run 230 + 20 +
        // 3000 = 3250 ms, shown in whole seconds as 00:00:03.
        assertEquals("00:00:03", notificationText(shown, R.id.display_lap_time_large));
        assertEquals("Lap  2   ", notificationText(shown, R.id.display_lap_number_large));
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(R.drawable.stopwatch_on, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals("AlarmTimer:StopwatchWakelock", shadowOf(wakeLock).getTag());

        // Resuming queues STOP_SERVICE. Running it makes the service stop itself and release its
        // wake lock.
        controller.restart().resume();
        service.withIntent(nextService(STOP_SERVICE)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(wakeLock.isHeld());

        idle(750);
        // No time is lost over the hand-off: the total is 1000 + 3250 + 750 = 5000 ms, and lap 2
        // has run 3250 + 750 = 4000 ms.
        assertEquals("00:00:05.00", text(R.id.stopwatch_time_text));
        assertEquals(" 0:00:04.00", text(R.id.lap_time));
        assertRow(0, "Lap  1", " 0:00:01.00", " 0:00:01.00", GREY);
    }

    @Test
    public void notificationButtonsLapPauseAndResetAndItsTapOpensTab0() {
        launch();
        click(R.id.stopwatch_start_stop_button);
        idle(1000);
        click(R.id.stopwatch_lap_reset_button);
        idle(500);
        // Same hand-off as above, but with 500 ms of lap 2 run in the tab before the activity
        // stops.
        controller.pause().stop();
        idle(20);
        ServiceController<StopwatchService> service = Robolectric.buildService(StopwatchService.class, nextService(START_SERVICE)).create().startCommand(0, 1);
        idle(2300);

        // The buttons are explicit intents to the service under request codes 121 and 122.
        PendingIntent startPause = PendingIntent.getService(app, 121, new Intent(app, StopwatchService.class).setAction(START_PAUSE), PendingIntent.FLAG_NO_CREATE);
        PendingIntent lapReset = PendingIntent.getService(app, 122, new Intent(app, StopwatchService.class).setAction(LAP_RESET), PendingIntent.FLAG_NO_CREATE);
        assertNotNull(startPause);
        assertNotNull(lapReset);

        // LAP while running, between 1 s service ticks: lap 2 ran 500 ms in the tab, 20 ms between and 2.3 s in the service.
        service.withIntent(shadowOf(lapReset).getSavedIntent()).startCommand(0, 2);
        assertEquals("Lap  3   ", notificationText(expanded(service.get()), R.id.display_lap_number_large));
        ArrayList<LapRecord> stored = new ArrayList<>();
        PrefsStore.loadLaps(stored, app);
        assertEquals(2, stored.size());
        assertEquals(2820L, stored.get(0).startTime);
        // The total at the lap is 1000 + 2820 = 3820 ms.
        assertEquals(3820L, stored.get(0).accumulatedTime);

        // PAUSE between ticks too: the half second since the last tick is kept.
        idle(1500);
        service.withIntent(shadowOf(startPause).getSavedIntent()).startCommand(0, 3);
        View shown = expanded(service.get());
        assertEquals("Stopwatch Paused", notificationText(shown, R.id.txt_stopwatch_state_large));
        assertEquals("START", notificationText(shown, R.id.txt_sw_start_pause));
        assertEquals("RESET", notificationText(shown, R.id.txt_sw_reset));
        assertEquals(1, PrefsStore.getStopwatchState(app));
        // The pause comes 1500 ms after the lap, so the total is 3820 + 1500 = 5320.
        assertEquals(5320L, PrefsStore.getTotalAccumulatedTime(app));

        // START again: the paused second is not counted.
        idle(1000);
        service.withIntent(shadowOf(startPause).getSavedIntent()).startCommand(0, 4);
        shown = expanded(service.get());
        assertEquals("Stopwatch Running...", notificationText(shown, R.id.txt_stopwatch_state_large));
        assertEquals("PAUSE", notificationText(shown, R.id.txt_sw_start_pause));
        assertEquals(2, PrefsStore.getStopwatchState(app));
        idle(1000);
        service.withIntent(shadowOf(startPause).getSavedIntent()).startCommand(0, 5);
        // One more second of running after the restart gives 5320 + 1000 = 6320.
        assertEquals(6320L, PrefsStore.getTotalAccumulatedTime(app));

        // With the stopwatch paused, the lap/reset button resets it, which is why the notification
        // shows Stopped with an empty lap number.
        service.withIntent(shadowOf(lapReset).getSavedIntent()).startCommand(0, 6);
        shown = expanded(service.get());
        assertEquals("Stopwatch Stopped", notificationText(shown, R.id.txt_stopwatch_state_large));
        assertEquals("00:00:00", notificationText(shown, R.id.display_lap_time_large));
        assertEquals("", notificationText(shown, R.id.display_lap_number_large));
        assertEquals(0, PrefsStore.getStopwatchState(app));
        assertFalse(prefs().contains("com_sv_sw_lap_list"));

        // Back in the app, the tab shows the reset stopwatch.
        controller.restart().resume();
        idle(100);
        assertEquals("00:00:00.00", text(R.id.stopwatch_time_text));
        assertEquals("", text(R.id.lap_number));
        assertEquals("", text(R.id.lap_time));
        assertEquals(0, laps().getAdapter().getItemCount());
        controller.pause().stop().destroy();

        // A tap on the notification opens tab 0 even when another landing page is set.
        Intent open = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Page 9 is what the tap sends. The flags start a new task and clear the old one.
        assertEquals(9, open.getIntExtra("GoToPage", 0));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK, open.getFlags());
        // Another landing page is stored before launching from the tap intent, and tab 0 is still
        // the one selected.
        prefs().edit().putInt("gl_la_page", 2).commit();
        launch(open);
        assertEquals(0, ((TabLayout) controller.get().findViewById(R.id.tab_layout)).getSelectedTabPosition());
    }

    @Test
    public void serviceRestartedWithoutAnIntentResumesOnlyARunningStopwatch() {
        // Times are given relative to elapsedRealtime on Robolectric's clock.
        long now = SystemClock.elapsedRealtime();
        PrefsStore.setStopwatchState(2, app);
        // 5 s were saved 2 s ago.
        PrefsStore.saveStopwatchTimes(5000, 5000, now - 2000, now - 2000, app);
        ServiceController<StopwatchService> service = Robolectric.buildService(StopwatchService.class).create();
        // The service gets a null intent, as after a restart by the system, and has to decide from
        // the stored state alone.
        service.get().onStartCommand(null, 0, 1);
        idle(0);
        // The 5000 ms saved plus the 2000 ms since the save give 7000 ms, shown as 00:00:07. The
        // service keeps running.
        assertEquals("00:00:07", notificationText(expanded(service.get()), R.id.display_lap_time_large));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // With the stored state at 0 there is nothing to resume, so a fresh service stops itself
        // at once.
        PrefsStore.setStopwatchState(0, app);
        ServiceController<StopwatchService> idleService = Robolectric.buildService(StopwatchService.class).create();
        idleService.get().onStartCommand(null, 0, 1);
        assertTrue(shadowOf(idleService.get()).isStoppedBySelf());
    }

    @Test
    public void drawerOpensStopwatchSettingsWhoseSwitchTheTabReadsAndBackCloses() {
        launch();
        NavigationView nav = controller.get().findViewById(R.id.nav_view);
        // performIdentifierAction runs the drawer item's selection, which is expected to start
        // StopwatchSettingsActivity.
        nav.getMenu().performIdentifierAction(R.id.nav_stopwatch, 0);
        Intent open = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(StopwatchSettingsActivity.class.getName(), open.getComponent().getClassName());
        controller.pause().stop();

        ActivityController<StopwatchSettingsActivity> settings = Robolectric.buildActivity(StopwatchSettingsActivity.class, open).setup();
        Switch volumeControl = settings.get().findViewById(R.id.switch_SW_volume_control);
        assertFalse(volumeControl.isChecked());
        // Clicking the switch stores the preference at once, before the screen is left.
        volumeControl.performClick();
        assertTrue(PrefsStore.isVolumeControl(app));
        // The left arrow finishes the settings screen.
        settings.get().findViewById(R.id.img_SW_left_arrow).performClick();
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();

        controller.restart().resume();
        // Back on the stopwatch tab, volume down is consumed and starts the stopped stopwatch, so
        // either volume key toggles between start and pause.
        assertTrue(controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(2, PrefsStore.getStopwatchState(app));
        // A new settings screen reads the switch's checked state from the stored preference.
        Switch reopened = Robolectric.buildActivity(StopwatchSettingsActivity.class).setup().get().findViewById(R.id.switch_SW_volume_control);
        assertTrue(reopened.isChecked());
    }
}
