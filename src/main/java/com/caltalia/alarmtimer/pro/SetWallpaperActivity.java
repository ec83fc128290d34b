/*
 * Shows the bundled images under assets/wallpapers in a horizontal gallery with a large preview,
 * and saves the chosen one as a built-in background in the default shared preferences. The
 * launching intent's action picks the keys: "alarm_bg" reads and writes the al_-prefixed keys, and
 * any other action uses the plain ones. Tapping a gallery item loads it into the preview and
 * records selectedPath and selectedIndex. Set saves these and finishes, and Cancel only finishes.
 * onResume and onStop report an app position to PrefsStore, based on AlertSettings.screenState and
 * whether the screen is on.
 */
package com.caltalia.alarmtimer.pro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import app.util.UiHelper;

import app.alarm.ui.AlertSettings;
import app.alarm.list.WallpaperGalleryAdapter;
import app.alarm.model.PrefsStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class SetWallpaperActivity extends AppCompatActivity {
    public ImageView previewImage;
    /**
     * Bare asset file names without the folder; stays null if listing the folder throws or returns
     * null.
     */
    public ArrayList<String> wallpapers;
    /**
     * Null until the user taps a gallery item, so Set refuses to save even while a previously
     * saved image is shown in the preview.
     */
    public String selectedPath;
    public int selectedIndex = 0;
    public String builtInImageName = null;
    public String action = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_wallpaper);

        // Shared static state that onStop checks to decide whether to record position 20.
        AlertSettings.screenState = 2;

        TextView set = findViewById(R.id.txt_wp_set);
        TextView cancel = findViewById(R.id.txt_wp_cancel);
        Gallery gallery = findViewById(R.id.gallery);
        previewImage = findViewById(R.id.imageView);

        gallery.setSpacing(10);

        try {
            // list returns names relative to the folder, so the item click handler adds the
            // "wallpapers/" prefix itself.
            String[] list = getAssets().list("wallpapers");
            if (list != null) {
                wallpapers = new ArrayList<>(Arrays.asList(list));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        Intent intent = getIntent();
        action = intent.getAction();

        if (action != null && action.equals("alarm_bg")) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Saved names already include the "wallpapers/" prefix, so they are opened directly
            // below.
            builtInImageName = sharedPrefs.getString("al_built_in_image_name", "wallpapers/_venice_coast.jpg");
            selectedIndex = sharedPrefs.getInt("al_built_in_image_index", 17);
        } else {
            // This path reads the name through PrefsStore but reads the index straight from
            // preferences.
            builtInImageName = PrefsStore.getBuiltInImageName(this);
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            selectedIndex = sharedPrefs.getInt("built_in_image_index", 17);
        }

        if (builtInImageName != null && builtInImageName.length() > 0) {
            try {
                InputStream ims = getAssets().open(builtInImageName);
                Drawable d = Drawable.createFromStream(ims, null);
                previewImage.setImageDrawable(d);
                ims.close();
            } catch (IOException e) {
                e.printStackTrace();
                // If the saved image can't be opened, the preview stays empty and the gallery and
                // the buttons below are still set up.
            }
        }

        gallery.setAdapter( new WallpaperGalleryAdapter( this, wallpapers ));
        // Restores the highlighted position only; selectedPath is not set, so the user must tap an
        // item before Set will save.
        gallery.setSelection(selectedIndex);

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UiHelper.hapticClick(SetWallpaperActivity.this);

                AssetManager assetManager = getAssets();

                try {
                    // The open happens before selectedPath is assigned, so a failed open keeps the
                    // previous selection and preview.
                    InputStream ims = assetManager.open("wallpapers/" + wallpapers.get(position));
                    selectedPath = "wallpapers/" + wallpapers.get(position);
                    // Load image as Drawable
                    Drawable d = Drawable.createFromStream(ims, null);
                    selectedIndex = position;
                    previewImage.setImageDrawable(d);
                    ims.close();
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
            }
        });

        set.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {

                UiHelper.hapticClick(SetWallpaperActivity.this);

                if (selectedPath != null) {

                    if (action != null && action.equals("alarm_bg")) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SetWallpaperActivity.this).edit();
                        editor.putBoolean("is_al_bg_built_in", true);
                        editor.putString("al_built_in_image_name", selectedPath);
                        editor.putInt("al_built_in_image_index", selectedIndex);
                        editor.apply();
                    } else {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SetWallpaperActivity.this).edit();
                        editor.putBoolean("is_bg_built_in", true);
                        editor.putString("built_in_image_name", selectedPath);
                        editor.putInt("built_in_image_index", selectedIndex);
                        editor.apply();
                        // The result code is set only for the plain background; the "alarm_bg"
                        // path finishes with the default result.
                        setResult(7376);
                    }

                    SetWallpaperActivity.this.finish();

                } else {

                    Toast toast = Toast.makeText(SetWallpaperActivity.this, "Please select an image!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            }
        });

        cancel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiHelper.hapticClick(SetWallpaperActivity.this);
                SetWallpaperActivity.this.finish();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        PrefsStore.setAppPosition(2, this);
    }


    @Override
    public void onStop() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // When the screen is off or there is no PowerManager, position 20 is recorded only when
        // screenState is 4. When the screen is on, it is recorded unless screenState is 1, 3 or 4.
        // For example, stopping with the screen on while screenState is still 2, as set in
        // onCreate, records 20.
        if (powerManager == null || !powerManager.isScreenOn()) {

            if (AlertSettings.screenState == 4) {
                PrefsStore.setAppPosition(20, this);
            }

        } else {
            if (AlertSettings.screenState != 1
                    && AlertSettings.screenState != 3
                    && AlertSettings.screenState != 4) {
                PrefsStore.setAppPosition(20, this);
            }
        }

        super.onStop();
    }
}
