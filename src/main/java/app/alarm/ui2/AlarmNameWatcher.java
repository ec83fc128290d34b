/*
 * Mirrors an alarm name field into the alarmName field of whichever screen built the watcher, once
 * after every edit. Each constructor sets one activity field and nulls the other, so exactly one
 * is set for the watcher's life.
 */
package app.alarm.ui2;

import android.text.Editable;
import android.text.TextWatcher;

import com.caltalia.alarmtimer.pro.alarm.AddAlarmActivity;
import com.caltalia.alarmtimer.pro.settings.AlarmSettingsActivity;

/**
 * Keeps alarmName of the add/edit screen or of the default alarm settings in step with the name
 * field (trimmed). Both saves read the field again, so this only mirrors it.
 */
public class AlarmNameWatcher implements TextWatcher {
    public final AddAlarmActivity addAlarmActivity;
    public final AlarmSettingsActivity settingsActivity;

    public AlarmNameWatcher(AddAlarmActivity activity) {
        this.addAlarmActivity = activity;
        this.settingsActivity = null;
    }

    public AlarmNameWatcher(AlarmSettingsActivity activity) {
        this.addAlarmActivity = null;
        this.settingsActivity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Surrounding spaces are dropped, e.g. "  Wake up " is stored as "Wake up".
        String name = s.toString().trim();
        // When the add screen is null, the settings screen is the one set, by the constructor
        // rule.
        if (addAlarmActivity != null) {
            addAlarmActivity.alarmName = name;
        } else {
            settingsActivity.alarmName = name;
        }
    }
}
