/*
 * Text view that opens a TimePickerFragment when tapped and, acting as its callback, writes the
 * picked time into itself. Both constructors install the same click listener.
 */
package com.torletor.utility;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class TimePickerTextView extends TextView implements TimePickerFragment.Callback {

    public TimePickerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog(v);
            }
        });
    }

    public TimePickerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog(v);
            }
        });
    }

    /**
     * The context must be an AppCompatActivity, since the cast supplies the fragment manager that
     * shows the dialog. The keyboard is closed first.
     */
    public void showTimePickerDialog(View v) {
        UiUtils.closeKeyBoard(v, getContext());
        TimePickerFragment newFragment = new TimePickerFragment();
        newFragment.setCallback(this);

        newFragment.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "timePicker");
    }

    /**
     * Only minutes are zero-padded: hours 9, minutes 5 and "AM" give "9:05 AM", while hours are
     * written as given.
     */
    @Override
    public void timeSelected(int hours, int minutes, String amPm) {
        String minString = minutes + "";

        if (minutes < 10) {
            minString = "0" + minString;
        }
        setText(hours + ":" + minString + " " + amPm);

    }
}
