/*
 * Handles two alarm broadcasts. For the start action it turns off one-time alarms in AlarmDatabase
 * and opens ShowAlarmActivity as a new task. For the check action it passes the alarm id and time
 * to AlarmScheduler.checkAlarmService. Broadcasts without an action, or whose alarm id extra is
 * missing or 0, are ignored.
 */
package com.caltalia.alarmtimer.pro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.alarm.data.Alarm;
import app.alarm.data.AlarmDatabase;
import app.alarm.model.AlarmScheduler;

import com.caltalia.alarmtimer.pro.alarm.ShowAlarmActivity;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((context == null) || (intent.getAction() == null))
            return;

        // Both extras default to 0; the time is used only by the check action.
        long id = intent.getLongExtra("get_al_id", 0);
        long time = intent.getLongExtra("get_al_time", 0);

        if (id == 0)
            return;

        String action = intent.getAction();

        if (action.equals("com_caltalia_pro_start_al_activity")) {
            AlarmDatabase db = AlarmDatabase.getInstance(context);
            // Only ids above 100 are looked up and may be disabled; lower ids go straight to the
            // alarm screen.
            if (id > 100) {
                Alarm a = db.getAlarm(id);
                // a one-time alarm (no repeat day set) is switched off once it fires
                if ((a.mondayOn == 0) && (a.tuesdayOn == 0) && (a.wednesdayOn == 0) && (a.thursdayOn == 0)
                        && (a.fridayOn == 0) && (a.saturdayOn == 0) && (a.sundayOn == 0))
                    db.setAlarmEnabled(id, 0);
            }

            Intent iShowAlarm = new Intent(context, ShowAlarmActivity.class);
            iShowAlarm.putExtra("Alarm_Id", id);
            // A receiver has no activity task of its own, so NEW_TASK is required to start an
            // activity; CLEAR_TASK clears any task the alarm screen already has, and from Lollipop
            // on NEW_DOCUMENT is added as well.
            iShowAlarm.setFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK : Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(iShowAlarm);

        } else if (action.equals("com_caltalia_pro_check_alarm_service")) {
            AlarmScheduler.checkAlarmService(context, id, time);
        }
    }
}
