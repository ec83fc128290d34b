/*
 * Sends a click on the level 3 button to the activity's static onLevel3Clicked, passing the
 * activity held since construction.
 */
package app.alarm.ui;

import android.view.View;

import com.caltalia.alarmtimer.pro.SetMathProblemValuesActivity;

/**
 * Level 3 button of the math settings.
 */
public class Level3ClickListener implements View.OnClickListener {
    public final SetMathProblemValuesActivity activity;

    public Level3ClickListener(SetMathProblemValuesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is not passed on.
        SetMathProblemValuesActivity.onLevel3Clicked(activity);
    }
}
