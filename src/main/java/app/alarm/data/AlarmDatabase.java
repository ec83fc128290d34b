/*
 * Keeps three tables in one SQLite file through SQLiteOpenHelper: ct_ta for the countdown timer,
 * it_ta for interval timers and al_ta for alarms. Every method calls getWritableDatabase() on the
 * shared helper from getInstance, runs one query, insert, update or delete, and closes only its
 * own cursors. Reads map cursor columns by position onto the TimerConfig, IntervalData and Alarm
 * constructors, so the CREATE TABLE order, the put order and the constructor argument order must
 * stay in step. Timer reads give 0 or null when the row is missing, and updates to a missing row
 * change nothing.
 */
package app.alarm.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.alarm.model.TimerConfig;
import app.timer.model.IntervalData;

import java.util.ArrayList;

/**
 * The app's one database: the countdown timer (table ct_ta, row 1), the interval timers (it_ta)
 * and the alarms. Callers that take getWritableDatabase() close it themselves.
 */
public class AlarmDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "alarm_timer_pro.db";
    /**
     * onUpgrade is empty at version 1. A schema change needs a higher version and an onUpgrade
     * body, or existing installs keep their old tables.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The cached helper. It is replaced only when a call arrives with a different application
     * context.
     */
    private static AlarmDatabase instance;
    private final Context appContext;

    /**
     * Private, so every caller goes through getInstance and shares one helper and its open
     * connection.
     */
    private AlarmDatabase(Context appContext) {
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = appContext;
    }

    /** The one instance for the running application. */
    public static synchronized AlarmDatabase getInstance(Context context) {
        // The application context is kept rather than the caller's, so an activity passed in is
        // never held by the static instance.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new AlarmDatabase(appContext);
        }
        return instance;
    }

    /**
     * SQLiteOpenHelper calls this only when the database file is first created. It makes all three
     * tables empty; rows come later from addTimer, addInterval and save.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // --- ct_ta schema (countdown timer) ---
        db.execSQL("CREATE TABLE ct_ta (ct_id INTEGER PRIMARY KEY, ct_name TEXT, ct_ti_state INTEGER, ct_sound_type INTEGER,"
                + " ct_sound_title TEXT, ct_sound_uri TEXT, ct_al_pos INTEGER, ct_length INTEGER, ct_se_re INTEGER,"
                + " ct_pre_ti INTEGER, ct_de_ri_re INTEGER, ct_lo_ti INTEGER, ct_lo_re INTEGER, ct_cu_lo_re INTEGER,"
                + " ct_lo_ri_re INTEGER, ct_vi INTEGER, ct_extra16 INTEGER, ct_extra17 INTEGER)");
        // --- it_ta schema (interval timers) ---
        db.execSQL("CREATE TABLE it_ta (it_id INTEGER PRIMARY KEY, it_name TEXT, it_is_selected INTEGER, it_high_name TEXT,"
                + " it_high_dur INTEGER, it_high_title TEXT, it_high_uri TEXT, it_high_pos INTEGER, it_low_name TEXT,"
                + " it_low_dur INTEGER, it_low_title TEXT, it_low_uri TEXT, it_low_pos INTEGER, it_sets INTEGER,"
                + " it_cycles INTEGER, it_cycle_recovery INTEGER, it_cycle_title TEXT, it_cycle_uri TEXT, it_cycle_pos INTEGER,"
                + " it_alert_dur INTEGER, it_alert_title TEXT, it_alert_uri TEXT, it_alert_pos INTEGER, it_warm_up_dur INTEGER,"
                + " it_warm_title TEXT, it_warm_uri TEXT, it_warm_pos INTEGER, it_cool_down_dur INTEGER, it_cool_title TEXT,"
                + " it_cool_uri TEXT, it_cool_pos INTEGER)");
        // --- alarms schema ---
        db.execSQL("CREATE TABLE al_ta (al_id INTEGER PRIMARY KEY, al_name TEXT, al_enabled INTEGER,"
                + " al_time INTEGER, al_hour INTEGER, al_minute INTEGER, al_sunday INTEGER, al_monday INTEGER,"
                + " al_tuesday INTEGER, al_wednesday INTEGER, al_thursday INTEGER, al_friday INTEGER,"
                + " al_saturday INTEGER, al_sound_type INTEGER, al_sound_title TEXT, al_sound_uri TEXT,"
                + " al_snooze_type INTEGER, al_snooze_duration INTEGER, al_auto_snooze_duration INTEGER,"
                + " al_reduce_snoozes_by INTEGER, al_max_snoozes INTEGER, al_dismiss_type INTEGER,"
                + " al_auto_dismiss_duration INTEGER, al_crescendo INTEGER, al_time_to_max_volume INTEGER,"
                + " al_max_volume INTEGER, al_vibrate INTEGER, al_reserved INTEGER, al_song_position INTEGER,"
                + " al_snooze_math_problems INTEGER, al_snooze_math_level INTEGER,"
                + " al_dismiss_math_problems INTEGER, al_dismiss_math_level INTEGER,"
                + " al_snooze_end_time INTEGER, al_dismiss_end_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //*********************************************************************************************
    // ct_ta: the countdown timer
    //*********************************************************************************************

    /** The number of rows in ct_ta (the app keeps one, id 1). */
    public int getTimerCount() {
        // queryNumEntries counts the rows with a COUNT query, and the long result is narrowed to
        // int. A result of 0 means addTimer has not stored the row yet.
        return (int) DatabaseUtils.queryNumEntries(getWritableDatabase(), "ct_ta");
    }

    /** Inserts all 18 columns of the timer. */
    public void addTimer(TimerConfig timer) {
        // The puts follow the ct_ta column order. A plain insert on an existing ct_id fails and
        // returns -1 without throwing, so a second call for the same id leaves the stored row as
        // it was.
        ContentValues values = new ContentValues();
        values.put("ct_id", timer.id);
        values.put("ct_name", timer.name);
        values.put("ct_ti_state", timer.state);
        values.put("ct_sound_type", timer.soundType);
        values.put("ct_sound_title", timer.soundTitle);
        values.put("ct_sound_uri", timer.soundUri);
        values.put("ct_al_pos", timer.alarmPosition);
        values.put("ct_length", timer.length);
        values.put("ct_se_re", timer.remainingSeconds);
        values.put("ct_pre_ti", timer.startTime);
        values.put("ct_de_ri_re", timer.defaultRingRepeat);
        values.put("ct_lo_ti", timer.loopTimer);
        values.put("ct_lo_re", timer.loopRepeat);
        values.put("ct_cu_lo_re", timer.currentLoop);
        values.put("ct_lo_ri_re", timer.loopRingRepeat);
        values.put("ct_vi", timer.vibrate);
        values.put("ct_extra16", timer.extra16);
        values.put("ct_extra17", timer.extra17);
        getWritableDatabase().insert("ct_ta", null, values);
    }

    /** The whole timer row, or null when there is none. */
    public TimerConfig getTimerConfig(int id) {
        // select * relies on the CREATE TABLE column order. Indexes 7, 8 and 9 (length, remaining
        // seconds, start time) are read as long; the rest are read as int or String.
        Cursor c = getWritableDatabase().rawQuery("select * from ct_ta where ct_id = ?",
                new String[] {String.valueOf(id)});
        TimerConfig timer = null;
        // With no row, timer stays null. The cursor is closed on both paths.
        if (c.moveToFirst()) {
            timer = new TimerConfig(c.getInt(0), c.getString(1), c.getInt(2), c.getInt(3), c.getString(4),
                    c.getString(5), c.getInt(6), c.getLong(7), c.getLong(8), c.getLong(9), c.getInt(10),
                    c.getInt(11), c.getInt(12), c.getInt(13), c.getInt(14), c.getInt(15), c.getInt(16),
                    c.getInt(17));
        }
        c.close();
        return timer;
    }

    /** 0 reset or finished, 1 paused, 2 running. */
    public int getTimerState(int id) {
        // Goes through readTimerLong, so a missing row reads as 0, the same value as reset.
        return (int) readTimerLong(id, "ct_ti_state");
    }

    public void setTimerState(int id, int state) {
        // Writes only ct_ti_state. Unlike saveTimer with state 0, ct_se_re and ct_length keep
        // their values.
        writeTimerValue(id, "ct_ti_state", state);
    }

    /** The full length in seconds. */
    public long getTimerLength(int id) {
        return readTimerLong(id, "ct_length");
    }

    /** The seconds left when the timer was paused (ct_se_re). */
    public long getPausedSeconds(int id) {
        return readTimerLong(id, "ct_se_re");
    }

    /**
     * Stores the state and the remaining seconds. State 0 (reset) also makes the seconds the
     * timer's full length.
     */
    public void saveTimer(int id, long seconds, int state) {
        // Example: saveTimer(1, 300, 0) stores state 0, ct_se_re 300 and ct_length 300. A later
        // saveTimer(1, 120, 1) stores state 1 and ct_se_re 120 and leaves the length at 300.
        ContentValues values = new ContentValues();
        values.put("ct_ti_state", state);
        values.put("ct_se_re", seconds);
        if (state == 0) {
            values.put("ct_length", seconds);
        }
        updateTimer(id, values);
    }

    public void setRemainingSeconds(int id, long seconds) {
        writeTimerValue(id, "ct_se_re", seconds);
    }

    public void setCurrentLoop(int id, int loop) {
        writeTimerValue(id, "ct_cu_lo_re", loop);
    }

    /** 1 when the timer loops, else 0. */
    public int getLoopMode(int id) {
        return (int) readTimerLong(id, "ct_lo_ti");
    }

    /**
     * {state, sound type, default ring repeat, loop on, loop repeat, current loop, loop ring
     * repeat, vibrate}; all 0 when the row is missing.
     */
    public int[] getTimerSettings(int id) {
        // The array is filled in select order, so index 0 is ct_ti_state and index 7 is ct_vi. A
        // new int[8] starts at all zeros, which is what a missing row returns.
        int[] settings = new int[8];
        Cursor cursor = getWritableDatabase().rawQuery("select ct_ti_state, ct_sound_type, ct_de_ri_re, ct_lo_ti,"
                + " ct_lo_re, ct_cu_lo_re, ct_lo_ri_re, ct_vi from ct_ta where ct_id = ?", new String[] {String.valueOf(id)});
        if (cursor.moveToFirst()) {
            for (int i = 0; i < settings.length; i++) {
                settings[i] = cursor.getInt(i);
            }
        }
        cursor.close();
        return settings;
    }

    /** A sound from the app's own list: its type, list position, title and URI. */
    public void updateAlarmSound(int id, int type, int position, String title, String uri) {
        ContentValues values = new ContentValues();
        // Only this overload writes ct_al_pos. The four-argument updateSound leaves the old
        // position stored.
        values.put("ct_al_pos", position);
        updateSound(id, type, title, uri, values);
    }

    /** Music or a ringtone: its type, title and URI. */
    public void updateSound(int id, int type, String title, String uri) {
        updateSound(id, type, title, uri, new ContentValues());
    }

    /**
     * Shared by both public overloads. It adds the three sound columns to whatever values the
     * caller prepared and writes them all in one update.
     */
    private void updateSound(int id, int type, String title, String uri, ContentValues values) {
        values.put("ct_sound_type", type);
        values.put("ct_sound_title", title);
        values.put("ct_sound_uri", uri);
        updateTimer(id, values);
    }

    /** One number column of the timer row; 0 when the row is missing. */
    private long readTimerLong(int id, String column) {
        // The column name is spliced into the SQL and only the id is bound, so column must be one
        // of the fixed ct_ta names passed by this class.
        Cursor cursor = getWritableDatabase().rawQuery("select " + column + " from ct_ta where ct_id = ?",
                new String[] {String.valueOf(id)});
        // getLong also serves the int columns; the callers narrow the result back with a cast.
        long value = cursor.moveToFirst() ? cursor.getLong(0) : 0;
        cursor.close();
        return value;
    }

    private void writeTimerValue(int id, String column, long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        updateTimer(id, values);
    }

    private void updateTimer(int id, ContentValues values) {
        // The id is bound as a selection argument. When no row matches, nothing is written and no
        // row is created.
        getWritableDatabase().update("ct_ta", values, "ct_id = ?", new String[] {String.valueOf(id)});
    }

    //*********************************************************************************************
    // it_ta: the interval timers
    //*********************************************************************************************

    /** The interval timer with this id, or null when there is none. */
    public IntervalData getIntervalById(long id) {
        Cursor cursor = getWritableDatabase().rawQuery("select * from it_ta where it_id = ?",
                new String[] {String.valueOf(id)});
        // readInterval does the column mapping shared with getAllIntervals and getFirstInterval.
        IntervalData interval = cursor.moveToFirst() ? readInterval(cursor) : null;
        cursor.close();
        return interval;
    }

    /** Inserts all 31 columns of the interval timer. */
    public void addInterval(IntervalData interval) {
        // Values are put in it_ta column order, the same order in which readInterval reads them
        // back by index.
        ContentValues values = new ContentValues();
        values.put("it_id", interval.id);
        values.put("it_name", interval.name);
        values.put("it_is_selected", interval.isSelected);
        values.put("it_high_name", interval.highName);
        values.put("it_high_dur", interval.highDuration);
        values.put("it_high_title", interval.highSoundTitle);
        values.put("it_high_uri", interval.highSoundUri);
        values.put("it_high_pos", interval.highPosition);
        values.put("it_low_name", interval.lowName);
        values.put("it_low_dur", interval.lowDuration);
        values.put("it_low_title", interval.lowSoundTitle);
        values.put("it_low_uri", interval.lowSoundUri);
        values.put("it_low_pos", interval.lowPosition);
        values.put("it_sets", interval.sets);
        values.put("it_cycles", interval.cycles);
        values.put("it_cycle_recovery", interval.cycleRecovery);
        values.put("it_cycle_title", interval.cycleSoundTitle);
        values.put("it_cycle_uri", interval.cycleSoundUri);
        values.put("it_cycle_pos", interval.cyclePosition);
        values.put("it_alert_dur", interval.alertDuration);
        values.put("it_alert_title", interval.alertSoundTitle);
        values.put("it_alert_uri", interval.alertSoundUri);
        values.put("it_alert_pos", interval.alertPosition);
        values.put("it_warm_up_dur", interval.warmUpDuration);
        values.put("it_warm_title", interval.warmUpSoundTitle);
        values.put("it_warm_uri", interval.warmUpSoundUri);
        values.put("it_warm_pos", interval.warmUpPosition);
        values.put("it_cool_down_dur", interval.coolDownDuration);
        values.put("it_cool_title", interval.coolDownSoundTitle);
        values.put("it_cool_uri", interval.coolDownSoundUri);
        values.put("it_cool_pos", interval.coolDownPosition);
        // A plain insert, so a row with an existing it_id is not replaced. insert returns -1 and
        // the table stays as it was.
        getWritableDatabase().insert("it_ta", null, values);
    }

    /** Every interval timer, in table order. */
    public ArrayList<IntervalData> getAllIntervals() {
        ArrayList<IntervalData> intervals = new ArrayList<>();
        Cursor cursor = getWritableDatabase().rawQuery("select * from it_ta", null);
        // On a fresh cursor, moveToNext goes to the first row. An empty table gives an empty list,
        // never null.
        while (cursor.moveToNext()) {
            intervals.add(readInterval(cursor));
        }
        cursor.close();
        return intervals;
    }

    /** The number of interval timers. */
    public int getIntervalCount() {
        return (int) DatabaseUtils.queryNumEntries(getWritableDatabase(), "it_ta");
    }

    /** The first interval timer in table order, or null when there is none. */
    public IntervalData getFirstInterval() {
        // There is no ORDER BY, so which row comes first is left to SQLite.
        Cursor cursor = getWritableDatabase().rawQuery("select * from it_ta limit 1", null);
        IntervalData interval = cursor.moveToFirst() ? readInterval(cursor) : null;
        cursor.close();
        return interval;
    }

    /** The it_ta row under the cursor; columns in table order. */
    private static IntervalData readInterval(Cursor c) {
        // Indexes 4, 9, 15, 23 and 27 are read as long (high and low durations, cycle recovery,
        // warm-up and cool-down durations), while the alert duration at 19 is read as int. A new
        // it_ta column needs a matching argument here at its index.
        return new IntervalData(c.getLong(0), c.getString(1), c.getInt(2), c.getString(3), c.getLong(4),
                c.getString(5), c.getString(6), c.getInt(7), c.getString(8), c.getLong(9), c.getString(10),
                c.getString(11), c.getInt(12), c.getInt(13), c.getInt(14), c.getLong(15), c.getString(16),
                c.getString(17), c.getInt(18), c.getInt(19), c.getString(20), c.getString(21), c.getInt(22),
                c.getLong(23), c.getString(24), c.getString(25), c.getInt(26), c.getLong(27), c.getString(28),
                c.getString(29), c.getInt(30));
    }

    //*********************************************************************************************
    // The alarms
    //*********************************************************************************************

    /** The alarm with this id, or null when there is none. */
    public Alarm getAlarm(long id) {
        Cursor cursor = getWritableDatabase().rawQuery("select * from al_ta where al_id = ?",
                new String[] {String.valueOf(id)});
        // readAlarm maps the row; getAllAlarms uses the same mapping.
        Alarm alarm = cursor.moveToFirst() ? readAlarm(cursor) : null;
        cursor.close();
        return alarm;
    }

    /** Every stored row (template 1 and preview 99 included), in table order. */
    public ArrayList<Alarm> getAllAlarms() {
        // Callers filter the result: the list screen and rescheduleAlarms keep only ids above 100.
        ArrayList<Alarm> alarms = new ArrayList<>();
        Cursor cursor = getWritableDatabase().rawQuery("select * from al_ta", null);
        while (cursor.moveToNext()) {
            alarms.add(readAlarm(cursor));
        }
        cursor.close();
        return alarms;
    }

    /** Inserts the alarm, or replaces the row with its id. */
    public void save(Alarm alarm) {
        // CONFLICT_REPLACE deletes any row with the same al_id and inserts the new one. save
        // therefore both creates and overwrites, taking every column from the Alarm object.
        getWritableDatabase().insertWithOnConflict("al_ta", null, alarmValues(alarm),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Rewrites every column of the row with this id (values in constructor order). */
    public void update(long id, String name, int enabled, long time, int hour, int minute, int sundayOn,
            int mondayOn, int tuesdayOn, int wednesdayOn, int thursdayOn, int fridayOn,
            int saturdayOn, int soundType, String soundTitle, String soundUri, int snoozeType,
            int snoozeDuration, int autoSnoozeDuration, int reduceSnoozesBy, int maxSnoozes,
            int dismissType, int autoDismissDuration, int crescendoEnabled, int timeToMaxVolume,
            int maxVolume, int vibrateEnabled, int reserved, int songPosition,
            int snoozeMathProblems, int snoozeMathLevel, int dismissMathProblems,
            int dismissMathLevel, long snoozeEndTime, long dismissEndTime) {
        // The arguments are packed into an Alarm only to reuse alarmValues, which also rewrites
        // al_id with the same value. Unlike save, an id with no row changes nothing.
        Alarm alarm = new Alarm(id, name, enabled, time, hour, minute, sundayOn, mondayOn, tuesdayOn,
                wednesdayOn, thursdayOn, fridayOn, saturdayOn, soundType, soundTitle, soundUri,
                snoozeType, snoozeDuration, autoSnoozeDuration, reduceSnoozesBy, maxSnoozes,
                dismissType, autoDismissDuration, crescendoEnabled, timeToMaxVolume, maxVolume,
                vibrateEnabled, reserved, songPosition, snoozeMathProblems, snoozeMathLevel,
                dismissMathProblems, dismissMathLevel, snoozeEndTime, dismissEndTime);
        getWritableDatabase().update("al_ta", alarmValues(alarm), "al_id = ?",
                new String[] {String.valueOf(id)});
    }

    /** Deletes the row with this id. */
    public void removeAlarm(long id) {
        // Deleting does not touch the armed AlarmManager entry. The list screen cancels it before
        // calling this and reschedules afterwards.
        getWritableDatabase().delete("al_ta", "al_id = ?", new String[] {String.valueOf(id)});
    }

    /** Sets the enabled flag (1 on, 0 off) of the row with this id. */
    public void setAlarmEnabled(long id, int enabled) {
        ContentValues values = new ContentValues();
        values.put("al_enabled", enabled);
        // Only al_enabled changes. The list's switch calls AlarmScheduler.rescheduleAlarms right
        // after this.
        getWritableDatabase().update("al_ta", values, "al_id = ?", new String[] {String.valueOf(id)});
    }

    /**
     * All 35 columns of the alarm. Callers double each quote of the name for SQL literals
     * (escapeQuotes); it is undoubled here since the value is bound, not spliced.
     */
    private static ContentValues alarmValues(Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put("al_id", alarm.id);
        // Example: a name escaped to Tom''s is stored as Tom's, and a name without a doubled quote
        // is stored as it is. A null name throws NullPointerException here.
        values.put("al_name", alarm.name.replace("''", "'"));
        values.put("al_enabled", alarm.enabled);
        values.put("al_time", alarm.time);
        values.put("al_hour", alarm.hour);
        values.put("al_minute", alarm.minute);
        values.put("al_sunday", alarm.sundayOn);
        values.put("al_monday", alarm.mondayOn);
        values.put("al_tuesday", alarm.tuesdayOn);
        values.put("al_wednesday", alarm.wednesdayOn);
        values.put("al_thursday", alarm.thursdayOn);
        values.put("al_friday", alarm.fridayOn);
        values.put("al_saturday", alarm.saturdayOn);
        values.put("al_sound_type", alarm.soundType);
        values.put("al_sound_title", alarm.soundTitle);
        values.put("al_sound_uri", alarm.soundUri);
        values.put("al_snooze_type", alarm.snoozeType);
        values.put("al_snooze_duration", alarm.snoozeDuration);
        values.put("al_auto_snooze_duration", alarm.autoSnoozeDuration);
        values.put("al_reduce_snoozes_by", alarm.reduceSnoozesBy);
        values.put("al_max_snoozes", alarm.maxSnoozes);
        values.put("al_dismiss_type", alarm.dismissType);
        values.put("al_auto_dismiss_duration", alarm.autoDismissDuration);
        values.put("al_crescendo", alarm.crescendoEnabled);
        values.put("al_time_to_max_volume", alarm.timeToMaxVolume);
        values.put("al_max_volume", alarm.maxVolume);
        values.put("al_vibrate", alarm.vibrateEnabled);
        values.put("al_reserved", alarm.reserved);
        values.put("al_song_position", alarm.songPosition);
        values.put("al_snooze_math_problems", alarm.snoozeMathProblems);
        values.put("al_snooze_math_level", alarm.snoozeMathLevel);
        values.put("al_dismiss_math_problems", alarm.dismissMathProblems);
        values.put("al_dismiss_math_level", alarm.dismissMathLevel);
        values.put("al_snooze_end_time", alarm.snoozeEndTime);
        values.put("al_dismiss_end_time", alarm.dismissEndTime);
        return values;
    }

    /** The al_ta row under the cursor; columns in table order. */
    private static Alarm readAlarm(Cursor c) {
        // Indexes 0 (id), 3 (al_time), 33 and 34 (end times) are read as long, strings sit at 1,
        // 14 and 15, and every other column is read as int.
        return new Alarm(c.getLong(0), c.getString(1), c.getInt(2), c.getLong(3), c.getInt(4), c.getInt(5),
                c.getInt(6), c.getInt(7), c.getInt(8), c.getInt(9), c.getInt(10), c.getInt(11),
                c.getInt(12), c.getInt(13), c.getString(14), c.getString(15), c.getInt(16),
                c.getInt(17), c.getInt(18), c.getInt(19), c.getInt(20), c.getInt(21), c.getInt(22),
                c.getInt(23), c.getInt(24), c.getInt(25), c.getInt(26), c.getInt(27), c.getInt(28),
                c.getInt(29), c.getInt(30), c.getInt(31), c.getInt(32), c.getLong(33), c.getLong(34));
    }
}
