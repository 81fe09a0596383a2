// Stand-in for the shared tax library's date helper, written from its callers.
package kd.taxc.bdtaxr.common.utils.date;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** Months from the start's month to the end's month, both counted (Jan 1 - Mar 31 gives 3). */
    public static int getMonthSpan(Date start, Date end) {
        Calendar s = calendar(start);
        Calendar e = calendar(end);
        return (e.get(Calendar.YEAR) - s.get(Calendar.YEAR)) * 12 + e.get(Calendar.MONTH) - s.get(Calendar.MONTH) + 1;
    }

    public static boolean isSameDay(Date a, Date b) {
        return getDayFirst(a).equals(getDayFirst(b));
    }

    public static Date addTime(Date date, int years, int months, int days) {
        Calendar c = calendar(date);
        c.add(Calendar.YEAR, years);
        c.add(Calendar.MONTH, months);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    public static Date addMonth(Date date, int months) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.addMonth(date, months);
    }

    public static Date getDayFirst(Date date) {
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** 23:59:59.999 of the day. */
    public static Date getDayLast(Date date) {
        return new Date(addTime(getDayFirst(date), 0, 0, 1).getTime() - 1);
    }

    public static Date getFirstDateOfMonth(Date date) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.getFirstDateOfMonth(date);
    }

    public static Date getLastDateOfMonth(Date date) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.getLastDateOfMonth(date);
    }

    public static Date getLastDateOfYear(Date date) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.getLastDateOfYear(date);
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }
}
