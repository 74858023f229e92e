// Stand-in for the treasury framework (kd.tmc.fbp): calendar functions; weeks start on Monday.
package kd.tmc.fbp.common.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date of the form " + pattern + ": " + text, e);
        }
    }

    public static Timestamp getCurrentTime() {
        return new Timestamp(System.currentTimeMillis());
    }

    /** Today at midnight. */
    public static Date getCurrentDate() {
        return org.apache.commons.lang3.time.DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH);
    }

    public static Date getNextDay(Date date, int days) {
        return org.apache.commons.lang3.time.DateUtils.addDays(date, days);
    }

    public static Date getLastDay(Date date, int days) {
        return org.apache.commons.lang3.time.DateUtils.addDays(date, -days);
    }

    public static Date getLastMonth(Date date, int months) {
        return org.apache.commons.lang3.time.DateUtils.addMonths(date, -months);
    }

    public static Date getLastYear(Date date, int years) {
        return org.apache.commons.lang3.time.DateUtils.addYears(date, -years);
    }

    public static Date getFirstDayOfMonth(Date date) {
        return org.apache.commons.lang3.time.DateUtils.truncate(date, Calendar.MONTH);
    }

    public static Date getMinMonthDate(Date date) {
        return getFirstDayOfMonth(date);
    }

    /** The last moment of the last day of the month. */
    public static Date getMaxMonthDate(Date date) {
        return new Date(getFirstDateOfNextMonth(date).getTime() - 1);
    }

    public static Date getFirstDateOfNextMonth(Date date) {
        return org.apache.commons.lang3.time.DateUtils.addMonths(getFirstDayOfMonth(date), 1);
    }

    /** The last day of the month that lies the given number of months from the date's month. */
    public static Date getLastDateOfAnyMonth(Date date, int months) {
        return getLastDay(org.apache.commons.lang3.time.DateUtils.addMonths(getFirstDayOfMonth(date), months + 1), 1);
    }

    public static Date getFirstDayOfCurYear() {
        return org.apache.commons.lang3.time.DateUtils.truncate(getCurrentDate(), Calendar.YEAR);
    }

    /** The Monday of the date's week. */
    public static Date getFirstDayOfWeek(Date date) {
        int fromMonday = (org.apache.commons.lang3.time.DateUtils.toCalendar(date).get(Calendar.DAY_OF_WEEK) + 5) % 7;
        return getLastDay(org.apache.commons.lang3.time.DateUtils.truncate(date, Calendar.DAY_OF_MONTH), fromMonday);
    }

    public static Date getNextWeekMonday(Date date) {
        return getNextDay(getFirstDayOfWeek(date), 7);
    }
}
