/*
 * Converts between epoch milliseconds, Calendar values, compact byte arrays and display strings,
 * and computes gaps between clock times that wrap at midnight. The byte layout shared by
 * timeToBytes, bytesToTime and dateIsPassed is: year low byte, year high byte, month (1 to 12),
 * day, hour, minute, second. Hour carries the hour and minute for the delay methods. Every
 * conversion uses the device time zone except dayTimeTimeZoneFormat, which the static block pins
 * to GMT.
 */
package com.melmelio.core.util;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils
{
    public static final long	SECOND_MS	= 1000;				// One second in milliseconds
    public static final long	MINUTE_MS	= 60 * SECOND_MS;	// One minute in milliseconds
    public static final long	HOUR_MS		= 60 * MINUTE_MS;	// One hour in milliseconds
    public static final long	DAY_MS		= 24 * HOUR_MS;		// One day in milliseconds

    /**
     * These shared formatters take the default locale once, when the class loads, so a later
     * locale change does not reach them.
     */
    public static SimpleDateFormat dayAndMonthHourFormat = new SimpleDateFormat("EEE HH:mm"); // Use default locale format
    public static SimpleDateFormat dayAndMonthHourOnlyFormat = new SimpleDateFormat("EEE HH:00"); // Use default locale format
    public static SimpleDateFormat dayAndMonthFormat = new SimpleDateFormat("dd-MM"); // Use default locale format
    public static SimpleDateFormat dayFormat = new SimpleDateFormat("EEE");

    public static SimpleDateFormat dayTimeTimeZoneFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    public static SimpleDateFormat dayNameAndMonthHourFormat = new SimpleDateFormat("EEE dd MMM HH:mm:ss"); // Use default locale format

    public static SimpleDateFormat timeFormat    = new SimpleDateFormat("HH:mm");

    static
    {
        // The trailing Z in this pattern is a literal character, not a zone field, so the
        // formatter must itself be set to GMT for that suffix to hold.
        dayTimeTimeZoneFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    /**
     * Substract input time from local time to have between two hours previous hour and new hour
     */
    public static int delay(Hour previousHour, Hour newHour)
    {
        // Equal start and end times count as one full day (1440 minutes) rather than zero.
        if ((previousHour.hourOfDay == newHour.hourOfDay) && (previousHour.minute == newHour.minute))
        {
            // Hack to have a full day
            return 24 * 60;
        }

        int delay;
        Calendar from = Calendar.getInstance();
        // Cloning before either calendar is set gives both the same date, seconds and
        // milliseconds, so the difference below is a whole number of minutes.
        Calendar to = (Calendar) from.clone();
        from.set(Calendar.HOUR_OF_DAY, previousHour.hourOfDay);
        from.set(Calendar.MINUTE, previousHour.minute);

        to.set(Calendar.HOUR_OF_DAY, newHour.hourOfDay);
        to.set(Calendar.MINUTE, newHour.minute);

        delay = (int)((to.getTimeInMillis() - from.getTimeInMillis()) / (60 * 1000));
        // Example: 08:30 to 10:00 gives 90, while 22:00 to 02:00 gives -1200 on the same date, so
        // the else branch adds 1440 and returns 240.
        if (from.before(to))
        {
            return delay;
        }
        else
        { // from date is next day : set to takes the same day
            return delay + (24 * 60);
        }
    }

    /**
     * Return milliseconds between local time and current time having the same hour
     * 
     * @param hour
     * @param minutes
     * @return delay in milliseconds
     */
    public static long delay(int hour, int minutes)
    {
        Calendar now = Calendar.getInstance();
        // Matching the current hour and minute returns 0 even when some seconds of that minute
        // have already gone.
        if ((hour == now.get(Calendar.HOUR_OF_DAY)) && (minutes == now.get(Calendar.MINUTE)))
        {
            // No delay if current hour is the same to have it on now
            return 0;
        }

        long delay;
        now.set(Calendar.HOUR_OF_DAY, hour);
        now.set(Calendar.MINUTE, minutes);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        delay = now.getTimeInMillis() - System.currentTimeMillis();
        // The target is the start of the minute, and a target earlier today moves to tomorrow. For
        // example, at 10:15:30 a target of 10:00 gives -930000 ms, and adding DAY_MS yields
        // 85470000 ms (23 h 44 min 30 s).
        if (delay < 0)
        {
            delay += DAY_MS;
        }
        return delay;
    }

    /**
     * Add minutes to the given hour and return the resulting hour without changing local time
     * 
     * @param delay
     *            delay in minutes
     * @return new hour
     */
    public static Hour delayToHour(Hour previousHour, int delay)
    {

        Calendar currentDate = Calendar.getInstance();
        currentDate.set(Calendar.HOUR_OF_DAY, previousHour.hourOfDay);
        currentDate.set(Calendar.MINUTE, previousHour.minute);

        // Calendar.add rolls over midnight and subtracts for a negative delay, so 23:30 plus 45
        // gives 00:15. The date part is dropped.
        currentDate.add(Calendar.MINUTE, delay);

        return new Hour(currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE));
    }

    public static boolean hourIsPassed(byte[] bytesTime)
    {
        // Index 0 is the hour and index 1 the minute, and copyOf pads shorter input with zeros.
        // The current minute itself counts as passed.
        byte[] which = Arrays.copyOf(bytesTime, 3);
        Calendar now = Calendar.getInstance();
        return ((which[0] < now.get(Calendar.HOUR_OF_DAY)) || (which[0] <= now.get(Calendar.HOUR_OF_DAY) && which[1] <= now.get(Calendar.MINUTE)));
    }

    public static boolean dateIsPassed(byte[] bytesTime)
    {
        // Only month, day, hour, minute and second are taken from the input, and the current year
        // goes in front as a low byte then a high byte. For example, 2000 becomes 208 then 7,
        // giving the layout that bytesToTime reads.
        byte[] which = Arrays.copyOf(bytesTime, 5);

        byte[] bytesYear = new byte[7];
        int year = Calendar.getInstance().get(Calendar.YEAR);
        bytesYear[0] = (byte)(year % 256);
        bytesYear[1] = (byte)(year / 256);
        System.arraycopy(which, 0, bytesYear, 2, which.length);

        long which_date = bytesToTime(bytesYear);

        return which_date < System.currentTimeMillis();
    }

    public static byte[] incrementDay(byte[] bytesDate)
    {
        // Index 0 is the 1-based month and index 1 the day, placed in the current year, so 12/31
        // wraps to 1/1 and 2/28 steps to 2/29 only in a leap year.
        byte[] result = Arrays.copyOf(bytesDate, 2);

        Calendar now = Calendar.getInstance();
        now.set(Calendar.MONTH, result[0] - 1);
        now.set(Calendar.DAY_OF_MONTH, result[1]);
        now.add(Calendar.DAY_OF_YEAR, 1);

        result[0] = (byte)(now.get(Calendar.MONTH) + 1);
        result[1] = (byte)now.get(Calendar.DAY_OF_MONTH);

        return result;
    }

    /**
     * Fields are formatted in the device time zone and parsed back to ints. Values above 127 wrap
     * to negative bytes, which bytesToTime undoes with & 0xFF.
     */
    public static byte[] timeToBytes(long time)
    {
        String year = format("yyyy", time);
        String monthString = format("MM", time);
        String dayString = format("dd", time);
        String hourString = format("HH", time);
        String minuteString = format("mm", time);
        String secondString = format("ss", time);

        return new byte[]{(byte)(Integer.parseInt(year) % 256), (byte)(Integer.parseInt(year) / 256),
                (byte)Integer.parseInt(monthString), (byte)Integer.parseInt(dayString), (byte)Integer.parseInt(hourString),
                (byte)Integer.parseInt(minuteString), (byte)Integer.parseInt(secondString)};
    }

    public static long bytesToTime(byte[] bytes)
    {
        // Fields are joined without zero padding, for example "3 7 2000 9:5:0". The numeric
        // pattern still parses this because a non-digit separates every field.
        byte[] time = Arrays.copyOf(bytes, 7);

        int i = 0;
        int year = (time[i++] & 0xFF) + (time[i++] & 0xFF) * 256;
        String monthString = String.valueOf(time[i++] & 0xFF);
        String dayString = String.valueOf(time[i++] & 0xFF);
        String yearString = String.valueOf(year);
        String hourString = String.valueOf(time[i++] & 0xFF);
        String minuteString = String.valueOf(time[i++] & 0xFF);
        String secondString = String.valueOf(time[i++] & 0xFF);

        String date = monthString + " " + dayString + " " + yearString + " " + hourString + ":" + minuteString + ":" + secondString;
        SimpleDateFormat dff = new SimpleDateFormat("MM dd yyyy HH:mm:ss", Locale.US);

        // If parsing fails, the stack trace is printed and this current time is returned instead.
        Date theDate = new Date();
        try
        {
            theDate = dff.parse(date);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return theDate.getTime();
    }

    public static String format(String format, long time)
    {
        Date date = new Date(time);

        // A new formatter is made on each call, and Locale.US keeps the numeric output in plain
        // Western digits for Integer.parseInt in timeToBytes.
        SimpleDateFormat dff = new SimpleDateFormat(format, Locale.US);

        return dff.format(date);
    }

    public static String getDayMonthHourLabel(Date d)
    {
        return dayAndMonthHourFormat.format(d);
    }

    public static String getDayMonthHourOnlyLabel(Date d)
    {
        return dayAndMonthHourOnlyFormat.format(d);
    }

    public static String getDayMonthLabel(Date d)
    {
        return dayAndMonthFormat.format(d);
    }

    public static String getDayLabel(Date d)
    {
        return dayFormat.format(d);
    }

    public static Date getDayBefore(Date date)
    {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }

    public static Date getDateFrom(Date date, int number)
    {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, number);
        return cal.getTime();
    }

    public static long getDaysBetween(Date d1, Date d2)
    {
        // The absolute value makes argument order irrelevant, and the conversion truncates, so
        // dates 36 hours apart give 1.
        long diff = Math.abs(d2.getTime() - d1.getTime());
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    /**
     * Day of week as : 1 -> MONDAY, 2 -> TUESDAY, ..., 6 -> SATURDAY, other -> SUNDAY
     */
    public static String weekDay(Context context, int day)
    {
        // Unlike getDayLabel(int), this numbering starts at Monday = 1; 0, 7 and any other value
        // give Sunday.
        switch (day)
        {
            case 1:
                return context.getString(R.string.monday_short);

            case 2:
                return context.getString(R.string.tuesday_short);

            case 3:
                return context.getString(R.string.wednesday_short);

            case 4:
                return context.getString(R.string.thursday_short);

            case 5:
                return context.getString(R.string.friday_short);

            case 6:
                return context.getString(R.string.saturday_short);
            default:
				return context.getString(R.string.sunday_short);
        }
    }

    /**
     * Return a week abbreviated day (3 letters form) for the given day as parameter in - locale format.
     * 
     * @param day
     *            day of week as : 1 -> MONDAY, 2 -> TUESDAY, ...
     */
    public static String weekDay(int day)
    {
        Calendar myCalendar = Calendar.getInstance(Locale.getDefault());
        int now_day = myCalendar.get(Calendar.DAY_OF_WEEK);

        // Move to the next Monday unless today is Monday
        if (now_day != Calendar.MONDAY)
        {
            // Calendar numbers Sunday 1 and Monday 2, so this is the distance to the next Monday:
            // Wednesday (4) gives 5, and Sunday (1) gives 8 % 7 = 1.
            myCalendar.add(Calendar.DAY_OF_YEAR, (7 - (now_day) + 2) % 7);
        }
        // Adding day - 1 from Monday lands on the requested weekday, so day 3 gives Wednesday.
        myCalendar.add(Calendar.DAY_OF_YEAR, day - 1);
        String myFormat = myCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        // Names of four or more characters are cut to three, and toUpperCase uses the default
        // locale.
        if (myFormat.length() >= 4)
        {
            myFormat = myFormat.substring(0, 3);
        }
        return myFormat.toUpperCase();
    }

    public static String getDayLabel(int pDay)
    {
        // Uses Calendar numbering (SUNDAY = 1 to SATURDAY = 7), so 1 gives "SUN" here but Monday
        // in weekDay.
        switch (pDay)
        {
            case Calendar.MONDAY:
                return "MON";

            case Calendar.TUESDAY:
                return "TUE";

            case Calendar.WEDNESDAY:
                return "WED";

            case Calendar.THURSDAY:
                return "THU";

            case Calendar.FRIDAY:
                return "FRI";

            case Calendar.SATURDAY:
                return "SAT";

            case Calendar.SUNDAY:
                return "SUN";

            default:
				return CommonHelper.concatInt("UNKOWN DAY : ", pDay);
        }
    }

}
