/*
 * Sends a click on the level 5 button to the activity's static onLevel5Clicked, passing the
 * activity held since construction.
 */
package app.alarm.ui;

import android.view.View;

import com.caltalia.alarmtimer.pro.SetMathProblemValuesActivity;

/**
 * Level 5 button of the math settings.
 */
public class Level5ClickListener implements View.OnClickListener {
    public final SetMathProblemValuesActivity activity;

    public Level5ClickListener(SetMathProblemValuesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is not passed on.
        SetMathProblemValuesActivity.onLevel5Clicked(activity);
    }
}
