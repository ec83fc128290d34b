/*
 * Robolectric tests open About the way a user does, through MainActivity's drawer. They check the
 * feedback button's mail chooser and the back arrow. They also check which view intent the rate
 * button starts, depending on which one the package manager can resolve.
 */
package com.caltalia.alarmtimer.pro;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * About, opened from the drawer: the feedback mail and the rate link.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    private static AboutUsActivity open() {
        // Going through the drawer means the activity gets the exact intent MainActivity builds
        // for it.
        Intent intent = MainActivityTest.openFromDrawer(MainActivityTest.start(), R.id.nav_about);
        return Robolectric.buildActivity(AboutUsActivity.class, intent).setup().get();
    }

    @Test
    public void feedbackOpensAMailChooser() {
        AboutUsActivity screen = open();
        screen.findViewById(R.id.txt_send_email).performClick();
        // The mail intent comes wrapped in a chooser; it is unwrapped to check its action, type,
        // recipient and subject.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{screen.getString(R.string.email_address)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(screen.getString(R.string.email_feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The left arrow finishes the screen.
        screen.findViewById(R.id.img_about_left_arrow).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rateOpensTheStoreOrElseTheWebPage() {
        AboutUsActivity screen = open();
        String pkg = screen.getPackageName();
        // Only activities that answer an intent can be started, as on a device.
        shadowOf(screen.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkg));
        // At first only the web page resolves, so the click falls back to it.
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(web, resolveInfo("browser"));

        screen.findViewById(R.id.btn_rate_app).performClick();
        assertEquals(web.getData(), shadowOf(screen).getNextStartedActivity().getData());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        // Once the market URI resolves as well, the same click starts the store instead.
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(store, resolveInfo("store"));
        screen.findViewById(R.id.btn_rate_app).performClick();
        assertEquals(store.getData(), shadowOf(screen).getNextStartedActivity().getData());
    }

    private static ResolveInfo resolveInfo(String name) {
        // A bare ResolveInfo; only package and activity name are set, which makes the intent count
        // as answered.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = name;
        info.activityInfo.name = name + ".Main";
        return info;
    }
}
