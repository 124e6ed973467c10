/*
 * A dialog fragment that shows a date picker opened on today, with earlier days blocked, and
 * passes the chosen year, 0-based month and day to a Callback that must be set first with
 * setCallback.
 */
package com.torletor.utility;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default and minimum date in the picker
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        // The minimum is the current instant, so no earlier day can be picked.
        dialog.getDatePicker().setMinDate(c.getTimeInMillis());
        return dialog;
    }


    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Pass the date chosen by the user to the callback
        if (callback != null) {
            // With no callback set, the chosen date is dropped without notice.
            callback.dateSelected(year, month, day);
        }
    }

    public interface Callback {
        void dateSelected(int year, int month, int day);
    }
}
