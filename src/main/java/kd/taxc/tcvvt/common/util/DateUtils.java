/*
 * Date helpers built on Calendar and SimpleDateFormat in the JVM default time zone and locale.
 * Most methods first normalise to midnight through dayStart. firstOfPeriod and lastOfPeriod treat
 * a month, quarter, half-year or year as an aligned block of 1, 3, 6 or 12 months, and getTaxLimit
 * and validDateRange test ranges against those blocks. Parsing and formatting use the "yyyy-MM-dd"
 * pattern unless one is passed.
 */
package kd.taxc.tcvvt.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

import kd.taxc.tcvvt.common.constant.TaxConstant;

import org.apache.commons.lang.StringUtils;

/**
 * 日期工具：除 getDayLast 外，返回的日期均为当天 00:00:00.000
 */
public class DateUtils {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    public static final String YYYYMM_YC_CHINESE = "yyyy年MM月预测";

    public static final String YYYYMM_SJWC_CHINESE = "yyyy年MM月实际完成";

    public static final String YYYY_QNYC_CHINESE = "yyyy年全年预测";

    public static final String YYYY_QNSJ_CHINESE = "yyyy年全年实际";

    public static String yyyyChinese() {
        return "yyyy年";
    }

    /**
     * Unlike yyyyChinese, these pattern getters are instance methods, so callers need a DateUtils
     * object to use them.
     */
    public String yyyymmChinese() {
        return "yyyy年MM月";
    }

    public String yyyymmddChinese() {
        return "yyyy年MM月dd日";
    }

    public String yyyymmAddUpChinese() {
        return "yyyy年1-M月累计";
    }

    public String mmEndTermChinese() {
        return "yyyy年MM月末";
    }

    public String yyyymmYcChinese() {
        return YYYYMM_YC_CHINESE;
    }

    public String yyyymmSjwcChinese() {
        return YYYYMM_SJWC_CHINESE;
    }

    public String yyyyQnycChinese() {
        return YYYY_QNYC_CHINESE;
    }

    public String yyyyQnsjChinese() {
        return YYYY_QNSJ_CHINESE;
    }

    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat is built on every call because instances are not thread-safe and
        // must not be shared. A null date gives null.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String str) {
        return stringToDate(str, DEFAULT_PATTERN);
    }

    public static Date stringToDate(String str, String pattern) {
        // A null, empty or whitespace-only string gives null rather than an error.
        if (StringUtils.isBlank(str)) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(str.trim());
        } catch (ParseException e) {
            // The checked ParseException becomes an unchecked IllegalArgumentException that keeps
            // the original input in its message.
            throw new IllegalArgumentException("Unparseable date: " + str, e);
        }
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /**
     * 月末日期会按目标月天数截取，如 12-31 减一个月为 11-30
     */
    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static Date getDayFirst(Date date) {
        return dayStart(date).getTime();
    }

    /**
     * 当天 23:59:59.999
     */
    public static Date getDayLast(Date date) {
        Calendar cal = dayStart(date);
        // Moving to the next midnight and then back one millisecond gives the last instant of the
        // day without hard-coding 23:59:59.999.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTime();
    }

    public static int getDayDiff(Date start, Date end) {
        // Both dates are reduced to calendar days first, so the time of day is ignored. For
        // example, 01-01 23:00 to 01-02 01:00 counts as 1. The result is negative when end is
        // before start.
        return (int) ChronoUnit.DAYS.between(toLocalDate(start), toLocalDate(end));
    }

    public static int getYearOfDate(Date date) {
        return dayStart(date).get(Calendar.YEAR);
    }

    public static int getMonthOfDate(Date date) {
        // Calendar months are zero-based, so 1 is added to get 1 to 12.
        return dayStart(date).get(Calendar.MONTH) + 1;
    }

    public static Date getFirstDateOfMonth(Date date) {
        return firstOfPeriod(date, 1);
    }

    public static Date getLastDateOfMonth(Date date) {
        return lastOfPeriod(date, 1);
    }

    public static String getFirstDateOfMonthStr(Date date, String pattern) {
        return date == null ? null : format(getFirstDateOfMonth(date), pattern);
    }

    public static Date getFirstDateOfSeason(Date date) {
        return firstOfPeriod(date, 3);
    }

    public static Date getLastDateOfSeason(Date date) {
        return lastOfPeriod(date, 3);
    }

    public static Date getFirstDateOfYear(Date date) {
        return firstOfPeriod(date, 12);
    }

    /**
     * 当年 12 月 31 日 00:00:00.000
     */
    public static Date getLastDateOfYear(Date date) {
        return lastOfPeriod(date, 12);
    }

    /**
     * 取日期所在年份拼接后缀（如 "-12-01 00:00:00"）得到的日期
     */
    public static Date getFreeDateByYear(Date date, String suffix) {
        // The year is prefixed to the suffix and parsed. For example, a date in 2024 with "-12-01
        // 00:00:00" becomes 2024-12-01 00:00:00. A suffix that does not fit "yyyy-MM-dd HH:mm:ss"
        // throws IllegalArgumentException.
        return stringToDate(getYearOfDate(date) + suffix, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 起止日期为整月、整季、整半年或整年时返回 month、season、halfyear、year，否则返回 null
     */
    public static String getTaxLimit(Date start, Date end) {
        // Candidates are tried from shortest to longest, and the first period that start and end
        // fill exactly is returned.
        for (String taxLimit : new String[]{TaxConstant.TAX_LIMIT_MONTH, TaxConstant.TAX_LIMIT_SEASON, TaxConstant.TAX_LIMIT_HALF_YEAR, TaxConstant.TAX_LIMIT_YEAR}) {
            if (validDateRange(taxLimit, start, end)) {
                return taxLimit;
            }
        }
        return null;
    }

    /**
     * 起始为期间首日、截止为同一期间末日时为 true
     */
    public static boolean validDateRange(String taxLimit, Date start, Date end) {
        // A missing bound or an unknown taxLimit is never a valid range.
        if (start == null || end == null) {
            return false;
        }
        int months;
        if (TaxConstant.TAX_LIMIT_MONTH.equals(taxLimit)) {
            months = 1;
        } else if (TaxConstant.TAX_LIMIT_SEASON.equals(taxLimit)) {
            months = 3;
        } else if (TaxConstant.TAX_LIMIT_HALF_YEAR.equals(taxLimit)) {
            months = 6;
        } else if (TaxConstant.TAX_LIMIT_YEAR.equals(taxLimit)) {
            months = 12;
        } else {
            return false;
        }
        // The time of day on both dates is ignored. For a quarter, start 2024-04-01 and end
        // 2024-06-30 pass: the quarter of start runs from April 1 to June 30. An end of 2024-07-31
        // fails.
        return firstOfPeriod(start, months).equals(getDayFirst(start))
                && lastOfPeriod(start, months).equals(getDayFirst(end));
    }

    private static Date add(Date date, int field, int amount) {
        Calendar cal = Calendar.getInstance();
        // The time of day is kept. Only the given field moves, and Calendar carries the change
        // into larger fields.
        cal.setTime(date);
        cal.add(field, amount);
        return cal.getTime();
    }

    private static Calendar dayStart(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * 日期所在的 months 个月长的期间（月、季、半年、年）的首日
     */
    private static Date firstOfPeriod(Date date, int months) {
        Calendar cal = dayStart(date);
        // The day must be set to 1 before the month is changed. Otherwise a day such as the 31st
        // would roll into the next month when the target month is shorter.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // Integer division rounds the zero-based month down to the start of its block. For
        // example, August is 7, and with months=3 this gives 7/3*3=6, which is July, the start of
        // the quarter. With months=6 it also gives July.
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / months * months);
        return cal.getTime();
    }

    private static Date lastOfPeriod(Date date, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(firstOfPeriod(date, months));
        // Adding the block length and stepping back one day gives the block's last day at
        // midnight. For example, from 2024-02-01 with months=1 this gives 2024-03-01, then
        // 2024-02-29.
        cal.add(Calendar.MONTH, months);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal.getTime();
    }

    private static java.time.LocalDate toLocalDate(Date date) {
        // The default time zone is used to match the Calendar-based methods, so day boundaries
        // agree across the class.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
