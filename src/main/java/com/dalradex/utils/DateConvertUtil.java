/*
 * Converts between java.util.Date, epoch milliseconds and text in the "yyyy-MM-dd HH:mm:ss"
 * pattern, and shifts dates by fixed spans of time. Most conversions go through stringToDate and
 * dateToString, so they share one pattern and the device's default time zone. Each call builds its
 * own SimpleDateFormat, so no formatter state is shared between calls or threads.
 */
package com.dalradex.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// 日期时间的格式：yyyy-MM-dd HH:mm:ss

public class DateConvertUtil {
    /**
     * The locale only sets the calendar and formatter symbols; the time zone is still the device
     * default, and because the pattern is all digits the result has the same form as dateToString.
     */
    public static String getCurrentDateFormatString(){
        Calendar rightNow = Calendar.getInstance(Locale.CHINA);
        Date time = rightNow.getTime();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);//可以方便地修改日期格式

        return sdf.format(time);
    }
    /**
     * Parsing and then formatting again normalises the text: SimpleDateFormat is lenient by
     * default, so out-of-range fields roll over into the next unit, and single-digit fields come
     * back zero-padded.
     */
    public static String getFormatStringFromDataStr(String sourcTime) throws Exception{

        Date date = stringToDate(sourcTime);

        return dateToString(date);
    }

    /**
     * 字符串转换到时间格式
     *
     * @param dateStr 需要转换的字符串
     * @return Date 返回转换后的时间
     * @throws ParseException 转换异常
     */
    public static Date stringToDate(String dateStr) throws ParseException {
        // parse reads from the start of the string and ignores any trailing text; a ParseException
        // is thrown only when the leading part does not match the pattern.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.parse(dateStr);
    }

    /**
     * 日期转换为字符串
     *
     * @param date      日期
     * @return str
     */
    public static String dateToString(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(date);
    }

    /**
     * 把毫秒转化成日期字符串
     *
     * @param millSec(毫秒数)
     * @throws ParseException
     */
    public static String longToString(long millSec) throws ParseException {
        // The value passes through longToDate first, so the text is the instant formatted in the
        // default time zone, with the milliseconds dropped.
        return DateConvertUtil.dateToString(DateConvertUtil.longToDate(millSec));
    }

    /**
     * 把毫秒转换成日期
     * @param millSec
     * @throws ParseException
     */
    public static Date longToDate(long millSec) throws ParseException {
        // Formatting and reparsing cuts the value down to whole seconds, because the pattern stops
        // at seconds: 1500 ms comes back as the Date at 1000 ms.
        return DateConvertUtil.stringToDate(DateConvertUtil.dateToString(new Date(millSec)));
    }

    /**
     * 把日期字符串转换为毫秒数
     *
     * @param dateStr
     * @param formatStr 未使用
     * @throws ParseException
     */
    public static long stringToLong(String dateStr, String formatStr)
            throws ParseException {
        // The parsed time is read in the default time zone, so the same text gives different
        // millisecond values on devices set to different zones.
        Date d = DateConvertUtil.stringToDate(dateStr);
        if (d == null)
            return 0;
        long myTime = DateConvertUtil.dateToLong(d);
        return myTime;
    }

    /**
     * 把日期转换为Long
     */
    public static long dateToLong(Date date) {
        return date.getTime();
    }


    /**
     * 对一个Date加减指定的数字的秒数并返回新的Date
     * @param date
     * @param seconds
     */
    public static Date moveSeconds(Date date, int seconds) {
        // The 1000L factor makes the product a long, so large second counts do not wrap: 3,000,000
        // seconds gives 3,000,000,000 ms, which is past the int range. A negative count moves the
        // date backward.
        Date newDate = new Date(date.getTime() + seconds * 1000L);
        return newDate;
    }

    /**
     * 对一个Date加减指定的数字的分钟数并返回新的Date
     *
     * @param date
     * @param minutes
     */
    public static Date moveMinutes(Date date, int minutes) {
        // Minutes become seconds in int arithmetic before moveSeconds widens them: 5 minutes gives
        // 300 seconds, then 300,000 ms.
        return moveSeconds(date, minutes * 60);
    }

    /**
     * 对一个Date加减指定的数字的小时数并返回新的Date
     *
     * @param date
     * @param hours
     */
    public static Date moveHours(Date date, int hours) {
        return moveSeconds(date, hours * 60 * 60);
    }


    /**
     * 对一个Date加减指定的数字的天数并返回新的Date
     *
     * @param date
     * @param days
     */
    public static Date moveDays(Date date, int days) {
        // Each day adds exactly 86,400 seconds, so across a daylight-saving change the wall-clock
        // hour shifts even though the elapsed time is exact.
        return moveSeconds(date, days * 24 * 60 * 60);
    }

    private static long dateToMillisecond(String date) throws ParseException {

        // The "+0000" part of the pattern is literal text, so only strings that end in exactly
        // that suffix parse. Setting GMT makes the date and time digits read as UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+0000");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));


        Date d = sdf.parse(date);
        System.out.println(d.getTime());

        return d.getTime();
    }
}
