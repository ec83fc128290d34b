/*
 * Animates the sort button when the user changes the sort mode. When the press animation starts,
 * it empties the activity's alarm items and dims the button. When it ends, a second animation
 * returns the button to rest. After that second animation, the stored sort mode moves on one step,
 * the icon changes to match, a toast names the new mode, the button is made fully visible again
 * and the alarm list is rebuilt.
 */
package app.alarm.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.Toast;

import app.alarm.model.PrefsStore;

import com.caltalia.alarmtimer.pro.R;

public class SortButtonAnimatorListener extends AnimatorListenerAdapter {
	public final AlarmListActivity activity;

	public SortButtonAnimatorListener(AlarmListActivity activity) { this.activity = activity; }
	@Override
	public void onAnimationEnd(final Animator animator) {
		super.onAnimationEnd(animator);
		// The follow-up animation takes 150 ms to return the button to no rotation and full scale,
		// and the sort change waits until it ends.
		activity.sortButton.animate().rotation(0).scaleY(1).scaleX(1).setDuration(150).setListener(
					new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							// Cycle through the sort modes: chronological -> active -> time -> chronological
							if (PrefsStore.getSortMethod( activity.getContext()) == 0){
								activity.sortButton.setImageResource(R.drawable.sort_active);
								PrefsStore.setSortMethod(1, activity.getContext());
								Toast.makeText(activity.getContext(), "Sort by active alarms", Toast.LENGTH_SHORT).show();
							}else if (PrefsStore.getSortMethod( activity.getContext()) ==1){
								activity.sortButton.setImageResource(R.drawable.sort_time);
								PrefsStore.setSortMethod(2, activity.getContext());
								Toast.makeText(activity.getContext(), "Sort alarms by time", Toast.LENGTH_SHORT).show();
							}else if (PrefsStore.getSortMethod( activity.getContext()) ==2){
								activity.sortButton.setImageResource(R.drawable.sort_date);
								PrefsStore.setSortMethod(0, activity.getContext());
								Toast.makeText(activity.getContext(), "Sort alarms chronologically", Toast.LENGTH_SHORT).show();
							}
							activity.sortButton.setAlpha(1f);
							activity.refreshAlarms();
							animator.removeListener(this);
						}
					});
	}
	@Override
	public void onAnimationStart(Animator animation) {
		super.onAnimationStart(animation);
		// The list is cleared here and filled again by refreshAlarms only after the new sort mode
		// has been saved.
		activity.alarmItems.clear();
		activity.sortButton.setAlpha(0.25f);
	}
}
