package kd.mmc.mds.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers of the plan data: period starts and the version's day offset.
 */
public class DateUtil {
    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 9999;

    /**
     * True when the date's year lies outside what a date field can hold; null gives false.
     */
    public static boolean checkDateOverflow(Date date) {
        if (date == null) {
            return false;
        }
        int year = calendar(date).get(Calendar.YEAR);
        // Accepts years 1900 to 9999 inclusive.
        return year < MIN_YEAR || year > MAX_YEAR;
    }

    /**
     * The start (00:00) of the week holding the date, weeks starting on firstDayOfWeek
     * (Calendar.MONDAY = 2).
     */
    public static Date getTheWeekStart(Date date, int firstDayOfWeek) {
        Calendar cal = calendar(date);
        cal.setFirstDayOfWeek(firstDayOfWeek);
        // Days to step back. For example, Wednesday (4) with Monday (2) first gives 2, and Sunday
        // (1) gives (1 - 2 + 7) % 7 = 6.
        int back = (cal.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
        cal.add(Calendar.DAY_OF_MONTH, -back);
        return cal.getTime();
    }

    /**
     * Moves a Monday to the version's day of the week: "1" is Monday itself, "7" Sunday; empty
     * keeps Monday.
     */
    public static Date getMondayOffset(Date monday, String dayofweek) {
        return addDays(monday, offset(dayofweek));
    }

    /**
     * The first day (00:00) of the date's month.
     */
    public static Date findFirstCurrentMonth(Date date) {
        Calendar cal = calendar(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /**
     * Moves the first day of a month by the version's day: "1" keeps it, "n" gives day n.
     */
    public static Date getMonthOffset(Date firstDay, String dayofweek) {
        return addDays(firstDay, offset(dayofweek));
    }

    private static int offset(String day) {
        if (day == null || day.trim().isEmpty()) {
            return 0;
        }
        // "1" gives 0 and "7" gives 6. "0" and negatives clamp to 0, and non-numeric text throws
        // NumberFormatException.
        return Math.max(0, Integer.parseInt(day.trim()) - 1);
    }

    private static Date addDays(Date date, int days) {
        Calendar cal = calendar(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    /**
     * Every date is cut to midnight in the default time zone.
     */
    private static Calendar calendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
