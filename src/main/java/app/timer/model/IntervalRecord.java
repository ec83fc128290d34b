/*
 * Holds the data for one interval timer entry: an id, an enabled flag and a name. Its high time,
 * low time, sets and cycles are all kept as strings.
 */
package app.timer.model;

public class IntervalRecord {
	public long id;
	public boolean enabled;
	public String name;
	/**
	 * Times and counts are stored as text exactly as given and are not parsed or checked.
	 */
	public String highTime;
	public String lowTime;
	public String sets;
	public String cycles;


	public IntervalRecord(long id, boolean enabled, String name, String highTime, String lowTime, String sets, String cycles) {
		this.id        = id;
		this.enabled   = enabled;
		this.name      = name;
		this.highTime  = highTime;
		this.lowTime   = lowTime;
		this.sets      = sets;
		this.cycles    = cycles;
	}
}
