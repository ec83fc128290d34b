/*
 * Runs the app's main screen: three tabs (stopwatch, timer, alarm) in a ViewPager with a settings
 * drawer at the end edge, and it records in shared state where the app currently stands. onCreate
 * makes four silent notification channels, builds the tabs and picks the first one to show, then
 * wires up the drawer and re-arms alarms. onResume reapplies the background, system-bar dimming
 * and the keep-screen-on flag, and records position 1. Back and onStop write further positions
 * through PrefsStore and the static AlertSettings.screenState. The drawer starts settings screens
 * and two background flows that come back through onActivityResult under request codes 111 and
 * 7376.
 */
package com.caltalia.alarmtimer.pro;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import app.util.UiHelper;

import app.alarm.ui.AlertSettings;
import app.alarm.ui.MainTabListener;
import app.alarm.ui.TabPagerAdapter;
import app.alarm.model.AlarmScheduler;
import app.alarm.model.PrefsStore;
import app.alarm.model.QuoteDisplay;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.caltalia.alarmtimer.pro.settings.AlarmSettingsActivity;
import com.caltalia.alarmtimer.pro.settings.GeneralSettingsActivity;
import com.caltalia.alarmtimer.pro.settings.StopwatchSettingsActivity;
import com.caltalia.alarmtimer.pro.settings.TimerSettingsActivity;

import java.util.Objects;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    public NavigationView navigationView;
    public ImageView drawerButton;
    public DrawerLayout drawerLayout;
    public TabLayout tabLayout;

    public View stopwatchTabView;
    public View timerTabView;
    public View alarmTabView;

    /**
     * Set to true only by a Back press that leaves the activity, and reset in onResume; onStop
     * reads it so that leaving through Back keeps position 0 instead of storing 10.
     */
    public boolean leavingApp = false;

    /**
     * Handles the two results this activity asks for: 111 comes from openPhotoPicker and 7376 from
     * the wallpaper screen opened in the drawer. Other request codes change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 111) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    if (data.getData() != null) {
                        try {
                            Uri selectedImageUri = data.getData();
                            // The MediaStore DATA column holds a file path, which
                            // BitmapFactory.decodeFile below needs instead of a content Uri.
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                            String picturePath;
                            if (cursor != null) {
                                // Only the first row of the cursor is read. A null cursor leaves
                                // picturePath null, and then nothing is stored. Any exception from
                                // the query, the decode or the save shows the failure toast
                                // instead of ending the activity; the cursor is closed either way.
                                try {
                                    cursor.moveToFirst();
                                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                    picturePath = cursor.getString(columnIndex);
                                } finally {
                                    cursor.close();
                                }
                            } else {
                                picturePath = null;
                            }
                            if (picturePath != null) {
                                Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                                // Setting this flag to false makes onResume and the 7376 branch
                                // show the saved custom image instead of a built-in one from now
                                // on.
                                editor.putBoolean("is_bg_built_in", false);
                                editor.apply();

                                QuoteDisplay.saveStopwatchWallpaper(MainActivity.this, bitmap);

                                QuoteDisplay.setFragmentBackground(MainActivity.this, drawerLayout, false, null);
                            }

                        } catch (Exception e) {
                            Toast.makeText(this, "Operation Failed!\nPlease try again!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }

        // Runs whatever the result code, so the background is reapplied from the stored flag and
        // image name even when the wallpaper screen was cancelled.
        if (requestCode == 7376) {
            boolean isInApp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("is_bg_built_in", true);
            QuoteDisplay.setFragmentBackground(MainActivity.this, drawerLayout, isInApp, PrefsStore.getBuiltInImageName(MainActivity.this));
        }
    }

    /**
     * With the drawer open, Back only closes it and restores the bar dimming. Otherwise the
     * activity finishes, and screenState and the stored position become 0 before super runs, so
     * that onStop sees leavingApp set.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
            updateSystemUi();
        } else {
            leavingApp = true;
            AlertSettings.screenState = 0;
            PrefsStore.setAppPosition(AlertSettings.screenState, MainActivity.this);
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // One channel each for stopwatch, timer, interval and alarm, all at default importance.
        // Creating a channel whose id already exists adds no duplicate, so running this on every
        // launch is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel serviceChannel = new NotificationChannel("pro_stopwatch_service_channel", "Stopwatch_Service_Channel", NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager manager = getSystemService(NotificationManager.class);
                if (manager != null) {
                    // A null sound makes the channel silent, so posting to it makes no sound while
                    // importance stays at default.
                    serviceChannel.setSound(null, null);
                    manager.createNotificationChannel(serviceChannel);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel serviceChannel = new NotificationChannel("pro_timer_service_channel", "Timer_Service_Channel", NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager manager = getSystemService(NotificationManager.class);
                if (manager != null) {
                    serviceChannel.setSound(null, null);
                    manager.createNotificationChannel(serviceChannel);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel serviceChannel = new NotificationChannel("pro_interval_service_channel", "Interval_Service_Channel", NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager manager = getSystemService(NotificationManager.class);
                if (manager != null) {
                    serviceChannel.setSound(null, null);
                    manager.createNotificationChannel(serviceChannel);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel serviceChannel = new NotificationChannel("pro_alarm_service_channel", "Alarm_Service_Channel", NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager manager = getSystemService(NotificationManager.class);
                if (manager != null) {
                    serviceChannel.setSound(null, null);
                    manager.createNotificationChannel(serviceChannel);
                }
            }
        }

        navigationView = findViewById(R.id.nav_view);

        stopwatchTabView = getLayoutInflater().inflate(R.layout.custom_tab, null);
        timerTabView = getLayoutInflater().inflate(R.layout.custom_tab_timer, null);
        alarmTabView = getLayoutInflater().inflate(R.layout.custom_tab_alarm, null);

        AppBarLayout abl = findViewById(R.id.appBarLayout);
        // A null outline provider takes away the app bar's elevation shadow. Outlines exist only
        // from Lollipop, so the call is guarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abl.setOutlineProvider(null);
        }

        tabLayout = findViewById(R.id.tab_layout);
        final ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), 1));
        tabLayout.setupWithViewPager(viewPager);

        // The listener gets the activity and the pager, so tab changes can reach the custom tab
        // views and the pager.
        MainTabListener tabListener = new MainTabListener(this, viewPager);
        // addOnTabSelectedListener skips a listener that is already registered, so it is not
        // called twice.
        tabLayout.addOnTabSelectedListener(tabListener);

        (stopwatchTabView.findViewById(R.id.icon)).setBackgroundResource(R.drawable.stopwatch_selected);
        // The custom views can only be attached after setupWithViewPager, because that call
        // creates the tabs that getTabAt(i) returns. requireNonNull throws if fewer than three tabs
        // exist. Only tab 0 gets the selected icon, matching the tab that starts selected.
        Objects.requireNonNull(tabLayout.getTabAt(0)).setCustomView(stopwatchTabView);

        (timerTabView.findViewById(R.id.icon)).setBackgroundResource(R.drawable.timer_unselected);
        Objects.requireNonNull(tabLayout.getTabAt(1)).setCustomView(timerTabView);

        (alarmTabView.findViewById(R.id.icon)).setBackgroundResource(R.drawable.alarm_unselected);
        Objects.requireNonNull(tabLayout.getTabAt(2)).setCustomView(alarmTabView);

        // The "GoToPage" extra picks the first tab: 9 gives tab 0, 12 gives tab 1 and 15 gives tab
        // 2. If the extra is missing or holds any other value, the default branch decides from
        // stored state.
        final int incomingAction = getIntent().getIntExtra("GoToPage", 73);
        switch (incomingAction) {
            case 9:
                selectTab(0);
                break;
            case 12:
                selectTab(1);
                break;
            case 15:
                selectTab(2);
                break;
            default:
                // Stored state wins over the default page. For example, a stopwatch state of 2
                // with a timer state of 0 selects tab 0, and the reverse selects tab 1. Any other
                // pair falls through to the default page setting.
                if (PrefsStore.getStopwatchState(MainActivity.this) == 2 && PrefsStore.getCountdownTimerState(MainActivity.this) == 0) {
                    selectTab(0);
                } else if (PrefsStore.getStopwatchState(MainActivity.this) == 0 && PrefsStore.getCountdownTimerState(MainActivity.this) == 2) {
                    selectTab(1);
                } else {
                    // A default page other than 0, 1 or 2 selects nothing, so the pager stays on
                    // its current tab.
                    if (PrefsStore.getDefaultPage(MainActivity.this) == 0) {
                        selectTab(0);
                    } else if (PrefsStore.getDefaultPage(MainActivity.this) == 1) {
                        selectTab(1);
                    } else if (PrefsStore.getDefaultPage(MainActivity.this) == 2) {
                        selectTab(2);
                    }
                }
        }

        drawerButton = findViewById(R.id.nav_drawer_btn);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(MainActivity.this);
        drawerButton.setOnClickListener(view -> {
            UiHelper.hapticClick(this);
            // openDrawer throws if the layout has no view at Gravity.END, whereas
            // onBackPressed only skips closing in that case.
            drawerLayout.openDrawer(GravityCompat.END);
        });

        // This counter is written back to 0 each time the activity is created.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("com_sv_alarm_ct", 0);
        editor.apply();

        // Every supported version (minSdk 21) re-arms the alarms here.
        AlarmScheduler.rescheduleAlarms(this, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag defaults to true, so before any photo is picked the built-in image named in
        // PrefsStore is used.
        boolean isInApp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("is_bg_built_in", true);
        QuoteDisplay.setFragmentBackground(MainActivity.this, drawerLayout, isInApp, PrefsStore.getBuiltInImageName(MainActivity.this));

        // This only ever sets the flag to true, and only when the stopwatch tab is selected on
        // resume; it is never cleared here.
        if (PrefsStore.isVolumeControl(MainActivity.this)) {
            if (tabLayout.getSelectedTabPosition() == 0) {
                AlertSettings.stopwatchSelected = true;
            }
        }

        // Position 1 and tab 1 mark the app as in the foreground. onStop reads screenState to
        // decide whether to store 10.
        PrefsStore.setAppPosition(1, MainActivity.this);
        AlertSettings.screenState = 1;
        leavingApp = false;

        // Runs once per install: "ph_sc_chk" is set after the first pass, so later width changes
        // are ignored.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ph_sc_chk", false)) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;

            // For example, a width of 1080 px stores 2 and a width of 1440 px stores 3. Widths
            // below 1040 px store no value.
            if (width >= 1040 && width < 1400) {
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
                e.putInt("ph_sc_res", 2);
                e.apply();
            } else if (width > 1400) {
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
                e.putInt("ph_sc_res", 3);
                e.apply();
            }
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("ph_sc_chk", true);
            editor.apply();
        }

        updateSystemUi();

        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("gl_screen_timeout", false)) {
            // The keep-screen-on flag follows the setting each time the screen comes back.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Every branch ends by closing the drawer and returning true. An unknown item id also closes
     * the drawer and launches nothing.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent i;
        if (item.getItemId() == R.id.nav_general) {
            UiHelper.hapticClick(this);
            i = new Intent(this, GeneralSettingsActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is set on the plain launches here. The wallpaper screen is
            // started without it because its result is expected under 7376.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else if (item.getItemId() == R.id.nav_stopwatch) {
            UiHelper.hapticClick(this);
            i = new Intent(this, StopwatchSettingsActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else if (item.getItemId() == R.id.nav_timer) {
            UiHelper.hapticClick(this);
            i = new Intent(this, TimerSettingsActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else if (item.getItemId() == R.id.nav_alarm) {
            UiHelper.hapticClick(this);
            i = new Intent(this, AlarmSettingsActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else if (item.getItemId() == R.id.nav_photo_library) {
            UiHelper.hapticClick(this);
            // From Android M on, storage read access must be granted at runtime. Without it the
            // request uses code 908, and onRequestPermissionsResult opens the picker once the user
            // allows it. Older versions go straight to the picker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 908);
                } else {
                    openPhotoPicker();
                }
            } else {
                openPhotoPicker();
            }
        } else if (item.getItemId() == R.id.nav_set_wallpaper) {
            i = new Intent(this, SetWallpaperActivity.class);
            startActivityForResult(i, 7376);
        } else if (item.getItemId() == R.id.nav_about) {
            UiHelper.hapticClick(this);
            i = new Intent(this, AboutUsActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }

        // The drawer is closed after the launch call, so it is already shut when the user returns.
        drawerLayout.closeDrawer(GravityCompat.END);
        return true;
    }

    /**
     * Out-of-range indexes are ignored, because getTabAt returns null for them.
     */
    public final void selectTab(int index) {
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * Passing 0 clears every system UI flag, so turning the setting off also removes any flag set
     * elsewhere on the decor view.
     */
    public final void updateSystemUi() {
        if (PrefsStore.isDimSystemBars(getApplicationContext())) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(0);
        }
    }

    /**
     * The chooser's result comes back to onActivityResult under 111. Position 2 is stored after
     * the launch call.
     */
    public final void openPhotoPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 111);
        PrefsStore.setAppPosition(2, MainActivity.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * The settings menu item is consumed here with no further action; other items go to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only request 908 is handled here; other codes go to super. The picker opens only if the
     * first grant result is positive and a fresh permission check agrees. A denial, or an empty
     * result from a cancelled dialog, shows two toasts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 908) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(MainActivity.this, "Permission granted!", Toast.LENGTH_LONG).show();
                    openPhotoPicker();
                }
            } else {
                Toast.makeText(MainActivity.this, "Permission was NOT granted!", Toast.LENGTH_SHORT).show();
                Toast.makeText(MainActivity.this, "Storage permission is needed to select and set background from photo library", Toast.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onStop() {
        // If the screen is on and the app is not being left through Back, position 10 is stored
        // unless screenState is 2, 3 or 4. If the screen is off, only tab 4 stores 10. A missing
        // PowerManager counts as screen off.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        boolean isScreenOn = pm != null && pm.isScreenOn();

        // Example: after onResume, screenState is 1. A Home press with the screen on stores 10,
        // while the screen turning off with state 1 stores nothing.
        if (isScreenOn) {
            if (!leavingApp) {
                if (AlertSettings.screenState != 2 &&
                        AlertSettings.screenState != 3 &&
                        AlertSettings.screenState != 4) {
                    PrefsStore.setAppPosition(10, MainActivity.this);
                }
            }
        } else {
            if (AlertSettings.screenState == 4) {
                PrefsStore.setAppPosition(10, MainActivity.this);
            }
        }

        // super.onStop runs last, after the position has been written.
        super.onStop();
    }
}
