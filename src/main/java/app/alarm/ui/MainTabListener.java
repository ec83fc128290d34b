/*
 * Keeps the view pager, the tab icons and the shared stopwatch flag in step with the TabLayout. A
 * selection moves the pager to the tab's position, gives that tab its selected icon and sets
 * stopwatchSelected only for position 0. An unselection gives the old tab its unselected icon.
 * Icons and tab views are both looked up by that same position.
 */
package app.alarm.ui;

import android.view.View;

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

    /**
     * Index i belongs to tab i (stopwatch, timer, alarm), matching the order of tabViews in
     * setIcon.
     */
    private static final int[] SELECTED_ICONS = {R.drawable.stopwatch_selected, R.drawable.timer_selected, R.drawable.alarm_selected};
    private static final int[] UNSELECTED_ICONS = {R.drawable.stopwatch_unselected, R.drawable.timer_unselected, R.drawable.alarm_unselected};

    public MainTabListener(MainActivity activity, ViewPager viewPager) {
        this.activity = activity;
        this.viewPager = viewPager;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        viewPager.setCurrentItem(position);
        setIcon(position, SELECTED_ICONS);
        AlertSettings.stopwatchSelected = (position == 0);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        setIcon(tab.getPosition(), UNSELECTED_ICONS);
    }

    /** Sets the icon of tab 0, 1 or 2 from icons (one per tab). */
    private void setIcon(int position, int[] icons) {
        View[] tabViews = {activity.stopwatchTabView, activity.timerTabView, activity.alarmTabView};
        // A position past the third tab changes no icon instead of throwing.
        if (position < tabViews.length) {
            tabViews[position].findViewById(R.id.icon).setBackgroundResource(icons[position]);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
