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
        return dayStart(new Date());
    }

    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date getLastDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, -days);
    }

    public static Date getLastMonth(Date date, int months) {
        return add(date, Calendar.MONTH, -months);
    }

    public static Date getLastYear(Date date, int years) {
        return add(date, Calendar.YEAR, -years);
    }

    public static Date getFirstDayOfMonth(Date date) {
        Calendar cal = calendar(dayStart(date));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    public static Date getMinMonthDate(Date date) {
        return getFirstDayOfMonth(date);
    }

    /** The last moment of the last day of the month. */
    public static Date getMaxMonthDate(Date date) {
        return new Date(getFirstDateOfNextMonth(date).getTime() - 1);
    }

    public static Date getFirstDateOfNextMonth(Date date) {
        return add(getFirstDayOfMonth(date), Calendar.MONTH, 1);
    }

    /** The last day of the month that lies the given number of months from the date's month. */
    public static Date getLastDateOfAnyMonth(Date date, int months) {
        Date first = add(getFirstDayOfMonth(date), Calendar.MONTH, months + 1);
        return getLastDay(first, 1);
    }

    public static Date getFirstDayOfCurYear() {
        Calendar cal = calendar(getCurrentDate());
        cal.set(Calendar.DAY_OF_YEAR, 1);
        return cal.getTime();
    }

    /** The Monday of the date's week. */
    public static Date getFirstDayOfWeek(Date date) {
        Calendar cal = calendar(dayStart(date));
        int fromMonday = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        cal.add(Calendar.DAY_OF_MONTH, -fromMonday);
        return cal.getTime();
    }

    public static Date getNextWeekMonday(Date date) {
        return getNextDay(getFirstDayOfWeek(date), 7);
    }

    private static Date dayStart(Date date) {
        Calendar cal = calendar(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    private static Date add(Date date, int field, int amount) {
        Calendar cal = calendar(date);
        cal.add(field, amount);
        return cal.getTime();
    }

    private static Calendar calendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }
}
