/*
 * Converts between the app's local display format "d-M-yyyy h:m a" and a GMT server format
 * "dd-MM-yyyy HH:mm", and turns times into difference strings. Local strings become server strings
 * through getServerDateString, server strings become epoch milliseconds through getTimeInMillis,
 * and milliseconds become local strings again through getLocalDateString. Each call builds its own
 * SimpleDateFormat, so no formatter is shared between calls.
 */
package com.torletor.utility;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    private static final String TAG = "DateUtils";

    /**
     * Parses in the device's default time zone and reformats in GMT with zero padding and a
     * 24-hour clock; for example "2:7 PM" on a device at GMT+5:30 becomes "08:37". Returns null
     * when the input does not parse.
     */
    public static String getServerDateString(String localDate) {
        DateFormat localDateFormat = new SimpleDateFormat("d-M-yyyy h:m a", Locale.ENGLISH);
        Date date = null;
        String dateString = null;
        try {
            date = localDateFormat.parse(localDate);
            DateFormat serverDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH);

            TimeZone timeZone = TimeZone.getTimeZone("GMT");
            serverDateFormat.setTimeZone(timeZone);
            dateString = serverDateFormat.format(date);
        } catch (ParseException e) {
        }
        return dateString;
    }

    /**
     * Reads the GMT server format and returns epoch milliseconds, or 0 when the string does not
     * parse.
     */
    public static long getTimeInMillis(String serverDate) {
        DateFormat serverDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH);
        Date date = null;
        long timeInMillis = 0;
        try {
            serverDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            date = serverDateFormat.parse(serverDate);
            timeInMillis = date.getTime();
        } catch (ParseException e) {
        }
        return timeInMillis;
    }

    /**
     * Formats the instant in the device's zone without padding, which is the format
     * getServerDateString accepts as input.
     */
    public static String getLocalDateString(long servertimeInMillis) {
        DateFormat localDateFormat = new SimpleDateFormat("d-M-yyyy h:m a", Locale.ENGLISH);
        localDateFormat.setTimeZone(TimeZone.getDefault());
        Date serverDate = new Date(servertimeInMillis);
        return localDateFormat.format(serverDate);
    }

    /**
     * Returns the gap between the given local time and now as "HH:MM:SS". Type 1 measures now
     * minus the given time, and any other type measures the given time minus now. A negative gap
     * gives "00:00:00" for type 2 and is made positive for every other type. An unparseable string
     * gives an empty string.
     */
    public static String getTimeDifference(String localDateString, int type) {
        SimpleDateFormat localDateFormat = new SimpleDateFormat("d-M-yyyy h:m a", Locale.ENGLISH);
        Date d1 = null;
        Date d2 = null;
        String differenceString = "";

        try {
            d1 = localDateFormat.parse(localDateString);
            d2 = new Date();

            // in milliseconds
            long diff = 0;

            if (type == 1) {
                diff = d2.getTime() - d1.getTime();
            } else {
                diff = d1.getTime() - d2.getTime();
            }

            if (diff < 0) {
                if (type == 2) {
                    return "00:00:00";
                }
                diff = -diff;
            }

            // Each unit is truncated from the total; for example 3,725,000 ms gives 3725 s, 62 min
            // and 1 h, shown as "01:02:05". Hours do not wrap at 24 and can run past two digits.
            long diffSeconds = diff / 1000;
            long diffMinutes = diffSeconds / 60;
            long diffHours = diffMinutes / 60;

            if (diffHours < 10) {
                differenceString = differenceString + "0" + diffHours;
            } else {
                differenceString = differenceString + diffHours;
            }

            differenceString = differenceString + ":";

            // Minutes and seconds are the remainders left after removing whole larger units, each
            // padded to two digits.
            if (diffMinutes - (diffHours * 60) < 10) {
                differenceString = differenceString + "0" + (diffMinutes - (diffHours * 60));
            } else {
                differenceString = differenceString + (diffMinutes - (diffHours * 60));
            }

            differenceString = differenceString + ":";

            if (diffSeconds - (diffMinutes * 60) < 10) {
                differenceString = differenceString +  "0" + (diffSeconds - (diffMinutes * 60));
            } else {
                differenceString = differenceString + (diffSeconds - (diffMinutes * 60));
            }

        } catch (ParseException ex) {
            System.out.println("exception " + ex.getMessage());
        }
        return differenceString;
    }


    /**
     * Describes endTime minus startTime in whole half hours, truncated. One slot gives "30
     * minutes" and two give "1 hour"; otherwise the count is halved and ".5" is added when it is
     * odd. So 90 minutes (3 slots) gives "1.5 hours", and anything under 30 minutes gives "0
     * hours".
     */
    public static String getTimeDifference(long startTime, long endTime) {
        long difference = endTime - startTime;
        Log.d(TAG, "difference " + difference);

        // number of half-hour slots in the difference
        long factor = difference / (30 * 60 * 1000);
        Log.d(TAG, "factor " + factor);
        String diff = "";
        if (factor == 1) {
            diff = "30 minutes";
        } else if (factor == 2) {
            diff = (factor / 2) + " hour";
        } else {
            // When the difference is negative, factor % 2 is never 1, so the half is dropped; for
            // example -3 slots gives "-1 hours".
            diff = (factor / 2) + (factor % 2 == 1 ? ".5" : "") + " hours";
        }
        return diff;
    }


}
