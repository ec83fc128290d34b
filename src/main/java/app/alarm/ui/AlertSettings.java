package app.alarm.ui;

import android.net.Uri;

/**
 * The app's static screen state, shared by the screens and the services.
 */
public class AlertSettings {

    /** Screen in front: 0 left by Back, 1 main, 2 a sub-screen, 3 the sound picker, 4 ringing. */
    public static int screenState;

    /** Tab 0 (the stopwatch) is showing. */
    public static boolean stopwatchSelected;

    /** The stopwatch's total time has reached 10 hours. */
    public static boolean totalHoursTwoDigits;

    /** A stopwatch lap has reached 10 hours. */
    public static boolean lapHoursTwoDigits;

    /** The timer type changed in the timer settings: the timer tab rebuilds itself. */
    public static boolean timerTypeChanged;

    /** The countdown timer's alert sound. */
    public static Uri settingsAlertSoundUri;
}
