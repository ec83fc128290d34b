package com.caltalia.alarmtimer.pro.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import c.c.a.a.u.c_2;

public class AlarmJobService extends JobService {
	public AlarmJobService() {
	}

	@Override
	public boolean onStartJob(JobParameters onStartParams) {
		if((onStartParams != null) && (onStartParams.getExtras().getString("AlarmIndex") != null) && (onStartParams.getExtras().getString("AlarmTime") != null)) {
			String AlarmIndex = onStartParams.getExtras().getString("AlarmIndex");
			String AlarmTime = onStartParams.getExtras().getString("AlarmTime");
			// Non-numeric extras throw NumberFormatException.
			c_2.c(this, Long.valueOf(AlarmIndex), Long.valueOf(AlarmTime));
		} else {
			c_2.b(this, false);
		}
		// False means the work ends here; jobFinished is not needed.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters onStopParams) {
		c_2.b(this, false);
		// True asks the scheduler to reschedule.
		return true;
	}
}
