/*
 * Static date helpers, mostly on Joda-Time: formatting and parsing in the US locale, comparisons,
 * rounding to day bounds, and day or week spans. The parse and format helpers catch every
 * exception and return null. DateTypeDeserializer relies on that null to move on to its next
 * pattern.
 */
package mx.evbevio.careflutter.retrofit.service;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Weeks;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateUtils {

    public static String formatDate(Date date, String format){
        try {
            // A bad pattern or a failure while printing yields null rather than an exception.
            DateTimeFormatter fmt = DateTimeFormat.forPattern(format);
            fmt = fmt.withLocale(Locale.US);
            return fmt.print(new DateTime(date).toDateTime());
        }catch (Exception c){
            return null;
        }
    }

    public static String getCurrentCalendarWithFormat(String format){
        Calendar c = Calendar.getInstance();
        // Unlike the Joda helpers, this uses the default locale and does not catch a bad pattern.
        SimpleDateFormat df = new SimpleDateFormat(format);
        return df.format(c.getTime());
    }

    public static int weeksBetween(Date date1,Date date2){
        DateTime start = new DateTime(date1);
        DateTime end = new DateTime(date2);

        // Counts whole weeks only, truncating: dates 13 days apart give 1, and a date2 before
        // date1 gives a negative count.
        Weeks weeks = Weeks.weeksBetween(start.toDateTime(), end.toDateTime());
        return weeks.getWeeks();
    }

    public static boolean gt(Date date1, Date date2){

        DateTime start = new DateTime(date1);
        DateTime end = new DateTime(date2);
        return start.isAfter(end);
    }

    public static boolean lt(Date date1, Date date2){

        DateTime start = new DateTime(date1);
        DateTime end = new DateTime(date2);
        return start.isBefore(end);
    }

    public static boolean ge(Date date1, Date date2){

        DateTime start = new DateTime(date1);
        DateTime end = new DateTime(date2);
        return start.isAfter(end) || start.isEqual(end);
    }

    public static boolean le(Date date1, Date date2){

        DateTime start = new DateTime(date1);
        DateTime end = new DateTime(date2);
        return start.isBefore(end) || start.isEqual(end);
    }

    public static boolean eq(Date date1, Date date2){

        DateTime start = new DateTime(date1);
        DateTime end = new DateTime(date2);
        return start.isEqual(end);
    }

    public static Date dayRound(Date date,Boolean ceiling){

        DateTime dateTime = new DateTime(date);
        // With ceiling true, the first step moves any time after midnight to the next midnight, so
        // day 10 at 14:30 becomes day 11 at 00:00. The later steps then find nothing left to
        // round. With false, the result is the start of the same day.
        dateTime = ceiling ? dateTime
                .dayOfMonth().roundCeilingCopy()
                .hourOfDay().roundCeilingCopy()
                .minuteOfDay().roundCeilingCopy()
                .millisOfDay().roundCeilingCopy():
                dateTime
                .dayOfMonth().roundFloorCopy()
                .hourOfDay().roundFloorCopy()
                .minuteOfDay().roundFloorCopy()

                .millisOfDay().roundFloorCopy();
        return dateTime.toDate();
    }

    public static Date getDateFromString(String date,String format){
        try {
            DateTimeFormatter fmt = DateTimeFormat.forPattern(format);
            fmt = fmt.withLocale(Locale.US);
            return fmt.parseDateTime(date).toDate();
        }catch (Exception c){
            return null;
        }
    }

    /**
     * Same parsing as getDateFromString but returns a Calendar, or null when the string does not
     * match the pattern.
     */
    public static Calendar getCalendarFromString(String date,String format){
        try {
            DateTimeFormatter fmt = DateTimeFormat.forPattern(format);
            fmt = fmt.withLocale(Locale.US);
            DateTime dt = fmt.parseDateTime(date);
            return dt.toCalendar(Locale.US);
        }catch (Exception c){
            return null;
        }
    }

    public static boolean betweenNumberOfDays(Date date1,Date date2, int days){
        DateTime dt1 = new DateTime(date1);
        DateTime dt2 = new DateTime(date2);
        // Both ends are moved to the start of their day, so only calendar days count: 23:00 to
        // 01:00 the next day gives 1. The result is true when date2 falls 0 to days calendar days
        // after date1.
        int d = Days.daysBetween(dt1.withTimeAtStartOfDay(), dt2.withTimeAtStartOfDay()).getDays();

        return d <= days && d >= 0;
    }

    public static Date daysAgo(int days){
        Calendar instance = Calendar.getInstance();
        // Keeps the current time of day; only the date moves back.
        instance.add(Calendar.DAY_OF_MONTH,-days);
        return instance.getTime();
    }

    /**
     * Keeps the clock time of date but moves it to today in the default zone. For example,
     * 08:15:30.000 on any day becomes today at 08:15:30.000.
     */
    public static Date toTime(Date date){

        DateTime dateTime = new DateTime(date);

        int hours = dateTime.getHourOfDay();
        int minutes = dateTime.getMinuteOfHour();
        int seconds = dateTime.getSecondOfMinute();
        int millis = dateTime.getMillisOfSecond();

        dateTime = new DateTime(new Date());
        dateTime = dateTime.withTime(hours,minutes,seconds,millis);

        return dateTime.toDate();
    }
}
