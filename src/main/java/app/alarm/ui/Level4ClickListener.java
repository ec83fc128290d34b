/*
 * Sends a click on the level 4 button to the activity's static onLevel4Clicked, passing the
 * activity held since construction.
 */
package app.alarm.ui;

import android.view.View;

import com.caltalia.alarmtimer.pro.SetMathProblemValuesActivity;

/**
 * Level 4 button of the math settings.
 */
public class Level4ClickListener implements View.OnClickListener {
    public final SetMathProblemValuesActivity activity;

    public Level4ClickListener(SetMathProblemValuesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is not passed on.
        SetMathProblemValuesActivity.onLevel4Clicked(activity);
    }
}
