/*
 * Turns millisecond timestamps and durations into display text and parses server date strings.
 * Durations go through Joda-Time PeriodFormatters built once as constants, and the layout gets
 * coarser or finer with the size of the duration. Timestamps are compared with the current clock
 * and put into one of three buckets: today, recent days or older. Each bucket is then formatted
 * with a fixed pattern, Android's locale-aware DateFormat, or localized plural resources. Cloud
 * strings of the form "/Date(millis)/" are unwrapped to a long before formatting, and ISO-style
 * zone strings are rewritten to fit one SimpleDateFormat pattern before parsing.
 */
package com.evvalor.utilities;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class DateTimeUtilities
{
    private static final String SMART_NAME_FORMAT_DATE = "MMM d, yyyy";
    private static final String SMART_NAME_FORMAT_DEFAULT = "MMM d, h:mm aa";
    private static final String SMART_NAME_FORMAT_PAST_WEEK = "E h:mm aa"; // abbreviated day of week
    private static final String SMART_NAME_FORMAT_TODAY = "h:mm aa";
    private static final SimpleDateFormat HOUR_MINUTE_TIME_FORMAT = new SimpleDateFormat("h:mm aa", Locale.getDefault());
    /**
     * Hours print with no padding, but minimumPrintedDigits(2) applies to the fields after it, so
     * 3,725,000 ms prints as "1:02:05".
     */
    private static final PeriodFormatter HOUR_MINUTE_SECONDS = new PeriodFormatterBuilder()
            .appendHours().appendSuffix(":")
            .minimumPrintedDigits(2).printZeroAlways()
            .appendMinutes().appendSuffix(":")
            .appendSeconds()
            .toFormatter();
    /**
     * Used below one hour; 65,000 ms prints as "01:05", and printZeroAlways keeps empty fields, so
     * zero prints as "00:00".
     */
    private static final PeriodFormatter MINUTES_SECONDS = new PeriodFormatterBuilder()
            .minimumPrintedDigits(2)
            .printZeroAlways()
            .appendMinutes()
            .appendSuffix(":")
            .appendSeconds()
            .toFormatter();
    /**
     * Seconds carry a millisecond fraction, which is printed only when the millis are non-zero:
     * 61,500 ms gives "01:01.500".
     */
    public static final PeriodFormatter MINUTES_SECONDS_FRAC = new PeriodFormatterBuilder()
            .minimumPrintedDigits(2)
            .printZeroAlways()
            .appendMinutes()
            .appendSuffix(":")
            .appendSecondsWithMillis()
            .toFormatter();
    private static final PeriodFormatter SECONDS_FRAC = new PeriodFormatterBuilder()
            .minimumPrintedDigits(2)
            .printZeroAlways()
            .appendSecondsWithMillis()
            .toFormatter();

    /**
     * Create a string to display an elapsed time.
     *
     * @param milliseconds Elapsed time in milliseconds.
     *
     * @return A human-readable string, specifying minutes, seconds, and fractions of seconds.
     */
    public static String formatElapsedTimeFractional(long milliseconds) {
        // Exactly one minute already switches to the minutes layout; 59,999 ms stays in the
        // seconds-only form.
        if (milliseconds >= TimeUnit.MINUTES.toMillis(1)) {
            return MINUTES_SECONDS_FRAC.print(new Period(milliseconds));
        }
        return SECONDS_FRAC.print(new Period(milliseconds));
    }

    /**
     * Create a string to display an elapsed time.
     *
     * @param milliseconds Elapsed time in milliseconds.
     *
     * @return A human-readable string, specifying hours, minutes, and seconds.
     */
    public static String formatElapsedTime(long milliseconds) {
        // Period(long) fills only the time fields, so hours are not folded into days and
        // 90,000,000 ms prints as "25:00:00".
        if (milliseconds >= TimeUnit.HOURS.toMillis(1)) {
            return HOUR_MINUTE_SECONDS.print(new Period(milliseconds));
        }
        return MINUTES_SECONDS.print(new Period(milliseconds));
    }

    public static String formatTimeHourMinute(long milliseconds)
    {
        // SimpleDateFormat accepts a Number and treats it as epoch milliseconds. The pattern is
        // fixed, so the 12-hour clock is used whatever the user's settings, and the default Locale
        // is the one captured when the class was loaded.
        return HOUR_MINUTE_TIME_FORMAT.format(milliseconds).toString();
    }

    public static String getPortableDateTime(Context context, long timestamp)
    {
        // Android's DateFormat follows the user's date order and 12/24-hour preference, unlike the
        // fixed patterns elsewhere in this class.
        String dateText = DateFormat.getDateFormat(context).format(timestamp);
        String timeText = DateFormat.getTimeFormat(context).format(timestamp);
        return String.format("%s, %s", dateText, timeText);
    }

    public static boolean sameDate(final Calendar calA, final Calendar calB)
    {
        // Fields are read in each Calendar's own time zone, so two calendars from
        // Calendar.getInstance() compare local calendar days, not 24-hour spans.
        return calA.get(Calendar.YEAR) == calB.get(Calendar.YEAR) &&
                calA.get(Calendar.MONTH) == calB.get(Calendar.MONTH) &&
                calA.get(Calendar.DAY_OF_MONTH) == calB.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns a signed count of whole 24-hour spans from date1 to date2, truncated toward zero: 36
     * hours later gives 1 and 36 hours earlier gives -1. Late yesterday compared with early today
     * can give 0.
     */
    public static long daysBetween(final Calendar date1, final Calendar date2)
    {
        final Calendar from = (Calendar) date1.clone();
        final long toTime = date2.getTimeInMillis();
        final long fromTime = from.getTimeInMillis();
        return (toTime - fromTime) / (1000 * 60 * 60 * 24);
    }

    /**
     * Unlike the Calendar overload, the order of the arguments does not matter, because the
     * difference is made absolute before it is truncated to whole days.
     */
    public static long daysBetween(final long date1, final long date2)
    {
        final long timeDiff = Math.abs(date2 - date1);
        return timeDiff / TimeUnit.DAYS.toMillis(1);
    }

    public static String formatRecentPrettyTime(final long date1)
    {
        final Calendar date = Calendar.getInstance();
        date.setTime(new Date(date1));

        final Calendar today = Calendar.getInstance();
        today.setTime(new Date());

        // days counts elapsed 24-hour spans, not calendar days, which is why the same-date check
        // runs first.
        final long days = daysBetween(date, today);

        String dateFormat;

        // A timestamp from 23 hours ago on the previous calendar day fails sameDate and has days
        // of 0, so it gets the weekday layout rather than the time alone.
        if (sameDate(date, today))
        {
            dateFormat = SMART_NAME_FORMAT_TODAY;
        }
        else if (days < 5)
        {
            dateFormat = SMART_NAME_FORMAT_PAST_WEEK;
        }
        else
        {
            dateFormat = SMART_NAME_FORMAT_DEFAULT;
        }

        // Android's DateFormat.format applies the chosen pattern to the timestamp in the default
        // time zone.
        return DateFormat.format(dateFormat, date.getTime()).toString();
    }

    /**
     * Formats a timestamp as human readable text: the time of day if it is today, otherwise a
     * relative time such as "yesterday" or a number of days, weeks, months or years ago.
     *
     * @param context Context
     * @param timestamp Timestamp in millis
     * @return Human readable relative time.
     */
    public static String formatPrettyTime(final Context context, final long timestamp)
    {
        final long currentTime = System.currentTimeMillis();

        String result;

        // Each time is truncated to whole seconds before subtracting, so seconds is positive for
        // past timestamps.
        int seconds = (int) (currentTime / 1000) - (int) (timestamp / 1000);

        final Calendar currentTimeCalendar = Calendar.getInstance();
        currentTimeCalendar.setTimeInMillis(currentTime);
        final Calendar timestampCalendar = Calendar.getInstance();
        timestampCalendar.setTimeInMillis(timestamp);
        // Both conditions are needed. A timestamp 20 hours back that falls on yesterday's date
        // skips this branch and is reported as yesterday, since its days value below is 0.
        if (seconds < 60 * 60 * 24 && sameDate(currentTimeCalendar, timestampCalendar))
        {
            result = DateFormat.format("h:mm a", timestamp).toString();
        }
        else if (seconds < 60 * 60 * 24 * 7)
        {
            final int days = seconds / (60 * 60 * 24);

            // A 30-hour gap gives days = 1 and a 50-hour gap gives days = 2, so anything under two
            // full days reads as yesterday.
            if (days <= 1)
            {
                result = context.getString(R.string.date_range_yesterday);
            }
            else
            {
                result = toDateInPast(context, R.plurals.elapsedDays, days);
            }
        }
        else if (seconds < 60 * 60 * 24 * 28)
        {
            // Reached from 7 up to 27 days; 20 days gives 2 weeks.
            final int weeks = seconds / (60 * 60 * 24 * 7);
            result = toDateInPast(context, R.plurals.elapsedWeeks, weeks);
        }
        else if (seconds < 60 * 60 * 24 * 365)
        {
            // Months are counted in 28-day blocks, so 100 days gives 3 and 364 days gives 13.
            final int months = seconds / (60 * 60 * 24 * 28);
            result = toDateInPast(context, R.plurals.elapsedMonths, months);
        }
        else
        {
            // Years ignore leap days; 800 days gives 2.
            final int years = seconds / (60 * 60 * 24 * 365);
            result = toDateInPast(context, R.plurals.elapsedYears, years);
        }

        return result;
    }

    private static String toDateInPast(final Context context, final int timeUnit, final int value)
    {
        // The value goes both to the format string and to getQuantityString, so the plural form of
        // the unit word agrees with the number.
        return String.format(context.getString(R.string.date_range_in_past_format), value, context.getResources().getQuantityString(timeUnit, value));
    }

    /** @param date String containing a date of the form "/Date(1380132362441)/". */
    public static String getFriendlyTitleFromDate(final String date)
    {
        String recordingTitle = "";
        long timeInMillies = -1;
        // Stripping the wrapper turns "/Date(1380132362441)/" into "1380132362441". date must be
        // non-null, since replace is called on it directly.
        String cleanDate = date.replace("/Date(", "").replace(")/", "");
        try
        {
            timeInMillies = Long.parseLong(cleanDate);
        }
        catch (NumberFormatException e)
        {
            // Only a parse failure yields the placeholder title; a value that parses to zero or
            // less keeps the empty string.
            recordingTitle = "(Untitled video)";
        }
        if (timeInMillies > 0)
        {
            recordingTitle = getFriendlyDateString(timeInMillies);
        }

        return recordingTitle;
    }

    public static String getFriendlyDateString(final long timeInMillies)
    {

        final Calendar date = Calendar.getInstance();
        date.setTimeInMillis(timeInMillies);
        final Calendar parsedDate = Calendar.getInstance();
        parsedDate.setTime(new Date(timeInMillies));

        final Calendar today = Calendar.getInstance();
        today.setTime(new Date());

        // Same bucketing as formatRecentPrettyTime, but the result is formatted with a
        // SimpleDateFormat in the default Locale instead of Android's DateFormat.
        final long days = daysBetween(parsedDate, today);

        String dateFormat;

        if (sameDate(parsedDate, today))
        {
            dateFormat = SMART_NAME_FORMAT_TODAY;
        }
        else if (days < 5)
        {
            dateFormat = SMART_NAME_FORMAT_PAST_WEEK;
        }
        else
        {
            dateFormat = SMART_NAME_FORMAT_DEFAULT;
        }

        final SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
        return sdf.format(parsedDate.getTime());
    }

    /** @param date String containing a date of the form "/Date(1380132362441)/". */
    public static String getDateFromCloudTimestamp(final String date)
    {
        // Unlike getFriendlyTitleFromDate, null is accepted and yields an empty string.
        if (date == null)
        {
            return "";
        }
        String recordingTitle;
        final String cleanDate = date.replace("/Date(", "").replace(")/", "");
        try
        {
            final long timeInMillies = Long.parseLong(cleanDate);
            final Calendar parsedDate = Calendar.getInstance();
            parsedDate.setTime(new Date(timeInMillies));
            final SimpleDateFormat sdf = new SimpleDateFormat(SMART_NAME_FORMAT_DATE, Locale.getDefault());
            // Always the date alone in the "MMM d, yyyy" layout, however recent the timestamp is;
            // zero and negative values are formatted too.
            recordingTitle = sdf.format(parsedDate.getTime());
        }
        catch (final NumberFormatException nfe)
        {
            recordingTitle = "(Untitled video)";
        }
        return recordingTitle;
    }

    /**
     * ZULU is an ISO 8601 compatible time. This method parses the ZULU time format.
     *
     * @param date string representation of time
     *
     * @return Date object
     * @throws ParseException if date cannot be parsed
     */
    public static Date parseZuluTime(final String date) throws ParseException {
        if (date == null) {
            throw new ParseException("Provided a null time", 0);
        }
        /*
        *
        * Zulu Time:
        * 1998-02-03T23:34:13.639-05:00
        * 1998-02-03T23:34:13.639Z
        */
        String zuluDate = date;
        // Rewriting Z as an explicit offset lets both zone forms share one path.
        zuluDate = zuluDate.replace("Z", "+00:00");
        try
        {
            // For a second-precision input, index 22 is the colon inside the offset.
            // "1998-02-03T23:34:13Z" becomes "...13+00:00" and then "...13+0000", the offset form
            // that the Z pattern letter reads. Strings shorter than 23 characters raise the
            // ParseException below.
            zuluDate = zuluDate.substring(0, 22) + zuluDate.substring(23);
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new ParseException("Invalid date length", 0);
        }

        // ZULU_FORMAT has a quoted space where ISO text has T, so this replacement lets the
        // pattern match.
        zuluDate = zuluDate.replace('T', ' ');

        return ZULU_FORMAT.parse(zuluDate);
    }
    /**
     * Declared after the method that uses it, which is fine because static fields are set when the
     * class loads, before any call. Locale.US keeps the parsing of digits and fields independent
     * of the device locale.
     */
    private static final SimpleDateFormat ZULU_FORMAT = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ssZ", Locale.US);
}
