/*
 * Lists RingtoneItems as radio buttons and previews the tapped one through the single MediaPlayer
 * held in player. A tap vibrates for 50 ms, then stopPlayback releases any current player. A new
 * player then prepares that item's uri asynchronously and starts once ready. The tap also records
 * selectedPosition and selectedItem and redraws the list, so only that row is checked and
 * highlighted. When a preview finishes, stopPlayback runs again and clears the player. Rows reuse
 * a holder kept in the view tag.
 */
package app.alarm.list;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import app.alarm.model.RingtoneItem;

import com.caltalia.alarmtimer.pro.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

public class RingtoneListAdapter extends BaseAdapter {
    public Context context;
    public ArrayList<RingtoneItem> items;
    /**
     * The layout inflated for each row must contain a RadioButton with id checkBox1.
     */
    public int layoutResId;
    public MediaPlayer player;
    public RingtoneItem selectedItem;
    /**
     * -1 means nothing is chosen, so no row is checked until the first tap. It is updated together
     * with selectedItem.
     */
    public int selectedPosition = -1;

    public class RingtoneViewHolder {
        public RadioButton selectionButton;
    }

    public RingtoneListAdapter(Context context, int i, ArrayList<RingtoneItem> arrayList) {
        this.context = context;
        this.layoutResId = i;
        this.items = arrayList;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0L;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        View rowView;
        RingtoneViewHolder ringtoneViewHolder;
        if (view == null) {
            // requireNonNull turns a missing inflater service into an immediate
            // NullPointerException.
            rowView = Objects.requireNonNull((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(this.layoutResId, null);
            ringtoneViewHolder = new RingtoneViewHolder();
            ringtoneViewHolder.selectionButton = rowView.findViewById(R.id.checkBox1);
            rowView.setTag(ringtoneViewHolder);
        } else {
            ringtoneViewHolder = (RingtoneViewHolder) view.getTag();
            rowView = view;
        }
        RingtoneItem ringtoneItem = this.items.get(i);
        ringtoneViewHolder.selectionButton.setText(ringtoneItem.name);
        // The selected row wraps its text and turns gold, and the others stay single-line and
        // gray. All three properties are set both ways because recycled rows keep old values.
        if (this.selectedPosition == i) {
            ringtoneViewHolder.selectionButton.setChecked(true);
            ringtoneViewHolder.selectionButton.setSingleLine(false);
            ringtoneViewHolder.selectionButton.setTextColor(Color.parseColor("#DAA520"));
        } else {
            ringtoneViewHolder.selectionButton.setChecked(false);
            ringtoneViewHolder.selectionButton.setSingleLine(true);
            ringtoneViewHolder.selectionButton.setTextColor(Color.parseColor("#778899"));
        }
        ringtoneViewHolder.selectionButton.setOnClickListener(v -> {
      Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      if (vibrator != null && vibrator.hasVibrator()) {
            // VibrationEffect exists from API 26 (O); older versions use vibrate(long) for the
            // same 50 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(50L, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(50L);
            }
      }
      if (((RadioButton) v).isChecked()) {
            // stopPlayback always leaves player null, so the check below passes and each tap gets
            // a new player.
            stopPlayback();
            if (RingtoneListAdapter.this.player == null) {
                RingtoneListAdapter.this.player = new MediaPlayer();
                try {
                    RingtoneListAdapter.this.player.setDataSource(RingtoneListAdapter.this.context, RingtoneListAdapter.this.items.get(i).uri);
                    // prepareAsync returns at once, and start happens in the prepared callback.
                    RingtoneListAdapter.this.player.prepareAsync();
                    RingtoneListAdapter.this.player.setOnPreparedListener(mp -> mp.start());
                    // When playback completes, the player is released and cleared, and the next
                    // tap creates a new one.
                    RingtoneListAdapter.this.player.setOnCompletionListener(mp -> stopPlayback());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            RingtoneListAdapter.this.selectedPosition = i;
            RingtoneListAdapter.this.selectedItem = RingtoneListAdapter.this.items.get(i);
            RingtoneListAdapter.this.notifyDataSetChanged();
        }
        });
        return rowView;
    }

    /**
     * It can be called repeatedly and does nothing when player is null. stop runs only while
     * playing, while release and clearing the field always happen.
     */
    public void stopPlayback() {
        if (this.player != null) {
            if (this.player.isPlaying()) {
                this.player.stop();
            }
            this.player.release();
            this.player = null;
        }
    }
}
