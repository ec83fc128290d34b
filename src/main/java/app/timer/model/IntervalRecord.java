package app.timer.model;

/**
 * Plain mutable holder; every field is public and set only from the constructor arguments, in
 * order.
 */
public class IntervalRecord {
	public long startTime;
	public boolean enabled;
	public String name;
	public String ringtone;
	public String days;
	public String message;
	public String sound;


	public IntervalRecord(long startTime, boolean enabled, String name, String ringtone, String days, String message, String sound) {
		this.startTime = startTime;
		this.enabled   = enabled;
		this.name      = name;
		this.ringtone  = ringtone;
		this.days      = days;
		this.message   = message;
		this.sound     = sound;
	}
}
