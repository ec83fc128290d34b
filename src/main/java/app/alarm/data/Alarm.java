/*
 * Holds one stored alarm as a plain record that other classes read and write directly.
 * AlarmDatabase builds it from a cursor in al_ta column order (readAlarm) and turns it back into
 * column values (alarmValues). AlarmScheduler reads hour, minute, the day flags and time to find
 * the next trigger, and the list screen sorts and shows it.
 */
package app.alarm.data;

/**
 * One alarm, a row of the alarms table. Fields are public and copied straight from the constructor,
 * in column order. Day, crescendo and vibrate flags are 1 or 0; the option fields are list indexes
 * (snoozeDuration is minutes minus one, timeToMaxVolume 5 is 30 seconds). Id 1 is the template
 * row, 99 the preview row; real alarms have nine-digit ids.
 */
public class Alarm {
    /**
     * AlarmScheduler and the list treat only ids above 100 as user alarms. The id is also cast to
     * int as the PendingIntent request code.
     */
    public long id;
    /**
     * alarmValues undoes doubled quotes before storing, so a name passed as Tom''s is saved and
     * read back as Tom's.
     */
    public String name;
    /**
     * 1 on, 0 off. Only enabled user alarms compete for the single armed entry in
     * rescheduleAlarms.
     */
    public int enabled;
    /**
     * Epoch milliseconds. nextTrigger rings a one-shot alarm at this time while it is still ahead
     * of now.
     */
    public long time;
    /**
     * 0 to 23. The list shows it on a 12-hour clock and sorts by hour * 60 + minute.
     */
    public int hour;
    public int minute;
    /**
     * With all seven flags at 0 the alarm is one-shot ("Once"). Any flag of 1 makes nextTrigger
     * search for the next flagged day.
     */
    public int sundayOn;
    public int mondayOn;
    public int tuesdayOn;
    public int wednesdayOn;
    public int thursdayOn;
    public int fridayOn;
    public int saturdayOn;
    public int soundType;
    public String soundTitle;
    public String soundUri;
    public int snoozeType;
    public int snoozeDuration;
    public int autoSnoozeDuration;
    public int reduceSnoozesBy;
    public int maxSnoozes;
    public int dismissType;
    public int autoDismissDuration;
    public int crescendoEnabled;
    public int timeToMaxVolume;
    public int maxVolume;
    public int vibrateEnabled;
    public int reserved;
    public int songPosition;
    public int snoozeMathProblems;
    public int snoozeMathLevel;
    public int dismissMathProblems;
    public int dismissMathLevel;
    public long snoozeEndTime;
    public long dismissEndTime;

    /**
     * The parameter order matches the al_ta columns, and readAlarm relies on it when it passes
     * cursor indexes 0 to 34 in turn. Reordering either side shifts every later field.
     */
    public Alarm(long id, String name, int enabled, long time, int hour, int minute, int sundayOn,
            int mondayOn, int tuesdayOn, int wednesdayOn, int thursdayOn, int fridayOn,
            int saturdayOn, int soundType, String soundTitle, String soundUri, int snoozeType,
            int snoozeDuration, int autoSnoozeDuration, int reduceSnoozesBy, int maxSnoozes,
            int dismissType, int autoDismissDuration, int crescendoEnabled, int timeToMaxVolume,
            int maxVolume, int vibrateEnabled, int reserved, int songPosition,
            int snoozeMathProblems, int snoozeMathLevel, int dismissMathProblems,
            int dismissMathLevel, long snoozeEndTime, long dismissEndTime) {
        this.id = id;
        this.name = name;
        this.enabled = enabled;
        this.time = time;
        this.hour = hour;
        this.minute = minute;
        this.sundayOn = sundayOn;
        this.mondayOn = mondayOn;
        this.tuesdayOn = tuesdayOn;
        this.wednesdayOn = wednesdayOn;
        this.thursdayOn = thursdayOn;
        this.fridayOn = fridayOn;
        this.saturdayOn = saturdayOn;
        this.soundType = soundType;
        this.soundTitle = soundTitle;
        this.soundUri = soundUri;
        this.snoozeType = snoozeType;
        this.snoozeDuration = snoozeDuration;
        this.autoSnoozeDuration = autoSnoozeDuration;
        this.reduceSnoozesBy = reduceSnoozesBy;
        this.maxSnoozes = maxSnoozes;
        this.dismissType = dismissType;
        this.autoDismissDuration = autoDismissDuration;
        this.crescendoEnabled = crescendoEnabled;
        this.timeToMaxVolume = timeToMaxVolume;
        this.maxVolume = maxVolume;
        this.vibrateEnabled = vibrateEnabled;
        this.reserved = reserved;
        this.songPosition = songPosition;
        this.snoozeMathProblems = snoozeMathProblems;
        this.snoozeMathLevel = snoozeMathLevel;
        this.dismissMathProblems = dismissMathProblems;
        this.dismissMathLevel = dismissMathLevel;
        this.snoozeEndTime = snoozeEndTime;
        this.dismissEndTime = dismissEndTime;
    }
}
