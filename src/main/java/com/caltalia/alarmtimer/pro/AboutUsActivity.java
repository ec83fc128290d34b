/*
 * Shows the about screen with three actions: an email link that opens a chooser for a feedback
 * message, a rate button that opens the app's store page, and a back arrow that finishes the
 * activity. onCreate sets the shared AlertSettings.screenState to 2. onResume applies the
 * dim-system-bars preference and stores app position 2. onStop then stores position 20, depending
 * on screenState and on whether the screen is on.
 */
package com.caltalia.alarmtimer.pro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.alarm.model.PrefsStore;
import app.alarm.ui.AlertSettings;
import app.util.TimeUtils;

public class AboutUsActivity extends AppCompatActivity {
    public ImageView backArrow;
    public Button rateButton;
    public TextView emailText;

    @Override
    public void onResume() {

        super.onResume();
        // LOW_PROFILE dims the system bars. Passing 0 clears every flag, so turning the setting
        // off takes effect at the next resume.
        if (PrefsStore.isDimSystemBars(this)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(0);
        }


        // Written on every resume, so it overwrites position 20 if onStop stored it during an
        // earlier stop.
        PrefsStore.setAppPosition(2, this);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        // onStop reads screenState, which may have been changed by another screen.
        AlertSettings.screenState = 2;
        this.emailText = this.findViewById(R.id.txt_send_email);
        this.rateButton = this.findViewById(R.id.btn_rate_app);
        this.backArrow = this.findViewById(R.id.img_about_left_arrow);
        this.emailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutUsActivity.sendFeedbackEmail(AboutUsActivity.this);
            }
        });
        this.rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // startActivity throws ActivityNotFoundException when no app handles the
                    // market: scheme, and control then moves to the catch block.
                    AboutUsActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AboutUsActivity.this.getPackageName())));
                } catch (ActivityNotFoundException e1) {
                    // no store app installed, fall back to the web page
                    AboutUsActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TimeUtils.wrap("http://play.google.com/store/apps/details?id=").append(AboutUsActivity.this.getPackageName()).toString())));
                }

            }
        });
        this.backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutUsActivity.this.finish();
            }
        });
    }

    /**
     * With ACTION_SEND and the message/rfc822 type, mail-capable apps are offered. The chooser is
     * shown every time, even if the user picked a default app. The address and subject come from
     * string resources.
     */
    public static void sendFeedbackEmail(AboutUsActivity feedbackActivity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{feedbackActivity.getString(R.string.email_address)});
        intent.putExtra(Intent.EXTRA_SUBJECT, feedbackActivity.getString(R.string.email_feedback_subject));
        intent.setType("message/rfc822");
        feedbackActivity.startActivity(Intent.createChooser(intent, "Choose an email client"));
    }

    @Override
    public void onStop() {

        // If getSystemService returns null, control goes to the else branch, which treats a null
        // service the same as a screen that is off.
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && powerManager.isScreenOn()) {
            // With the screen on, position 20 is stored unless screenState is 1, 3 or 4. With the
            // screen off, it is stored only for tab 4.
            if (AlertSettings.screenState != 1 && AlertSettings.screenState != 3 && AlertSettings.screenState != 4) {
                PrefsStore.setAppPosition(20, this);
            }
        } else if (AlertSettings.screenState == 4) {
            PrefsStore.setAppPosition(20, this);
        }

        super.onStop();

    }
}
