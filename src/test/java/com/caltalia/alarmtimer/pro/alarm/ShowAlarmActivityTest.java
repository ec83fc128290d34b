/*
 * Rings alarms end to end under Robolectric. Each test saves an Alarm, sends AlarmReceiver the
 * broadcast the alarm manager would send, then builds ShowAlarmActivity from the intent the
 * receiver started. The looper clock moves in 100 ms steps, so one-second countdowns, the
 * crescendo and sound replay run as they would live. Results are read from views, the player's
 * gain, the audio and vibrator services and the database. Snoozes, dismissals and math dialogs are
 * driven by taps, volume-key events and keypad buttons; previews start from the alarm and general
 * settings screens.
 */
package com.caltalia.alarmtimer.pro.alarm;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.caltalia.alarmtimer.pro.R;
import com.caltalia.alarmtimer.pro.receiver.AlarmReceiver;
import com.caltalia.alarmtimer.pro.settings.AlarmSettingsActivity;
import com.caltalia.alarmtimer.pro.settings.GeneralSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import app.alarm.data.Alarm;
import app.alarm.data.AlarmDatabase;
import app.alarm.model.PrefsStore;
import app.alarm.model.QuoteDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ringing screen as the app reaches it: an alarm saved through AlarmDatabase fires through
 * AlarmReceiver's broadcast, which starts ShowAlarmActivity; previews come from the alarm settings
 * and general settings screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowAlarmActivityTest {

    /**
     * The default alert uri, which is also the sound expected when an alarm's own sound cannot be
     * loaded.
     */
    private static final String SOUND = "android.resource://com.caltalia.alarmtimer.pro/raw/alert_soft";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can run the lifecycle on to destroy; each ring replaces both this and
     * activity.
     */
    private ActivityController<ShowAlarmActivity> controller;
    private ShowAlarmActivity activity;

    /**
     * The provider's zero preparation delay lets prepare finish at once, so the sound starts on
     * the first idle.
     */
    @Before
    public void setUp() {
        // Every sound plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Fields follow the Alarm record: snooze type/duration/auto/reduce/max, dismiss type/auto. */
    private static Alarm alarm(int snoozeType, int snoozeDuration, int autoSnooze, int reduceBy, int maxSnoozes,
                               int dismissType, int autoDismiss, int crescendo, int vibrate, int mathCount) {
        // Fixed id 123456789 with time now and 7:30, sound Alert Soft and max volume 100;
        // mathCount fills two slots of the record.
        return new Alarm(123456789L, "Wake up", 1, System.currentTimeMillis(), 7, 30, 0, 0, 0, 0, 0, 0, 0,
                1, "Alert Soft", SOUND, snoozeType, snoozeDuration, autoSnooze, reduceBy, maxSnoozes, dismissType,
                autoDismiss, crescendo, 0, 100, vibrate, 0, 0, mathCount, 1, mathCount, 1, 0L, 0L);
    }

    /** Saves the alarm and fires it as the AlarmManager does, through AlarmReceiver. */
    private ShowAlarmActivity ring(Alarm alarm) {
        AlarmDatabase.getInstance(app).save(alarm);
        // Action, id and time extras are the ones the armed alarm carries; idle lets the receiver
        // run and start the ringing screen.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction("com_caltalia_pro_start_al_activity")
                .putExtra("get_al_id", alarm.id).putExtra("get_al_time", alarm.time));
        idle();
        return start(ShowAlarmActivity.class.getName());
    }

    private ShowAlarmActivity start(String expected) {
        // Takes the next started activity, checks its class, and builds it through setup, so
        // onCreate to onResume run with the real intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(expected, started.getComponent().getClassName());
        controller = Robolectric.buildActivity(ShowAlarmActivity.class, started).setup();
        activity = controller.get();
        return activity;
    }

    private static void idle() {
        // Runs every task due now without advancing time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass in small steps, so each one-second countdown tick runs on time. */
    private static void advance(long seconds) {
        // Ten steps of 100 ms per second; for example, advance(15) runs 150 steps.
        for (int i = 0; i < seconds * 10; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void volumeKey() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        idle();
    }

    /** Ringing: the player exists (it is released while snoozed or after dismissal). */
    private boolean ringing() {
        return activity.mediaPlayer != null;
    }

    private float gain() {
        // The shadow player's left-channel volume is the gain that the crescendo, mute and max
        // volume set.
        return shadowOf(activity.mediaPlayer).getLeftVolume();
    }

    private static String clock() {
        Calendar c = Calendar.getInstance();
        // A 12-hour clock without a leading zero, as the screen shows it: 0:05 becomes 12:05 and
        // 13:07 becomes 1:07.
        int h = c.get(Calendar.HOUR_OF_DAY) % 12;
        return String.format(Locale.US, "%d:%02d", h == 0 ? 12 : h, c.get(Calendar.MINUTE));
    }

    // ---- ringing ----

    @Test
    public void ringingShowsTimeNameQuoteAndPlaysLoopWithCrescendoAndVibration() {
        // Quotes are on, so the first quote shows and the count goes from 0 to 1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("al_quotes", true).apply();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The stream starts at 2 so the restore on destroy can be checked.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        ring(alarm(1, 8, 0, 0, 0, 0, 0, 1, 1, 1));

        assertEquals("Wake up", text(R.id.show_al_name));
        assertEquals(clock(), text(R.id.show_al_time));
        assertEquals("\"Life is 10% what happens to you and 90% how you react to it.\"", text(R.id.txt_show_quote));
        assertEquals("- Charles R. Swindoll", text(R.id.txt_show_author));
        assertEquals(1, PrefsStore.getQuotesCount(app));
        assertTrue(activity.findViewById(R.id.alarm_layout_bg).getBackground() instanceof BitmapDrawable);
        // The alarm stream is raised to its maximum; loudness comes from the player's gain.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // Crescendo: quiet at first, full gain after the 5 s "time to max volume".
        assertTrue(activity.mediaPlayer.isPlaying());
        // The crescendo starts near silence, below 0.1, and the gain grows within the first
        // second.
        float first = gain();
        assertTrue(first > 0f && first < 0.1f);
        advance(1);
        assertTrue(gain() > first);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        advance(6);
        assertEquals(1.0f, gain(), 0.001f);

        // The one-second sound ends, and plays again 1.5 s later.
        boolean sawPause = false, sawReplay = false;
        // Thirty steps cover 3 s, enough for the one-second sound to end, wait out the 1.5 s gap
        // and start again.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (!activity.mediaPlayer.isPlaying()) sawPause = true;
            else if (sawPause) sawReplay = true;
        }
        assertTrue(sawPause && sawReplay);

        // The clock follows the minute tick, here after the time zone moved five hours ahead.
        String before = text(R.id.show_al_time);
        TimeZone zone = TimeZone.getDefault();
        // A fixed zone five hours ahead of the current offset makes the tick change the shown
        // hour; finally restores the default so later tests use the real zone.
        TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + 5 * 3600000, "ahead"));
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            idle();
            assertEquals(clock(), text(R.id.show_al_time));
            assertNotEquals(before, text(R.id.show_al_time));
        } finally {
            TimeZone.setDefault(zone);
        }

        // Leaving the screen restores the user's alarm-stream level.
        controller.pause().stop().destroy();
        // Destroy puts the alarm stream back to the user's level of 2.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void quotesWrapAfter449AndTheSavedPhotoIsTheBackground() {
        // 449 is the last count before the wrap, so after this ring the count is back to 0; with
        // the built-in background off, the saved photo is used.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("al_quotes", true)
                .putInt("al_quotes_count", 449).putBoolean("is_al_bg_built_in", false).apply();
        // A 12 by 34 bitmap makes the saved photo recognisable by its size.
        QuoteDisplay.saveAlarmWallpaper(app, Bitmap.createBitmap(12, 34, Bitmap.Config.ARGB_8888));
        ring(alarm(1, 8, 0, 0, 0, 0, 0, 0, 0, 1));

        assertTrue(text(R.id.txt_show_quote).startsWith("\""));
        assertTrue(text(R.id.txt_show_author).startsWith("- "));
        assertEquals(0, PrefsStore.getQuotesCount(app));
        BitmapDrawable background = (BitmapDrawable) activity.findViewById(R.id.alarm_layout_bg).getBackground();
        assertEquals(12, background.getBitmap().getWidth());
        assertEquals(34, background.getBitmap().getHeight());
    }

    @Test
    public void aDeletedSoundRingsTheDefaultAlert() {
        Alarm gone = alarm(1, 8, 0, 0, 0, 0, 0, 0, 0, 1);
        gone.soundUri = "file:///sdcard/Music/deleted.mp3";
        // The shadow player throws on the deleted file's data source, so the screen falls back to
        // the default alert.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(gone.soundUri)), new IOException("gone"));
        ring(gone);

        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(Uri.parse(SOUND), shadowOf(activity.mediaPlayer).getSourceUri());
    }

    @Test
    public void quotesOffHideTheQuoteAndMaxVolumeSetsTheGain() {
        Alarm quiet = alarm(1, 8, 0, 0, 0, 0, 0, 0, 0, 1);
        quiet.maxVolume = 50;
        ring(quiet);

        // With quotes off, the quote area is hidden and the count stays at 0.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_quote).getVisibility());
        assertEquals(0, PrefsStore.getQuotesCount(app));
        // Volume 50 is gain 1 - log(51)/log(100).
        assertEquals(1 - Math.log(51) / Math.log(100), gain(), 0.001);
    }

    // ---- snooze ----

    @Test
    public void tapSnoozeCountsDownAndShortensToTheOneMinuteFloor() {
        // 5-minute snooze, shortened by 3 minutes each time.
        ring(alarm(1, 4, 0, 3, 0, 0, 0, 0, 0, 1));

        // Snoozing releases the player, starts a 05:00 countdown, counts the snooze and disables
        // the button until the alarm rings again.
        tap(R.id.layout_snooze);
        assertNull(activity.mediaPlayer);
        assertEquals("05:00", text(R.id.txt_show_al_snooze));
        assertEquals("Snoozed 1 time", text(R.id.show_al_snoozed_times));
        assertFalse(activity.findViewById(R.id.layout_snooze).isEnabled());
        advance(1);
        assertEquals("04:59", text(R.id.txt_show_al_snooze));
        // 299 more seconds end the five-minute countdown; the alarm rings and the button comes
        // back.
        advance(299);
        assertTrue(ringing());
        assertEquals("Snooze", text(R.id.txt_show_al_snooze));
        assertTrue(activity.findViewById(R.id.layout_snooze).isEnabled());

        // Each snooze is 3 minutes shorter with a one-minute floor: 5:00, then 2:00, then 1:00
        // instead of -1:00, then 1:00 again.
        tap(R.id.layout_snooze);
        assertEquals("02:00", text(R.id.txt_show_al_snooze));
        assertEquals("Snoozed 2 times", text(R.id.show_al_snoozed_times));
        advance(120);
        tap(R.id.layout_snooze);
        assertEquals("01:00", text(R.id.txt_show_al_snooze));
        advance(60);
        tap(R.id.layout_snooze);
        assertEquals("01:00", text(R.id.txt_show_al_snooze));
        assertEquals("Snoozed 4 times", text(R.id.show_al_snoozed_times));
    }

    @Test
    public void maxSnoozesEndsSnoozing() {
        // Duration index 0 is one minute, and max snoozes 2 allows two snoozes; after the second,
        // the alarm rings with the limit shown and the button disabled.
        ring(alarm(1, 0, 0, 0, 2, 0, 0, 0, 0, 1));

        tap(R.id.layout_snooze);
        advance(60);
        tap(R.id.layout_snooze);
        advance(60);
        assertTrue(ringing());
        assertEquals("Max snooze limit reached!", text(R.id.txt_show_al_snooze));
        assertFalse(activity.findViewById(R.id.layout_snooze).isEnabled());
        assertEquals("Snoozed 2 times", text(R.id.show_al_snoozed_times));
    }

    @Test
    public void autoSnoozeAfterRingingUnhandled() {
        // Auto-snooze index 11 is 15 seconds; the snooze lasts one minute.
        ring(alarm(1, 0, 11, 0, 0, 0, 0, 0, 0, 1));

        // Ringing unhandled for 14 s goes on; the 15th second snoozes it without any input.
        advance(14);
        assertTrue(ringing());
        advance(1);
        assertNull(activity.mediaPlayer);
        assertEquals("Snoozed 1 time", text(R.id.show_al_snoozed_times));
        assertFalse(activity.findViewById(R.id.layout_snooze).isEnabled());
        // After the one-minute snooze it rings again, and 15 s later it snoozes again and counts a
        // second time.
        advance(60);
        assertTrue(ringing());
        advance(15);
        assertEquals("Snoozed 2 times", text(R.id.show_al_snoozed_times));
    }

    @Test
    public void volumeKeySnoozesAndMathSnoozeNeedsTheProblemSolved() {
        // Snooze type 2 uses volume keys: the on-screen button is off and an icon marks the key
        // method; max snoozes is 1.
        ring(alarm(2, 0, 0, 0, 1, 0, 0, 0, 0, 1));
        assertFalse(activity.findViewById(R.id.layout_snooze).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_show_al_snooze).getVisibility());
        volumeKey();
        assertNull(activity.mediaPlayer);
        assertEquals("Snoozed 1 time", text(R.id.show_al_snoozed_times));
        // Past the one-snooze limit a volume key leaves the alarm ringing.
        advance(60);
        // Once the one allowed snooze is used, the key is ignored and the alarm keeps playing.
        volumeKey();
        assertTrue(activity.mediaPlayer.isPlaying());
        // Finished so that the next ring builds a fresh screen for the same id.
        activity.finish();

        // With snooze type 3, tapping snooze opens a math dialog, and the alarm keeps ringing
        // until the problem is solved.
        ring(alarm(3, 0, 0, 0, 0, 0, 0, 0, 0, 1));
        tap(R.id.layout_snooze);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(ringing());
        solve(dialog, 0);
        assertFalse(dialog.isShowing());
        assertNull(activity.mediaPlayer);
        assertEquals("Snoozed 1 time", text(R.id.show_al_snoozed_times));
    }

    // ---- dismiss ----

    /** Reads the problem on screen, types answer + offset on the keypad and submits it. */
    private static void solve(Dialog dialog, int offset) {
        String problem = ((TextView) dialog.findViewById(R.id.txt_math_show_problem)).getText().toString();
        int answer = 0;
        // Handles only sums of products; for example, "(25 x 3) + 47 = " strips to "25 x 3 + 47 "
        // and gives 75 + 47 = 122.
        for (String term : problem.replaceAll("[()=]", "").split("\\+")) {
            int product = 1;
            for (String factor : term.split("x"))
                product *= Integer.parseInt(factor.trim());
            answer += product;
        }
        // A non-zero offset types a wrong answer; 600 ms of looper time then lets the dialog react
        // before the caller checks it.
        type(dialog, String.valueOf(answer + offset));
        dialog.findViewById(R.id.btn_math_submit).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static void type(Dialog dialog, String digits) {
        int[] keys = {R.id.btn_math_calc_0, R.id.btn_math_calc_1, R.id.btn_math_calc_2, R.id.btn_math_calc_3,
                R.id.btn_math_calc_4, R.id.btn_math_calc_5, R.id.btn_math_calc_6, R.id.btn_math_calc_7,
                R.id.btn_math_calc_8, R.id.btn_math_calc_9};
        for (char c : digits.toCharArray())
            dialog.findViewById(keys[c - '0']).performClick();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void tapDismissEndsTheAlarmAndArmsTheNextOne() {
        // Another enabled alarm two hours ahead must become the armed alarm clock after dismissal.
        long later = System.currentTimeMillis() + 7200000L;
        Alarm next = alarm(1, 8, 0, 0, 0, 0, 0, 0, 0, 1);
        next.id = 222222222L;
        next.time = later;
        AlarmDatabase.getInstance(app).save(next);
        // Vibration is on for the ringing alarm; the loop drains the services started so far, so
        // the next one read comes from the dismissal.
        ring(alarm(1, 8, 0, 0, 0, 0, 0, 0, 1, 1));
        while (shadowOf(app).getNextStartedService() != null) ;

        tap(R.id.layout_dismiss);
        assertTrue(activity.isFinishing());
        assertNull(activity.mediaPlayer);
        // The one-shot alarm that rang is off; the service is told to stop and the next alarm armed.
        assertEquals(0, AlarmDatabase.getInstance(app).getAlarm(123456789L).enabled);
        assertEquals("com_caltalia_pro_stop_alarm_service", shadowOf(app).getNextStartedService().getAction());
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(later, manager.getNextAlarmClock().getTriggerTime());
    }

    @Test
    public void snoozedTwiceThenMathDismissChecksEachAnswerAndNeedsTheCount() {
        // Dismiss type 2 is math with two problems, and an icon marks it; snoozing twice first
        // shows that math dismissal still works after snoozes.
        ring(alarm(1, 0, 0, 0, 0, 2, 0, 0, 0, 2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_show_al_math_dismiss).getVisibility());
        tap(R.id.layout_snooze);
        advance(60);
        tap(R.id.layout_snooze);
        advance(60);
        assertEquals("Snoozed 2 times", text(R.id.show_al_snoozed_times));
        tap(R.id.layout_dismiss);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("(0/2)", dialogText(dialog, R.id.txt_math_show_count));

        // A wrong answer is cleared and not counted.
        solve(dialog, 1);
        // Offset 1 types a wrong answer: the field is cleared and the count stays at (0/2).
        assertEquals("", dialogText(dialog, R.id.edt_math_show_answer));
        assertEquals("(0/2)", dialogText(dialog, R.id.txt_math_show_count));
        solve(dialog, 0);
        assertEquals("(1/2)", dialogText(dialog, R.id.txt_math_show_count));
        assertFalse(activity.isFinishing());
        // The second correct answer reaches 2/2: the dialog closes, the screen finishes and the
        // player is released.
        solve(dialog, 0);
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertNull(activity.mediaPlayer);
    }

    @Test
    public void mathKeypadDeleteRefreshAndMuteCountdown() {
        ring(alarm(1, 8, 0, 0, 0, 2, 0, 0, 0, 1));
        tap(R.id.layout_dismiss);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // One required problem shows no count.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.txt_math_show_count).getVisibility());

        // Delete removes the last digit, turning 123 into 12; refresh clears the answer and shows
        // a new problem ending in " = ".
        type(dialog, "123");
        dialog.findViewById(R.id.btn_math_delete_digit).performClick();
        assertEquals("12", dialogText(dialog, R.id.edt_math_show_answer));
        dialog.findViewById(R.id.btn_math_refresh).performClick();
        assertEquals("", dialogText(dialog, R.id.edt_math_show_answer));
        assertTrue(dialogText(dialog, R.id.txt_math_show_problem).endsWith(" = "));

        // Mute silences the sound for 15 s: the timer shows 15, then 14 after 0.5 s, and 14 s
        // later it hides and the earlier gain returns.
        float full = gain();
        dialog.findViewById(R.id.btn_math_vol_mute).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.txt_math_vol_timer).getVisibility());
        assertEquals("15", dialogText(dialog, R.id.txt_math_vol_timer));
        assertEquals(0f, gain(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("14", dialogText(dialog, R.id.txt_math_vol_timer));
        advance(14);
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.txt_math_vol_timer).getVisibility());
        assertEquals(full, gain(), 0f);
    }

    @Test
    public void volumeKeyDismissAndAutoDismissWhileSnoozed() {
        // Dismiss type 1 is volume keys, marked by the same icon; one key press ends the alarm.
        ring(alarm(1, 8, 0, 0, 0, 1, 0, 0, 0, 1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_show_al_math_dismiss).getVisibility());
        volumeKey();
        assertTrue(activity.isFinishing());
        assertNull(activity.mediaPlayer);

        // Auto-dismiss index 11 is 15 s, counted from the ring even while snoozed.
        ring(alarm(1, 0, 0, 0, 0, 0, 11, 0, 0, 1));
        // Snoozing does not pause the auto-dismiss count: at 14 s the screen is still open, and at
        // 15 s it finishes.
        tap(R.id.layout_snooze);
        advance(14);
        assertFalse(activity.isFinishing());
        advance(1);
        assertTrue(activity.isFinishing());
    }

    // ---- previews ----

    @Test
    public void previewFromSettingsRingsAndBackCancelsIt() {
        // The settings preview stores row 99 and starts the ringing screen.
        AlarmSettingsActivity settings = Robolectric.buildActivity(AlarmSettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_preview_alarm).performClick();
        assertNotNull(AlarmDatabase.getInstance(app).getAlarm(99));
        start(ShowAlarmActivity.class.getName());
        assertTrue(ringing());

        // Back cancels the preview: a toast shows, row 99 is deleted, the screen finishes and the
        // player is released.
        activity.onBackPressed();
        assertEquals("Preview Alarm Cancelled!", ShadowToast.getTextOfLatestToast());
        assertNull(AlarmDatabase.getInstance(app).getAlarm(99));
        assertTrue(activity.isFinishing());
        assertNull(activity.mediaPlayer);
    }

    @Test
    public void backgroundPreviewIsSilentAndATapClosesIt() {
        // Quotes are on, to show that the preview displays a quote without advancing the count.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("al_quotes", true).apply();
        GeneralSettingsActivity general = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        general.findViewById(R.id.img_al_bg_preview).performClick();
        start(ShowAlarmActivity.class.getName());

        // The background preview runs under its own action: no sound, but the current time,
        // background and quote appear, and a tap on dismiss closes it.
        assertEquals("alarm_bg_preview", activity.getIntent().getAction());
        assertNull(activity.mediaPlayer);
        assertEquals(clock(), text(R.id.show_al_time));
        assertTrue(activity.findViewById(R.id.alarm_layout_bg).getBackground() instanceof BitmapDrawable);
        assertTrue(text(R.id.txt_show_quote).length() > 2);
        // The preview's quote does not advance the count.
        assertEquals(0, PrefsStore.getQuotesCount(app));
        tap(R.id.layout_dismiss);
        assertTrue(activity.isFinishing());
    }
}
