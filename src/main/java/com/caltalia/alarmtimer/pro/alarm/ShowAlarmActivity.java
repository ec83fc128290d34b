/*
 * Runs the screen shown when an alarm goes off: it wakes the display over the lock screen, plays
 * the alarm's sound with optional fade-in and vibration, shows the time and a rotating quote, and
 * lets the user snooze or dismiss by button, by volume key or by solving arithmetic problems.
 * onCreate loads the Alarm record named by the "Alarm_Id" extra, turns its index-style settings
 * into seconds and a gain, and arms timers; onResume starts playback, and onPause drops the player
 * to near silence. Every timer is a Runnable that reposts itself about once a second on the single
 * main-thread Handler and is stopped with removeCallbacks, so all of them read and write the same
 * public fields on one thread. Snoozing releases the player and runs a countdown whose end plays
 * the alarm again, while finishAlarm stops every runnable and closes the screen. An intent action
 * of "alarm_bg_preview" gives a preview that only shows the background, the clock and a quote,
 * with no Handler, player or alarm record.
 */
package com.caltalia.alarmtimer.pro.alarm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;

import app.util.UiHelper;

import com.caltalia.alarmtimer.pro.R;

import app.alarm.ui.AlertSettings;
import app.alarm.data.Alarm;
import app.alarm.data.AlarmDatabase;
import app.alarm.model.AlarmScheduler;
import app.alarm.model.NameValue;
import app.alarm.model.PrefsStore;
import app.alarm.model.QuoteDisplay;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * Acts as its own click listener: the snooze area, the dismiss area and every button of the math
 * dialog lead to onClick, which tells them apart by view id. State lives in public mutable fields
 * for the length of one ringing, and the runnables below coordinate only through those fields.
 */
public class ShowAlarmActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Database id read from the "Alarm_Id" extra in onCreate. 0 means no id was passed, and the
     * activity finishes at once. The id 99 gets its own path: finishAlarm deletes that record from
     * the database instead of calling AlarmScheduler.cancelAlarm, and the back key is allowed to
     * end it with a "Preview Alarm Cancelled!" toast.
     */
    public long alarmId = 0;

    public ConstraintLayout layoutBg;
    /**
     * Views of the main layout are bound in bindViews. volTimerText, countText and problemText
     * belong to the math dialog instead, so they stay null until bindMathViews has run at least
     * once for that dialog.
     */
    public TextView timeText, amPmText, nameText, snoozedTimesText, snoozeText, dismissText, volTimerText, countText, problemText, quoteText, authorText;
    public ConstraintLayout snoozeLayout, dismissLayout, quoteLayout;
    public ImageView snoozeImage, dismissImage;

    /**
     * Settings copied from the Alarm record in onCreate; the defaults here only matter in preview
     * or when no record loads. snoozeType 0 is no snooze, 1 the button, 2 the volume keys and 3 a
     * math problem; dismissMode 0 is the button, 1 the volume keys and 2 a math problem.
     * snoozeSeconds, autoSnoozeDelay, autoDismissSeconds, fadeInSeconds and snoozeDecrement are
     * all in seconds, and a value of 0 for either auto delay turns that timer off.
     */
    public int soundEnabled = 1, snoozeType = 1, snoozeSeconds = 8, autoSnoozeDelay = 0, snoozeDecrement = 0, maxSnooze = 0,
            dismissMode = 0, autoDismissSeconds = 0, fadeInSeconds = 5, volumeTarget = 100, snoozeSolveCount = 1,
            snoozeProblemType = 1, dismissSolveCount = 1, dismissProblemType = 1;
    /**
     * Runtime counters. The solved counts go back to 0 whenever the math dialog closes,
     * volCountdown holds the seconds of mute still left, expectedAnswer is set by generateProblem,
     * and snoozeTotal counts every snooze shown this session for the "Snoozed N times" label.
     */
    public int solvedSnoozeCount = 0, solvedDismissCount = 0, volCountdown = 30, expectedAnswer = 0, snoozeTotal = 0;
    /**
     * volume is the 0..1 gain handed to MediaPlayer.setVolume. volumeProgress is the fade position
     * on the same 1..99 scale as volumeTarget, and volumeStep is how far it moves on each
     * one-second fade tick.
     */
    public float volumeStep = 0.1f, volumeProgress = 0.0f, volume = 1.0f;
    /**
     * snoozing is true from showSnoozeCountdown until the snooze countdown ends, and it blocks the
     * mute button. snoozeEnabled is cleared while a snooze runs, so snooze does nothing and
     * onResume does not restart the sound.
     */
    public boolean fadeIn = false, vibrate = false, previewMode = false, snoozing = false, snoozeEnabled = true;
    /**
     * paused mirrors the onPause/onResume state and makes each volume path use a near-silent
     * level. usingSnoozeProblem tells the shared math dialog whether a solved set leads to a
     * snooze or a dismissal. muted holds the player at 0 during the mute countdown.
     */
    public boolean paused = false, usingSnoozeProblem = true, muted = false;
    /**
     * Maps the alarm's autoSnoozeDuration and autoDismissDuration indexes to seconds. The 41
     * entries climb in one-second steps to 10, then by 5 s to 55 s, by one minute to 10 minutes,
     * by five minutes to an hour, and end at 5400 s.
     */
    public int[] snoozeOptions = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55,
            60, 120, 180, 240, 300, 360, 420, 480, 540, 600, 900, 1200, 1500, 1800, 2100, 2400, 2700, 3000, 3300, 3600,
            5400};
    /**
     * Seconds the fade-in takes to reach full volume, indexed by timeToMaxVolume; onCreate divides
     * volumeTarget by the chosen value to get volumeStep.
     */
    public int[] fadeOptions = new int[]{5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 90, 120, 180, 240, 300, 360,
            420, 480, 540, 600, 900, 1200, 1500, 1800};

    /**
     * Each elapsed counter counts one-second ticks of its own runnable and is compared with its
     * limit. snoozeCountDone only grows when maxSnooze is above 0, and it never resets during the
     * session.
     */
    public int snoozeElapsed = 0, autoSnoozeElapsed = 0, autoDismissElapsed = 0, snoozeCountDone = 0;

    /**
     * Alarm stream level saved in onCreate before the stream is raised to its maximum, and put
     * back in onDestroy. The 5 is only kept when no AudioManager was obtained.
     */
    public int originalVolume = 5;
    /**
     * Created anew in each onResume and unregistered in onPause, so the clock only updates while
     * the screen is in the foreground.
     */
    public BroadcastReceiver timeTickReceiver;
    /**
     * Ticks the mute countdown. It is first posted 500 ms after the mute press, so a count of 15
     * shows 14 at half a second and reaches 0 after about 14.5 s, when the timer is hidden, the
     * mute is lifted and the player returns to the current gain.
     */
    public Runnable volumeCountdownRunnable = new Runnable() {
        @Override
        public void run() {
            volCountdown--;
            volTimerText.setText(String.valueOf(volCountdown));
            if (volCountdown <= 0) {
                volTimerText.setVisibility(View.INVISIBLE);
                muted = false;
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(volume, volume);
                }
                // Not reposting already ends the chain; removeCallbacks also drops any copy of
                // this runnable still waiting in the queue.
                handler.removeCallbacks(this);
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };
    public AudioManager audioManager;
    public MediaPlayer mediaPlayer;
    public Alarm currentAlarm;
    public AlarmDatabase alarmRepository;
    public Handler handler;
    public Uri alarmUri;
    public View mathView;
    public Dialog solveDialog;
    public EditText answerEdit;
    /**
     * Drives the fade-in while fadeIn is set. Each tick moves volumeProgress one step closer to
     * volumeTarget, turns it into a gain and applies it, unless the mute button has silenced the
     * player. While the activity is paused the tick holds the player near silence and leaves the
     * progress where it is.
     */
    public Runnable fadeRunnable = new Runnable() {
        @Override
        public void run() {
            if (fadeIn && !paused) {
                if (volumeProgress < volumeTarget) {
                    // Example: volumeTarget 99 over a 30 s fade gives a step of 3.3, so progress
                    // runs 3.3, 6.6, 9.9 and passes 99 after about 30 ticks.
                    volumeProgress += volumeStep;
                    // Maps the linear fade progress onto a logarithmic gain curve: 0 gives 0.0, 50
                    // gives about 0.15, 90 gives 0.5 and 99 gives 1.0. Progress must stay below
                    // 100, because log(0) is negative infinity and the gain would become infinite,
                    // so a last step past the target counts as the target.
                    volume = (float) (1 - (Math.log(100 - Math.min(volumeProgress, volumeTarget)) / Math.log(100)));
                    // Makes sure a player exists before setVolume, since the fade can tick when
                    // playAlarm has not yet built one or after one was released.
                    ShowAlarmActivity.this.prepareMediaPlayer();
                    if (muted)
                        ShowAlarmActivity.this.mediaPlayer.setVolume(0, 0);
                    else
                        ShowAlarmActivity.this.mediaPlayer.setVolume(volume, volume);
                    // The volume above is already the target's, so the fade only stops here.
                    if (volumeProgress > volumeTarget) {
                        volumeProgress = volumeTarget;
                        handler.removeCallbacks(this);
                    }
                }
            } else if (fadeIn && paused) {
                ShowAlarmActivity.this.prepareMediaPlayer();
                ShowAlarmActivity.this.mediaPlayer.setVolume(0.01f, 0.01f);
            }
            // Reposts on every tick, whichever branch ran. Once volumeProgress equals volumeTarget
            // the growth branch is skipped, so the later ticks only act while the activity is
            // paused.
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Counts down one snooze. Each tick shows the time left as mm:ss; on the last tick it restarts
     * the fade from one step, plays the alarm again, puts back the snooze label and button,
     * shortens the next snooze, counts the snooze toward the limit and re-arms auto snooze.
     */
    public Runnable snoozeCountdownRunnable = new Runnable() {
        @Override
        public void run() {
            snoozeElapsed++;
            if (snoozeElapsed >= snoozeSeconds) {
                // The fade starts 10 ms later from the single step that showSnoozeCountdown stored
                // in volumeProgress, so the sound returns near silence and climbs again.
                if (fadeIn)
                    handler.postDelayed(fadeRunnable, 10);
                playAlarm();
                snoozeImage.setVisibility(View.GONE);
                updateSnoozeLabel(currentAlarm.snoozeType);
                snoozeElapsed = 0;
                if (snoozeType > 0) {
                    snoozeEnabled = true;
                    snoozeLayout.setEnabled(true);
                }
                // The length only shrinks while it is above a minute and never drops below 60 s.
                // Example: a 600 s snooze reduced by 180 s gives snoozes of 600, 420, 240 and then
                // 60 s for each one after.
                if (snoozeDecrement > 0) {
                    if (snoozeSeconds > 60) {
                        snoozeSeconds -= snoozeDecrement;
                        if (snoozeSeconds < 60) {
                            snoozeSeconds = 60;
                        }
                    }
                }

                // A snooze is counted when it ends. Once the count reaches maxSnooze the button is
                // disabled, and snooze, showSnoozeCountdown and scheduleDismissCountdown stop doing
                // anything. maxSnooze 0 means no limit.
                if (maxSnooze > 0) {
                    snoozeCountDone++;
                    if (snoozeCountDone >= maxSnooze) {
                        snoozeLayout.setEnabled(false);
                        snoozeText.setTextSize(20);
                        snoozeText.setText("Max snooze limit reached!");
                        snoozeImage.setVisibility(View.GONE);
                    }
                }

                // Clearing snoozing lets the mute button work again, and scheduleDismissCountdown
                // restarts the auto-snooze timer for this new ringing unless the limit has been
                // reached.
                snoozing = false;
                scheduleDismissCountdown();
                handler.removeCallbacks(this);
            } else {
                // Minutes are taken modulo 60, so whole hours drop out of the label. Example: with
                // snoozeSeconds 300, the first tick leaves 299 s and shows "04:59".
                long timeRemaining = snoozeSeconds - snoozeElapsed;
                snoozeText.setText(String.format(Locale.US, "%02d:%02d", timeRemaining / 60 % 60, timeRemaining % 60));
                handler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * When the alarm has rung for autoSnoozeDelay seconds without being handled, this snoozes it
     * automatically. It stops sound and vibration, then starts the snooze countdown.
     */
    public Runnable autoSnoozeRunnable = new Runnable() {
        @Override
        public void run() {
            autoSnoozeElapsed++;
            if (autoSnoozeElapsed >= autoSnoozeDelay) {
                ShowAlarmActivity.this.releasePlayer();
                ShowAlarmActivity.this.cancelSoundRunnable();
                ShowAlarmActivity.this.cancelVibrateRunnable();
                ShowAlarmActivity.this.showSnoozeCountdown();
                autoSnoozeElapsed = 0;
                // While an automatic snooze runs, the button is disabled and snoozeEnabled is
                // cleared, so neither a tap nor onResume can start the sound early.
                if (snoozeType > 0) {
                    snoozeEnabled = false;
                    snoozeLayout.setEnabled(false);
                }
                handler.removeCallbacks(this);
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Posted once in onCreate and never stopped by snoozing, so it counts seconds from the moment
     * the screen opened, across snoozes. Example: index 14 gives 30, and finishAlarm runs on the
     * 30th tick.
     */
    public Runnable autoDismissRunnable = new Runnable() {
        @Override
        public void run() {
            autoDismissElapsed++;
            if (autoDismissElapsed >= autoDismissSeconds) {
                ShowAlarmActivity.this.finishAlarm();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Vibrates once and reposts every 3.5 s. The pattern lasts 0 + 600 + 300 + 500 = 1400 ms, so
     * each buzz is followed by about 2.1 s of stillness. The chain runs until
     * cancelVibrateRunnable removes it.
     */
    public Runnable vibrateRunnable = new Runnable() {
        @Override
        public void run() {
            ShowAlarmActivity.vibrateDevice(ShowAlarmActivity.this);
            handler.postDelayed(this, 3500);
        }
    };
    /**
     * Delayed restart of the sound after it plays to the end; set by startPlayerDelayed and
     * removed by cancelSoundRunnable.
     */
    public Runnable soundRunnable;

    /**
     * Plays the waveform once per call; repetition comes from vibrateRunnable reposting. The
     * arrays alternate off and on durations in milliseconds, beginning with an off time of 0 so
     * the motor starts at once.
     */
    public static void vibrateDevice(ShowAlarmActivity showAlarmActivity) {
        if (showAlarmActivity.getApplicationContext() != null) {
            Vibrator v = (Vibrator) showAlarmActivity.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator()) {
                long[] timings = {0, 600, 300, 500};            // OFF/ON
                int[] amplitudes = {0, 255, 0, 255};            // Amplitude of each cycle (0=OFF,255=ON)
                int repeat = -1;                                // Play the pattern once
                // From API 26 the pattern goes through VibrationEffect, with per-segment
                // amplitudes only when the motor supports them; older releases take the timing
                // array directly through the older vibrate call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (v.hasAmplitudeControl()) {
                        VibrationEffect effect = VibrationEffect.createWaveform(timings, amplitudes, repeat);
                        v.vibrate(effect);
                    } else {
                        VibrationEffect effect = VibrationEffect.createWaveform(timings, repeat);
                        v.vibrate(effect);
                    }
                } else {
                    v.vibrate(timings, repeat);
                }
            }
        }
    }

    /**
     * Binds the main views and fills in the quote block. Preview picks one of ten quotes at
     * random. A real alarm uses the stored quote counter, where count / 10 picks a block of ten
     * and count % 10 the entry within it: counts 0..149 use the lists here and 150..449 are handed
     * to QuoteDisplay. The counter is then advanced so the next alarm shows the next quote. Must
     * run after previewMode is set, because that flag chooses the path.
     */
    public final void bindViews() {
        layoutBg = findViewById(R.id.alarm_layout_bg);

        snoozeLayout = findViewById(R.id.layout_snooze);
        dismissLayout = findViewById(R.id.layout_dismiss);
        quoteLayout = findViewById(R.id.layout_quote);

        timeText = findViewById(R.id.show_al_time);
        amPmText = findViewById(R.id.show_al_am_pm);
        nameText = findViewById(R.id.show_al_name);
        snoozedTimesText = findViewById(R.id.show_al_snoozed_times);
        quoteText = findViewById(R.id.txt_show_quote);
        authorText = findViewById(R.id.txt_show_author);
        snoozeText = findViewById(R.id.txt_show_al_snooze);
        dismissText = findViewById(R.id.txt_show_al_dismiss);
        snoozeImage = findViewById(R.id.img_show_al_snooze);
        dismissImage = findViewById(R.id.img_show_al_math_dismiss);

        Context applicationContext = getApplicationContext();

        //QUOTE ON ALARM
        if (PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean("al_quotes", false)) {

            // Random.nextInt(list.size()) returns 0..9 for these ten entries, so each quote can
            // come up in preview regardless of the stored counter.
            if (previewMode) {
                ArrayList<NameValue> list = new ArrayList<>();
                list.add(new NameValue("Life is 10% what happens to you and 90% how you react to it.", "Charles R. Swindoll"));
                list.add(new NameValue("With the new day comes new strength and new thoughts.", "Eleanor Roosevelt"));
                list.add(new NameValue("The past cannot be changed. The future is yet in your power.", "Unknown"));
                list.add(new NameValue("Our greatest weakness lies in giving up. The most certain way to succeed is always to try just one more time.",
                        "Thomas A. Edison"));
                list.add(new NameValue("Failure will never overtake me if my determination to succeed is strong enough.",
                        "Og Mandino"));
                list.add(new NameValue("The will to win, the desire to succeed, the urge to reach your full potential... these are the keys that will unlock the door to personal excellence.",
                        "Confucius"));
                list.add(new NameValue("Do the difficult things while they are easy and do the great things while they are small. A journey of a thousand miles must begin with a single step.",
                        "Lao Tzu"));
                list.add(new NameValue("If you want to conquer fear, don't sit home and think about it. Go out and get busy.",
                        "Dale Carnegie"));
                list.add(new NameValue("Always do your best. What you plant now, you will harvest later.", "Og Mandino"));
                list.add(new NameValue("Start where you are. Use what you have. Do what you can.", "Arthur Ashe"));
                int index = new Random().nextInt(list.size());
                quoteText.setText(String.format(Locale.US, "\"%s\"", list.get(index).key));
                authorText.setText(String.format(Locale.US, "- %s", list.get(index).value));
            } else {
                // The counter is read again for every comparison here; each range check asks the
                // same value, so the blocks below are chosen by its current reading.
                if (PrefsStore.getQuotesCount(applicationContext) < 50) {//0-49
                    Integer count = PrefsStore.getQuotesCount(applicationContext);
                    ArrayList<NameValue> list = new ArrayList<>();
                    // Counts 0..9 index the list directly, since the count is already below ten.
                    if (count <= 9) {
                        list.add(new NameValue("Life is 10% what happens to you and 90% how you react to it.",
                                "Charles R. Swindoll"));
                        list.add(new NameValue("With the new day comes new strength and new thoughts.", "Eleanor Roosevelt"));
                        list.add(new NameValue("The past cannot be changed. The future is yet in your power.", "Unknown"));
                        list.add(new NameValue("Our greatest weakness lies in giving up. The most certain way to succeed is always to try just one more time.",
                                "Thomas A. Edison"));
                        list.add(new NameValue("Failure will never overtake me if my determination to succeed is strong enough.",
                                "Og Mandino"));
                        list.add(new NameValue("The will to win, the desire to succeed, the urge to reach your full potential... these are the keys that will unlock the door to personal excellence.",
                                "Confucius"));
                        list.add(new NameValue("Do the difficult things while they are easy and do the great things while they are small. A journey of a thousand miles must begin with a single step.",
                                "Lao Tzu"));
                        list.add(new NameValue("If you want to conquer fear, don't sit home and think about it. Go out and get busy.",
                                "Dale Carnegie"));
                        list.add(new NameValue("Always do your best. What you plant now, you will harvest later.", "Og Mandino"));
                        list.add(new NameValue("Start where you are. Use what you have. Do what you can.", "Arthur Ashe"));
                        quoteText.setText(String.format(Locale.US, "\"%s\"", list.get(count).key));
                        authorText.setText(String.format(Locale.US, "- %s", list.get(count).value));
                    } else if (count <= 19) {
                        list.add(new NameValue("Setting goals is the first step in turning the invisible into the visible.",
                                "Tony Robbins"));
                        list.add(new NameValue("You can't cross the sea merely by standing and staring at the water.",
                                "Rabindranath Tagore"));
                        list.add(new NameValue("Without hard work, nothing grows but weeds.", "Gordon B. Hinckley"));
                        list.add(new NameValue("Set your goals high, and don't stop till you get there.", "Bo Jackson"));
                        list.add(new NameValue("A creative man is motivated by the desire to achieve, not by the desire to beat others.",
                                "Ayn Rand"));
                        list.add(new NameValue("Problems are not stop signs, they are guidelines.", "Robert H. Schuller"));
                        list.add(new NameValue("If you fell down yesterday, stand up today.", "H. G. Wells"));
                        list.add(new NameValue("There is only one corner of the universe you can be certain of improving, and that's your own self.",
                                "Aldous Huxley"));
                        list.add(new NameValue("We may encounter many defeats but we must not be defeated.", "Maya Angelou"));
                        list.add(new NameValue("If you're going through hell, keep going.", "Winston Churchill"));
                        quoteText.setText(String.format(Locale.US, "\"%s\"", list.get(count % 10).key));
                        authorText.setText(String.format(Locale.US, "- %s", list.get(count % 10).value));
                    } else if (count <= 29) {
                        list.add(new NameValue("Learning is the beginning of wealth. Learning is the beginning of health. Learning is the beginning of spirituality. Searching and learning is where the miracle process all begins.",
                                "Jim Rohn"));
                        list.add(new NameValue("Be kind whenever possible. It is always possible.", "Dalai Lama"));
                        list.add(new NameValue("There is no passion to be found playing small - in settling for a life that is less than the one you are capable of living.",
                                "Nelson Mandela"));
                        list.add(new NameValue("By failing to prepare, you are preparing to fail.", "Benjamin Franklin"));
                        list.add(new NameValue("Perseverance is not a long race; it is many short races one after the other.",
                                "Walter Elliot"));
                        list.add(new NameValue("Never give up, for that is just the place and time that the tide will turn.",
                                "Harriet Beecher Stowe"));
                        list.add(new NameValue("Do you want to know who you are? Don't ask. Act! Action will delineate and define you.",
                                "Thomas Jefferson"));
                        list.add(new NameValue("You are never too old to set another goal or to dream a new dream.",
                                "Les Brown"));
                        list.add(new NameValue("In order to succeed, we must first believe that we can.", "Nikos Kazantzakis"));
                        list.add(new NameValue("Do not wait; the time will never be 'just right.' Start where you stand, and work with whatever tools you may have at your command, and better tools will be found as you go along.",
                                "George Herbert"));
                        quoteText.setText(String.format(Locale.US, "\"%s\"", list.get(count % 10).key));
                        authorText.setText(String.format(Locale.US, "- %s", list.get(count % 10).value));
                    } else if (count <= 39) {
                        list.add(new NameValue("I don't believe you have to be better than everybody else. I believe you have to be better than you ever thought you could be.",
                                "Ken Venturi"));
                        list.add(new NameValue("Never, never, never give up.", "Winston Churchill"));
                        list.add(new NameValue("The key is to keep company only with people who uplift you, whose presence calls forth your best.",
                                "Epictetus"));
                        list.add(new NameValue("Expect problems and eat them for breakfast.", "Alfred A. Montapert"));
                        list.add(new NameValue("I'd rather attempt to do something great and fail than to attempt to do nothing and succeed.",
                                "Robert H. Schuller"));
                        list.add(new NameValue("Do your work with your whole heart, and you will succeed - there's so little competition.",
                                "Elbert Hubbard"));
                        list.add(new NameValue("Follow your dreams, work hard, practice and persevere. Make sure you eat a variety of foods, get plenty of exercise and maintain a healthy lifestyle.",
                                "Sasha Cohen"));
                        list.add(new NameValue("You just can't beat the person who never gives up.", "Babe Ruth"));
                        list.add(new NameValue("Perseverance is failing 19 times and succeeding the 20th.", "Julie Andrews"));
                        list.add(new NameValue("The more man meditates upon good thoughts, the better will be his world and the world at large.",
                                "Confucius"));
                        quoteText.setText(String.format(Locale.US, "\"%s\"", list.get(count % 10).key));
                        authorText.setText(String.format(Locale.US, "- %s", list.get(count % 10).value));
                    } else if (count <= 49) {
                        list.add(new NameValue("The hardships that I encountered in the past will help me succeed in the future.",
                                "Philip Emeagwali"));
                        list.add(new NameValue("Arriving at one goal is the starting point to another.", "John Dewey"));
                        list.add(new NameValue("You simply have to put one foot in front of the other and keep going. Put blinders on and plow right ahead.",
                                "George Lucas"));
                        list.add(new NameValue("No matter how many goals you have achieved, you must set your sights on a higher one.",
                                "Jessica Savitch"));
                        list.add(new NameValue("There's a way to do it better - find it.", "Thomas A. Edison"));
                        list.add(new NameValue("The first step toward success is taken when you refuse to be a captive of the environment in which you first find yourself.",
                                "Mark Caine"));
                        list.add(new NameValue("You can never quit. Winners never quit, and quitters never win.", "Ted Turner"));
                        list.add(new NameValue("If you don't like how things are, change it! You're not a tree.", "Jim Rohn"));
                        list.add(new NameValue("It is very important to know who you are. To make decisions. To show who you are.",
                                "Malala Yousafzai"));
                        list.add(new NameValue("If you don't design your own life plan, chances are you'll fall into someone else's plan. And guess what they have planned for you? Not much.",
                                "Jim Rohn"));
                        quoteText.setText(String.format(Locale.US, "\"%s\"", list.get(count % 10).key));
                        authorText.setText(String.format(Locale.US, "- %s", list.get(count % 10).value));
                    }
                } else if (PrefsStore.getQuotesCount(applicationContext) >= 50 && PrefsStore.getQuotesCount(applicationContext) < 100) {//50-99
                    Integer count = PrefsStore.getQuotesCount(applicationContext);
                    ArrayList<NameValue> list = new ArrayList<>();
                    if (count >= 50 && count <= 59) {
                        list.add(new NameValue("If you think you can do it, you can.", "John Burroughs"));
                        list.add(new NameValue("The first question which the priest and the Levite asked was: 'If I stop to help this man, what will happen to me?' But... the good Samaritan reversed the question: 'If I do not stop to help this man, what will happen to him?'",
                                "Martin Luther King, Jr."));
                        list.add(new NameValue("I've worked too hard and too long to let anything stand in the way of my goals. I will not let my teammates down and I will not let myself down.",
                                "Mia Hamm"));
                        list.add(new NameValue("You can't build a reputation on what you are going to do.", "Henry Ford"));
                        list.add(new NameValue("I've found that luck is quite predictable. If you want more luck, take more chances. Be more active. Show up more often.",
                                "Brian Tracy"));
                        list.add(new NameValue("Go for it now. The future is promised to no one.", "Wayne Dyer"));
                        list.add(new NameValue("You create your opportunities by asking for them.", "Shakti Gawain"));
                        list.add(new NameValue("You need to overcome the tug of people against you as you reach for high goals.",
                                "George S. Patton"));
                        list.add(new NameValue("Small deeds done are better than great deeds planned.", "Peter Marshall"));
                        list.add(new NameValue("Either I will find a way, or I will make one.", "Philip Sidney"));
                        quoteText.setText(String.format(Locale.US, "\"%s\"", list.get(count % 10).key));
                        authorText.setText(String.format(Locale.US, "- %s", list.get(count % 10).value));
                    } else if (count >= 60 && count <= 69) {
                        list.add(new NameValue("Motivation will almost always beat mere talent.", "Norman Ralph Augustine"));
                        list.add(new NameValue("A somebody was once a nobody who wanted to and did.", "John Burroughs"));
                        list.add(new NameValue("Pursue one great decisive aim with force and determination.",
                                "Carl von Clausewitz"));
                        list.add(new NameValue("Laugh as much as you breathe. Love as long as you live.", "Rumi"));
                        list.add(new NameValue("The more things you do, the more you can do.", "Lucille Ball"));
                        list.add(new NameValue("When you fail you learn from the mistakes you made and it motivates you to work even harder.",
                                "Natalie Gulbis"));
                        list.add(new NameValue("It's always too early to quit.", "Norman Vincent Peale"));
                        list.add(new NameValue("Throughout my career, the pounding in my heart, the fright, has been ever-present, but I never turned back. Fear can be a highly motivational part of the journey.",
                                "Nina Tassler"));
                        list.add(new NameValue("Who seeks shall find.", "Sophocles"));
                        list.add(new NameValue("When we practice loving kindness and compassion we are the first ones to profit.",
                                "Rumi"));
                        quoteText.setText(String.format(Locale.US, "\"%s\"", list.get(count % 10).key));
                        authorText.setText(String.format(Locale.US, "- %s", list.get(count % 10).value));
                    } else if (count >= 70 && count <= 79) {
                        list.add(new NameValue("Go big or go home. Because it's true. What do you have to lose?",
                                "Eliza Dushku"));
                        list.add(new NameValue("God always strives together with those who strive.", "Aeschylus"));
                        list.add(new NameValue("A positive attitude causes a chain reaction of positive thoughts, events and outcomes. It is a catalyst and it sparks extraordinary results.",
                                "Wade Boggs"));
                        list.add(new NameValue("Attitude is a little thing that makes a big difference.", "Winston Churchill"));
                        list.add(new NameValue("People may hear your words, but they feel your attitude.", "John C. Maxwell"));
                        list.add(new NameValue("When we adopt a dog or any pet, we know it is going to end with us having to say goodbye, but we still do it. And we do it for a very good reason: They bring so much joy and optimism and happiness. They attack every moment of every day with that attitude.",
                                "W. Bruce Cameron"));
                        list.add(new NameValue("You can control two things: your work ethic and your attitude about anything.",
                                "Ali Krieger"));
                        list.add(new NameValue("If you love someone, you are always joined with them \u2013 in joy, in absence, in solitude, in strife.",
                                "Rumi"));
                        list.add(new NameValue("For success, attitude is equally as important as ability.", "Walter Scott"));
                        list.add(new NameValue("If you have a positive attitude and constantly strive to give your best effort, eventually you will overcome your immediate problems and find you are ready for greater challenges.",
                                "Pat Riley"));
                        quoteText.setText(String.format(Locale.US, "\"%s\"", list.get(count % 10).key));
                        authorText.setText(String.format(Locale.US, "- %s", list.get(count % 10).value));
                    } else if (count >= 80 && count <= 89) {
                        list.add(new NameValue("The secret of genius is to carry the spirit of the child into old age, which means never losing your enthusiasm.",
                                "Aldous Huxley"));
                        list.add(new NameValue("Ability is what you're capable of doing. Motivation determines what you do. Attitude determines how well you do it.",
                                "Lou Holtz"));
                        list.add(new NameValue("I think whether you're having setbacks or not, the role of a leader is to always display a winning attitude.",
                                "Colin Powell"));
                        list.add(new NameValue("Nothing can stop the man with the right mental attitude from achieving his goal; nothing on earth can help the man with the wrong mental attitude.",
                                "Thomas Jefferson"));
                        list.add(new NameValue("It is very important to generate a good attitude, a good heart, as much as possible. From this, happiness in both the short term and the long term for both yourself and others will come.",
                                "Dalai Lama"));
                        list.add(new NameValue("Friendship of the wise is good; a wise enemy is better than a foolish friend.",
                                "Rumi"));
                        list.add(new NameValue("My attitude is that if you push me towards something that you think is a weakness, then I will turn that perceived weakness into a strength.",
                                "Michael Jordan"));
                        list.add(new NameValue("Excellence is not a skill, it's an attitude.", "Ralph Marston"));
                        list.add(new NameValue("The only disability in life is a bad attitude.", "Scott Hamilton"));
                        list.add(new NameValue("A strong positive mental attitude will create more miracles than any wonder drug.",
                                "Patricia Neal"));
                        quoteText.setText(String.format(Locale.US, "\"%s\"", list.get(count % 10).key));
                        authorText.setText(String.format(Locale.US, "- %s", list.get(count % 10).value));
                    } else if (count >= 90 && count <= 99) {
                        list.add(new NameValue("A lot of times I find that people who are blessed with the most talent don't ever develop that attitude, and the ones who aren't blessed in that way are the most competitive and have the biggest heart.",
                                "Tom Brady"));
                        list.add(new NameValue("A great attitude does much more than turn on the lights in our worlds; it seems to magically connect us to all sorts of serendipitous opportunities that were somehow absent before the change.",
                                "Earl Nightingale"));
                        list.add(new NameValue("Your attitude towards failure determines your altitude after failure.",
                                "John C. Maxwell"));
                        list.add(new NameValue("I can only control myself, my actions, my work ethic, and my attitude.",
                                "Ali Krieger"));
                        list.add(new NameValue("I want to make sure I always show off my smile and have a positive attitude the whole time, whether it's during a performance, practice, or doing an interview.",
                                "Laurie Hernandez"));
                        list.add(new NameValue("Natural ability is important, but you can go far without it if you have the focus, drive, desire and positive attitude.",
                                "Kirsten Sweetland"));
                        list.add(new NameValue("People in tough times - it doesn't mean they don't have a great attitude.",
                                "Joel Osteen"));
                        list.add(new NameValue("Our lives are not determined by what happens to us but how we react to what happens, not by what life brings us but the attitude we bring to life.",
                                "Wade Boggs"));
                        list.add(new NameValue("Having a positive mental attitude is asking how something can be done rather than saying it can't be done.",
                                "Bo Bennett"));
                        list.add(new NameValue("Great effort springs naturally from great attitude.", "Pat Riley"));
                        quoteText.setText(String.format(Locale.US, "\"%s\"", list.get(count % 10).key));
                        authorText.setText(String.format(Locale.US, "- %s", list.get(count % 10).value));
                    }
                } else if (PrefsStore.getQuotesCount(applicationContext) >= 100 && PrefsStore.getQuotesCount(applicationContext) < 150) {//100-149
                    Integer count = PrefsStore.getQuotesCount(applicationContext);
                    ArrayList<NameValue> list = new ArrayList<>();
                    // Example: count 137 lands in the 130..139 list below and shows its entry 7.
                    if (count >= 100 && count <= 109) {
                        list.add(new NameValue("Letting go means to come to the realization that some people are a part of your history, but not a part of your destiny.",
                                "Steve Maraboli"));
                        list.add(new NameValue("Don't be pushed around by the fears in your mind. Be led by the dreams in your heart.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("It\u2019s only after you\u2019ve stepped outside your comfort zone that you begin to change, grow, and transform.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("Cry. Forgive. Learn. Move on. Let your tears water the seeds of your future happiness.",
                                "Steve Maraboli"));
                        list.add(new NameValue("Everything can be taken from a man but one thing: the last of the human freedoms\u2014to choose one\u2019s attitude in any given set of circumstances, to choose one\u2019s own way.",
                                "Viktor E. Frankl"));
                        list.add(new NameValue("Incredible change happens in your life when you decide to take control of what you do have power over instead of craving control over what you don't.",
                                "Steve Maraboli"));
                        list.add(new NameValue("Do what is right, not what is easy nor what is popular.", "Roy T. Bennett"));
                        list.add(new NameValue("If you aren\u2019t grateful for what you already have, what makes you think you would be happy with more.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("Live the Life of Your Dreams: Be brave enough to live the life of your dreams according to your vision and purpose instead of the expectations and opinions of others.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("You never change your life until you step out of your comfort zone; change begins at the end of your comfort zone.",
                                "Roy T. Bennett"));
                        quoteText.setText(String.format(Locale.US, "\"%s\"", list.get(count % 10).key));
                        authorText.setText(String.format(Locale.US, "- %s", list.get(count % 10).value));
                    } else if (count >= 110 && count <= 119) {
                        list.add(new NameValue("Happiness is not the absence of problems, it's the ability to deal with them.",
                                "Steve Maraboli"));
                        list.add(new NameValue("The only way of discovering the limits of the possible is to venture a little way past them into the impossible.",
                                "Arthur C. Clarke"));
                        list.add(new NameValue("Do not let the memories of your past limit the potential of your future. There are no limits to what you can achieve on your journey through life, except in your mind.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("Laugh as much as you breathe. Love as long as you live.", "Rumi"));
                        list.add(new NameValue("The man who moves a mountain begins by carrying away small stones.",
                                "Confucius"));
                        list.add(new NameValue("Life is about accepting the challenges along the way, choosing to keep moving forward, and savoring the journey.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("Success is not how high you have climbed, but how you make a positive difference to the world.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("Pursue what catches your heart, not what catches your eyes.", "Roy T. Bennett"));
                        list.add(new NameValue("Sometimes life knocks you on your ass... get up, get up, get up!!! Happiness is not the absence of problems, it's the ability to deal with them.",
                                "Steve Maraboli"));
                        list.add(new NameValue("Do not fear failure but rather fear not trying.", "Roy T. Bennett"));
                        quoteText.setText(String.format(Locale.US, "\"%s\"", list.get(count % 10).key));
                        authorText.setText(String.format(Locale.US, "- %s", list.get(count % 10).value));
                    } else if (count >= 120 && count <= 129) {
                        list.add(new NameValue("Believe in yourself. You are braver than you think, more talented than you know, and capable of more than you imagine.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("Change the way you look at things and the things you look at change.",
                                "Wayne W. Dyer"));
                        list.add(new NameValue("Start each day with a positive thought and a grateful heart.", "Roy T. Bennett"));
                        list.add(new NameValue("Let the improvement of yourself keep you so busy that you have no time to criticize others.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("When in a relationship, a real man doesn't make his woman jealous of others, he makes others jealous of his woman.",
                                "Steve Maraboli"));
                        list.add(new NameValue("If you believe very strongly in something, stand up and fight for it.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("Surround yourself with people who believe in your dreams, encourage your ideas, support your ambitions, and bring out the best in you.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("Always remember people who have helped you along the way, and don\u2019t forget to lift someone up.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("Never lose hope. Storms make people stronger and never last forever.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("When the going gets tough, put one foot in front of the other and just keep going. Don\u2019t give up.",
                                "Roy T. Bennett"));
                        quoteText.setText(String.format(Locale.US, "\"%s\"", list.get(count % 10).key));
                        authorText.setText(String.format(Locale.US, "- %s", list.get(count % 10).value));
                    } else if (count >= 130 && count <= 139) {
                        list.add(new NameValue("Maturity is when you stop complaining and making excuses, and start making changes.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("Strong people have a strong sense of self-worth and self-awareness; they don\u2019t need the approval of others.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("We all make mistakes, have struggles, and even regret things in our past. But you are not your mistakes, you are not your struggles, and you are here NOW with the power to shape your day and your future.",
                                "Steve Maraboli"));
                        list.add(new NameValue("Believe in your infinite potential. Your only limitations are those you set upon yourself.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("Stop giving other people the power to control your happiness, your mind, and your life. If you don't take control of yourself and your own life, someone else is bound to try.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("Circumstances are the rulers of the weak; they are but the instruments of the wise.",
                                "Samuel Lover"));
                        list.add(new NameValue("Although the world is full of suffering, it is full also of the overcoming of it.",
                                "Helen Keller"));
                        list.add(new NameValue("I will not try to convince you to love me, to respect me, to commit to me. I deserve better than that; I AM BETTER THAN THAT...Goodbye.",
                                "Steve Maraboli"));
                        list.add(new NameValue("Make a pact with yourself today to not be defined by your past. Sometimes the greatest thing to come out of all your hard work isn't what you get for it, but what you become for it. Shake things up today! Be You...Be Free...Share.",
                                "Steve Maraboli"));
                        list.add(new NameValue("Never stop dreaming, never stop believing, never give up, never stop trying, and never stop learning.",
                                "Roy T. Bennett"));
                        quoteText.setText(String.format(Locale.US, "\"%s\"", list.get(count % 10).key));
                        authorText.setText(String.format(Locale.US, "- %s", list.get(count % 10).value));
                    } else if (count >= 140 && count <= 149) {
                        list.add(new NameValue("If you have a strong purpose in life, you don't have to be pushed. Your passion will drive you there.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("Whatever the mind can conceive and believe, it can achieve.", "Napoleon Hill"));
                        list.add(new NameValue("Do what you love, love what you do, and with all your heart give yourself to it.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("The strongest people find the courage and caring to help others, even if they are going through their own storm.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("Once you realize you deserve a bright future, letting go of your dark past is the best choice you will ever make.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("It's never too late to change your life for the better. You don't have to take huge steps to change your life. Making even the smallest changes to your daily routine can make a big difference to your life.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("Do not let arrogance go to your head and despair to your heart; do not let compliments go to your head and criticisms to your heart; do not let success go to your head and failure to your heart.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("To have what you have never had, you have to do what you have never done.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("The biggest wall you have to climb is the one you build in your mind: Never let your mind talk you out of your dreams, trick you into giving up. Never let your mind become the greatest obstacle to success. To get your mind on the right track, the rest will follow.",
                                "Roy T. Bennett"));
                        list.add(new NameValue("People are always blaming their circumstances for what they are. I don't believe in circumstances. The people who get on in this world are the people who get up and look for the circumstances they want, and if they can't find them, make them.",
                                "George Bernard Shaw"));
                        quoteText.setText(String.format(Locale.US, "\"%s\"", list.get(count % 10).key));
                        authorText.setText(String.format(Locale.US, "- %s", list.get(count % 10).value));
                    }
                } else if (PrefsStore.getQuotesCount(applicationContext) >= 150 && PrefsStore.getQuotesCount(applicationContext) < 200) {//150-199
                    // Counts 150..449 go to QuoteDisplay with the same count and the two text
                    // views to fill; a count outside every range leaves the layout's default text.
                    QuoteDisplay.showQuotes150To199(PrefsStore.getQuotesCount(applicationContext), quoteText, authorText);
                } else if (PrefsStore.getQuotesCount(applicationContext) >= 200 && PrefsStore.getQuotesCount(applicationContext) < 250) {//200-249
                    QuoteDisplay.showQuotes200To249(PrefsStore.getQuotesCount(applicationContext), quoteText, authorText);
                } else if (PrefsStore.getQuotesCount(applicationContext) >= 250 && PrefsStore.getQuotesCount(applicationContext) < 300) {//250-299
                    QuoteDisplay.showQuotes250To299(PrefsStore.getQuotesCount(applicationContext), quoteText, authorText);
                } else if (PrefsStore.getQuotesCount(applicationContext) >= 300 && PrefsStore.getQuotesCount(applicationContext) < 350) {//300-349
                    QuoteDisplay.showQuotes300To349(PrefsStore.getQuotesCount(applicationContext), quoteText, authorText);
                } else if (PrefsStore.getQuotesCount(applicationContext) >= 350 && PrefsStore.getQuotesCount(applicationContext) < 400) {//350-399
                    QuoteDisplay.showQuotes350To399(PrefsStore.getQuotesCount(applicationContext), quoteText, authorText);
                } else if (PrefsStore.getQuotesCount(applicationContext) >= 400 && PrefsStore.getQuotesCount(applicationContext) < 450) {//400-449
                    QuoteDisplay.showQuotes400To449(PrefsStore.getQuotesCount(applicationContext), quoteText, authorText);
                }

                // The counter grows only after a quote is shown, so the next real alarm shows the
                // following entry; apply writes it without blocking the UI thread.
                int currentQuoteCount = PrefsStore.getQuotesCount(applicationContext) + 1;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit();
                editor.putInt("al_quotes_count", currentQuoteCount);
                editor.apply();

                // When the new count reaches 450 it is stored as 0, so quotes cycle through 0..449
                // and then start over at the first block.
                if (PrefsStore.getQuotesCount(applicationContext) >= 450) {
                    SharedPreferences.Editor resetEditor = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit();
                    resetEditor.putInt("al_quotes_count", 0);
                    resetEditor.apply();
                }
            }
        } else {
            // INVISIBLE hides the quote while keeping its space, so the rest of the layout does
            // not shift.
            quoteLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stops everything this ringing started and closes the screen. The player is released and its
     * delayed restart removed first; a restart still queued would call start on the released
     * player. Then every countdown and the vibration chain are removed, so none can fire after the
     * activity is gone.
     */
    public final void finishAlarm() {
        releasePlayer();
        cancelSoundRunnable();
        cancelVolumeCountdown();
        if (fadeRunnable != null) {
            handler.removeCallbacks(fadeRunnable);
        }
        if (snoozeCountdownRunnable != null) {
            handler.removeCallbacks(snoozeCountdownRunnable);
        }
        if (autoSnoozeRunnable != null) {
            handler.removeCallbacks(autoSnoozeRunnable);
        }
        if (autoDismissRunnable != null) {
            handler.removeCallbacks(autoDismissRunnable);
        }

        cancelVibrateRunnable();
        // Alarm 99 is deleted from the database and the activity finishes normally. Every other id
        // goes through AlarmScheduler.cancelAlarm and, from API 21, finishAndRemoveTask also takes
        // the task off the recent-apps list; the return skips the plain finish below.
        if (alarmId == 99) {
            alarmRepository.removeAlarm(99);
        } else {
            AlarmScheduler.cancelAlarm(this, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
                return;
            }
        }
        finish();
    }

    /**
     * Back only leaves the screen in preview, or for alarm 99; for any other alarm the key is
     * swallowed, so the user must snooze or dismiss.
     */
    @Override
    public void onBackPressed() {
        if (previewMode) {
            super.onBackPressed();
        }
        // In preview alarmId stays 0, so only the super call above acts there.
        if (alarmId == 99) {
            Toast.makeText(this, "Preview Alarm Cancelled!", Toast.LENGTH_SHORT).show();
            finishAlarm();
        }
    }

    @Override
    public void onClick(View view) {

        // Gives haptic feedback on every click this listener receives, keypad digits included.
        UiHelper.hapticClick(this);

        int id = view.getId();
        // The two outer checks separate the dismiss area and the snooze area from the math dialog
        // buttons, which the switch below handles.
        if (id != R.id.layout_dismiss) {
            if (id != R.id.layout_snooze) {
                switch (id) {
                    case R.id.btn_math_calc_0:
                        answerEdit.append("0");
                        break;
                    case R.id.btn_math_calc_1:
                        answerEdit.append("1");
                        break;
                    case R.id.btn_math_calc_2:
                        answerEdit.append("2");
                        break;
                    case R.id.btn_math_calc_3:
                        answerEdit.append("3");
                        break;
                    case R.id.btn_math_calc_4:
                        answerEdit.append("4");
                        break;
                    case R.id.btn_math_calc_5:
                        answerEdit.append("5");
                        break;
                    case R.id.btn_math_calc_6:
                        answerEdit.append("6");
                        break;
                    case R.id.btn_math_calc_7:
                        answerEdit.append("7");
                        break;
                    case R.id.btn_math_calc_8:
                        answerEdit.append("8");
                        break;
                    case R.id.btn_math_calc_9:
                        answerEdit.append("9");
                        break;
                    default:
                        switch (id) {
                            case R.id.btn_math_delete_digit:
                                // Drops the last digit; an empty field is left as it is.
                                if (answerEdit.length() > 0) {
                                    String text = answerEdit.getText().toString();
                                    answerEdit.setText(text.substring(0, text.length() - 1));
                                }
                                break;
                            // Draws a fresh problem of whichever level the dialog is serving,
                            // chosen by usingSnoozeProblem.
                            case R.id.btn_math_refresh:
                                answerEdit.setText("");
                                generateProblem(usingSnoozeProblem ? snoozeProblemType : dismissProblemType);
                                break;
                            case R.id.btn_math_submit:
                                // An empty field is ignored. The keypad only appends digits, so
                                // the text parses as a non-negative number, which checkAnswer then
                                // judges against expectedAnswer.
                                if (answerEdit.length() > 0) {
                                    int answer = Integer.parseInt(answerEdit.getText().toString());
                                    if (expectedAnswer == answer) {
                                        checkAnswer(true);
                                    } else {
                                        checkAnswer(false);
                                    }
                                }
                                break;
                            // Mute only works while no snooze countdown runs. It silences the
                            // player and starts a countdown that grows with the problem level:
                            // level 1 gives 15 s, 2 gives 20, 3 gives 25, 4 gives 30, 5 gives 35
                            // and 6 gives 45. A level outside 1..6 keeps whatever volCountdown
                            // already holds.
                            case R.id.btn_math_vol_mute:
                                if (!snoozing) {
                                    // Removing any running countdown first keeps a second press
                                    // from starting a second chain.
                                    cancelVolumeCountdown();
                                    muted = true;
                                    if (mediaPlayer != null) {
                                        mediaPlayer.setVolume(0, 0);
                                    }
                                    if (usingSnoozeProblem) {
                                        switch (snoozeProblemType){
                                            case 1:
                                                volCountdown = 15;
                                                break;
                                            case 2:
                                                volCountdown = 20;
                                                break;
                                            case 3:
                                                volCountdown = 25;
                                                break;
                                            case 4:
                                                volCountdown = 30;
                                                break;
                                            case 5:
                                                volCountdown = 35;
                                                break;
                                            case 6:
                                                volCountdown = 45;
                                                break;
                                        }
                                    } else {
                                        switch (dismissProblemType){
                                            case 1:
                                                volCountdown = 15;
                                                break;
                                            case 2:
                                                volCountdown = 20;
                                                break;
                                            case 3:
                                                volCountdown = 25;
                                                break;
                                            case 4:
                                                volCountdown = 30;
                                                break;
                                            case 5:
                                                volCountdown = 35;
                                                break;
                                            case 6:
                                                volCountdown = 45;
                                                break;
                                        }
                                    }
                                    volTimerText.setText(String.valueOf(volCountdown));
                                    volTimerText.setVisibility(View.VISIBLE);
                                    // The first tick comes after half a second, so the full count
                                    // is shown briefly before it starts falling.
                                    handler.postDelayed(volumeCountdownRunnable, 500);
                                    break;
                                }
                                break;
                        }
                }
            } else if (snoozeType == 1) {
                snooze();
            } else if (snoozeType == 3) {
                // usingSnoozeProblem is set before the dialog opens, so submit and refresh work on
                // the snooze count and level. bindMathViews runs on each opening because it is
                // what binds the dialog's text fields used below.
                usingSnoozeProblem = true;
                bindMathViews(mathView);
                solveDialog.show();
                updateSolveCount();
                generateProblem(snoozeProblemType);
            }
        } else {
            // Preview has no Handler or player, so it unregisters its clock receiver and finishes
            // directly; the catch covers a receiver already unregistered. Mode 0 dismisses at once
            // and mode 2 opens the math dialog for dismissal. Mode 1 is left to the volume keys,
            // so a tap on the area does nothing.
            if (previewMode) {
                try {
                    unregisterReceiver(timeTickReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                finish();
            } else if (dismissMode == 0) {
                finishAlarm();
            } else if (dismissMode == 2) {
                usingSnoozeProblem = false;
                bindMathViews(mathView);
                solveDialog.show();
                updateSolveCount();
                generateProblem(dismissProblemType);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_alarm);

        AlertSettings.screenState = 4;

        // These flags let the activity turn the screen on and appear above the lock screen when
        // the alarm starts.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        Intent intent = getIntent();
        String action = intent.getAction();
        // The action must be checked before bindViews, which picks the quote path by previewMode.
        if (action != null && action.equals("alarm_bg_preview")) {
            previewMode = true;
        }
        bindViews();

        // The background is either a bundled asset whose path is kept in preferences, with a
        // default when none is stored, or a user image saved in the app's private "AlarmWallpaper"
        // directory.
        boolean isBuiltIn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_al_bg_built_in", true);
        String name = PreferenceManager.getDefaultSharedPreferences(this).getString("al_built_in_image_name", "wallpapers/_venice_coast.jpg");

        if (isBuiltIn) {
            // An empty name keeps the layout's own background. A failed asset read shows an error
            // toast and leaves the background unchanged.
            if (name != null && name.length() > 0) {
                try {
                    InputStream contents = getAssets().open(name);
                    layoutBg.setBackground(Drawable.createFromStream(contents, null));
                    contents.close();
                } catch (IOException e) {
                    Toast.makeText(ShowAlarmActivity.this, "setBackground Error!!!", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        } else {
            // A missing file, or one BitmapFactory cannot decode (it returns null), leaves the
            // layout's default background.
            File directory = getDir("AlarmWallpaper", Context.MODE_PRIVATE);
            File source = new File(directory, "alarm_bg.jpg");

            if (source.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
                if (bitmap != null) {
                    layoutBg.setBackground(new BitmapDrawable(getResources(), bitmap));
                }
            }
        }

        // Preview only needs the clock and the dismiss area; the snooze area gets no listener.
        if (previewMode) {
            updateClock();
            dismissLayout.setOnClickListener(this);
        }

        if (!previewMode) {//IF IS NOT PREVIEW MODE
            // new Handler() binds to the main thread's Looper here, so every runnable runs on the
            // UI thread alongside the click and lifecycle callbacks.
            handler = new Handler();
            alarmRepository = AlarmDatabase.getInstance(this);
            updateClock();
            // With the default 0 no record is loaded and the else branch finishes the activity.
            alarmId = intent.getLongExtra("Alarm_Id", 0);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (alarmId != 0) {
                currentAlarm = alarmRepository.getAlarm(alarmId);
                soundEnabled = currentAlarm.soundType;
                alarmUri = Uri.parse(currentAlarm.soundUri);
                snoozeType = currentAlarm.snoozeType;
                // snoozeDuration is an index one below the minutes: 0 gives 60 s and 9 gives 600
                // s.
                snoozeSeconds = (currentAlarm.snoozeDuration + 1) * 60;
                // autoSnoozeDuration and autoDismissDuration index snoozeOptions, and must lie in
                // 0..40. For example, index 11 gives 15 s, index 21 gives 120 s, and index 0 gives
                // 0, which turns the feature off.
                autoSnoozeDelay = snoozeOptions[currentAlarm.autoSnoozeDuration];
                // reduceSnoozesBy is in minutes; the snooze countdown subtracts this many seconds
                // after each snooze.
                snoozeDecrement = currentAlarm.reduceSnoozesBy * 60;
                maxSnooze = currentAlarm.maxSnoozes;
                dismissMode = currentAlarm.dismissType;
                autoDismissSeconds = snoozeOptions[currentAlarm.autoDismissDuration];
                fadeIn = currentAlarm.crescendoEnabled == 1;
                // timeToMaxVolume must lie in 0..25. Index 0 gives a 5 s fade, and index 25 gives 1800
                // s.
                fadeInSeconds = fadeOptions[currentAlarm.timeToMaxVolume];
                // Keeps the target inside 1..99 when maxVolume lies in 1..100, so 100 -
                // volumeTarget stays positive for the log curve. Example: maxVolume 100 gives 99
                // and a gain of 1 - log(1)/log(100) = 1.0; maxVolume 51 gives 50 and a gain of
                // about 0.15; maxVolume 1 would give 0 and is raised to 1.
                volumeTarget = currentAlarm.maxVolume - 1 == 0 ? 1 : currentAlarm.maxVolume - 1;
                volume = (float) (1 - (Math.log(100 - volumeTarget) / Math.log(100)));
                vibrate = currentAlarm.vibrateEnabled == 1;
                nameText.setText(currentAlarm.name);
                snoozeSolveCount = currentAlarm.snoozeMathProblems;
                snoozeProblemType = currentAlarm.snoozeMathLevel;
                dismissSolveCount = currentAlarm.dismissMathProblems;
                dismissProblemType = currentAlarm.dismissMathLevel;

                if (alarmId != 99) {
                    AlarmScheduler.cancelAlarm(this, false);
                }

                // Arms the auto-snooze timer for the first ringing, if the alarm has one.
                scheduleDismissCountdown();

                // Auto dismiss starts its one-second ticks here and, unlike auto snooze, is not
                // re-armed after each snooze.
                if (autoDismissSeconds > 0) {
                    handler.postDelayed(autoDismissRunnable, 1000);
                }
                updateSnoozeLabel(currentAlarm.snoozeType);
                // Every mode shows the same label; modes 1 and 2 add an icon that tells the user
                // to press the volume keys or to solve a problem.
                if (dismissMode == 0) {
                    dismissText.setText("Dismiss");
                } else if (dismissMode == 1) {
                    dismissText.setText("Dismiss");
                    dismissImage.setVisibility(View.VISIBLE);
                    dismissImage.setImageResource(R.drawable.volume_buttons);
                } else if (dismissMode == 2) {
                    dismissText.setText("Dismiss");
                    dismissImage.setVisibility(View.VISIBLE);
                    dismissImage.setImageResource(R.drawable.math_48_l);
                }

                // Crescendo replaces the full target gain set above. The step is the target
                // divided by the fade seconds, and the player starts at the gain of one step.
                // Example: target 99 over 30 s gives a step of 3.3 and a starting gain of about
                // 0.007; the first fade tick comes one second later at progress 6.6.
                if (currentAlarm.crescendoEnabled == 1) {
                    fadeIn = true;
                    fadeInSeconds = fadeOptions[currentAlarm.timeToMaxVolume];
                    volumeStep = volumeTarget / (float) fadeInSeconds;
                    // Rounds the step to 12 decimal places through a US-locale string, so the
                    // decimal separator is always a point and Float.valueOf can parse it.
                    volumeStep = Float.valueOf(String.format(Locale.US, "%.12f", volumeStep));
                    volume = (float) (1 - (Math.log(100 - volumeStep) / Math.log(100)));
                    volumeProgress = volumeStep;
                    handler.postDelayed(fadeRunnable, 1000);//run with 1s delay
                }

                // The alarm stream is raised to its maximum, so loudness is set only by the gain
                // passed to setVolume; the previous level is kept in originalVolume for onDestroy.
                if (audioManager != null) {
                    originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0);
                }

                // The dialog is only built when either action needs math, so mathView and
                // solveDialog stay null for other alarms, and onClick only reaches them through
                // the types that build them.
                if (currentAlarm.snoozeType == 3 || currentAlarm.dismissType == 2) {
                    mathView = getLayoutInflater().inflate(R.layout.dialog_solve_math_problem, null);
                    solveDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
                    solveDialog.setContentView(mathView);
                    Objects.requireNonNull(solveDialog.getWindow()).getAttributes().windowAnimations = R.style.DialogAnimation;
                    Objects.requireNonNull(solveDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

                    // Runs on every close of the dialog, whether it was solved, cancelled with
                    // back or tapped outside. It lifts the mute and throws away the solved counts,
                    // so a problem set abandoned halfway has to start again from zero.
                    solveDialog.setOnDismissListener(dialog -> {
                        cancelVolumeCountdown();
                        muted = false;
                        if (mediaPlayer != null) {
                            mediaPlayer.setVolume(volume, volume);
                        }
                        solvedSnoozeCount = 0;
                        solvedDismissCount = 0;
                        volTimerText.setText(String.valueOf(volCountdown));
                        volTimerText.setVisibility(View.INVISIBLE);
                    });
                }
            } else {
                // No id means no record to ring, so the screen closes right away.
                finish();
            }
            snoozeLayout.setOnClickListener(this);
            dismissLayout.setOnClickListener(this);
        }
    }

    /**
     * The snoozeEnabled guard makes a second press, a volume key or a late answer do nothing until
     * the current snooze ends, and once the snooze limit is reached nothing snoozes any more.
     */
    public final void snooze() {
        if (snoozeEnabled && (maxSnooze == 0 || snoozeCountDone < maxSnooze)) {
            snoozeEnabled = false;
            cancelSoundRunnable();
            cancelVibrateRunnable();
            // The auto-snooze timer is stopped and its count reset, so it cannot fire during this
            // manual snooze and starts from zero when the snooze ends.
            if (autoSnoozeRunnable != null) {
                handler.removeCallbacks(autoSnoozeRunnable);
            }
            autoSnoozeElapsed = 0;
            // The player is released after its delayed restart is removed; showSnoozeCountdown
            // then starts the countdown that rebuilds it through playAlarm.
            releasePlayer();
            showSnoozeCountdown();
            // The area stays disabled until the countdown ends and re-enables it.
            snoozeLayout.setEnabled(false);
        }
    }

    /**
     * Starts one snooze countdown and updates the labels. Nothing happens once the snooze limit
     * has been reached, so callers can use it without checking the limit themselves.
     */
    public final void showSnoozeCountdown() {
        if (maxSnooze > 0) {
            if (snoozeCountDone >= maxSnooze) {
                return;
            }
        }
        // snoozeTotal rises before it is shown, so the first snooze reads "Snoozed 1 time" and the
        // second "Snoozed 2 times".
        snoozeTotal++;
        snoozeImage.setVisibility(View.VISIBLE);
        snoozeImage.setImageResource(R.drawable.ic_alarm_snooze_filled_50);
        snoozeText.setText(String.format(Locale.US, "%02d:%02d", snoozeSeconds / 60 % 60, snoozeSeconds % 60));
        snoozedTimesText.setText(String.format(Locale.US, "%s", new StringBuilder("Snoozed ")
                .append(snoozeTotal)
                .append(" ")
                .append(snoozeTotal > 1 ? "times" : "time")
                .toString()));
        // With fade-in the fade is stopped and its progress put back to one step, so the sound
        // returns near silence when the snooze ends.
        if (fadeIn) {
            if (fadeRunnable != null) {
                handler.removeCallbacks(fadeRunnable);
            }
            volumeProgress = volumeStep;
        }
        // snoozing is set here, which keeps the mute button inactive, and the text grows to show
        // the countdown.
        handler.postDelayed(snoozeCountdownRunnable, 1000);
        snoozing = true;
        snoozeText.setTextSize(28);
    }

    /**
     * Called by the time-tick receiver once a minute to redraw the clock.
     */
    public static void onTimeTick(ShowAlarmActivity showAlarmActivity) {
        showAlarmActivity.updateClock();
    }

    /**
     * Points the dialog's keypad and control buttons at onClick and caches its text fields. It
     * runs on each opening of the dialog, on the same inflated view each time.
     */
    public final void bindMathViews(View view) {

        view.findViewById(R.id.btn_math_vol_mute).setOnClickListener(this);
        view.findViewById(R.id.btn_math_refresh).setOnClickListener(this);
        view.findViewById(R.id.btn_math_delete_digit).setOnClickListener(this);
        view.findViewById(R.id.btn_math_submit).setOnClickListener(this);

        volTimerText = view.findViewById(R.id.txt_math_vol_timer);
        countText = view.findViewById(R.id.txt_math_show_count);
        problemText = view.findViewById(R.id.txt_math_show_problem);
        answerEdit = view.findViewById(R.id.edt_math_show_answer);

        view.findViewById(R.id.btn_math_calc_1).setOnClickListener(this);
        view.findViewById(R.id.btn_math_calc_2).setOnClickListener(this);
        view.findViewById(R.id.btn_math_calc_3).setOnClickListener(this);
        view.findViewById(R.id.btn_math_calc_4).setOnClickListener(this);
        view.findViewById(R.id.btn_math_calc_5).setOnClickListener(this);
        view.findViewById(R.id.btn_math_calc_6).setOnClickListener(this);
        view.findViewById(R.id.btn_math_calc_7).setOnClickListener(this);
        view.findViewById(R.id.btn_math_calc_8).setOnClickListener(this);
        view.findViewById(R.id.btn_math_calc_9).setOnClickListener(this);
        view.findViewById(R.id.btn_math_calc_0).setOnClickListener(this);
    }

    /**
     * Shows a 500 ms pulse on the answer field, green for right and red for wrong, and acts when
     * the animation ends. A right answer counts toward the required number, and the last one
     * either snoozes or finishes the alarm; otherwise a new problem of the same level is drawn. A
     * wrong answer only clears the field and keeps the same problem.
     */
    public final void checkAnswer(boolean correct) {
        answerEdit.animate().scaleX(1.01f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The color is set when the animation starts, so it shows for the whole pulse
                // before the end callback resets it.
                answerEdit.setTextColor(Color.parseColor(correct ? "#9ACD32" : "#DD6666"));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (correct) {
                    if (usingSnoozeProblem) {
                        solvedSnoozeCount++;
                        // Example: with snoozeSolveCount 3, the first two right answers each draw
                        // a new problem and the third snoozes.
                        if (solvedSnoozeCount >= snoozeSolveCount) {
                            // snooze runs before the dialog closes, so by the time the dismiss
                            // listener applies the gain the player has already been released and
                            // only the counters and timer are reset.
                            snooze();
                            solveDialog.dismiss();
                            solvedSnoozeCount = 0;
                            solvedDismissCount = 0;
                            // Puts the mute countdown back to its field default for the next time
                            // the dialog opens.
                            volCountdown = 30;
                            countText.setVisibility(View.INVISIBLE);
                        } else {
                            generateProblem(snoozeProblemType);
                            updateSolveCount();
                        }
                    } else {
                        solvedDismissCount++;
                        // Reaching the dismiss count closes the dialog and then ends the alarm
                        // through finishAlarm.
                        if (solvedDismissCount >= dismissSolveCount) {
                            solveDialog.dismiss();
                            finishAlarm();
                        } else {
                            generateProblem(dismissProblemType);
                            updateSolveCount();
                        }
                    }
                } else {
                    // Only the typed answer is cleared; expectedAnswer keeps the same problem on
                    // screen.
                    answerEdit.setText("");
                }
                answerEdit.setScaleX(1);
                answerEdit.setTextColor(Color.parseColor("#708090"));
                // Scale and color are put back after each result, and the listener detaches from
                // the animator, so it does not run again on a later animation.
                animation.removeListener(this);
            }
        });
    }

    /**
     * Completion listener of the alarm sound: each time the sound plays to its end, it starts
     * again 1.5 s later, so a short sound repeats with a gap. Only one restart can be waiting,
     * because any earlier one is removed first.
     */
    public final void startPlayerDelayed(MediaPlayer mediaPlayer) {
        cancelSoundRunnable();
        soundRunnable = () -> {
            // Without fade-in the restart sets the gain itself, by the same paused, muted, normal
            // order playAlarm uses; with fade-in fadeRunnable keeps setting it each second.
            if (!fadeIn) {
                prepareMediaPlayer();
                if (paused) {
                    ShowAlarmActivity.this.mediaPlayer.setVolume(0.01f, 0.01f);
                } else if (muted) {
                    ShowAlarmActivity.this.mediaPlayer.setVolume(0f, 0f);
                } else {
                    ShowAlarmActivity.this.mediaPlayer.setVolume(volume, volume);
                }
            }
            // Restarts the player that just completed, the one passed in to this method.
            mediaPlayer.start();
        };
        // finishAlarm and snooze remove this runnable, so no restart can fire after they have
        // released the player.
        handler.postDelayed(soundRunnable, 1500);
    }

    /**
     * Draws a random problem of levels 1 to 6 and stores its answer in expectedAnswer. Levels 1 to
     * 3 add one-digit or two-digit numbers; levels 4 to 6 add a product to a third number. A level
     * outside 1..6 leaves the previous problem and answer as they were. The answer field is
     * cleared either way.
     */
    public final void generateProblem(int problemType) {
        Random rand = new Random();
        int a;
        int b;
        int c;
        switch (problemType) {
            case 1:
                // nextInt(9) + 1 gives 1..9, so level 1 sums two one-digit numbers with a result
                // of 2..18.
                a = rand.nextInt(9) + 1;
                b = rand.nextInt(9) + 1;
                problemText.setText(String.format(Locale.US, "%d + %d = ", a, b));
                expectedAnswer = a + b;
                break;
            case 2:
                a = rand.nextInt(90) + 10;
                b = rand.nextInt(90) + 10;
                problemText.setText(String.format(Locale.US, "%2d + %2d = ", a, b));
                expectedAnswer = a + b;
                break;
            case 3:
                a = rand.nextInt(90) + 10;
                b = rand.nextInt(90) + 10;
                c = rand.nextInt(90) + 10;
                problemText.setText(String.format(Locale.US, "%2d + %2d + %2d = ", a, b, c));
                expectedAnswer = a + b + c;
                break;
            // Example for level 4: a = 47, b = 3 and c = 25 show "(47 x 3) + 25 = " and expect
            // 166.
            case 4:
                a = rand.nextInt(90) + 10;
                b = rand.nextInt(9) + 1;
                c = rand.nextInt(90) + 10;
                problemText.setText(String.format(Locale.US, "(%2d x %d) + %2d = ", a, b, c));
                expectedAnswer = a * b + c;
                break;
            // Levels 5 and 6 reduce the text to 22 so the longer problem fits. The biggest level 6
            // answer is 999 x 99 + 9999 = 108900, well within int.
            case 5:
                a = rand.nextInt(90) + 10;
                b = rand.nextInt(90) + 10;
                c = rand.nextInt(900) + 100;
                problemText.setTextSize(22);
                answerEdit.setTextSize(22);
                problemText.setText(String.format(Locale.US, "(%2d x %2d) + %3d = ", a, b, c));
                expectedAnswer = a * b + c;
                break;
            case 6:
                a = rand.nextInt(900) + 100;
                b = rand.nextInt(90) + 10;
                c = rand.nextInt(9000) + 1000;
                problemText.setTextSize(22);
                answerEdit.setTextSize(22);
                problemText.setText(String.format(Locale.US, "(%3d x %2d) + %4d = ", a, b, c));
                expectedAnswer = a * b + c;
                break;
        }
        answerEdit.setText("");
    }

    /**
     * Sets the snooze area for the given type. 0 shows "No Snooze" and disables the area; 1 sets
     * the label only; 2 disables the area and shows the volume-key icon; 3 shows the math icon and
     * leaves the area clickable for the dialog. Other values change nothing.
     */
    public final void updateSnoozeLabel(int type) {
        if (type == 0) {
            snoozeText.setText("No Snooze");
            snoozeLayout.setEnabled(false);
            return;
        } else if (type == 1) {
            snoozeText.setText("Snooze");
            return;
        } else {
            // At the end of a snooze the countdown re-enables the area for any type above 0 after
            // this runs, so for type 2 the area is enabled again although onClick has no action
            // for it.
            if (type == 2) {
                snoozeText.setText("Snooze");
                snoozeLayout.setEnabled(false);
                snoozeImage.setVisibility(View.VISIBLE);
                snoozeImage.setImageResource(R.drawable.volume_buttons);
                return;
            } else if (type == 3) {
                snoozeText.setText("Snooze");
                snoozeImage.setVisibility(View.VISIBLE);
                snoozeImage.setImageResource(R.drawable.math_48_l);
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Arms the auto-snooze timer, not a dismiss timer. It posts nothing once the snooze limit is
     * reached, when auto snooze is off (delay 0) or when snoozing is turned off (type 0).
     */
    public final void scheduleDismissCountdown() {
        if (maxSnooze > 0) {
            if (snoozeCountDone >= maxSnooze) {
                return;
            }
        }
        // autoSnoozeElapsed counts from its last reset, which happens when the timer fires or a
        // manual snooze begins.
        if (autoSnoozeDelay > 0 && snoozeType != 0) {
            handler.postDelayed(autoSnoozeRunnable, 1000);
        }
    }

    /**
     * Shows the current local time in 12-hour form with an AM or PM marker; Locale.US keeps
     * Western digits whatever the device language is.
     */
    public final void updateClock() {
        Calendar calendar = Calendar.getInstance();
        int hour24hrs = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        int amPm = calendar.get(Calendar.AM_PM);
        // Hour 0 shows as 12 and hours 13 to 23 lose 12, while 12 stays: 00:05 shows "12:05 AM"
        // and 15:07 shows "3:07 PM".
        if (hour24hrs == 0) hour24hrs = 12;
        else if (hour24hrs > 12) {
            hour24hrs -= 12;
        }
        timeText.setText(String.format(Locale.US, "%d:%02d", hour24hrs, minutes));
        amPmText.setText(amPm == Calendar.AM ? "AM" : "PM");
    }

    /**
     * Builds and prepares the player only when none exists, so it can be called before every
     * setVolume. prepare runs synchronously on the UI thread.
     */
    public final void prepareMediaPlayer() {
        if (mediaPlayer == null) {
            try {
                mediaPlayer = new MediaPlayer();
                // The stream type is set before the data source and prepare, so the sound plays on
                // the alarm stream that onCreate raised to its maximum.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.setDataSource(this, alarmUri);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                // An unreadable sound, such as a deleted file, gives way to the built-in default
                // alert, so the alarm still rings.
                Uri defaultUri = Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/alert_soft");
                // The equality check means the fallback is tried once; if the default sound fails
                // as well, no further retry is made and the player built for it stays in
                // mediaPlayer.
                if (!defaultUri.equals(alarmUri)) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                    alarmUri = defaultUri;
                    prepareMediaPlayer();
                }
            }
        }
    }

    /**
     * Starts one ringing: builds the player if needed, applies the gain for the current state,
     * starts it and loops it through startPlayerDelayed when it completes. With sound off it only
     * starts vibrating. onResume and the end of a snooze call it.
     */
    public final void playAlarm() {
        // A vibration chain of an earlier ring is dropped, since this starts a new one.
        cancelVibrateRunnable();
        // soundType 0 turns the sound off; every other value plays it.
        if (soundEnabled != 0) {
            prepareMediaPlayer();
            if (paused) {
                mediaPlayer.setVolume(0.01f, 0.01f);
            } else if (muted) {
                mediaPlayer.setVolume(0f, 0f);
            } else {
                mediaPlayer.setVolume(volume, volume);
            }
            mediaPlayer.start();
            if (vibrate) {
                handler.postDelayed(vibrateRunnable, 500);
            }
            // The listener is set after start, so each completion goes to startPlayerDelayed with
            // this player.
            mediaPlayer.setOnCompletionListener(this::startPlayerDelayed);
            return;
        }
        if (vibrate) {
            handler.postDelayed(vibrateRunnable, 500);
        }
    }

    /**
     * Stops, resets and releases the player, then nulls it, so the next prepareMediaPlayer builds
     * a new one. Calling it with no player does nothing.
     */
    public final void releasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // reset before release returns the player to its idle state first, so release works
            // whether or not it was still playing.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Restores the alarm stream level saved in onCreate. Preview returns early because it never
     * looked up an AudioManager or changed the level.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (previewMode) {
            return;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
    }

    /**
     * Volume keys are consumed when one of the actions uses them, so they do not change the system
     * volume. When snoozeType is 2 the keys snooze even if dismissMode is 1, and during a snooze
     * the press is still consumed while snooze does nothing. Other keys, and volume keys on alarms
     * using neither mode, go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (snoozeType == 2) {
                snooze();
                return true;
            } else if (dismissMode == 1) {
                finishAlarm();
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaving the screen keeps the player alive at a near-silent level instead of stopping it.
     * onResume brings back the normal level. A finishing alarm has released its player and gets
     * none again; preview has no player but still unregisters its clock receiver.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!previewMode && !isFinishing()) {
            paused = true;
            prepareMediaPlayer();
            if (paused) {
                mediaPlayer.setVolume(0.009f, 0.009f);
            }
        }

        // The receiver can already be gone, for example after a preview dismiss unregistered it,
        // and the catch absorbs the IllegalArgumentException that unregisterReceiver then throws.
        try {
            unregisterReceiver(this.timeTickReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Registers a new time-tick receiver each time the screen comes to the front, since onPause
     * unregisters it; the system delivers ACTION_TIME_TICK once a minute to registered receivers
     * only. For a real alarm it then clears paused and starts the sound again.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            timeTickReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // requireNonNull turns an action-less intent into an exception here; the
                    // filter only lets ACTION_TIME_TICK through, so the check normally passes.
                    if (Objects.requireNonNull(intent.getAction()).compareTo(Intent.ACTION_TIME_TICK) == 0) {
                        onTimeTick(ShowAlarmActivity.this);
                    }
                }
            };
            registerReceiver(this.timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Preview stops here: it has no player to start and no screen flag to keep.
        if (previewMode) {
            return;
        }

        paused = false;
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // During a snooze, manual or automatic, snoozeEnabled is false and coming back to the
        // screen does not restart the sound; the snooze countdown will. Otherwise playAlarm
        // returns the player from the paused level to the current gain.
        if (snoozeEnabled) {
            playAlarm();
        }
    }

    /**
     * Shows progress as "(solved/required)", for example "(0/3)" when the dialog opens and "(1/3)"
     * after the first right answer. With one required answer or fewer it leaves the counter as it
     * is.
     */
    public final void updateSolveCount() {
        if (usingSnoozeProblem) {
            if (snoozeSolveCount <= 1) return;
            countText.setVisibility(View.VISIBLE);
            countText.setText(String.format(Locale.US, "(%d/%d)", solvedSnoozeCount, snoozeSolveCount));
        } else {
            if (dismissSolveCount <= 1) return;
            countText.setVisibility(View.VISIBLE);
            countText.setText(String.format(Locale.US, "(%d/%d)", solvedDismissCount, dismissSolveCount));
        }
    }

    /**
     * Removes any pending mute countdown tick. removeCallbacks is a no-op when the runnable is not
     * queued, so this can be called at any time.
     */
    public final void cancelVolumeCountdown() {
        if (volumeCountdownRunnable != null) {
            handler.removeCallbacks(volumeCountdownRunnable);
        }
    }

    /**
     * Removes a pending delayed restart of the sound; soundRunnable stays null until
     * startPlayerDelayed first runs.
     */
    public final void cancelSoundRunnable() {
        if (soundRunnable != null) {
            handler.removeCallbacks(soundRunnable);
        }
    }

    /**
     * Ends the vibration chain by removing its next post; a vibration already playing finishes its
     * 1.4 s pattern.
     */
    public final void cancelVibrateRunnable() {
        if (vibrateRunnable != null) {
            handler.removeCallbacks(vibrateRunnable);
        }
    }
}
