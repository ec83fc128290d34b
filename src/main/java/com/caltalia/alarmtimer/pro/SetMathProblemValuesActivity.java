/*
 * Lets the user choose how many math problems must be solved (1 to 99, built from two digit
 * pickers) and a difficulty level from six buttons, then returns both to the caller as string
 * extras. onCreate wires the views to listener objects, which call back through the public static
 * entry points and the select methods. For four known "id" extras, onCreate also pre-fills the
 * pickers and the level from the incoming "num" and "level" strings. The num and level fields are
 * the shared state: updateTimesText and the select methods write them, and finishWithResult reads
 * them into the result intent.
 */
package com.caltalia.alarmtimer.pro;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.alarm.ui.CancelClickListener;
import app.alarm.ui.FirstPickerChangeListener;
import app.alarm.ui.Level1ClickListener;
import app.alarm.ui.Level2ClickListener;
import app.alarm.ui.Level3ClickListener;
import app.alarm.ui.Level4ClickListener;
import app.alarm.ui.Level5ClickListener;
import app.alarm.ui.Level6ClickListener;
import app.alarm.ui.SaveClickListener;
import app.alarm.ui.SecondPickerChangeListener;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Locale;

public class SetMathProblemValuesActivity extends AppCompatActivity {

    /**
     * Problem count, kept between 1 and 99 once updateTimesText has run; sent back as the "num"
     * extra.
     */
    public int num;
    /**
     * Chosen level, 1 to 6, written only by the selectLevelN methods; stays 0 if no known id
     * pre-filled it and no level button was pressed.
     */
    public int level;

    public NumberPicker digit1Picker;
    public NumberPicker digit2Picker;
    public ImageView leftArrow;
    public FloatingActionButton fab;
    public TextView numTimesText;
    public TextView levelText;
    public Button btnLevel1;
    public Button btnLevel2;
    public Button btnLevel3;
    public Button btnLevel4;
    public Button btnLevel5;
    public Button btnLevel6;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_math_problem_values);

        digit1Picker = findViewById(R.id.np_math_digit1);
        // Each picker holds one digit: digit1 is the tens digit and digit2 the units digit, which
        // updateTimesText joins into num.
        digit1Picker.setMinValue(0);
        digit1Picker.setMaxValue(9);
        digit2Picker = findViewById(R.id.np_math_digit2);
        digit2Picker.setMinValue(0);
        digit2Picker.setMaxValue(9);
        leftArrow = findViewById(R.id.img_left_arrow_math);
        fab = findViewById(R.id.al_math_fab);
        numTimesText = findViewById(R.id.txt_show_num_times);
        levelText = findViewById(R.id.txt_show_level);
        btnLevel1 = findViewById(R.id.btn_level_1);
        btnLevel2 = findViewById(R.id.btn_level_2);
        btnLevel3 = findViewById(R.id.btn_level_3);
        btnLevel4 = findViewById(R.id.btn_level_4);
        btnLevel5 = findViewById(R.id.btn_level_5);
        btnLevel6 = findViewById(R.id.btn_level_6);


        leftArrow.setOnClickListener(new CancelClickListener(this));
        fab.setOnClickListener(new SaveClickListener(this));
        digit1Picker.setOnValueChangedListener(new FirstPickerChangeListener(this));
        digit2Picker.setOnValueChangedListener(new SecondPickerChangeListener(this));

        btnLevel1.setOnClickListener(new Level1ClickListener(this));
        btnLevel2.setOnClickListener(new Level2ClickListener(this));
        btnLevel3.setOnClickListener(new Level3ClickListener(this));
        btnLevel4.setOnClickListener(new Level4ClickListener(this));
        btnLevel5.setOnClickListener(new Level5ClickListener(this));
        btnLevel6.setOnClickListener(new Level6ClickListener(this));

        // Values arrive as strings and are parsed here; finishWithResult sends them back as
        // strings too.
        Intent intent = getIntent();
        String id = intent.getStringExtra("id");
        String num = intent.getStringExtra("num");
        String level = intent.getStringExtra("level");

        // Only these four ids pre-fill the screen; any other id leaves the pickers at 0, level at
        // 0 and both texts as the layout sets them.
        switch (id) {
            case "DEFAULT_SNOOZE":
            case "DEFAULT_DISMISS":
            case "ADD_AL_DISMISS":
            case "ADD_AL_SNOOZE":
                this.num = Integer.parseInt(num);
                // setDigits must run before updateTimesText, because updateTimesText rebuilds num
                // from the pickers and overwrites the parsed value, e.g. "25" becomes pickers 2
                // and 5 and then num 25 again, while "0" leaves the pickers at 0 and ends as num
                // 1.
                setDigits(this.num);
                updateTimesText();
                this.level = Integer.parseInt(level);
                selectLevel(this.level);
                break;
        }
    }


    /**
     * Values outside 1 to 6 match no branch and change nothing.
     */
    public final void selectLevel(int l) {
        if (l == 1) {
            selectLevel1();
        } else if (l == 2) {
            selectLevel2();
        } else if (l == 3) {
            selectLevel3();
        } else if (l == 4) {
            selectLevel4();
        } else if (l == 5) {
            selectLevel5();
        } else if (l == 6) {
            selectLevel6();
        }
    }


    /**
     * Splits a count across the pickers, e.g. 47 becomes "4" and "7". For 1 to 9 only the units
     * picker is set and the tens picker keeps its value (0 on first load). Zero, negatives and 100
     * or more leave both pickers unchanged.
     */
    public final void setDigits(int num) {
        if ((num < 10) && (num > 0)) {
            digit2Picker.setValue(num);
        } else if ((num >= 10) && (num < 100)) {
            String s = String.valueOf(num);
            digit1Picker.setValue(Integer.parseInt(s.substring(0, 1)));
            digit2Picker.setValue(Integer.parseInt(s.substring(1)));
        }
    }


    /**
     * Each selectLevelN shows its button's tag text in levelText, records the level, and gives its
     * own button the highlight color while the other five get the plain color. Levels 1 to 3 use
     * text size 21 and levels 4 to 6 use size 20.
     */
    public final void selectLevel1() {
        levelText.setText(btnLevel1.getTag().toString());
        levelText.setTextSize(21);
        level = 1;
        btnLevel1.setTextColor(Color.parseColor("#cc6666"));
        btnLevel2.setTextColor(Color.parseColor("#848482"));
        btnLevel3.setTextColor(Color.parseColor("#848482"));
        btnLevel4.setTextColor(Color.parseColor("#848482"));
        btnLevel5.setTextColor(Color.parseColor("#848482"));
        btnLevel6.setTextColor(Color.parseColor("#848482"));
    }


    public final void selectLevel2() {
        levelText.setText(btnLevel2.getTag().toString());
        levelText.setTextSize(21);
        level = 2;
        btnLevel1.setTextColor(Color.parseColor("#848482"));
        btnLevel2.setTextColor(Color.parseColor("#cc6666"));
        btnLevel3.setTextColor(Color.parseColor("#848482"));
        btnLevel4.setTextColor(Color.parseColor("#848482"));
        btnLevel5.setTextColor(Color.parseColor("#848482"));
        btnLevel6.setTextColor(Color.parseColor("#848482"));
    }


    public final void selectLevel3() {
        levelText.setText(btnLevel3.getTag().toString());
        levelText.setTextSize(21);
        level = 3;
        btnLevel1.setTextColor(Color.parseColor("#848482"));
        btnLevel2.setTextColor(Color.parseColor("#848482"));
        btnLevel3.setTextColor(Color.parseColor("#cc6666"));
        btnLevel4.setTextColor(Color.parseColor("#848482"));
        btnLevel5.setTextColor(Color.parseColor("#848482"));
        btnLevel6.setTextColor(Color.parseColor("#848482"));
    }


    public final void selectLevel4() {
        levelText.setText(btnLevel4.getTag().toString());
        levelText.setTextSize(20);
        level = 4;
        btnLevel1.setTextColor(Color.parseColor("#848482"));
        btnLevel2.setTextColor(Color.parseColor("#848482"));
        btnLevel3.setTextColor(Color.parseColor("#848482"));
        btnLevel4.setTextColor(Color.parseColor("#cc6666"));
        btnLevel5.setTextColor(Color.parseColor("#848482"));
        btnLevel6.setTextColor(Color.parseColor("#848482"));
    }


    public final void selectLevel5() {
        levelText.setText(btnLevel5.getTag().toString());
        levelText.setTextSize(20);
        level = 5;
        btnLevel1.setTextColor(Color.parseColor("#848482"));
        btnLevel2.setTextColor(Color.parseColor("#848482"));
        btnLevel3.setTextColor(Color.parseColor("#848482"));
        btnLevel4.setTextColor(Color.parseColor("#848482"));
        btnLevel5.setTextColor(Color.parseColor("#cc6666"));
        btnLevel6.setTextColor(Color.parseColor("#848482"));
    }


    public final void selectLevel6() {
        levelText.setText(btnLevel6.getTag().toString());
        levelText.setTextSize(20);
        level = 6;
        btnLevel1.setTextColor(Color.parseColor("#848482"));
        btnLevel2.setTextColor(Color.parseColor("#848482"));
        btnLevel3.setTextColor(Color.parseColor("#848482"));
        btnLevel4.setTextColor(Color.parseColor("#848482"));
        btnLevel5.setTextColor(Color.parseColor("#848482"));
        btnLevel6.setTextColor(Color.parseColor("#cc6666"));
    }


    /**
     * Reuses the launching intent, so the caller's extras such as "id" come back with "num" and
     * "level" overwritten by the current field values.
     */
    public static void finishWithResult(SetMathProblemValuesActivity activity) {
        Intent returnIntent = activity.getIntent();
        returnIntent.putExtra("num", String.valueOf(activity.num));
        returnIntent.putExtra("level", String.valueOf(activity.level));
        activity.setResult(RESULT_OK, returnIntent);
        activity.finish();
    }


    // Entry points used by the view listeners.
    public static void refreshTimesText(SetMathProblemValuesActivity activity) {
        activity.updateTimesText();
    }

    public static void onLevel1Clicked(SetMathProblemValuesActivity activity) {
        activity.selectLevel1();
    }

    public static void onLevel2Clicked(SetMathProblemValuesActivity activity) {
        activity.selectLevel2();
    }

    public static void onLevel3Clicked(SetMathProblemValuesActivity activity) {
        activity.selectLevel3();
    }

    public static void onLevel4Clicked(SetMathProblemValuesActivity activity) {
        activity.selectLevel4();
    }

    public static void onLevel5Clicked(SetMathProblemValuesActivity activity) {
        activity.selectLevel5();
    }

    public static void onLevel6Clicked(SetMathProblemValuesActivity activity) {
        activity.selectLevel6();
    }


    /**
     * Joins the digits as text before parsing, e.g. tens 0 and units 7 give "07", which is 7, and
     * 3 and 0 give 30. When both pickers are 0, num is raised to 1 so the count is never zero,
     * though the pickers still show 0 and 0.
     */
    public final void updateTimesText() {
        String tens = String.valueOf(digit1Picker.getValue());
        String units = String.valueOf(digit2Picker.getValue());
        num = Integer.parseInt(tens + units);
        if (num == 0) {
            num = 1;
        }

        // Locale.US keeps the digits in ASCII whatever the device locale is. The count 1 takes the
        // singular, giving "Solve 1 time", and 12 gives "Solve 12 times".
        String s = String.format(Locale.US, "Solve %d%s", num, num == 1 ? " time" : " times");
        numTimesText.setText(s);
    }
}
