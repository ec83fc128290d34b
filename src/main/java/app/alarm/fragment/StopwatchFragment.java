/*
 * Runs a stopwatch with a lap list, driven by a stored state number: toggleRunning writes 2 when
 * starting and 1 when pausing, and resetStopwatch writes 0. Each clock is computed as base plus
 * (SystemClock.elapsedRealtime minus a start reading), one clock for the total and one for the
 * current lap, and a handler runnable recomputes both every 10 ms. Clicks, volume keys and
 * lifecycle callbacks change the state, and refreshButtons then animates the controls to match.
 * onPause saves the clocks and laps through PrefsStore and starts StopwatchService when running.
 * onStart sends that service a stop action, and onResume rebuilds the clocks and the list from
 * storage.
 */
package app.alarm.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.alarm.ui.AlertSettings;
import app.alarm.list.StopwatchLapAdapter;
import app.alarm.model.LapRecord;
import app.alarm.model.PrefsStore;
import app.util.TimeUtils;

import app.util.UiHelper;

import com.caltalia.alarmtimer.pro.R;
import com.caltalia.alarmtimer.pro.service.StopwatchService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

/**
 * The fragment is also the click listener for its three buttons, and onClick dispatches on the
 * view id. The ticker runnable, click handling and lifecycle methods all read and write the same
 * public fields.
 */
public class StopwatchFragment extends Fragment implements View.OnClickListener {

    public ImageView startStopButton;
    public ImageView shareButton;
    public ImageView lapResetButton;
    public TextView timeText;
    public TextView lapNumberText;
    public TextView lapTimeText;
    public TextView lapTotalText;
    /**
     * Newest lap first: each record is inserted at index 0, and the share text walks the list
     * backwards so that the oldest lap comes first.
     */
    public ArrayList<LapRecord> laps;
    public RecyclerView lapsList;
    /**
     * Built over laps. Each change to the list is followed by a notify call, and inserts and loads
     * are also followed by updateExtremes.
     */
    public StopwatchLapAdapter lapAdapter;

    /**
     * Created in onViewCreated with the no-argument constructor, so it is bound to the main
     * thread's looper and the ticker can update views directly.
     */
    public Handler handler;
    /**
     * Holds only the runnable from the latest startTicker call; stopTicker and resetStopwatch
     * remove callbacks for this one.
     */
    public Runnable tickRunnable;

    /**
     * Set once the total reaches 1000 hours. It switches formatTime to hours, minutes and seconds
     * with no fraction, and resetStopwatch clears it.
     */
    public boolean longFormat = false;
    /**
     * True once a lap has been recorded, or on resume when the stored lap count is 2 or more; only
     * then does the ticker advance lapElapsed.
     */
    public boolean lapMode = false;
    /**
     * Blocks further laps once the stored lap count reaches 99; onResume recomputes it from
     * storage.
     */
    public boolean maxLapsReached = false;

    /**
     * Whole hours of totalElapsed as of the latest tick.
     */
    public int hours = 0;
    /**
     * Current lap time, lapBase + (now - lapStart), refreshed by the ticker in lap mode.
     */
    public long lapElapsed = 0L;
    /**
     * Current total, totalBase + (now - runStart), refreshed on each tick.
     */
    public long totalElapsed = 0L;
    /**
     * Lap time accumulated before the segment that began at lapStart.
     */
    public long lapBase = 0L;
    /**
     * Total accumulated before runStart; on pause it is set from the last tick, on resume from
     * storage.
     */
    public long totalBase = 0L;
    /**
     * elapsedRealtime reading at which the current lap segment began.
     */
    public long lapStart = 0L;
    /**
     * elapsedRealtime reading at which the current run segment began.
     */
    public long runStart = 0L;
    /**
     * Latest elapsedRealtime reading, written by the ticker, by pausing and by the lap press.
     */
    public long now = 0L;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        timeText = view.findViewById(R.id.stopwatch_time_text);
        lapNumberText = view.findViewById(R.id.lap_number);
        lapTimeText = view.findViewById(R.id.lap_time);
        lapTotalText = view.findViewById(R.id.lap_total);
        startStopButton = view.findViewById(R.id.stopwatch_start_stop_button);
        shareButton = view.findViewById(R.id.stopwatch_share_button);
        lapResetButton = view.findViewById(R.id.stopwatch_lap_reset_button);
        lapsList = view.findViewById(R.id.laps_list);
        // Tells RecyclerView that the list's own size does not change with adapter contents, so
        // item changes need not trigger a full relayout.
        lapsList.setHasFixedSize(true);
        handler = new Handler();

        // Low-profile mode dims the status and navigation bars when the preference is on;
        // otherwise the normal visible mode is set.
        if (PrefsStore.isDimSystemBars(getContext())) {
            Objects.requireNonNull(getActivity()).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            Objects.requireNonNull(getActivity()).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        // Starts empty; onResume loads the stored laps into it.
        laps = new ArrayList<>();
        lapAdapter = new StopwatchLapAdapter(laps, getContext());
        RecyclerView.LayoutManager lapsListMgr = new LinearLayoutManager(getContext());
        lapsList.setLayoutManager(lapsListMgr);
        lapsList.setAdapter(lapAdapter);
        startStopButton.setOnClickListener(this);
        lapResetButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        if (view != null) {
            // The root view must be focusable and hold focus to receive the key events handled
            // below.
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener((v, keyCode, event) -> {
                // Only key-down events act, so one press toggles once and not again on release.
                // Both volume keys do the same thing, and returning true consumes the key so the
                // system volume is not changed.
                if (PrefsStore.isVolumeControl(getContext()) && AlertSettings.stopwatchSelected && event.getAction() == KeyEvent.ACTION_DOWN) {
                    //noinspection EnhancedSwitchMigration
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_VOLUME_UP:
                            toggleRunning();
                            return true;
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            toggleRunning();
                            return true;
                    }
                }
                // Other keys, and volume keys while the preference or the stopwatch-selected flag
                // is off, fall through to normal handling.
                return false;
            });
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stopwatch, container, false);
    }

    @Override
    public void onClick(View view) {
        // getContext() is null when the fragment is detached, and then a click does nothing, not
        // even the haptic feedback.
        Context context = getContext();

        if (context != null) {
            UiHelper.hapticClick(context);

            int i;
            //noinspection EnhancedSwitchMigration
            switch (view.getId()) {
                case R.id.stopwatch_start_stop_button:
                    toggleRunning();
                    break;

                // One button has two roles depending on the stored state: reset when not running
                // (0 or 1) and lap when running (2).
                case R.id.stopwatch_lap_reset_button:
                    if (PrefsStore.getStopwatchState(context) != 2) {
                        // refreshButtons reads the state written here, and again by
                        // resetStopwatch, so it takes its reset branch and animates the display to
                        // zeros.
                        PrefsStore.setStopwatchState(0, context);
                        resetStopwatch();
                        refreshButtons();
                        break;
                    }
                    if (PrefsStore.getStopwatchState(context) == 2) {
                        // Marks the lap moment. The field keeps this reading while a second
                        // reading is taken into a local below.
                        now = SystemClock.elapsedRealtime();
                        if (maxLapsReached) {
                            // The lap is refused, but the button animation further down still
                            // plays.
                            Toast.makeText(context, "This app has a max lap limit of 99.", Toast.LENGTH_LONG).show();
                        } else {
                            // The ticker is stopped here and restarted by startTicker after the
                            // clocks are rebased, which replaces tickRunnable with a fresh
                            // runnable.
                            stopTicker();
                            if (!lapMode) {
                                lapMode = true;
                            }
                            // The first lap's split is the total, because lapElapsed is not
                            // advanced before lap mode starts; later laps use lapElapsed. Both
                            // values come from the last tick. Example: a first press at total
                            // 65000 gives LapRecord(1, 65000, 65000).
                            laps.add(0, new LapRecord(PrefsStore.getLapCount(context), (PrefsStore.getLapCount(context) == 1) ? totalElapsed : lapElapsed, totalElapsed));
                            // This local shadows the field, so now - this.now is the time spent
                            // since the lap moment.
                            long now = SystemClock.elapsedRealtime();
                            // Folds the total so far into totalBase and restarts both segments at
                            // the new reading. Example: totalElapsed 65000 with readings 2 ms
                            // apart gives totalBase 65002, lapBase 2 and lapStart = runStart =
                            // now, so the next ticks show the total continuing and the lap
                            // starting near zero.
                            totalBase = totalElapsed + (now - this.now);
                            totalElapsed = 0L;
                            lapElapsed = 0L;
                            lapBase = now - this.now;
                            lapStart = now;
                            runStart = now;
                            startTicker();
                            // Stores the new segment starts: the total start goes through
                            // PrefsStore, and the lap start is written directly under the
                            // "sw_split_start_time" key.
                            PrefsStore.setTotalStartTime(runStart, context);

                            long splitStartTime = lapStart;
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            editor.putLong("sw_split_start_time", splitStartTime);
                            editor.apply();

                            if (laps != null) {
                                // The new record sits at index 0, so only that row is announced as
                                // inserted.
                                lapAdapter.notifyItemInserted(0);
                                lapAdapter.updateExtremes();
                            }
                            // Laps are saved before the count is raised, so afterwards the count
                            // names the lap now in progress.
                            PrefsStore.saveLaps(laps, context);
                            PrefsStore.setLapCount(PrefsStore.getLapCount(context) + 1, context);
                            // %2d pads to width two with a space: count 3 gives "Lap  3" and count
                            // 12 gives "Lap 12".
                            lapNumberText.setText(String.format(Locale.US, "%s%2d", "Lap ", PrefsStore.getLapCount(context)));
                            if (AlertSettings.totalHoursTwoDigits) {
                                // lapTotalText is written only here, and only after the total has
                                // passed 10 hours.
                                lapTotalText.setText("00:00:00.00");
                            }
                            // Scans every stored split, not just the new one. startTime / 3600000
                            // is the whole-hour count, so 36000000 ms gives 10.
                            if (!AlertSettings.lapHoursTwoDigits) {
                                i = 0;
                                while (i < laps.size()) {
                                    // Sets the same kind of flag once any stored lap's hour part
                                    // reaches 10.
                                    if ((int) (laps.get(i).startTime / 3600000L) >= 10) {
                                        AlertSettings.lapHoursTwoDigits = true;
                                    }
                                    i++;
                                }
                            }
                            // The count starts at 1 after a reset and rises by one per recorded
                            // lap, so this becomes true when the count reaches 99; later presses
                            // only show the toast.
                            if (PrefsStore.getLapCount(context) >= 99) {
                                maxLapsReached = true;
                            }
                        }
                        // Plays on every lap press, refused ones included. The image switches to
                        // the selected one at the start, the button nudges and fades over 250 ms,
                        // then it returns over 250 ms and ends on the lap image.
                        lapResetButton.animate().rotation(1.0f)
                                .translationX(-1.0f)
                                .translationY(5.0f)
                                .alpha(0.3f)
                                .setDuration(250)
                                .setListener(new AnimatorListenerAdapter() {
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        lapResetButton.animate().rotation(0.0f)
                                                .translationX(0.0f)
                                                .translationY(0.0f)
                                                .alpha(0.5f)
                                                .setDuration(250)
                                                .setListener(new AnimatorListenerAdapter() {
                                                    public void onAnimationEnd(Animator animation) {
                                                        super.onAnimationEnd(animation);
                                                        lapResetButton.setImageResource(R.drawable.stopwatch1a);
                                                        animation.removeListener(this);
                                                    }
                                                });
                                    }

                                    public void onAnimationStart(Animator animation) {
                                        super.onAnimationStart(animation);
                                        lapResetButton.setImageResource(R.drawable.stopwatch_selected);
                                    }
                                });
                    }
                    break;

                case R.id.stopwatch_share_button:
                    // Sharing is ignored while running; refreshButtons also disables the share
                    // button in that state.
                    if (PrefsStore.getStopwatchState(context) != 2) {
                        String subject;
                        if (laps.size() >= 1) {
                            Calendar c = Calendar.getInstance();
                            // The heading line carries today's date in the default locale's full
                            // date style.
                            subject = DateFormat.getDateInstance(DateFormat.FULL).format(c.getTime());
                            StringBuilder body = new StringBuilder();
                            body.append("Lap Times  -  ").append(subject).append("\n");
                            body.append("\n");
                            String split;
                            String total;
                            // Starts one past the end and counts down to index 0, so the lap
                            // stored last, which is the oldest, is listed first.
                            i = laps.size();
                            while (true) {
                                i--;
                                if (i < 0) {
                                    break;
                                }
                                split = formatElapsed(laps.get(i).startTime);
                                total = formatElapsed(laps.get(i).accumulatedTime);
                                // Each line gives the lap index, then the split and the total,
                                // both formatted by formatElapsed with hours padded to width
                                // three.
                                body.append("Lap ").append(laps.get(i).index).append("     ").append(split).append("     ").append(total).append("\n");
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_share_laps_subject));
                            intent.putExtra(Intent.EXTRA_TEXT, body.toString());
                            // The message/rfc822 type steers the chooser toward email apps.
                            intent.setType("message/rfc822");
                            startActivity(Intent.createChooser(intent, "Choose an email client"));
                        } else {
                            Toast.makeText(context, "Nothing to share!\nYour lap list is empty!", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Zeroes all six elapsed, base and start fields and clears both hour-width flags, longFormat,
     * maxLapsReached, the laps in memory and the "com_sv_sw_lap_list" key. It stores state 0 with
     * zero times and a lap count of 1 and stops the ticker. It changes no images and runs no
     * animations; both callers follow it with refreshButtons.
     */
    public final void resetStopwatch() {
        Context context = getContext();

        PrefsStore.setLapCount(1, context);
        timeText.setText("00:00:00.00");
        lapNumberText.setText("");
        lapTimeText.setText("");
        lapElapsed = 0L;
        totalElapsed = 0L;
        lapBase = 0L;
        totalBase = 0L;
        lapStart = 0L;
        runStart = 0L;

        PrefsStore.setStopwatchState(0, context);

        PrefsStore.saveStopwatchTimes(0, 0, 0, 0, context);

        if (tickRunnable != null) {
            handler.removeCallbacks(tickRunnable);
        }
        longFormat = false;
        maxLapsReached = false;
        lapMode = false;
        // The hour-width flags live on AlertSettings, not on this fragment, and within this class
        // they return to false only here.
        AlertSettings.totalHoursTwoDigits = false;
        AlertSettings.lapHoursTwoDigits = false;
        laps.clear();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove("com_sv_sw_lap_list");
        editor.apply();

        lapAdapter.notifyItemChanged(0);
        lapAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        if (context != null) {
            // A count of 2 or more means at least one lap was recorded, since each lap adds one to
            // a count that starts at 1.
            if (PrefsStore.getLapCount(context) >= 2) {
                lapMode = true;
            }
            // Running: the stored start is an elapsedRealtime reading, and that clock keeps
            // counting while the fragment is away, so base + (now - start) includes the time it
            // was not shown. Example: 60000 stored with start 1000000 and resumed at 1030000 gives
            // 90000.
            if (PrefsStore.getStopwatchState(context) == 2) {
                totalBase = PrefsStore.getTotalAccumulatedTime(context);
                runStart = PrefsStore.getTotalStartTime(context);
                if (lapMode) {
                    lapBase = PrefsStore.getSplitAccumulatedTime(context);
                    lapStart = PrefsStore.getSplitStartTime(context);
                    lapElapsed = lapBase;
                    lapNumberText.setText(String.format(Locale.US, "%s%2d", "Lap ", PrefsStore.getLapCount(context)));
                } else {
                    // Without laps the lap base mirrors the total base; the ticker does not
                    // advance the lap clock until lapMode is set.
                    lapBase = totalBase;
                }
                startTicker();
            } else if (PrefsStore.getStopwatchState(context) == 1) {
                totalBase = PrefsStore.getTotalAccumulatedTime(context);
                timeText.setText(formatTime(totalBase, true));
                if (lapMode) {
                    lapBase = PrefsStore.getSplitAccumulatedTime(context);
                    lapNumberText.setText(String.format(Locale.US, "%s%2d", "Lap ", PrefsStore.getLapCount(context)));
                    lapTimeText.setText(formatTime(lapBase, false));
                }
            } else {
                totalBase = 0L;
                lapBase = 0L;
                runStart = 0L;
                lapStart = 0L;
                timeText.setText("00:00:00.00");
                lapNumberText.setText("");
                lapTimeText.setText("");
                lapMode = false;
            }
            if (laps == null) {
                laps = new ArrayList<>();
            }
            // Refills the list that onPause saved and emptied.
            PrefsStore.loadLaps(laps, context);
            if (lapAdapter == null) {
                lapAdapter = new StopwatchLapAdapter(laps, context);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
                lapsList.setLayoutManager(layoutManager);
                lapsList.setAdapter(lapAdapter);
            }
            lapAdapter.notifyItemChanged(0);
            lapAdapter.notifyDataSetChanged();
            lapAdapter.updateExtremes();
            // Recomputed so that a lap limit reached earlier still holds after the fragment
            // returns.
            maxLapsReached = PrefsStore.getLapCount(context) >= 99;
        }
    }

    /**
     * When running, writes both clocks to storage and starts StopwatchService. In every state the
     * laps are saved and the in-memory list is emptied; onResume() fills it again.
     */
    @Override
    public void onPause() {
        Context context = getContext();
        if (context != null) {
            if (PrefsStore.getStopwatchState(context) == 2) {
                now = SystemClock.elapsedRealtime();
                // Brings both clocks up to this moment, because the fields otherwise hold the last
                // tick's values.
                totalElapsed = totalBase + (now - runStart);
                lapElapsed = lapBase + (now - lapStart);

                // now is stored as both start times, so a later resume measures from this moment
                // on top of the saved totals.
                PrefsStore.saveStopwatchTimes(lapElapsed, totalElapsed, now, now, context);

                stopTicker();

                // Marks the service as running; onStart clears this flag again.
                PrefsStore.setServiceRunning(true, context);

                // the service keeps the stopwatch running while the fragment is paused
                Intent service = new Intent(getContext(), StopwatchService.class);
                service.setAction("com_caltalia_pro_start_stopwatch_service");
                if (getContext() != null) {
                    ContextCompat.startForegroundService(getContext(), service);
                }
            } else {
                PrefsStore.setServiceRunning(false, context);
            }

            // Saved before clearing, because onResume rebuilds the list from storage.
            PrefsStore.saveLaps(laps, context);
            laps.clear();
        }

        super.onPause();
    }

    /**
     * Sets the button images straight from the stored state, without animation. They match the
     * final images refreshButtons reaches for the same state.
     */
    @Override
    public void onStart() {
        //noinspection EnhancedSwitchMigration
        switch (PrefsStore.getStopwatchState(getContext())) {
            case 0:
            case 1:
                startStopButton.setImageResource(R.drawable.start_350);
                lapResetButton.setImageResource(R.drawable.reset_100);
                break;
            case 2:
                startStopButton.setImageResource(R.drawable.pause_350);
                lapResetButton.setImageResource(R.drawable.stopwatch1a);
                break;
        }

        Context context = getContext();
        if (context != null) {
            // Any non-reset state sends the stop action to StopwatchService, which onPause starts
            // when the stopwatch is running.
            if (PrefsStore.getStopwatchState(context) != 0) {
                Intent service = new Intent(context, StopwatchService.class);
                service.setAction("com_caltalia_pro_stop_stopwatch_service");

                ContextCompat.startForegroundService(context, service);
            }
            // Cleared in every case, pairing with the flag set in onPause.
            PrefsStore.setServiceRunning(false, context);
        }
        super.onStart();
    }

    /**
     * Builds a runnable that recomputes the clocks from the current fields and reposts itself
     * every 10 ms until the total reaches 1000 hours. Each call creates a new runnable and stores
     * it in tickRunnable.
     */
    public final void startTicker() {
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                now = SystemClock.elapsedRealtime();
                // Outside lap mode lapElapsed keeps its last value.
                if (lapMode) {
                    lapElapsed = lapBase + (now - lapStart);
                    if ((((lapElapsed / 3600000L) % 24L) < 10) || (((lapElapsed / 3600000L) % 24L) > 9)) {
                        lapTimeText.setText(formatTime(lapElapsed, false));
                    }
                }
                totalElapsed = totalBase + (now - runStart);
                // Whole hours, not wrapped at 24, so the 1000-hour limit below can be reached.
                hours = (int) (totalElapsed / 3600000L);
                // The main display asks formatTime for zero-padded hours.
                timeText.setText(formatTime(totalElapsed, true));

                // After 10 hours this flag switches the lap display, which calls formatTime with
                // false, from space-padded to zero-padded hours, e.g. " 5" becomes "05".
                if (!AlertSettings.totalHoursTwoDigits) {
                    if (hours >= 10) {
                        AlertSettings.totalHoursTwoDigits = true;
                    }
                }
                if (!longFormat) {
                    if (hours >= 1000) {
                        longFormat = true;
                    }
                }
                // At 1000 hours (3,600,000,000 ms) the stopwatch resets itself instead of
                // reposting.
                if (hours < 1000) {
                    handler.postDelayed(this, 10L);
                } else {
                    resetStopwatch();
                    refreshButtons();
                    stopTicker();
                }
            }
        };
        // post queues the first tick with no delay, so the display updates without waiting the 10
        // ms.
        handler.post(tickRunnable);
    }

    /**
     * Removes pending posts of the current runnable only; the clock fields keep their last values.
     */
    public final void stopTicker() {
        if (tickRunnable != null) {
            handler.removeCallbacks(tickRunnable);
        }
    }

    /**
     * Share-text format: hours padded to width three, the two TimeUtils.splitUnit fields, then
     * hundredths. Example: 36000000 ms gives hours " 10", and 1234 ms gives hundredths 234 / 10 =
     * 23.
     */
    public final String formatElapsed(long elapsed) {
        return String.format(Locale.US, "%3d:%02d:%02d.%02d", elapsed / 3600000L, TimeUtils.splitUnit(elapsed, 60000L, 60L), TimeUtils.splitUnit(elapsed, 1000L, 60L), (elapsed % 1000L) / 10L);
    }

    /**
     * zeroPadHours selects the main display format. The lap clock uses "%2d" hours until the
     * 10-hour flag is set, then "%02d". longFormat drops the hundredths. Example: 3723450 ms gives
     * hour 3723450 / 3600000 = 1 and hundredths 45.
     */
    public final String formatTime(long elapsed, boolean zeroPadHours) {
        if (!longFormat) {
            if (zeroPadHours) {
                // Main display: under 100 hours it shows two-digit hours and hundredths; from 100
                // hours on it shows three-digit hours and only tenths. Example: 360000000 ms is
                // 100 hours, so the fraction is (elapsed % 1000) / 100, a single digit.
                long hourCount = elapsed / 3600000L;
                if (hourCount < 100)
                    return String.format(Locale.US, "%02d:%02d:%02d.%02d", hourCount, TimeUtils.splitUnit(elapsed, 60000L, 60L), TimeUtils.splitUnit(elapsed, 1000L, 60L), (elapsed % 1000L) / 10L);
                else
                    return String.format(Locale.US, "%03d:%02d:%02d.%d", hourCount, TimeUtils.splitUnit(elapsed, 60000L, 60L), TimeUtils.splitUnit(elapsed, 1000L, 60L), (elapsed % 1000L) / 100L);
            }
            if (!AlertSettings.totalHoursTwoDigits) {
                return String.format(Locale.US, "%2d:%02d:%02d.%02d", elapsed / 3600000L, TimeUtils.splitUnit(elapsed, 60000L, 60L), TimeUtils.splitUnit(elapsed, 1000L, 60L), (elapsed % 1000L) / 10L);
            } else {
                return String.format(Locale.US, "%02d:%02d:%02d.%02d", elapsed / 3600000L, TimeUtils.splitUnit(elapsed, 60000L, 60L), TimeUtils.splitUnit(elapsed, 1000L, 60L), (elapsed % 1000L) / 10L);
            }
        }
        // longFormat form: four-digit hours and no fraction, so 1000 hours shows "1000" in the
        // first field.
        return String.format(Locale.US, "%04d:%02d:%02d", elapsed / 3600000L, TimeUtils.splitUnit(elapsed, 60000L, 60L), TimeUtils.splitUnit(elapsed, 1000L, 60L));
    }

    /**
     * Animates the controls toward the stored state, so it must run after the state is written.
     * Each image changes at the end of a shrink or fade, between the two halves of that animation.
     */
    public final void refreshButtons() {
        //noinspection EnhancedSwitchMigration
        switch (PrefsStore.getStopwatchState(getContext())) {
            case 0:
            case 1:
                // State 0 runs the reset animation and state 1 the pause animation. Both end with
                // the share button shown and enabled.
                if (PrefsStore.getStopwatchState(getContext()) != 1) {
                    if (PrefsStore.getStopwatchState(getContext()) == 0) {
                        // The time text shrinks and fades over 400 ms, is set to zeros at its
                        // smallest, then returns to full opacity with scaleX 1 and scaleY 0.9.
                        timeText.animate().scaleX(0.94f).scaleY(0.84f).alpha(0.15f).setDuration(400)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        timeText.setText("00:00:00.00");
                                        timeText.animate().scaleX(1.0f).scaleY(0.9f).alpha(1.0f).setDuration(400)
                                                .setListener(new AnimatorListenerAdapter() {
                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        super.onAnimationEnd(animation);
                                                        animation.removeListener(this);
                                                    }
                                                });
                                    }
                                });
                        // The reset button spins to 90 degrees and back.
                        lapResetButton.animate().rotation(90.0f).setDuration(350)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        lapResetButton.animate().rotation(0.0f).setDuration(400)
                                                .setListener(new AnimatorListenerAdapter() {
                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        super.onAnimationEnd(animation);
                                                        animation.removeListener(this);
                                                    }
                                                });
                                    }
                                });
                    }
                    // VISIBLE is set before the fade to alpha 1 because the running branch leaves
                    // this button INVISIBLE after fading it out.
                    shareButton.setVisibility(View.VISIBLE);
                    shareButton.animate().alpha(1.0f).setDuration(1000)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                }
                            });
                    shareButton.setEnabled(true);
                } else {
                    startStopButton.animate().rotation(5.0f).scaleX(0.95f).scaleY(0.95f).setDuration(200)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    startStopButton.setImageResource(R.drawable.start_350);
                                    startStopButton.animate().rotation(0.0f).scaleX(1.0f).scaleY(1.0f).setDuration(300)
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    super.onAnimationEnd(animation);
                                                    animation.removeListener(this);
                                                }
                                            });
                                }
                            });
                    lapResetButton.animate().alpha(0.1f).scaleX(0.95f).scaleY(0.95f).setDuration(350)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    lapResetButton.setImageResource(R.drawable.reset_100);
                                    lapResetButton.animate().alpha(0.5f).scaleX(1.0f).scaleY(1.0f).setDuration(250)
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    super.onAnimationEnd(animation);
                                                    animation.removeListener(this);
                                                }
                                            });
                                }
                            });
                    shareButton.setVisibility(View.VISIBLE);
                    shareButton.animate().alpha(1.0f).setDuration(1000)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                }
                            });
                    shareButton.setEnabled(true);
                }
                break;

            case 2:
                // Disabled at once, while the fade to alpha 0 takes 1000 ms before INVISIBLE is
                // set.
                shareButton.setEnabled(false);
                startStopButton.animate().rotation(5.0f).scaleX(0.95f).scaleY(0.95f).setDuration(200)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                startStopButton.setImageResource(R.drawable.pause_350);
                                startStopButton.animate().rotation(0.0f).scaleX(1.0f).scaleY(1.0f).setDuration(300)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                animation.removeListener(this);
                                            }
                                        });
                            }
                        });
                lapResetButton.animate().alpha(0.1f).scaleX(0.95f).scaleY(0.95f).setDuration(350)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                lapResetButton.setImageResource(R.drawable.stopwatch1a);
                                lapResetButton.animate().alpha(0.5f).scaleX(1.0f).scaleY(1.0f).setDuration(250)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                animation.removeListener(this);
                                            }
                                        });
                            }
                        });
                shareButton.animate().alpha(0.0f).setDuration(1000)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                shareButton.setVisibility(View.INVISIBLE);
                            }
                        });
                break;
        }
    }

    /**
     * Starts or pauses according to the stored state, then calls refreshButtons, which reads the
     * state just written.
     */
    public final void toggleRunning() {
        Context context = getContext();

        if (context != null) {
            if (PrefsStore.getStopwatchState(context) != 2) {
                // Starting from a pause keeps the bases, so counting resumes from the stored
                // totals; after a reset the bases are zero. The lap segment restarts only in lap
                // mode.
                runStart = SystemClock.elapsedRealtime();
                if (lapMode) {
                    lapStart = runStart;
                }
                startTicker();
                PrefsStore.setTotalStartTime(runStart, context);
                PrefsStore.setStopwatchState(2, context);
            } else if (PrefsStore.getStopwatchState(context) == 2) {
                now = SystemClock.elapsedRealtime();
                // The bases take the values from the latest tick, so the frozen value is the one
                // last shown, while now is a fresh reading stored as the start time.
                lapBase = lapElapsed;
                totalBase = totalElapsed;
                stopTicker();

                // Same layout as in onPause(): the accumulated times, plus now as both start times.
                PrefsStore.saveStopwatchTimes(lapElapsed, totalElapsed, now, now, context);
                // onResume reads these saved times back when it finds state 1.
                PrefsStore.setStopwatchState(1, context);
            }
            refreshButtons();
        }
    }
}
