/*
 * Decides which alarm rings next and keeps AlarmManager and AlarmService in line with it.
 * rescheduleAlarms is the entry point after any change. It reads all alarms and picks the earliest
 * nextTrigger among the enabled user alarms. It cancels every other alarm's entries and arms the
 * chosen one, plus a check alarm and a job CHECK_LEAD earlier, then starts the service.
 * PendingIntents are told apart by action and by the alarm id cast to int as request code, which
 * is how cancelEntry finds them again.
 */
package app.alarm.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.core.content.ContextCompat;

import app.alarm.data.Alarm;
import app.alarm.data.AlarmDatabase;

import com.caltalia.alarmtimer.pro.MainActivity;
import com.caltalia.alarmtimer.pro.receiver.AlarmReceiver;
import com.caltalia.alarmtimer.pro.service.AlarmJobService;
import com.caltalia.alarmtimer.pro.service.AlarmService;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Arms the alarms. Only one entry is armed at a time: the earliest next trigger among the enabled
 * alarms (ids above 100), set with AlarmManager.setAlarmClock as a broadcast to AlarmReceiver
 * (request code = the alarm id). AlarmService shows it in its notification; with no alarm left the
 * service is stopped. Ten minutes before the alarm a check broadcast and a job restart the service
 * if it was stopped.
 */
public class AlarmScheduler {

    /** Shared with AlarmService; set on each use. */
    public static AlarmManager alarmManager;

    /** How long before an alarm the service check runs. */
    private static final long CHECK_LEAD = 10 * 60 * 1000;
    /**
     * A fixed job id, so each scheduleCheck replaces the previous check job and one cancel clears
     * it.
     */
    private static final int CHECK_JOB_ID = 54;

    /**
     * Re-arms the earliest enabled alarm and cancels the entries of all other alarms, then starts
     * AlarmService for it, or stops the service when no alarm is enabled. userSave is true only
     * after a save on the add/edit screen; the re-arm is the same either way.
     */
    public static void rescheduleAlarms(Context context, boolean userSave) {
        long now = System.currentTimeMillis();
        Alarm next = null;
        long nextTime = 0;
        ArrayList<Alarm> alarms = AlarmDatabase.getInstance(context).getAllAlarms();
        for (Alarm alarm : alarms) {
            if (alarm.id > 100 && alarm.enabled == 1) {
                long time = nextTrigger(alarm, now);
                // Only a strictly earlier time wins, so on a tie the alarm first in table order
                // stays chosen.
                if (next == null || time < nextTime) {
                    next = alarm;
                    nextTime = time;
                }
            }
        }
        for (Alarm alarm : alarms) {
            // An identity comparison against the chosen object. Every other user alarm, enabled or
            // not, loses its alarm and check entries.
            if (alarm.id > 100 && alarm != next) {
                cancelEntry(context, alarm.id);
            }
        }
        if (next != null) {
            // Example: at 22:00, a daily 7:00 alarm and a one-shot 6:30 tomorrow arm only the 6:30
            // alarm. The 7:00 alarm is armed by a later reschedule.
            setAlarmClock(context, next.id, nextTime);
            scheduleCheck(context, next.id, nextTime);
            startService(context, next.id, nextTime);
        } else {
            // The pending check job would otherwise restart the service for an alarm now off.
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                jobScheduler.cancel(CHECK_JOB_ID);
            }
            context.stopService(new Intent(context, AlarmService.class));
        }
    }

    /**
     * The next trigger after now: a one-shot alarm rings at its stored time, or at the next hh:mm
     * when that has passed; a repeating alarm at hh:mm of the first flagged day after now.
     */
    public static long nextTrigger(Alarm alarm, long now) {
        // The calendar starts on today's date at the alarm's hh:mm with zero seconds, in the
        // default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, alarm.hour);
        calendar.set(Calendar.MINUTE, alarm.minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Indexed by Calendar.DAY_OF_WEEK (1 Sunday ... 7 Saturday).
        int[] days = {0, alarm.sundayOn, alarm.mondayOn, alarm.tuesdayOn, alarm.wednesdayOn,
                alarm.thursdayOn, alarm.fridayOn, alarm.saturdayOn};
        // Slot 0 is always 0, so it never marks the alarm as repeating.
        boolean repeating = false;
        for (int day : days) {
            repeating |= day == 1;
        }
        if (!repeating) {
            // A stored time still ahead is used as it is, even when its date differs from today's
            // or tomorrow's hh:mm.
            if (alarm.time > now) {
                return alarm.time;
            }
            // Example: a one-shot 07:00 alarm at 08:15 gives tomorrow 07:00; at 06:00 it gives
            // today 07:00.
            if (calendar.getTimeInMillis() <= now) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            return calendar.getTimeInMillis();
        }
        // Eight steps cover today plus a full week, so a flagged day whose time has already passed
        // today is found again a week later. Example: only Monday flagged, alarm 07:00, now Monday
        // 08:00. Today fails the time test, and the loop advances through Sunday and stops at next
        // Monday 07:00.
        for (int i = 0; i < 8; i++) {
            if (days[calendar.get(Calendar.DAY_OF_WEEK)] == 1 && calendar.getTimeInMillis() > now) {
                break;
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * With cancel true, drops the armed entry of alarm id (set for time, the old trigger); with
     * cancel false, arms alarm id for time.
     */
    public static void schedule(long id, long time, boolean repeating, boolean cancel, Context context) {
        // The time argument matters only when arming. Cancelling finds the entries by id and
        // action alone.
        if (cancel) {
            cancelEntry(context, id);
        } else {
            setAlarmClock(context, id, time);
        }
    }

    /**
     * At ring start and finish: cancels the current entry, sends the stop action to AlarmService
     * and re-arms the next alarm.
     */
    public static void cancelAlarm(Context context, boolean userSave) {
        // Only a positive AlarmService.alarmId has an entry to cancel.
        if (AlarmService.alarmId > 0) {
            cancelEntry(context, AlarmService.alarmId);
        }
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction("com_caltalia_pro_stop_alarm_service");
        // The stop action is sent as a service start command. rescheduleAlarms then either starts
        // the service again for the next alarm or stops it.
        ContextCompat.startForegroundService(context, intent);
        rescheduleAlarms(context, userSave);
    }

    /** Arms alarm id at time with setAlarmClock; the broadcast carries get_al_id and get_al_time. */
    public static void setAlarmClock(Context context, long id, long time) {
        AlarmManager manager = getAlarmManager(context);
        // setAlarmClock needs this show intent. It opens MainActivity with the GoToPage extra 15.
        Intent show = new Intent(context, MainActivity.class);
        show.putExtra("GoToPage", 15);
        // Same request code as the broadcast but a different component, so the two PendingIntents
        // never replace each other.
        PendingIntent showIntent = PendingIntent.getActivity(context, (int) id, show, flags());
        manager.setAlarmClock(new AlarmManager.AlarmClockInfo(time, showIntent),
                alarmIntent(context, id, time, "com_caltalia_pro_start_al_activity"));
    }

    /** Below API 26 AlarmService fires the alarm itself: its entry is cancelled so it rings once. */
    public static void handleExpiredAlarm(long id, Context context) {
        cancelEntry(context, id);
    }

    /** Starts AlarmService for alarm id at time if it is stopped (com_sv_al_se_is_ki true). */
    public static void checkAlarmService(Context context, long id, long time) {
        // When the preference is false the check does nothing.
        if (PrefsStore.isAlarmSoundEnabled(context)) {
            startService(context, id, time);
        }
    }

    private static void startService(Context context, long id, long time) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction("com_caltalia_pro_start_alarm_service");
        intent.putExtra("Alarm_Id_Service", id);
        intent.putExtra("Alarm_Time", time);
        // On API 26 and later this is startForegroundService, so AlarmService must call
        // startForeground soon after it starts.
        ContextCompat.startForegroundService(context, intent);
    }

    /** The check broadcast to AlarmReceiver and the AlarmJobService job, CHECK_LEAD before time. */
    private static void scheduleCheck(Context context, long id, long time) {
        // Clamped at 0, so for an alarm under ten minutes away the job may run at once. Example:
        // an alarm 25 minutes away gives a delay of 15 minutes and a deadline of 25 minutes.
        long delay = Math.max(0, time - CHECK_LEAD - System.currentTimeMillis());
        // An inexact set at the alarm time minus ten minutes. A trigger time already past makes
        // AlarmManager deliver it right away.
        getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, time - CHECK_LEAD,
                alarmIntent(context, id, time, "com_caltalia_pro_check_alarm_service"));
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            PersistableBundle extras = new PersistableBundle();
            extras.putString("AlarmIndex", String.valueOf(id));
            extras.putString("AlarmTime", String.valueOf(time));
            jobScheduler.schedule(new JobInfo.Builder(CHECK_JOB_ID,
                    new ComponentName(context, AlarmJobService.class))
                    .setMinimumLatency(delay).setOverrideDeadline(delay + CHECK_LEAD).setExtras(extras).build());
        }
    }

    /** Cancels the alarm and check entries of alarm id, if armed. */
    private static void cancelEntry(Context context, long id) {
        // Both actions share the alarm's request code, so both must be looked up to clear the
        // alarm and its check.
        for (String action : new String[] {"com_caltalia_pro_start_al_activity", "com_caltalia_pro_check_alarm_service"}) {
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction(action);
            // FLAG_NO_CREATE returns null when no match exists, so an alarm that was never armed
            // creates no new PendingIntent. Extras are not part of the match, so id and action are
            // enough.
            PendingIntent operation = PendingIntent.getBroadcast(context, (int) id, intent,
                    flags() | PendingIntent.FLAG_NO_CREATE);
            if (operation != null) {
                getAlarmManager(context).cancel(operation);
                operation.cancel();
            }
        }
    }

    private static PendingIntent alarmIntent(Context context, long id, long time, String action) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);
        intent.putExtra("get_al_id", id);
        intent.putExtra("get_al_time", time);
        // FLAG_UPDATE_CURRENT swaps in the new extras. Re-arming an id therefore replaces its old
        // entry rather than adding a second one.
        return PendingIntent.getBroadcast(context, (int) id, intent, flags());
    }

    private static int flags() {
        // FLAG_IMMUTABLE exists from API 23, and Android 12 and later require a mutability flag on
        // every PendingIntent.
        return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    private static AlarmManager getAlarmManager(Context context) {
        // Each call refreshes the shared static field from the application context.
        alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        return alarmManager;
    }
}
