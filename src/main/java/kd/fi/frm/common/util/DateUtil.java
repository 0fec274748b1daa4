/*
 * Small date helpers that parse a string with a given pattern, or shift a date by months or days
 * in the default calendar without changing the input.
 */
package kd.fi.frm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    private DateUtil() {
    }

    public static Date parseStrToDate(String text, String pattern) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        // A new SimpleDateFormat per call avoids sharing a formatter that is not thread-safe;
        // blank or null text returns null instead of throwing.
        return new SimpleDateFormat(pattern).parse(text.trim());
    }

    /**
     * 加减月份，返回新对象
     */
    public static Date addMonth(Date date, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.add clamps the day to the target month, e.g. January 31 plus one month gives
        // the last day of February.
        cal.add(Calendar.MONTH, months);
        return cal.getTime();
    }

    /**
     * 加减天数，返回新对象
     */
    public static Date addDay(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }
}
