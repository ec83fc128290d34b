/*
 * Sends a click on the level 1 button to the activity's static onLevel1Clicked, passing the
 * activity held since construction.
 */
package app.alarm.ui;

import android.view.View;

import com.caltalia.alarmtimer.pro.SetMathProblemValuesActivity;

/**
 * Level 1 button of the math settings.
 */
public class Level1ClickListener implements View.OnClickListener {
    public final SetMathProblemValuesActivity activity;

    public Level1ClickListener(SetMathProblemValuesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is not passed on.
        SetMathProblemValuesActivity.onLevel1Clicked(activity);
    }
}
