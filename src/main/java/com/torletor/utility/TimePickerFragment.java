package com.torletor.utility;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default time in the picker
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Pass the time chosen by the user to the callback on the 12-hour clock: 00:05 gives
        // (12, 5, "AM")
        if (callback != null) {
            callback.timeSelected(hourOfDay % 12 == 0 ? 12 : hourOfDay % 12, minute, hourOfDay < 12 ? "AM" : "PM");
        }
    }

    public interface Callback {
        void timeSelected(int hours, int minutes, String amPm);
    }
}
