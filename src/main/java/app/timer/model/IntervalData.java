/*
 * Holds one interval timer's settings as plain public fields, with no logic beyond the
 * constructor. Each phase (high, low, cycle, alert, warm-up, cool-down) stores its own sound
 * title, sound URI string and position side by side. The names, durations and counts sit between
 * them in column order.
 */
package app.timer.model;

/**
 * One interval timer, a row of it_ta. Fields are public and copied straight from the constructor,
 * in column order. Durations are in seconds; alertDuration is an index into the editor's
 * countdown-alert list (0 none, n for n + 2 seconds).
 */
public class IntervalData {
	/**
	 * A long here, unlike the int id of TimerConfig.
	 */
	public long id;
	public String name;
	public int isSelected;
	public String highName;
	/**
	 * In seconds, as is every long length here; e.g. 90 is a minute and a half.
	 */
	public long highDuration;
	public String highSoundTitle;
	public String highSoundUri;
	public int highPosition;
	public String lowName;
	public long lowDuration;
	public String lowSoundTitle;
	public String lowSoundUri;
	public int lowPosition;
	public int sets;
	public int cycles;
	public long cycleRecovery;
	public String cycleSoundTitle;
	public String cycleSoundUri;
	public int cyclePosition;
	/**
	 * An int index, not seconds: e.g. 3 stands for a 5 second alert (3 + 2), and 0 for none.
	 */
	public int alertDuration;
	public String alertSoundTitle;
	public String alertSoundUri;
	public int alertPosition;
	public long warmUpDuration;
	public String warmUpSoundTitle;
	public String warmUpSoundUri;
	public int warmUpPosition;
	public long coolDownDuration;
	public String coolDownSoundTitle;
	public String coolDownSoundUri;
	public int coolDownPosition;


	/**
	 * Copies each argument to the field of the same name, with no checks, so nulls stay null. Many
	 * neighbours share a type (highSoundTitle and highSoundUri are both String), so a swapped pair
	 * compiles without error.
	 */
	public IntervalData(long id, String name, int isSelected, String highName, long highDuration, String highSoundTitle,
			String highSoundUri, int highPosition, String lowName, long lowDuration, String lowSoundTitle, String lowSoundUri,
			int lowPosition, int sets, int cycles, long cycleRecovery, String cycleSoundTitle, String cycleSoundUri,
			int cyclePosition, int alertDuration, String alertSoundTitle, String alertSoundUri, int alertPosition,
			long warmUpDuration, String warmUpSoundTitle, String warmUpSoundUri, int warmUpPosition,
			long coolDownDuration, String coolDownSoundTitle, String coolDownSoundUri, int coolDownPosition) {
		this.id                 = id;
		this.name               = name;
		this.isSelected         = isSelected;
		this.highName           = highName;
		this.highDuration       = highDuration;
		this.highSoundTitle     = highSoundTitle;
		this.highSoundUri       = highSoundUri;
		this.highPosition       = highPosition;
		this.lowName            = lowName;
		this.lowDuration        = lowDuration;
		this.lowSoundTitle      = lowSoundTitle;
		this.lowSoundUri        = lowSoundUri;
		this.lowPosition        = lowPosition;
		this.sets               = sets;
		this.cycles             = cycles;
		this.cycleRecovery      = cycleRecovery;
		this.cycleSoundTitle    = cycleSoundTitle;
		this.cycleSoundUri      = cycleSoundUri;
		this.cyclePosition      = cyclePosition;
		this.alertDuration      = alertDuration;
		this.alertSoundTitle    = alertSoundTitle;
		this.alertSoundUri      = alertSoundUri;
		this.alertPosition      = alertPosition;
		this.warmUpDuration     = warmUpDuration;
		this.warmUpSoundTitle   = warmUpSoundTitle;
		this.warmUpSoundUri     = warmUpSoundUri;
		this.warmUpPosition     = warmUpPosition;
		this.coolDownDuration   = coolDownDuration;
		this.coolDownSoundTitle = coolDownSoundTitle;
		this.coolDownSoundUri   = coolDownSoundUri;
		this.coolDownPosition   = coolDownPosition;
	}
}
