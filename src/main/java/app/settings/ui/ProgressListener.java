/*
 * Copies a SeekBar's progress into the settings activity's maxVolume and shows that value in its
 * label. maxVolume changes only after the activity's initialized flag is set. Before that, the
 * label just shows the current value.
 */
package app.settings.ui;

import android.widget.SeekBar;

import com.caltalia.alarmtimer.pro.settings.AlarmSettingsActivity;

import java.util.Locale;

public class ProgressListener implements SeekBar.OnSeekBarChangeListener {
    public final AlarmSettingsActivity activity;

    public ProgressListener(AlarmSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (this.activity.initialized) {
            // Shifted up by one and capped. For example, progress 0 gives 1, progress 99 gives
            // 100, and any higher progress stays at 100.
            this.activity.maxVolume = progress + 1;
            if (this.activity.maxVolume > 100) {
                this.activity.maxVolume = 100;
            }
        }

        this.activity.maxAlarmVolumeValueText.setText(String.format(Locale.US, "%d", this.activity.maxVolume));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
