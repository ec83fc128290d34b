/*
 * Stands in as the interval list adapter's action listener and keeps a reference to the interval
 * timer lists activity.
 */
package app.timer.model;

import app.alarm.list.IntervalListAdapter;

import com.caltalia.alarmtimer.pro.interval_timer.IntervalTimerListsActivity;

public class IntervalListCallback implements IntervalListAdapter.IntervalActionListener {
	public final IntervalTimerListsActivity activity;

	public IntervalListCallback(IntervalTimerListsActivity activity) {
		this.activity = activity;
	}
}
