/*
 * Sends a click on the level 2 button to the activity's static onLevel2Clicked, passing the
 * activity held since construction.
 */
package app.alarm.ui;

import android.view.View;

import com.caltalia.alarmtimer.pro.SetMathProblemValuesActivity;

/**
 * Level 2 button of the math settings.
 */
public class Level2ClickListener implements View.OnClickListener {
    public final SetMathProblemValuesActivity activity;

    public Level2ClickListener(SetMathProblemValuesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is not passed on.
        SetMathProblemValuesActivity.onLevel2Clicked(activity);
    }
}
