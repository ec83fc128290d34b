/*
 * Carries one countdown timer's stored row as plain public fields, so code that reads or writes
 * the table can pass the whole row around as one object. Nothing here validates or converts: the
 * constructor copies its eighteen arguments straight into the fields, and any holder may change
 * them later.
 */
package app.alarm.model;

/**
 * One row of table ct_ta, the countdown timer's settings and progress. The fields follow the
 * column order of the table, so the constructor takes them in that order. Lengths and remainders
 * are in seconds; state is 0 reset or finished, 1 paused, 2 running.
 */
public class TimerConfig {
    public int id;
    public String name;
    /**
     * No check keeps this within the three states; any int is stored.
     */
    public int state;
    public int soundType;
    public String soundTitle;
    public String soundUri;
    public int alarmPosition;
    public long length;
    public long remainingSeconds;
    public long startTime;
    public int defaultRingRepeat;
    public int loopTimer;
    public int loopRepeat;
    public int currentLoop;
    public int loopRingRepeat;
    public int vibrate;
    public int extra16;
    public int extra17;

    /**
     * Arguments must come in table order. Many neighbours share a type (int, String or long), so a
     * swapped pair still compiles. Null strings are stored as null.
     */
    public TimerConfig(int id, String name, int state, int soundType, String soundTitle, String soundUri,
                       int alarmPosition, long length, long remainingSeconds, long startTime,
                       int defaultRingRepeat, int loopTimer, int loopRepeat, int currentLoop,
                       int loopRingRepeat, int vibrate, int extra16, int extra17) {
        this.id = id;
        this.name = name;
        this.state = state;
        this.soundType = soundType;
        this.soundTitle = soundTitle;
        this.soundUri = soundUri;
        this.alarmPosition = alarmPosition;
        this.length = length;
        this.remainingSeconds = remainingSeconds;
        this.startTime = startTime;
        this.defaultRingRepeat = defaultRingRepeat;
        this.loopTimer = loopTimer;
        this.loopRepeat = loopRepeat;
        this.currentLoop = currentLoop;
        this.loopRingRepeat = loopRingRepeat;
        this.vibrate = vibrate;
        this.extra16 = extra16;
        this.extra17 = extra17;
    }
}
