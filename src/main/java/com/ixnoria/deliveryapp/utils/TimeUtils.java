/*
 * Converts timestamps and date strings into elapsed time, weekday names and month-end checks. The
 * string methods parse with SimpleDateFormat in the default time zone and locale. On a parse error
 * they print the error and return a fallback value instead of throwing. No state is kept between
 * calls.
 */
package com.ixnoria.deliveryapp.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    /**
     * Integer division truncates, and a time in the future gives a negative result: a time 90,500
     * ms ago yields 90 seconds, 1 minute and 0 hours from the three methods.
     */
    public static long calcTimeDifferenceForNowInSec(final long timeInMilliSeconds) {
        return ((System.currentTimeMillis() - timeInMilliSeconds) / 1000);
    }

    public static long calcTimeDifferenceForNowInMinute(final long timeInMilliSeconds) {
        return ((System.currentTimeMillis() - timeInMilliSeconds) / (60000));
    }

    public static long calcTimeDifferenceForNowInHour(final long timeInMilliSeconds) {
        return ((System.currentTimeMillis() - timeInMilliSeconds) / (60000)) / 60;
    }

    /**
     * The names are fixed English abbreviations, whatever the device locale.
     */
    public static String getWeekDayShortName(final Calendar aCalendar) {
        String dayOfTheWeek = "";
        int day = aCalendar.get(Calendar.DAY_OF_WEEK);
        if (Calendar.MONDAY == day) {
            dayOfTheWeek = "MON";
        } else if (Calendar.TUESDAY == day) {
            dayOfTheWeek = "TUE";
        } else if (Calendar.WEDNESDAY == day) {
            dayOfTheWeek = "WED";
        } else if (Calendar.THURSDAY == day) {
            dayOfTheWeek = "THU";
        } else if (Calendar.FRIDAY == day) {
            dayOfTheWeek = "FRI";
        } else if (Calendar.SATURDAY == day) {
            dayOfTheWeek = "SAT";
        } else if (Calendar.SUNDAY == day) {
            dayOfTheWeek = "SUN";
        }
        return dayOfTheWeek;
    }

    public static String getWeekDayLongName(final Calendar aCalendar) {
        String dayOfTheWeek = "";
        int day = aCalendar.get(Calendar.DAY_OF_WEEK);
        if (Calendar.MONDAY == day) {
            dayOfTheWeek = "Monday";
        } else if (Calendar.TUESDAY == day) {
            dayOfTheWeek = "Tuesday";
        } else if (Calendar.WEDNESDAY == day) {
            dayOfTheWeek = "Wednesday";
        } else if (Calendar.THURSDAY == day) {
            dayOfTheWeek = "Thursday";
        } else if (Calendar.FRIDAY == day) {
            dayOfTheWeek = "Friday";
        } else if (Calendar.SATURDAY == day) {
            dayOfTheWeek = "Saturday";
        } else if (Calendar.SUNDAY == day) {
            dayOfTheWeek = "Sunday";
        }
        return dayOfTheWeek;
    }

    /**
     * Expects yyyy-MM-dd and returns the full weekday name in the default locale, upper-cased
     * (MONDAY in English); an unparsable string gives null.
     */
    public static String getDay(String dateStr) {
        NLogger.LOG("TimeUtils", "dateStr : " + dateStr);
        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");
        Date dateObj = null;
        try {
            dateObj = curFormater.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat postFormater;
        String newDateStr = null;
        if (dateObj != null) {
            postFormater = new SimpleDateFormat("EEEE");
            newDateStr = postFormater.format(dateObj).toUpperCase();
        }
        return newDateStr;
    }

    /**
     * Expects MM/dd/yyyy and returns Calendar.DAY_OF_WEEK, from 1 for Sunday to 7 for Saturday, or
     * 0 when parsing fails; the printed lines go to standard output.
     */
    public static int getDayOfWeek(String dateStr) {
        NLogger.LOG("TimeUtils", "dateStr : " + dateStr);
        Date date = null;
        int day = 0;
        try {
            date = new SimpleDateFormat("MM/dd/yyyy").parse(dateStr);
            SimpleDateFormat sdf = new SimpleDateFormat("E");
            System.out.println(sdf.format(date));
            SimpleDateFormat sdf2 = new SimpleDateFormat("EEEE");
            System.out.println(sdf2.format(date));
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            day = c.get(Calendar.DAY_OF_WEEK);
            System.out.println("calendar : " + c.getTime());
            System.out.println("day : " + day);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return day;
    }


    /**
     * True only when dateStr equals today's month-end in MM/dd/yyyy form character for character,
     * so an unpadded month or day never matches.
     */
    public static boolean isLastDateOfCurrentMonth(String dateStr) {
        Date date = new Date(); // Now use today date.
        Calendar c = Calendar.getInstance();
        c.setTime(date); // Using today's date
        // From day 31 of a 31-day month, the add clamps into the next month, setting day 1 moves
        // to that month's start, and stepping back one day lands on the last day of the starting
        // month.
        c.add(Calendar.MONTH, 1); // First day of next month, then one day back
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH, -1);
        Date endDateOfCurrentMonth = c.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        String endDate = sdf.format(endDateOfCurrentMonth);
        return dateStr.equals(endDate);
    }

    /**
     * Applies the same month-end test to the given date's own month. The parser is lenient, so an
     * impossible day such as 02/30 rolls into March; the March month-end then differs from the
     * input text and the result is false, as it is when parsing fails.
     */
    public static boolean isLastDateOfGivenDate(String dateStr) {
        DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
        Date endDateOfCurrentMonth = null;
        try {
            endDateOfCurrentMonth = formatter.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(endDateOfCurrentMonth); // Using the given date
        c.add(Calendar.MONTH, 1); // First day of next month, then one day back
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH, -1);
        Date date = c.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        String endDate = sdf.format(date);
        return dateStr.equals(endDate);
    }
}
