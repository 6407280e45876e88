/*
 * Converts "HH:mm" texts to hour and minute numbers and back, maps a Monday-first day index to its
 * German weekday name, and moves a date by whole days.
 */
package com.rentetor.apozept.HelperClasses;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil
{
    /** Index 0 is Monday, as in PharmacyInfo.openingTimes. */
    private static final String[] weekDayNames = {"Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag"};

    /** Hour of a "HH:mm" time. */
    public static int getStringHour(String time)
    {
        // "08:05" splits into "08" and "05", and "08" parses to 8. A part that is not a number
        // throws NumberFormatException.
        return Integer.parseInt(time.split(":")[0].trim());
    }

    /** Minute of a "HH:mm" time. */
    public static int getStringMinute(String time)
    {
        // A text without ":" has no second part and throws ArrayIndexOutOfBoundsException.
        return Integer.parseInt(time.split(":")[1].trim());
    }

    /** e.g. 8, 5 gives "08:05". */
    public static String getTimeString(int hour, int minute)
    {
        return String.format(Locale.GERMANY, "%02d:%02d", hour, minute);
    }

    /**
     * Only 0 to 6 are valid; 6 gives "Sonntag", and any other index throws.
     */
    public static String getWeekDayName(int day)
    {
        return weekDayNames[day];
    }

    public static Date addDays(Date date, int days)
    {
        // Calendar rolls over month and year ends and takes negative days as going back.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
