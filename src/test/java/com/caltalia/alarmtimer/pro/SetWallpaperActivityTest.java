/*
 * Drives SetWallpaperActivity, opened from MainActivity's drawer item or from a direct Intent. The
 * tests tap gallery positions with performItemClick, press set or cancel, then read the default
 * SharedPreferences and the result code. Expected file names come from the screen's own wallpapers
 * list, so the tests stay in step with its order; only the default is written out. The repaint
 * test compares the centre pixel of the drawer background with that of the decoded asset. That
 * needs native graphics so bitmaps hold real pixels.
 */
package com.caltalia.alarmtimer.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Gallery;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The built-in wallpaper gallery, opened from the drawer for the main background.
 */
@RunWith(RobolectricTestRunner.class)
public class SetWallpaperActivityTest {

    private static void tap(Gallery gallery, int position) {
        // No child view is passed; the item click listener gets the position and uses it as the
        // id. Idling runs whatever the listener posts.
        gallery.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void galleryStartsOnTheDefaultWallpaper() {
        MainActivity main = MainActivityTest.start();
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_set_wallpaper, 0);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        SetWallpaperActivity screen = Robolectric.buildActivity(SetWallpaperActivity.class, intent).setup().get();
        // The default index 17 is the default wallpaper's place in the gallery's own listing.
        assertEquals("_venice_coast.jpg", screen.wallpapers.get(17));
        // The gallery must start on index 17, the same place the wallpapers list holds the default
        // file.
        assertEquals(17, ((Gallery) screen.findViewById(R.id.gallery)).getSelectedItemPosition());
    }

    /** The colour at the middle of the drawer's background. */
    private static int drawerColour(MainActivity main) {
        // The drawer background must be a BitmapDrawable; any other drawable makes this cast
        // throw.
        Bitmap bitmap = ((BitmapDrawable) main.drawerLayout.getBackground()).getBitmap();
        // Samples the centre pixel, for example (540, 960) on a 1080 by 1920 bitmap. A single
        // colour is enough to tell wallpapers apart.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static int assetColour(Context context, String path) throws Exception {
        // The stream is closed on every path, including when decoding or getPixel throws.
        try (InputStream in = context.getAssets().open(path)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void setStoresTheTappedWallpaperAndTheDrawerRepaints() throws Exception {
        MainActivity main = MainActivityTest.start();
        // Before any change, the drawer must show the default wallpaper.
        assertEquals(assetColour(main, "wallpapers/_venice_coast.jpg"), drawerColour(main));
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_set_wallpaper, 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        SetWallpaperActivity screen = Robolectric.buildActivity(SetWallpaperActivity.class, started.intent).setup().get();

        // Set before any tap only asks for a choice.
        screen.findViewById(R.id.txt_wp_set).performClick();
        assertEquals("Please select an image!", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        ImageView preview = screen.findViewById(R.id.imageView);
        Object shown = preview.getDrawable();
        tap(screen.findViewById(R.id.gallery), 3);
        // A tap must swap the preview drawable for a new instance before set is pressed.
        assertNotSame(shown, preview.getDrawable());
        screen.findViewById(R.id.txt_wp_set).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        assertTrue(prefs.getBoolean("is_bg_built_in", false));
        assertEquals("wallpapers/" + screen.wallpapers.get(3), prefs.getString("built_in_image_name", null));
        assertEquals(3, prefs.getInt("built_in_image_index", -1));
        assertTrue(screen.isFinishing());
        // MainActivity receives this result code to know the wallpaper changed.
        assertEquals(7376, shadowOf(screen).getResultCode());

        // Handing the result back with no data must be enough for the drawer to reload the stored
        // wallpaper.
        shadowOf(main).receiveResult(started.intent, 7376, null);
        assertEquals(assetColour(main, "wallpapers/" + screen.wallpapers.get(3)), drawerColour(main));
    }

    @Test
    public void aSavedWallpaperThatIsGoneStillLeavesTheGalleryUsable() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // With the alarm_bg action the screen uses the "al_" key. The stored name is not in the
        // gallery's listing, and the screen must still open and save.
        prefs.edit().putString("al_built_in_image_name", "wallpapers/_renamed.jpg").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetWallpaperActivity.class).setAction("alarm_bg");
        SetWallpaperActivity screen = Robolectric.buildActivity(SetWallpaperActivity.class, intent).setup().get();
        tap(screen.findViewById(R.id.gallery), 2);
        screen.findViewById(R.id.txt_wp_set).performClick();
        assertEquals("wallpapers/" + screen.wallpapers.get(2), prefs.getString("al_built_in_image_name", null));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelLeavesWithoutStoring() {
        // No action is set, so a stored choice would go under the main background key checked
        // below.
        Intent intent = new Intent(MainActivityTest.start(), SetWallpaperActivity.class);
        SetWallpaperActivity screen = Robolectric.buildActivity(SetWallpaperActivity.class, intent).setup().get();
        tap(screen.findViewById(R.id.gallery), 5);
        screen.findViewById(R.id.txt_wp_cancel).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // Cancel must leave the key absent, not just unchanged.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).contains("built_in_image_name"));
    }
}
