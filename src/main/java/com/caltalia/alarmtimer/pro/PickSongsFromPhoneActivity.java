/*
 * Lets the user pick one sound from one of three sources and returns the choice to the activity
 * that started this screen. The source is chosen by the "id" string extra: built-in raw resources,
 * the device's MediaStore audio library, or system ringtones. Each load method rebuilds songs and
 * a new RingtoneListAdapter and attaches it to listView. The save handler then reads the adapter's
 * selectedItem and selectedPosition and writes result extras whose key names depend on the same
 * "id". AlertSettings.screenState and PrefsStore.setAppPosition are shared with other screens;
 * this activity writes them and onStop reads them back.
 */
package com.caltalia.alarmtimer.pro;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import app.util.UiHelper;

import app.alarm.ui.AlertSettings;
import app.alarm.list.RingtoneListAdapter;
import app.alarm.model.PrefsStore;
import app.alarm.model.RingtoneItem;

import java.util.ArrayList;

/**
 * The type string read in onCreate is captured by the save listener, so the loader that ran and
 * the result keys written always match.
 */
public class PickSongsFromPhoneActivity extends AppCompatActivity {

    /**
     * Stays null until a load method runs. It stays null when the storage-permission check fails
     * or the "id" extra is missing or unknown, which is why every handler checks it before use.
     */
    public RingtoneListAdapter adapter;
    /**
     * Starts at 0. It is only overwritten from the "position" extra for the built-in list types,
     * before loadBuiltInSounds copies it into the adapter.
     */
    public int selectedPosition = 0;
    /**
     * Replaced with a new list on every load rather than cleared, so any earlier adapter keeps its
     * own list.
     */
    public ArrayList<RingtoneItem> songs;
    public TextView cancelButton;
    public TextView saveButton;
    public ListView listView;

    /**
     * Requires listView to be assigned first, because it calls setAdapter and setSelection on it
     * at the end. onCreate keeps this order by calling findViewById before the type switch.
     */
    public final void loadBuiltInSounds() {
        songs = new ArrayList<>();

        // Each entry pairs a display name with an android.resource URI inside this package. List
        // order fixes the index that is saved and later returned as a position, so inserting or
        // reordering entries changes which sound an old saved position points to.
        songs.add(new RingtoneItem("Alert Soft", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/alert_soft")));
        songs.add(new RingtoneItem("Air Horn", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/air_horn")));
        songs.add(new RingtoneItem("Alert Sound", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/alert_sound")));
        songs.add(new RingtoneItem("Alert Tone", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/alert_tone")));
        songs.add(new RingtoneItem("Army", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/army")));
        songs.add(new RingtoneItem("Ball Bounce", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/ball_bounce")));
        songs.add(new RingtoneItem("Beep", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/beep")));
        songs.add(new RingtoneItem("Beep Twice", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/beep_twice")));
        songs.add(new RingtoneItem("Bike Horn", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/bike_horn")));
        songs.add(new RingtoneItem("Bleep", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/bleep")));
        songs.add(new RingtoneItem("Blippy", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/blippy")));
        songs.add(new RingtoneItem("Boop", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/boop")));
        songs.add(new RingtoneItem("Cabin Chime", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/cabin_chime")));
        songs.add(new RingtoneItem("Calling Bell", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/calling_bell")));
        songs.add(new RingtoneItem("Claps and Cheers", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/claps_and_cheers")));
        songs.add(new RingtoneItem("Desk Bell", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/desk_bell")));
        songs.add(new RingtoneItem("Digital Alert", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/digital_alert")));
        songs.add(new RingtoneItem("Door Bell", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/door_bell")));
        songs.add(new RingtoneItem("Fire Pager", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/fire_pager")));
        songs.add(new RingtoneItem("Foghorn", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/foghorn")));
        songs.add(new RingtoneItem("Friendly", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/friendly")));
        songs.add(new RingtoneItem("Glass", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/glass")));
        songs.add(new RingtoneItem("Guitar", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/guitar")));
        songs.add(new RingtoneItem("Gun Cocking", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/gun_cocking")));
        songs.add(new RingtoneItem("Loud Tone", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/loud_tone")));
        songs.add(new RingtoneItem("Magic Tone", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/magic_tone")));
        songs.add(new RingtoneItem("Message Alert", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/message_alert")));
        songs.add(new RingtoneItem("Message Tone", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/message_tone")));
        songs.add(new RingtoneItem("New Text", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/new_text")));
        songs.add(new RingtoneItem("Paging", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/paging")));
        songs.add(new RingtoneItem("Pellet Gun", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/pellet_gun")));
        songs.add(new RingtoneItem("Pling", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/pling")));
        songs.add(new RingtoneItem("Pop Cork", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/pop_cork")));
        songs.add(new RingtoneItem("Rain Drop Tone", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/rain_drop_tone")));
        songs.add(new RingtoneItem("Ring Digital", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/ring_digital")));
        songs.add(new RingtoneItem("Scanner", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/scanner")));
        songs.add(new RingtoneItem("Service Bell", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/service_bell")));
        songs.add(new RingtoneItem("Ship Bell", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/ship_bell")));
        songs.add(new RingtoneItem("Ship Siren", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/ship_siren")));
        songs.add(new RingtoneItem("Short Double Beeps", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/short_double_beeps")));
        songs.add(new RingtoneItem("Silencer 1x", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/silencer_1x")));
        songs.add(new RingtoneItem("Silencer 2x", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/silencer_2x")));
        songs.add(new RingtoneItem("Smoke Alarm", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/smoke_alarm")));
        songs.add(new RingtoneItem("Soft", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/soft")));
        songs.add(new RingtoneItem("Sonar", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/sonar")));
        songs.add(new RingtoneItem("Spawn", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/spawn")));
        songs.add(new RingtoneItem("Standard Alarm", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/standard_alarm")));
        songs.add(new RingtoneItem("Standard Monotone", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/standard_monotone")));
        songs.add(new RingtoneItem("Ting", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/ting")));
        songs.add(new RingtoneItem("Two Tone Door Bell", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/two_tone_door_bell")));
        songs.add(new RingtoneItem("Warning Siren", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/warning_siren")));
        songs.add(new RingtoneItem("Whip", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/whip")));
        songs.add(new RingtoneItem("Whip Crack", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/whip_crack")));
        songs.add(new RingtoneItem("Whistle", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/whistle")));
        songs.add(new RingtoneItem("Whoosh Whistle", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/whoosh_whistle")));
        songs.add(new RingtoneItem("Flute Music", Uri.parse("android.resource://com.caltalia.alarmtimer.pro/raw/flute_music")));

        // A fresh adapter is built every time. Any selection state the previous adapter held is
        // dropped rather than moved across.
        adapter = new RingtoneListAdapter(this, R.layout.item_checked_text, songs);
        listView.setAdapter(adapter);

        // The restored index is set on the adapter after construction. setSelection then scrolls
        // the list so that row is in view. For example, a "position" extra of "12" marks and
        // scrolls to the thirteenth entry.
        adapter.selectedPosition = selectedPosition;
        listView.setSelection(selectedPosition);
    }

    /**
     * Lists only ringtone-type sounds, because setType is given TYPE_RINGTONE before the cursor is
     * fetched. No selectedPosition is applied here, so the result for these types carries no
     * position.
     */
    public final void loadSystemRingtones() {
        songs = new ArrayList<>();
        RingtoneManager ringtoneManager = new RingtoneManager(this);
        ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);

        Cursor cursor = ringtoneManager.getCursor();

        // Each row's title is paired with the URI the manager builds for that same cursor
        // position, so title and URI always describe the same row.
        while (cursor.moveToNext()) {
            String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            Uri uri = ringtoneManager.getRingtoneUri(cursor.getPosition());
            songs.add(new RingtoneItem(title, uri));
        }
        // The adapter is created even when the cursor held no rows, so the save handler finds an
        // adapter with nothing selected and shows its prompt.
        cursor.close();
        adapter = new RingtoneListAdapter(this, R.layout.item_checked_text, songs);
        listView.setAdapter(adapter);
    }

    /**
     * Reads every row of external MediaStore audio and turns each one into a title plus a content
     * URI built from the row's _ID.
     */
    public final void loadMusicLibrary() {
        songs = new ArrayList<>();

        ContentResolver contentResolver = this.getContentResolver();
        Uri songUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // With a null projection and no selection, every column of every row is returned. The
        // result may be null, which the following checks handle.
        Cursor songCursor = contentResolver.query(songUri, null, null, null, null);

        // moveToFirst is false for an empty result, so the do-while below only runs when at least
        // one row exists.
        if (songCursor != null && songCursor.moveToFirst()) {
            // Column indices are looked up once before the loop, not once per row.
            int songTitle = songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int songID = songCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            do {
                long currentID = songCursor.getLong(songID);
                String thisTitle = songCursor.getString(songTitle);

                // The row ID is appended to the base audio URI. For example, ID 42 gives the base
                // audio URI followed by "/42", which points at that single track.
                Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, currentID);
                songs.add(new RingtoneItem(thisTitle, uri));
            }
            while (songCursor.moveToNext());
        }
        // Checked apart from the loop condition so a non-null cursor with no rows is still closed.
        if (songCursor != null) {
            songCursor.close();
        }
        // As with ringtones, an empty list still gets an adapter, so pressing save prompts for a
        // selection instead of doing nothing.
        adapter = new RingtoneListAdapter(this, R.layout.item_checked_text, songs);
        listView.setAdapter(adapter);
    }

    /**
     * Calls stopPlayback on the adapter before the default back handling finishes the activity. No
     * result is set here, so the caller receives RESULT_CANCELED by Android's default.
     */
    @Override
    public void onBackPressed() {
        if (adapter != null)
            adapter.stopPlayback();
        super.onBackPressed();
    }

    /**
     * Applies the low-profile system UI flag only when the PrefsStore dim setting is on. It is
     * also called from onResume so the flag is set again each time the screen returns.
     */
    public final void applyLowProfileUi() {
        if (PrefsStore.isDimSystemBars(getApplicationContext())) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
            );
        }
    }

    /**
     * Setup order matters: views are looked up first, the list is filled next according to the
     * type, and the button listeners are attached last. The listeners work only with whatever
     * adapter exists at that point.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_songs_from_phone);

        // Marks this screen in shared static state. onStop reads the value back to decide whether
        // to record the app position.
        AlertSettings.screenState = 3;

        applyLowProfileUi();

        cancelButton = findViewById(R.id.txt_pick_song_cancel);
        saveButton = findViewById(R.id.txt_pick_song_save);
        listView = findViewById(R.id.listView_music_selector);

        // The incoming intent is also reused as the result intent on save and cancel, so the
        // caller gets back its own extras together with the new ones.
        Intent intent = getIntent();
        String type = intent.getStringExtra("id");
        String posStr = intent.getStringExtra("position");
        // A missing "id" skips loading entirely, leaving adapter null and the list empty. The save
        // listener then does nothing, and only cancel or back leaves the screen.
        if (type != null)
        switch (type) {
            case "ONE":
                // Integer.parseInt throws NumberFormatException if the extra is not a decimal
                // integer. A missing extra leaves selectedPosition at 0.
                if (posStr != null)
                    selectedPosition = Integer.parseInt(posStr);
                loadBuiltInSounds();
                break;
            case "TWO":
                // Below Android M the runtime check is skipped because install-time grants apply.
                // On M and above, if READ_EXTERNAL_STORAGE is not granted, only a toast is shown
                // and no permission request is made from here.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    loadMusicLibrary();
                else {
                    String msg = "Access to storage permission is needed to set music from music library.\nPlease grant permission to access this functionality! ";
                    Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            case "THREE":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    loadSystemRingtones();
                else {
                    String msg = "Access to storage permission is needed to set system ringtone.\nPlease grant permission to access this functionality! ";
                    Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            // The UNO, DOS and TRES branches load exactly as ONE, TWO and THREE do. They differ
            // only in the result key names the save handler writes.
            case "UNO":
                if (posStr != null)
                    selectedPosition = Integer.parseInt(posStr);
                loadBuiltInSounds();
                break;
            case "DOS":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    loadMusicLibrary();
                else {
                    String msg = "Access to storage permission is needed to set music from music library.\nPlease grant permission to access this functionality! ";
                    Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            case "TRES":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    loadSystemRingtones();
                else {
                    String msg = "Access to storage permission is needed to set system ringtone.\nPlease grant permission to access this functionality! ";
                    Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            // These six types all share the built-in list and a restored position. Each gets its
            // own family of result keys on save.
            case "HIGH":
            case "LOW":
            case "CYCLE":
            case "ALERT":
            case "WARM":
            case "COOL":
                if (posStr != null)
                    selectedPosition = Integer.parseInt(posStr);
                loadBuiltInSounds();
                break;
            // Any other non-null type leaves the list empty and adapter null. In the save listener
            // the matching default branch returns without finishing.
            default:
                break;
        }

        // Outcomes on save depend on type and state. With a selection, the chosen keys are added
        // and the result is RESULT_OK. For built-in types with an adapter but no selection, the
        // activity finishes without setting a result. For library and ringtone types, a missing
        // selection or adapter shows a toast and the activity stays open.
        saveButton.setOnClickListener(v -> {
            UiHelper.hapticClick(PickSongsFromPhoneActivity.this);
            if (type != null) {
                // stays null when the adapter exists but nothing is selected: finish without a result
                Intent in = null;
                switch (type) {
                    case "ONE":
                        // For the built-in types, a null adapter returns without finishing. A
                        // non-null adapter with no selectedItem falls through with in still null.
                        if (adapter != null && adapter.selectedItem != null) {
                            adapter.stopPlayback();
                            in = getIntent();
                            in.putExtra("alarm_title", String.valueOf(adapter.selectedItem.name));
                            in.putExtra("alarm_uri", String.valueOf(adapter.selectedItem.uri));
                            // The position goes back as decimal text, for example selectedPosition
                            // 7 becomes "7". This is the same form onCreate parses from the
                            // "position" extra.
                            in.putExtra("alarm_position", String.valueOf(adapter.selectedPosition));
                        } else if (adapter == null)
                            return;
                        break;
                    // Here a null adapter, for example after the permission was refused, takes the
                    // same toast-and-stay path as a missing selection.
                    case "TWO":
                        if (adapter != null && adapter.selectedItem != null) {
                            adapter.stopPlayback();
                            in = getIntent();
                            in.putExtra("song_title", String.valueOf(adapter.selectedItem.name));
                            in.putExtra("song_uri", String.valueOf(adapter.selectedItem.uri));
                        } else {
                            String msg = "Please select Audio for Timer Alarm!";
                            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }
                        break;
                    case "THREE":
                        if (adapter != null && adapter.selectedItem != null) {
                            adapter.stopPlayback();
                            in = getIntent();
                            in.putExtra("ringtone_title", String.valueOf(adapter.selectedItem.name));
                            in.putExtra("ringtone_uri", String.valueOf(adapter.selectedItem.uri));
                        } else {
                            String msg = "Please select Audio for Timer Alarm!";
                            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }
                        break;
                    // The UNO branch writes "al_"-prefixed title and URI keys but shares the
                    // unprefixed "alarm_position" key with ONE.
                    case "UNO":
                        if (adapter != null && adapter.selectedItem != null) {
                            adapter.stopPlayback();
                            in = getIntent();
                            in.putExtra("al_alarm_title", String.valueOf(adapter.selectedItem.name));
                            in.putExtra("al_alarm_uri", String.valueOf(adapter.selectedItem.uri));
                            in.putExtra("alarm_position", String.valueOf(adapter.selectedPosition));
                        } else if (adapter == null)
                            return;
                        break;
                    case "DOS":
                        if (adapter != null && adapter.selectedItem != null) {
                            adapter.stopPlayback();
                            in = getIntent();
                            in.putExtra("al_song_title", String.valueOf(adapter.selectedItem.name));
                            in.putExtra("al_song_uri", String.valueOf(adapter.selectedItem.uri));
                        } else {
                            String msg = "Please select Audio for Alarm!";
                            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }
                        break;
                    case "TRES":
                        if (adapter != null && adapter.selectedItem != null) {
                            adapter.stopPlayback();
                            in = getIntent();
                            in.putExtra("al_ringtone_title", String.valueOf(adapter.selectedItem.name));
                            in.putExtra("al_ringtone_uri", String.valueOf(adapter.selectedItem.uri));
                        } else {
                            String msg = "Please select Audio for Alarm!";
                            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }
                        break;
                    // This branch and the five after it follow the ONE pattern, with a
                    // "_sound_title", "_sound_uri" and "_sound_pos" key family prefixed by the
                    // type name in lower case.
                    case "HIGH":
                        if (adapter != null && adapter.selectedItem != null) {
                            adapter.stopPlayback();
                            in = getIntent();
                            in.putExtra("high_sound_title", String.valueOf(adapter.selectedItem.name));
                            in.putExtra("high_sound_uri", String.valueOf(adapter.selectedItem.uri));
                            in.putExtra("high_sound_pos", String.valueOf(adapter.selectedPosition));
                        } else if (adapter == null)
                            return;
                        break;
                    case "LOW":
                        if (adapter != null && adapter.selectedItem != null) {
                            adapter.stopPlayback();
                            in = getIntent();
                            in.putExtra("low_sound_title", String.valueOf(adapter.selectedItem.name));
                            in.putExtra("low_sound_uri", String.valueOf(adapter.selectedItem.uri));
                            in.putExtra("low_sound_pos", String.valueOf(adapter.selectedPosition));
                        } else if (adapter == null)
                            return;
                        break;
                    case "CYCLE":
                        if (adapter != null && adapter.selectedItem != null) {
                            adapter.stopPlayback();
                            in = getIntent();
                            in.putExtra("cycle_sound_title", String.valueOf(adapter.selectedItem.name));
                            in.putExtra("cycle_sound_uri", String.valueOf(adapter.selectedItem.uri));
                            in.putExtra("cycle_sound_pos", String.valueOf(adapter.selectedPosition));
                        } else if (adapter == null)
                            return;
                        break;
                    case "ALERT":
                        if (adapter != null && adapter.selectedItem != null) {
                            adapter.stopPlayback();
                            in = getIntent();
                            in.putExtra("alert_sound_title", String.valueOf(adapter.selectedItem.name));
                            in.putExtra("alert_sound_uri", String.valueOf(adapter.selectedItem.uri));
                            in.putExtra("alert_sound_pos", String.valueOf(adapter.selectedPosition));
                        } else if (adapter == null)
                            return;
                        break;
                    case "WARM":
                        if (adapter != null && adapter.selectedItem != null) {
                            adapter.stopPlayback();
                            in = getIntent();
                            in.putExtra("warm_sound_title", String.valueOf(adapter.selectedItem.name));
                            in.putExtra("warm_sound_uri", String.valueOf(adapter.selectedItem.uri));
                            in.putExtra("warm_sound_pos", String.valueOf(adapter.selectedPosition));
                        } else if (adapter == null)
                            return;
                        break;
                    case "COOL":
                        if (adapter != null && adapter.selectedItem != null) {
                            adapter.stopPlayback();
                            in = getIntent();
                            in.putExtra("cool_sound_title", String.valueOf(adapter.selectedItem.name));
                            in.putExtra("cool_sound_uri", String.valueOf(adapter.selectedItem.uri));
                            in.putExtra("cool_sound_pos", String.valueOf(adapter.selectedPosition));
                        } else if (adapter == null)
                            return;
                        break;
                    // Unreachable for a known type. It keeps an unknown non-null type from
                    // finishing without a result.
                    default:
                        return;
                }
                // Skipping setResult when in is null leaves the default RESULT_CANCELED in place,
                // so the caller can tell nothing was chosen.
                if (in != null)
                    setResult(Activity.RESULT_OK, in);
                finish();
            }
        });

        // Cancel works whatever the type or load state: it calls stopPlayback on the adapter if
        // one exists and always finishes.
        cancelButton.setOnClickListener(v -> {
            UiHelper.hapticClick(PickSongsFromPhoneActivity.this);
            if (adapter != null)
                adapter.stopPlayback();
            // The unchanged incoming intent is returned with RESULT_CANCELED, so the caller gets
            // its own extras back and no new keys.
            Intent in = getIntent();
            setResult(Activity.RESULT_CANCELED, in);

            finish();
        });

    }

    /**
     * Runs after onCreate and on every return to this screen, so the low-profile flag and the
     * recorded position are refreshed each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        applyLowProfileUi();
         // Writes 3 as the app position, the same number onCreate stores in
         // AlertSettings.screenState.
         PrefsStore.setAppPosition(3, this);
    }

    /**
     * Decides whether to overwrite the recorded app position with 30 when this screen stops, based
     * on whether the screen is on and on the shared screenState value.
     */
    @Override
    public void onStop() {

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // A null PowerManager is treated as screen off. In that branch 30 is written only when
        // screenState is 4.
        if (!(powerManager != null && powerManager.isScreenOn())){

            if (AlertSettings.screenState == 4)
                PrefsStore.setAppPosition(30, this);
        }
        else {
            // With the screen on, 30 is written unless screenState is 1, 2 or 4. For example, if
            // the user leaves with screenState still 3 from onCreate, 30 is recorded. If another
            // screen has already set 1, 2 or 4, the stored position is left as it is.
            if (!(AlertSettings.screenState == 1 || AlertSettings.screenState == 2 || AlertSettings.screenState == 4))
                PrefsStore.setAppPosition(30, this);
        }

        // The superclass call comes after the position logic, so the preference write happens
        // before the base class handles the stop.
        super.onStop();
    }
}
