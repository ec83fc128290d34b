/*
 * Drives the alarm tab of MainActivity under Robolectric against the app's AlarmDatabase. setUp
 * stores five rows, and each test first calls openAlarmTab, which sets main and fragment. Each
 * test then acts on rows built from the ListView's adapter and checks the order of names, the
 * stored flags, toasts, the sort preference and the AlarmManager entries that carry alarm-clock
 * info. The main looper's clock moves only through idle, so work posted with a delay runs only
 * when a test idles for it, as sort does.
 */
package app.alarm.fragment;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.caltalia.alarmtimer.pro.MainActivity;
import com.caltalia.alarmtimer.pro.R;
import com.caltalia.alarmtimer.pro.alarm.AddAlarmActivity;
import com.caltalia.alarmtimer.pro.service.AlarmService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.alarm.data.Alarm;
import app.alarm.data.AlarmDatabase;
import app.alarm.model.PrefsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarm tab (MainActivity with GoToPage 15): the stored alarms, the sort button, add, edit,
 * the on/off switch and long-press delete.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {

    private Application app;
    private AlarmDatabase db;
    private ActivityController<MainActivity> main;
    /**
     * Found by openAlarmTab. view, row and names read through it, so they fail before that call.
     */
    private AlarmListActivity fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = AlarmDatabase.getInstance(app);
        // The template and the preview rows are not alarms of the list.
        db.save(alarm(1, "Alarm", 0, 8, 0, 0));
        db.save(alarm(99, "Preview", 1, 6, 0, 0));
        // A one-shot alarm stored for three days ahead, and two for tomorrow's weekday only.
        Alarm late = alarm(200200200, "Late", 1, 22, 30, 0);
        // 3 * 86,400,000 ms puts its stored time three days ahead, so it rings after the two
        // tomorrow alarms and sorts last by next ring.
        late.time = System.currentTimeMillis() + 3 * 86400000L;
        db.save(late);
        // Gym is off and Work is on. Both ring tomorrow, Gym at 6:15 before Work at 7:00.
        db.save(alarm(300300300, "Gym", 0, 6, 15, TOMORROW));
        db.save(alarm(400400400, "Work", 1, 7, 0, TOMORROW));
    }

    // Job 1: the list, its rows and the three sort methods.
    @Test
    public void listsTheAlarmsAndCyclesTheSortMethods() {
        openAlarmTab();
        // The pager must land on its third page.
        assertEquals(2, ((ViewPager) main.get().findViewById(R.id.viewpager)).getCurrentItem());
        // 0 by next ring.
        assertEquals(List.of("Gym", "Work", "Late"), names());
        View work = row(400400400);
        assertEquals("7:00", text(work, R.id.al_row_time));
        assertEquals("AM", text(work, R.id.al_row_am_pm));
        // TOMORROW runs 1 to 7 from Sunday, so minus 1 indexes this name array.
        assertEquals(new String[] {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"}[TOMORROW - 1],
                text(work, R.id.al_row_days));
        assertTrue(((Switch) work.findViewById(R.id.al_row_switch)).isChecked());
        // Late has no weekday flag, so its row reads Once.
        assertEquals("Once", text(row(200200200), R.id.al_row_days));
        assertEquals("PM", text(row(200200200), R.id.al_row_am_pm));
        assertFalse(((Switch) row(300300300).findViewById(R.id.al_row_switch)).isChecked());

        // Method 1 puts enabled alarms first: Work and Late are on, while Gym is off and moves to
        // the end.
        sort();
        assertEquals(1, PrefsStore.getSortMethod(app));
        assertEquals("Sort by active alarms", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.sort_active, shadowOf(((ImageView) view(R.id.al_sort_btn)).getDrawable()).getCreatedFromResId());
        assertEquals(List.of("Work", "Late", "Gym"), names());

        // The second press gives method 2, and for these rows its order equals that of method 0.
        sort();
        assertEquals("Sort alarms by time", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Gym", "Work", "Late"), names());

        // The third press wraps the method back to 0.
        sort();
        assertEquals(0, PrefsStore.getSortMethod(app));
        assertEquals("Sort alarms chronologically", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.sort_date, shadowOf(((ImageView) view(R.id.al_sort_btn)).getDrawable()).getCreatedFromResId());
        assertEquals(List.of("Gym", "Work", "Late"), names());
    }

    // Job 1: add opens a new alarm, a row opens its alarm for editing.
    @Test
    public void addAndRowTapOpenTheAlarmScreen() {
        openAlarmTab();
        view(R.id.al_add_fab).performClick();
        Intent add = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AddAlarmActivity.class.getName(), add.getComponent().getClassName());
        // No Alarm_Id extra marks a new alarm.
        assertFalse(add.hasExtra("Alarm_Id"));

        row(300300300).performClick();
        Intent edit = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AddAlarmActivity.class.getName(), edit.getComponent().getClassName());
        // row matches on getItemId, so the row's id and the extra are both the alarm id.
        assertEquals(300300300L, edit.getLongExtra("Alarm_Id", 0));
    }

    // Job 1: the switch stores the flag and re-arms; with none left the service and its check stop.
    @Test
    public void switchTurnsAlarmsOnAndOffAndReArms() {
        openAlarmTab();
        // Work is the earliest enabled alarm, tomorrow at 7:00, ahead of Late three days out.
        assertEquals(400400400L, armedId());
        ((Switch) row(300300300).findViewById(R.id.al_row_switch)).setChecked(true);
        assertEquals(1, db.getAlarm(300300300).enabled);
        assertEquals(300300300L, armedId());
        // Re-arming replaces the one setAlarmClock entry instead of adding another.
        assertEquals(1, armedCount());

        ((Switch) row(300300300).findViewById(R.id.al_row_switch)).setChecked(false);
        ((Switch) row(400400400).findViewById(R.id.al_row_switch)).setChecked(false);
        ((Switch) row(200200200).findViewById(R.id.al_row_switch)).setChecked(false);
        assertEquals(0, db.getAlarm(200200200).enabled);
        // With all three off, no alarm-clock entry remains.
        assertEquals(-1, armedId());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(AlarmService.class.getName(), stopped.getComponent().getClassName());
        // No check job is left to restart the service for an alarm that is off.
        assertEquals(List.of(), ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs());
    }

    // Job 1: a long press deletes the alarm and cancels its entry.
    @Test
    public void longPressDeletesTheAlarm() {
        openAlarmTab();
        // true means a long-click listener consumed the press.
        assertTrue(row(400400400).performLongClick());
        assertEquals("Alarm deleted", ShadowToast.getTextOfLatestToast());
        assertNull(db.getAlarm(400400400));
        assertEquals(List.of("Gym", "Late"), names());
        // The deleted alarm's entry is gone; the next one is armed.
        assertEquals(200200200L, armedId());
        assertEquals(1, armedCount());
    }

    /**
     * Calendar numbers days 1 Sunday to 7 Saturday, and % 7 + 1 steps one day ahead and wraps,
     * e.g. Tuesday 3 gives 4 and Saturday 7 gives 1. The value is computed once, when the class
     * loads.
     */
    private static final int TOMORROW = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1;

    /** An alarm flagged for Calendar day `day` (1 Sunday ... 7 Saturday), or one-shot for 0. */
    static Alarm alarm(long id, String name, int enabled, int hour, int minute, int day) {
        // time is set a minute in the past. day sets at most one of the seven weekday flags, and
        // none for 0, which leaves the alarm one-shot.
        return new Alarm(id, name, enabled, System.currentTimeMillis() - 60000, hour, minute,
                day == 1 ? 1 : 0, day == 2 ? 1 : 0, day == 3 ? 1 : 0, day == 4 ? 1 : 0, day == 5 ? 1 : 0, day == 6 ? 1 : 0, day == 7 ? 1 : 0,
                1, "Alert Soft", "android.resource://com.caltalia.alarmtimer.pro/raw/alert_soft", 1, 8, 0, 0, 0,
                0, 0, 0, 5, 100, 0, 0, 0, 1, 1, 1, 1, 0, 0);
    }

    private void openAlarmTab() {
        // GoToPage 15 opens the alarm tab, which the first test checks as page 2.
        Intent intent = new Intent(app, MainActivity.class).putExtra("GoToPage", 15);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // idle(0) runs what is already queued on the main looper without moving its clock.
        idle(0);
        // Keeps the last AlarmListActivity among the fragments. If none is found, fragment keeps
        // its earlier value.
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof AlarmListActivity) {
                fragment = (AlarmListActivity) f;
            }
        }
    }

    private void sort() {
        view(R.id.al_sort_btn).performClick();
        // 400 ms lets delayed work from the click run before the list is read.
        idle(400);
    }

    private View view(int id) {
        return fragment.requireView().findViewById(id);
    }

    private ListView list() {
        return (ListView) view(R.id.al_list_view);
    }

    private View row(long id) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                // The row is built fresh from the adapter, so it exists even when the ListView has
                // not laid it out.
                return list.getAdapter().getView(i, null, list);
            }
        }
        // Fails the test when no row has that id, e.g. after the alarm was deleted.
        throw new AssertionError("no row " + id);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            names.add(((Alarm) list().getAdapter().getItem(i)).name);
        }
        return names;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The alarm id of the one setAlarmClock entry, or -1. */
    private long armedId() {
        for (ShadowAlarmManager.ScheduledAlarm a : alarmManager().getScheduledAlarms()) {
            // Only entries with alarm-clock info count, so other AlarmManager entries are ignored.
            if (a.getAlarmClockInfo() != null) {
                // The alarm id comes from the saved intent's get_al_id extra, or 0 when it is
                // missing.
                return shadowOf(a.operation).getSavedIntent().getLongExtra("get_al_id", 0);
            }
        }
        return -1;
    }

    private int armedCount() {
        int n = 0;
        for (ShadowAlarmManager.ScheduledAlarm a : alarmManager().getScheduledAlarms()) {
            // Counts every alarm-clock entry, so a second armed alarm shows as 2.
            n += a.getAlarmClockInfo() != null ? 1 : 0;
        }
        return n;
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
