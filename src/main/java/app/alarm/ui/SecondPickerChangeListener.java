/*
 * Passes every change of the units digit picker on to the activity's static refreshTimesText,
 * using the activity held since construction.
 */
package app.alarm.ui;

import android.widget.NumberPicker;

import com.caltalia.alarmtimer.pro.SetMathProblemValuesActivity;

/**
 * Units digit picker of the math settings: recomputes and shows the problem count.
 */
public class SecondPickerChangeListener implements NumberPicker.OnValueChangeListener {
    public final SetMathProblemValuesActivity activity;

    public SecondPickerChangeListener(SetMathProblemValuesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // The picker and its old and new values are not passed on.
        SetMathProblemValuesActivity.refreshTimesText(activity);
    }
}
