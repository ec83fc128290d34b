/*
 * Runs a foreground interval timer. onCreate loads a preset from AlarmDatabase and expands it into
 * a flat list of TimerRecord entries: warm-up, high/low pairs for each cycle, recovery between
 * cycles, then cool-down. An inner CountDownTimer walks that list one entry at a time.
 * onStartCommand handles action strings sent by the app and by the notification's buttons to
 * start, pause, step back or forward, reset or restore the timer. Each tick redraws a custom
 * notification and, while isApplicationRunning is set, sends the time text to the main screen by
 * local broadcast. The state (0 stopped, 1 paused, 2 running), position and remaining seconds are
 * written to default SharedPreferences so that a restart with no action can resume.
 */
package com.caltalia.alarmtimer.pro.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.alarm.data.AlarmDatabase;
import app.timer.model.IntervalData;
import app.timer.model.TimerRecord;
import app.alarm.model.PrefsStore;

import com.caltalia.alarmtimer.pro.MainActivity;
import com.caltalia.alarmtimer.pro.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Public fields hold the state shared by onStartCommand, the inner timer's callbacks and the
 * notification helpers, so changing one field affects all of these paths.
 */
public class IntervalService extends Service {

    // constants
    private static final int COUNTDOWN_REFRESH_CYCLES = 120;
    /**
     * These values are written under countdown_timer_state and sent as intervalState; 0, which has
     * no constant here, means stopped.
     */
    private static final int STATE_PAUSED = 1;
    private static final int STATE_RUNNING = 2;
    /**
     * Every startForeground call uses this id, so each call replaces the same notification instead
     * of adding a new one.
     */
    private static final int TIMER_NOTIFICATION_ID = 544;
    private static final int COUNTDOWN_TICK_INTERVAL_MS = 1000;
    /**
     * Added to each countdown's length in startCountdown so that whole-second truncation lands on
     * the full count.
     */
    private static final int COUNTDOWN_FINAL_TICK_MS = 100;
    private static final String INTERVAL_SERVICE_CHANNEL = "pro_interval_service_channel";
    /**
     * The save counter runs from 0 up to this value before saving, so the remaining time is
     * persisted on every tenth tick.
     */
    private static final int COUNTDOWN_TICKS_BEFORE_SAVE = 9;

    // Receiver interface for app
    private static final String SHOW_INTERVAL_DATA = "ShowIntervalData";
    /**
     * Local broadcast actions: SHOW_INTERVAL_TIME carries the ticking time text, and
     * SHOW_INTERVAL_STATE carries the state number together with that text.
     */
    private static final String SHOW_INTERVAL_TIME = "ShowIntervalTime";
    private static final String SHOW_INTERVAL_STATE = "ShowIntervalState";

    public int countdownRefreshCounter = 0;   // Variable to check state of refresh
    public int countdownSaveCounter = 0;   // Variable to check state of save to prefs
    /**
     * Gates only the per-tick time broadcast in updateCountdownDisplay; the entry, state and
     * finished broadcasts are sent regardless of it.
     */
    public volatile boolean isApplicationRunning = true;
    /**
     * Chooses the DONE label in showFinishedState and, in the reset action, decides whether a
     * second press stops the service.
     */
    public volatile boolean isTimerFinished = false;
    /**
     * Durations are in seconds. A zero warm-up, high, low or cool-down leaves that entry out, but
     * a recovery entry is added between cycles even when its duration is zero.
     */
    public long warmUpDuration = 0, highIntensityDuration = 60,  lowIntensityDuration = 15, recoveryDuration = 30, coolDownDuration = 0;
    public Uri currentSoundUri;
    public String warmUpSound = "", coolDownSound = "", recoverySound = "", alertSound = "", highIntensitySound = "", lowIntensitySound = "";
    public int intervalsPerCycle = 10;
    public int cycleCount = 1;
    public int alertLeadSeconds = 1;
    /**
     * Position in intervals of the entry being timed, persisted as it_times_array_pos by
     * startCountdown and cleared by resetTimer.
     */
    public int currentIndex = 0;
    public String currentTimeText, highIntensityLabel = "High Intensity", lowIntensityLabel = "Low Intensity";
    /**
     * Seconds left in the current entry, set by loadCurrentInterval, by each tick and by the
     * restore paths; startCountdown times the next countdown from it.
     */
    public volatile long secondsRemaining = 60;

    /**
     * Replaced on each startCountdown; cancelCountdown cancels it but keeps the reference, which
     * saveTimerState checks.
     */
    public IntervalCountDownTimer countDownTimer;
    public Notification notification;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Created in onCreate and rebuilt every COUNTDOWN_REFRESH_CYCLES ticks; the show*State helpers
     * write labels and buttons into whichever instances are current.
     */
    public RemoteViews collapsedView;
    public RemoteViews expandedView;
    /**
     * Becomes null after releaseMediaPlayer, so code that touches it checks for null first.
     */
    public MediaPlayer mediaPlayer;
    public Context appContext;
    public PowerManager powerManager;
    public PowerManager.WakeLock wakeLock;

    /**
     * Flat, ordered list of every entry the timer plays; currentIndex walks it from 0 to size - 1.
     */
    public ArrayList<TimerRecord> intervals;
    public AlarmDatabase presetRepository;


    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this.getApplicationContext();

        // One builder is reused for the service's lifetime; its custom views and actions are
        // attached later by showForegroundNotification or the periodic refresh.
        notificationBuilder = new NotificationCompat.Builder(this, INTERVAL_SERVICE_CHANNEL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This call is required to avoid "Context.startForegroundService() did not then
            // call Service.startForeground()" error.
            Notification notification = notificationBuilder.build();
            startForeground(TIMER_NOTIFICATION_ID, notification);
        }

        // This empty player only exists until the first playSound, which releases it before
        // creating a player for the actual sound.
        mediaPlayer = new MediaPlayer();

        //let's grab intervalTimer parameters from the DB
        presetRepository = AlarmDatabase.getInstance(this);
        intervals = new ArrayList<>();

        // When no preset is found, the field defaults stay in effect: one cycle of 10 × (60 s high
        // + 15 s low), with no warm-up, recovery or cool-down, and empty sound URIs that play
        // nothing. That makes 20 entries.
        IntervalData interval = presetRepository.getIntervalById(PrefsStore.getIntervalIndex(appContext));

        // The preset id comes from PrefsStore.getIntervalIndex, and a found preset replaces every
        // default, including labels and sound URIs.
        if (interval != null) {
            warmUpDuration = interval.warmUpDuration;
            warmUpSound = interval.warmUpSoundUri;
            highIntensityLabel = interval.highName;
            highIntensityDuration = interval.highDuration;
            highIntensitySound = interval.highSoundUri;
            lowIntensityLabel = interval.lowName;
            lowIntensityDuration = interval.lowDuration;
            lowIntensitySound = interval.lowSoundUri;
            intervalsPerCycle = interval.sets;
            cycleCount = interval.cycles;
            recoveryDuration = interval.cycleRecovery;
            recoverySound = interval.cycleSoundUri;
            alertLeadSeconds = interval.alertDuration;
            alertSound = interval.alertSoundUri;
            coolDownDuration = interval.coolDownDuration;
            coolDownSound = interval.coolDownSoundUri;
        }

        // The warm-up entry carries set 1 and cycle 1, so the main screen shows 1/sets for it.
        if (warmUpDuration != 0)
            // Add as the first item: hour = 1, minute = 1
            intervals.add(new TimerRecord(warmUpDuration, warmUpSound, 1, 1, "Warm Up"));

        // Build the queue of intervals (with sub-sequences)
        for (int c = 0; c < cycleCount; c++) {

            // Build Intervals
            int intervalCount = 1;  // Interval counter
            // Each pass adds up to two entries that share interval number intervalCount and cycle
            // c + 1. With 3 sets, 2 cycles and all durations non-zero, the list holds 1 warm-up +
            // 6 + 1 recovery + 6 + 1 cool-down = 15 entries.
            for (int i = 0; i < intervalsPerCycle; i++) {

                if (highIntensityDuration != 0)
                    // hour = Intervals set count; minute = Cycles count
                    intervals.add(new TimerRecord(highIntensityDuration, highIntensitySound, intervalCount, c + 1, highIntensityLabel));

                if (lowIntensityDuration != 0)
                    intervals.add(new TimerRecord(lowIntensityDuration, lowIntensitySound, intervalCount, c + 1, lowIntensityLabel));

                intervalCount++;
            }

            // Add recovery after each cycle except the last one
            if (c < cycleCount - 1)
                intervals.add(new TimerRecord(recoveryDuration, recoverySound, 1, c + 1, "Cycle Recovery"));

        }

        // Add cool down as the last item
        if (coolDownDuration != 0)
            // Add as the last item: hour = intervalsPerCycle, minute = cycleCount
            intervals.add(new TimerRecord(coolDownDuration, coolDownSound, intervalsPerCycle, cycleCount, "Cool Down"));


        // Set countdown values based on saved state
        currentIndex = PreferenceManager.getDefaultSharedPreferences(appContext).getInt("it_times_array_pos", 0);

        // Seeds the duration and sound of the saved position (0 when none is saved) before any
        // command arrives; the restore paths in onStartCommand may overwrite secondsRemaining
        // afterwards.
        secondsRemaining = intervals.get(currentIndex).timestamp;
        // The sound URI is read from the record's title field, while broadcastIntervalData reads
        // the display name from its soundUri field.
        currentSoundUri = Uri.parse(intervals.get(currentIndex).title);

        collapsedView = new RemoteViews(this.getPackageName(), R.layout.notification_timer);
        expandedView = new RemoteViews(this.getPackageName(), R.layout.notification_timer_expanded);
    }

    /**
     * Copies the entry at currentIndex into secondsRemaining and currentSoundUri. Callers move
     * currentIndex and cancel the old countdown first, and startCountdown then times and plays
     * these values.
     */
    public final void loadCurrentInterval() {

        // Update secondsRemaining with value for the counter
        secondsRemaining = intervals.get(currentIndex).timestamp;

        currentSoundUri = Uri.parse(intervals.get(currentIndex).title);
    }

    // Returns the duration of the first interval formatted as HH:MM:SS
    public final String formatTotalDuration() {

        String result;

        long totalDuration;

        if (intervals.get(0) != null)
            totalDuration = intervals.get(0).timestamp;
        else
            totalDuration = 0;

        // A 75 s entry gives 00:01:15. Hours are taken modulo 24, so 90,000 s (25 h) shows
        // 01:00:00.
        result = String.format(Locale.US, "%02d:%02d:%02d", totalDuration / 3600 % 24, totalDuration / 60 % 60, totalDuration % 60);

        return result;
    }

    /**
     * Every return is START_STICKY, so after the process is killed the system recreates the
     * service and calls this again with a null intent, which reaches the restore branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // No action given: restore the saved timer state
        if (intent == null || (intent.getAction() == null)) {

            // Saved state 2 means running. The saved seconds are up to ten ticks old, so the
            // time since boot elapsed since the paired reference time is subtracted. For example,
            // 50 s saved at 1,000,000 ms and read at 1,012,500 ms gives 50 - 12 = 38.
            // elapsedRealtime advances during deep sleep too, so time asleep is subtracted.
            if (PrefsStore.getCountdownTimerState(appContext) == 2) {

                // Recalculate secondsRemaining from the saved reference
                secondsRemaining = PreferenceManager.getDefaultSharedPreferences(appContext).getLong("ct_seconds_remaining", 0) -
                        ((SystemClock.elapsedRealtime() - PreferenceManager.getDefaultSharedPreferences(appContext).getLong("ct_preset_time", 0)) / 1000);

                // If the saved 20 s was written 30 s ago, the result is -10 and is raised to 1.
                // startCountdown then times 1,100 ms, and onFinish advances to the next entry.
                if (secondsRemaining < 1)
                    secondsRemaining = 1;

                // Recalculate currentTimeText
                if (secondsRemaining / 3600 % 24 == 0) {
                    // Drops the hours field when it is zero, following the same rule as
                    // updateCountdownDisplay.
                    currentTimeText = String.format(Locale.US, "%02d:%02d",
                            secondsRemaining / 60 % 60, secondsRemaining % 60);
                } else {
                    currentTimeText = String.format(Locale.US, "%02d:%02d:%02d",
                            secondsRemaining / 3600 % 24, secondsRemaining / 60 % 60, secondsRemaining % 60);
                }

                // startCountdown replays the current entry's sound and rewrites the saved seconds
                // and reference. This branch does not return, so it falls through to
                // acquireWakeLock below.
                startCountdown();
                showForegroundNotification();
                showRunningState();
                isTimerFinished = false;

            } else if (PrefsStore.getCountdownTimerState(appContext) == 1) {

                // No elapsed time is subtracted here, because the remaining seconds do not change
                // while the timer is paused.
                secondsRemaining = PreferenceManager.getDefaultSharedPreferences(appContext).getLong("ct_seconds_remaining", 0);

                // Update currentTimeText
                if ((secondsRemaining / 3600 % 24) == 0) {
                    currentTimeText = String.format(Locale.US, "%02d:%02d",
                            secondsRemaining / 60 % 60, secondsRemaining % 60);
                } else {
                    currentTimeText = String.format(Locale.US, "%02d:%02d:%02d",
                            secondsRemaining / 3600 % 24, secondsRemaining / 60 % 60, secondsRemaining % 60);
                }

                // In a freshly created service countDownTimer is still null, so saveTimerState
                // writes nothing on this path.
                saveTimerState();
                showPausedState();
                isTimerFinished = false;
                return START_STICKY;

            } else {
                // Any other stored state, including 0, rewinds to the first entry, drops the
                // notification and stops the service.
                isApplicationRunning = false;
                resetTimer();
                stopForeground(true);
                stopSelf();
                return START_STICKY;
            }

        } else {

            switch (intent.getAction()) {

                // Counts down from secondsRemaining as it stands: the loaded entry after onCreate,
                // or the value left by a pause.
                case "com_caltalia_pro_start_interval_service":

                    isApplicationRunning = true;

                    // Recalculate currentTimeText
                    currentTimeText = String.format(Locale.US, "%02d:%02d:%02d",
                            secondsRemaining / 3600 % 24, secondsRemaining / 60 % 60, secondsRemaining % 60);

                    // The text set just above always includes hours, for example 00:01:00, until
                    // the first tick reformats it.
                    startCountdown();
                    showForegroundNotification();
                    showRunningState();
                    isTimerFinished = false;

                    // Update the interval display
                    broadcastIntervalData(currentIndex);
                    return START_STICKY;

                case "com_caltalia_pro_pause_interval_service":

                    isApplicationRunning = true;

                    saveTimerState();
                    showPausedState();
                    isTimerFinished = false;
                    return START_STICKY;

                case "com_caltalia_pro_interval_back":

                    isApplicationRunning = true;

                    // Moves to the previous entry when one exists; the branch below handles the
                    // first entry.
                    if (currentIndex - 1 >= 0) {

                        //noinspection ConstantConditions
                        currentIndex = currentIndex - 1;

                        cancelCountdown();

                        loadCurrentInterval();

                        // When the stored state is 0, neither the redraw nor the start below runs;
                        // only the loaded values change.
                        if (PrefsStore.getCountdownTimerState(appContext) == STATE_PAUSED) {
                            updateCountdownDisplay();
                        }

                        if (PrefsStore.getCountdownTimerState(appContext) == STATE_RUNNING) {
                            startCountdown();
                        }

                    } else {

                        // At the first entry the same entry is reloaded, so back restarts it from
                        // its full duration.
                        cancelCountdown();

                        loadCurrentInterval();

                        if (PrefsStore.getCountdownTimerState(appContext) == STATE_PAUSED) {
                            updateCountdownDisplay();
                        }

                        if (PrefsStore.getCountdownTimerState(appContext) == STATE_RUNNING) {
                            startCountdown();
                        }
                    }

                    // Update the interval display
                    broadcastIntervalData(currentIndex);
                    return START_STICKY;

                case "com_caltalia_pro_interval_forward":

                    isApplicationRunning = true;

                    // Advances when a next entry exists; the branch below handles stepping past
                    // the last entry.
                    if (currentIndex + 1 < intervals.size()) {

                        //noinspection ConstantConditions
                        currentIndex = currentIndex + 1;

                        cancelCountdown();

                        loadCurrentInterval();

                        if (PrefsStore.getCountdownTimerState(appContext) == STATE_PAUSED) {
                            updateCountdownDisplay();
                        }

                        if (PrefsStore.getCountdownTimerState(appContext) == STATE_RUNNING) {
                            startCountdown();
                        }
                    } else {

                        // Show timer reading "Finished!" regardless if timer is ON/OFF, running or paused
                        showFinishedState();
                        // resetTimer sets currentIndex to 0, so the broadcast below reports the
                        // first entry.
                        resetTimer();
                        stopForeground(true);
                        stopSelf();
                    }

                    // Update the interval display
                    broadcastIntervalData(currentIndex);
                    return START_STICKY;

                case "com_caltalia_pro_start_interval_broadcast":

                    // Turns the per-tick time broadcasts back on and lets the device sleep again.
                    isApplicationRunning = true;
                    releaseWakeLock();
                    return START_STICKY;

                case "com_caltalia_pro_stop_interval_broadcast":

                    // break leaves the switch, so this action is the only one that reaches
                    // acquireWakeLock below.
                    isApplicationRunning = false;
                    break;

                case "com_caltalia_pro_reset_interval":

                    // The first press rewinds and, by setting isTimerFinished below, switches the
                    // reset button to DONE. A second press while the stored state reads 0 finds
                    // the flag set, releases the player and stops the service.
                    resetTimer();

                    if (PrefsStore.getCountdownTimerState(appContext) == 0) {

                        if (isTimerFinished) {
                            releaseMediaPlayer();

                            stopForeground(true);
                            stopSelf();
                        }

                    }

                    // Set before showFinishedState so that this call already shows the DONE
                    // button.
                    isTimerFinished = true;
                    showFinishedState();
                    return START_STICKY;

                case "com_caltalia_pro_start_pause_interval":

                    // From stopped (0) or paused (1) this resumes from secondsRemaining with a new
                    // timer and replays the entry's sound; from running (2) it pauses.
                    if (PrefsStore.getCountdownTimerState(appContext) == 1 || PrefsStore.getCountdownTimerState(appContext) == 0) {

                        startCountdown();
                        showRunningState();
                        isTimerFinished = false;

                    } else if (PrefsStore.getCountdownTimerState(appContext) == 2) {

                        saveTimerState();
                        showPausedState();
                        isTimerFinished = false;
                    } else {
                        isTimerFinished = false;
                    }

                    return START_STICKY;

                case "com_caltalia_pro_reset_interval_service":

                    // Unlike the finished path in onFinish, this drops the foreground notification
                    // but does not call stopSelf.
                    isApplicationRunning = false;
                    showFinishedState();
                    broadcastTimerFinished();
                    resetTimer();

                    releaseMediaPlayer();

                    stopForeground(true);
                    return START_STICKY;

                default:
                    return START_STICKY;
            }
        }

        // Reached only by the running-state restore and by stop_interval_broadcast; every other
        // path returns earlier.
        acquireWakeLock();

        return START_STICKY;
    }

    public final void playSound(Uri soundUri) {
        try {
            // If the URI cannot be played, create returns null. The resulting exception is caught
            // below, which also skips the vibration. The previous player is released first. When
            // playback completes, the player is released and the field becomes null.
            releaseMediaPlayer();
            mediaPlayer = MediaPlayer.create(getBaseContext(), soundUri);
            mediaPlayer.start();

            mediaPlayer.setOnCompletionListener(mp -> {

                //Release mediaPlayer immediately after completion of alert tone
                releaseMediaPlayer();
            });

            // The 600 ms vibration runs only when element 7 of the array from getTimerSettings(1)
            // equals 1. Any exception from that lookup also lands in the catch below.
            if (presetRepository.getTimerSettings(1)[7] == 1) {

                Vibrator v = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);

                // Vibrate for 600 milliseconds
                if (v != null) {
                    if (v.hasVibrator()) {
                        // VibrationEffect exists from Android O; older releases use the
                        // vibrate(long) overload.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            v.vibrate(VibrationEffect.createOneShot(600, VibrationEffect.DEFAULT_AMPLITUDE));
                        } else {
                            v.vibrate(600);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The class is non-static, so its callbacks read and write the service's fields directly and
     * drive the walk through intervals.
     */
    public class IntervalCountDownTimer extends CountDownTimer {

        public IntervalCountDownTimer(long millisInFuture, long countDownInterval) {

            super(millisInFuture, countDownInterval);
            // Truncates to whole seconds: 60,100 ms gives 60, dropping the extra 100 ms that
            // startCountdown added.
            secondsRemaining = millisInFuture / 1000;
        }

        @Override
        public void onFinish() {

            // Update states
            PreferenceManager.getDefaultSharedPreferences(appContext).edit().putInt("countdown_timer_state", 0).apply();


            // The 0 written above stays only when this was the last entry; otherwise
            // startCountdown writes 2 again right after.
            if (currentIndex + 1 < intervals.size()) {

                // Increment currentIndex
                //noinspection ConstantConditions
                currentIndex = currentIndex + 1;

                // The timer being cancelled has already finished, so this call has no effect on
                // timing before the replacement timer starts.
                cancelCountdown();

                loadCurrentInterval();

                // Start the new countdown
                startCountdown();

                // Update the interval display
                broadcastIntervalData(currentIndex);

            } else {

                // The last entry has ended: the finished text and state 0 are sent, the timer
                // rewinds, the player is freed and the service stops.
                broadcastTimerFinished();

                // Update states
                broadcastState(0);

                resetTimer();

                releaseMediaPlayer();

                stopForeground(true);
                stopSelf();
            }
        }

            @Override
        public void onTick(long millisUntilFinished) {

            // A tick with 59,950 ms left gives 59. Ticks are not exact, so a given second can
            // occasionally be skipped or shown twice.
            secondsRemaining = millisUntilFinished / 1000;

            updateCountdownDisplay();

            // Play the alert sound shortly before the interval ends
            if (alertLeadSeconds != 0) {
                // The alert plays when the remaining seconds equal the lead plus 2. A lead of 1
                // plays at 3 s and a lead of 3 plays at 5 s; only a positive lead can match.
                // playSound releases any sound still playing, and the next entry's startCountdown
                // in turn cuts off the alert.
                if (secondsRemaining > 2) {
                    if (secondsRemaining == alertLeadSeconds + 2) {
                        playSound(Uri.parse(alertSound));
                    }
                }
            }
        }
    }

    /**
     * Stops playback if it is active, resets and releases the player, then clears the field so
     * later calls skip it.
     */
    public final void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Cancel stops further ticks and onFinish, but the old object stays in countDownTimer.
     */
    public final void cancelCountdown() {
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    /**
     * Plays the entry's sound, starts a new countdown from secondsRemaining and records state 2,
     * position, seconds and a time-since-boot reference in one edit.
     */
    public final void startCountdown() {

        // playSound stops and releases any earlier player first.
        playSound(currentSoundUri);

        // A 60 s entry is timed as 60,100 ms. The first tick then sees about 60,100 ms and shows
        // 60 rather than 59, and the last tick near 100 ms shows 0.
        countDownTimer = new IntervalCountDownTimer(COUNTDOWN_FINAL_TICK_MS + (secondsRemaining * 1000), COUNTDOWN_TICK_INTERVAL_MS);
        countDownTimer.start();

        // currentCycle holds the entry position in intervals, not a cycle number.
        int currentCycle = currentIndex;

        // Save timer's state info
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putInt("countdown_timer_state", STATE_RUNNING);
        editor.putInt("it_times_array_pos", currentCycle);
        // The seconds and reference of this interval go in with its position, so a restore
        // before the next ten-tick save does not pair the position with the previous interval's.
        editor.putLong("ct_seconds_remaining", secondsRemaining);
        editor.putLong("ct_preset_time", SystemClock.elapsedRealtime());
        editor.apply();
    }

    /**
     * Called on each tick and by the back and forward actions while paused. It formats the time,
     * writes it into both views, reposts the notification, optionally broadcasts the time and
     * periodically saves the remaining seconds.
     */
    public final void updateCountdownDisplay() {

        //secondsRemaining is our TimeStamp of current Interval
        //we show only minutes and seconds on the timer
        //hours are shown only when not zero
        if ((secondsRemaining / 3600 % 24) == 0) {
            currentTimeText = String.format(Locale.US, "%02d:%02d",
                    secondsRemaining / 60 % 60, secondsRemaining % 60);
        } else {
            currentTimeText = String.format(Locale.US, "%02d:%02d:%02d",
                    secondsRemaining / 3600 % 24, secondsRemaining / 60 % 60, secondsRemaining % 60);
        }


        // The counter starts at 0 and increments on each other call, so the views and builder are
        // rebuilt on every 121st call. Each set call on a RemoteViews adds another action to it,
        // and new instances start with empty action lists.
        if (countdownRefreshCounter >= COUNTDOWN_REFRESH_CYCLES) {
            collapsedView = new RemoteViews(this.getPackageName(), R.layout.notification_timer);
            expandedView = new RemoteViews(this.getPackageName(), R.layout.notification_timer_expanded);

            Intent ServiceIntent = new Intent(this, MainActivity.class);
            ServiceIntent.putExtra("GoToPage", 12);
            ServiceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Request codes 539, 531 and 532 match those in showForegroundNotification, so
            // FLAG_UPDATE_CURRENT updates the same pending intents instead of creating new ones.
            PendingIntent pendingServiceIntent = PendingIntent.getActivity(this, 539, ServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Start / Pause countdown click event handler
            Intent startPauseIntent = new Intent(this, IntervalService.class).setAction("com_caltalia_pro_start_pause_interval");
            PendingIntent startPausePendingIntent = PendingIntent.getService(getApplicationContext(), 531, startPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            expandedView.setOnClickPendingIntent(R.id.linear_start_pause, startPausePendingIntent);

            // Reset countdown click event handler
            Intent resetIntent = new Intent(this, IntervalService.class).setAction("com_caltalia_pro_reset_interval");
            PendingIntent resetPendingIntent = PendingIntent.getService(getApplicationContext(), 532, resetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            expandedView.setOnClickPendingIntent(R.id.linear_reset, resetPendingIntent);

            notificationBuilder.setSmallIcon(R.drawable.timer_48);
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.nav_header_icon));
            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            notificationBuilder.setCustomContentView(collapsedView);
            notificationBuilder.setCustomBigContentView(expandedView);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            notificationBuilder.setContentIntent(pendingServiceIntent);
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setOngoing(true);
            notification = notificationBuilder.build();

            // Display the time
            collapsedView.setTextViewText(R.id.display_countdown_time, currentTimeText);
            expandedView.setTextViewText(R.id.display_countdown_time_large, currentTimeText);
            // Passing the same id to startForeground reposts the existing notification with the
            // rebuilt views.
            startForeground(TIMER_NOTIFICATION_ID, notification);
            countdownRefreshCounter = 0;

        } else {

            // Display the time
            collapsedView.setTextViewText(R.id.display_countdown_time, currentTimeText);
            expandedView.setTextViewText(R.id.display_countdown_time_large, currentTimeText);
            // Rebuilding from the builder on each tick is what pushes the changed text in the
            // views onto the shown notification.
            startForeground(TIMER_NOTIFICATION_ID, notificationBuilder.build());
            countdownRefreshCounter++;
        }

        // Send a broadcast message with interval time (if enabled)
        if (isApplicationRunning) {

            // Update the big counter in the main screen
            Intent broadcastIntent = new Intent(SHOW_INTERVAL_TIME);
            // The main screen receives the same text shown in the notification, for example 01:15.
            broadcastIntent.putExtra("currentItTime", currentTimeText);

            LocalBroadcastManager.getInstance(IntervalService.this).sendBroadcast(broadcastIntent);
        }

        // Save the remaining time and a reference time every 10 ticks
        if (countdownSaveCounter >= COUNTDOWN_TICKS_BEFORE_SAVE) {
            long remaining = secondsRemaining;
            long elapsedMillis = SystemClock.elapsedRealtime();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
            // The remaining seconds and the time-since-boot reference go into one edit. The
            // restore in onStartCommand subtracts the time elapsed since exactly this moment.
            editor.putLong("ct_seconds_remaining", remaining);
            editor.putLong("ct_preset_time", elapsedMillis);
            editor.apply();

            // Resetting here makes the next save happen ten calls later.
            countdownSaveCounter = 0;

        } else {

            countdownSaveCounter++;
        }

    }

    /**
     * Reports the end of the run: the name is fixed to "Timer Finished!", the time is the first
     * entry's duration, and set and cycle are plain totals.
     */
    public final void broadcastTimerFinished() {

        String endTime;

        if (intervals.get(0) != null) {

            long intervalDuration = intervals.get(0).timestamp;

            if (intervalDuration / 3600 % 24 == 0) {
                endTime = String.format(Locale.US, "%02d:%02d",
                        intervalDuration / 60 % 60, intervalDuration % 60);
            } else {
                endTime = String.format(Locale.US, "%02d:%02d:%02d",
                        intervalDuration / 3600 % 24,
                        intervalDuration / 60 % 60, intervalDuration % 60);
            }
        } else {
            endTime = null;
        }

        // Send broadcast to the main screen
        Intent broadcastIntent = new Intent(SHOW_INTERVAL_DATA);
        broadcastIntent.putExtra("intervalName", "Timer Finished!");
        broadcastIntent.putExtra("currentTime", endTime);
        // With the defaults this sends "10" and "1", with no current/total pair.
        broadcastIntent.putExtra("intervalSet", String.valueOf(intervalsPerCycle));
        broadcastIntent.putExtra("intervalCycle", String.valueOf(cycleCount));

        // Sends to the main screen
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * For the second default entry (set 1, cycle 1) this sends time 00:15, set "1/10" and cycle
     * "1". In a 3-cycle run, an entry of cycle 2 sends cycle "2/3".
     */
    public final void broadcastIntervalData(int index) {

        String formattedTime;

        if (intervals.get(index) != null) {

            long intervalDuration = intervals.get(index).timestamp;

            if (intervalDuration / 3600 % 24 == 0) {
                formattedTime = String.format(Locale.US, "%02d:%02d",
                        intervalDuration / 60 % 60, intervalDuration % 60);
            } else {
                formattedTime = String.format(Locale.US, "%02d:%02d:%02d",
                        intervalDuration / 3600 % 24,
                        intervalDuration / 60 % 60, intervalDuration % 60);
            }
        } else {
            formattedTime = null;
        }

        // Send broadcast to the main screen
        Intent broadcastIntent = new Intent(SHOW_INTERVAL_DATA);
        // The record's soundUri field holds the label given when the list was built, such as "Warm
        // Up" or highIntensityLabel.
        broadcastIntent.putExtra("intervalName", intervals.get(index).soundUri);
        broadcastIntent.putExtra("currentTime", formattedTime);
        broadcastIntent.putExtra("intervalSet", String.format(Locale.US, "%d/%d", intervals.get(index).hour, intervalsPerCycle));

        // A single-cycle run shows only the total; with more cycles the text is current/total.
        broadcastIntent.putExtra("intervalCycle", (cycleCount > 1) ? String.format(Locale.US, "%d/%d", intervals.get(index).minute, cycleCount) : String.format(Locale.US, "%d", cycleCount));

        // Sends to the main screen
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the state number as text along with the latest time text; receivers get "0", "1" or
     * "2".
     */
    public final void broadcastState(int state) {

        // Update state of the timer
        Intent broadcastIntent = new Intent(SHOW_INTERVAL_STATE);

        broadcastIntent.putExtra("currentItTime", currentTimeText);
        broadcastIntent.putExtra("intervalState", String.valueOf(state));

        // Update state of the timer
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Wires the content tap back to MainActivity page 12 and the start/pause and reset buttons to
     * actions of this service, then posts the notification as foreground.
     */
    public final void showForegroundNotification() {


        Intent ServiceIntent = new Intent(this, MainActivity.class);
        ServiceIntent.putExtra("GoToPage", 12);
        ServiceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingServiceIntent = PendingIntent.getActivity(this, 539, ServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        // The collapsed view gets the raw second count, for example "75", until the next tick
        // writes the formatted text.
        collapsedView.setTextViewText(R.id.display_countdown_time, String.valueOf(secondsRemaining));
        expandedView.setTextViewText(R.id.display_countdown_time_large, String.valueOf(currentTimeText));

        // When the reported state is paused, the button shows START; otherwise the button keeps
        // whatever an earlier call set.
        if (PrefsStore.getCountdownTimerState(getApplicationContext()) == 1) {
            expandedView.setImageViewResource(R.id.img_start_pause, R.drawable.ic_play);
            expandedView.setTextViewText(R.id.txt_start_pause, "START");
        }

        // Start / Pause countdown click event handler
        Intent startPauseIntent = new Intent(this, IntervalService.class).setAction("com_caltalia_pro_start_pause_interval");
        PendingIntent startPausePendingIntent = PendingIntent.getService(getApplicationContext(), 531, startPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedView.setOnClickPendingIntent(R.id.linear_start_pause, startPausePendingIntent);

        // Reset countdown click event handler
        Intent resetIntent = new Intent(this, IntervalService.class).setAction("com_caltalia_pro_reset_interval");
        PendingIntent resetPendingIntent = PendingIntent.getService(getApplicationContext(), 532, resetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedView.setOnClickPendingIntent(R.id.linear_reset, resetPendingIntent);

        notificationBuilder.setSmallIcon(R.drawable.timer_48);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.nav_header_icon));
        notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        notificationBuilder.setCustomContentView(collapsedView);
        notificationBuilder.setCustomBigContentView(expandedView);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        notificationBuilder.setContentIntent(pendingServiceIntent);

        // Alert only once and keep the notification ongoing
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setOngoing(true);

        notification = notificationBuilder.build();

        startForeground(TIMER_NOTIFICATION_ID, notification);
    }

    /**
     * Writes the paused labels and a START button, reposts the notification and broadcasts state
     * 1.
     */
    public final void showPausedState() {

        collapsedView.setTextViewText(R.id.txt_timer_state, "Timer Paused");
        expandedView.setTextViewText(R.id.txt_timer_state_large, "Timer Paused");
        expandedView.setImageViewResource(R.id.img_start_pause, R.drawable.ic_play);
        expandedView.setTextViewText(R.id.txt_start_pause, "START");
        expandedView.setImageViewResource(R.id.img_reset, R.drawable.ic_reset);
        expandedView.setTextViewText(R.id.txt_reset, "RESET");

        startForeground(TIMER_NOTIFICATION_ID, notificationBuilder.build());

        // Update state of the timer
        broadcastState(STATE_PAUSED);
    }

    /**
     * Writes the running labels and a PAUSE button, reposts the notification and broadcasts state
     * 2.
     */
    public final void showRunningState() {

        collapsedView.setTextViewText(R.id.txt_timer_state, "Timer Running...");
        expandedView.setTextViewText(R.id.txt_timer_state_large, "Timer Running...");
        expandedView.setImageViewResource(R.id.img_start_pause, R.drawable.ic_pause);
        expandedView.setTextViewText(R.id.txt_start_pause, "PAUSE");
        expandedView.setImageViewResource(R.id.img_reset, R.drawable.ic_reset);
        expandedView.setTextViewText(R.id.txt_reset, "RESET");

        startForeground(TIMER_NOTIFICATION_ID, notificationBuilder.build());

        // Update state of the timer
        broadcastState(STATE_RUNNING);
    }

    /**
     * Writes the finished labels and START, and shows DONE instead of RESET only when
     * isTimerFinished is set. It then shows the first entry's duration and broadcasts state 0.
     */
    public final void showFinishedState() {

        collapsedView.setTextViewText(R.id.txt_timer_state, "Timer Finished");
        expandedView.setTextViewText(R.id.txt_timer_state_large, "Timer Finished");
        expandedView.setImageViewResource(R.id.img_start_pause, R.drawable.ic_play);
        expandedView.setTextViewText(R.id.txt_start_pause, "START");

        if (isTimerFinished) {

            expandedView.setImageViewResource(R.id.img_reset, R.drawable.delete_24);
            expandedView.setTextViewText(R.id.txt_reset, "DONE");
        }

        // formatTotalDuration always includes hours, for example 00:01:00, unlike the tick
        // display.
        collapsedView.setTextViewText(R.id.display_countdown_time, formatTotalDuration());
        expandedView.setTextViewText(R.id.display_countdown_time_large, formatTotalDuration());

        startForeground(TIMER_NOTIFICATION_ID, notificationBuilder.build());

        // Update state of the timer
        broadcastState(0);
    }

    /**
     * Cancels the running countdown and stores the seconds with state 1 in one edit. No reference
     * time is stored, so a paused restore reads the seconds unchanged. When countDownTimer is
     * null, nothing is written.
     */
    public final void saveTimerState() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            long remaining = secondsRemaining;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
            editor.putLong("ct_seconds_remaining", remaining);

            // Save timer's state info
            editor.putInt("countdown_timer_state", STATE_PAUSED);
            editor.apply();
        }
    }

    /**
     * This rewinds to the first entry (position, duration and sound) and clears the saved state
     * and position.
     */
    public final void resetTimer() {

        cancelCountdown();

        // Playback is stopped, but the player is not released; releaseMediaPlayer or the next
        // playSound does that.
        if (mediaPlayer != null) {

            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
        }

        // Releasing here means a reset also lets the device sleep while idle.
        releaseWakeLock();

        currentIndex = 0;
        loadCurrentInterval();

        // Delete saved state info
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        // ct_seconds_remaining and ct_preset_time are left in place; the restore paths read them
        // only when the stored state is 1 or 2.
        editor.putInt("countdown_timer_state", 0);
        editor.putInt("it_times_array_pos", 0);
        editor.apply();
    }


    /**
     * The lock is created once and acquired again on each later call. It is not reference counted,
     * so a single release frees it however many times acquire ran. acquire has no timeout, so the
     * lock is held until it is released.
     */
    public final void acquireWakeLock() {
        // The power manager and the lock are looked up only on the first call; when
        // getSystemService returns null, nothing is acquired.
        if (wakeLock == null) {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlarmTimer:TimerWakelock");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        } else {
            wakeLock.acquire();
        }
    }

    public final void releaseWakeLock() {

        // Because the lock is not reference counted, the isHeld check alone decides whether to
        // release.
        if (wakeLock != null && wakeLock.isHeld()) {

            try {
                wakeLock.release();
            } catch (Throwable th) {
                // the wake lock may already have been released
                th.printStackTrace();
            }
        }
    }

    /**
     * Returning null means the service can only be started with intents, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Frees the player, lets the device sleep and stops ticks before the base class tears the
     * service down.
     */
    @Override
    public void onDestroy() {

        releaseMediaPlayer();

        releaseWakeLock();

        cancelCountdown();

        super.onDestroy();
    }
}
