/*
 * Runs as a foreground service with an ongoing custom notification while an alarm is pending,
 * holding a partial wake lock and, below API 26, a once-a-minute time-tick receiver. A start
 * command stores the alarm id and time in static fields, which are read by the notification text,
 * the wake-lock timeout and the static checkNextAlarm. A stop command switches the notification to
 * expired text, frees the receiver and wake lock, and leaves foreground. The PrefsStore
 * alarm-sound flag is set false while an alarm is pending and true again on stop and on destroy.
 */
package com.caltalia.alarmtimer.pro.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.alarm.model.AlarmScheduler;
import app.alarm.model.PrefsStore;
import app.alarm.receiver.TimeTickReceiver;

import com.caltalia.alarmtimer.pro.MainActivity;
import com.caltalia.alarmtimer.pro.R;
import com.caltalia.alarmtimer.pro.receiver.AlarmReceiver;

import java.util.Calendar;
import java.util.Locale;

public class AlarmService extends Service {

    /**
     * Static so the static checkNextAlarm can read them; set from each command intent's extras and
     * used for the notification text and the wake-lock timeout.
     */
    public static long alarmId, alarmTime;
    /**
     * Records whether timeTickReceiver is registered, so unregisterTimeTick skips the call when it
     * is not.
     */
    public static boolean receiverRegistered;

    public PowerManager.WakeLock wakeLock;
    public BroadcastReceiver timeTickReceiver = null;
    public NotificationCompat.Builder notificationBuilder;
    public Notification notification;
    public RemoteViews notificationView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // The builder and RemoteViews are kept in fields and reused by both showNotification and
        // the stop branch of onStartCommand.
        notificationBuilder = new NotificationCompat.Builder(this, "pro_alarm_service_channel");

        notificationView = new RemoteViews(getPackageName(), R.layout.notification_alarm);
        // onCreate runs before onStartCommand stores the new alarm time, so on API 26 and up this
        // first text uses whatever alarmTime the static already holds; the start command then
        // redraws it.
        showNotification();

        super.onCreate();
    }

    public final void showNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("GoToPage", 15);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 140 with FLAG_UPDATE_CURRENT: the stop branch uses the same code, so both
        // refer to one PendingIntent whose extras are replaced each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 140,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // API 26 and up show this alarm's date and time; older versions show the system's next
        // alarm clock with the minutes remaining.
        notificationView.setTextViewText(R.id.txt_alarm_notification,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? getDateText() : getNextAlarmText());

        notificationBuilder.setSmallIcon(R.drawable.alarm_on);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.nav_header_icon));
        notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        notificationBuilder.setCustomContentView(notificationView);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setContentIntent(pendingIntent);

        // Alert once, so repeated startForeground calls update the text silently; ongoing, so the
        // user cannot swipe it away.
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setOngoing(true);

        notification = notificationBuilder.build();

        // Posting with the same id 54 each time replaces the existing notification instead of
        // adding another.
        startForeground(54, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no action, the service only refreshes its wake lock and notification, clears the
        // alarm-sound flag and asks AlarmScheduler to reschedule the alarms.
        if ((intent == null) || (intent.getAction() == null)) {
            acquireWakeLock();
            showNotification();
            PrefsStore.setAlarmSoundEnabled(false, this);
            AlarmScheduler.rescheduleAlarms(this, false);

        } else {
            // Read before acquireWakeLock and showNotification, since both use alarmTime.
            alarmId = intent.getLongExtra("Alarm_Id_Service", 0);
            alarmTime = intent.getLongExtra("Alarm_Time", 0);

            if (intent.getAction().equals("com_caltalia_pro_start_alarm_service")) {
                acquireWakeLock();
                showNotification();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The shared AlarmManager in AlarmScheduler is filled in here if it has not
                    // been set yet.
                    if (AlarmScheduler.alarmManager == null) {
                        AlarmScheduler.alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AlarmManager alarmManager = AlarmScheduler.alarmManager;
                        if (alarmManager != null) {
                            AlarmManager.AlarmClockInfo alarmClockInfo = alarmManager.getNextAlarmClock();
                            // schedule again only when the system's next alarm clock is not this alarm
                            if (alarmClockInfo == null || alarmClockInfo.getTriggerTime() != alarmTime) {
                                AlarmScheduler.setAlarmClock(this, alarmId, alarmTime);
                            }
                        }
                    }
                } else if (timeTickReceiver == null) {
                    timeTickReceiver = new TimeTickReceiver(this);
                    registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
                    receiverRegistered = true;
                }
                // The alarm-sound flag stays false while an alarm is pending and is set back to
                // true on stop or destroy.
                PrefsStore.setAlarmSoundEnabled(false, this);

            } else if (intent.getAction().equals("com_caltalia_pro_stop_alarm_service")) {
                Intent stopAlarmServiceIntent = new Intent(AlarmService.this, MainActivity.class);
                stopAlarmServiceIntent.putExtra("GoToPage", 15);
                stopAlarmServiceIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(AlarmService.this, 140,
                        stopAlarmServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The stop branch rebuilds the same notification with fixed expired text and posts
                // it before leaving foreground.
                notificationView.setTextViewText(R.id.txt_alarm_notification, "Alarm Expired!");
                notificationBuilder.setSmallIcon(R.drawable.alarm_on);
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.nav_header_icon));
                notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                notificationBuilder.setCustomContentView(AlarmService.this.notificationView);
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                notificationBuilder.setContentIntent(pendingIntent);

                notificationBuilder.setOnlyAlertOnce(true);
                notificationBuilder.setOngoing(true);

                notification = notificationBuilder.build();

                startForeground(54, notification);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    unregisterTimeTick();

                PrefsStore.setAlarmSoundEnabled(true, this);
                releaseWakeLock();

                // Both versions leave foreground and remove the notification; only below API 26
                // does the service also stop itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopForeground(true);
                } else {
                    stopForeground(true);
                    stopSelf();
                }
            }
        }
        // With redelivery, if the process is killed the system restarts the service and passes the
        // last intent again, so the alarm id and time are read once more.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Restores the sound flag and frees the receiver and wake lock when the service is
        // destroyed.
        PrefsStore.setAlarmSoundEnabled(true, this);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            unregisterTimeTick();

        releaseWakeLock();
        super.onDestroy();
    }

    public final void unregisterTimeTick() {
        // The instance field holds the receiver and the static flag records its registration; the
        // catch covers unregisterReceiver throwing IllegalArgumentException for a receiver that is
        // not registered.
        if (timeTickReceiver != null && receiverRegistered) {
            try {
                unregisterReceiver(timeTickReceiver);
                timeTickReceiver = null;
                receiverRegistered = false;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the system's next alarm clock. Once the current time reaches its trigger time and the
     * stored alarmId is above 100, it releases the wake lock on every version, and below API 26 it
     * also handles the expiry, drops the tick receiver and broadcasts the start action to
     * AlarmReceiver. With no next alarm clock set, the service leaves foreground and stops.
     */
    public static void checkNextAlarm(AlarmService service) {
        AlarmManager alarmManager = (AlarmManager) service.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager.AlarmClockInfo alarmClockInfo = alarmManager.getNextAlarmClock();

            if (alarmClockInfo != null) {
                if (Calendar.getInstance().getTimeInMillis() >= alarmClockInfo.getTriggerTime() && alarmId > 100) {

                    // alarm expired:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        AlarmScheduler.handleExpiredAlarm(alarmId, service);
                        service.unregisterTimeTick();

                        Intent startAlarm = new Intent(service, AlarmReceiver.class);
                        // Only the id is sent; AlarmReceiver reads the time only for the check
                        // action, so its default of 0 is not used on this path.
                        startAlarm.putExtra("get_al_id", alarmId);
                        startAlarm.setAction("com_caltalia_pro_start_al_activity");
                        service.sendBroadcast(startAlarm);
                    }
                    service.releaseWakeLock();
                }

            } else {
                service.stopForeground(true);
                service.stopSelf();
            }
        }
    }

    public final void acquireWakeLock() {
        // A lock is created only when none is held, so a later call keeps the first lock and its
        // timeout; one whose timeout ran out is replaced.
        if (wakeLock == null || !wakeLock.isHeld()) {
            PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "al:AlarmService");
                // Not reference-counted, so the single release in releaseWakeLock frees it however
                // many times acquire ran; for the timeout, an alarm 300000 ms away gives 300000 +
                // 600000 = 900000 ms.
                this.wakeLock.setReferenceCounted(false);

                // held until ten minutes past the alarm time
                this.wakeLock.acquire(alarmTime - Calendar.getInstance().getTimeInMillis() + 1000 * 60 * 10);
            }
        }
    }

    public final void releaseWakeLock() {
        // Set to null after release so acquireWakeLock builds a fresh lock next time; any error
        // from release is printed rather than thrown.
        if (this.wakeLock != null && this.wakeLock.isHeld())
            try {
                this.wakeLock.release();
                this.wakeLock = null;
            } catch (Throwable th) {
                th.printStackTrace();
            }
    }

    /**
     * Builds text such as 7:05 PM...in 5 minutes from the system's next alarm clock; with none
     * set, only the prefix is returned.
     */
    public final String getNextAlarmText() {
        StringBuilder sb = new StringBuilder("Next alarm at ");
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager.AlarmClockInfo alarmClockInfo = alarmManager.getNextAlarmClock();

            if (alarmClockInfo != null) {
                Calendar alarmCalendar = Calendar.getInstance();
                alarmCalendar.setTimeInMillis(alarmClockInfo.getTriggerTime());

                // Calendar.HOUR runs 0 to 11, so 0 is shown as 12, e.g. 00:05 becomes 12:05 AM.
                String nextTime = String.format(Locale.US, "%d:%02d %s", alarmCalendar.get(Calendar.HOUR) == 0 ?
                                12 : alarmCalendar.get(Calendar.HOUR), alarmCalendar.get(Calendar.MINUTE),
                        alarmCalendar.get(Calendar.AM_PM) == Calendar.AM ? "AM...in " : "PM...in ");
                // Integer division drops the partial minute and the +1 rounds up: 270000 ms left
                // is 4 full minutes, shown as 5; the singular word is used only when the result is
                // 1 or less.
                int nextMinutes = (int) ((alarmClockInfo.getTriggerTime() - Calendar.getInstance().getTimeInMillis()) / (1000 * 60)) + 1;

                sb.append(nextTime).append(nextMinutes).append(nextMinutes > 1 ? " minutes" : " minute");
            }
        }
        return sb.toString();
    }

    /**
     * Formats the stored alarmTime as short month, day of month, short weekday and 12-hour time in
     * US English, with hour 0 shown as 12.
     */
    public final String getDateText() {
        Calendar alarmCalendar = Calendar.getInstance();
        alarmCalendar.setTimeInMillis(alarmTime);

        return String.format(Locale.US, "%s %d, %s %d:%02d %s", alarmCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US),
                alarmCalendar.get(Calendar.DAY_OF_MONTH), alarmCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US),
                alarmCalendar.get(Calendar.HOUR) == 0 ? 12 : alarmCalendar.get(Calendar.HOUR),
                alarmCalendar.get(Calendar.MINUTE),
                alarmCalendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
    }
}
