/*
 * Date helpers built on Calendar: they read the year, month and day, build a midnight date from a
 * year, month and day, shift a date by years, and move a date to the start or end of its day. Each
 * call uses a fresh Calendar in the default time zone and locale, and a null date throws.
 */
package kd.scmc.ccm.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /** 年份 */
    public static int getDateYear(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /** 月份（1-12） */
    public static int getDateMonth(Date date) {
        // Calendar months start at 0, hence the +1.
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    /** 日（月中第几天） */
    public static int getDateDay(Date date) {
        return calendar(date).get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 指定年月日的零点
     *
     * @param year  年
     * @param month 月（1-12）
     * @param day   日
     */
    public static Date getSpecialDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Clearing zeros the time fields, which would otherwise keep the current time of day.
        calendar.clear();
        // Out-of-range values roll over: month 13 gives January of the next year, and day 0 gives
        // the last day of the previous month.
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    /** 指定年月日（月 1-12）的零点 */
    public static Date getDateBySpecifyValue(int year, int month, int day) {
        return getSpecialDate(year, month, day);
    }

    /** 某年的一月一日零点 */
    public static Date getYearFirst(int year) {
        return getSpecialDate(year, 1, 1);
    }

    /** n 年后的同一时刻 */
    public static Date getYearsLaterDate(Date date, int years) {
        Calendar calendar = calendar(date);
        // The day is clamped to the length of the target month, so a leap day moves to the 28th.
        calendar.add(Calendar.YEAR, years);
        return calendar.getTime();
    }

    /** 当天零点 */
    public static Date getStartOfDay(Date date) {
        return getTimeOfDay(date, 0, 0, 0, 0);
    }

    /** 当天最后一毫秒（23:59:59.999） */
    public static Date getEndOfDay(Date date) {
        return getTimeOfDay(date, 23, 59, 59, 999);
    }

    private static Date getTimeOfDay(Date date, int hour, int minute, int second, int millisecond) {
        Calendar calendar = calendar(date);
        // The date stays on the same calendar day in the default time zone; only its time fields
        // are replaced.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millisecond);
        return calendar.getTime();
    }

    private static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
