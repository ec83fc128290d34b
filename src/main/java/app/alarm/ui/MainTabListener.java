package app.alarm.ui;

import androidx.viewpager.widget.ViewPager;

import com.caltalia.alarmtimer.pro.MainActivity;
import com.caltalia.alarmtimer.pro.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Follows the main screen's tabs: shows the chosen page, swaps the tab icons between their
 * selected and unselected forms, and keeps AlertSettings.stopwatchSelected in step with tab 0.
 */
public class MainTabListener implements TabLayout.OnTabSelectedListener {
    public final MainActivity activity;
    public final ViewPager viewPager;

    public MainTabListener(MainActivity activity, ViewPager viewPager) {
        this.activity = activity;
        this.viewPager = viewPager;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        viewPager.setCurrentItem(position);
        if (position == 0) {
            activity.stopwatchTabView.findViewById(R.id.icon).setBackgroundResource(R.drawable.stopwatch_selected);
        } else if (position == 1) {
            activity.timerTabView.findViewById(R.id.icon).setBackgroundResource(R.drawable.timer_selected);
        } else if (position == 2) {
            activity.alarmTabView.findViewById(R.id.icon).setBackgroundResource(R.drawable.alarm_selected);
        }
        AlertSettings.stopwatchSelected = (position == 0);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        if (position == 0) {
            activity.stopwatchTabView.findViewById(R.id.icon).setBackgroundResource(R.drawable.stopwatch_unselected);
        } else if (position == 1) {
            activity.timerTabView.findViewById(R.id.icon).setBackgroundResource(R.drawable.timer_unselected);
        } else if (position == 2) {
            activity.alarmTabView.findViewById(R.id.icon).setBackgroundResource(R.drawable.alarm_unselected);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
