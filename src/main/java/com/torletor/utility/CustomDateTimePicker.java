/*
 * Shows a title-less dialog built from the custom_date_time_picker layout and turns the values of
 * its date and time pickers into one moment. The Set button builds a Calendar in the default time
 * zone from both pickers, with seconds and milliseconds zeroed. It passes that Calendar to onSet
 * together with its Date, English month and weekday names and 24- and 12-hour forms, then
 * dismisses the dialog. Cancel calls onCancel, then dismisses. The listener and both pickers are
 * fixed at construction, so set24HourFormat and setDate can run any time before showDialog.
 */
package com.torletor.utility;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elvadex.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dialog with a date picker and a time picker. Set reports the chosen moment to the listener and
 * closes the dialog; Cancel reports onCancel.
 */
public class CustomDateTimePicker {

    private final Dialog dialog;
    private final DatePicker datePicker;
    private final TimePicker timePicker;
    private final ICustomDateTimeListener listener;

    public CustomDateTimePicker(Activity activity, ICustomDateTimeListener customDateTimeListener) {
        listener = customDateTimeListener;
        dialog = new Dialog(activity);
        // Requesting the no-title feature has to come before setContentView; Android refuses
        // window features once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_date_time_picker);
        datePicker = (DatePicker) dialog.findViewById(R.id.datePicker);
        timePicker = (TimePicker) dialog.findViewById(R.id.timePicker);
        dialog.findViewById(R.id.setDateTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                // Calendar.getInstance starts at now, and the six-field set leaves the current
                // milliseconds in place, so without this two presses on the same picked time would
                // give different getTime values.
                calendar.set(Calendar.MILLISECOND, 0);
                // The 12-hour form maps 0 to 12 AM, 12 to 12 PM and 13 to 1 PM; monthNumber is
                // zero-based, so January is 0.
                int hour24 = calendar.get(Calendar.HOUR_OF_DAY);
                listener.onSet(dialog, calendar, calendar.getTime(), calendar.get(Calendar.YEAR),
                        calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH),
                        calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                        calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH),
                        calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH),
                        hour24, hour24 % 12 == 0 ? 12 : hour24 % 12, calendar.get(Calendar.MINUTE),
                        calendar.get(Calendar.SECOND), hour24 < 12 ? "AM" : "PM");
                // onSet also receives this dialog, and the dialog is dismissed only after onSet
                // returns.
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.cancelDateTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
                dialog.dismiss();
            }
        });
    }

    public void set24HourFormat(boolean is24HourFormat) {
        timePicker.setIs24HourView(is24HourFormat);
    }

    /**
     * Takes the calendar's zero-based month, as DatePicker does; the calendar's seconds are
     * dropped, and Set reports them as 0.
     */
    public void setDate(Calendar calendar) {
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    public void showDialog() {
        dialog.show();
    }

    public interface ICustomDateTimeListener {
        void onSet(Dialog dialog, Calendar calendarSelected, Date dateSelected, int year,
                   String monthFullName, String monthShortName, int monthNumber, int date,
                   String weekDayFullName, String weekDayShortName, int hour24, int hour12,
                   int min, int sec, String AM_PM);

        void onCancel();
    }
}
