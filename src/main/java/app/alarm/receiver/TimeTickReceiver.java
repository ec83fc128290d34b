/*
 * Refreshes an AlarmService's foreground notification whenever a broadcast with an action arrives.
 * Each such broadcast runs the service's static alarm check, writes the notification line into the
 * service's notification view, and posts the service's notification again.
 */
package app.alarm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.caltalia.alarmtimer.pro.R;
import com.caltalia.alarmtimer.pro.service.AlarmService;

public class TimeTickReceiver extends BroadcastReceiver {
    /**
     * The service all three steps act on. It must not be null, since onReceive dereferences it
     * without a check.
     */
    public final AlarmService service;

    public TimeTickReceiver(AlarmService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action are ignored. checkNextAlarm() runs before the views are
        // filled: it fires an expired alarm or stops the service when no alarm is left.
        if (intent.getAction() != null) {
            AlarmService.checkNextAlarm(this.service);
            RemoteViews remoteViews = this.service.notificationView;
            // API 26 and above take their text from getDateText().
            remoteViews.setTextViewText(R.id.txt_alarm_notification, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? this.service.getDateText() : this.service.getNextAlarmText());
            // Reusing id 54 replaces the current foreground notification instead of adding a
            // second one.
            this.service.startForeground(54, this.service.notification);
        }
    }

}
