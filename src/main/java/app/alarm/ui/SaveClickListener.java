/*
 * Sends a click on the save button to the activity's static finishWithResult, passing the activity
 * held since construction.
 */
package app.alarm.ui;

import android.view.View;

import com.caltalia.alarmtimer.pro.SetMathProblemValuesActivity;

/**
 * Save button (FAB) of the math settings: returns num and level.
 */
public class SaveClickListener implements View.OnClickListener {
    public final SetMathProblemValuesActivity activity;

    public SaveClickListener(SetMathProblemValuesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is not passed on.
        SetMathProblemValuesActivity.finishWithResult(activity);
    }
}
