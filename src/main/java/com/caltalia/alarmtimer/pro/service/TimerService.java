/*
 * Runs one countdown timer, the database row with id 1, as a foreground service whose custom
 * notification shows the time and offers start/pause and reset buttons that send actions back to
 * onStartCommand. Each TickCountdown tick sets remainingSeconds and calls refreshTimer, which
 * redraws the notification, broadcasts the time to the UI while broadcastUpdates is set, and
 * stores progress every tenth call so a system restart can resume. When a countdown ends, onFinish
 * either loops with playAlarm and startSoundCountdown or marks the timer finished. Sound replays
 * are chained through onCompletion and replayRunnable, and vibration through vibrateRunnable, on
 * the shared handler.
 */
package com.caltalia.alarmtimer.pro.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.alarm.ui.AlertSettings;
import app.alarm.model.TimerConfig;
import app.alarm.data.AlarmDatabase;

import com.caltalia.alarmtimer.pro.MainActivity;
import com.caltalia.alarmtimer.pro.R;

import java.util.Locale;

public class TimerService extends Service implements MediaPlayer.OnCompletionListener {
    public MediaPlayer mediaPlayer;
    public Context context;
    public NotificationCompat.Builder notificationBuilder;
    public Handler handler;
    public TickCountdown countDownTimer;
    /**
     * Whole seconds left, set by each TickCountdown constructor and tick and by the start, restore
     * and reset paths; refreshTimer formats it for display and stores it.
     */
    public volatile long remainingSeconds;
    public PowerManager.WakeLock wakeLock;
    public AlarmDatabase timerStore;
    public RemoteViews collapsedView, expandedView;
    public Notification notification;
    /**
     * broadcastUpdates is true while the UI wants ShowTimerTime broadcasts. timerFinished marks
     * that the finished notification with its DONE button is showing, so a further reset tap stops
     * the service.
     */
    public volatile boolean broadcastUpdates, timerFinished;
    /**
     * foregroundMode is set only on API 26 and up and selects plain 999 ms ticks. fastTicking
     * marks the 500 ms ticking used at about two minutes or less on older versions.
     */
    public boolean foregroundMode, fastTicking;
    /**
     * The loop counts track how many times the short or long tone has played. foregroundTicks
     * counts refreshes since the notification views were rebuilt, and dbWriteCounter counts
     * refreshes since the last database write.
     */
    public int shortLoopCount, longLoopCount, foregroundTicks, dbWriteCounter;
    public String displayTime;
    public String loopLabel;
    public Runnable replayRunnable, vibrateRunnable;

    public TimerService() {
        // Default length until an action or the restore path in onStartCommand sets the real one.
        remainingSeconds = 60;
        foregroundTicks = 0;
        dbWriteCounter = 0;
        shortLoopCount = 0;
        longLoopCount = 0;
        broadcastUpdates = true;
        timerFinished = false;
        context = null;
        foregroundMode = false;
        fastTicking = false;
        timerStore = null;
        notificationBuilder = null;
        collapsedView = null;
        expandedView = null;
        notification = null;
        replayRunnable = new Runnable() {
            @Override
            public void run() {
                // Replays the existing player after a tone ends, unless the stored state is paused
                // (1); after playback completes, start() plays the clip again from the beginning.
                if (timerStore.getTimerState(1) != 1) {
                    if (mediaPlayer != null) {
                        mediaPlayer.start();
                    }
                }
            }
        };
        // Vibrates and reposts itself every 3 s, so it ends only when the count check fails or
        // cancelVibrateRunnable removes it, which stopPlayer, stopMediaPlayer, resetTimer and
        // playAlarm all call.
        vibrateRunnable = new Runnable() {
            @Override
            public void run() {
                int[] s = timerStore.getTimerSettings(1);
                //Short tone
                if (s[7] == 1 && s[3] == 0 && s[0] != 1) {
                    // A limit of 0 in s[2] means vibration with no limit. Otherwise it goes on
                    // while shortLoopCount is at most s[2]; when onCompletion ends the last replay
                    // it calls stopPlayer, which also removes this runnable.
                    if (s[2] == 0) {
                        vibrateDevice(TimerService.this);
                        handler.postDelayed(this, 3000);
                    } else if (shortLoopCount <= s[2]) {
                        vibrateDevice(TimerService.this);
                        handler.postDelayed(this, 3000);
                    } else
                        handler.removeCallbacks(this);
                    //Long tone
                } else if (s[7] == 1 && s[3] == 1 && s[0] != 1) {
                    // Same rule for the long tone, with its limit in s[6] and the count in
                    // longLoopCount.
                    if (s[6] == 0) {
                        vibrateDevice(TimerService.this);
                        handler.postDelayed(this, 3000);
                    } else if (longLoopCount <= s[6]) {
                        vibrateDevice(TimerService.this);
                        handler.postDelayed(this, 3000);
                    } else
                        handler.removeCallbacks(this);
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // The same builder is reused by buildNotification, the show methods and refreshTimer for
        // every update of notification 44.
        notificationBuilder = new NotificationCompat.Builder(this, "pro_timer_service_channel");
        // On API 26 and up a bare notification is posted at once, before the database and views
        // exist, and foregroundMode then makes startCountdown use 999 ms ticks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(44, notificationBuilder.build());
            foregroundMode = true;
        }
        timerStore = AlarmDatabase.getInstance(this);
        handler = new Handler();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.reset();
        collapsedView = new RemoteViews(this.getPackageName(), R.layout.notification_timer);
        expandedView = new RemoteViews(this.getPackageName(), R.layout.notification_timer_expanded);
        // Needs timerStore, collapsedView and expandedView, so it must run after they are created
        // above.
        buildNotification();
    }

    /**
     * Fills both notification views with the current time and loop text, wires their buttons to
     * this service's own actions, and posts the result as the foreground notification. The show
     * methods below only change text on these same views and rebuild from the builder, so this
     * must have run first.
     */
    public final void buildNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("GoToPage", 12);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 139, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        collapsedView.setTextViewText(R.id.display_countdown_time, formatTime(remainingSeconds));
        expandedView.setTextViewText(R.id.display_countdown_time_large, formatTime(remainingSeconds));
        // When paused (state 1) the button is set to START; otherwise it keeps whatever icon and
        // text the layout or an earlier show call gave it.
        if (timerStore.getTimerState(1) == 1) {
            expandedView.setImageViewResource(R.id.img_start_pause, R.drawable.ic_play);
            expandedView.setTextViewText(R.id.txt_start_pause, "START");
        }
        updateLoopText();
        // Button taps come back to onStartCommand as these actions, so a tap toggles or resets the
        // timer without opening the UI.
        Intent pausePlay = new Intent(this, TimerService.class).setAction("com_caltalia_pro_start_pause_timer");
        PendingIntent playPausePI = PendingIntent.getService(context, 131, pausePlay, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedView.setOnClickPendingIntent(R.id.linear_start_pause, playPausePI);
        Intent reset = new Intent(this, TimerService.class).setAction("com_caltalia_pro_reset_timer");
        PendingIntent resetPI = PendingIntent.getService(context, 132, reset, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedView.setOnClickPendingIntent(R.id.linear_reset, resetPI);
        notificationBuilder.setSmallIcon(R.drawable.timer_on);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setLargeIcon(android.graphics.BitmapFactory.decodeResource(this.getResources(), R.drawable.nav_header_icon));
        notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        notificationBuilder.setCustomContentView(collapsedView);
        notificationBuilder.setCustomBigContentView(expandedView);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setOngoing(true);
        notification = notificationBuilder.build();
        // Posting with the same id 44 replaces the one notification rather than adding another.
        startForeground(44, notification);
    }

    /**
     * Each show method sets the state text and buttons, reposts notification 44 and broadcasts a
     * state code: 1 paused, 2 running, 0 finished.
     */
    public final void showPaused() {
        collapsedView.setTextViewText(R.id.txt_timer_state, "Timer Paused");
        expandedView.setTextViewText(R.id.txt_timer_state_large, "Timer Paused");
        expandedView.setImageViewResource(R.id.img_start_pause, R.drawable.ic_play);
        expandedView.setTextViewText(R.id.txt_start_pause, "START");
        expandedView.setImageViewResource(R.id.img_reset, R.drawable.ic_reset);
        expandedView.setTextViewText(R.id.txt_reset, "RESET");
        startForeground(44, notificationBuilder.build());
        broadcastState(1);
    }

    public final void showRunning() {
        collapsedView.setTextViewText(R.id.txt_timer_state, "Timer Running...");
        expandedView.setTextViewText(R.id.txt_timer_state_large, "Timer Running...");
        expandedView.setImageViewResource(R.id.img_start_pause, R.drawable.ic_pause);
        expandedView.setTextViewText(R.id.txt_start_pause, "PAUSE");
        expandedView.setImageViewResource(R.id.img_reset, R.drawable.ic_reset);
        expandedView.setTextViewText(R.id.txt_reset, "RESET");
        startForeground(44, notificationBuilder.build());
        broadcastState(2);
    }

    public final void showFinished() {
        collapsedView.setTextViewText(R.id.txt_timer_state, "Timer Finished");
        expandedView.setTextViewText(R.id.txt_timer_state_large, "Timer Finished");
        expandedView.setImageViewResource(R.id.img_start_pause, R.drawable.ic_play);
        expandedView.setTextViewText(R.id.txt_start_pause, "START");
        // The reset button turns into DONE only once timerFinished is set, which onFinish and the
        // reset action both do before calling here.
        if (timerFinished) {
            expandedView.setImageViewResource(R.id.img_reset, R.drawable.delete_24);
            expandedView.setTextViewText(R.id.txt_reset, "DONE");
        }
        // Shows the full stored length rather than zero, since the finished timer starts again
        // from the top.
        collapsedView.setTextViewText(R.id.display_countdown_time, formatTime(timerStore.getTimerLength(1)));
        expandedView.setTextViewText(R.id.display_countdown_time_large, formatTime(timerStore.getTimerLength(1)));
        startForeground(44, notificationBuilder.build());
        broadcastState(0);
    }

    /**
     * Splits seconds into hours, minutes and seconds; for example 3725 s gives 01:02:05.
     */
    public final String formatTime(long time) {
        return String.format(Locale.US, "%02d:%02d:%02d", time / 3600L % 101L, time / 60L % 60L, time % 60L);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Fills any field still null, so the actions below can rely on the database, handler,
        // builder and views.
        if (context == null)
            context = getApplicationContext();
        if (timerStore == null)
            timerStore = AlarmDatabase.getInstance(this);
        if (handler == null)
            handler = new Handler();
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this, "pro_timer_service_channel");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(44, notificationBuilder.build());
            }
        }
        if (collapsedView == null)
            collapsedView = new RemoteViews(this.getPackageName(), R.layout.notification_timer);
        if (expandedView == null)
            expandedView = new RemoteViews(this.getPackageName(), R.layout.notification_timer_expanded);
        // Read before any action changes it, so the cases below see the state as it was when the
        // intent arrived; the reset case depends on this.
        TimerConfig timerConfig = timerStore.getTimerConfig(1);
        if (intent == null || intent.getAction() == null) {
            // Restarted by the system: restore from the stored state (2 = running, 1 = paused)
            if (timerConfig.state == 2) {
                // Subtracts the seconds since boot, deep sleep included, that passed since the
                // stored start time. For example, 300 s stored at 1,000,000 ms and now 1,045,000
                // ms gives 300 - 45 = 255 s.
                remainingSeconds = timerConfig.remainingSeconds - ((SystemClock.elapsedRealtime() - timerConfig.startTime) / 1000);
                // Clamped to 1 so a timer whose end passed while the service was gone still starts
                // a short countdown that ends in onFinish with its alarm.
                if (remainingSeconds < 1) {
                    remainingSeconds = 1;
                }
                displayTime = formatTime(remainingSeconds);
                startCountdown();
                buildNotification();
                showRunning();
                timerFinished = false;
                acquireWakeLock();
                return START_STICKY;
            } else if (timerConfig.state == 1) {
                remainingSeconds = timerConfig.remainingSeconds;
                displayTime = formatTime(remainingSeconds);
                pauseTimer();
                stopPlayer();
                buildNotification();
                showPaused();
                timerFinished = false;
                return START_STICKY;
            }
        } else {
            switch (intent.getAction()) {
                // Starts from the seconds in the time_remaining extra, which reads as 0 when
                // absent.
                case "com_caltalia_pro_start_timer_service":
                    broadcastUpdates = true;
                    remainingSeconds = intent.getLongExtra("time_remaining", 0);
                    displayTime = formatTime(remainingSeconds);
                    startCountdown();
                    buildNotification();
                    showRunning();
                    timerFinished = false;
                    return START_STICKY;
                case "com_caltalia_pro_pause_timer_service":
                    broadcastUpdates = true;
                    pauseTimer();
                    stopPlayer();
                    showPaused();
                    timerFinished = false;
                    // Written even when no countdown was running, unlike the save inside
                    // pauseTimer.
                    timerStore.setRemainingSeconds(1, remainingSeconds);
                    return START_STICKY;
                case "com_caltalia_pro_start_pause_timer":
                    // Toggles on the stored state: finished or paused starts a countdown from the
                    // current remainingSeconds, running pauses it.
                    switch (timerConfig.state) {
                        case 0:
                        case 1:
                            // After a finish or reset remainingSeconds already holds the full
                            // length, so the countdown starts over.
                            startCountdown();
                            // A pause or a finish let go of the wake lock; with the UI away it is
                            // taken again.
                            if (!broadcastUpdates)
                                acquireWakeLock();
                            showRunning();
                            timerFinished = false;
                            return START_STICKY;
                        case 2:
                            pauseTimer();
                            stopPlayer();
                            showPaused();
                            timerStore.setRemainingSeconds(1, remainingSeconds);
                            timerFinished = false;
                            return START_STICKY;
                        default:
                            timerFinished = false;
                            return START_STICKY;
                    }
                case "com_caltalia_pro_reset_timer":
                    // The first tap on a running or paused timer resets it and shows the finished
                    // notification with DONE. A tap when the stored state was already 0 and
                    // timerFinished was set asks the service to stop.
                    resetTimer();
                    if (timerConfig.state == 0 && timerFinished) {
                        stopForeground(true);
                        stopSelf();
                    }
                    timerFinished = true;
                    showFinished();
                    return START_STICKY;
                case "com_caltalia_pro_reset_timer_service":
                    // Falls out of the switch to the shutdown steps at the end of this method.
                    break;
                // While the UI receives broadcasts no wake lock is kept. The stop action below
                // takes one, when the countdown runs, so ticks continue with the screen off.
                case "com_caltalia_pro_start_timer_broadcast":
                    broadcastUpdates = true;
                    releaseWakeLock();
                    return START_STICKY;
                case "com_caltalia_pro_stop_timer_broadcast":
                    broadcastUpdates = false;
                    if (timerConfig.state == 2)
                        acquireWakeLock();
                    return START_STICKY;
                default:
                    return START_STICKY;
            }
        }
        // Reached from the reset_timer_service action and from a restart whose stored state is
        // neither 1 nor 2: the timer is reset to its full length with state 0 and the service
        // stops.
        broadcastUpdates = false;
        resetTimer();
        stopForeground(true);
        stopSelf();
        return START_STICKY;
    }

    /**
     * Only the long tone (s[3] = 1) with a positive loop limit s[4] shows a loop line; for example
     * s[5] = 2 and s[4] = 5 give "Loop: 2/5". Otherwise the views keep their earlier text.
     */
    public final void updateLoopText() {
        int[] s = timerStore.getTimerSettings(1);
        if (s[3] == 1 && s[4] > 0) {
            loopLabel = "Loop: " + s[5] + "/" + s[4];
            collapsedView.setTextViewText(R.id.display_loop, loopLabel);
            expandedView.setTextViewText(R.id.display_loop_large, loopLabel);
        }
    }

    /**
     * Replaces any countdown with a new TickCountdown built from remainingSeconds and stores state
     * 2; stopMediaPlayer first silences a ringing alarm and removes pending replays and
     * vibrations.
     */
    public final void startCountdown() {
        stopMediaPlayer();
        // The extra 50 or 150 ms keep mills / 1000 in the TickCountdown constructor equal to
        // remainingSeconds; for example 300 s on the slow path gives 300150 ms, which divides back
        // to 300.
        if (foregroundMode)
            countDownTimer = new TickCountdown(((remainingSeconds * 1000) + 50), 999);
        else {
            // Before API 26 only: at 122 s or less ticks come every 500 ms, while longer timers
            // tick at 999 ms until onTick sees 122 s and restarts here in the fast branch.
            if (remainingSeconds <= 122) { //We'll wrap up the timer with a fast tick
                fastTicking = true;
                countDownTimer = new TickCountdown((remainingSeconds * 1000) + 50, 500);
            } else //fastTicking stays false
                countDownTimer = new TickCountdown(((remainingSeconds * 1000) + 150), 999);
        }
        countDownTimer.start();
        timerStore.setTimerState(1, 2);
    }

    /**
     * Starts the next loop after onFinish has set remainingSeconds to the full length; the
     * countDownTimer field still refers to the timer that just finished, so this skips only when
     * the field has been cleared. A 60 s length gives 60100 ms with 1 s ticks.
     */
    public final void startSoundCountdown() {
        if (countDownTimer != null) {
            countDownTimer = new TickCountdown((100 + (remainingSeconds * 1000)), 1000);
            countDownTimer.start();
            timerStore.setTimerState(1, 2);
        }
    }

    /**
     * Persists the paused seconds with state 1, and lets go of the wake lock, only when a countdown
     * was running.
     */
    public final void pauseTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
            fastTicking = false;
            timerStore.saveTimer(1, remainingSeconds, 1);
            releaseWakeLock();
        }
    }

    /**
     * Stops the countdown, pending replay and vibration, sound and wake lock, then sets the loop
     * counter to 0 and stores the full length with state 0, which onStartCommand treats as
     * finished.
     */
    public final void resetTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
            fastTicking = false;
        }
        cancelReplayRunnable();
        cancelVibrateRunnable();
        stopPlayer();
        timerStore.setCurrentLoop(1, 0);
        releaseWakeLock();
        remainingSeconds = timerStore.getTimerLength(1); //Reset to the full timer length
        timerStore.saveTimer(1, remainingSeconds, 0);
    }

    /**
     * Plays the alert sound when s[1] is nonzero and s[0] is not 1, then counts that play toward
     * the short or long loop limit; onCompletion, set as the listener, decides on replays.
     * Vibration, gated by s[7] = 1 and s[0] not 1, starts 100 ms later through vibrateRunnable.
     */
    public final void playAlarm() {
        int s[] = timerStore.getTimerSettings(1);
        if (s[1] != 0 && s[0] != 1) {
            try {
                // Releases any earlier player first; MediaPlayer.create returns a new prepared
                // player, or null if the sound cannot be opened, hence the null checks.
                stopPlayer();
                mediaPlayer = MediaPlayer.create(context, AlertSettings.settingsAlertSoundUri);
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A limit of 0 leaves the count alone, so unlimited replays never count up.
            if (s[3] == 0 && s[2] != 0
                    && shortLoopCount < s[2]) {
                shortLoopCount++;
            } else if (s[3] == 1 && s[6] != 0
                    && longLoopCount < s[6]) {
                longLoopCount++;
            }
            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(this);
            }
        }
        if (s[7] == 1 && s[0] != 1) {
            cancelVibrateRunnable();
            handler.postDelayed(vibrateRunnable, 100);
        }
    }

    /**
     * Creates at most one partial wake lock, which keeps the CPU running for ticks with the screen
     * off; it is not reference counted, so a single release frees it.
     */
    public final void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlarmTimer:TimerWakelock");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        int s[] = timerStore.getTimerSettings(1);
        if (player != null) {
            if (s[3] == 0) {
                //Short tone
                if (s[2] == 0) {
                    cancelReplayRunnable();
                    handler.postDelayed(replayRunnable, 1500);
                } else if (shortLoopCount < s[2]) {
                    shortLoopCount++;
                    cancelReplayRunnable();
                    handler.postDelayed(replayRunnable, 1500);
                } else {
                    shortLoopCount = 0;
                    stopPlayer();
                }
                //Long tone
            } else if (s[6] != 0 && longLoopCount < s[6]) {
                cancelReplayRunnable();
                handler.postDelayed(replayRunnable, 1500);
                longLoopCount++;
            } else if (longLoopCount >= s[6]) {
                longLoopCount = 0;
                stopPlayer();
            }
            // A finished timer whose sound has stopped needs no wake lock.
            if (timerFinished && mediaPlayer == null)
                releaseWakeLock();
        }
    }

    /**
     * Tells the UI the state as a string with the last formatted time; LocalBroadcastManager
     * delivers only within this app's process.
     */
    public final void broadcastState(int state) {
        Intent broadcastPendingTimerTime = new Intent("ShowTimerState");
        broadcastPendingTimerTime.putExtra("currentTime", displayTime);
        broadcastPendingTimerTime.putExtra("timerState", String.valueOf(state));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastPendingTimerTime);
    }

    /**
     * Called on each tick with the service passed in; redraws the time, broadcasts it and, every
     * tenth call, stores progress for the restore path.
     */
    public static void refreshTimer(TimerService service) {
        String displayTime = service.formatTime(service.remainingSeconds);
        service.displayTime = displayTime;
        // foregroundTicks goes up by one on each plain refresh, and once it reaches 120 the next
        // call rebuilds, so one rebuild follows every 120 plain refreshes. Fresh RemoteViews carry
        // none of the text set on the old ones, which is why the time and loop text are set again
        // below.
        if (service.foregroundTicks >= 120) {
            //Rebuild the notification views every 120 updates
            service.collapsedView = new RemoteViews(service.getPackageName(), R.layout.notification_timer);
            service.expandedView = new RemoteViews(service.getPackageName(), R.layout.notification_timer_expanded);
            Intent notificationIntent = new Intent(service, MainActivity.class);
            notificationIntent.putExtra("GoToPage", 12);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(service, 139, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            service.updateLoopText();
            Intent pausePlay = new Intent(service, TimerService.class).setAction("com_caltalia_pro_start_pause_timer");
            PendingIntent playPausePI = PendingIntent.getService(service.context, 131, pausePlay, PendingIntent.FLAG_UPDATE_CURRENT);
            service.expandedView.setOnClickPendingIntent(R.id.linear_start_pause, playPausePI);
            Intent reset = new Intent(service, TimerService.class).setAction("com_caltalia_pro_reset_timer");
            PendingIntent resetPI = PendingIntent.getService(service.context, 132, reset, PendingIntent.FLAG_UPDATE_CURRENT);
            service.expandedView.setOnClickPendingIntent(R.id.linear_reset, resetPI);
            NotificationCompat.Builder notificationBuilder = service.notificationBuilder;
            notificationBuilder.setSmallIcon(R.drawable.timer_on);
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.drawable.nav_header_icon));
            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            notificationBuilder.setCustomContentView(service.collapsedView);
            notificationBuilder.setCustomBigContentView(service.expandedView);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setOngoing(true);
            service.notification = notificationBuilder.build();
            service.collapsedView.setTextViewText(R.id.display_countdown_time, displayTime);
            service.expandedView.setTextViewText(R.id.display_countdown_time_large, displayTime);
            service.updateLoopText();
            service.startForeground(44, service.notification);
            service.foregroundTicks = 0;//and reset Foreground update counter
        } else {
            service.collapsedView.setTextViewText(R.id.display_countdown_time, displayTime);
            service.expandedView.setTextViewText(R.id.display_countdown_time_large, displayTime);
            service.updateLoopText();
            service.startForeground(44, service.notificationBuilder.build());
            service.foregroundTicks = service.foregroundTicks + 1;
        }
        // Only while the UI listens; with broadcastUpdates false the notification still updates.
        if (service.broadcastUpdates) {
            Intent broadcastPendingTimerTime = new Intent("ShowTimerTime");
            broadcastPendingTimerTime.putExtra("currentTime", service.displayTime);
            LocalBroadcastManager.getInstance(service).sendBroadcast(broadcastPendingTimerTime);
        }
        //Stash away in the event of app/device termination
        if (service.dbWriteCounter >= 9) {
            // Reached on every tenth refresh, when the counter is at 9, so about every 10 s at 999
            // ms ticks. It stores the remaining seconds and the time since boot (elapsedRealtime)
            // that the restore step in onStartCommand subtracts from.
            long seconds = service.remainingSeconds;
            long elapsedMillis = SystemClock.elapsedRealtime();
            SQLiteDatabase writableDatabase = service.timerStore.getWritableDatabase();
            writableDatabase.execSQL("UPDATE ct_ta set ct_se_re = '" + seconds + "', ct_pre_ti = '" + elapsedMillis
                    + "' where ct_id = 1");
            writableDatabase.close();
            service.dbWriteCounter = 0;
        }
        else
            service.dbWriteCounter = service.dbWriteCounter + 1;
    }

    /**
     * The null checks cover the runnable fields only; handler must already exist, which onCreate
     * sets up.
     */
    public final void cancelReplayRunnable() {
        if (replayRunnable != null)
            handler.removeCallbacks(replayRunnable);
    }

    public final void cancelVibrateRunnable() {
        if (vibrateRunnable != null)
            handler.removeCallbacks(vibrateRunnable);
    }

    /**
     * Frees the player and sets the field to null, so playAlarm must create a new one and
     * replayRunnable finds nothing to start; pending replays and vibrations are removed too.
     */
    public final void stopPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        cancelReplayRunnable();
        cancelVibrateRunnable();
    }

    /**
     * Unlike stopPlayer, keeps the player object and only resets it, then removes pending replays
     * and vibrations.
     */
    public final void stopMediaPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
        }
        cancelReplayRunnable();
        cancelVibrateRunnable();
    }

    /**
     * Sets the field to null after a release so acquireWakeLock builds a new lock next time; a
     * failed release is logged and leaves the field set.
     */
    public final void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                try {
                    wakeLock.release();
                    wakeLock = null;
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }
    }

    /**
     * The pattern waits 0 ms, vibrates 350 ms, pauses 200 ms and vibrates 450 ms, at amplitude 255
     * where the device supports amplitude control; a repeat index of -1 plays it once, and
     * vibrateRunnable repeats it every 3 s.
     */
    public static void vibrateDevice(TimerService service) {
        if (service.context != null) {
            Vibrator vibrant = (Vibrator)service.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrant != null) {
                if (vibrant.hasVibrator()) {
                    long[] mVibratePattern = new long[]{0, 350, 200, 450};
                    int[] mAmplitudes = new int[]{0, 255, 0, 255};
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (vibrant.hasAmplitudeControl())
                            vibrant.vibrate(VibrationEffect.createWaveform(mVibratePattern, mAmplitudes, -1));
                        else
                            vibrant.vibrate(VibrationEffect.createWaveform(mVibratePattern, -1));
                    } else {
                        vibrant.vibrate(mVibratePattern, -1);
                    }
                }
            }
        }
    }

    /**
     * Inner CountDownTimer subclass that drives the timer, reading and writing the service's
     * fields directly.
     */
    public class TickCountdown extends CountDownTimer {
        public TickCountdown(long mills, long tick) {
            super(mills, tick);
            // Sets remainingSeconds from the duration at once; for example 60050 ms gives 60.
            remainingSeconds = mills / 1000;
        }

        @Override
        public void onFinish() {
            // Loop mode 0 clears shortLoopCount and 1 clears longLoopCount, so playAlarm counts
            // this alarm's plays from zero.
            if (timerStore.getLoopMode(1) == 0)
                shortLoopCount = 0;
            else if (timerStore.getLoopMode(1) == 1)
                longLoopCount = 0;
            remainingSeconds = timerStore.getTimerLength(1); //Reset to the full timer length
            // The countdown is stored as full length with state 0 before any loop restarts it;
            // startSoundCountdown then sets state 2 again.
            timerStore.saveTimer(1, remainingSeconds, 0);
            int s[] = timerStore.getTimerSettings(1);
            // With s[0] equal to 2 nothing more happens: no sound, loop or finished notification.
            if (s[0] != 2) {
                if (s[3] != 0 && s[4] == 0) {
                    //LOOP FOREVER
                    playAlarm();
                    startSoundCountdown();
                } else if (s[3] != 0 && s[5] < s[4]) {
                    //LOOP AND HAVEN'T REACHED LOOP LIMIT YET
                    playAlarm();
                    startSoundCountdown();
                    timerStore.setCurrentLoop(1, s[5] + 1);
                } else { //FINISH
                    timerFinished = true;
                    showFinished();
                    playAlarm();
                    // Silent with no vibration: nothing follows that needs the wake lock.
                    if (s[1] == 0 && s[7] != 1)
                        releaseWakeLock();
                }
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Rounds to the nearest second, so 59600 ms gives 60; foreground mode then goes
            // straight to the refresh at the end.
            if (foregroundMode)
                remainingSeconds = Math.round(.001f * millisUntilFinished);
            else if (!fastTicking) {
                remainingSeconds = Math.round(.001f * millisUntilFinished);
                refreshTimer(TimerService.this);
                if (remainingSeconds <= 122) {
                    //We'll start a fast tick
                    if (countDownTimer != null) {
                        // Cancels the slow timer before startCountdown builds the 500 ms one, so
                        // the slow timer stops ticking.
                        countDownTimer.cancel();
                        countDownTimer = null;
                        fastTicking = false;
                    }
                    fastTicking = true;
                    startCountdown();
                }
                // Returns here because refreshTimer already ran above for this tick.
                return;
            } else {
                // Fast ticks truncate instead of rounding, so 59600 ms gives 59.
                remainingSeconds = millisUntilFinished / 1000;
                if (remainingSeconds - 1 > remainingSeconds) {
                    return;
                }
            }
            refreshTimer(TimerService.this);
        }
    }

    @Override
    public void onDestroy() {
        // resetTimer stores state 0, so a later start with no action finds neither state 1 nor 2
        // and shuts down instead of resuming.
        resetTimer();
        stopPlayer();
        releaseWakeLock();
        foregroundMode = false;
        super.onDestroy();
    }
}
