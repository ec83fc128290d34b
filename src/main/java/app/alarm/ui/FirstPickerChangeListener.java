/*
 * Passes every change of the tens digit picker on to the activity's static refreshTimesText, using
 * the activity held since construction.
 */
package app.alarm.ui;

import android.widget.NumberPicker;

import com.caltalia.alarmtimer.pro.SetMathProblemValuesActivity;

/**
 * Tens digit picker of the math settings: recomputes and shows the problem count.
 */
public class FirstPickerChangeListener implements NumberPicker.OnValueChangeListener {
    public final SetMathProblemValuesActivity activity;

    public FirstPickerChangeListener(SetMathProblemValuesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // The picker and its old and new values are not passed on.
        SetMathProblemValuesActivity.refreshTimesText(activity);
    }
}
