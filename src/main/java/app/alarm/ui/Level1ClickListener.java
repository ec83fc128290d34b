package app.alarm.ui;

import android.view.View;

import com.caltalia.alarmtimer.pro.SetMathProblemValuesActivity;

/**
 * Level 1 button of the math settings.
 */
public class IncrementClickListener implements View.OnClickListener {
    public final SetMathProblemValuesActivity activity;

    public IncrementClickListener(SetMathProblemValuesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        SetMathProblemValuesActivity.onLevel1Clicked(activity);
    }
}
