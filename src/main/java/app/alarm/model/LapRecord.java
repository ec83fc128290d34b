/*
 * A mutable lap entry with an index and two long times; Gson can build it from saved JSON through
 * the empty constructor.
 */
package app.alarm.model;

public class LapRecord {
	public int index;
	public long startTime;
	public long accumulatedTime;

	public LapRecord() {
	}

	public LapRecord(int index, long startTime, long accumulatedTime) {
		this.index = index;
		this.startTime = startTime;
		this.accumulatedTime = accumulatedTime;
	}
}
