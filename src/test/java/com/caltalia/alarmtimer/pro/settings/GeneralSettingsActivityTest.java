/*
 * Robolectric tests that drive the general settings screen and check what each choice writes to
 * the default shared preferences. They also check how a restarted MainActivity, the wallpaper
 * gallery and the alarm ringing screen read those values back. Every test reaches the screen
 * through open(), which goes through the main screen's drawer, then acts on views or dialogs and
 * asserts through prefs(). Preferences persist across the activities built within one test, so a
 * later MainActivity sees the earlier writes. idle() must run before a list dialog's rows are
 * read.
 */
package com.caltalia.alarmtimer.pro.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.caltalia.alarmtimer.pro.MainActivity;
import com.caltalia.alarmtimer.pro.MainActivityTest;
import com.caltalia.alarmtimer.pro.R;
import com.caltalia.alarmtimer.pro.SetWallpaperActivity;
import com.caltalia.alarmtimer.pro.alarm.ShowAlarmActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * General settings, opened from the main screen's drawer, and what its choices change.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsActivityTest {

    /**
     * Runs everything queued on the main looper, so posted work such as laying out a dialog's list
     * rows has happened before the test reads child views.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call starts a fresh MainActivity, takes the intent its drawer fires for nav_general and
     * builds the settings screen from it, so two calls give two independent screens that both load
     * from stored preferences.
     */
    private static GeneralSettingsActivity open() {
        Intent intent = MainActivityTest.openFromDrawer(MainActivityTest.start(), R.id.nav_general);
        return Robolectric.buildActivity(GeneralSettingsActivity.class, intent).setup().get();
    }

    /**
     * Read fresh on every call from the application's default preferences, the same store the
     * activities write to, so assertions see their writes immediately.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The qualifiers fix the screen at 360dp wide at xxhdpi (3x), which is 1080 px, the width the
     * last assertion depends on.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void switchesAreSavedAndTheMainScreenUsesThem() {
        GeneralSettingsActivity screen = open();
        // The three arrays are parallel: index i pairs a switch, its preference key and the value
        // it shows on a fresh install; for example al_clock_time starts true, so one click must
        // store false.
        int[] ids = {R.id.switch_screen_on, R.id.switch_al_time_picker, R.id.switch_dim_system_bars,
                R.id.switch_al_quotes, R.id.switch_haptic_feedback};
        String[] keys = {"gl_screen_timeout", "al_clock_time", "gl_dim_system_bars", "al_quotes", "com_sv_hap"};
        boolean[] loaded = {false, true, false, false, false};
        for (int i = 0; i < ids.length; i++) {
            Switch s = screen.findViewById(ids[i]);
            // The key is the assertion message, so a failure names the setting.
            assertEquals(keys[i], loaded[i], s.isChecked());
            s.performClick();
            // The default passed to getBoolean is the initial value, so this fails both when
            // nothing was written and when the wrong value was written.
            assertEquals(keys[i], !loaded[i], prefs().getBoolean(keys[i], loaded[i]));
        }
        // Opened again, the screen shows the stored values.
        assertTrue(((Switch) open().findViewById(R.id.switch_haptic_feedback)).isChecked());
        // The time picker switch was the only one starting on, so after its click a new screen
        // shows it off.
        assertFalse(((Switch) open().findViewById(R.id.switch_al_time_picker)).isChecked());

        // The restarted main screen keeps the screen on, dims the bars and clicks on taps.
        MainActivity main = MainActivityTest.start();
        // Bit test on the window flags: keep-screen-on must be set, whatever other flags are
        // present.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Exact equality, so low profile must be the only system UI visibility flag set.
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, main.getWindow().getDecorView().getSystemUiVisibility());
        // With haptic feedback stored on, a tap on the drawer button must drive the vibrator for
        // 50 ms.
        main.findViewById(R.id.nav_drawer_btn).performClick();
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
        // The first resume stored the screen class: 1080 px wide is class 2.
        assertEquals(2, prefs().getInt("ph_sc_res", 1));
    }

    @Test
    public void landingPageDialogStoresThePageTheAppOpensOn() {
        GeneralSettingsActivity screen = open();
        TextView page = screen.findViewById(R.id.txt_GL_set_default_page);
        // A fresh install labels the landing page Stopwatch.
        assertEquals("Stopwatch", page.getText().toString());

        // Cancel keeps the stored page.
        page.performClick();
        // The click just opened this dialog, so it is the latest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without idling, the ListView has no child rows yet and getChildAt would return null.
        idle();
        ((ListView) dialog.findViewById(R.id.dialog_listview_list)).getChildAt(1).findViewById(R.id.checkBox1).performClick();
        // Row 1 is ticked, but Cancel must close the dialog without writing; contains() proves the
        // key is absent, not merely at its default.
        dialog.findViewById(R.id.dialog_listview_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(prefs().contains("gl_la_page"));

        // Second round: tick row 2 and save this time.
        page.performClick();
        dialog = ShadowDialog.getLatestDialog();
        idle();
        ((ListView) dialog.findViewById(R.id.dialog_listview_list)).getChildAt(2).findViewById(R.id.checkBox1).performClick();
        dialog.findViewById(R.id.dialog_listview_save).performClick();
        assertEquals("Alarm", page.getText().toString());
        // The stored value is the row index, 2, which the main screen uses as its ViewPager page.
        assertEquals(2, prefs().getInt("gl_la_page", 0));

        MainActivity main = MainActivityTest.start();
        // A new MainActivity must open directly on page 2.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void builtInAlarmBackground() {
        GeneralSettingsActivity screen = open();
        // The built-in choice starts the wallpaper gallery with action alarm_bg instead of asking
        // for a result.
        screen.findViewById(R.id.txt_set_bg_app_built_in).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals("alarm_bg", intent.getAction());
        // Built from the fired intent so the gallery sees the alarm_bg action.
        SetWallpaperActivity gallery = Robolectric.buildActivity(SetWallpaperActivity.class, intent).setup().get();
        ((Gallery) gallery.findViewById(R.id.gallery)).performItemClick(null, 4, 4);
        gallery.findViewById(R.id.txt_wp_set).performClick();
        assertTrue(prefs().getBoolean("is_al_bg_built_in", false));
        // The stored name is the asset path prefix plus the gallery's list entry at the clicked
        // position 4.
        assertEquals("wallpapers/" + gallery.wallpapers.get(4), prefs().getString("al_built_in_image_name", null));
        // The default of 17 differs from 4, so a missing write cannot pass.
        assertEquals(4, prefs().getInt("al_built_in_image_index", 17));
        // Choosing an alarm background must leave the separate built_in_image_name key unwritten.
        assertFalse(prefs().contains("built_in_image_name"));
        // No OK result is set; the choice reaches the settings screen only through the
        // preferences.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
    }

    @Test
    public void alarmBackgroundFromThePhotoLibraryAndItsPreview() throws Exception {
        GeneralSettingsActivity screen = open();
        screen.findViewById(R.id.txt_set_bg_photo_lib).performClick();
        // The photo library option first requests storage permission, with request code 808.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(808, request.requestCode);
        // Robolectric records the request but never answers it, so the grant is made on the
        // application and the callback is invoked by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(808, request.requestedPermissions, new int[]{0});
        assertEquals("Permission granted!", ShadowToast.getTextOfLatestToast());
        // Once granted, the screen starts an image chooser for result with code 211.
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(211, chooser.requestCode);

        Uri photo = MainActivityTest.galleryPhoto(screen, "alarm.jpg");
        // Delivers the photo Uri as a picker returning RESULT_OK would.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));

        // The chosen photo is copied into the app's private AlarmWallpaper directory as
        // alarm_bg.jpg; a non-zero length proves bytes were written.
        File saved = new File(screen.getDir("AlarmWallpaper", 0), "alarm_bg.jpg");
        assertTrue(saved.length() > 0);
        // The default true can only turn false if the photo choice wrote the flag.
        assertFalse(prefs().getBoolean("is_al_bg_built_in", true));

        // The preview is the ringing screen in preview mode, on the saved photo.
        screen.findViewById(R.id.img_al_bg_preview).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The preview is started with its own action, alarm_bg_preview, which ShowAlarmActivity
        // must receive to enter preview mode.
        assertEquals("alarm_bg_preview", intent.getAction());
        ShowAlarmActivity preview = Robolectric.buildActivity(ShowAlarmActivity.class, intent).setup().get();
        assertTrue(preview.previewMode);
        Bitmap shown = ((BitmapDrawable) preview.layoutBg.getBackground()).getBitmap();
        // Matching the decode path proves the preview reads the saved copy, not the original Uri.
        assertEquals(saved.getAbsolutePath(), shadowOf(shown).getCreatedFromPath());
    }
}
