/*
 * Runs a stopwatch as a foreground service whose ongoing notification shows the current lap time,
 * with start/pause and lap/reset buttons that send intent actions back to onStartCommand. Each
 * action changes the in-memory bases and start times, records laps, and stores the run state, lap
 * count and times through PrefsStore. A null intent or a missing action restores a running
 * stopwatch from those stored values. While running, a Handler runnable calls takeReading once a
 * second, redraws the notification and saves the times. A partial wake lock is taken when the
 * start actions begin ticking and is released on pause, stop and destroy.
 */
package com.caltalia.alarmtimer.pro.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import app.alarm.model.LapRecord;
import app.alarm.model.PrefsStore;

import com.caltalia.alarmtimer.pro.MainActivity;
import com.caltalia.alarmtimer.pro.R;

import java.util.ArrayList;
import java.util.Locale;

public class StopwatchService extends Service {

    /**
     * Application context, used for every PrefsStore and preferences call.
     */
    public Context context;
    /**
     * Whole hours of totalElapsed; when a tick finds 1000 or more, it resets the stopwatch instead
     * of redrawing.
     */
    public int elapsedHours = 0;
    public int lapHours = 0;
    // Number of ticks since the notification views were last rebuilt
    public int lapCount = 0;
    /**
     * Latest lap reading in milliseconds, set by takeReading; after a pause it holds the frozen
     * value.
     */
    public long lapTime = 0;
    public long totalElapsed = 0;
    /**
     * Time already counted before lapStartTime; a reading adds the time since lapStartTime to it.
     */
    public long lapBase = 0;
    /**
     * Total time already counted before startTime, used the same way as lapBase.
     */
    public long totalBase = 0;
    /**
     * SystemClock.elapsedRealtime value at which the current running stretch began; this clock
     * keeps counting in deep sleep and ignores wall-clock changes.
     */
    public long lapStartTime = 0;
    public long startTime = 0;
    /**
     * Clock value of the latest reading; the lap action uses it to carry the few milliseconds
     * between the reading and the new start times.
     */
    public long currentTime = 0;

    /**
     * Newest first, because each lap is inserted at index 0; loaded in onCreate and saved after
     * every lap.
     */
    public ArrayList<LapRecord> laps;
    public Handler handler;
    public Runnable tickRunnable;
    /**
     * Lap time as HH:MM:SS, written by the tick; it is still null when showNotification runs
     * before the first tick.
     */
    public String displayTime;
    public Notification notification;
    /**
     * Compact and expanded custom views. Changes reach the shade only when the builder is rebuilt
     * and passed to startForeground.
     */
    public RemoteViews notificationView;
    public RemoteViews notificationViewLarge;
    public NotificationCompat.Builder notificationBuilder;
    public android.os.PowerManager powerManager;
    /**
     * Null whenever no lock is held, which acquireWakeLock relies on to decide whether to create
     * one.
     */
    public android.os.PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; every interaction is a started command.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = getApplicationContext();

        String channelId = "pro_stopwatch_service_channel";
        notificationBuilder = new NotificationCompat.Builder( this, channelId );
        // A service started through startForegroundService must call startForeground promptly, so
        // a bare notification is posted here before any action is handled.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            this.startForeground( 34, notificationBuilder.build());
        }

        // Created on the main thread, so ticks run on the main looper.
        this.handler = new Handler();
        this.notificationView = new RemoteViews( this.getPackageName(), R.layout.notification_stopwatch);
        this.notificationViewLarge = new RemoteViews(this.getPackageName(), R.layout.notification_stopwatch_expanded);
        this.laps = new ArrayList<>();

        PrefsStore.loadLaps( this.laps, this.context );
    }

    @Override
    public void onDestroy() {
        this.stopTicking();
        this.releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int id ) {
        // An intent without an action falls into the restart branch, like a null intent.
        if ( intent != null && intent.getAction() != null ) {
            String action = intent.getAction();

            // Restores the saved times without checking the run state. With one lap the lap began
            // with the total, so it shares its base and start; with zero laps the lap fields stay
            // as they are.
            if ( action.equals( "com_caltalia_pro_start_stopwatch_service" ) ) {
                this.totalBase = PrefsStore.getTotalAccumulatedTime( context );
                this.startTime = PrefsStore.getTotalStartTime( context );
                if ( PrefsStore.getLapCount( context ) >= 2 ) {
                    this.lapBase = PrefsStore.getSplitAccumulatedTime( context );
                    this.lapStartTime = PrefsStore.getSplitStartTime( context );
                } else if ( PrefsStore.getLapCount( context ) == 1 ) {
                    this.lapBase = this.totalBase;
                    this.lapStartTime = this.startTime;
                }
                // showNotification puts the service in the foreground before ticking starts.
                this.showNotification();
                this.startTicking();
                this.acquireWakeLock();
            }
            // Separate from the test above, but reset is chained to this one with else, so reset
            // is tested only when the action is not start/pause.
            if ( action.equals( "com_caltalia_pro_start_pause_stopwatch" ) ) {
                if ( PrefsStore.getStopwatchState( context ) == 2 ) {   // If stopwatch Running
                    // Pausing takes a reading now and folds it into the bases so that a later
                    // resume can continue from them.
                    this.takeReading();
                    // Folding the readings into the bases lets a resume count only new time; for
                    // example, a total of 45,000 ms stays 45,000 until the next start.
                    this.lapBase = this.lapTime;
                    this.totalBase = this.totalElapsed;
                    this.stopTicking();
                    // State 1 marks paused, 2 running, and resetStopwatch sets 0.
                    PrefsStore.setStopwatchState( 1, context );
                    PrefsStore.saveStopwatchTimes( this.lapTime, this.totalElapsed, 0, 0, context );
                    this.notificationView.setTextViewText( R.id.txt_stopwatch_state, "Stopwatch Paused" );
                    this.notificationViewLarge.setTextViewText( R.id.txt_stopwatch_state_large, "Stopwatch Paused" );
                    this.notificationViewLarge.setImageViewResource( R.id.img_sw_start_pause, R.drawable.ic_play );
                    this.notificationViewLarge.setTextViewText( R.id.txt_sw_start_pause, "START" );
                    this.notificationViewLarge.setImageViewResource( R.id.img_sw_reset, R.drawable.ic_reset );
                    this.notificationViewLarge.setTextViewText( R.id.txt_sw_reset, "RESET" );
                    // Rebuilding and reposting under the same id 34 updates the one notification
                    // in place.
                    this.startForeground( 34, this.notificationBuilder.build() );
                    this.releaseWakeLock();
                } else if ( PrefsStore.getStopwatchState( context ) != 2 ) {  // If not Already Running
                    // Restarting both clocks at now means the next reading adds only time since
                    // resume. With totalBase 45,000, a tick 2,000 ms later shows 47,000.
                    long now = SystemClock.elapsedRealtime();
                    this.startTime = now;
                    this.lapStartTime = now;
                    this.startTicking();
                    this.notificationView.setTextViewText( R.id.txt_stopwatch_state, "Stopwatch Running..." );
                    this.notificationViewLarge.setTextViewText( R.id.txt_stopwatch_state_large, "Stopwatch Running..." );
                    this.notificationViewLarge.setImageViewResource( R.id.img_sw_start_pause, R.drawable.ic_pause );
                    this.notificationViewLarge.setTextViewText( R.id.txt_sw_start_pause, "PAUSE" );
                    this.notificationViewLarge.setImageViewResource( R.id.img_sw_reset, R.drawable.ic_timer );
                    this.notificationViewLarge.setTextViewText( R.id.txt_sw_reset, "LAP" );
                    this.startForeground( 34, this.notificationBuilder.build() );
                    this.acquireWakeLock();
                    PrefsStore.setStopwatchState( 2, context );
                }
            } else if ( action.equals( "com_caltalia_pro_reset_stopwatch" ) ) {
                // While running, this button is labelled LAP and records a lap instead of
                // resetting.
                if ( PrefsStore.getStopwatchState( this.context ) == 2 ) {
                    this.takeReading();
                    this.stopTicking();
                    // The record holds the lap number, the lap's time and the total; for lap 1 the
                    // total is used because that lap started with the stopwatch.
                    this.laps.add( 0, new LapRecord( PrefsStore.getLapCount( context ),
                            (PrefsStore.getLapCount( context ) == 1 ? this.totalElapsed : this.lapTime), this.totalElapsed ) );
                    long now = SystemClock.elapsedRealtime();
                    // The gap since the reading is carried so no time is lost. Example: reading at
                    // 500,000 with total 120,000, now 500,003 gives totalBase 120,003 and lapBase
                    // 3; a reading at 501,003 gives total 121,003 and lap 1,003.
                    this.totalBase = this.totalElapsed + ( now - this.currentTime );
                    this.totalElapsed = 0;
                    this.lapTime = 0;
                    this.lapBase = (now - this.currentTime);
                    this.lapStartTime = now;
                    this.startTime = now;
                    this.startTicking();
                    // Both new start times are persisted; the split start goes straight to the
                    // default preferences under its own key.
                    PrefsStore.setTotalStartTime( this.startTime, context );
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( context ).edit();
                    editor.putLong( "sw_split_start_time", this.lapStartTime );
                    editor.apply();
                    // The shown number is the new count, so after the first lap the view reads
                    // "Lap  2" followed by three spaces.
                    PrefsStore.setLapCount( PrefsStore.getLapCount( context ) + 1, context );
                    PrefsStore.saveLaps( this.laps, context );
                    this.notificationView.setTextViewText( R.id.display_lap_number, String.format( Locale.US,"%s %2d   ", "Lap",
                            PrefsStore.getLapCount( this.getApplicationContext() ) ) );
                    this.notificationViewLarge.setTextViewText( R.id.display_lap_number_large, String.format(Locale.US,"%s %2d   ", "Lap",
                            PrefsStore.getLapCount(this.getApplicationContext())));
                    this.startForeground( 34, this.notificationBuilder.build() );
                } else if ( PrefsStore.getStopwatchState( context ) != 2 ) {
                    // Not running, so the button fully resets: times, laps, lap count and every
                    // label.
                    this.resetStopwatch();
                    this.notificationView.setTextViewText( R.id.txt_stopwatch_state, "Stopwatch Stopped" );
                    this.notificationView.setTextViewText( R.id.display_lap_time, "00:00:00" );
                    this.notificationViewLarge.setTextViewText( R.id.txt_stopwatch_state_large, "Stopwatch Stopped" );
                    this.notificationViewLarge.setTextViewText( R.id.display_lap_time_large, "00:00:00" );
                    this.notificationView.setTextViewText( R.id.display_lap_number, "" );
                    this.notificationViewLarge.setTextViewText( R.id.display_lap_number_large, "" );
                    this.notificationViewLarge.setImageViewResource( R.id.img_sw_start_pause, R.drawable.ic_play );
                    this.notificationViewLarge.setTextViewText( R.id.txt_sw_start_pause, "START" );
                    this.notificationViewLarge.setImageViewResource( R.id.img_sw_reset, R.drawable.ic_reset );
                    this.notificationViewLarge.setTextViewText( R.id.txt_sw_reset, "RESET" );
                    this.startForeground( 34, this.notificationBuilder.build() );
                }
            }

            // Stopping while running first saves a reading taken at currentTime, so later start or
            // restart paths can continue from it.
            if ( action.equals( "com_caltalia_pro_stop_stopwatch_service" ) ) {
                if ( PrefsStore.getStopwatchState( this.context ) == 2 ) {                  // If Stopwatch is Running
                    this.takeReading();
                    PrefsStore.saveStopwatchTimes( this.lapTime, this.totalElapsed, this.currentTime, this.currentTime, context );
                }
                this.stopTicking();
                this.releaseWakeLock();
                this.stopForeground( true );
                this.stopSelf();
            }
        } else { // If restarted by the system without an intent
            // Total base is the time since the saved start plus the saved amount: saved 60,000 ms
            // with start 1,000,000 and now 1,030,000 gives 90,000.
            if ( PrefsStore.getStopwatchState( context ) == 2 ) {
                long savedStart = PrefsStore.getTotalAccumulatedTime( context );
                this.totalBase = SystemClock.elapsedRealtime() - PrefsStore.getTotalStartTime( context ) + savedStart;
                if ( PrefsStore.getLapCount( this.getApplicationContext() ) >= 2 ) {
                    savedStart = PrefsStore.getSplitAccumulatedTime( context );
                    this.lapBase = SystemClock.elapsedRealtime() - PrefsStore.getSplitStartTime( context ) + savedStart;
                } else if ( PrefsStore.getLapCount( context ) == 1 ) {
                    this.lapBase = this.totalBase;
                }
                this.showNotification();
                if ( PrefsStore.getStopwatchState( context ) == 2 ) {
                    // The bases already include time up to now, so both starts are set to now to
                    // avoid counting it twice.
                    long now = SystemClock.elapsedRealtime();
                    this.startTime = now;
                    this.lapStartTime = now;
                    this.startTicking();
                    this.acquireWakeLock();
                }

                // START_STICKY asks the system to recreate the service after it is killed,
                // delivering a null intent to this branch.
                return Service.START_STICKY;
            }
            // Nothing is running, so the service tears itself down.
            this.stopTicking();
            this.releaseWakeLock();
            this.stopForeground( true );
            this.stopSelf();
        }

        return Service.START_STICKY;
    }

    /**
     * Creates the lock only once. It is not reference counted, so one release frees it, and it has
     * no timeout, so it stays held until releaseWakeLock.
     */
    public final void acquireWakeLock() {
        if ( this.wakeLock == null ) {
            this.powerManager = ( android.os.PowerManager ) this.getSystemService( Context.POWER_SERVICE );
            if ( this.powerManager != null ) {
                this.wakeLock = this.powerManager.newWakeLock( android.os.PowerManager.PARTIAL_WAKE_LOCK,
                        "AlarmTimer:StopwatchWakelock");
                this.wakeLock.setReferenceCounted( false );
                this.wakeLock.acquire();
            }
        }
    }

    /**
     * Fills the views, wires the buttons and posts the notification in the foreground under id 34.
     */
    public final void showNotification() {
        Intent launchIntent = new Intent( this, MainActivity.class );
        launchIntent.putExtra( "GoToPage", 9 );
        launchIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK );
        // Distinct request codes 120, 121 and 122 keep the three PendingIntents from replacing one
        // another; FLAG_UPDATE_CURRENT refreshes their extras.
        PendingIntent launchPendingIntent = PendingIntent.getActivity( this, 120, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        this.notificationView.setTextViewText(R.id.display_lap_time, this.displayTime );
        this.notificationViewLarge.setTextViewText(R.id.display_lap_time_large, this.displayTime );

        // Only the stopped labels are set here; running labels come from the resume path.
        if ( PrefsStore.getStopwatchState( context ) != 2 ) {
            this.notificationViewLarge.setImageViewResource( R.id.img_sw_start_pause, R.drawable.ic_play );
            this.notificationViewLarge.setTextViewText( R.id.txt_sw_start_pause, "START" );
            this.notificationViewLarge.setImageViewResource( R.id.img_sw_reset, R.drawable.ic_reset );
            this.notificationViewLarge.setTextViewText( R.id.txt_sw_reset, "RESET" );
        }

        // A lap number appears only once at least one lap has been recorded, which is when the
        // count reaches 2.
        if ( PrefsStore.getLapCount( context ) >= 2 ) {
            this.notificationView.setTextViewText( R.id.display_lap_number, String.format( Locale.US,"%s %2d   ", "Lap",
                    PrefsStore.getLapCount( this.getApplicationContext() ) ) );
            this.notificationViewLarge.setTextViewText( R.id.display_lap_number_large, String.format( Locale.US,"%s %2d   ", "Lap",
                    PrefsStore.getLapCount( this.getApplicationContext() ) ) );
        }

        // The buttons send the start/pause and reset actions back to this service.
        Intent sw_startPausePauseIntent = new Intent( this, StopwatchService.class ).setAction( "com_caltalia_pro_start_pause_stopwatch" );
        PendingIntent startPausePendingIntent = PendingIntent.getService( this, 121, sw_startPausePauseIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        this.notificationViewLarge.setOnClickPendingIntent( R.id.linear_sw_start_pause, startPausePendingIntent );

        Intent sw_resetIntent = new Intent( this, StopwatchService.class ).setAction( "com_caltalia_pro_reset_stopwatch" );
        PendingIntent resetPendingIntent = PendingIntent.getService( this, 122, sw_resetIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        this.notificationViewLarge.setOnClickPendingIntent( R.id.linear_sw_reset, resetPendingIntent );

        int smallNotificationIcon = R.drawable.stopwatch_on;
        // setOnlyAlertOnce keeps the once-a-second reposts from sounding again, and setOngoing
        // keeps the notification from being swiped away.
        this.notificationBuilder
                .setSmallIcon( smallNotificationIcon )
                .setLargeIcon( BitmapFactory.decodeResource(this.getResources(), R.drawable.nav_header_icon ) )
                .setStyle( new NotificationCompat.DecoratedCustomViewStyle() )
                .setCustomContentView( this.notificationView )
                .setCustomBigContentView( this.notificationViewLarge )
                .setOnlyAlertOnce( true )
                .setContentIntent( launchPendingIntent )
                .setOngoing( true )
                .setVisibility( NotificationCompat.VISIBILITY_PUBLIC )
                .setPriority( NotificationCompat.PRIORITY_MAX );

        this.notification = notificationBuilder.build();
        this.startForeground( 34, this.notification );
    }

    public final void releaseWakeLock() {
        // Checking isHeld avoids releasing a lock that is not held. The catch keeps any failure
        // during release from escaping onDestroy or the action handlers. The field is cleared so
        // that a later acquireWakeLock, on resume, makes and acquires a new lock.
        if ( this.wakeLock != null && this.wakeLock.isHeld() ) {
            try {
                this.wakeLock.release();
            } catch ( Throwable th ) {
                th.printStackTrace();
            }
        }
        this.wakeLock = null;
    }

    /**
     * Returns to the stopped state: lap count 1, state 0, zero times and no laps. It stops ticking
     * but leaves the wake lock and the service as they are.
     */
    public final void resetStopwatch() {
        PrefsStore.setLapCount( 1, this.context );
        this.lapTime = 0;
        this.totalElapsed = 0;
        this.lapBase = 0;
        this.totalBase = 0;
        this.lapStartTime = 0;
        this.startTime = 0;
        PrefsStore.setStopwatchState( 0, this.context );
        PrefsStore.saveStopwatchTimes( 0, 0, 0, 0, this.context );
        this.laps.clear();
        // Removes the stored lap list directly from the default preferences.
        PreferenceManager.getDefaultSharedPreferences( this.context ).edit().remove( "com_sv_sw_lap_list" ).apply();
        this.stopTicking();
    }

    /** Reads the clock now and brings the total and the lap time up to that moment. */
    private void takeReading() {
        this.currentTime = SystemClock.elapsedRealtime();
        // Example: totalBase 30,000, startTime 100,000 and currentTime 105,000 give a total of
        // 35,000 ms.
        this.totalElapsed = this.totalBase + (this.currentTime - this.startTime);
        this.lapTime = this.lapBase + (this.currentTime - this.lapStartTime );
    }

    /**
     * Posts the first tick at once. Each tick reposts itself 1000 ms after its work, so ticks may
     * come a little over a second apart, but readings come from the clock and the shown time does
     * not drift.
     */
    public final void startTicking() {
        this.tickRunnable = new Runnable() {
            @Override
            public void run() {
                takeReading();
                // Hours do not wrap at 24. For example, lapTime 3,725,000 ms shows as 01:02:05.
                lapHours = (int) (lapTime/3600000);
                displayTime = String.format( Locale.US,"%02d:%02d:%02d", lapHours,
                        lapTime / 60000 % 60,
                        lapTime / 1000 % 60 );
                // For example, 3,600,000,000 ms is 1000 hours, which triggers the reset below.
                elapsedHours = (int) (totalElapsed/3600000);

                if ( elapsedHours < 1000 ) {
                    // Every set call on a RemoteViews is kept as an action, so after 120 ticks,
                    // about two minutes, fresh views are made to keep them from growing.
                    if ( lapCount >= 120 ) {
                        notificationView = new RemoteViews( getPackageName(), R.layout.notification_stopwatch );
                        notificationViewLarge = new RemoteViews( getPackageName(), R.layout.notification_stopwatch_expanded );
                        Intent notificationIntent = new Intent( StopwatchService.this, MainActivity.class );
                        notificationIntent.putExtra( "GoToPage", 9 );
                        notificationIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                        PendingIntent pendingIntent = PendingIntent.getActivity( StopwatchService.this, 120,
                                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );
                        int smallNotificationIcon = R.drawable.stopwatch_on;
                        notificationBuilder
                                .setSmallIcon( smallNotificationIcon )
                                .setLargeIcon( BitmapFactory.decodeResource(getResources(), R.drawable.nav_header_icon ) )
                                .setStyle( new NotificationCompat.DecoratedCustomViewStyle() )
                                .setCustomContentView( notificationView )
                                .setCustomBigContentView( notificationViewLarge )
                                .setOnlyAlertOnce( true )
                                .setContentIntent( pendingIntent )
                                .setOngoing( true )
                                .setVisibility( NotificationCompat.VISIBILITY_PUBLIC )
                .setPriority( NotificationCompat.PRIORITY_MAX );
                        notification = notificationBuilder.build();
                        notificationView.setTextViewText( R.id.display_lap_time, displayTime );
                        notificationViewLarge.setTextViewText( R.id.display_lap_time_large, displayTime );
                        startForeground( 34, notificationBuilder.build() );
                        // Starts the 120-tick count again after the rebuild.
                        lapCount = 0;
                    } else {
                        notificationView.setTextViewText( R.id.display_lap_time, displayTime );
                        notificationViewLarge.setTextViewText( R.id.display_lap_time_large, displayTime );
                        startForeground( 34, notificationBuilder.build() );
                        ++lapCount;
                    }

                    // Saves every second so a restart loses at most about a second.
                    PrefsStore.saveStopwatchTimes( lapTime, totalElapsed, currentTime, currentTime, context );
                    StopwatchService.this.handler.postDelayed( this, 1000 );
                } else {
                    // Past the limit there is no repost, so ticking ends here.
                    StopwatchService.this.resetStopwatch();
                    StopwatchService.this.stopTicking();
                }
            }
        };
        this.handler.post( this.tickRunnable );
    }

    /**
     * Removes pending posts of the latest runnable; nothing is done if ticking never started.
     */
    public final void stopTicking() {
        if ( this.tickRunnable != null ) {
            this.handler.removeCallbacks( this.tickRunnable );
        }
    }
}
