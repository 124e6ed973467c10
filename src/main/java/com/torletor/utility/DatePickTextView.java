/*
 * A TextView that opens a date picker when tapped and shows the chosen date as day/month/year. A
 * click hides the keyboard and shows a DatePickerFragment with this view as its callback; the
 * fragment later calls dateSelected with the user's choice.
 */
package com.torletor.utility;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class DatePickTextView extends TextView implements DatePickerFragment.Callback {


    public DatePickTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(v);
            }
        });
    }

    public DatePickTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(v);
            }
        });
    }
    public void showDatePickerDialog(View v) {
        UiUtils.closeKeyBoard(v, getContext());
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.setCallback(this);
        // The cast requires the view's context to be an AppCompatActivity; any other context
        // throws ClassCastException here.
        newFragment.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "datePicker");
    }


    @Override
    public void dateSelected(int year, int month, int day) {
        // Picker months count from 0, so month 4 with day 3 is shown as "3/5/" followed by the
        // year, with no zero padding.
        month++;
        setText(day+"/"+month+"/"+year);
    }
}
