/*
 * Animator listener for a TimerFragment. When the animation it watches ends, it turns the
 * fragment's resetButton back to rotation 0 over 400 ms.
 */
package app.alarm.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class RotateResetListener extends AnimatorListenerAdapter {
    public final TimerFragment owner;

    public RotateResetListener(TimerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        owner.resetButton.animate()
        .rotation(0.0f)
        .setDuration(400)
        .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The inner listener removes itself from the finished animation.
                animation.removeListener(this);
            }
        });
    }
}
