/*
 * Drives PickSongsFromPhoneActivity through its Intent extras "id" and "position", taps rows of
 * its ListView, presses save, cancel or back, and checks the result code, result extras and
 * preview player. Before each test, setUp installs FakeMediaProvider under the "media" authority,
 * so MediaStore and RingtoneManager queries get fixed rows. It also gives ShadowMediaPlayer media
 * info for every source, so previews can prepare and play. The helpers open, tap and click drain
 * the main looper after acting. That way list layout, click handlers and player callbacks have run
 * before any assertion reads their effects.
 */
package com.caltalia.alarmtimer.pro;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.alarm.model.RingtoneItem;

import com.caltalia.alarmtimer.pro.settings.TimerSettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sound picker as its callers open it: the built-in sounds, music from MediaStore and
 * ringtones from RingtoneManager, preview on tap, and the result keys each caller reads.
 */
@RunWith(RobolectricTestRunner.class)
public class PickSongsFromPhoneActivityTest {

    /**
     * Every built-in sound URI is this prefix plus a raw resource name. The tests compare whole
     * strings, so the package in it must match the app's.
     */
    private static final String RAW = "android.resource://com.caltalia.alarmtimer.pro/raw/";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The media store: two ringtones on internal storage, two music tracks on external. */
    public static class FakeMediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            boolean internal = "internal".equals(uri.getPathSegments().get(0));
            // RingtoneManager filters with a where clause; the picker's music query has none.
            Object[][] rows = internal ? new Object[][]{{7L, "Chime"}, {8L, "Marimba"}}
                    : selection == null ? new Object[][]{{41L, "First Song"}, {42L, "Second Song"}} : new Object[0][];
            // With no projection, the cursor has just _id and title.
            String[] columns = projection != null ? projection : new String[]{"_id", "title"};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) {
                Object[] values = new Object[columns.length];
                // Columns are filled by name. _id gets the row's id. A column starting with a
                // quote, a quoted literal, gets its own text without quotes. Any other column gets
                // the title. Example: projection {"_id", "title", "\"x\""} on row {8L, "Marimba"}
                // gives {8, "Marimba", "x"}.
                for (int i = 0; i < columns.length; i++)
                    values[i] = columns[i].equals("_id") ? row[0]
                            : columns[i].startsWith("\"") ? columns[i].replace("\"", "") : row[1];
                cursor.addRow(values);
            }
            // The cursor has two rows, or none for an external query with a selection.
            return cursor;
        }

        /**
         * Only query serves data. Type lookups, inserts, deletes and updates return null or 0 and
         * change nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        // Each data source gets a 1000 ms duration and a preparation delay of 0, so prepare
        // completes and isPlaying can turn true. Without info for a source, the shadow player
        // cannot play it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * The id extra is always sent; position only when non-null, matching the music and ringtone
     * callers that send none. setup() creates, starts, resumes and shows the activity.
     */
    private PickSongsFromPhoneActivity open(String id, String position) {
        Intent intent = new Intent(app, PickSongsFromPhoneActivity.class).putExtra("id", id);
        if (position != null)
            intent.putExtra("position", position);
        return Robolectric.buildActivity(PickSongsFromPhoneActivity.class, intent).setup().get();
    }

    private static void idle() {
        // The main looper only runs posted tasks when asked, so every helper calls this after
        // acting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.listView_music_selector);
    }

    /** Scrolls row pos into view and taps its radio button, as the user does. */
    private static RadioButton tap(Activity a, int pos) {
        ListView listView = list(a);
        // Scrolling first makes sure the row has a child view. A ListView only holds children for
        // rows on screen.
        listView.setSelection(pos);
        idle();
        // The child index is the adapter position minus the first visible position. For example,
        // position 55 with row 50 first on screen is child 5.
        RadioButton button = listView.getChildAt(pos - listView.getFirstVisiblePosition()).findViewById(R.id.checkBox1);
        button.performClick();
        idle();
        return button;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    @Test
    public void timerSettingsPicksABuiltInSoundWithPreview() {
        // The app's path: drawer item nav_timer, then the sound row of timer settings.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selects the drawer item as if tapped; the activity it starts is then taken from the
        // shadow.
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_timer, 0);
        TimerSettingsActivity settings = Robolectric.buildActivity(TimerSettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        click(settings, R.id.txt_CT_set_select_sound);
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        // Request code 101 is kept with the intent, so the same pair is handed back to the
        // settings screen below.
        assertEquals(101, pick.requestCode);
        PickSongsFromPhoneActivity a = Robolectric.buildActivity(PickSongsFromPhoneActivity.class, pick.intent).setup().get();

        // The 56 built-in sounds, in the code's order, each a raw resource of this package.
        assertEquals(56, list(a).getAdapter().getCount());
        // Each URI must be RAW plus its own last segment, and that segment must name a real raw
        // resource. getIdentifier returns 0 for an unknown name, and the name serves as the
        // failure message.
        for (int i = 0; i < 56; i++) {
            String name = ((RingtoneItem) list(a).getAdapter().getItem(i)).uri.getLastPathSegment();
            assertEquals(RAW + name, ((RingtoneItem) list(a).getAdapter().getItem(i)).uri.toString());
            assertNotEquals(name, 0, a.getResources().getIdentifier(name, "raw", a.getPackageName()));
        }
        assertEquals("Alert Soft", ((RingtoneItem) list(a).getAdapter().getItem(0)).name);
        assertEquals("Flute Music", ((RingtoneItem) list(a).getAdapter().getItem(55)).name);

        // Position 3 is alert_tone. Tapping it checks the radio button and starts a preview of
        // that resource.
        RadioButton row = tap(a, 3);
        assertTrue(row.isChecked());
        // DataSource.toDataSource builds the same key the shadow player stores, so this compares
        // the raw URI the preview was given.
        assertEquals(DataSource.toDataSource(a, Uri.parse(RAW + "alert_tone")), shadowOf(a.adapter.player).getDataSource());
        assertTrue(a.adapter.player.isPlaying());

        click(a, R.id.txt_pick_song_save);
        assertTrue(a.isFinishing());
        // Saving releases the preview player as well as finishing.
        assertNull(a.adapter.player);
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Alert Tone", result.getStringExtra("alarm_title"));
        assertEquals(RAW + "alert_tone", result.getStringExtra("alarm_uri"));
        // The position comes back as a string, "3", not an int extra.
        assertEquals("3", result.getStringExtra("alarm_position"));
        // Returns the result to the settings screen under the original request, whose sound label
        // must then show the picked title.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, result);
        assertEquals("Alert Tone", ((TextView) settings.findViewById(R.id.txt_CT_set_select_sound)).getText().toString());
    }

    @Test
    public void callerPositionIsCheckedAndUntouchedSaveOrCancelReturnNothing() {
        // The interval seeds pair positions with sounds: high 15 desk_bell, cool-down 14
        // claps_and_cheers (IntervalAddEditActivity), so the list order must match them.
        PickSongsFromPhoneActivity a = open("HIGH", "15");
        assertEquals(RAW + "desk_bell", ((RingtoneItem) list(a).getAdapter().getItem(15)).uri.toString());
        assertEquals(RAW + "claps_and_cheers", ((RingtoneItem) list(a).getAdapter().getItem(14)).uri.toString());
        // getChildAt only gives a view if row 15 is on screen. So this also requires the picker to
        // bring the seeded row into view when it opens.
        RadioButton seeded = list(a).getChildAt(15 - list(a).getFirstVisiblePosition()).findViewById(R.id.checkBox1);
        assertTrue(seeded.isChecked());
        // Save with no row tapped: cancelled, no sound keys.
        click(a, R.id.txt_pick_song_save);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

        // Cancel after a preview: the preview stops, nothing is returned.
        PickSongsFromPhoneActivity b = open("UNO", "0");
        tap(b, 5);
        click(b, R.id.txt_pick_song_cancel);
        assertTrue(b.isFinishing());
        assertNull(b.adapter.player);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
        // The cancel path still leaves a result intent, and it must carry no title key.
        assertNull(shadowOf(b).getResultIntent().getStringExtra("al_alarm_title"));

        // Back also stops the preview.
        PickSongsFromPhoneActivity c = open("ONE", "0");
        tap(c, 1);
        c.onBackPressed();
        assertTrue(c.isFinishing());
        assertNull(c.adapter.player);
    }

    @Test
    public void eachCallerIdReturnsTheKeysItsCallerReads() {
        // id -> result keys read by TimerSettingsActivity, AddAlarmActivity, AlarmSettingsActivity
        // and IntervalAddEditActivity.
        String[][] keys = {{"UNO", "al_alarm_title", "al_alarm_uri", "alarm_position"},
                {"LOW", "low_sound_title", "low_sound_uri", "low_sound_pos"},
                {"CYCLE", "cycle_sound_title", "cycle_sound_uri", "cycle_sound_pos"},
                {"ALERT", "alert_sound_title", "alert_sound_uri", "alert_sound_pos"},
                {"WARM", "warm_sound_title", "warm_sound_uri", "warm_sound_pos"},
                {"COOL", "cool_sound_title", "cool_sound_uri", "cool_sound_pos"}};
        // Every id opens at position "1" and taps the last row, 55 (Flute Music). One pick thus
        // checks each caller's title, URI and position keys.
        for (String[] k : keys) {
            PickSongsFromPhoneActivity a = open(k[0], "1");
            tap(a, 55);
            click(a, R.id.txt_pick_song_save);
            Intent result = shadowOf(a).getResultIntent();
            // The id is the assertion message, so a failure names the caller whose keys are wrong.
            assertEquals(k[0], Activity.RESULT_OK, shadowOf(a).getResultCode());
            assertEquals(k[0], "Flute Music", result.getStringExtra(k[1]));
            assertEquals(k[0], RAW + "flute_music", result.getStringExtra(k[2]));
            assertEquals(k[0], "55", result.getStringExtra(k[3]));
        }
    }

    @Test
    public void musicFromMediaStoreAfterThePermission() {
        // Granted before open, because the permission is checked while the picker is being
        // created. The no-permission test sees its toast right after open.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // AddAlarmActivity.pickMusic: id DOS.
        PickSongsFromPhoneActivity a = open("DOS", null);
        // The music query carries no selection, so the provider returns its two external rows.
        assertEquals(2, list(a).getAdapter().getCount());
        tap(a, 1);
        assertTrue(a.adapter.player.isPlaying());
        click(a, R.id.txt_pick_song_save);
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Second Song", result.getStringExtra("al_song_title"));
        // A picked track's URI is the external audio content URI plus the row's _id, 42.
        assertEquals("content://media/external/audio/media/42", result.getStringExtra("al_song_uri"));
        // Picks from the media store carry no position.
        assertNull(result.getStringExtra("alarm_position"));

        // TimerSettingsActivity.pickMusic: id TWO.
        PickSongsFromPhoneActivity b = open("TWO", null);
        tap(b, 0);
        click(b, R.id.txt_pick_song_save);
        assertEquals("First Song", shadowOf(b).getResultIntent().getStringExtra("song_title"));
        assertEquals("content://media/external/audio/media/41", shadowOf(b).getResultIntent().getStringExtra("song_uri"));
    }

    @Test
    public void ringtonesFromRingtoneManagerAfterThePermission() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // TimerSettingsActivity.pickRingtone: id THREE; the alarm screens send TRES.
        for (String[] k : new String[][]{{"THREE", "ringtone_title", "ringtone_uri"}, {"TRES", "al_ringtone_title", "al_ringtone_uri"}}) {
            PickSongsFromPhoneActivity a = open(k[0], null);
            // RingtoneManager reads the internal volume, so the two provider ringtones are listed.
            assertEquals(2, list(a).getAdapter().getCount());
            tap(a, 1);
            click(a, R.id.txt_pick_song_save);
            Intent result = shadowOf(a).getResultIntent();
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            assertEquals("Marimba", result.getStringExtra(k[1]));
            assertEquals("content://media/internal/audio/media/8", result.getStringExtra(k[2]));
        }
    }

    @Test
    public void withoutThePermissionNothingIsListedAndSaveAsksForASound() {
        // Each case is the caller id, the part of the permission toast naming what needs storage,
        // and the prompt shown on save. Timer ids TWO and THREE get the timer prompt; alarm ids
        // DOS and TRES get the alarm prompt.
        String[][] cases = {
                {"TWO", "music from music library", "Please select Audio for Timer Alarm!"},
                {"THREE", "system ringtone", "Please select Audio for Timer Alarm!"},
                {"DOS", "music from music library", "Please select Audio for Alarm!"},
                {"TRES", "system ringtone", "Please select Audio for Alarm!"}};
        for (String[] k : cases) {
            PickSongsFromPhoneActivity a = open(k[0], null);
            // Without the permission, no adapter is ever set on the list.
            assertNull(list(a).getAdapter());
            assertEquals("Access to storage permission is needed to set " + k[1]
                    + ".\nPlease grant permission to access this functionality! ", ShadowToast.getTextOfLatestToast());
            click(a, R.id.txt_pick_song_save);
            assertEquals(k[2], ShadowToast.getTextOfLatestToast());
            // Save with nothing to pick only prompts; the picker stays open.
            assertFalse(a.isFinishing());
        }
    }
}
