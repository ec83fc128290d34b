/*
 * Copies the max-volume seek bar into the add-alarm screen. Once the activity is loaded, each
 * change stores the progress plus one, capped at 100. The label always shows the current value.
 */
package app.alarm.ui2;

import android.widget.SeekBar;

import com.caltalia.alarmtimer.pro.alarm.AddAlarmActivity;

import java.util.Locale;

public class AlarmSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final AddAlarmActivity activity;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        final AddAlarmActivity activity = this.activity;
        if (activity.loaded) {
            // For example, progress 0 gives 1 and progress 100 gives 101, which is then clamped to
            // 100.
            int i = progress + 1;
            activity.maxVolume = i;
            if (i > 100) {
                activity.maxVolume = 100;
            }
        }
        activity.maxVolumeValueText.setText(String.format(Locale.US, "%d", activity.maxVolume));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public AlarmSeekListener(AddAlarmActivity activity) {
        this.activity = activity;
    }
}
