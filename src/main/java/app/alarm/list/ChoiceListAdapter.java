/*
 * Shows an array of strings as a single-choice list of radio buttons, with the chosen index kept
 * in selectedPosition. getView reuses rows through a holder stored in the view tag. It checks only
 * the row at selectedPosition. Each button's click listener moves the selection to its row and
 * calls notifyDataSetChanged so every visible row is rebound and the old choice is unchecked.
 */
package app.alarm.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.caltalia.alarmtimer.pro.R;

public class ChoiceListAdapter extends BaseAdapter {
    public String[] choices;
    public int lastClicked = 1;
    public LayoutInflater localInflater;
    public int selectedPosition = 0;

    public static class ChoiceViewHolder {
        public RadioButton checkButton;
    }

    /**
     * i is the initially chosen index and sets both selectedPosition and lastClicked. It is not
     * range-checked, so a value outside 0..length-1 leaves every row unchecked.
     */
    public ChoiceListAdapter(Context context, String[] strArr, int i) {
        this.choices = strArr;
        this.selectedPosition = i;
        this.lastClicked = i;
        this.localInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.choices.length;
    }

    @Override
    public Object getItem(int i) {
        return this.choices[i];
    }

    @Override
    public long getItemId(int i) {
        return 0L;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        View rowView;
        ChoiceViewHolder choiceViewHolder;
        // A fresh row stores its holder in the view tag. A recycled row reads the holder back, so
        // findViewById runs only once per row view.
        if (view == null) {
            rowView = this.localInflater.inflate(R.layout.item_checked_text, null);
            choiceViewHolder = new ChoiceViewHolder();
            choiceViewHolder.checkButton = rowView.findViewById(R.id.checkBox1);
            rowView.setTag(choiceViewHolder);
        } else {
            choiceViewHolder = (ChoiceViewHolder) view.getTag();
            rowView = view;
        }
        // Both branches are needed because a recycled row may still show the checked state of the
        // row it last displayed.
        if (i == this.selectedPosition) {
            choiceViewHolder.checkButton.setChecked(true);
        } else {
            choiceViewHolder.checkButton.setChecked(false);
        }
        choiceViewHolder.checkButton.setText(this.choices[i]);
        // The listener is replaced on every bind so it captures this row's position i. A click
        // always leaves a RadioButton checked, so any tap moves the selection here.
        choiceViewHolder.checkButton.setOnClickListener(v -> {
      if (((RadioButton) v).isChecked()) {
            ChoiceListAdapter.this.selectedPosition = i;
            ChoiceListAdapter.this.lastClicked = i;
            ChoiceListAdapter.this.notifyDataSetChanged();
        }
        });
        return rowView;
    }
}
