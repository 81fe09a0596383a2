// Stand-in for the shared tax library's date helper (period bounds and checks), written from its callers.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

public class DateUtils {
    private static final String PATTERN = "yyyy-MM-dd";

    public static Date stringToDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(PATTERN).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat(PATTERN).format(date);
    }

    private static Calendar cal(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static Date addMonth(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    public static Date addYear(Date date, int years) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.YEAR, years);
        return c.getTime();
    }

    /** First day of the block of {@code months} months (1, 3, 6 or 12) holding the date. */
    private static Date first(Date date, int months) {
        Calendar c = cal(date);
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) / months * months);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    private static Date last(Date date, int months) {
        Calendar c = cal(first(date, months));
        c.add(Calendar.MONTH, months);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTime();
    }

    public static Date getFirstDateOfMonth(Date date) { return first(date, 1); }

    public static Date getLastDateOfMonth(Date date) { return last(date, 1); }

    public static Date getFirstDateOfSeason(Date date) { return first(date, 3); }

    public static Date getLastDateOfSeason(Date date) { return last(date, 3); }

    public static Date getFirstDateOfHalfYear(Date date) { return first(date, 6); }

    public static Date getLastDateOfHalfYear(Date date) { return last(date, 6); }

    public static Date getFirstDateOfYear(Date date) { return first(date, 12); }

    public static Date getLastDateOfYear(Date date) { return last(date, 12); }

    private static int months(String taxLimit) {
        switch (taxLimit == null ? "" : taxLimit) {
            case "month": return 1;
            case "season": return 3;
            case "halfyear": return 6;
            case "year": return 12;
            default: return 0;
        }
    }

    /** True when start and end bound exactly one whole period of the given kind. */
    public static boolean validDateRange(String taxLimit, Date start, Date end) {
        int m = months(taxLimit);
        if (m == 0 || start == null || end == null) {
            return false;
        }
        return cal(start).getTime().equals(first(start, m)) && cal(end).getTime().equals(last(start, m));
    }

    /** The kind of whole period the dates bound ("month", "season", "halfyear", "year"), or null. */
    public static String getTaxLimit(Date start, Date end) {
        for (String limit : new String[] {"month", "season", "halfyear", "year"}) {
            if (validDateRange(limit, start, end)) {
                return limit;
            }
        }
        return null;
    }

    /** Caption of a whole period, e.g. 2024年5月; "" when the dates bound no whole period. */
    public static String getTaxLimitTips(Date start, Date end) {
        String limit = getTaxLimit(start, end);
        if (limit == null) {
            return "";
        }
        Calendar c = cal(start);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        switch (limit) {
            case "month":
                return String.format(ResManager.loadKDString("%1$s年%2$s月", "DateUtils_0", "taxc-bdtaxr"), year, month);
            case "season":
                return String.format(ResManager.loadKDString("%1$s年第%2$s季度", "DateUtils_1", "taxc-bdtaxr"), year, (month + 2) / 3);
            case "halfyear":
                return month == 1 ? String.format(ResManager.loadKDString("%s年上半年", "DateUtils_2", "taxc-bdtaxr"), year)
                        : String.format(ResManager.loadKDString("%s年下半年", "DateUtils_3", "taxc-bdtaxr"), year);
            default:
                return String.format(ResManager.loadKDString("%s年", "DateUtils_4", "taxc-bdtaxr"), year);
        }
    }
}
