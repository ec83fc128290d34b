/*
 * Shows the stopwatch settings screen: one switch, read through PrefsStore.isVolumeControl, stores
 * its value under "sw_volume_control", and a back arrow closes the screen. It applies the
 * low-profile system bar flag once at creation when that setting is on. Like the general settings
 * screen, it sets AlertSettings.screenState to 2 and uses that value in onStop to decide on app
 * position 20.
 */
package com.caltalia.alarmtimer.pro.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.util.UiHelper;

import app.alarm.ui.AlertSettings;
import app.alarm.model.PrefsStore;

import com.caltalia.alarmtimer.pro.R;

public class StopwatchSettingsActivity extends AppCompatActivity {
    public ImageView leftArrow;
    public Switch volumeControlSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stopwatch_settings);
        AlertSettings.screenState=2;
        leftArrow=findViewById(R.id.img_SW_left_arrow);
        volumeControlSwitch=findViewById(R.id.switch_SW_volume_control);
        boolean isOn=PrefsStore.isVolumeControl(getApplicationContext());
        // The switch is restored before its listener is attached, so this writes nothing.
        volumeControlSwitch.setChecked(isOn);

        // The low-profile flag is applied only here, when the stored dim setting is on.
        if(PrefsStore.isDimSystemBars(getApplicationContext())){
            getWindow().getDecorView().setSystemUiVisibility((View.SYSTEM_UI_FLAG_LOW_PROFILE));
        }
        volumeControlSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UiHelper.hapticClick(this);
            SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putBoolean("sw_volume_control",isChecked);
            editor.apply();
        });

        leftArrow.setOnClickListener(view -> {
            UiHelper.hapticClick(this);
            finish();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records position 2 each time the screen becomes visible.
        PrefsStore.setAppPosition(2,this);
    }

    @Override
    public void onStop() {
        // Same rule as the general settings screen: e.g. with the screen on and screenState 2,
        // position 20 is recorded; with the screen off, only screenState 4 records it.
        PowerManager pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
        if(pm!=null && pm.isScreenOn()){
            if(AlertSettings.screenState!=1 && AlertSettings.screenState!=3 && AlertSettings.screenState!=4) {
                PrefsStore.setAppPosition(20, this);
            }
        }else{
            if(AlertSettings.screenState==4) {
                PrefsStore.setAppPosition(20, this);
            }
        }
        super.onStop();
    }
}
