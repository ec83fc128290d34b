/*
 * Shows either a countdown timer or an interval timer, chosen by a stored preference, while the
 * timing itself runs in TimerService or IntervalService. Taps become service actions passed to
 * TimeUtils.dispatchService. The services answer with local broadcasts, and two receivers turn
 * those into display text and button animations. Countdown length, state and paused seconds sit in
 * row 1 of AlarmDatabase; the interval timer keeps its state, index and paused seconds in shared
 * preferences. onStart reattaches to a running service, onResume refreshes the display, and
 * onPause stops the broadcasts and unregisters; the fields timerState, remainingSeconds and
 * stopped are shared by every handler.
 */
package app.alarm.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.util.UiHelper;

import app.alarm.ui.AlertSettings;
import app.alarm.data.AlarmDatabase;
import app.timer.model.IntervalData;
import app.alarm.model.PrefsStore;
import app.alarm.model.TimerConfig;
import app.util.TimeUtils;

import com.caltalia.alarmtimer.pro.R;
import com.caltalia.alarmtimer.pro.interval_timer.IntervalAddEditActivity;
import com.caltalia.alarmtimer.pro.interval_timer.IntervalTimerListsActivity;
import com.caltalia.alarmtimer.pro.service.IntervalService;
import com.caltalia.alarmtimer.pro.service.TimerService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Objects;

/**
 * Serves as the click listener for every button in the preset dialog, so onClick below handles
 * only those ids. The main timer buttons get their own listeners in initTimerViews and
 * initIntervalViews.
 */
public class TimerFragment extends Fragment implements View.OnClickListener{

    //general
    public AlarmDatabase db;
    /**
     * Parent passed to onCreateView, kept so onStart can inflate a replacement layout against the
     * same parent when the timer type changes.
     */
    public ViewGroup container;
    /**
     * Root of the inflated layout. Every findViewById in the init methods searches it. onStart
     * empties and refills it in place rather than returning a new view, so the fragment's view
     * object stays the same across a type switch.
     */
    public ViewGroup rootView;
    // 0 = reset, 1 = paused, 2 = running
    public int timerState = 0;
    /**
     * Seconds shown on the active display. For the countdown it is reloaded from the row 1 length
     * when reset and from the paused seconds when paused. For the interval timer it comes from the
     * high phase duration or from the ct_seconds_remaining preference. The initial 60 lasts only
     * until the first such load.
     */
    public long remainingSeconds = 60;
    /**
     * Id of the interval set in use. It is sent to IntervalService as it_index when starting and
     * to the edit activity as Interval_Id, and onResume sets it from the stored interval index.
     */
    public long iTindex = 1L;
    /**
     * One-shot guard for stopping a service. resetTimer and updateIntervalDisplay stop the service
     * and unregister only while it is false, then set it to true. Starting a timer and every
     * handled state broadcast set it back to false, so the next reset stops the service again.
     */
    public boolean stopped = false;
    /**
     * Kept from onCreateView for the re-inflation done in onStart.
     */
    public LayoutInflater inflater;
    /**
     * Null whenever not registered. The register methods build and register a receiver only when
     * the field is null, and the unregister methods null it after a successful unregister. Each
     * receiver is therefore registered at most once at a time.
     */
    public  BroadcastReceiver timerReceiver, iTReceiver;
    /**
     * Last time string written to a display, either formatted here or taken from a broadcast
     * extra.
     */
    public String timeText;
    /**
     * Rebuilt on every tap of the preset or add button by showPresetDialog and showNewTimeDialog.
     * The tap animations call show only after the dialog is built, and onClick or the dialog's own
     * buttons dismiss it.
     */
    public Dialog localPickDialog, nTimeDialog;

    //timer layout
    public TextView timeDisplay = null;
    /**
     * Countdown layout views, null until initTimerViews runs. Methods that use them assume the
     * countdown layout is the one inflated.
     */
    public ImageView startStopButton = null, resetButton = null, addButton = null, presetButton = null;

    //interval timer layout
    public TextView iTLabel = null, iTTimeDisplay = null, itNameDisplay = null, itSetsDisplay = null, itCyclesDisplay = null;
    /**
     * Interval layout views, null until initIntervalViews runs.
     */
    public ImageView showListButton = null, iTEditButton = null, startResetButton = null, backButton = null, forwardButton = null;

    /**
     * Keypad entry state for the new-time dialog. pickerState selects the field that digits go to
     * (1 hours, 2 minutes, 3 seconds). digitState says whether the next digit starts the two-digit
     * pair (1) or completes it (2). The defaults aim at the first minutes digit.
     */
    public int pickerState = 2, digitState = 1;

    
    /**
     * Builds the preset dialog without showing it; the preset button's animation shows it. The
     * screen resolution preference picks one of three layouts: 2 for medium, 3 for large, and any
     * other value for the default. Each layout carries a different set of buttons, and every
     * button routes to onClick, which sets the length. Nothing is built while the fragment has no
     * activity.
     */
    public static void showPresetDialog(TimerFragment timerFragment) {

        if (timerFragment.getActivity() != null) {
            LayoutInflater inflater;
            // Any resolution value other than 2 or 3 falls through to the default layout.
            if (PrefsStore.getScreenResolution(timerFragment.getContext()) == 2) {
                inflater = timerFragment.getActivity().getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_countdown_preset_times_medium, null);
                // Puts the wallpaper asset behind the dialog's content. If the asset fails to
                // load, the view keeps its layout background.
                timerFragment.setDialogBackground(view);
                // A full-screen theme with a transparent window background, so only the view's own
                // background drawable shows behind the buttons.
                timerFragment.localPickDialog = new Dialog(timerFragment.getActivity(), android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
                if (timerFragment.localPickDialog.getWindow() != null) {
                    // Applies the DialogAnimation style to the window's enter and exit
                    // transitions.
                    timerFragment.localPickDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    timerFragment.localPickDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }
                timerFragment.localPickDialog.setContentView(view);
                // Each id looked up here must exist in this layout variant, because a missing one
                // yields null and setOnClickListener then throws. The medium layout has no 35, 40
                // or 50 minute buttons.
                Button quickSetButton15S = view.findViewById(R.id.btn_15_sec);
                quickSetButton15S.setOnClickListener(timerFragment);
                Button quickSetButton30S = view.findViewById(R.id.btn_30_sec);
                quickSetButton30S.setOnClickListener(timerFragment);
                Button quickSetButton45S = view.findViewById(R.id.btn_45_sec);
                quickSetButton45S.setOnClickListener(timerFragment);
                Button quickSetButton1M = view.findViewById(R.id.btn_1_min);
                quickSetButton1M.setOnClickListener(timerFragment);
                Button quickSetButton2M = view.findViewById(R.id.btn_2_min);
                quickSetButton2M.setOnClickListener(timerFragment);
                Button quickSetButton3M = view.findViewById(R.id.btn_3_min);
                quickSetButton3M.setOnClickListener(timerFragment);
                Button quickSetButton4M = view.findViewById(R.id.btn_4_min);
                quickSetButton4M.setOnClickListener(timerFragment);
                Button quickSetButton5M = view.findViewById(R.id.btn_5_min);
                quickSetButton5M.setOnClickListener(timerFragment);
                Button quickSetButton6M = view.findViewById(R.id.btn_6_min);
                quickSetButton6M.setOnClickListener(timerFragment);
                Button quickSetButton7M = view.findViewById(R.id.btn_7_min);
                quickSetButton7M.setOnClickListener(timerFragment);
                Button quickSetButton8M = view.findViewById(R.id.btn_8_min);
                quickSetButton8M.setOnClickListener(timerFragment);
                Button quickSetButton9M = view.findViewById(R.id.btn_9_min);
                quickSetButton9M.setOnClickListener(timerFragment);
                Button quickSetButton10M = view.findViewById(R.id.btn_10_min);
                quickSetButton10M.setOnClickListener(timerFragment);
                Button quickSetButton11M = view.findViewById(R.id.btn_11_min);
                quickSetButton11M.setOnClickListener(timerFragment);
                Button quickSetButton12M = view.findViewById(R.id.btn_12_min);
                quickSetButton12M.setOnClickListener(timerFragment);
                Button quickSetButton13M = view.findViewById(R.id.btn_13_min);
                quickSetButton13M.setOnClickListener(timerFragment);
                Button quickSetButton14M = view.findViewById(R.id.btn_14_min);
                quickSetButton14M.setOnClickListener(timerFragment);
                Button quickSetButton15M = view.findViewById(R.id.btn_15_min);
                quickSetButton15M.setOnClickListener(timerFragment);
                Button quickSetButton16M = view.findViewById(R.id.btn_16_min);
                quickSetButton16M.setOnClickListener(timerFragment);
                Button quickSetButton17M = view.findViewById(R.id.btn_17_min);
                quickSetButton17M.setOnClickListener(timerFragment);
                Button quickSetButton19M = view.findViewById(R.id.btn_19_min);
                quickSetButton19M.setOnClickListener(timerFragment);
                Button quickSetButton18M = view.findViewById(R.id.btn_18_min);
                quickSetButton18M.setOnClickListener(timerFragment);
                Button quickSetButton20M = view.findViewById(R.id.btn_20_min);
                quickSetButton20M.setOnClickListener(timerFragment);
                Button quickSetButton25M = view.findViewById(R.id.btn_25_min);
                quickSetButton25M.setOnClickListener(timerFragment);
                Button quickSetButton30M = view.findViewById(R.id.btn_30_min);
                quickSetButton30M.setOnClickListener(timerFragment);
                Button quickSetButton45M = view.findViewById(R.id.btn_45_min);
                quickSetButton45M.setOnClickListener(timerFragment);
                Button quickSetButton60M = view.findViewById(R.id.btn_60_min);
                quickSetButton60M.setOnClickListener(timerFragment);
                Button quickSetButton90M = view.findViewById(R.id.btn_90_min);
                quickSetButton90M.setOnClickListener(timerFragment);
                Button quickSetButton2H = view.findViewById(R.id.btn_2_hour);
                quickSetButton2H.setOnClickListener(timerFragment);
                Button quickSetButton3H = view.findViewById(R.id.btn_3_hour);
                quickSetButton3H.setOnClickListener(timerFragment);
                Button quickSetButton5H = view.findViewById(R.id.btn_5_hour);
                quickSetButton5H.setOnClickListener(timerFragment);
                Button quickSetButton6H = view.findViewById(R.id.btn_6_hour);
                quickSetButton6H.setOnClickListener(timerFragment);
                Button quickSetButton8H = view.findViewById(R.id.btn_8_hour);
                quickSetButton8H.setOnClickListener(timerFragment);
                // Each custom slot stores a length in seconds, and 0 means unset, which leaves the
                // button's layout label. The 5, 6 and 8 hour buttons double as slots one, two and
                // three. They are passed to UiHelper.setCustomPresetLabel with the slot number,
                // and onClick uses a set slot's seconds for btn_5_hour, btn_6_hour and btn_8_hour.
                if (PrefsStore.getPresetCustomOne(timerFragment.getContext()) != 0) {
                    // Splits the stored seconds into hours, minutes and seconds. For 5430: 5430 /
                    // 3600 = 1, and 1 % 101 = 1 hour; 5430 / 60 = 90, and 90 % 60 = 30 minutes;
                    // 5430 % 60 = 30 seconds.
                    int customOneHr = PrefsStore.getPresetCustomOne(timerFragment.getContext()) / 3600 % 101,
                                    customOneMin = PrefsStore.getPresetCustomOne(timerFragment.getContext()) / 60 % 60,
                                    customOneSec = PrefsStore.getPresetCustomOne(timerFragment.getContext()) % 60;
                    UiHelper.setCustomPresetLabel(customOneHr, customOneMin, customOneSec,
                                                                quickSetButton5H,
                                                                quickSetButton6H,
                                                                quickSetButton8H,
                                                                1);
                }
                // Slot two follows the same steps with slot number 2; onClick reads this slot for
                // btn_6_hour.
                if (PrefsStore.getPresetCustomTwo(timerFragment.getContext()) != 0) {
                    int customTwoHr = PrefsStore.getPresetCustomTwo(timerFragment.getContext()) / 3600 % 101,
                                    customTwoMin = PrefsStore.getPresetCustomTwo(timerFragment.getContext()) / 60 % 60,
                                    customTwoSecs = PrefsStore.getPresetCustomTwo(timerFragment.getContext()) % 60;
                    UiHelper.setCustomPresetLabel(customTwoHr, customTwoMin, customTwoSecs,
                                                                            quickSetButton5H,
                                                                            quickSetButton6H,
                                                                            quickSetButton8H,
                                                                            2);
                }
                // Slot three follows the same steps with slot number 3; onClick reads this slot
                // for btn_8_hour.
                if (PrefsStore.getPresetCustomThree(timerFragment.getContext()) != 0) {
                    int customThreeHr = PrefsStore.getPresetCustomThree(timerFragment.getContext()) / 3600 % 101,
                                    customThreeMin = PrefsStore.getPresetCustomThree(timerFragment.getContext()) / 60 % 60,
                                    customThreeSecs = PrefsStore.getPresetCustomThree(timerFragment.getContext()) % 60;
                    UiHelper.setCustomPresetLabel(customThreeHr, customThreeMin, customThreeSecs,
                                                                            quickSetButton5H,
                                                                            quickSetButton6H,
                                                                            quickSetButton8H,
                                                                            3);
                }
                // Whenever the dialog closes, whether by a preset tap in onClick or any other way,
                // updateSystemUi reapplies the dim-or-visible system bar flag from the
                // preferences.
                timerFragment.localPickDialog.setOnDismissListener(dialog -> timerFragment.updateSystemUi());
            }
            else if (PrefsStore.getScreenResolution(timerFragment.getContext()) == 3) {
                // Resolution 3 selects the large layout. It is the only one with the 35, 40 and 50
                // minute buttons that onClick also handles.
                inflater = timerFragment.getActivity().getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_countdown_preset_times_large, null);
                timerFragment.setDialogBackground(view);
                timerFragment.localPickDialog = new Dialog(timerFragment.getActivity(), android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
                if (timerFragment.localPickDialog.getWindow() != null) {
                    timerFragment.localPickDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    timerFragment.localPickDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }
                timerFragment.localPickDialog.setContentView(view);
                Button quickSetButton15S = view.findViewById(R.id.btn_15_sec);
                quickSetButton15S.setOnClickListener(timerFragment);
                Button quickSetButton30S = view.findViewById(R.id.btn_30_sec);
                quickSetButton30S.setOnClickListener(timerFragment);
                Button quickSetButton45S = view.findViewById(R.id.btn_45_sec);
                quickSetButton45S.setOnClickListener(timerFragment);
                Button quickSetButton1M = view.findViewById(R.id.btn_1_min);
                quickSetButton1M.setOnClickListener(timerFragment);
                Button quickSetButton2M = view.findViewById(R.id.btn_2_min);
                quickSetButton2M.setOnClickListener(timerFragment);
                Button quickSetButton3M = view.findViewById(R.id.btn_3_min);
                quickSetButton3M.setOnClickListener(timerFragment);
                Button quickSetButton4M = view.findViewById(R.id.btn_4_min);
                quickSetButton4M.setOnClickListener(timerFragment);
                Button quickSetButton5M = view.findViewById(R.id.btn_5_min);
                quickSetButton5M.setOnClickListener(timerFragment);
                Button quickSetButton6M = view.findViewById(R.id.btn_6_min);
                quickSetButton6M.setOnClickListener(timerFragment);
                Button quickSetButton7M = view.findViewById(R.id.btn_7_min);
                quickSetButton7M.setOnClickListener(timerFragment);
                Button quickSetButton8M = view.findViewById(R.id.btn_8_min);
                quickSetButton8M.setOnClickListener(timerFragment);
                Button quickSetButton9M = view.findViewById(R.id.btn_9_min);
                quickSetButton9M.setOnClickListener(timerFragment);
                Button quickSetButton10M = view.findViewById(R.id.btn_10_min);
                quickSetButton10M.setOnClickListener(timerFragment);
                Button quickSetButton11M = view.findViewById(R.id.btn_11_min);
                quickSetButton11M.setOnClickListener(timerFragment);
                Button quickSetButton12M = view.findViewById(R.id.btn_12_min);
                quickSetButton12M.setOnClickListener(timerFragment);
                Button quickSetButton13M = view.findViewById(R.id.btn_13_min);
                quickSetButton13M.setOnClickListener(timerFragment);
                Button quickSetButton14M = view.findViewById(R.id.btn_14_min);
                quickSetButton14M.setOnClickListener(timerFragment);
                Button quickSetButton15M = view.findViewById(R.id.btn_15_min);
                quickSetButton15M.setOnClickListener(timerFragment);
                Button quickSetButton16M = view.findViewById(R.id.btn_16_min);
                quickSetButton16M.setOnClickListener(timerFragment);
                Button quickSetButton17M = view.findViewById(R.id.btn_17_min);
                quickSetButton17M.setOnClickListener(timerFragment);
                Button quickSetButton19M = view.findViewById(R.id.btn_19_min);
                quickSetButton19M.setOnClickListener(timerFragment);
                Button quickSetButton18M = view.findViewById(R.id.btn_18_min);
                quickSetButton18M.setOnClickListener(timerFragment);
                Button quickSetButton20M = view.findViewById(R.id.btn_20_min);
                quickSetButton20M.setOnClickListener(timerFragment);
                Button quickSetButton25M = view.findViewById(R.id.btn_25_min);
                quickSetButton25M.setOnClickListener(timerFragment);
                Button quickSetButton30M = view.findViewById(R.id.btn_30_min);
                quickSetButton30M.setOnClickListener(timerFragment);
                // These buttons exist only in the large layout; onClick maps them to 2100, 2400
                // and 3000 seconds.
                Button quickSetButton35M = view.findViewById(R.id.btn_35_min);
                quickSetButton35M.setOnClickListener(timerFragment);
                Button quickSetButton40M = view.findViewById(R.id.btn_40_min);
                quickSetButton40M.setOnClickListener(timerFragment);
                Button quickSetButton45M = view.findViewById(R.id.btn_45_min);
                quickSetButton45M.setOnClickListener(timerFragment);
                Button quickSetButton50M = view.findViewById(R.id.btn_50_min);
                quickSetButton50M.setOnClickListener(timerFragment);
                Button quickSetButton60M = view.findViewById(R.id.btn_60_min);
                quickSetButton60M.setOnClickListener(timerFragment);
                Button quickSetButton90M = view.findViewById(R.id.btn_90_min);
                quickSetButton90M.setOnClickListener(timerFragment);
                Button quickSetButton2H = view.findViewById(R.id.btn_2_hour);
                quickSetButton2H.setOnClickListener(timerFragment);
                Button quickSetButton3H = view.findViewById(R.id.btn_3_hour);
                quickSetButton3H.setOnClickListener(timerFragment);
                Button quickSetButton5H = view.findViewById(R.id.btn_5_hour);
                quickSetButton5H.setOnClickListener(timerFragment);
                Button quickSetButton6H = view.findViewById(R.id.btn_6_hour);
                quickSetButton6H.setOnClickListener(timerFragment);
                Button quickSetButton8H = view.findViewById(R.id.btn_8_hour);
                quickSetButton8H.setOnClickListener(timerFragment);
                // Same slot labelling as the medium branch. The local names differ, but the
                // arithmetic and slot numbers are identical.
                if (PrefsStore.getPresetCustomOne(timerFragment.getContext()) != 0) {
                    int customHr = PrefsStore.getPresetCustomOne(timerFragment.getContext()) / 3600 % 101,
                                    customMin = PrefsStore.getPresetCustomOne(timerFragment.getContext()) / 60 % 60,
                                    customSec = PrefsStore.getPresetCustomOne(timerFragment.getContext()) % 60;

                    UiHelper.setCustomPresetLabel(customHr, customMin, customSec,
                                                                quickSetButton5H,
                                                                quickSetButton6H,
                                                                quickSetButton8H,
                                                                1);
                }
                if (PrefsStore.getPresetCustomTwo(timerFragment.getContext()) != 0) {
                    int customHr = PrefsStore.getPresetCustomTwo(timerFragment.getContext()) / 3600 % 101,
                                    customMin = PrefsStore.getPresetCustomTwo(timerFragment.getContext()) / 60 % 60,
                                    customSec = PrefsStore.getPresetCustomTwo(timerFragment.getContext()) % 60;
                    UiHelper.setCustomPresetLabel(customHr, customMin, customSec,
                                                                            quickSetButton5H,
                                                                            quickSetButton6H,
                                                                            quickSetButton8H,
                                                                            2);
                }
                if (PrefsStore.getPresetCustomThree(timerFragment.getContext()) != 0) {
                    int customHr = PrefsStore.getPresetCustomThree(timerFragment.getContext()) / 3600 % 101,
                                    customMin = PrefsStore.getPresetCustomThree(timerFragment.getContext()) / 60 % 60,
                                    customSec = PrefsStore.getPresetCustomThree(timerFragment.getContext()) % 60;
                    UiHelper.setCustomPresetLabel(customHr, customMin, customSec,
                                                                            quickSetButton5H,
                                                                            quickSetButton6H,
                                                                            quickSetButton8H,
                                                                            3);
                }
                // Same dismiss hook as the medium branch, restoring the system bar flag.
                timerFragment.localPickDialog.setOnDismissListener(dialog -> timerFragment.updateSystemUi());

            }
            else {
                // Default layout for every other resolution value. It lacks the 16, 17 and 19
                // minute buttons as well as the 35, 40 and 50 minute ones, so those ids never
                // reach onClick from this variant.
                inflater = timerFragment.getActivity().getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_countdown_preset_times, null);
                timerFragment.setDialogBackground(view);
                timerFragment.localPickDialog = new Dialog(timerFragment.getActivity(), android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
                if (timerFragment.localPickDialog.getWindow() != null) {
                    timerFragment.localPickDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    timerFragment.localPickDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }
                timerFragment.localPickDialog.setContentView(view);
                Button quickSetButton15S = view.findViewById(R.id.btn_15_sec);
                quickSetButton15S.setOnClickListener(timerFragment);
                Button quickSetButton30S = view.findViewById(R.id.btn_30_sec);
                quickSetButton30S.setOnClickListener(timerFragment);
                Button quickSetButton45S = view.findViewById(R.id.btn_45_sec);
                quickSetButton45S.setOnClickListener(timerFragment);
                Button quickSetButton1M = view.findViewById(R.id.btn_1_min);
                quickSetButton1M.setOnClickListener(timerFragment);
                Button quickSetButton2M = view.findViewById(R.id.btn_2_min);
                quickSetButton2M.setOnClickListener(timerFragment);
                Button quickSetButton3M = view.findViewById(R.id.btn_3_min);
                quickSetButton3M.setOnClickListener(timerFragment);
                Button quickSetButton4M = view.findViewById(R.id.btn_4_min);
                quickSetButton4M.setOnClickListener(timerFragment);
                Button quickSetButton5M = view.findViewById(R.id.btn_5_min);
                quickSetButton5M.setOnClickListener(timerFragment);
                Button quickSetButton6M = view.findViewById(R.id.btn_6_min);
                quickSetButton6M.setOnClickListener(timerFragment);
                Button quickSetButton7M = view.findViewById(R.id.btn_7_min);
                quickSetButton7M.setOnClickListener(timerFragment);
                Button quickSetButton8M = view.findViewById(R.id.btn_8_min);
                quickSetButton8M.setOnClickListener(timerFragment);
                Button quickSetButton9M = view.findViewById(R.id.btn_9_min);
                quickSetButton9M.setOnClickListener(timerFragment);
                Button quickSetButton10M = view.findViewById(R.id.btn_10_min);
                quickSetButton10M.setOnClickListener(timerFragment);
                Button quickSetButton11M = view.findViewById(R.id.btn_11_min);
                quickSetButton11M.setOnClickListener(timerFragment);
                Button quickSetButton12M = view.findViewById(R.id.btn_12_min);
                quickSetButton12M.setOnClickListener(timerFragment);
                Button quickSetButton13M = view.findViewById(R.id.btn_13_min);
                quickSetButton13M.setOnClickListener(timerFragment);
                Button quickSetButton14M = view.findViewById(R.id.btn_14_min);
                quickSetButton14M.setOnClickListener(timerFragment);
                Button quickSetButton15M = view.findViewById(R.id.btn_15_min);
                quickSetButton15M.setOnClickListener(timerFragment);
                Button quickSetButton18M = view.findViewById(R.id.btn_18_min);
                quickSetButton18M.setOnClickListener(timerFragment);
                Button quickSetButton20M = view.findViewById(R.id.btn_20_min);
                quickSetButton20M.setOnClickListener(timerFragment);
                Button quickSetButton25M = view.findViewById(R.id.btn_25_min);
                quickSetButton25M.setOnClickListener(timerFragment);
                Button quickSetButton30M = view.findViewById(R.id.btn_30_min);
                quickSetButton30M.setOnClickListener(timerFragment);
                Button quickSetButton45M = view.findViewById(R.id.btn_45_min);
                quickSetButton45M.setOnClickListener(timerFragment);
                Button quickSetButton60M = view.findViewById(R.id.btn_60_min);
                quickSetButton60M.setOnClickListener(timerFragment);
                Button quickSetButton90M = view.findViewById(R.id.btn_90_min);
                quickSetButton90M.setOnClickListener(timerFragment);
                Button quickSetButton2H = view.findViewById(R.id.btn_2_hour);
                quickSetButton2H.setOnClickListener(timerFragment);
                Button quickSetButton3H = view.findViewById(R.id.btn_3_hour);
                quickSetButton3H.setOnClickListener(timerFragment);
                Button quickSetButton5H = view.findViewById(R.id.btn_5_hour);
                quickSetButton5H.setOnClickListener(timerFragment);
                Button quickSetButton6H = view.findViewById(R.id.btn_6_hour);
                quickSetButton6H.setOnClickListener(timerFragment);
                Button quickSetButton8H = view.findViewById(R.id.btn_8_hour);
                quickSetButton8H.setOnClickListener(timerFragment);
                // Slot handling repeats the other two branches: 0 leaves the hour button's label,
                // and any other value relabels it for onClick to use.
                if (PrefsStore.getPresetCustomOne(timerFragment.getContext()) != 0) {
                    int customHr = PrefsStore.getPresetCustomOne(timerFragment.getContext()) / 3600 % 101,
                                customMin = PrefsStore.getPresetCustomOne(timerFragment.getContext()) / 60 % 60,
                                customSec = PrefsStore.getPresetCustomOne(timerFragment.getContext()) % 60;
                    UiHelper.setCustomPresetLabel(customHr, customMin, customSec,
                                                                quickSetButton5H,
                                                                quickSetButton6H,
                                                                quickSetButton8H,
                                                                1);
                }
                if (PrefsStore.getPresetCustomTwo(timerFragment.getContext()) != 0) {
                    int customHr = PrefsStore.getPresetCustomTwo(timerFragment.getContext()) / 3600 % 101,
                                customMin = PrefsStore.getPresetCustomTwo(timerFragment.getContext()) / 60 % 60,
                                customSec = PrefsStore.getPresetCustomTwo(timerFragment.getContext()) % 60;
                    UiHelper.setCustomPresetLabel(customHr, customMin, customSec,
                                                                            quickSetButton5H,
                                                                            quickSetButton6H,
                                                                            quickSetButton8H,
                                                                            2);
                }
                if (PrefsStore.getPresetCustomThree(timerFragment.getContext()) != 0) {
                    int customHr = PrefsStore.getPresetCustomThree(timerFragment.getContext()) / 3600 % 101,
                                customMin = PrefsStore.getPresetCustomThree(timerFragment.getContext()) / 60 % 60,
                                customSec = PrefsStore.getPresetCustomThree(timerFragment.getContext()) % 60;
                    UiHelper.setCustomPresetLabel(customHr, customMin, customSec,
                                                                            quickSetButton5H,
                                                                            quickSetButton6H,
                                                                            quickSetButton8H,
                                                                            3);
                }
                // The default variant also restores the system bar flag on dismiss.
                timerFragment.localPickDialog.setOnDismissListener(dialog -> timerFragment.updateSystemUi());
            }
        }
    }
        
    /**
     * Builds, but does not show, the dialog for typing a new countdown time. It holds two
     * alternative inputs: wheel pickers (wheelLayout) and a digit keypad (keypadLayout).
     * Which one is visible follows isTimeStylePro, and the choice is saved each time it is
     * switched.
     */
    public static void showNewTimeDialog(TimerFragment timerFragment) {
        // Without an activity no dialog is built, and nTimeDialog keeps whatever it held before.
        if (timerFragment.getActivity() != null) {
            @SuppressLint("InflateParams") View view = timerFragment.getActivity().getLayoutInflater().inflate(R.layout.dialog_countdown_set_new_time, null);
            // Unlike the preset dialog, this uses a floating dialog theme with a minimum width
            // rather than full screen.
            timerFragment.nTimeDialog = new Dialog(timerFragment.getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
            if (timerFragment.nTimeDialog.getWindow() != null) {
                timerFragment.nTimeDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                timerFragment.nTimeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            timerFragment.nTimeDialog.setContentView(view);
            ConstraintLayout wheelLayout = view.findViewById(R.id.constraint_time_select_style_wheel);
            ConstraintLayout keypadLayout = view.findViewById(R.id.constraint_time_select_style_btn);
            // Wheel ranges are hours 0 to 99 and minutes and seconds 0 to 59. The wheels can
            // therefore produce at most 99 × 3600 + 59 × 60 + 59 = 359999 seconds.
            NumberPicker hourPicker = view.findViewById(R.id.np_hours);
            hourPicker.setMaxValue(99);
            hourPicker.setMinValue(0);
            NumberPicker minPicker = view.findViewById(R.id.np_minutes);
            minPicker.setMaxValue(59);
            minPicker.setMinValue(0);
            NumberPicker secPicker = view.findViewById(R.id.np_seconds);
            secPicker.setMaxValue(59);
            secPicker.setMinValue(0);
            ImageView switchLayoutWheelButton = view.findViewById(R.id.img_switch_layout_wheel);
            // Flips the stored style and swaps which input is visible. The keypad layout has a
            // matching switch button with the same logic, so either button flips the same
            // preference. INVISIBLE rather than GONE keeps the hidden layout's space in the
            // constraint layout.
            switchLayoutWheelButton.setOnClickListener(v -> {
                if (PrefsStore.isTimeStylePro(timerFragment.getContext())) {
                    PrefsStore.setTimeStylePro(false, timerFragment.getContext());
                    keypadLayout.setVisibility(View.INVISIBLE);
                    wheelLayout.setVisibility(View.VISIBLE);
                }
                else {
                    PrefsStore.setTimeStylePro(true, timerFragment.getContext());
                    wheelLayout.setVisibility(View.INVISIBLE);
                    keypadLayout.setVisibility(View.VISIBLE);
                }
            });
            TextView btnCancel = view.findViewById(R.id.dialog_new_timer_cancel);
            // Closes the dialog without saving anything.
            btnCancel.setOnClickListener(v -> {
                if (timerFragment.getContext() != null)
                    UiHelper.hapticClick(timerFragment.getContext());
                timerFragment.nTimeDialog.dismiss();
            });

            TextView btnSave = view.findViewById(R.id.dialog_new_timer_save);
            // Saves the wheel values as the new countdown length. An all-zero choice only shows a
            // toast and leaves the dialog open. Otherwise the text, the stored length, timerState
            // and the service are all moved to the new value, and the dialog closes.
            btnSave.setOnClickListener(v -> {
                if (timerFragment.getContext() != null)
                    UiHelper.hapticClick(timerFragment.getContext());
                int hrs, mins, secs, time;
                if (hourPicker.getValue() == 0 && minPicker.getValue() == 0 && secPicker.getValue() == 0) {
                    Toast toast = Toast.makeText(timerFragment.getContext(), "Please select a valid value for the timer!", Toast.LENGTH_SHORT);
                    // The toast is centred vertically and shifted 144 pixels up from the centre.
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, -144);
                    toast.show();
                } else {
                    hrs = hourPicker.getValue();
                    mins = minPicker.getValue();
                    secs = secPicker.getValue();
                    timerFragment.timeText = String.format(Locale.US, "%02d:%02d:%02d", hrs, mins, secs);
                    timerFragment.timeDisplay.setText(timerFragment.timeText);
                    // Total seconds. For example, 1 h 2 min 3 s gives 2 × 60 + 1 × 3600 + 3 =
                    // 3723, shown as "01:02:03".
                    time = mins * 60 + hrs * 3600 + secs;
                    timerFragment.remainingSeconds = time;
                    // Stores the length for row 1 with state 0, the same call onClick makes for a
                    // preset.
                    timerFragment.db.saveTimer(1, timerFragment.remainingSeconds, 0);
                    timerFragment.timerState = 0;
                    // Sends the reset action to TimerService, as the reset button does for an
                    // active timer.
                    timerFragment.sendTimerReset();
                    timerFragment.nTimeDialog.dismiss();
                }
            });
            TextView hoursAlt = view.findViewById(R.id.txt_ct_alt_hour);
            TextView minutesAlt = view.findViewById(R.id.txt_ct_alt_min);
            TextView secondsAlt = view.findViewById(R.id.txt_ct_alt_sec);
            Button btn1 = view.findViewById(R.id.btn_ct_alt_1);
            Button btn2 = view.findViewById(R.id.btn_ct_alt_2);
            Button btn3 = view.findViewById(R.id.btn_ct_alt_3);
            Button btn4 = view.findViewById(R.id.btn_ct_alt_4);
            Button btn5 = view.findViewById(R.id.btn_ct_alt_5);
            Button btn6 = view.findViewById(R.id.btn_ct_alt_6);
            Button btn7 = view.findViewById(R.id.btn_ct_alt_7);
            Button btn8 = view.findViewById(R.id.btn_ct_alt_8);
            Button btn9 = view.findViewById(R.id.btn_ct_alt_9);
            Button btn0 = view.findViewById(R.id.btn_ct_alt_0);
            Button btnClear = view.findViewById(R.id.btn_ct_alt_clear);
            Button btnReset = view.findViewById(R.id.btn_ct_alt_reset);
            TextView saveBtnAlt = view.findViewById(R.id.dialog_alt_new_timer_save);
            TextView cancelBtnAlt = view.findViewById(R.id.dialog_alt_new_timer_cancel);
            ImageView switchLayoutBtnButton = view.findViewById(R.id.img_switch_layout_btn);
            // The keypad highlight starts on the field that pickerState names. Save, cancel and
            // the reset key all return pickerState to 2 (minutes).
            timerFragment.setDigitColors(timerFragment.pickerState, hoursAlt, minutesAlt, secondsAlt);
            // Minutes open at "02", the value the reset key also restores.
            minutesAlt.setText("02");
            // Tapping a field selects it for keypad entry and restarts at the first digit of its
            // pair.
            hoursAlt.setOnClickListener(v -> {
                timerFragment.pickerState = 1;
                timerFragment.digitState = 1;
                timerFragment.setDigitColors(1, hoursAlt, minutesAlt, secondsAlt);
            });
            minutesAlt.setOnClickListener(v -> {
                timerFragment.pickerState = 2;
                timerFragment.digitState = 1;
                timerFragment.setDigitColors(2, hoursAlt, minutesAlt, secondsAlt);
            });
            secondsAlt.setOnClickListener(v -> {
                timerFragment.pickerState = 3;
                timerFragment.digitState = 1;
                timerFragment.setDigitColors(3, hoursAlt, minutesAlt, secondsAlt);
            });
            // Digit keys pass 0 to 9. The clear key passes 11 and the reset key 12, which
            // setPresetDigit treats as commands rather than digits.
            btn0.setOnClickListener(v -> timerFragment.setPresetDigit(0, hoursAlt, minutesAlt, secondsAlt));
            btn1.setOnClickListener(v -> timerFragment.setPresetDigit(1, hoursAlt, minutesAlt, secondsAlt));
            btn2.setOnClickListener(v -> timerFragment.setPresetDigit(2, hoursAlt, minutesAlt, secondsAlt));
            btn3.setOnClickListener(v -> timerFragment.setPresetDigit(3, hoursAlt, minutesAlt, secondsAlt));
            btn4.setOnClickListener(v -> timerFragment.setPresetDigit(4, hoursAlt, minutesAlt, secondsAlt));
            btn5.setOnClickListener(v -> timerFragment.setPresetDigit(5, hoursAlt, minutesAlt, secondsAlt));
            btn6.setOnClickListener(v -> timerFragment.setPresetDigit(6, hoursAlt, minutesAlt, secondsAlt));
            btn7.setOnClickListener(v -> timerFragment.setPresetDigit(7, hoursAlt, minutesAlt, secondsAlt));
            btn8.setOnClickListener(v -> timerFragment.setPresetDigit(8, hoursAlt, minutesAlt, secondsAlt));
            btn9.setOnClickListener(v -> timerFragment.setPresetDigit(9, hoursAlt, minutesAlt, secondsAlt));
            btnClear.setOnClickListener(v -> timerFragment.setPresetDigit(11, hoursAlt, minutesAlt, secondsAlt));
            btnReset.setOnClickListener(v -> timerFragment.setPresetDigit(12, hoursAlt, minutesAlt, secondsAlt));
            // Keypad cancel returns entry to the first minutes digit, so the next dialog starts
            // there, then closes without saving.
            cancelBtnAlt.setOnClickListener(v -> {
                if (timerFragment.getContext() != null)
                    UiHelper.hapticClick(timerFragment.getContext());
                timerFragment.pickerState = 2;
                timerFragment.digitState = 1;
                timerFragment.nTimeDialog.dismiss();
            });
            saveBtnAlt.setOnClickListener(v -> {
                if (timerFragment.getContext() != null)
                    UiHelper.hapticClick(timerFragment.getContext());
                int hrs, mins, secs, time;
                // Reads back the two-digit texts the keypad built. For "01", "30" and "05" the
                // total is 30 × 60 + 1 × 3600 + 5 = 5405 seconds, and the display shows
                // "01:30:05".
                hrs = Integer.parseInt(hoursAlt.getText().toString());
                mins = Integer.parseInt(minutesAlt.getText().toString());
                secs = Integer.parseInt(secondsAlt.getText().toString());
                // All-zero input only warns, leaving the dialog and the keypad state as they are.
                if (hrs == 0 && mins == 0 && secs == 0) {
                    Toast toast = Toast.makeText(timerFragment.getContext(), "Please select a valid value for the timer!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, -144);
                    toast.show();
                } else {
                    timerFragment.timeText = String.format(Locale.US, "%02d:%02d:%02d", hrs, mins, secs);
                    timerFragment.timeDisplay.setText(timerFragment.timeText);
                    time = mins * 60 + hrs * 3600 + secs;
                    timerFragment.remainingSeconds = time;
                    Log.d("TEST", "timeRemaining = " + timerFragment.remainingSeconds + "   hrs = " + hrs + "   mins = " + mins + "   secs = " + secs);
                    // From here the steps match the wheel's save: store the length for row 1 with
                    // state 0, mark the fragment reset and send the reset action.
                    timerFragment.db.saveTimer(1, timerFragment.remainingSeconds, 0);
                    timerFragment.timerState = 0;
                    timerFragment.sendTimerReset();
                    // Returns keypad entry to the first minutes digit for the next time the dialog
                    // is built.
                    timerFragment.pickerState = 2;
                    timerFragment.digitState = 1;
                    timerFragment.nTimeDialog.dismiss();
                }
            });
            // Mirror of the wheel layout's switch button; both flip the same stored style.
            switchLayoutBtnButton.setOnClickListener(v -> {
                if (PrefsStore.isTimeStylePro(timerFragment.getContext())) {
                    PrefsStore.setTimeStylePro(false, timerFragment.getContext());
                    keypadLayout.setVisibility(View.INVISIBLE);
                    wheelLayout.setVisibility(View.VISIBLE);
                }
                else {
                    PrefsStore.setTimeStylePro(true, timerFragment.getContext());
                    wheelLayout.setVisibility(View.INVISIBLE);
                    keypadLayout.setVisibility(View.VISIBLE);
                }
            });
        
            // Initial visibility follows the saved style: true shows the keypad, false shows the
            // wheels.
            if (PrefsStore.isTimeStylePro(timerFragment.getContext())) {
                wheelLayout.setVisibility(View.INVISIBLE);
                keypadLayout.setVisibility(View.VISIBLE);
            } else {
                keypadLayout.setVisibility(View.INVISIBLE);
                wheelLayout.setVisibility(View.VISIBLE);
            }
            // Closing the dialog in any way reapplies the system bar flag.
            timerFragment.nTimeDialog.setOnDismissListener(dialog -> timerFragment.updateSystemUi());
        }
    }

    /**
     * Keypad state machine. Digits fill the selected field two at a time: the first becomes "0d",
     * and the second shifts the earlier digit left. Selection then moves from hours to minutes to
     * seconds and back to hours. Example starting on the first minutes digit: 4 gives "04" with
     * digitState 2; 5 takes the '4' at index 1, gives "45" and moves to the first seconds digit.
     * Code 11 clears only the selected field, and 12 restores 00:02:00 with minutes selected.
     */
    public final void setPresetDigit(int num, TextView hourText, TextView minText, TextView secText) {
        // The two command codes are handled before any digit logic, so they never reach the
        // digit-writing branches.
        if ((num == 11) || (num == 12)) {
            // Clear leaves digitState untouched. If digitState is 2, the next digit completes a
            // pair using the cleared "0": "00" followed by 7 becomes "07".
            if (num == 11) {
                if (pickerState == 1)
                    hourText.setText("00");
                else if (pickerState == 2)
                    minText.setText("00");
                else if (pickerState == 3)
                    secText.setText("00");
            } else {
                // Reset returns both state fields to their defaults and repaints the highlight on
                // minutes.
                digitState = 1;
                pickerState = 2;
                hourText.setText("00");
                minText.setText("02");
                secText.setText("00");
                setDigitColors(pickerState, hourText, minText, secText);
            }
        } else {
            if (pickerState == 1) {
                 if (digitState == 1) {
                     // "%s%d" with 0 and num gives a leading zero, so num 7 produces "07".
                     hourText.setText(String.format(Locale.US, "%s%d", 0, num));
                     digitState = 2;
                 }
                 else if (digitState == 2) {
                     // charAt(1) is the digit typed first, so "07" followed by 3 becomes "73". The
                     // field must already hold at least two characters here.
                     hourText.setText(String.format(Locale.US, "%s%d", hourText.getText().toString().charAt(1), num));
                     // Completing the hours pair moves selection to minutes, and the highlight
                     // follows.
                     digitState = 1;
                     pickerState = 2;
                     setDigitColors(pickerState, hourText, minText, secText);
                 }
             }
            else if (pickerState == 2) {
                if (digitState == 1) {
                    minText.setText(String.format(Locale.US, "%s%d", 0, num));
                    digitState = 2;
                }
                else if (digitState == 2) {
                    minText.setText(String.format(Locale.US, "%s%d", minText.getText().toString().charAt(1), num));
                    digitState = 1;
                    // Completing the minutes pair moves selection to seconds.
                    pickerState = 3;
                    setDigitColors(pickerState, hourText, minText, secText);
                }
            }
            else if (pickerState == 3) {
                if (digitState == 1) {
                    secText.setText(String.format(Locale.US, "%s%d", 0, num));
                    digitState = 2;
                }
                else if (digitState == 2) {
                    secText.setText(String.format(Locale.US, "%s%d", secText.getText().toString().charAt(1), num));
                    digitState = 1;
                    // Completing the seconds pair wraps back to hours, so further digits overwrite
                    // the hour field.
                    pickerState = 1;
                    setDigitColors(pickerState, hourText, minText, secText);
                }
            }
        }
    }

    /**
     * Highlights one of the three keypad fields: 1 hours, 2 minutes, 3 seconds. The chosen field
     * turns amber and the other two white. Any other state value leaves all colours unchanged.
     */
    public final void setDigitColors(int state, TextView hourViews, TextView minuteViews, TextView secondViews){
        int focusedColor = Color.parseColor("#FFCC33");
        int defaultColor = Color.parseColor("#FFFFFF");
        switch (state) {
            case 1:
                hourViews.setTextColor(focusedColor);
                minuteViews.setTextColor(defaultColor);
                secondViews.setTextColor(defaultColor);
                break;
            case 2:
                hourViews.setTextColor(defaultColor);
                minuteViews.setTextColor(focusedColor);
                secondViews.setTextColor(defaultColor);
                break;
            case 3:
                hourViews.setTextColor(defaultColor);
                minuteViews.setTextColor(defaultColor);
                secondViews.setTextColor(focusedColor);
                break;
        }
    }

    /**
     * Asks TimerService to reset by handing TimeUtils.dispatchService the reset action name.
     * Nothing is sent while the fragment is detached.
     */
    public final void sendTimerReset() {
        if (getContext() != null) {
            Intent intent = new Intent(getContext(), TimerService.class);
            TimeUtils.dispatchService(intent, "com_caltalia_pro_reset_timer_service", this, intent);
        }
    }

    /**
     * Stops TimerService through an explicit intent; it is skipped while detached. The reset
     * button sends the reset action first and then calls this.
     */
    public final void stopTimerService() {
        if (getContext() != null) {
            Intent intent = new Intent(getContext(), TimerService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().stopService(intent);
            } else {
                getContext().stopService(intent);
            }
        }
    }

    /**
     * Vibrates, then animates the countdown controls to match timerState. Running (2) turns the
     * main button into a pause icon and fades out and disables the add and preset buttons. Paused
     * (1) and reset (0) restore the start icon and bring those buttons back at alpha 0.35,
     * enabled. Any other value only vibrates.
     */
    public final void updateStartButton() {
        vibrate();
        if(timerState == 2){
            // The icon is swapped at the end of a 200 ms tilt to 5 degrees and shrink to 95
            // percent, then the button eases back to normal over 300 ms.
            startStopButton.animate().rotation(5).scaleX(0.95f).scaleY(0.95f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @SuppressLint("UseCompatLoadingForDrawables")
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    startStopButton.setImageResource(R.drawable.pause_350);
                    startStopButton.animate().rotation(0)
                            .scaleX(1).scaleY(1)
                            .setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            animation.removeListener(this);
                        }
                    });
                }
            });
            // The fade takes 1 s and only then sets INVISIBLE, but the buttons are disabled right
            // away below, so they cannot be tapped during the fade.
            addButton.animate().alpha(0).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    addButton.setVisibility(View.INVISIBLE);
                }
            });
            presetButton.animate().alpha(0).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    presetButton.setVisibility(View.INVISIBLE);
                }
            });
            presetButton.setEnabled(false);
            addButton.setEnabled(false);
        }
        else  if (timerState == 0 || timerState == 1){
            if(timerState == 1) {
                startStopButton.animate().rotation(5).scaleX(0.95f).scaleY(0.95f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @SuppressLint("UseCompatLoadingForDrawables")
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        startStopButton.setImageResource(R.drawable.start_350);
                        startStopButton.animate().rotation(0)
                                .scaleX(1).scaleY(1)
                                .setDuration(300).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                animation.removeListener(this);
                            }
                        });
                    }
                });
            }
            else {
                // Coming from reset, the button dips to alpha 0.25 over 300 ms, swaps to the start
                // icon and returns to full alpha, instead of the tilt used when coming from pause.
                startStopButton.animate().alpha(0.25f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @SuppressLint("UseCompatLoadingForDrawables")
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        startStopButton.setImageResource(R.drawable.start_350);
                        startStopButton.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                animation.removeListener(this);
                            }
                        });
                    }
                });
            }
            // VISIBLE is set before the fade-in because the running branch leaves these buttons
            // INVISIBLE at alpha 0.
            addButton.setVisibility(View.VISIBLE);
            addButton.animate().alpha(0.35f).setDuration(600).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
            presetButton.setVisibility(View.VISIBLE);
            presetButton.animate().alpha(0.35f).setDuration(600).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
            addButton.setEnabled(true);
            presetButton.setEnabled(true);
        }
    }

    /**
     * Formats remainingSeconds as three fields on the countdown display; 3725 seconds gives
     * "01:02:05". The hour part comes from TimeUtils.splitUnit with 3600 and 101, the same modulus
     * the preset dialog applies to custom slots.
     */
    public final void updateTimerText() {
        timeText = String.format(Locale.US,
                "%02d:%02d:%02d",
                TimeUtils.splitUnit(remainingSeconds, 3600, 101), // Hours part
                TimeUtils.splitUnit(remainingSeconds, 60, 60),   // Minutes part
                remainingSeconds % 60); // Seconds part

        timeDisplay.setText(timeText);
    }

    /**
     * Shows the first phase of an interval set with a non-zero duration, checked in the order
     * warm-up, high, low, together with the set name, phase label, sets and cycles. If all three
     * durations are 0, nothing on screen changes. A duration whose hour part is 0 appears as mm:ss
     * (90 gives "01:30"); otherwise it appears as hh:mm:ss (3700 gives "01:01:40").
     */
    public final void showIntervalInfo(IntervalData currentInterval) {
        if (currentInterval.warmUpDuration != 0) {
            iTLabel.setText(currentInterval.name);
            // The hour test divides by 3600 and takes modulo 24, and its result chooses between
            // the two-field and three-field formats.
            if ((currentInterval.warmUpDuration/3600 % 24) == 0)
                iTTimeDisplay.setText(String.format(Locale.US,
                        "%02d:%02d", TimeUtils.splitUnit(currentInterval.warmUpDuration, 60, 60),
                        currentInterval.warmUpDuration % 60));
            else
                iTTimeDisplay.setText(String.format(Locale.US,
                        "%02d:%02d:%02d", TimeUtils.splitUnit(currentInterval.warmUpDuration, 3600, 24),
                        TimeUtils.splitUnit(currentInterval.warmUpDuration, 60, 60),
                        currentInterval.warmUpDuration % 60));
            // Warm-up uses a fixed label, while the other phases use their stored names.
            itNameDisplay.setText("Warm Up");
            itSetsDisplay.setText(String.valueOf(currentInterval.sets));
            itCyclesDisplay.setText(String.valueOf(currentInterval.cycles));
        }
        else if (currentInterval.highDuration != 0) {
            // Reached only when the warm-up duration is 0.
            iTLabel.setText(currentInterval.name);
            if ((currentInterval.highDuration/3600 % 24) == 0)
                iTTimeDisplay.setText(String.format(Locale.US,
                        "%02d:%02d", TimeUtils.splitUnit(currentInterval.highDuration, 60, 60),
                        currentInterval.highDuration % 60));
            else
                iTTimeDisplay.setText(String.format(Locale.US,
                        "%02d:%02d:%02d", TimeUtils.splitUnit(currentInterval.highDuration, 3600, 24),
                        TimeUtils.splitUnit(currentInterval.highDuration, 60, 60),
                        currentInterval.highDuration % 60));
            itNameDisplay.setText(currentInterval.highName);
            itSetsDisplay.setText(String.valueOf(currentInterval.sets));
            itCyclesDisplay.setText(String.valueOf(currentInterval.cycles));
        }
        else if (currentInterval.lowDuration != 0) {
            // Reached only when the warm-up and high durations are both 0.
            iTLabel.setText(currentInterval.name);
            if ((currentInterval.lowDuration/3600 % 24) == 0)
                iTTimeDisplay.setText(String.format(Locale.US,
                        "%02d:%02d", TimeUtils.splitUnit(currentInterval.lowDuration, 60, 60),
                        currentInterval.lowDuration % 60));
            else
                iTTimeDisplay.setText(String.format(Locale.US,
                        "%02d:%02d:%02d", TimeUtils.splitUnit(currentInterval.lowDuration, 3600, 24),
                        TimeUtils.splitUnit(currentInterval.lowDuration, 60, 60),
                        currentInterval.lowDuration % 60));
            itNameDisplay.setText(currentInterval.lowName);
            itSetsDisplay.setText(String.valueOf(currentInterval.sets));
            itCyclesDisplay.setText(String.valueOf(currentInterval.cycles));
        }
    }

    /**
     * Interval counterpart of updateTimerText. It always shows three fields and passes 24 instead
     * of 101 as the hour argument, so 3725 gives "01:02:05".
     */
    public final void updateIntervalTimeText() {
        timeText = String.format(Locale.US,
                "%02d:%02d:%02d",
                TimeUtils.splitUnit(remainingSeconds, 3600, 24),
                TimeUtils.splitUnit(remainingSeconds, 60, 60),
                remainingSeconds % 60);
        iTTimeDisplay.setText(timeText);
    }

    /**
     * Vibrates and animates the interval controls for timerState. Running swaps start for pause,
     * fades out and disables the list button, and gives the edit button its done icon; that
     * button's click handler resets the interval whenever the stored state is not 0. Paused only
     * swaps the icon back and returns early. Reset restores the start icon, shows the list button
     * at full alpha and restores the edit icon.
     */
    public final void updateIntervalButtons() {
        vibrate();
        if (timerState == 2) {
            // Disabled right away, while the fade below takes 1 s.
            showListButton.setEnabled(false);
            startResetButton.animate().rotation(5).scaleX(0.95f).scaleY(0.95f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @SuppressLint("UseCompatLoadingForDrawables")
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    startResetButton.setImageResource(R.drawable.pause_350);
                    startResetButton.animate().rotation(0)
                            .scaleX(1).scaleY(1)
                            .setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            animation.removeListener(this);
                        }
                    });
                }
            });
            showListButton.animate().alpha(0).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    showListButton.setVisibility(View.INVISIBLE);
                }
            });
            iTEditButton.setImageResource(R.drawable.interval_done);
        }
        else if (timerState == 0 || timerState == 1) {
            if (timerState == 1) {
                startResetButton.animate().rotation(5).scaleX(0.95f).scaleY(0.95f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @SuppressLint("UseCompatLoadingForDrawables")
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        startResetButton.setImageResource(R.drawable.start_350);
                        startResetButton.animate().rotation(0)
                                .scaleX(1).scaleY(1)
                                .setDuration(300).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                animation.removeListener(this);
                            }
                        });
                    }
                });
                // Returning here keeps the list button hidden and disabled and the done icon in
                // place while paused; only a reset restores them.
                return;
            }
            else {
                startResetButton.animate().alpha(0.25f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @SuppressLint("UseCompatLoadingForDrawables")
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        startResetButton.setImageResource(R.drawable.start_350);
                        startResetButton.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                animation.removeListener(this);
                            }
                        });
                    }
                });
            }
            // Shown before fading in because the running branch left it INVISIBLE at alpha 0.
            showListButton.setVisibility(View.VISIBLE);
            showListButton.animate().alpha(1).setDuration(600).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
            showListButton.setEnabled(true);
            iTEditButton.setImageResource(R.drawable.interval_edit);
        }
    }

    /**
     * Applies the system bar look from the preferences: low-profile when dimming is on, fully
     * visible otherwise. Both dialogs call it on dismiss.
     */
    public final void updateSystemUi() {
        if (getActivity() != null) {
            if (PrefsStore.isDimSystemBars(getActivity())) {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
            else
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Loads the alert sound URI for countdown row 1 into the static
     * AlertSettings.settingsAlertSoundUri. It reads column index 5 of ct_ta by position, so it
     * depends on the table's column order. The built-in soft alert resource is used only when the
     * cursor is null. The database handle is closed before returning.
     */
    public final void loadAlertSound() {
        SQLiteDatabase db = this.db.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from ct_ta where ct_id = 1", null);
        String sound = "android.resource://com.caltalia.alarmtimer.pro/raw/alert_soft";
        try {
            if (cursor != null) {
                cursor.moveToFirst();
                sound = cursor.getString(5);
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        db.close();
        AlertSettings.settingsAlertSoundUri = Uri.parse(sound);
    }

    /**
     * Brings the countdown UI in line with timerState. Only in state 0 does it reload the length
     * from row 1, store state 0, refresh the text, unregister the receiver and, once per run as
     * guarded by stopped, stop TimerService. In every state it animates the buttons, so after a
     * start or a pause it only updates them.
     */
    public final void resetTimer() {
        if (timerState == 0) {
            remainingSeconds = db.getTimerLength(1);
            db.setTimerState(1, 0);
            updateTimerText();
            updateStartButton();
            unregisterTimerReceiver(getContext());
            // When stopped is already true, as after the reset button stopped the service itself,
            // the service is not stopped a second time.
            if (!stopped) {
                stopTimerService();
                stopped = true;
            }
        } else {
            updateStartButton();
        }
    }

    /**
     * Creates and registers the countdown receiver once. ShowTimerTime only updates the text,
     * while ShowTimerState also carries the timer state.
     */
    public final void registerTimerReceiver() {
        if (timerReceiver == null) {
            timerReceiver = new BroadcastReceiver() {
                @SuppressWarnings("deprecation")
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction() == null)
                        return;
                    // compareTo returning 0 means an exact string match on the action.
                    if (intent.getAction().compareTo("ShowTimerTime") == 0) {
                        timeText = intent.getStringExtra("currentTime");
                        timeDisplay.setText(timeText);
                    }
                    else if (intent.getAction().compareTo("ShowTimerState") == 0) {
                        timeText = intent.getStringExtra("currentTime");
                        timeDisplay.setText(timeText);
                        // The state arrives as a string. A missing extra counts as 0 (reset), and
                        // Integer.parseInt throws on non-numeric text.
                        String timerStateParam = intent.getStringExtra("timerState");
                        int state = 0;
                        if (timerStateParam != null) {
                            state = Integer.parseInt(timerStateParam);
                        }
                        // State 4 changes nothing beyond the text; any other value becomes
                        // timerState.
                        if (state != 4) {
                            timerState = state;
                            stopped = true;
                            if (state == 0) {
                                // On reset the receiver reloads the length and writes state 0, the
                                // remaining seconds and ct_cu_lo_re 0 into row 1 with raw SQL. It
                                // then removes itself and refreshes the text and buttons.
                                remainingSeconds = db.getTimerLength(1);
                                SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
                                String sql = "UPDATE ct_ta set ct_ti_state" + " = '" + 0 + "', " +
                                        "ct_se_re" + " = '" + remainingSeconds + "', " +
                                        "ct_cu_lo_re" + " = '" + 0 + "'" +
                                        " where " + "ct_id" + " = " + 1;
                                sqLiteDatabase.execSQL(sql);
                                sqLiteDatabase.close();
                                // Unregistering from inside onReceive clears timerReceiver, so the
                                // next start builds a fresh receiver.
                                unregisterTimerReceiver(context);
                                updateTimerText();
                            }
                            updateStartButton();
                            // stopped ends up false, so a later resetTimer in state 0 will stop
                            // the service again.
                            stopped = false;
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("ShowTimerTime");
            filter.addAction("ShowTimerState");
            // Registration needs a context. LocalBroadcastManager delivers only broadcasts sent
            // within the app process.
            if (getContext() != null) {
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(timerReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the countdown receiver and clears the field. An IllegalArgumentException is
     * printed and leaves the field set. The caller supplies the context; when called from
     * onReceive, that is the receiving context.
     */
    public final void unregisterTimerReceiver(Context context) {
        if (timerReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(timerReceiver);
                timerReceiver = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Gives a 50 ms pulse, only when the haptic preference is on, the fragment is attached and the
     * device reports a vibrator.
     */
    public final void vibrate() {
        if (getActivity() != null) {
            if (PrefsStore.isHapEnabled(getContext())) {
                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    if (vibrator.hasVibrator()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Devices before API 26 use the older duration-only call.
                            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                        } else {
                            vibrator.vibrate(50);
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the countdown views in rootView and wires their listeners. It must run after the
     * countdown layout is inflated, and onStart calls it again after a type switch so the new
     * views get listeners.
     */
    public final void initTimerViews() {
        startStopButton = rootView.findViewById(R.id.img_CT_start_stop);
        resetButton = rootView.findViewById(R.id.img_CT_reset);
        addButton = rootView.findViewById(R.id.img_CT_add_new);
        presetButton = rootView.findViewById(R.id.img_CT_preset);
        timeDisplay = rootView.findViewById(R.id.txt_CT_time_display);
        // The preset dialog is built when the 125 ms spin starts and shown when it ends, so
        // localPickDialog exists by the time show is called.
        presetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getContext() != null)
                    UiHelper.hapticClick(getContext());
                    presetButton.animate().rotation(-90f).scaleY(1.1f).scaleX(1.1f).setDuration(125).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        showPresetDialog(TimerFragment.this);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        localPickDialog.show();
                        presetButton.animate().rotation(0).scaleY(1).scaleX(1).setDuration(150).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                animation.removeListener(this);
                            }
                        });
                    }
                });
            }
        });
        // Same pattern for the new-time dialog, with a 150 ms spin in the opposite direction.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getContext() != null)
                    UiHelper.hapticClick(getContext());
                    addButton.animate().rotation(90).scaleY(1.1f).scaleX(1.1f).setDuration(150).setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        showNewTimeDialog(TimerFragment.this);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        nTimeDialog.show();
                        addButton.animate().rotation(0).scaleY(1).scaleX(1).setDuration(200).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                animation.removeListener(this);
                            }
                        });
                    }
                });
            }
        });
        // Start or pause, decided by the state stored in row 1 rather than by timerState. When not
        // running, it picks the start point (the length for state 0, the paused seconds for state
        // 1) and sends it as time_remaining with the start action; any other stored state sends
        // the current remainingSeconds. It then registers for updates, clears stopped, animates
        // through resetTimer and reloads the alert sound.
        startStopButton.setOnClickListener(v -> {
            if (db.getTimerState(1) != 2) {
                timerState = 2;
                if (db != null && getContext() != null) {
                    int state = db.getTimerState(1);
                    if (state == 0) {
                        remainingSeconds = db.getTimerLength(1);
                    } else if (state == 1) {
                        remainingSeconds = db.getPausedSeconds(1);
                    }
                    Intent countdownIntent = new Intent(getContext(), TimerService.class);
                    countdownIntent.putExtra("time_remaining", remainingSeconds);
                    TimeUtils.dispatchService(countdownIntent, "com_caltalia_pro_start_timer_service", this, countdownIntent);
                }
                registerTimerReceiver();
                stopped = false;
                // timerState is 2 here, so resetTimer only runs the running-state animation.
                resetTimer();
                loadAlertSound();
            } else {
                // Pause sets timerState to 1 and sends the pause action; resetTimer then only
                // animates back to the start icon.
                timerState = 1;
                if (getContext() != null) {
                    Intent countdownIntent = new Intent(getContext(), TimerService.class);
                    TimeUtils.dispatchService(countdownIntent, "com_caltalia_pro_pause_timer_service", this, countdownIntent);
                }
                resetTimer();
            }
        });
        // Reset. For a running or paused timer, it sends the reset action, stops the service and
        // sets stopped, so resetTimer will not stop it again. If the timer is already reset,
        // resetTimer stops the service only while stopped is still false. Either way the length
        // reloads, and the display and reset icon animate.
        resetButton.setOnClickListener(v -> {
            if (getContext() != null)
                UiHelper.hapticClick(getContext());
            if (timerState != 0) {
                sendTimerReset();
                stopTimerService();
                stopped = true;
            }
            timerState = 0;
            resetTimer();
            // The display shrinks and fades out, and ClearTextListener takes over when that
            // finishes.
            timeDisplay.animate().scaleX(0.94f).scaleY(0.88f).alpha(0).setDuration(300).setListener(new ClearTextListener(this));
            // A 350 ms quarter turn of the reset icon, with RotateResetListener attached.
            resetButton.animate().rotation(90).setDuration(350).setListener(new RotateResetListener(this));
        });
    }

    /**
     * Interval twin of unregisterTimerReceiver, with the same exception handling and nulling of
     * the field.
     */
    public final void unregisterIntervalReceiver(Context context) {
        if (iTReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(iTReceiver);
                iTReceiver = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up the interval views and wires their listeners. The edit, start, back and forward
     * handlers decide by PrefsStore.getCountdownTimerState, not by timerState.
     */
    public final void initIntervalViews() {
        iTLabel = rootView.findViewById(R.id.txt_show_it_name);
        iTTimeDisplay = rootView.findViewById(R.id.txt_IT_time_display);
        itNameDisplay = rootView.findViewById(R.id.txt_show_name);
        itSetsDisplay = rootView.findViewById(R.id.txt_it_sets);
        itCyclesDisplay = rootView.findViewById(R.id.txt_it_cycles);
        showListButton = rootView.findViewById(R.id.img_show_it_list);
        iTEditButton = rootView.findViewById(R.id.img_edit_it);
        startResetButton = rootView.findViewById(R.id.img_IT_start_stop);
        backButton = rootView.findViewById(R.id.img_go_back);
        forwardButton = rootView.findViewById(R.id.img_go_forward);
        showListButton.setOnClickListener(view -> {
            vibrate();
            Intent intent = new Intent(getContext(), IntervalTimerListsActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the list activity by
            // finishing the activities above it, instead of stacking a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });
        iTEditButton.setOnClickListener(view -> {
            vibrate();
            // With the interval reset, this opens the editor for the current set. Otherwise the
            // same button sends the reset action and redraws the reset display.
            if (PrefsStore.getCountdownTimerState(getContext()) == 0) {
                Intent intent = new Intent(getContext(), IntervalAddEditActivity.class);
                intent.putExtra("Interval_Id", iTindex);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                timerState = 0;
                if (getContext() != null) {
                    Intent intent = new Intent(getContext(), IntervalService.class);
                    TimeUtils.dispatchService(intent, "com_caltalia_pro_reset_interval_service", this, intent);
                }
                updateIntervalDisplay();
            }
        });
        startResetButton.setOnClickListener(view -> {
            // Any state other than running starts the interval, passing iTindex as it_index;
            // running pauses it.
            if (PrefsStore.getCountdownTimerState(getContext()) != 2) {
                timerState = 2;
                if (getContext() != null) {
                    Intent intent = new Intent(getContext(), IntervalService.class);
                    intent.putExtra("it_index", iTindex);
                    TimeUtils.dispatchService(intent, "com_caltalia_pro_start_interval_service", this, intent);
                }
                registerIntervalReceiver();
                stopped = false;
                updateIntervalDisplay();
            } else {
                if (PrefsStore.getCountdownTimerState(getContext()) == 2) {
                    timerState = 1;
                    if (getContext() != null) {
                        Intent intent = new Intent(getContext(), IntervalService.class);
                        TimeUtils.dispatchService(intent, "com_caltalia_pro_pause_interval_service", this, intent);
                    }
                    updateIntervalDisplay();
                }
            }
        });
        // Back and forward are ignored while the interval is reset. They send the service action
        // but change none of the fragment's own state.
        backButton.setOnClickListener(view -> {
            if (PrefsStore.getCountdownTimerState(getContext()) != 0) {
                vibrate();
                if (getContext() != null) {
                    Intent intent = new Intent(getContext(), IntervalService.class);
                    TimeUtils.dispatchService(intent, "com_caltalia_pro_interval_back", this, intent);
                }
            }
        });
        forwardButton.setOnClickListener(view -> {
            if (PrefsStore.getCountdownTimerState(getContext()) != 0) {
                vibrate();
                if (getContext() != null) {
                    Intent intent = new Intent(getContext(), IntervalService.class);
                    TimeUtils.dispatchService(intent, "com_caltalia_pro_interval_forward", this, intent);
                }
            }
        });
    }

    /**
     * Redraws the interval screen for timerState. Active states only animate the buttons. Reset
     * shows the high phase of the set at the stored interval index (highDuration 30 gives "00:30")
     * with sets "1/N", then stops IntervalService and unregisters once, guarded by stopped.
     */
    public final void updateIntervalDisplay() {
        if (timerState != 0) {
            updateIntervalButtons();
        } else {
            // Reads the stored index directly; when reset, onResume sets iTindex from that same
            // index.
            IntervalData intervalData = db.getIntervalById(PrefsStore.getIntervalIndex(getContext()));
            remainingSeconds = intervalData.highDuration;
            if ((remainingSeconds/3600 % 24) == 0)
                timeText = String.format(Locale.US,
                        "%02d:%02d", TimeUtils.splitUnit(remainingSeconds, 60, 60),
                        remainingSeconds%60);
            else 
                timeText = String.format(Locale.US,
                        "%02d:%02d:%02d", remainingSeconds/3600%24,
                        TimeUtils.splitUnit(remainingSeconds, 60, 60),
                        remainingSeconds%60);
            iTTimeDisplay.setText(timeText);
            itNameDisplay.setText(intervalData.highName);
            // The set counter starts at "1/" followed by the total, so 3 sets shows "1/3".
            itSetsDisplay.setText(String.format(Locale.US, "1/%d", intervalData.sets));
            itCyclesDisplay.setText(String.valueOf(intervalData.cycles));
            updateIntervalButtons();
            if (!stopped) {
                if (getContext() != null) {
                    Intent intent = new Intent(getContext(), IntervalService.class);
                    getContext().stopService(intent);
                }
                unregisterIntervalReceiver(getContext());
                stopped = true;
            }
        }
    }

    /**
     * Creates and registers the interval receiver once. ShowIntervalTime updates the time.
     * ShowIntervalState also carries the state as a string. ShowIntervalData refills the time,
     * phase name, set and cycle from extras.
     */
    public final void registerIntervalReceiver() {
        if (iTReceiver == null) {
            iTReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction() == null)
                        return;
                    if (intent.getAction().compareTo("ShowIntervalTime") == 0) {
                        timeText = intent.getStringExtra("currentItTime");
                        iTTimeDisplay.setText(timeText);
                    } else if (intent.getAction().compareTo("ShowIntervalState") == 0) {
                        timeText = intent.getStringExtra("currentItTime");
                        iTTimeDisplay.setText(timeText);
                        String intervalStateParam = intent.getStringExtra("intervalState");
                        int state = 0;
                        if (intervalStateParam != null) {
                            state = Integer.parseInt(intervalStateParam);
                        }
                        // As with the countdown, state 4 leaves everything but the text untouched.
                        if (state != 4) {
                            timerState = state;
                            stopped = true;
                            if (state == 0) {
                                // On reset the stored state becomes 0, and remainingSeconds is
                                // saved as ct_seconds_remaining, the key onResume reads for a
                                // paused interval. The receiver then removes itself.
                                TimeUtils.putInt(context, "countdown_timer_state", 0);
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                editor.putLong("ct_seconds_remaining", remainingSeconds);
                                editor.apply();
                                unregisterIntervalReceiver(context);
                                updateIntervalTimeText();
                            }
                            updateIntervalButtons();
                            // stopped ends up false after each handled state.
                            stopped = false;
                        }
                    } else if (intent.getAction().compareTo("ShowIntervalData") == 0) {
                        iTTimeDisplay.setText(intent.getStringExtra("currentTime"));
                        itNameDisplay.setText(intent.getStringExtra("intervalName"));
                        itSetsDisplay.setText(intent.getStringExtra("intervalSet"));
                        itCyclesDisplay.setText(intent.getStringExtra("intervalCycle"));
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("ShowIntervalTime");
            filter.addAction("ShowIntervalState");
            filter.addAction("ShowIntervalData");
            if (getContext() != null) {
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(iTReceiver, filter);
            }
        }
    }

    /**
     * The layout depends on the stored timer type. onStart rebuilds it when
     * AlertSettings.timerTypeChanged signals that the type has changed.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        rootView = (ViewGroup) inflater.inflate(PrefsStore.isInterval(getContext()) ? R.layout.fragment_interval : R.layout.fragment_timer, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Type change signalled through the static flag: the old content is removed, the new
        // layout is added as a child of rootView and its views are wired. Clearing the flag means
        // this runs once per change, and it also skips the reattach in the else branch for this
        // start.
        if (AlertSettings.timerTypeChanged) {
            rootView.removeAllViews();
            if (PrefsStore.isInterval(getContext())) {
                @SuppressLint("InflateParams") View localView = inflater.inflate(R.layout.fragment_interval, container, false);
                rootView.addView(localView);
                initIntervalViews();
            }
            else {
                @SuppressLint("InflateParams") View localView = inflater.inflate(R.layout.fragment_timer, container, false);
                rootView.addView(localView);
                initTimerViews();
            }
            AlertSettings.timerTypeChanged = false;
        }
        else {
            // The interval timer's state is kept in the preferences, the countdown's in timer row 1.
            int state = PrefsStore.isInterval(getContext()) ? PrefsStore.getCountdownTimerState(getContext()) : db.getTimerState(1);
            // A running or paused timer is reattached: the service is asked to start broadcasting,
            // the receiver is registered and the screen is redrawn. A reset timer needs nothing
            // here, because onResume fills its display.
            if (PrefsStore.isInterval(getContext())) {
                if (state != 0) {
                    timerState = state;
                    if (getContext() != null) {
                        Intent intent = new Intent(getContext(), IntervalService.class);
                        TimeUtils.dispatchService(intent, "com_caltalia_pro_start_interval_broadcast", this, intent);
                    }
                    registerIntervalReceiver();
                    updateIntervalDisplay();
                }
            }
            else {
                if (state != 0) {
                    timerState = state;
                    if (getContext() != null) {
                        Intent intent = new Intent(getContext(), TimerService.class);
                        TimeUtils.dispatchService(intent, "com_caltalia_pro_start_timer_broadcast", this, intent);
                    }
                    registerTimerReceiver();
                    // With timerState non-zero, resetTimer only animates the start button.
                    resetTimer();
                }
            } 
        }
    }

    @Override
    public void onViewCreated(View localView, Bundle savedInstanceView) {
        // Views are wired before db is set; their handlers use db only when tapped.
        if (PrefsStore.isInterval(getContext())) {
            initIntervalViews();
        }
        else {
            initTimerViews();
        }
        // Database instance used by every method of the fragment.
        db = AlarmDatabase.getInstance(getContext());
        // When no timer exists, seeds timer id 1 named "Timer" with the soft alert sound, so the
        // row 1 lookups used elsewhere find a row. The other arguments are positional TimerConfig
        // values, including three 120L fields.
        if (db.getTimerCount() == 0) {
            TimerConfig defaultTimer = new TimerConfig(1,
                                                        "Timer",
                                                        0,
                                                        1,
                                                        "Alert Soft",
                    "android.resource://com.caltalia.alarmtimer.pro/raw/alert_soft",
                                                        0,
                                                        120L,
                                                        120L,
                                                        120L,
                                                        0,
                                                        0,
                                                        0,
                                                        0,
                                                        2,
                                                        0,
                                                        0,
                                                        100);
            db.addTimer(defaultTimer);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same split of state sources as in onStart.
        int state = PrefsStore.isInterval(getContext()) ? PrefsStore.getCountdownTimerState(getContext()) : db.getTimerState(1);
        if (PrefsStore.isInterval(getContext())) {
            // Reset interval. If no sets exist, a default set with id 1 is seeded and index 1 is
            // stored. Otherwise the stored index is used, falling back to the first set when that
            // id no longer exists and storing the fallback's id. If even the fallback is null, the
            // screen keeps its previous text.
            if (state == 0) {
                // Written first from the current remainingSeconds; showIntervalInfo then
                // overwrites the time with the set's first phase.
                updateIntervalTimeText();
                IntervalData intervalDataTmp;
                if (db.getIntervalCount() == 0) {
                    // Positional IntervalData values for the default set, named "Interval Timer"
                    // with the phases "Exercise" and "Recover" and several bundled sounds.
                    IntervalData defaultIntvlData = new IntervalData(1L, "Interval Timer", 1, "Exercise", 30, "Desk Bell",
                            "android.resource://com.caltalia.alarmtimer.pro/raw/desk_bell",
                            15, "Recover", 15, "Bleep",
                            "android.resource://com.caltalia.alarmtimer.pro/raw/bleep",
                            9, 10, 1, 60,
                            "Fire Pager",
                            "android.resource://com.caltalia.alarmtimer.pro/raw/fire_pager",
                            18, 1, "Gun Cocking",
                            "android.resource://com.caltalia.alarmtimer.pro/raw/gun_cocking",
                            23, 0, "Magic Tone",
                            "android.resource://com.caltalia.alarmtimer.pro/raw/magic_tone",
                            25, 0, "Claps and Cheers",
                            "android.resource://com.caltalia.alarmtimer.pro/raw/claps_and_cheers", 14);
                    db.addInterval(defaultIntvlData);
                    iTindex = 1L;
                    PrefsStore.setIntervalIndex(iTindex, getContext());
                    intervalDataTmp = db.getIntervalById(iTindex);
                    showIntervalInfo(intervalDataTmp);
                } else {
                    iTindex = PrefsStore.getIntervalIndex(getContext());
                    intervalDataTmp = db.getIntervalById(iTindex);
                    if (intervalDataTmp == null) {
                        intervalDataTmp = db.getFirstInterval();
                        if (intervalDataTmp != null) {
                            iTindex = intervalDataTmp.id;
                            PrefsStore.setIntervalIndex(intervalDataTmp.id, getContext());
                            showIntervalInfo(intervalDataTmp);
                        }
                    } else {
                        showIntervalInfo(intervalDataTmp);
                    }
                }
            } else {
                // IntervalService keeps the paused remainder in the preferences.
                if (state == 1) {
                    // Defaults to 0 when the key is absent. A running interval is left to the
                    // broadcasts that onStart set up.
                    remainingSeconds = PreferenceManager.getDefaultSharedPreferences(getContext()).getLong("ct_seconds_remaining", 0);
                    updateIntervalTimeText();
                }
            }
        } else {
            // Countdown: reset shows the full length and paused shows the paused seconds, while
            // running relies on the broadcasts.
            if (state == 0) {
                remainingSeconds = db.getTimerLength(1);
                updateTimerText();
            }
            else if (state == 1) {
                remainingSeconds = db.getPausedSeconds(1);
                updateTimerText();
            }
        }
        // Refreshes the alert sound URI on every resume, in both modes.
        loadAlertSound();
    }

    @Override
    public void onPause() {
        // Mirrors onStart: an active timer's service is told to stop broadcasting. The receiver is
        // unregistered in every case, so no updates reach the views while the fragment is paused.
        if (PrefsStore.isInterval(getContext())) {
            if ((PrefsStore.getCountdownTimerState(getContext()) != 0)) {
                if (getContext() != null) {
                    Intent intent = new Intent(getContext(), IntervalService.class);
                    TimeUtils.dispatchService(intent, "com_caltalia_pro_stop_interval_broadcast", this, intent);
                }
            }
            unregisterIntervalReceiver(getContext());
        }
        else {
            if ((db.getTimerState(1) != 0)) {
                if (getContext() != null) {
                    Intent intent = new Intent(getContext(), TimerService.class);
                    TimeUtils.dispatchService(intent, "com_caltalia_pro_stop_timer_broadcast", this, intent);
                }
            }
            unregisterTimerReceiver(getContext());
        }
        super.onPause();
    }

    /**
     * Handles every preset button. The id sets remainingSeconds; for example, btn_90_min gives
     * 5400, shown as "01:30:00", and the 5, 6 and 8 hour buttons use the custom slots when set. It
     * then saves the length for row 1 with state 0, marks the fragment reset, sends the reset
     * action and closes the dialog. An unlisted id keeps the current remainingSeconds but still
     * saves and resets. requireNonNull throws if the fragment is detached.
     */
    @Override
    public void onClick(View v) {
        UiHelper.hapticClick(Objects.requireNonNull(getContext()));
        switch (v.getId()) {
            case R.id.btn_15_sec:
                remainingSeconds = 15;
                break;
            case R.id.btn_30_sec:
                remainingSeconds = 30;
                break;
            case R.id.btn_45_sec:
                remainingSeconds = 45;
                break;
            case R.id.btn_1_min:
                remainingSeconds = 60;
                break;
            case R.id.btn_2_min:
                remainingSeconds = 120;
                break;
            case R.id.btn_3_min:
                remainingSeconds = 180;
                break;
            case R.id.btn_4_min:
                remainingSeconds = 240;
                break;
            case R.id.btn_5_min:
                remainingSeconds = 300;
                break;
            case R.id.btn_6_min:
                remainingSeconds = 360;
                break;
            case R.id.btn_7_min:
                remainingSeconds = 420;
                break;
            case R.id.btn_8_min:
                remainingSeconds = 480;
                break;
            case R.id.btn_9_min:
                remainingSeconds = 540;
                break;
            case R.id.btn_10_min:
                remainingSeconds = 600;
                break;
            case R.id.btn_11_min:
                remainingSeconds = 660;
                break;
            case R.id.btn_12_min:
                remainingSeconds = 720;
                break;
            case R.id.btn_13_min:
                remainingSeconds = 780;
                break;
            case R.id.btn_14_min:
                remainingSeconds = 840;
                break;
            case R.id.btn_15_min:
                remainingSeconds = 900;
                break;
            case R.id.btn_16_min:
                remainingSeconds = 960;
                break;
            case R.id.btn_17_min:
                remainingSeconds = 1020;
                break;
            case R.id.btn_18_min:
                remainingSeconds = 1080;
                break;
            case R.id.btn_19_min:
                remainingSeconds = 1140;
                break;
            case R.id.btn_20_min:
                remainingSeconds = 1200;
                break;
            case R.id.btn_25_min:
                remainingSeconds = 1500;
                break;
            case R.id.btn_30_min:
                remainingSeconds = 1800;
                break;
            case R.id.btn_35_min:
                remainingSeconds = 2100;
                break;
            case R.id.btn_40_min:
                remainingSeconds = 2400;
                break;
            case R.id.btn_45_min:
                remainingSeconds = 2700;
                break;
            case R.id.btn_50_min:
                remainingSeconds = 3000;
                break;
            case R.id.btn_60_min:
                remainingSeconds = 3600;
                break;
            case R.id.btn_90_min:
                remainingSeconds = 5400;
                break;
            case R.id.btn_2_hour:
                remainingSeconds = 7200;
                break;
            case R.id.btn_3_hour:
                remainingSeconds = 10800;
                break;
            case R.id.btn_5_hour:
                // Slot one replaces 5 hours (18000 s) whenever it holds a non-zero value; the 6
                // and 8 hour cases below do the same with slots two and three.
                if (PrefsStore.getPresetCustomOne(getContext()) != 0)
                    remainingSeconds = PrefsStore.getPresetCustomOne(getContext());
                else
                    remainingSeconds = 18000;
                break;
            case R.id.btn_6_hour:
                if (PrefsStore.getPresetCustomTwo(getContext()) != 0)
                    remainingSeconds = PrefsStore.getPresetCustomTwo(getContext());
                else
                    remainingSeconds = 21600;
                break;
            case R.id.btn_8_hour:
                if (PrefsStore.getPresetCustomThree(getContext()) != 0)
                    remainingSeconds = PrefsStore.getPresetCustomThree(getContext());
                else
                    remainingSeconds = 28800;
                break;
        }
        // Same save-and-reset steps as the new-time dialog's save buttons.
        timerState = 0;
        db.saveTimer(1, remainingSeconds, 0);
        // For example, 18000 gives "05:00:00".
        timeText = String.format(Locale.US, "%02d:%02d:%02d", TimeUtils.splitUnit(remainingSeconds, 3600, 101),
                                                                TimeUtils.splitUnit(remainingSeconds, 60, 60),
                                                                remainingSeconds%60);
        timeDisplay.setText(timeText);
        sendTimerReset();
        localPickDialog.dismiss();
    }

    /**
     * Sets the dialog view's background from the soft leather wallpaper asset. A failed open is
     * printed and leaves the background as it was. The stream is closed in finally whether or not
     * decoding worked, and requireNonNull throws if the fragment is detached.
     */
    public final void setDialogBackground(View v) {
        InputStream inputStream = null;
        try {
            inputStream = Objects.requireNonNull(getContext()).getAssets().open("wallpapers/_soft_leather.jpg");
            Drawable drawable = Drawable.createFromStream(inputStream, null);
            v.setBackground(drawable);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
