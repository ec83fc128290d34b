/*
 * Runs scheduled alarm work as an Android JobService: a job carrying alarm index and time extras
 * is checked through AlarmScheduler, while any other job or a stopped job leads to rescheduling.
 */
package com.caltalia.alarmtimer.pro.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.alarm.model.AlarmScheduler;

public class AlarmJobService extends JobService {
	public AlarmJobService() {
	}

	@Override
	public boolean onStartJob(JobParameters onStartParams) {
		// Both extras must be numeric strings, since Long.parseLong throws NumberFormatException
		// otherwise.
		if((onStartParams != null) && (onStartParams.getExtras().getString("AlarmIndex") != null) && (onStartParams.getExtras().getString("AlarmTime") != null)) {
			String alarmIndex = onStartParams.getExtras().getString("AlarmIndex");
			String alarmTime = onStartParams.getExtras().getString("AlarmTime");
			AlarmScheduler.checkAlarmService(this, Long.parseLong(alarmIndex), Long.parseLong(alarmTime));
		} else {
			AlarmScheduler.rescheduleAlarms(this, false);
		}
		// False tells the system all work finished here, so jobFinished is never called.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters onStopParams) {
		AlarmScheduler.rescheduleAlarms(this, false);
		// True asks the system to retry the interrupted job.
		return true;
	}
}
