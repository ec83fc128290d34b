/*
 * Holds one alarm's settings in mutable public fields that the constructor fills: a long time, an
 * on/off flag and four text values.
 */
package app.alarm.model;

public class AlarmRecord {
    public long time;
    public boolean enabled;
    public String label;
    public String tone;
    public String note;
    public String extra;

    public AlarmRecord(long time, boolean enabled, String label, String tone, String note, String extra) {
        this.time = time;
        this.enabled = enabled;
        this.label = label;
        this.tone = tone;
        this.note = note;
        this.extra = extra;
    }
}
