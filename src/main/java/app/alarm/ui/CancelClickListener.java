/*
 * Finishes the math problem settings activity passed at construction whenever the back arrow is
 * clicked, and does nothing else.
 */
package app.alarm.ui;

import android.view.View;

import com.caltalia.alarmtimer.pro.SetMathProblemValuesActivity;

/**
 * Back arrow of the math settings: closes the screen without a result.
 */
public class CancelClickListener implements View.OnClickListener {
    public final SetMathProblemValuesActivity activity;

    public CancelClickListener(SetMathProblemValuesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // No result is set here before finishing.
        activity.finish();
    }
}
