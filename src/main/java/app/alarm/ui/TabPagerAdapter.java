/*
 * Creates the main screen's pager pages on demand, a new fragment for each request. getCount
 * limits the positions to 0 through 2.
 */
package app.alarm.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.alarm.fragment.AlarmListActivity;
import app.alarm.fragment.StopwatchFragment;
import app.alarm.fragment.TimerFragment;

/**
 * The main screen's three pages: 0 the stopwatch, 1 the timer, 2 the alarm list. The tabs show
 * custom views, so the pages have no titles.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    public TabPagerAdapter(FragmentManager fragmentManager, int behavior) {
        // behavior goes to FragmentPagerAdapter unchanged.
        super(fragmentManager, behavior);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new StopwatchFragment();
        } else if (position == 1) {
            return new TimerFragment();
        }
        // Every position other than 0 and 1 falls through to the alarm list, which with three
        // pages means position 2.
        return new AlarmListActivity();
    }

    @Override
    public int getCount() {
        return 3;
    }
}
