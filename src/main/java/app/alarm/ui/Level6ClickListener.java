/*
 * Sends a click on the level 6 button to the activity's static onLevel6Clicked, passing the
 * activity held since construction.
 */
package app.alarm.ui;

import android.view.View;

import com.caltalia.alarmtimer.pro.SetMathProblemValuesActivity;

/**
 * Level 6 button of the math settings.
 */
public class Level6ClickListener implements View.OnClickListener {
    public final SetMathProblemValuesActivity activity;

    public Level6ClickListener(SetMathProblemValuesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is not passed on.
        SetMathProblemValuesActivity.onLevel6Clicked(activity);
    }
}
