/*
 * Robolectric tests for MainActivity, plus static helpers that AboutUsActivityTest also uses. Some
 * tests start the activity and check its tabs, the start page chosen by extras and preferences,
 * and the tab icons. Others open the end-side drawer and start each screen from it. One
 * photo-library test requests storage permission, picks a photo through a fake MediaStore cursor,
 * and saves the photo as the drawer background. Default shared preferences persist within a test,
 * so each start sees every value written before it. The drawer slides only while frames are drawn,
 * so settle() must run after each open or close before its state is asserted.
 */
package com.caltalia.alarmtimer.pro;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import app.alarm.fragment.AlarmListActivity;
import app.alarm.fragment.StopwatchFragment;
import app.alarm.fragment.TimerFragment;
import app.alarm.ui.AlertSettings;

import com.caltalia.alarmtimer.pro.settings.AlarmSettingsActivity;
import com.caltalia.alarmtimer.pro.settings.GeneralSettingsActivity;
import com.caltalia.alarmtimer.pro.settings.StopwatchSettingsActivity;
import com.caltalia.alarmtimer.pro.settings.TimerSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen: its tabs and start page, the drawer, the drawer items and the photo-library
 * background.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Makes a photo file and answers the gallery's content URI with a MediaStore row (DATA = its
     * path), as the photo picker does; returns that URI.
     */
    public static Uri galleryPhoto(Activity activity, String name) throws Exception {
        // A real 20 × 30 JPEG in the cache directory, so decoding the saved copy later yields its
        // true size.
        File photo = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The name's hash keeps URIs for different names apart. The shadow resolver answers any
        // authority registered with it.
        Uri uri = Uri.parse("content://gallery.photos/" + name.hashCode());
        // One row whose DATA column holds the file's absolute path; the activity follows that path
        // to the photo.
        shadowOf(activity.getContentResolver()).setCursor(uri, mediaRows(new Object[][]{{photo.getAbsolutePath()}}));
        return uri;
    }

    /**
     * An empty array gives a cursor with no rows, which the failure path below relies on.
     */
    private static RoboCursor mediaRows(Object[][] rows) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        cursor.setResults(rows);
        return cursor;
    }

    public static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the work the start posted to the main looper before the caller asserts on pages or
        // fragments.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Picks a drawer item as a tap on it does and returns the screen it started. */
    public static Intent openFromDrawer(MainActivity activity, int itemId) {
        // Goes through the same menu listener a tap triggers. The idle lets posted work run, and
        // the result is null when nothing was started.
        activity.navigationView.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    public static void setPrefs(String key, int value) {
        // commit() writes synchronously, so the next start() reads the value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt(key, value).commit();
    }

    private static int currentPage(MainActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem();
    }

    private static void assertIcon(View tabView, int drawableId) {
        // Drawables loaded from one resource share a ConstantState, so sameness identifies the
        // icon without comparing pixels.
        assertSame(tabView.getContext().getDrawable(drawableId).getConstantState(),
                tabView.findViewById(R.id.icon).getBackground().getConstantState());
    }

    @Test
    public void startsWithThreeTabsOnTheStopwatchPage() {
        MainActivity activity = start();
        assertEquals(3, activity.tabLayout.getTabCount());
        assertEquals(0, activity.tabLayout.getSelectedTabPosition());
        assertEquals(0, currentPage(activity));
        Fragment page = activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(page instanceof StopwatchFragment);
        assertIcon(activity.stopwatchTabView, R.drawable.stopwatch_selected);
        assertIcon(activity.timerTabView, R.drawable.timer_unselected);
        assertIcon(activity.alarmTabView, R.drawable.alarm_unselected);
        // The start sets screenState to 1; leaving with Back sets it to 0 (drawer test).
        assertEquals(1, AlertSettings.screenState);
    }

    @Test
    public void goToPageOpensTheTimerAndTheAlarmTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // GoToPage 12 selects page 1 (timer), 15 selects page 2 (alarm), and 9 selects page 0
        // (landing rule below).
        MainActivity timer = start(new Intent(intent).putExtra("GoToPage", 12));
        assertEquals(1, currentPage(timer));
        assertIcon(timer.timerTabView, R.drawable.timer_selected);
        assertTrue(hasFragment(timer, TimerFragment.class));

        MainActivity alarm = start(new Intent(intent).putExtra("GoToPage", 15));
        assertEquals(2, currentPage(alarm));
        assertTrue(hasFragment(alarm, AlarmListActivity.class));
    }

    private static boolean hasFragment(MainActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void landingPageRule() {
        // The saved landing page decides when neither tool alone is running.
        setPrefs("gl_la_page", 2);
        // Each start below sees all the preferences written before it. In the third step the
        // landing page is still 2 and the stopwatch is 0.
        assertEquals(2, currentPage(start()));
        // A running stopwatch (state 2) with an idle timer (state 0) wins over the landing page,
        setPrefs("stopwatch_state", 2);
        assertEquals(0, currentPage(start()));
        // and so does a running timer with an idle stopwatch.
        setPrefs("stopwatch_state", 0);
        setPrefs("countdown_timer_state", 2);
        assertEquals(1, currentPage(start()));
        // GoToPage 9 beats every saved rule.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // The timer is still running here, and GoToPage still decides.
        assertEquals(0, currentPage(start(intent.putExtra("GoToPage", 9))));
    }

    @Test
    public void selectingATabSwapsTheIcons() {
        MainActivity activity = start();
        // A click on the tab view, followed by an idle for the page change to run.
        activity.tabLayout.getTabAt(2).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, currentPage(activity));
        assertIcon(activity.alarmTabView, R.drawable.alarm_selected);
        assertIcon(activity.stopwatchTabView, R.drawable.stopwatch_unselected);
        // Static flag kept in step with the selected tab.
        assertFalse(AlertSettings.stopwatchSelected);

        activity.tabLayout.getTabAt(0).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertIcon(activity.stopwatchTabView, R.drawable.stopwatch_selected);
        assertIcon(activity.alarmTabView, R.drawable.alarm_unselected);
        assertTrue(AlertSettings.stopwatchSelected);
    }

    /** Runs the frames of the drawer's slide: the host draws no frames itself. */
    public static void settle(MainActivity activity) {
        // Forty 16 ms frames, about 640 ms in all. Drawing the decor view each frame advances the
        // drawer's slide.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void drawerButtonOpensTheDrawerAndBackClosesIt() {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens from the END edge.
        activity.findViewById(R.id.nav_drawer_btn).performClick();
        settle(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));

        // The first Back only closes the open drawer and keeps the activity.
        activity.onBackPressed();
        settle(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
        assertFalse(activity.isFinishing());

        // With the drawer closed, Back leaves the app and records that in screenState.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(0, AlertSettings.screenState);
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        MainActivity activity = start();
        // Item and screen arrays are in matching order, and every screen is started with
        // FLAG_ACTIVITY_NEW_TASK.
        int[] items = {R.id.nav_general, R.id.nav_stopwatch, R.id.nav_timer, R.id.nav_alarm, R.id.nav_about};
        Class<?>[] screens = {GeneralSettingsActivity.class, StopwatchSettingsActivity.class,
                TimerSettingsActivity.class, AlarmSettingsActivity.class, AboutUsActivity.class};
        for (int i = 0; i < items.length; i++) {
            Intent started = openFromDrawer(activity, items[i]);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_set_wallpaper, 0);
        // The wallpaper screen is started for result with request code 7376, not with a plain
        // start.
        ShadowActivity.IntentForResult wallpaper = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SetWallpaperActivity.class.getName(), wallpaper.intent.getComponent().getClassName());
        assertEquals(7376, wallpaper.requestCode);
        // Every item closes the drawer.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Reopens the drawer to show that picking an item closes it again.
        activity.findViewById(R.id.nav_drawer_btn).performClick();
        settle(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        openFromDrawer(activity, R.id.nav_about);
        settle(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
    }

    /**
     * Native graphics so the JPEG is really encoded and decoded and the shown bitmap's size is
     * real.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoLibraryAsksPermissionThenSavesThePickedPhotoAsBackground() throws Exception {
        MainActivity activity = start();
        openFromDrawer(activity, R.id.nav_photo_library);
        // The photo library item requests a permission with code 908 instead of opening a screen.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(908, request.requestCode);
        // Discards activities started so far, so the denied case can prove that nothing new
        // starts.
        shadowOf(activity).clearNextStartedActivities();

        // Denied: only the explanation shows.
        activity.onRequestPermissionsResult(908, request.requestedPermissions, new int[]{-1});
        assertEquals("Storage permission is needed to select and set background from photo library", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).getNextStartedActivityForResult() == null);

        // Granted: the chooser opens for result 111.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(908, request.requestedPermissions, new int[]{0});
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(111, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Delivers the pick to request 111 with a URI whose row points at the new photo file.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(galleryPhoto(activity, "photo.jpg")));

        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_bg_built_in", true));
        // The picked photo is copied into the app's own directory under a fixed file name.
        File saved = new File(activity.getDir("StopwatchTimerWallpaper", 0), "background_swt.jpg");
        assertTrue(saved.length() > 0);
        // The drawer now shows the saved 20 x 30 photo, no longer the built-in asset.
        Bitmap shown = ((BitmapDrawable) activity.drawerLayout.getBackground()).getBitmap();
        // A height of 30 matches the 20 × 30 photo, so the saved file is what the drawer shows.
        assertEquals(30, shown.getHeight());

        // A lookup that finds no row shows the failure toast and keeps the activity.
        Uri missing = Uri.parse("content://gallery.photos/404");
        // A cursor with no rows, so the lookup finds no path.
        shadowOf(activity.getContentResolver()).setCursor(missing, mediaRows(new Object[0][]));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(missing));
        assertEquals("Operation Failed!\nPlease try again!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void createsFourSilentServiceChannels() {
        android.app.NotificationManager manager = start().getSystemService(android.app.NotificationManager.class);
        for (String id : new String[]{"pro_stopwatch_service_channel", "pro_timer_service_channel",
                "pro_interval_service_channel", "pro_alarm_service_channel"}) {
            // All four service channels must exist and have no sound; getNotificationChannel
            // returns null for a missing id, failing here.
            assertNull(manager.getNotificationChannel(id).getSound());
        }
    }
}
