/*
 * Stateless UI helpers, two of which read app preferences through PrefsStore before acting: a
 * short vibration for taps, the low-profile system bar flag, and the zero-padded time text of a
 * custom preset button.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;

import app.alarm.model.PrefsStore;

import java.util.Locale;

/**
 * The app's small UI helpers: the haptic click, the dim-bars setting and the custom preset labels.
 */
public class UiHelper {

    /** The haptic click of a tapped control: 50 ms when haptic feedback is on. */
    public static void hapticClick(Context context) {
        if (PrefsStore.isHapEnabled(context)) {
            // getSystemService may return null, and devices without a vibrator are skipped, so the
            // call never fails for lack of hardware.
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // VibrationEffect exists from API 26 on; older versions take the plain millisecond
                // call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(50);
                }
            }
        }
    }

    /** Re-applies the dim system bars setting, e.g. after a dialog closes. */
    public static void applyDimSystemBars(Activity activity) {
        // When the setting is off, nothing is changed, so a flag set earlier stays.
        if (PrefsStore.isDimSystemBars(activity)) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    /** Labels the custom preset button of the given slot (1, 2 or 3) with h:m:s. */
    public static void setCustomPresetLabel(int hours, int minutes, int seconds, Button button1, Button button2, Button button3, int slot) {
        // Locale.US keeps the digits ASCII. For example, 1, 5, 9 gives 01:05:09, and 100 hours
        // prints all three digits.
        String label = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        // Any slot other than 1, 2 or 3 changes no button.
        if (slot == 1) {
            button1.setText(label);
        } else if (slot == 2) {
            button2.setText(label);
        } else if (slot == 3) {
            button3.setText(label);
        }
    }
}
