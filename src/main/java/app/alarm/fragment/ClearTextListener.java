/*
 * Animator listener for a TimerFragment's time display. When the animation it is attached to
 * starts, the display shows "00:00:00". When that animation ends, the display shows the fragment's
 * timeText and animates back to full opacity.
 */
package app.alarm.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class ClearTextListener extends AnimatorListenerAdapter {
    public final TimerFragment owner;

    public ClearTextListener(TimerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        owner.timeDisplay.setText(owner.timeText);
        // The return animation settles at scaleX 1, scaleY 0.92 and alpha 1 over 300 ms, and its
        // listener removes itself when it finishes.
        owner.timeDisplay.animate()
        .scaleX(1.0f)
        .scaleY(0.92f)
        .alpha(1.0f)
        .setDuration(300)
        .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animation.removeListener(this);
            }
        });
    }

    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        owner.timeDisplay.setText("00:00:00");
    }
}
