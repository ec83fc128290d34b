/*
 * Robolectric tests drive AlarmScheduler through its callers and then read back what the shadow
 * AlarmManager, JobScheduler and started-service queue recorded. Alarms are saved into the
 * AlarmDatabase singleton of the per-test application. The helpers split the scheduled entries
 * into two kinds: armed alarm-clock entries, which carry AlarmClockInfo, and check broadcasts,
 * which carry none. serviceStarts idles the main looper and then drains the queue of AlarmService
 * starts. Because it drains, each call sees only the starts made since the previous call, and
 * tests call it purely to discard earlier starts before firing something.
 */
package app.alarm.model;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caltalia.alarmtimer.pro.MainActivity;
import com.caltalia.alarmtimer.pro.R;
import com.caltalia.alarmtimer.pro.service.AlarmJobService;
import com.caltalia.alarmtimer.pro.service.AlarmService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.alarm.data.Alarm;
import app.alarm.data.AlarmDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AlarmScheduler through its callers: the app start, AlarmService, AlarmJobService, the check
 * broadcast and the ringing screen's cancelAlarm; and its rule for the next trigger.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {

    /**
     * The application Robolectric creates fresh for each test, used as the Context for every
     * scheduler, preference and service call.
     */
    private Application app;
    /**
     * Database the tests seed with alarms before scheduling reads them back.
     */
    private AlarmDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Taken from the same application on every test, so the alarms saved here are the ones the
        // scheduler and services find.
        db = AlarmDatabase.getInstance(app);
    }

    // One-shot: its stored time while ahead, else the next hh:mm; repeating: the first flagged
    // day at hh:mm after now (never now itself).
    @Test
    public void nextTriggerOfOneShotAndRepeatingAlarms() {
        // 15 May 2024 is a Wednesday; the time is in the default zone because at() builds it from
        // Calendar.getInstance().
        long wednesdayNoon = at(2024, Calendar.MAY, 15, 12, 0);
        // The stored time is one hour ahead, while hh:mm is 7:30. Ahead of now, the stored time
        // wins over hh:mm.
        Alarm oneShot = alarm(500500500, 1, 7, 30, wednesdayNoon + 3600000L);
        assertEquals(wednesdayNoon + 3600000L, AlarmScheduler.nextTrigger(oneShot, wednesdayNoon));
        // One second in the past, the stored time is ignored. 7:30 has already gone on the 15th,
        // so the next 7:30 falls on the 16th.
        oneShot.time = wednesdayNoon - 1000;
        assertEquals(at(2024, Calendar.MAY, 16, 7, 30), AlarmScheduler.nextTrigger(oneShot, wednesdayNoon));
        // With hour 13, 13:30 is still ahead of noon, so the same day is kept.
        oneShot.hour = 13;
        assertEquals(at(2024, Calendar.MAY, 15, 13, 30), AlarmScheduler.nextTrigger(oneShot, wednesdayNoon));

        // Stored time 0, so only hh:mm and the weekday flags decide the trigger.
        Alarm weekly = alarm(500500501, 1, 12, 0, 0);
        weekly.wednesdayOn = 1;
        // Wednesday 12:00 equals now exactly. Because now itself is skipped, the trigger becomes
        // next Wednesday, 22 May.
        assertEquals(at(2024, Calendar.MAY, 22, 12, 0), AlarmScheduler.nextTrigger(weekly, wednesdayNoon));
        weekly.minute = 1;
        // 12:01 is one minute ahead of now, so today qualifies.
        assertEquals(at(2024, Calendar.MAY, 15, 12, 1), AlarmScheduler.nextTrigger(weekly, wednesdayNoon));
        weekly.wednesdayOn = 0;
        weekly.sundayOn = 1;
        weekly.mondayOn = 1;
        // Counting on from Wednesday, Sunday the 19th comes before Monday the 20th.
        assertEquals(at(2024, Calendar.MAY, 19, 12, 1), AlarmScheduler.nextTrigger(weekly, wednesdayNoon));
    }

    // Job 4: the app start arms the earliest enabled alarm above 100, and the service and its
    // checks follow it.
    @Test
    public void appStartArmsTheEarliestEnabledAlarm() {
        // Ids 1 and 99 are at or below 100, so neither is armed even though 99 is enabled and
        // earliest. 200200200 is disabled. Of the rest, 300300300 at +1 h beats 400400400 at +2 h.
        long now = System.currentTimeMillis();
        db.save(alarm(1, 0, 0, 0, now + 60000));
        db.save(alarm(99, 1, 0, 0, now + 60000));
        db.save(alarm(200200200, 0, 0, 0, now + 120000));
        db.save(alarm(300300300, 1, 0, 0, now + 3600000L));
        db.save(alarm(400400400, 1, 0, 0, now + 7200000L));
        // setup() runs the activity's create, start and resume, and the scheduling under test
        // happens there.
        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(List.of(300300300L), armedIds());
        // The armed entry's AlarmClockInfo carries the stored time unchanged.
        assertEquals(now + 3600000L, armed().get(0).getAlarmClockInfo().getTriggerTime());
        // The scheduler also starts AlarmService for the same alarm, passing its id.
        Intent start = lastServiceStart();
        assertEquals("com_caltalia_pro_start_alarm_service", start.getAction());
        assertEquals(300300300L, start.getLongExtra("Alarm_Id_Service", 0));

        // Ten minutes before: the check broadcast and the job.
        boolean check = false;
        // The check must fire at 3600000 − 600000 = now + 3000000, ten minutes before the trigger.
        for (ShadowAlarmManager.ScheduledAlarm a : alarmManager().getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            check |= "com_caltalia_pro_check_alarm_service".equals(i.getAction())
                    && a.triggerAtTime == now + 3000000L;
        }
        assertTrue(check);
        // The job keeps the alarm id and trigger time as strings in its extras, and the test reads
        // them back that way.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals("300300300", job.getExtras().getString("AlarmIndex"));
        assertEquals(String.valueOf(now + 3600000L), job.getExtras().getString("AlarmTime"));
    }

    // Job 4: at ring start the service is told to stop and the repeating alarm moves to its next
    // day.
    @Test
    public void ringingReArmsTheRepeatingAlarmOnItsNextDay() {
        Calendar now = Calendar.getInstance();
        // Built from the current hour and minute, so today's slot is already at or just behind
        // now.
        Alarm daily = alarm(600600600, 1, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 0);
        daily.sundayOn = daily.mondayOn = daily.tuesdayOn = daily.wednesdayOn = 1;
        daily.thursdayOn = daily.fridayOn = daily.saturdayOn = 1;
        db.save(daily);
        // The same call the ringing screen makes.
        AlarmScheduler.cancelAlarm(app, false);
        List<Intent> sent = serviceStarts();
        // The stop must go out before the start that follows re-arming.
        assertEquals("com_caltalia_pro_stop_alarm_service", sent.get(0).getAction());
        assertEquals("com_caltalia_pro_start_alarm_service", sent.get(1).getAction());
        // The seconds of now are dropped from the next trigger. Example: now 08:15:40 gives
        // 08:15:00 tomorrow, a gap of 86400000 − 40000. The 61 s lower bound also covers the
        // minute turning between the Calendar read and this line.
        long next = armed().get(0).getAlarmClockInfo().getTriggerTime() - System.currentTimeMillis();
        assertTrue(next > 86400000L - 61000 && next <= 86400000L);
    }

    // Job 4: the check broadcast restarts a stopped service only; the job re-arms.
    @Test
    public void checksStartTheServiceOnlyWhenItIsStopped() {
        long time = System.currentTimeMillis() + 3600000L;
        db.save(alarm(300300300, 1, 0, 0, time));
        // Arms the alarm and its check.
        AlarmScheduler.rescheduleAlarms(app, false);
        // Drops the service start that rescheduling sent, so that only starts caused by the check
        // are counted below.
        serviceStarts();
        ShadowAlarmManager.ScheduledAlarm check = null;
        // The check is the entry without AlarmClockInfo.
        for (ShadowAlarmManager.ScheduledAlarm a : alarmManager().getScheduledAlarms()) {
            if (a.getAlarmClockInfo() == null) {
                check = a;
            }
        }
        // AlarmService clears this flag when started and sets it when stopped (last test). A false
        // flag therefore makes the check treat the service as running, and it starts nothing.
        PrefsStore.setAlarmSoundEnabled(false, app);
        alarmManager().fireAlarm(check);
        assertEquals(List.of(), serviceStarts());

        // Rescheduling again arms a fresh check; the drain after it discards the start
        // rescheduling sends.
        AlarmScheduler.rescheduleAlarms(app, false);
        serviceStarts();
        for (ShadowAlarmManager.ScheduledAlarm a : alarmManager().getScheduledAlarms()) {
            if (a.getAlarmClockInfo() == null) {
                check = a;
            }
        }
        // A true flag reads as a stopped service, so firing the check starts it with the stored id
        // and time.
        PrefsStore.setAlarmSoundEnabled(true, app);
        alarmManager().fireAlarm(check);
        Intent start = serviceStarts().get(0);
        assertEquals(300300300L, start.getLongExtra("Alarm_Id_Service", 0));
        assertEquals(time, start.getLongExtra("Alarm_Time", 0));

        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(armed().get(0).operation);
        assertEquals(List.of(), armedIds());
        // onStartJob is called with null parameters and re-arms the alarm from the database.
        Robolectric.buildService(AlarmJobService.class).create().get().onStartJob(null);
        assertEquals(List.of(300300300L), armedIds());
    }

    // Job 4: AlarmService shows the next alarm; a tap opens the alarm tab.
    @Test
    public void serviceNotificationShowsTheNextAlarm() {
        Calendar time = Calendar.getInstance();
        // 4 March 2030 is a Monday; seconds are set to 0 and milliseconds are left as the instance
        // holds them.
        time.set(2030, Calendar.MARCH, 4, 7, 5, 0);
        Intent start = new Intent(app, AlarmService.class).setAction("com_caltalia_pro_start_alarm_service")
                .putExtra("Alarm_Id_Service", 300300300L).putExtra("Alarm_Time", time.getTimeInMillis());
        // Flags 0 and start id 1.
        ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, start).create()
                .startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Mar 4, Mon 7:05 AM", notificationText(shown));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // 15 is the extra MainActivity maps to the alarm tab.
        assertEquals(15, tap.getIntExtra("GoToPage", 0));
        // Starting clears the sound flag, and the stop below sets it again.
        assertEquals(false, PrefsStore.isAlarmSoundEnabled(app));

        // The same service instance receives the stop as a second command, start id 2.
        service.withIntent(new Intent(app, AlarmService.class).setAction("com_caltalia_pro_stop_alarm_service"))
                .startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(true, PrefsStore.isAlarmSoundEnabled(app));
    }

    /**
     * Only id, enabled, hour, minute and stored time vary between tests. Every other constructor
     * argument is fixed here.
     */
    static Alarm alarm(long id, int enabled, int hour, int minute, long time) {
        return new Alarm(id, "Alarm", enabled, time, hour, minute, 0, 0, 0, 0, 0, 0, 0, 1, "Alert Soft",
                "android.resource://com.caltalia.alarmtimer.pro/raw/alert_soft", 1, 8, 0, 0, 0, 0, 0, 0, 5, 100, 0,
                0, 0, 1, 1, 1, 1, 0, 0);
    }

    /**
     * Month is Calendar's zero-based constant.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so the result is exact to the minute and
        // repeatable.
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    /**
     * Alarm-clock entries are the alarms the scheduler arms. Check broadcasts have no
     * AlarmClockInfo and are left out.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> armed() {
        List<ShadowAlarmManager.ScheduledAlarm> armed = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarmManager().getScheduledAlarms()) {
            if (a.getAlarmClockInfo() != null) {
                armed.add(a);
            }
        }
        return armed;
    }

    private List<Long> armedIds() {
        List<Long> ids = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : armed()) {
            // The armed PendingIntent's intent carries the alarm id under get_al_id; 0 means it is
            // absent.
            ids.add(shadowOf(a.operation).getSavedIntent().getLongExtra("get_al_id", 0));
        }
        return ids;
    }

    private List<Intent> serviceStarts() {
        // Runs the tasks already posted to the main looper first, so starts they make are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ZERO);
        List<Intent> sent = new ArrayList<>();
        Intent next;
        // Draining empties the queue, so a later call returns only newer starts.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // Starts of other services are discarded.
            if (AlarmService.class.getName().equals(next.getComponent().getClassName())) {
                sent.add(next);
            }
        }
        return sent;
    }

    private Intent lastServiceStart() {
        List<Intent> sent = serviceStarts();
        // Throws if no AlarmService start was recorded.
        return sent.get(sent.size() - 1);
    }

    private String notificationText(Notification notification) {
        // Applies the RemoteViews to a throwaway parent to read the text the notification would
        // show.
        return ((TextView) notification.contentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.txt_alarm_notification)).getText().toString();
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }
}
