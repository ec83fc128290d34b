/*
 * Holds the data for one timer: a timestamp, a title, hour and minute values, and the alert
 * sound's URI as a string.
 */
package app.timer.model;

public class TimerRecord {
	public long timestamp;
	public String title;
	public int hour;
	public int minute;
	public String soundUri;


	public TimerRecord(long timestamp, String title, int hour, int minute, String soundUri) {
		this.timestamp = timestamp;
		this.title     = title;
		this.hour      = hour;
		this.minute    = minute;
		this.soundUri  = soundUri;
	}
}
