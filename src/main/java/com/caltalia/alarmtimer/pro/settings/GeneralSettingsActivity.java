/*
 * Shows the general settings screen: each switch starts from its stored value and writes its own
 * boolean back to the default SharedPreferences as soon as it is toggled. A dialog chooses the
 * landing page, and the alarm background comes from the photo library or from the built-in
 * wallpaper screen. The photo path runs from a storage permission request (code 808) to pickPhoto
 * (code 211), then to onActivityResult, which resolves the picked URI to a file path, decodes it
 * and saves it as the alarm wallpaper. The static AlertSettings.screenState is set to 2 in
 * onCreate and read in onStop to decide whether app position 20 is recorded.
 */
package com.caltalia.alarmtimer.pro.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.util.UiHelper;

import app.alarm.ui.AlertSettings;
import app.alarm.list.ChoiceListAdapter;
import app.alarm.model.PrefsStore;
import app.alarm.model.QuoteDisplay;
import app.util.TimeUtils;

import com.caltalia.alarmtimer.pro.R;
import com.caltalia.alarmtimer.pro.SetWallpaperActivity;
import com.caltalia.alarmtimer.pro.alarm.ShowAlarmActivity;

public class GeneralSettingsActivity extends AppCompatActivity {
    public Context appContext;
    public ImageView leftArrow,alarmBgPreview;
    public Switch screenOnSwitch,dimSystemBarsSwitch,timePickerSwitch,quotesSwitch,hapticSwitch;
    public TextView defaultPageText,photoLibText,builtInText;

    /**
     * Indexes match the stored default page, so selectedPage must stay within 0 to 2 for the
     * setText calls that look up a name.
     */
    public String[] pageNames={"Stopwatch","Timer","Alarm"};
    public int selectedPage=0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful result of the picker started by pickPhoto with a data URI is handled;
        // a cancelled pick leaves the background unchanged.
        if (requestCode==211 && resultCode==Activity.RESULT_OK && intent!=null && intent.getData()!=null){
            try {
                String filePath=null;
                Uri uri=intent.getData();
                // Asks MediaStore for the DATA column, which holds the file path of the picked
                // image.
                String[] projection={MediaStore.Images.Media.DATA};
                Cursor cursor=getContentResolver().query(uri,projection,null,null,null);
                if(cursor!=null){
                    try {
                        // Reads the first row only; if the query returns no cursor, filePath stays
                        // null and nothing is saved.
                        cursor.moveToFirst();
                        int row=cursor.getColumnIndex(projection[0]);
                        filePath=cursor.getString(row);
                    } finally {
                        cursor.close();
                    }
                }
                // Decoding and saving happen only once a path was found, and the flag is set to
                // false so that the photo-library image is marked as the current background.
                if(filePath!=null){
                    Bitmap bitmap= BitmapFactory.decodeFile(filePath);
                    QuoteDisplay.saveAlarmWallpaper(this,bitmap);
                    SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putBoolean("is_al_bg_built_in",false);
                    editor.apply();
                }
            }catch (Exception e){
                // Any exception from the query, the decoding or the save ends here with a toast,
                // and no preference is changed.
                Toast.makeText(this,"Operation Failed!\nPlease try again!",Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_settings);
        // onStop of this screen reads this value to decide whether to record app position 20.
        AlertSettings.screenState=2;
        appContext=getApplicationContext();
        leftArrow=findViewById(R.id.img_GL_left_arrow);
        screenOnSwitch=findViewById(R.id.switch_screen_on);
        dimSystemBarsSwitch=findViewById(R.id.switch_dim_system_bars);
        timePickerSwitch=findViewById(R.id.switch_al_time_picker);
        quotesSwitch=findViewById(R.id.switch_al_quotes);
        hapticSwitch=findViewById(R.id.switch_haptic_feedback);
        defaultPageText=findViewById(R.id.txt_GL_set_default_page);
        photoLibText=findViewById(R.id.txt_set_bg_photo_lib);
        builtInText=findViewById(R.id.txt_set_bg_app_built_in);
        alarmBgPreview=findViewById(R.id.img_al_bg_preview);

        // Every switch is set before its listener is attached further down, so restoring the
        // values here writes nothing and plays no haptic click.
        screenOnSwitch.setChecked(PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("gl_screen_timeout",false));

        timePickerSwitch.setChecked(PrefsStore.isAlarmClockTime(appContext));

        dimSystemBarsSwitch.setChecked(PrefsStore.isDimSystemBars(appContext));

        quotesSwitch.setChecked(PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("al_quotes",false));

        boolean isHapEnabled=PrefsStore.isHapEnabled(appContext);
        hapticSwitch.setChecked(isHapEnabled);

        // The stored index picks the label, e.g. 1 shows "Timer".
        selectedPage= PrefsStore.getDefaultPage(appContext);
        defaultPageText.setText(pageNames[selectedPage]);
        // The low-profile flag is applied at creation only when the stored setting is on.
        if(dimSystemBarsSwitch.isChecked()){
            applyDimSystemBars();
        }

        leftArrow.setOnClickListener(view -> {UiHelper.hapticClick(this);
            finish();
        });

        // Each switch listener follows the same pattern: a haptic click, then its boolean stored
        // under its own key with apply(), which commits in memory at once and writes to disk in
        // the background.
        screenOnSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UiHelper.hapticClick(this);
            SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(appContext).edit();
            editor.putBoolean("gl_screen_timeout",isChecked);
            editor.apply();
        });

        timePickerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UiHelper.hapticClick(this);
            SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(appContext).edit();
            editor.putBoolean("al_clock_time",isChecked);
            editor.apply();
        });

        // Toggling stores the setting only; the window flags are not changed here, and
        // applyDimSystemBars reads the stored value the next time it runs.
        dimSystemBarsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UiHelper.hapticClick(this);
            SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(appContext).edit();
            editor.putBoolean("gl_dim_system_bars",isChecked);
            editor.apply();
        });

        quotesSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UiHelper.hapticClick(this);
            SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(appContext).edit();
            editor.putBoolean("al_quotes",isChecked);
            editor.apply();
        });

        hapticSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UiHelper.hapticClick(this);
            SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(appContext).edit();
            editor.putBoolean("com_sv_hap",isChecked);
            editor.apply();
        });

        defaultPageText.setOnClickListener(view -> {UiHelper.hapticClick(this);
            // A new dialog is built on every tap, with the adapter starting at the current
            // selectedPage.
            Dialog dialog=new Dialog(this,android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_listview);
            // getWindow() can return null, so the animation and transparent background are set
            // only when a window exists.
            if(dialog.getWindow()!=null){
                dialog.getWindow().getAttributes().windowAnimations=R.style.DialogAnimation;
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            TextView dialogTitle=dialog.findViewById(R.id.dialog_listview_title);
            dialogTitle.setText("Landing page");
            ChoiceListAdapter listAdapter=new ChoiceListAdapter(this,pageNames,selectedPage);
            TextView okayBtn=dialog.findViewById(R.id.dialog_listview_save);
            TextView cancelBtn=dialog.findViewById(R.id.dialog_listview_cancel);
            ListView listView=dialog.findViewById(R.id.dialog_listview_list);
            listView.setAdapter(listAdapter);
            // Cancel leaves selectedPage and the stored page unchanged, then reapplies the
            // low-profile flag if that setting is on.
            cancelBtn.setOnClickListener(v -> {UiHelper.hapticClick(this);
                dialog.dismiss();
                applyDimSystemBars();
            });
            okayBtn.setOnClickListener(v -> {UiHelper.hapticClick(this);
                // The adapter's last clicked row becomes the landing page and is stored under
                // "gl_la_page", e.g. choosing "Alarm" stores 2 and shows "Alarm".
                selectedPage=listAdapter.lastClicked;
                TimeUtils.putInt(appContext,"gl_la_page",selectedPage);
                defaultPageText.setText(pageNames[selectedPage]);
                dialog.dismiss();
                applyDimSystemBars();
            });
            dialog.show();
        });

        photoLibText.setOnClickListener(view -> {UiHelper.hapticClick(this);
            // Below API 23 the picker opens directly. From API 23, a missing permission starts a
            // request with code 808, and pickPhoto then runs from onRequestPermissionsResult once
            // it is granted.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                int permissionCheck=ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                if(permissionCheck!= PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_EXTERNAL_STORAGE);
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE} ,808);
                }else {
                    pickPhoto();
                }
            }else{
                pickPhoto();
            }
        });

        builtInText.setOnClickListener(view -> {UiHelper.hapticClick(this);
            // The built-in choice is handled by SetWallpaperActivity, which is told the target
            // through the action "alarm_bg"; this screen writes no flag for it.
            Intent intent=new Intent(this,SetWallpaperActivity.class);
            intent.setAction("alarm_bg");
            startActivity(intent);
        });

        alarmBgPreview.setOnClickListener(view -> {UiHelper.hapticClick(this);
            // The preview opens ShowAlarmActivity with the action "alarm_bg_preview".
            Intent intent=new Intent(this, ShowAlarmActivity.class);
            intent.setAction("alarm_bg_preview");
            startActivity(intent);
        });
    }

    /**
     * Sets only SYSTEM_UI_FLAG_LOW_PROFILE, replacing other visibility flags; when the setting is
     * off it does nothing, so it never clears the flag.
     */
    public final void applyDimSystemBars(){
        if(PrefsStore.isDimSystemBars(appContext)){
            getWindow().getDecorView().setSystemUiVisibility((View.SYSTEM_UI_FLAG_LOW_PROFILE));
        }
    }

    /**
     * Wraps a pick over external images in a chooser; the result comes back to onActivityResult
     * under request code 211. App position 2 is recorded right after the picker is started.
     */
    public final void pickPhoto(){
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent=Intent.createChooser(photoPickerIntent,"Select Picture");
        startActivityForResult(photoPickerIntent,211);
        PrefsStore.setAppPosition(2,appContext);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 808 is handled here; any other code goes to the superclass.
        if(requestCode==808){
            // An empty grantResults array is treated like a denial and shows both toasts.
            if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                // The permission is checked again before the picker is opened.
                int permissionCheck=ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                if(permissionCheck==PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this, "Permission granted!", Toast.LENGTH_LONG).show();
                    pickPhoto();
                }
            }else {
                Toast.makeText(this,"Permission was NOT granted!",Toast.LENGTH_SHORT).show();
                Toast.makeText(this,"Storage permission is needed to select and set background from photo library",Toast.LENGTH_LONG).show();
            }
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records position 2 each time the screen becomes visible, including on return from the
        // picker.
        PrefsStore.setAppPosition(2,appContext);
    }

    @Override
    public void onStop() {
        // With the screen on, position 20 is recorded unless screenState is 1, 3 or 4. With the
        // screen off, or without a PowerManager, it is recorded only for 4. E.g. screenState 2
        // with the screen on records 20, and 2 with the screen off records nothing.
        PowerManager pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
        if(pm!=null && pm.isScreenOn()){
            if(AlertSettings.screenState!=1 && AlertSettings.screenState!=3 && AlertSettings.screenState!=4) {
                PrefsStore.setAppPosition(20, appContext);
            }
        }else{
            if(AlertSettings.screenState==4) {
                PrefsStore.setAppPosition(20, appContext);
            }
        }
        super.onStop();
    }
}
